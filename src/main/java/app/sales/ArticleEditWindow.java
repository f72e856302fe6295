/*
 * Shows article rows in a grid where only tariffs 2 to 5 can be edited, with a read-only detail
 * area for the current row. The constructor disables every detail field, configures the grid from
 * the filter in setupTable, builds the layout and only then refreshes the grid. Each row change
 * calls showRecord, which copies the current row's values, including the joined family and VAT
 * fields, into the detail area. An edited tariff left empty is stored as zero.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;

import lib.util.XArray;

class ArticleEditWindow extends Consulta {
	
	/**
	 * Created in setupTable, since its sort order, view and key map depend on the filter.
	 */
	private FormGrid articleTable;
	/**
	 * The detail fields below are display-only: the constructor disables all of them and
	 * showRecord fills them from the current grid row.
	 */
	private TextField nameField = new TextField(45);
	private TextField familyField = new TextField(10);
	private TextField familyNameField = new TextField(30);
	private CheckBox marginOnSaleField = new CheckBox("Márgenes sobre venta");
	private DecimalField costField = new DecimalField(6);
	private DecimalField priceField = new DecimalField(6);
	private DecimalField priceVatField = new DecimalField(9,2);
	private DecimalField margin1Field = new DecimalField(5,2);
	private DecimalField margin2Field = new DecimalField(5,2);
	private DecimalField margin3Field = new DecimalField(5,2);
	private DecimalField margin4Field = new DecimalField(5,2);
	private DecimalField margin5Field = new DecimalField(5,2);
	
	final PriceUpdateWindow parent;
	
	ArticleEditWindow(PriceUpdateWindow parent, FieldMap filter) {
		super(parent.getParentWindow(),"Artículos - Actualización "+"Manual de tarifas".toLowerCase());
		this.parent = parent;
		setResizable(true);
		setFrameIcon(AppIcons.ARTICLES);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		nameField.setEnabled(false);
		familyField.setEnabled(false);
		familyNameField.setEnabled(false);
		costField.setEnabled(false);
		priceField.setEnabled(false);
		priceVatField.setEnabled(false);
		marginOnSaleField.setEnabled(false);
		margin1Field.setEnabled(false);
		margin2Field.setEnabled(false);
		margin3Field.setEnabled(false);
		margin4Field.setEnabled(false);
		margin5Field.setEnabled(false);
		// setupTable must run before buildLayout, which adds articleTable to a panel; in the
		// reverse order the grid would still be null there.
		setupTable(filter);
		buildLayout();
		display();
		articleTable.refresh();
	}
	
	private void setupTable(FieldMap filter) {
		FieldMap map = new FieldMap();
		String sortBy;
		int view;
		// Without a family filter the grid uses view 0 keyed by CODIGO; with one it uses view 1
		// keyed by FAMILIA then CODIGO, with FAMILIA in the key map set to the filter's family.
		if (filter.isNull("FAMILIA")) {
			view = 0;
			sortBy = "CODIGO";
			map.addKey("CODIGO");
		} else {
			view = 1;
			sortBy = "FAMILIA,CODIGO";
			map.addKey("FAMILIA");
			map.addKey("CODIGO");
			map.setValue("FAMILIA",filter.getValue("FAMILIA"));
		}
		articleTable = new FormGrid(9,getConnection(),"ARTICULOS",sortBy,view);
		articleTable.addColumn("CODIGO","Código",15);
		articleTable.addTextColumn("NOMBRE","Nombre",25);
		// Tariff 1 is not a column: PVENTA1 is only loaded as a field and shown read-only in
		// priceField.
		for (int tariff = 2; tariff <= 5; tariff++) {
			addTariffColumn(tariff);
		}
		// Fields loaded with each row without a column of their own; showRecord and the cost sum
		// read them.
		articleTable.addField("COSTEBRUTO");
		articleTable.addField("COSTEFIJO");
		articleTable.addField("PVENTA1");
		articleTable.addField("PVENTAIVA");
		articleTable.addField("MARGEN1");
		articleTable.addField("MARGEN2");
		articleTable.addField("MARGEN3");
		articleTable.addField("MARGEN4");
		articleTable.addField("MARGEN5");
		// The joins make FAMILIAS.NOMBRE and IVATIPOS.PORCENT readable by qualified name in the
		// current row.
		articleTable.addJoin("FAMILIA","CODIGO","FAMILIAS");
		articleTable.addField("FAMILIA");
		articleTable.addField("FAMILIAS.NOMBRE");
		articleTable.addJoin("TIPOIVA","CODIGO","IVATIPOS");
		articleTable.addField("IVATIPOS.PORCENT");
		articleTable.addField("ESCALAV");
		articleTable.addField("MARGENV");
		articleTable.onRowChange(this::showRecord);
		// With types selected in the parent's classifier, rows pass through the TIPOS_COMPROBAR
		// filter; its two placeholders take the match mode and the type list, in that order.
		XArray types = parent.classifier.getSelectedTypes();
		if (types != null) {
			articleTable.setFilterCall("TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
			XArray args = new XArray();
			args.add(parent.classifier.getMatchMode());
			args.add(types);
			articleTable.setFilterName("TIPOS_COMPROBAR");
			articleTable.setFilterArgs(args);
		}
		// The optional ARTINI and ARTFIN bounds go into the CODIGO entry of the key map, alongside
		// the fixed FAMILIA when one is set.
		if (! filter.isNull("ARTINI")) {
			map.setValue("CODIGO",filter.getValue("ARTINI"));
			articleTable.setStartKey(map);
		}
		if (! filter.isNull("ARTFIN")) {
			map.setValue("CODIGO",filter.getValue("ARTFIN"));
			articleTable.setEndKey(map);
		}
		articleTable.setKeyMap(map);
	}
	
	private void addTariffColumn(int tariff) {
		String column = "PVENTA"+tariff;
		articleTable.addEditableColumn(column,"Tarifa "+tariff,6,false,true);
		// A tariff cleared by the user is replaced with Numbers.ZERO instead of being
		// left null.
		articleTable.onColumnChange(column,() -> {
			FieldMap map = articleTable.getCurrentRow();
			if (map.isNull(column)) {
				map.setValue(column,Numbers.ZERO);
			}
		});
	}
	
	private void buildLayout() {
		FormPanel2 form1 = new FormPanel2();
		form1.setBorder(new FormBorder());
		form1.addRow("Nombre:",nameField);
		form1.addRow("Familia:",familyField,familyNameField);
		form1.addRow("",marginOnSaleField);
		FormPanel2 form2 = new FormPanel2();
		form2.setBorder(new FormBorder());
		form2.addLabel("Precio coste:");
		form2.addLabel("Precio venta:");
		form2.addLabel("IVA incluido:");
		form2.newRow();
		form2.addField(costField);
		form2.addField(priceField);
		form2.addField(priceVatField);
		FormPanel2 form3 = new FormPanel2();
		form3.setGridMode();
		form3.addCell("  Tarifa  ", 2, 2);
		form3.addCell("1", 2, 2);
		form3.addCell("2", 2, 2);
		form3.addCell("3", 2, 2);
		form3.addCell("4", 2, 2);
		form3.addCell("5", 2, 2);
		form3.newRow();
		form3.addCell(" % M. " , 2, 2);
		form3.addCell(margin1Field, 1, 2);
		form3.addCell(margin2Field, 1, 2);
		form3.addCell(margin3Field, 1, 2);
		form3.addCell(margin4Field, 1, 2);
		form3.addCell(margin5Field, 2, 2);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(form2,"Center");
		panel2.add(form3,"South");
		JPanel panel3 = new JPanel(new BorderLayout());
		panel3.add(form1,"Center");
		panel3.add(panel2,"East");
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(articleTable,"Center");
		panel1.add(panel3,"South");
		getContentPane().add(panel1);
	}
	
	private void showRecord() {
		FieldMap map = articleTable.getCurrentRow();
		nameField.setValue(map.getValue("NOMBRE"));
		familyField.setValue(map.getValue("FAMILIA"));
		familyNameField.setValue(map.getValue("FAMILIAS.NOMBRE"));
		// The shown cost is COSTEBRUTO plus COSTEFIJO, e.g. 10.50 and 1.25 give 11.75; if either
		// is null the field is cleared rather than showing a partial sum.
		BigDecimal mainCost = map.getDecimal("COSTEBRUTO");
		BigDecimal addCost = map.getDecimal("COSTEFIJO");
		if (mainCost != null && addCost != null) {
			costField.setValue((Object) mainCost.add(addCost));
		} else {
			costField.setValue((Object) null);
		}
		priceField.setValue(map.getValue("PVENTA1"));
		priceVatField.setValue(map.getValue("PVENTAIVA"));
		// The MARGENV value drives the margins-on-sale checkbox.
		marginOnSaleField.setValue(map.getValue("MARGENV"));
		margin1Field.setValue(map.getValue("MARGEN1"));
		margin2Field.setValue(map.getValue("MARGEN2"));
		margin3Field.setValue(map.getValue("MARGEN3"));
		margin4Field.setValue(map.getValue("MARGEN4"));
		margin5Field.setValue(map.getValue("MARGEN5"));
	}
}
