package app.sales;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One note of the annual report ("memoria"): its title and, one below the other, the texts and
 * the tables of amounts of the current and the previous year that make it.
 */
public class NoteSection extends JPanel {

   final AnnualReport owner;
   final String title;

   public NoteSection(AnnualReport owner, String title) {
      this.owner = owner;
      this.title = title;
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
   }

   /** Adds a component below the others. */
   public void addBlock(Component block) {
      if (block instanceof JComponent)
         ((JComponent) block).setAlignmentX(LEFT_ALIGNMENT);
      add(block);
   }

   public void addItem(Component block) { addBlock(block); }

   public void addPanel(Component panel) { addBlock(panel); }

   /** Adds one of the report's texts, with the text it starts with, and returns it. */
   public TextSection addText(String key, String title, String text) {
      TextSection section = owner.createText(key, title, text);
      addBlock(section);
      return section;
   }

   public TextSection createSection(String key, String title, String text) {
      return addText(key, title, text);
   }

   /** A table for amounts: a label, then one column for each year. */
   public FormPanel2 createPanel() { return new FormPanel2(); }

   public FormPanel2 newTable() { return createPanel(); }

   public void addHeading(FormPanel2 panel, String text) {
      panel.newRow();
      panel.addSpanning(bold(text), 3);
   }

   /** A row of column titles: the two years of the report. */
   public void addYearHeader(FormPanel2 panel, String text) {
      int year = owner.context.period.getYear();
      panel.newRow();
      panel.addItem(new JLabel(text));
      panel.addItem(bold(Integer.toString(year)));
      panel.addItem(bold(Integer.toString(year - 1)));
   }

   public void addRow(FormPanel2 panel, String label, JComponent current, JComponent previous) {
      panel.addRow(label, current, previous);
   }

   public void addComparativeRow(FormPanel2 panel, String label, JComponent current, JComponent previous) {
      addRow(panel, label, current, previous);
   }

   public void addAmountRow(FormPanel2 panel, String label, JComponent amount) {
      panel.addRow(label, amount);
   }

   /** A title over several columns, leaving the label column empty. */
   public void addHeader(FormPanel2 panel, String text, int columns) {
      panel.newRow();
      panel.skipCell();
      panel.addSpanning(bold(text), columns);
   }

   public void addTitleCell(FormPanel2 panel, String text) {
      panel.newRow();
      panel.addItem(bold(text));
   }

   public void addColumnTitle(FormPanel2 panel, String text) {
      panel.addItem(bold(text));
   }

   public void addColumnLabel(FormPanel2 panel, String text) {
      addColumnTitle(panel, text);
   }

   /** A component over several columns on a row of its own; the fields that follow go below it. */
   public void addSpanning(FormPanel2 panel, JComponent component, int columns) {
      panel.newRow();
      panel.addSpanning(component, columns);
      panel.newRow();
      panel.skipCell();
   }

   public void addField(FormPanel2 panel, JComponent field) {
      panel.addItem(field);
   }

   public void addSpacing(FormPanel2 panel, int lines) {
      panel.newRow();
      panel.addItem((JComponent) Box.createVerticalStrut(4 * lines));
   }

   private static JLabel bold(String text) {
      JLabel label = new JLabel(text);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      return label;
   }
}
