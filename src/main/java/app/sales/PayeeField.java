/*
 * Holds the payee account of a payment order form. Setting a non-null value also copies it into
 * the form's counterpart field and revalidates the form, showing any error through the form.
 */
package app.sales;

import lib.util.MutableValueHolder;

class PayeeField extends MutableValueHolder {

	final PaymentOrderForm owner;
	
	PayeeField(PaymentOrderForm owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void setObject(Object o) {
		
		/* Actualiza contrapartida del asiento con la cuenta del beneficiario */
		super.setObject(o);
		
		// A null value is stored but leaves the counterpart field untouched.
		if (o != null) try {
			owner.counterpartField.setValue(o);
			owner.revalidateForm();
		} catch (Exception ex) { owner.showError(ex); }
	}
}
