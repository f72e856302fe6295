/*
 * Mutable box for one value, with a running-sum helper; unwrap accepts a null holder and returns
 * null for it.
 */
package lib.util;

import java.math.BigDecimal;

public final class NumericHolder {
  private Object value;
  
  public NumericHolder() {
	  
  }
  
  public NumericHolder(Object value) {
    this.value = value;
  }
  
  public void setValue(Object value) {
    this.value = value;
  }
  
  public Object getValue() {
    return value;
  }
  
  public static Object unwrap(NumericHolder ref) {
    return ref == null ? null : ref.value;
  }
  
  public void add(BigDecimal d) {
    // The current value must be a BigDecimal: a null value throws NullPointerException and any
    // other type throws ClassCastException.
    value = ((BigDecimal)value).add(d);
  }
  
  @Override
  public String toString() {
    return value == null ? "null" : value.toString();
  }
}
