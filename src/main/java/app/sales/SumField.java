/*
 * Reads as the sum of two decimal holders when both have a value, and otherwise as its own stored
 * value; storing a value clears both holders.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

public class SumField extends MutableValueHolder {

	private ObjectHolder firstField;
	private ObjectHolder secondField;

	public SumField(ObjectHolder first, ObjectHolder second) {

		this.firstField = first;
		this.secondField = second;
	}

	@Override
	public Object getObject() {

		BigDecimal value1 = (BigDecimal) firstField.getObject();
		BigDecimal value2 = (BigDecimal) secondField.getObject();

		// For example, 2.50 and 1.25 read as 3.75, while a null in either holder returns the
		// stored value.
		return value1 != null && value2 != null ? value1.add(value2) : super.getObject();
	}

	@Override
	public void setObject(Object value) {

		super.setObject(value);
		firstField.setObject(null);
		secondField.setObject(null);
	}
}
