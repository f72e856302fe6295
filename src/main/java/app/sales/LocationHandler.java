/*
 * Value holder that also copies every value it receives into the line form's location field.
 */
package app.sales;

import lib.util.MutableValueHolder;

class LocationHandler extends MutableValueHolder {
	final DeliveryNoteLineForm lineForm;

	LocationHandler(DeliveryNoteLineForm lineForm) { this.lineForm = lineForm; }

	@Override
	public void setObject(Object object) {
		super.setObject(object);
		lineForm.location.setObject(object);
	}

}
