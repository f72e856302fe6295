package lib.util;

/**
 * Can hold a temporary object reference.
 */
public interface ObjectHolder {
	Object getObject();

	/**
	 * Does nothing by default, so holders that only expose an object need not override it.
	 */
	default void setObject(Object o) {
	}
}
