/*
 * ChainedValueHolder subclass that adds no behaviour; both constructors pass their arguments
 * straight to the parent.
 */
package lib.util;

public class DefaultChainedValueHolder extends ChainedValueHolder {
  public DefaultChainedValueHolder(ObjectHolder source, Object fallback) {
    super(source, fallback);
  }
  
  public DefaultChainedValueHolder(ObjectHolder source) {
    super(source);
  }
}
