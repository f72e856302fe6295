package app.sales;

import javax.swing.JLabel;

/**
 * Label that keeps its place in a form while it shows nothing (a single space) and shows a short
 * notice when there is one.
 */
public class Spacer extends JLabel {

  public Spacer(String text) {
    super(text);
  }
}
