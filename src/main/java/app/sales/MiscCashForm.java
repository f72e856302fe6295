/*
 * Lists CAJASCPV rows with the contact name and description, and hosts a MiscCashEditor that shows
 * whichever row is selected.
 */
package app.sales;

public class MiscCashForm extends BaseWindow {
	
	Session session;
	
	private MiscCashEditor editor;
	
	public MiscCashForm(AppContext context, Session session) {
		super(context);
		this.setResizable(true);
		
		// Assigned before the editor is built, because the editor reads its code length from this
		// session.
		this.session = session;
		this.editor = new MiscCashEditor(this);
	}
	
	public static FormDescriptor createDefinition(AppContext context) {
		FormDescriptor cd = new FormDescriptor(context, "Cobros y Pagos Varios", context.getSchema(), "CAJASCPV", "CODIGO", 3);
		
		String listExprs = "ALMACEN,NUMERO,FECHA,TIPO,CODIGO";
		
		cd.addTextColumn("TIPO", " T ", 1, listExprs);
		// Joins CONTIP,CONCOD to CONTACTOS' TIPO,CODIGO to show the contact name in the list.
		cd.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS C");
		cd.addColumn("C.NOMBREF", "Nombre", 30);
		cd.addColumn("OBSERV", "Descripción", 40);
		cd.addDecimalColumn("IMPORTE", "Importe", 6, 2);
		
		return cd;
	}
	
	@Override
	public void selectRecord(FieldMap map) {
		super.selectRecord(map);
		try {
			// The selected row's values are copied into the editor, and any failure is shown to
			// the user instead of thrown.
			this.editor.getFieldMap().copyFrom(map);
			this.editor.refresh();
		}
		catch(Exception e) {
			this.showError(e);
		}
	}
	
}
