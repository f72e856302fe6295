package app.sales;

import javax.swing.JLabel;

/**
 * Label that shows a state or a value computed by the window (totals, warnings, counts).
 */
public class StatusLabel extends JLabel {

  public StatusLabel() {
    this(" ");
  }

  public StatusLabel(String text) {
    super(text);
  }

  public StatusLabel(String text, int alignment) {
    super(text, alignment);
  }
}
