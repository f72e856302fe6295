/*
 * Searches budget lines in two tabs: the first collects criteria, the second lists the matching
 * PRESUPLIN rows. execute runs only from the first tab, turns each filled criterion into a WHERE
 * condition, narrows the scan by the year key range of the dates and loads the rows. Selecting a
 * line fills the client and situation fields below the list, and openSelected opens the budget of
 * the selected line. canExecute refuses to run from the second tab.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValueHolder;
import lib.util.XDate;
import lombok.Lombok;

/**
 * Búsqueda de líneas de presupuesto.
 */

@SuppressWarnings("serial")
class BudgetSearchWindow extends BaseWindow2 {
	
	// Componentes del panel de búsqueda
	private TextField articleCodeField = new TextField(15);
	private TextField articleNameField = new TextField(45);
	private TextField descriptionField = new TextField(45);
	private TextField dateFromField = new DateField();
	private TextField dateToField = new DateField();
	private TextField clientCodeField;
	private TextField clientNameField;
	private TextField seriesField;
	private TextField seriesNameField;
	
	// Componentes de la ventana
	private TabbedPane tabPane;
	private ColumnSet linesTable;
	private TextField clientSearchField;
	private TextField clientSearchNameField;
	private TaxIdTypeField situationCombo;
	
	final BudgetLineSearchWindow owner;
	
	BudgetSearchWindow(BudgetLineSearchWindow parent) {
		super(parent);
		owner = parent;
		// Created here rather than at the declaration: field initializers run before owner is
		// assigned, and the width comes from owner.source.
		clientCodeField = new NumberField(owner.source.getClientCodeLength());
		clientNameField = new TextField(40);
		seriesField = new TextField(2);
		seriesNameField = new TextField(30);
		tabPane = new TabbedPane();
		clientSearchField = new NumberField(owner.source.getClientCodeLength());
		clientSearchNameField = new TextField(40);
		situationCombo = new TaxIdTypeField();
		setResizable(true);
		setStepMode(true);
		populateSituations();
		setupSearchFields();
		buildLayout();
	}
	
	private void populateSituations() {
		// The blank first entry maps to null, so a line without a situation shows nothing; the
		// codes "0" to "3" are matched against P.SITUACION values.
		situationCombo.add("",null);
		situationCombo.addOption("Estudio","0");
		situationCombo.addOption("Presentado","1");
		situationCombo.addOption("Aceptado","2");
		situationCombo.addOption("Anulado","3");
	}
	
	private void setupSearchFields() {
		// Campos en relación directa
		FieldMap search = getFieldMap();
		search.setValue("ARTICULO",articleCodeField);
		search.setValue("DESCRIP",descriptionField);
		search.setValue("FECHAINI",dateFromField);
		search.setValue("FECHAFIN",dateToField);
		search.setValue("CLIENTE",clientCodeField);
		search.setValue("SERIE",seriesField);
		// Referencia a cliente
		FieldMap map1 = new FieldMap();
		// TIPO is fixed to "C", so the contact lookup only resolves the entered code with that
		// type; the CLIENTES reference is checked on CODIGO.
		map1.setValue("TIPO",new ConstantValueHolder("C"));
		map1.setValue("CODIGO",clientCodeField);
		map1.setValue("NOMBREF",clientNameField);
		addLookup("TIPO,CODIGO",map1,"CONTACTOS","Cliente");
		addReference("CODIGO",map1,"CLIENTES");
		// Otras referencias
		addNameLookup(articleCodeField,articleNameField,"ARTICULOS","Artículo");
		addNameLookup(seriesField,seriesNameField,"PRESUPSERIES","Serie");
		// Pestaña de presupuestos
		tabPane.setEnabled(false);
		clientSearchField.setEnabled(false);
		clientSearchNameField.setEnabled(false);
		situationCombo.setEnabled(false);
		// Validación
		addValidation(() -> {
			// Article code and description are exclusive: with both filled the search fails with
			// this message. sneakyThrow lets the lambda raise the checked SQLException.
			if (articleCodeField.getObject() != null && descriptionField.getObject() != null) {
				throw Lombok.sneakyThrow(new SQLException(
						"No se puede indicar el código de un artículo "
						+"y la descripción simultáneamente."
					));
			}
		});
	}
	
	private void buildLayout() {
		// Pestaña «Selección»
		getContentPane().add(tabPane);
		FormPanel2 panel1 = new FormPanel2();
		panel1.setBorder(new EmptyBorder(7,7,7,7));
		panel1.addRow("Artículo:",articleCodeField,articleNameField);
		panel1.addRow("Descripción:",descriptionField);
		panel1.addGap(4);
		panel1.addRow("Fecha inicio:",dateFromField," Fin:");
		panel1.append(dateToField);
		panel1.addRow("Cliente:",clientCodeField,clientNameField);
		panel1.addGap(4);
		panel1.addRow("Serie:",seriesField,seriesNameField);
		tabPane.addTab("Selección",panel1);
		// Pestaña «Presupuestos»
		tabPane.addTab("Presupuestos",buildBudgetsPanel());
	}

	private JComponent buildBudgetsPanel() {
		setupLinesTable();
		FormPanel form1 = new FormPanel();
		form1.setBorder(new FormBorder());
		form1.addRow("Cliente:",clientSearchField,clientSearchNameField);
		form1.addSpace();
		form1.addRow("Situación:",situationCombo);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(linesTable,"Center");
		panel.add(form1,"South");
		return panel;
	}
	
	private void setupLinesTable() {
		// Columnas
		linesTable = new ColumnSet(9,getConnection(),"PRESUPLIN","ANYO,SERIE,NUMERO",false);
		linesTable.setVisibleRows(6);
		// Each key column names the full line key ANYO,SERIE,NUMERO,LINEA.
		String keys = "ANYO,SERIE,NUMERO,LINEA";
		linesTable.addKeyColumn("ANYO","Año",4,keys);
		linesTable.addKeyTextColumn("SERIE","S",2,keys);
		linesTable.addKeyColumn("NUMERO","Nº",6,keys);
		linesTable.addJoinedTable("ANYO,SERIE,NUMERO","ANYO,SERIE,NUMERO","PRESUPUESTOS P");
		linesTable.addDateColumn("P.FECHA","Fecha");
		linesTable.addNumberColumn("P.CLIENTE"," Cliente ",owner.source.getClientCodeLength());
		linesTable.addJoinedTable("ARTICULO","CODIGO","ARTICULOS A");
		linesTable.addHiddenField("NOMBRE");
		linesTable.addHiddenField("A.NOMBRE");
		// Shows the article's name when the line's ARTICULO joins to an article, otherwise the
		// line's own NOMBRE.
		linesTable.addComputedColumn("Descripción",40,(Function<FieldMap,Object>) row -> {
			String name = row.getString("A.NOMBRE");
			return name == null? row.getString("NOMBRE") : name;
		});
		linesTable.addJoinedTable("P.CLIENTE","CODIGO","CLIENTES C");
		linesTable.addJoinedTable("C.TIPO,C.CODIGO","TIPO,CODIGO","CONTACTOS X");
		linesTable.addHiddenField("X.NOMBREF");
		linesTable.addHiddenField("P.SITUACION");
		linesTable.build();
		// Al seleccionar una línea
		linesTable.onSelect(() -> {
			FieldMap map = linesTable.getSelectedRow();
			clientSearchField.setValue(map.getValue("P.CLIENTE"));
			clientSearchNameField.setValue(map.getValue("X.NOMBREF"));
			situationCombo.setValue(map.getValue("P.SITUACION"));
		});
	}

	@Override public void execute() {
		if (tabPane.getSelectedIndex() != 0) return;
		// Detail fields of the previous selection are cleared before a new search.
		clientSearchField.setValue((Object) null);
		clientSearchNameField.setValue((Object) null);
		situationCombo.setValue((Object) null);
		ArrayList<String> filters = new ArrayList<>();
		Object key;
		if ((key = seriesField.getObject()) != null) {
			// Text values are quoted with each single quote doubled, e.g. O'NEIL becomes
			// 'O''NEIL'; the client code is numeric and goes unquoted.
			filters.add("SERIE='"+key.toString().replace("'","''")+"'");
		}
		if ((key = articleCodeField.getObject()) != null) {
			filters.add("ARTICULO='"+key.toString().replace("'","''")+"'");
		}
		if ((key = clientCodeField.getObject()) != null) {
			filters.add("P.CLIENTE="+key);
		}
		if ((key = dateFromField.getObject()) != null) {
			filters.add("P.FECHA>='"+key+"'");
		}
		if ((key = dateToField.getObject()) != null) {
			filters.add("P.FECHA<='"+key+"'");
		}
		if ((key = descriptionField.getObject()) != null) {
			filters.add("NOMBRE LIKE '"+SqlText.toLikePattern((String)key)+"'");
		}
		// No criteria clears the WHERE; otherwise the conditions are joined with AND, e.g.
		// SERIE='A' AND P.CLIENTE=12.
		if (filters.isEmpty()) {
			linesTable.setWhere(null);
		} else {
			StringBuilder filter = new StringBuilder();
			filter.append(filters.get(0));
			for (int i = 1; i < filters.size(); i++) {
				filter.append(" AND "+filters.get(i));
			}
			linesTable.setWhere(filter.toString());
		}
		FieldMap columns = new FieldMap("ANYO","SERIE","NUMERO","LINEA");
		XDate dateFrom;
		// The key range works on years only: the from key holds the start date's year and the to
		// key the end date's year plus one, e.g. 2023 gives 2024, with the other key columns
		// unset. The P.FECHA conditions bound the exact dates.
		if ((dateFrom = (XDate)dateFromField.getObject()) == null) {
			linesTable.setFromKey(null);
		} else {
			FieldMap initialValues = new FieldMap(columns);
			initialValues.setValue("ANYO",Integer.valueOf(owner.source.getYear(dateFrom)));
			linesTable.setFromKey(initialValues);
		}
		XDate dateTo;
		if ((dateTo = (XDate)dateToField.getObject()) == null) {
			linesTable.setToKey(null);
		} else {
			FieldMap finalValues = new FieldMap(columns);
			finalValues.setValue("ANYO",Integer.valueOf(owner.source.getYear(dateTo)+1));
			linesTable.setToKey(finalValues);
		}
		linesTable.setOrderKey(columns);
		// loadRows reports whether any row matched; with none the message is shown.
		if (linesTable.loadRows()) {
			linesTable.showRows();
		} else {
			Dialogs.showMessage(getApp(),getTitle(),"No se ha encontrado ninguna línea.","Aceptar",Dialogs.INFO);
		}
	}

	@Override public boolean canExecute() {
		// From the second tab execution is refused and focus moves back to the article field; only
		// two tabs exist, so any other index is an error.
		switch(tabPane.getSelectedIndex()) {
			case 0:
				return true;
			case 1:
				FormUtils.focus(articleCodeField);
				return false;
			default:
				throw new AssertionError();
		}
	}

	@Override public void openSelected() {
		// Opening only works from the second tab with a line selected; the whole row map is passed
		// to open PRESUPUESTOS.
		if (tabPane.getSelectedIndex() == 0) return;
		FieldMap map = linesTable.getSelectedRow();
		if (map != null) {
			getApp().open("PRESUPUESTOS",map);
		}
	}
	
}
