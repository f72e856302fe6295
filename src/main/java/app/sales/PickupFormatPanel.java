/*
 * Window for pickup order formats that keeps a session and hands itself to a ShippingOrderForm as
 * that form's owner. A static factory describes the same format under the FORATORDENES table.
 */
package app.sales;

public class PickupFormatPanel extends BaseForm2 {

	Session contractForm;

	public PickupFormatPanel(AppContext context, Session contractForm) {
		super(context, "Formatos de órdenes de recogida");
		this.contractForm = contractForm;
		// The form is not kept in a field; it is created only for its effect, with this window as
		// its owner.
		new ShippingOrderForm(this);
	}

	public static FormDescriptor createFormat(AppContext context) {
		return new FormDescriptor(context, "Formatos de órdenes de recogida", "FORATORDENES", 2, 40);
	}
}
