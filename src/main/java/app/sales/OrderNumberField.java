/*
 * Value holder that rebuilds its owner's mail recipient fields and subject every time a value is
 * set.
 */
package app.sales;

import lib.util.MutableValueHolder;

class OrderNumberField extends MutableValueHolder {
	final OrderValuationFrame owner;

	OrderNumberField(OrderValuationFrame owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void setObject(Object value) {
		super.setObject(value);
		owner.buildRecipientPanel();
	}
}
