package app.sales;

import java.awt.Component;
import java.awt.EventQueue;

/**
 * Focus helpers for components.
 */
public final class ComponentUtil {

  private ComponentUtil() {
  }

  /** Moves the focus to the component once the events being handled are done. */
  public static void focus(Component c) {
    EventQueue.invokeLater(c::requestFocusInWindow);
  }
}
