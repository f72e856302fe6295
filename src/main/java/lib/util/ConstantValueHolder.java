/*
 * Holder whose value is fixed at construction; only reading is overridden here.
 */
package lib.util;

public final class ConstantValueHolder implements ObjectHolder {
  private final Object value;
  
  public ConstantValueHolder(Object value) {
    this.value = value;
  }
  
  @Override
  public Object getObject() {
    return value;
  }
}
