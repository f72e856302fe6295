/*
 * Lists the delivery notes linked to the budget in the owner's budget form. Each row is keyed by
 * the budget's year, series and number and then the note's own year, series and number. The
 * Factura column joins the hidden invoice columns with dots, so year 5, series A and number 12
 * show as "5.A.12". It stays blank when the invoice year is null.
 */
package app.sales;

/**
 * (no comment)
 */
class DeliveryNotesForm extends BudgetRecordDialog {

	final QuoteBasePanel owner4;

	DeliveryNotesForm(QuoteBasePanel owner) {
		super(owner, "VENALBARANES", "Ventas - Albaranes");
		this.owner4 = owner;
		// Called before setKey and setMaster, and it runs this class's override, which adds ANYO,
		// SERIE and NUMERO after the parameters added by super.
		addPresupParams(fieldMap());
		String keyColumns = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKey(keyColumns);
		setMaster(owner.budgetForm);
		ColumnSet columns = getColumns();
		columns.addNumber("ANYO", "Año", 4, keyColumns);
		columns.addCode("SERIE", "S", 2, keyColumns);
		columns.addNumber("NUMERO", "Nº", 6, keyColumns);
		columns.addDate("FECHA", "Fecha");
		columns.addText("REFERENCIA", "Referencia", 30);
		columns.addDecimal("TOTALBARAN", "Total", 9, 2);
		columns.addHidden("FACANYO");
		columns.addHidden("FACSERIE");
		columns.addHidden("FACNUMERO");
		columns.addComputed("Factura", 14, (row) -> {
			Integer year = row.getInteger("FACANYO");
			if (year == null) return null;
			return year + "." + row.getValue("FACSERIE") + "." +
					row.getValue("FACNUMERO");
		});
	}
	
	@Override
	protected void addPresupParams(FieldMap fields) {
		super.addPresupParams(fields);
		fields.add("ANYO");
		fields.add("SERIE");
		fields.add("NUMERO");
	}

	
}
