/*
 * Window for supplier types that creates a SupplierTypeForm bound to itself. A static factory
 * returns the form description for the PROVEEDOREST table with the arguments 3 and 40.
 */
package app.sales;

public class SupplierTypesModule extends BaseWindow {
	
	public SupplierTypesModule(AppContext context) {
		super(context);
		new SupplierTypeForm(this);
	}
	
	public static FormDescriptor createTypeDefinition(AppContext context) {
		return new FormDescriptor(context,
				"Tipos de proveedores", "PROVEEDOREST", 3, 40);
	}

}
