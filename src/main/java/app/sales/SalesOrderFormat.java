/*
 * Window for sales order formats, built around a VendorForm, plus a static descriptor naming
 * FORVENPED.
 */
package app.sales;

public class SalesOrderFormat extends BaseForm2 {

	public SalesOrderFormat( AppContext d ) {
		super( d, "Ventas - Formatos de pedidos" );
        new VendorForm( this );
	}
	
	public static FormDescriptor buildDefinition( AppContext d ) {
		return new FormDescriptor( d, "Ventas - Formatos de pedidos", "FORVENPED", 2, 40 );
	}

}
