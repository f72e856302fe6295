package app.sales;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the forms, without border of its own.
 */
public class ScrollPane extends JScrollPane {

  public ScrollPane(Component view) {
    super(view);
    setBorder(null);
  }

  public ScrollPane(int verticalPolicy, int horizontalPolicy) {
    super(verticalPolicy, horizontalPolicy);
    setBorder(null);
  }
}
