/*
 * Value holder that stores the new value first and then has its delivery-note panel rebuild
 * recipients and subject.
 */
package app.sales;

import lib.util.MutableValueHolder;

class DeliveryNoteTextValue extends MutableValueHolder {

	final DeliveryNoteEmailPanel owner;

	DeliveryNoteTextValue(DeliveryNoteEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}

}
