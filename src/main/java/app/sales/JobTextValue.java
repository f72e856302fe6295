/*
 * Value holder that stores the value and then makes its job panel rebuild recipients and subject.
 */
package app.sales;

import lib.util.MutableValueHolder;

class JobTextValue extends MutableValueHolder {

	final JobEmailPanel owner;

	JobTextValue(JobEmailPanel owner) {
		this.owner = owner;
	}

	@Override
	public void setObject(Object obj) {
		super.setObject(obj);
		owner.buildRecipientPanel();
	}

}
