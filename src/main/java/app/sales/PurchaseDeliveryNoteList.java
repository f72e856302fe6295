/*
 * Shows the purchase delivery notes of table COMALBARANES in a grid whose master is the panel's
 * budget form. The constructor registers key fields through addPresupParams, sets the six key
 * columns and adds the grid columns. The supplier name comes from joining CONTACTOS on type 'P'
 * and the supplier code.
 */
package app.sales;

class PurchaseDeliveryNoteList extends BudgetRecordDialog
{
	final QuoteBasePanel module;

	PurchaseDeliveryNoteList(QuoteBasePanel el)
	{
		super(el, "COMALBARANES", "Compras - Albaranes");
		module = el;
		addPresupParams(fieldMap());
		// Definir columnas.
		String NOT_QUERY = "PRESANYO,PRESSERIE,PRESNUMERO,PROVEEDOR,FECHA,NUMERO";
		setKeyColumns(NOT_QUERY);
		setMaster(el.budgetForm);
		// Añadir columnas.
		ColumnSet cs = getGrid();
		cs.addNumericKeyColumn("PROVEEDOR", "", el.session.getCodeLength(), NOT_QUERY);
		cs.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS P");
		cs.addTextColumn("P.NOMBREF", "Proveedor", 30);
		cs.addDateKeyColumn("FECHA", "Fecha", NOT_QUERY);
		cs.addTextKeyColumn("NUMERO", "Número", 15, NOT_QUERY);
		cs.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	}

	@Override
	protected void addPresupParams(FieldMap fields)
	{
		super.addPresupParams(fields);
		// Supplier, date and number are added after the inherited keys, in the same order as the
		// last three names of the key column list.
		fields.addKey("PROVEEDOR");
		fields.addKey("FECHA");
		fields.addKey("NUMERO");
	}
}
