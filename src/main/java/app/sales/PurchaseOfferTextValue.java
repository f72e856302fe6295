/*
 * Value holder that stores the value and then makes its purchase-offer panel rebuild recipient and
 * subject.
 */
package app.sales;

import lib.util.MutableValueHolder;

class PurchaseOfferTextValue extends MutableValueHolder {

	final PurchaseOfferEmailPanel owner;

	PurchaseOfferTextValue(PurchaseOfferEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}

}
