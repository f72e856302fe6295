package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Foot of the about box, with the product code.
 */
public class FooterPanel extends JPanel {

  public FooterPanel(String code) {
    super(new BorderLayout());
    add(new JLabel(code), BorderLayout.WEST);
  }
}
