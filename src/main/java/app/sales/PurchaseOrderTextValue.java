/*
 * Value holder that stores the value and then makes its purchase-order panel rebuild recipient and
 * subject.
 */
package app.sales;

import lib.util.MutableValueHolder;

class PurchaseOrderTextValue extends MutableValueHolder {

	final PurchaseOrderEmailPanel owner;

	PurchaseOrderTextValue(PurchaseOrderEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}
}
