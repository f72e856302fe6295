/*
 * Read-write holder: getObject returns whatever setObject last stored, null included, and starts
 * as null with the no-argument constructor.
 */
package lib.util;

public class MutableValueHolder implements ObjectHolder {
  private Object value;
  
  public MutableValueHolder() {}
  
  public MutableValueHolder(Object value) {
    this.value = value;
  }
  
  @Override
  public Object getObject() {
    return value;
  }
  
  @Override
  public void setObject(Object value) {
    this.value = value;
  }
}
