package app.sales;

import java.awt.Component;

/**
 * Other name of {@link SplitPane}, used by the follow-up panel.
 */
public class SplitPane2 extends SplitPane {

  public SplitPane2(boolean continuous, Component top, Component bottom) {
    super(continuous, top, bottom);
  }
}
