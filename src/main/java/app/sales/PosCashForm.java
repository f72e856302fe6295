/*
 * Lists point-of-sale cash registers from CAJASPV, keyed by warehouse and number, with the
 * warehouse name joined from ALMACENES and a warehouse filter.
 */
package app.sales;

public class PosCashForm extends BaseWindow {
	
	Session session;
	
	public PosCashForm(AppContext context, Session session) {
		super(context);
		this.session = session;
		
		// The settings object is created with this window; no reference to it is kept here.
		new CashRegisterSettings(this);
	}
	
	public static FormDescriptor createDefinition(AppContext context) {
		FormDescriptor cd = new FormDescriptor(context, "Cajas TPV", "CAJASPV", "ALMACEN,NUMERO");
		cd.addNumericColumn("ALMACEN", "", 3, "ALMACEN,NUMERO");
		cd.addJoin("ALMACEN", "CODIGO", "ALMACENES");
		cd.addColumn("ALMACENES.NOMBRE", "Almacén", 30);
		cd.addNumericColumn("NUMERO", "", 2, "ALMACEN,NUMERO");
		cd.addTextColumn("NOMBRE", "Caja", 30, "NOMBRE,ALMACEN,NUMERO");
		
		cd.addFilter("ALMACEN", "CODIGO", context.getTableName("ALMACENES"));
		
		return cd;
	}
	
}
