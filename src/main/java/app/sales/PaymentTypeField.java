/*
 * Presents a MiscCashEditor's toggle and creditor check box as one value: "C" (receipt), "P"
 * (payment) or "A" (creditor payment), so the editor can bind and look up a single code.
 */
package app.sales;

class PaymentTypeField implements lib.util.ObjectHolder {
	
	final MiscCashEditor owner;
	
	PaymentTypeField(MiscCashEditor editor) {
		this.owner = editor;
	}
	
	@Override
	public void setObject(Object type) {
		// A null value counts as "C"; any value other than "C", "P" or "A" raises AssertionError.
		if(type == null || "C".equals(type)) {
			this.owner.typeToggle.setObject((Object)"C");
			this.owner.clientLabel.setText("Cliente:");
			this.owner.creditorCheck.setSelected(false);
		}
		else if("P".equals(type)) {
			this.owner.typeToggle.setObject((Object)"P");
			this.owner.clientLabel.setText("Proveedor:");
			this.owner.creditorCheck.setSelected(false);
		}
		else if("A".equals(type)) {
			this.owner.typeToggle.setObject((Object)"P"); // creditor payment.
			this.owner.clientLabel.setText("Acreedor:");
			this.owner.creditorCheck.setSelected(true);
		}
		else throw new AssertionError();
		// Each accepted change clears the account code and contact name, then refreshes the
		// looked-up values.
		this.owner.accountCode.setObject((Object) null);
		this.owner.contactName.setObject((Object) null);
		this.owner.updateFields(); // update others values.
	}
	
	@Override
	public Object getObject() {
		// Inverse of setObject: a toggle of "P" with the box checked reads back as "A".
		final Object type = this.owner.typeToggle.getObject();
		if("C".equals(type))
			return "C";
		else { // 'P'
			assert"P".equals(type);
			return this.owner.creditorCheck.isSelected() ? "A" : "P";
		}
	}
	
}
