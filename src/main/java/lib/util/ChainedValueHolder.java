/*
 * Wraps another holder. Reads pass straight through to the source. Writing null stores the
 * fallback instead, first unwrapped if the fallback is itself a holder. The one-argument
 * constructor makes the source its own fallback, so writing null through it changes nothing.
 */
package lib.util;

public class ChainedValueHolder implements ObjectHolder {
  private final ObjectHolder source;
  private final Object fallback;
  
  public ChainedValueHolder(ObjectHolder source, Object fallback) {
    this.source = source;
    this.fallback = fallback;
  }
  
  public ChainedValueHolder(ObjectHolder source) {
    this(source, source);
  }
  
  @Override
  public Object getObject() {
    return source.getObject();
  }
  
  @Override
  public void setObject(Object value) {
    if (value != null) {
      source.setObject(value);
    }
    else if (source != fallback) {
      // The fallback holder is read at write time, so its current value is what gets stored.
      Object obj = fallback instanceof ObjectHolder ? ((ObjectHolder)fallback).getObject() : fallback;
      source.setObject(obj);
    }
  }
  
  public final ObjectHolder getSource() {
    return source;
  }
  
  public final Object getFallback() {
    return fallback;
  }
}
