/*
 * Lists the jobs linked to the budget in the owner's budget form. Each row is keyed by the
 * budget's year, series and number and then the job's year, department and number. The Sit. column
 * turns SITUACION codes 0 to 3 into short labels and shows "?" for any other code. Code 2 shows
 * "Fact." once FACANYO is set and "Fin." before that. Unlike delivery notes, the Factura column
 * puts a dash after the year, so year 5, series A and number 12 show as "5-A.12".
 */
package app.sales;

class JobsForm extends BudgetRecordDialog {
	
	final QuoteBasePanel owner2;

	JobsForm(QuoteBasePanel owner) {
		super(owner, "TRABAJOS", "Trabajos");
		this.owner2 = owner;
		// Adds ANYO, DEPARTAMENTO and NUMERO after the inherited parameters. The key set just
		// below follows the same order after the budget columns.
		addPresupParams(fieldMap());
		String keyColumns = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,DEPARTAMENTO,NUMERO";
		setKey(keyColumns);
		setMaster(owner.budgetForm);
		ColumnSet columns = getColumns();
		columns.addNumber("ANYO", "Año", 4, keyColumns);
		columns.addCode("DEPARTAMENTO", "D", 2, keyColumns);
		columns.addNumber("NUMERO", "Nº", 6, keyColumns);
		columns.addDate("FECHA", "Fecha");
		columns.addText("REFERENCIA", "Referencia", 30);
		// SITUACION and the FAC columns are hidden but must stay loaded, because the computed
		// columns read them.
		columns.addHidden("SITUACION");
		columns.addComputed("Sit.", 5, (row) -> {
			switch(row.getString("SITUACION")) {
				case "0":
					return "Pdte.";
				case "1":
					return "Curso";
				case "2":
					return row.isNull("FACANYO")? "Fin.": "Fact.";
				case "3":
					return "Anul.";
				default:
					return "?";
			}
		});
		columns.addDate("FECHAFIN", "Fecha fin");
		columns.addHidden("FACANYO");
		columns.addHidden("FACSERIE");
		columns.addHidden("FACNUMERO");
		columns.addComputed("Factura", 14, (row) -> {
			Integer year = row.getInteger("FACANYO");
			return year == null? null: year + "-" +
					row.getValue("FACSERIE") + "." + row.getValue("FACNUMERO");
		});
	}
	
	@Override
	protected void addPresupParams(FieldMap fields) {
		super.addPresupParams(fields);
		fields.add("ANYO");
		fields.add("DEPARTAMENTO");
		fields.add("NUMERO");
	}

}
