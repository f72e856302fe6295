/*
 * Lists the sales orders linked to the budget in the owner's budget form. Each row is keyed by the
 * budget's year, series and number and then the order's year, series and number. The grid shows
 * order date, service date, reference, order total and pending amount.
 */
package app.sales;

class SalesOrdersForm extends BudgetRecordDialog {
	
	final QuoteBasePanel owner5;

	SalesOrdersForm(QuoteBasePanel owner) {
		super(owner, "VENPEDIDOS", "Ventas - Pedidos");
		this.owner5 = owner;
		// The order key columns are added after the inherited parameters, before setKey and
		// setMaster run.
		addPresupParams(fieldMap());
		String keyColumns = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKey(keyColumns);
		setMaster(owner.budgetForm);
		ColumnSet columns = getColumns();
		columns.addNumber("ANYO", "Año", 4, keyColumns);
		columns.addCode("SERIE", "S", 2, keyColumns);
		columns.addNumber("NUMERO", "Nº", 6, keyColumns);
		columns.addDate("FPEDIDO", "Fecha");
		columns.addDate("FSERVICIO", "F. servicio");
		columns.addText("REFERENCIA", "Referencia", 30);
		columns.addDecimal("TOTPEDIDO", "Total", 9, 2);
		columns.addDecimal("TOTPENDIENTE", "Pendiente", 9, 2);
	}
	
	@Override
	protected void addPresupParams(FieldMap fields) {
		super.addPresupParams(fields);
		fields.add("ANYO");
		fields.add("SERIE");
		fields.add("NUMERO");
	}

	
}
