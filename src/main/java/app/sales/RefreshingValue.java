/*
 * Value holder that stores the value and then calls buildRecipientPanel on its
 * PurchaseInvoiceEmailPanel owner.
 */
package app.sales;

import lib.util.MutableValueHolder;

class RefreshingValue extends MutableValueHolder {

	final PurchaseInvoiceEmailPanel owner;

	RefreshingValue(PurchaseInvoiceEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}

}
