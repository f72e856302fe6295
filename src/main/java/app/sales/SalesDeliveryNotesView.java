/*
 * Read-only list of a customer's delivery notes from VENALBARANES, linked to the header panel by
 * CODIGO and sorted by customer, date and note key. A join with VENFACTURAS adds the invoice
 * number and date. registerSubset publishes the note key under VENALBARANES.
 */
package app.sales;

// Albaranes del cliente.
class SalesDeliveryNotesView extends BaseAccessPanel {

	final ContractFrame owner;

	SalesDeliveryNotesView(ContractFrame owner) {
		super(owner, "VENALBARANES", "Ventas - Albaranes");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //SalesDeliveryNotesView


	private void defineFields() {
		FieldMap delivnotes = getFields();
		delivnotes.addField("CLIENTE");
		delivnotes.addField("FECHA");
		delivnotes.addField("ANYO");
		delivnotes.addField("SERIE");
		delivnotes.addField("NUMERO");
		setOrder("CLIENTE,FECHA,ANYO,SERIE,NUMERO");
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet delivnotes = getTable();
		delivnotes.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC");
		// ANYO stays hidden but loaded; it is part of the key copied in registerSubset.
		delivnotes.addHiddenColumn("ANYO");
		delivnotes.addTextColumn("SERIE", "S", 2);
		delivnotes.addNumberColumn("NUMERO", "N\u00ba", 6);
		delivnotes.addWideColumn("REFERENCIA", "Referencia", 25);

		// Joins the note's invoice key to VENFACTURAS on ANYO, SERIE, NUMERO under alias F; the
		// hidden columns that follow make the key parts and F.FECHA readable to the Factura
		// lambda.
		delivnotes.addJoin("FACANYO,FACSERIE,FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
		delivnotes.addHiddenColumn("FACANYO");
		delivnotes.addHiddenColumn("FACSERIE");
		delivnotes.addHiddenColumn("FACNUMERO");
		delivnotes.addHiddenColumn("F.FECHA");
		// Returns null for a note with no invoice; otherwise it joins year, series and number with
		// dots, e.g. X, A and 15 give X.A.15.
		delivnotes.addTextColumn("Factura", 14, row -> {
			if (row.isNull("FACANYO")) return null;
			return row.getValue("FACANYO") + "." + row.getValue("FACSERIE") + "." + row.getValue("FACNUMERO");
		});
		delivnotes.addDateColumn("F.FECHA", "F. factura");
		delivnotes.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	} //defineColumns


	@Override public void registerSubset() {
		// Only ANYO, SERIE and NUMERO are copied before registering under VENALBARANES.
		FieldMap delivnotes = new FieldMap("ANYO", "SERIE", "NUMERO");
		delivnotes.copyValues(getFields());
		getSubsets().register("VENALBARANES", delivnotes);
	} //registerSubset

} //class SalesDeliveryNotesView
