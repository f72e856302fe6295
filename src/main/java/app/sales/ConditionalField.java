package app.sales;

import java.awt.Component;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

/**
 * Value written by a lookup into a field of a window: it is written only while the window takes
 * input (is enabled), and a missing value writes the default instead.
 */
public class ConditionalField extends DefaultChainedValueHolder {

  private final Object window;

  public ConditionalField(Object window, ObjectHolder target, Object fallback) {
    super(target, fallback);
    this.window = window;
  }

  @Override
  public void setObject(Object value) {
    if (!(window instanceof Component) || ((Component) window).isEnabled())
      super.setObject(value);
  }
}
