package app.sales;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * One text of the annual report notes ("memoria"): a title over an editable text that wraps at
 * words. A text built from the report's fields rebuilds itself in buildDescription.
 */
public class TextSection extends JPanel {

   final AnnualReport owner;
   private final JTextArea area = new JTextArea(4, 60);

   public TextSection(AnnualReport owner, String title) {
      super(new BorderLayout());
      this.owner = owner;
      setBorder(BorderFactory.createTitledBorder(title));
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      add(area, BorderLayout.CENTER);
   }

   public String getContent() {
      String text = area.getText();
      return text == null || text.isEmpty() ? null : text;
   }

   public void setContent(String text) {
      area.setText(text);
      area.setCaretPosition(0);
   }

   /** (Override this) Writes the text again from the fields it is made of. */
   public void buildDescription() { }
}
