package app.sales;

import javax.swing.AbstractButton;

/**
 * The navigation buttons of the tool bar (first, previous, next, last, find, find again and
 * open form), kept together by the tool bar.
 */
public final class ShortcutBinder {

  private final AbstractButton[] buttons;

  public ShortcutBinder(AbstractButton... buttons) {
    this.buttons = buttons;
  }
}
