/*
 * Read-only material lines of a customer's jobs from TRABAMAT, shown as a table above a tabbed
 * detail form. defineFields binds each component to its column, links the list to the header panel
 * by CODIGO, registers the article lookup and then builds the columns. recalculate fills the
 * description from the lookup. registerSubset publishes the parent job key ANYO, DEPARTAMENTO,
 * NUMERO under TRABAJOS.
 */
package app.sales;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;

// Materiales de trabajos de clientes.
class JobMaterialsView extends BaseAccessPanel {

	// Componentes.
	private TextField year = new NumberField(4);
	private TextField department = new TextField(2);
	private TextField number = new NumberField(6);
	/**
	 * articleCode carries the line's ARTICULO. articleRef receives the ARTICULOS lookup result and
	 * feeds recalculate and the Descripción column.
	 */
	private MutableValueHolder articleCode = new MutableValueHolder();
	private MutableValueHolder articleRef = new MutableValueHolder();
	private TextField description = new TextField(45);
	private TextField series = new TextField(15);
	private TextField price = new DecimalField(10,4,false);
	private TextField discount = new DecimalField(4,2,false);
	private TextAreaPanel observations = new TextAreaPanel();

	final ContractFrame owner;

	JobMaterialsView(ContractFrame owner) {
		super(owner, "TRABAMAT", "Consumo - Trabajos");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //JobMaterialsView

	// __________________________________________________ Datos
	private void defineFields() {
		FieldMap jobmat = getFields();
		jobmat.addField("CLIENTE");
		jobmat.addField("FECHA");
		jobmat.bindField("ANYO", year);
		jobmat.bindField("DEPARTAMENTO", department);
		jobmat.bindField("NUMERO", number);
		jobmat.addField("LINEA");
		jobmat.bindField("ARTICULO", articleCode);
		jobmat.bindField("NOMBRE", description);
		jobmat.bindField("ARTSERIE", series);
		jobmat.bindField("PRECIO", price);
		jobmat.bindField("DESCUENTO", discount);
		jobmat.bindField("OBSERV", observations);

		// Ordering ends with LINEA so the materials of a single job appear in line order.
		setOrder("CLIENTE,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");
		linkMaster(owner.headerPanel, "CODIGO");
		// The lookup name is read back by columnFor(articleRef) in defineColumns, so this call has
		// to come before defineColumns.
		addLookup(articleCode, articleRef, "ARTICULOS");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet jobmat = getTable();
		jobmat.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
		jobmat.addTextColumn("ARTICULO", "Art\u00edculo", 15, "CLIENTE DESC,ARTICULO DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC,LINEA DESC");
		// Captured by the lambda below, so it is held in a final local and is resolved only once.
		final String col = columnFor(articleRef);
		// Uses the looked-up article name when there is one and otherwise the NOMBRE saved on the
		// material line.
		jobmat.addWideColumn("Descripci\u00f3n", 25, row -> {
			Object v = row.getValue(col);
			return v==null? row.getValue("NOMBRE"): v;
		});
		ScaledNumberField.addTableColumn(jobmat, "UNIDADES", " Unidades ", 6, owner.contract);
		// Kept hidden so that the computed Neto column can read DESCUENTO for each row.
		jobmat.addHiddenColumn("DESCUENTO");
		// Net value for each row comes from ArticlePricing.applyDiscount applied to PRECIO and
		// DESCUENTO.
		jobmat.addComputedDecimalColumn("Neto", 8, 2, (FieldMap row) -> ArticlePricing.applyDiscount(row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
	} //defineColumns

	// __________________________________________________ Interfaz
	@Override public void recalculate() {
		// Denormalizar descripción del artículo.
		if (articleCode.getObject()!=null)
			description.setObject(articleRef.getObject());
	} //recalculate


	/**
	 * Builds the editor: a form with the job key, description, series, price and discount, plus an
	 * Observaciones tab, set below the table in a split pane.
	 */
	final JComponent buildEditor() {
		// Pestaña 1: datos.
		FormPanel2 form2 = new FormPanel2();
		form2.setBorder(new FormBorder());
		// The job number is appended right after year and department, so the full job key sits on
		// the Trabajo row.
		form2.addRow("Trabajo:", year, department);
		form2.addComponent(number);
		form2.addWideRow("Descripci\u00f3n:", description);
		form2.nextLine(2);
		form2.addWideRow("Serie:", series);
		form2.addLabel("  Precio:"); form2.addComponent(price);
		form2.addLabel("  Descuento:"); form2.addComponent(discount);
		form2.addLabel("%");

		TabbedPane tabs = new TabbedPane();
		tabs.addTab(" Datos ", form2);
		tabs.addTab("Observaciones", observations);

		SplitPane split = new SplitPane(true, getTable(), tabs);
		split.setResizeWeight(1);
		return split;
	} //buildEditor

	@Override public void registerSubset() {
		// Subset de TRABAJOS.
		FieldMap jobs = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
		jobs.copyValues(getFields());
		getSubsets().register("TRABAJOS", jobs);
	} //registerSubset

} //class JobMaterialsView
