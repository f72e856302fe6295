package app.sales;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Product logo at the top of the about box (a blank placeholder while the art is missing).
 */
public class LogoPanel extends JPanel {

  public LogoPanel() {
    super(new FlowLayout(FlowLayout.CENTER));
    setBorder(new EmptyBorder(15, 20, 5, 20));
    add(new JLabel(AppIcons.ICON));
  }
}
