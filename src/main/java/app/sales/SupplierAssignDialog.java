package app.sales;

/**
	Formulario para asignar un proveedor a cada una de las previsiones de compra.
*/
@SuppressWarnings("serial")
public class SupplierAssignDialog extends BaseDialog3 {

	Session supplier;


	public SupplierAssignDialog(AppContext context, Session supplier) {

		// Constructor.

		super(context, "Asignación de proveedor a previsiones de compra");
		this.supplier = supplier;
		// The window is created here and no reference to it is kept.
		new SupplierForecastWindow(this);

	}

}
