/*
 * Shows the purchase orders of table COMPEDIDOS in a grid mastered by the panel's budget form.
 * Rows are keyed by the inherited fields plus year, series and number, which addPresupParams adds
 * in that order.
 */
package app.sales;

class PurchaseOrderList extends BudgetRecordDialog
{
	final QuoteBasePanel module;

	PurchaseOrderList(QuoteBasePanel el)
	{
		super(el, "COMPEDIDOS", "Compras - Pedidos");
		module = el;
		addPresupParams(fieldMap());
		String ORDER_QUERY = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKeyColumns(ORDER_QUERY);
		setMaster(el.budgetForm);
		// Añadir columnas.
		ColumnSet cs = getGrid();
		cs.addNumericKeyColumn("ANYO", "Año", 4, ORDER_QUERY);
		cs.addTextKeyColumn("SERIE", "S", 2, ORDER_QUERY);
		cs.addNumericKeyColumn("NUMERO", "Nº", 6, ORDER_QUERY);
		// The supplier code is a plain number column, not a key, and its name is joined in from
		// CONTACTOS under type 'P'.
		cs.addNumber("PROVEEDOR", "", el.session.getCodeLength());
		cs.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS P");
		cs.addTextColumn("P.NOMBREF", "Proveedor", 20);
		cs.addDateColumn("FPEDIDO", "Fecha");
		cs.addTextColumn("REFERENCIA", "Referencia", 15);
		cs.addDecimalColumn("TOTPEDIDO", "Total", 9, 2);
	}

	@Override
	protected void addPresupParams(FieldMap fields)
	{
		super.addPresupParams(fields);
		fields.addKey("ANYO");
		fields.addKey("SERIE");
		fields.addKey("NUMERO");
	}
}
