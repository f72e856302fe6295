package app.sales;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Button of the tool bars and keypads; it does not take the focus from the field being edited.
 */
public class ActionButton extends JButton {

  /** Borders that the keypad keys are drawn with. */
  protected static final Border outerBorder = new LineBorder(Color.gray);
  protected static final Border innerBorder = new EmptyBorder(1, 1, 1, 1);

  public ActionButton(String text) {
    super(text);
    setFocusable(false);
  }

  public ActionButton(ImageIcon icon) {
    super(icon);
    setFocusable(false);
  }

  public void addListener(ActionListener l) {
    addActionListener(l);
  }

  public void onAction(ActionListener l) {
    addActionListener(l);
  }
}
