/*
 * Read-only lines of a customer's delivery notes from VENALBLIN, shown as a table above a tabbed
 * detail form. defineFields binds each detail component to its column, links the list to the
 * header panel by CODIGO, registers the article lookup and then builds the columns. recalculate
 * copies the looked-up article name into the description. registerSubset publishes the parent note
 * key ANYO, SERIE, NUMERO under VENALBARANES.
 */
package app.sales;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;

// Lineas de albaranes de clientes.
class DeliveryNoteLinesView extends BaseAccessPanel {

	// Componentes.
	private TextField year = new NumberField(4);
	private TextField series = new TextField(2);
	private TextField number = new NumberField(6);
	/**
	 * articleCode holds the line's ARTICULO. articleRef is filled by the ARTICULOS lookup set up
	 * in defineFields and is read by both recalculate and the Descripción column.
	 */
	private MutableValueHolder articleCode = new MutableValueHolder();
	private MutableValueHolder articleRef = new MutableValueHolder();
	private TextField description = new TextField(45);
	private TextField articleSeries = new TextField(15);
	private TextField price = new DecimalField(10,4,false);
	private TextField discount1 = new DecimalField(4,2,false);
	private TextField discount2 = new DecimalField(4,2,false);
	private TextField discount3 = new DecimalField(4,2,false);
	private TextAreaPanel observations = new TextAreaPanel();

	final ContractFrame owner;

	DeliveryNoteLinesView(ContractFrame owner) {
		super(owner, "VENALBLIN", "Consumo - Albaranes");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //DeliveryNoteLinesView

	// __________________________________________________ Datos
	private void defineFields() {
		FieldMap delivlin = getFields();
		delivlin.addField("CLIENTE");
		delivlin.addField("FECHA");
		delivlin.bindField("ANYO", year);
		delivlin.bindField("SERIE", series);
		delivlin.bindField("NUMERO", number);
		delivlin.addField("LINEA");
		delivlin.bindField("ARTICULO", articleCode);
		delivlin.bindField("NOMBRE", description);
		delivlin.bindField("ARTSERIE", articleSeries);
		delivlin.bindField("PRECIO", price);
		delivlin.bindField("DTO1", discount1);
		delivlin.bindField("DTO2", discount2);
		delivlin.bindField("DTO3", discount3);
		delivlin.bindField("OBSERV", observations);

		// The sort key ends in LINEA, so lines of one note stay in order.
		setOrder("CLIENTE,FECHA,ANYO,SERIE,NUMERO,LINEA");
		linkMaster(owner.headerPanel, "CODIGO");
		// Pairs articleCode with articleRef through ARTICULOS. defineColumns later asks
		// columnFor(articleRef) for the column name this lookup produces.
		addLookup(articleCode, articleRef, "ARTICULOS");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet delivlin = getTable();
		delivlin.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC");
		delivlin.addTextColumn("ARTICULO", "Art\u00edculo", 15, "CLIENTE DESC,ARTICULO DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC");
		// The lookup column name is resolved once into a final local, because the row lambda below
		// captures it.
		final String col = columnFor(articleRef);
		// Shows the current article name from the lookup and falls back to the NOMBRE stored on
		// the line when the lookup value is null.
		delivlin.addWideColumn("Descripci\u00f3n", 25, row -> {
			Object v = row.getValue(col);
			return v==null? row.getValue("NOMBRE"): v;
		});
		ScaledNumberField.addTableColumn(delivlin, "UNIDADES", " Unidades ", 6, owner.contract);
		// DESCUENTO is loaded hidden only so that Neto can read it; the three DTO fields bound to
		// the form are not used in the table.
		delivlin.addHiddenColumn("DESCUENTO");
		// Neto is worked out for each row by passing PRECIO and DESCUENTO to
		// ArticlePricing.applyDiscount.
		delivlin.addComputedDecimalColumn("Neto", 8, 2, (FieldMap row) -> ArticlePricing.applyDiscount(row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
	} //defineColumns

	// __________________________________________________ Interfaz
	@Override public void recalculate() {
		// Denormalizar descripción del artículo.
		if (articleCode.getObject()!=null)
			description.setObject(articleRef.getObject());
	} //recalculate


	/**
	 * Lays out the components bound in defineFields: a Datos tab with the form and an
	 * Observaciones tab, placed under the table in a split pane.
	 */
	final JComponent buildEditor() {
		// Pestaña 1: datos.
		FormPanel2 form2 = new FormPanel2();
		form2.setBorder(new FormBorder());
		// The note number is added just after year and series so that all three parts of the key
		// share the Albarán row.
		form2.addRow("Albar\u00e1n:", year, series);
		form2.addComponent(number);
		form2.addWideRow("Descripci\u00f3n:", description);
		form2.nextLine(2);
		form2.addWideRow("Serie:", articleSeries);
		form2.addLabel("  Precio:"); form2.addComponent(price);
		form2.addLabel("  Descuentos:"); form2.addComponent(discount1); form2.addComponent(discount2); form2.addComponent(discount3);
		form2.addLabel("%");

		TabbedPane tabs = new TabbedPane();
		tabs.addTab(" Datos ", form2);
		tabs.addTab("Observaciones", observations);

		SplitPane split = new SplitPane(true, getTable(), tabs);
		// Resize weight 1 gives any extra space to the first side, the table.
		split.setResizeWeight(1);
		return split;
	} //buildEditor

	/**
	 * Only the delivery note key is copied, so the subset names the whole note in VENALBARANES
	 * rather than this line.
	 */
	@Override public void registerSubset() {
		// Subset de VENALBARANES.
		FieldMap dn = new FieldMap("ANYO", "SERIE", "NUMERO");
		dn.copyValues(getFields());
		getSubsets().register("VENALBARANES", dn);
	} //registerSubset

} //class DeliveryNoteLinesView
