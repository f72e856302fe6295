/*
 * Value holder that stores the value and then makes its quote panel rebuild recipients and
 * subject.
 */
package app.sales;

import lib.util.MutableValueHolder;

class QuoteTextValue extends MutableValueHolder {

	final QuoteEmailPanel owner;

	QuoteTextValue(QuoteEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}

}
