package app.sales;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

/** Value holder that falls back to a default value while a new delivery note is selected. */
class DefaultingBinding extends MutableValueHolder {
	
	private final ObjectHolder target;
	Object defaultValue;

	/** Construct and initialize values. */
	DefaultingBinding(DeliveryNoteForm3 form, ObjectHolder target, Object defaultValue) {
		super();
		this.form = form;
		this.target = target;
		this.defaultValue = defaultValue;
	}
	
	/** Override. When no new note is selected, also copy the value (or the default value for
	 * <code>null</code>) to the target field, and read what the form links to it (the agency's name). */
	@Override public void setObject(Object object) {
		super.setObject(object);
		if (!form.newNoteSwitch.isSelected()) {
			target.setObject(object==null? defaultValue: object);
			form.formSupport.guard(() -> form.formSupport.refreshKeyedBy(target));
		}
	}
	
	/** Override. Return the default value if a new note is selected or the value is <code>null</code>. */
	@Override public Object getObject() {
		Object obj=super.getObject();
		return form.newNoteSwitch.isSelected() || obj==null? defaultValue: obj;
	}
	
	final DeliveryNoteForm3 form;

}
