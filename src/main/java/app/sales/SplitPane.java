package app.sales;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Split pane with the first part above the second; the user moves the divider.
 */
public class SplitPane extends JSplitPane {

  /**
   * @param continuous whether the parts are laid out again while the divider is dragged
   */
  public SplitPane(boolean continuous, Component top, Component bottom) {
    super(VERTICAL_SPLIT, continuous, top, bottom);
    setBorder(null);
  }
}
