package app.sales;

import lib.util.MutableValueHolder;

/**
 * Value holder that mirrors its value into the line's expiry date field.
 */
class ExpiryDateHandler extends MutableValueHolder {
	final DeliveryNoteLineForm lineForm;

	ExpiryDateHandler(DeliveryNoteLineForm lineForm) { this.lineForm = lineForm; }

	@Override
	public void setObject(Object object) {
		super.setObject(object);
		lineForm.expiryDate.setObject(object);
	}

}
