package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds a component that goes with another one laid out elsewhere (a tax id type with its
 * number, a panel with the one beside it); with matching height it is at least as tall as the
 * other one, so both line up.
 */
public class LinkedField extends JPanel {

  private final JComponent linked;
  private final boolean matchHeight;

  public LinkedField(JComponent main, JComponent linked, boolean matchHeight) {
    super(new BorderLayout());
    this.linked = linked;
    this.matchHeight = matchHeight;
    setOpaque(false);
    add(main, BorderLayout.CENTER);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    if (matchHeight)
      d.height = Math.max(d.height, linked.getPreferredSize().height);
    return d;
  }
}
