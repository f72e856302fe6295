package app.sales;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Panel that lays its parts one under another (vertical) or side by side; a part added with a
 * weight shares the extra space by that weight, the others keep their preferred size along the
 * axis and fill the panel across it.
 */
public class SplitPanel extends JPanel {

  private final boolean vertical;
  private int count;

  public SplitPanel(boolean vertical) {
    super(new GridBagLayout());
    this.vertical = vertical;
  }

  @Override
  public Component add(Component c) {
    return add(c, 0);
  }

  /** Adds a part taking that share of the extra space. */
  @Override
  public Component add(Component c, int weight) {
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = vertical ? 0 : count;
    g.gridy = vertical ? count : 0;
    g.fill = GridBagConstraints.BOTH;
    g.anchor = GridBagConstraints.NORTHWEST;
    g.weightx = vertical ? 1 : weight;
    g.weighty = vertical ? weight : 1;
    count++;
    super.add(c, g);
    return c;
  }
}
