package app.sales;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Row of buttons, one per option; pressing one hands its number (from 0) to
 * {@link #handleOption(int)}.
 */
public abstract class OptionButtons extends JPanel {

  public OptionButtons(String... options) {
    super(new FlowLayout(FlowLayout.CENTER, 10, 0));
    for (int i = 0; i < options.length; i++) {
      int n = i;
      JButton b = new JButton(options[i]);
      b.addActionListener(e -> handleOption(n));
      add(b);
    }
  }

  public abstract void handleOption(int number);
}
