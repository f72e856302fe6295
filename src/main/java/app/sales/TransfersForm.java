/*
 * Lists the stock transfers linked to the budget in the owner's budget form. Each row is keyed by
 * the budget's year, series and number and then the transfer's year and number, with no series.
 * The warehouse table is joined twice, as S for the outgoing code and E for the incoming one, so
 * both warehouse names can show.
 */
package app.sales;

class TransfersForm extends BudgetRecordDialog {

	final QuoteBasePanel owner3;

	TransfersForm(QuoteBasePanel owner) {
		super(owner, "TRASPASOS", "Traspasos");
		this.owner3 = owner;
		addPresupParams(fieldMap());
		String keyColumns = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,NUMERO";
		setKey(keyColumns);
		setMaster(owner.budgetForm);
		ColumnSet columns = getColumns();
		columns.addNumber("ANYO", "Año", 4, keyColumns);
		columns.addNumber("NUMERO", "Nº", 6, keyColumns);
		columns.addDate("FECHA", "Fecha");
		columns.addNumber("ALMSAL", "", 3);
		columns.addJoin("ALMSAL", "CODIGO", "ALMACENES S");
		// S.NOMBRE and E.NOMBRE depend on the join aliases declared just above.
		columns.addText("S.NOMBRE", "Almacén de salida", 30);
		columns.addNumber("ALMENT", "", 3);
		columns.addJoin("ALMENT", "CODIGO", "ALMACENES E");
		columns.addText("E.NOMBRE", "Almacén de entrada", 30);
	}
	
	@Override
	protected void addPresupParams(FieldMap fields) {
		super.addPresupParams(fields);
		fields.add("ANYO");
		fields.add("NUMERO");
	}
}
