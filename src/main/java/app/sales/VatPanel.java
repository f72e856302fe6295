package app.sales;

import data.jdbc.SQLQuery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XMap;

/**
 * The record reports ("fichas") of suppliers and sales representatives: one page for each
 * contact that the report's procedure gives, with its sections of label and value pairs (general
 * data here, those of the subclass after them), its observations and the detail tables after it
 * (TableObservationCursor lays them out). The options are a code range, the order, the
 * observations, the classification and the sections the subclass adds.
 */
public class VatPanel extends ReportBase {

	final AppConfig session;
	final String tableName;
	String procedureName;
	TypeFilter typeFilter;
	/** For each column, the column whose value makes it marked on its line. */
	final Map<String, String> linkedFields = new HashMap<>();
	private final FieldMap layout = new FieldMap();
	final TextField startCode = new NumberField(6);
	final TextField startName = new TextField(40);
	final TextField endCode = new NumberField(6);
	final TextField endName = new TextField(40);
	private final CheckBox alphabetical = new CheckBox("Listado alfabético");
	/** The general data section (on by default). */
	final CheckBox openCheck = new CheckBox("Datos generales");
	/** The observations section (on by default). */
	final CheckBox riskFreeCheck = new CheckBox("Observaciones");
	/** The contact follow-up, up to a date. */
	final CheckBox followUpContact = new CheckBox("Seguimiento");
	final TextField followUpDate = new DateField();

	public VatPanel(AppContext context, AppConfig session, String tableName) {
		super(context, "Fichas de " + tableName.toLowerCase());
		this.session = session;
		this.tableName = tableName;
	}

	/** The procedure the records come from. */
	void setProcedure(String name) { procedureName = name; }

	/** Builds the options window (DateRangeDialog) from the hooks. */
	void init() {
		defineColumns(layout);
		addEconomicParams(layout);
		new DateRangeDialog(this);
	}

	// ---- the hooks: the columns of the section rows, the options, the layout and the rows

	/** The columns of a section row: its title, the observations and two label and value pairs. */
	protected void defineColumns(FieldMap row) {
		row.addField("SECCION");
		row.addField("OBSERV");
		for (int i = 1; i <= 4; i++) row.addField("Dir" + i);
		groupColumns("Dir1", "Dir2");
		groupColumns("Dir3", "Dir4");
	}

	protected void addEconomicParams(FieldMap row) { }

	/** The code range first, then the check boxes of the sections; subclasses add theirs after. */
	protected void addParams(FieldMap fields) {
		fields.bind("INICIO", startCode);
		fields.bind("FIN", endCode);
		fields.bind("GENERALES", openCheck);
		fields.bind("OBSERV", riskFreeCheck);
		fields.bind("ALFABETICO", alphabetical);
	}

	/** The option of the commissions section. */
	protected void addCommissionTitle(FieldMap fields) { }

	/** Hooks for the fields and options of a subclass in the options form. */
	protected void addFormFields(FormPanel2 form) { }

	protected void addFormOptions(FormPanel2 form) { }

	/** The singular of a table name, for the lookup captions: PROVEEDORES gives Proveedor. */
	String singularName(String table) {
		String s = table.toLowerCase();
		if (s.matches(".*[rlndz]es")) s = s.substring(0, s.length() - 2);
		else if (s.endsWith("s")) s = s.substring(0, s.length() - 1);
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** A label column is marked when its value column has a value. */
	void groupColumns(String label, String value) { linkedFields.put(label, value); }

	void alignFields(String label, String value) { groupColumns(label, value); }

	/** The column is marked when it has a value. */
	void markColumn(String column) { linkedFields.put(column, column); }

	/** The layout of the page: section titles, observations, label and value pairs and the detail tables. */
	protected void layoutColumns(ReportTable t) {
		t.setHeaderVisible(false);
		t.addColumn("SECCION", FontStyle.BOLD, null, -1);
		t.endRow();
		t.addColumn("OBSERV", FontStyle.NOTE, null, -1);
		t.endRow();
		t.addColumn("TABLA", FontStyle.BOLD, null, -1);
		t.endRow();
		t.addColumn("TABLA_OBSERV", FontStyle.NOTE, null, -1);
		t.endRow();
		t.addColumn("Dir1", FontStyle.NORMAL, null, new TextFormat("Nombre comercial:X"), Alignment.RIGHT);
		t.addGap();
		t.addColumn("Dir2", FontStyle.BOLD, null, -3);
		t.addGap();
		t.addColumn("Dir3", FontStyle.NORMAL, null, new TextFormat("Teléfono:X"), Alignment.RIGHT);
		t.addGap();
		t.addColumn("Dir4", FontStyle.BOLD, null, -2);
		t.endRow();
	}

	/** The only argument of the procedure: the map of the options, with the classification. */
	XMap getBodyLayoutConfig(FieldMap params) {
		XMap options = new XMap();
		for (String name : params.getColumnNames()) options.put(name, params.get(name));
		if (typeFilter != null) {
			options.put("TIPTODOS", typeFilter.getMode());
			options.put("TIPTIPOS", typeFilter.getSelected());
		}
		return options;
	}

	/** A new section row, appended to the rows of the contact. */
	FieldMap newRow(LinkedList rows) {
		FieldMap row = layout.cloneStructure();
		rows.add(row);
		return row;
	}

	FieldMap newEntry(LinkedList rows) { return newRow(rows); }

	/** A value of the record with the name that goes with it (the column with _NOM after its name), when there is one. */
	Object describe(SQLQuery q, String field) {
		Object value = q.get(field);
		if (value == null) return null;
		try {
			q.findColumn(field + "_NOM");
			Object name = q.get(field + "_NOM");
			return name == null ? value : value + "  " + name;
		} catch (java.sql.SQLException | RuntimeException e) {
			return value;
		}
	}

	/** The section rows of a contact: the general data, then those of the subclass. */
	protected void addRows(FieldMap params, SQLQuery q, LinkedList rows) {
		if (params.getBoolean("GENERALES")) {
			newRow(rows).put("SECCION", "Datos generales");
			pair(newRow(rows), "Código:", q.get("CODIGO"), "NIF:", q.get("DNICIF"));
			pair(newRow(rows), "Nombre fiscal:", q.get("NOMBREF"), "Teléfono:", q.get("TELEFONO1"));
			pair(newRow(rows), "Nombre comercial:", q.get("NOMBREC"), "Teléfono 2:", q.get("TELEFONO2"));
			pair(newRow(rows), "Domicilio:", q.get("DOMICILIO"), "Fax:", q.get("FAX"));
			pair(newRow(rows), "", q.get("DOMICILIO2"), "E-mail:", q.get("EMAIL"));
			Object place = q.get("CPOSTAL") == null ? q.get("POBLACION") : q.get("CPOSTAL") + " " + (q.get("POBLACION") == null ? "" : q.get("POBLACION"));
			pair(newRow(rows), "Población:", place, "Web:", q.get("WEB"));
			pair(newRow(rows), "Provincia:", q.get("PROVINCIA"), "País:", q.get("PAIS"));
			pair(newRow(rows), "Contacto:", q.get("CONTACTO"), null, null);
		}
		if (params.getBoolean("COMISIONES")) {
			try {
				addCommissionRows(params, q, rows);
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	private static void pair(FieldMap row, String l1, Object v1, String l2, Object v2) {
		row.put("Dir1", l1);
		row.put("Dir2", v1);
		row.put("Dir3", l2);
		row.put("Dir4", v2);
	}

	/** The rows of the commissions section. */
	protected void addCommissionRows(FieldMap params, SQLQuery q, LinkedList rows) throws java.sql.SQLException { }

	protected void addDataRows(SQLQuery q, LinkedList rows) { }

	/** The contact's observations, when they are asked for. */
	protected void addObservationRows(FieldMap params, String text, LinkedList rows) {
		if (text == null || !params.getBoolean("OBSERV")) return;
		newRow(rows).put("SECCION", "Observaciones");
		newRow(rows).put("OBSERV", text);
	}

	protected void addFinalRows(FieldMap params, SQLQuery q, LinkedList rows) { }

	/** Starts a detail table under its title. */
	protected void addTableHeader(ReportTable t, SQLQuery q) {
		t.setValue("TABLA", q.get("TABLA"));
		t.addRow();
	}

	/** Prints a detail row: the columns of the table named after it. */
	protected void addTableRow(ReportTable t, SQLQuery q) {
		String prefix = q.getString("TABLA") + "_";
		for (Object name : t.getColumnNames())
			if (((String) name).startsWith(prefix)) t.setValue((String) name, q.get((String) name));
		t.addRow();
	}

	/** The observation lines of a detail row, or null. */
	protected LinkedList getTableObservations(ReportTable t, SQLQuery q) { return null; }

	@Override
	BaseDocument2 createDocument(FieldMap params) { return new Vat390DetailFactory(this, params); }
}
