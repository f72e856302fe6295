/*
 * Read-only list of delivery notes from VENALBARANES, linked to the owner's share panel rather
 * than to the header. Rows are ordered by invoice key and then by note key. registerSubset
 * publishes the selected note's ANYO, SERIE and NUMERO under VENALBARANES.
 */
package app.sales;

// Lista de albaranes.
class DeliveryNotesView extends BaseAccessPanel {

	final ContractFrame owner;

	DeliveryNotesView(ContractFrame owner) {
		super(owner, "VENALBARANES", "Albaranes");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //DeliveryNotesView

	// Campos.
	private void defineFields() {
		FieldMap delivnotes = getFields();
		delivnotes.addField("FACANYO");
		delivnotes.addField("FACSERIE");
		delivnotes.addField("FACNUMERO");
		delivnotes.addField("ANYO");
		delivnotes.addField("SERIE");
		delivnotes.addField("NUMERO");
		setOrder("FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO");
		// Links to owner.sharePanel by ANYO, SERIE and NUMERO; the rows' own FAC fields lead the
		// sort, so notes from one invoice are grouped.
		linkMaster(owner.sharePanel, "ANYO,SERIE,NUMERO");
		defineColumns();
	} //defineFields

	// Columnas.
	private void defineColumns() {
		// The same ascending key as setOrder is handed to each key column below, so all three of
		// them sort the same way.
		final String odr = "FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO";
		ColumnSet delivnotes = getTable();
		delivnotes.addNumberColumn("ANYO", "A\u00f1o", 4, odr);
		delivnotes.addTextColumn("SERIE", "S", 2, odr);
		delivnotes.addNumberColumn("NUMERO", "N\u00ba", 6, odr);
		delivnotes.addDateColumn("FECHA", "Fecha");
		delivnotes.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	} //defineColumns


	@Override public void registerSubset() {
		// Only the note key is copied into the registered subset; invoice fields and totals are
		// left out.
		FieldMap delivnotes = new FieldMap("ANYO", "SERIE", "NUMERO");
		delivnotes.copyValues(getFields());
		getSubsets().register("VENALBARANES", delivnotes);
	} //registerSubset

} //class DeliveryNotesView
