/*
 * Forwards a value to the inherited holder, which is built on the value field, only when both
 * boolean sources are true and the value is non-null, and then writes 0 to the target field; any
 * other call changes nothing.
 */
package app.sales;

import java.lang.ref.WeakReference;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

class ConditionalField2 extends DefaultChainedValueHolder {

	private ObjectHolder enabledSource;
	/**
	 * Both fields are held weakly, so this holder keeps neither of them alive.
	 */
	private WeakReference dependentField;
	private WeakReference targetField;

	ConditionalField2(ObjectHolder enabledSource, ObjectHolder dependentField,
			DecimalField valueField, NumberField targetField) {

		super(valueField);
		this.enabledSource = enabledSource;
		this.dependentField = new WeakReference(dependentField);
		this.targetField = new WeakReference(targetField);
	}

	@Override
	public void setObject(Object value) {

		boolean isEnabled1 = (Boolean) enabledSource.getObject();
		// A null from the dependent source counts as false.
		Boolean isEnabled2 = (Boolean) ((ObjectHolder) dependentField.get()).getObject();

		if (isEnabled1 && isEnabled2 != null && isEnabled2 && value != null) {
			super.setObject(value);
			((ObjectHolder) targetField.get()).setObject(0);
		}
	}
}
