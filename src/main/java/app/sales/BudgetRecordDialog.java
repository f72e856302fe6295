/*
 * Read-only panel over the named table: insert, modify and delete are switched off and viewing is
 * on, and apply opens that table through the context with the current field map.
 */
package app.sales;

class BudgetRecordDialog extends BaseAccessPanel {

	final QuoteBasePanel owner;

	BudgetRecordDialog(QuoteBasePanel owner, String title, String table) {
		super(owner, title, table);
		this.owner = owner;
		setInsertable(false);
		setModifiable(false);
		setDeletable(false);
		setViewable(true);
	}

	protected void addPresupParams(FieldMap map) {
		map.addKey("PRESANYO");
		map.addKey("PRESSERIE");
		map.addKey("PRESNUMERO");
	}

	@Override
	public void apply() {
		getContext().open(getTableName(), getFieldMap());
	}

}
