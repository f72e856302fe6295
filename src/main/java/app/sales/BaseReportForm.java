package app.sales;

import data.jdbc.SQLQuery;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import lib.util.XMap;

/**
 * The record reports ("fichas") of contacts: one page for each contact that the procedure of the
 * report (its option key, such as GEST_INF_FICHAS_CLIENTES) gives, with sections of label and
 * value pairs (general data here, those of the subclass after them), then the detail tables that
 * follow the contact's row, each under its title, with the observation lines of its rows. The
 * options are a code range and the order, with the fields the subclass adds.
 */
public class BaseReportForm extends ReportBase {

	private String optionKey;
	private final FieldMap layout = new FieldMap();
	private final TextField from = new NumberField(6);
	private final TextField to = new NumberField(6);
	private final CheckBox alphabetical = new CheckBox("Listado alfabético");

	protected BaseReportForm(AppContext context, Object database, boolean landscape) {
		super(context, "Fichas");
		setPortrait(!landscape);
	}

	/** The procedure the records come from. */
	void setOptionKey(String key) { optionKey = key; }

	/** Builds the options window from the hooks. */
	void init() {
		FilterDialog dialog = new FilterDialog(this);
		FieldMap fields = dialog.getFieldMap();
		defineAddressFields(fields);
		defineSalesFields(fields);
		defineManagementLayout(layout);
		dialog.addValidator(() -> FilterDialog.checkRange(from.getObject(), to.getObject(), "Código"));
		FormPanel2 header = new FormPanel2();
		header.setBorder(new FormBorder());
		header.addRow("Códigos:", from, to);
		header.addField("", alphabetical);
		buildHeaderFields(header);
		FormPanel2 footer = new FormPanel2();
		footer.setBorder(new FormBorder());
		buildFooterFields(footer);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(header, BorderLayout.NORTH);
		panel.add(footer, BorderLayout.CENTER);
		panel.add(createButtonPanel(true), BorderLayout.SOUTH);
		dialog.getContentPane().add(panel);
	}

	/** The window the lookups of the subclass are bound in. */
	FilterDialog getWindow() { return getFilterDialog(); }

	// ---- the hooks

	/** The options of the records: code range and order; subclasses add the sections they print. */
	protected void defineAddressFields(FieldMap fields) {
		fields.bind("INICIO", from);
		fields.bind("FIN", to);
		fields.bind("ALFABETICO", alphabetical);
	}

	protected void defineSalesFields(FieldMap fields) { }

	/** The columns of a section row: its title and two label and value pairs. */
	protected void defineManagementLayout(FieldMap row) {
		row.addField("SECCION");
		for (int i = 1; i <= 4; i++) row.addField("Dir" + i);
	}

	protected void buildHeaderFields(FormPanel2 panel) { }

	protected void buildFooterFields(FormPanel2 panel) { }

	/** The layout of the page: section titles, label and value pairs, and the detail tables' titles and observations. */
	protected void buildTableLayout(ReportTable t) {
		t.addColumn("SECCION", FontStyle.BOLD, null, -1);
		t.startRow();
		t.addColumn("Dir1", FontStyle.NORMAL, null, new TextFormat("Nombre comercial:X"), Alignment.RIGHT);
		t.nextColumn();
		t.addColumn("Dir2", FontStyle.BOLD, null, -3);
		t.nextColumn();
		t.addColumn("Dir3", FontStyle.NORMAL, null, new TextFormat("Teléfono:X"), Alignment.RIGHT);
		t.nextColumn();
		t.addColumn("Dir4", FontStyle.BOLD, null, -2);
		t.startRow();
		t.addColumn("TABLA", FontStyle.BOLD, null, -1);
		t.startRow();
		t.addColumn("TABLA_OBSERV", FontStyle.NOTE, null, -1);
		t.startRow();
	}

	/** The section rows of a contact; the general data here. */
	protected void fillSections(FieldMap options, SQLQuery r, LinkedList data) {
		addRow(data).put("SECCION", "Datos generales");
		pair(addRow(data), "Código:", r.get("CODIGO"), "NIF:", r.get("DNICIF"));
		pair(addRow(data), "Nombre fiscal:", r.get("NOMBREF"), "Teléfono:", r.get("TELEFONO1"));
		pair(addRow(data), "Nombre comercial:", r.get("NOMBREC"), "Teléfono 2:", r.get("TELEFONO2"));
		pair(addRow(data), "Domicilio:", r.get("DOMICILIO"), "Fax:", r.get("FAX"));
		pair(addRow(data), "", r.get("DOMICILIO2"), "E-mail:", r.get("EMAIL"));
		pair(addRow(data), "Población:", join(r.get("CPOSTAL"), r.get("POBLACION")), "Web:", r.get("WEB"));
		pair(addRow(data), "Provincia:", r.get("PROVINCIA"), "País:", r.get("PAIS"));
		FieldMap type = addRow(data);
		type.put("Dir1", "Contacto:");
		type.put("Dir2", r.get("CONTACTO"));
		addTypeRow(r, type);
	}

	private static void pair(FieldMap row, String l1, Object v1, String l2, Object v2) {
		row.put("Dir1", l1);
		row.put("Dir2", v1);
		row.put("Dir3", l2);
		row.put("Dir4", v2);
	}

	private static String join(Object a, Object b) {
		if (a == null) return b == null ? null : b.toString();
		return b == null ? a.toString() : a + " " + b;
	}

	/** Completes the row that holds the kind of contact. */
	public void addTypeRow(SQLQuery r, FieldMap row) { }

	/** Starts the table of detail rows of the row's TABLA, under its title. */
	protected void fillTableSection(ReportTable t, SQLQuery r) {
		t.setValue("TABLA", r.get("TABLA"));
		t.newLine();
	}

	/** Prints a detail row. */
	protected void fillTableRows(ReportTable t, SQLQuery r) { }

	/** The observation lines of a detail row, or null. */
	protected LinkedList getObservationRows(ReportTable t, SQLQuery r) { return null; }

	/** A new section row, appended to the rows of the contact. */
	FieldMap addRow(LinkedList data) {
		FieldMap row = layout.cloneStructure();
		data.add(row);
		return row;
	}

	/** Keeps a label and its value together; they share a line of the layout. */
	void linkFields(String label, String value) { }

	/** A value of the record with the name that goes with it (the column with _NOM after its name), when there is one. */
	Object getDisplayValue(SQLQuery r, String field) {
		Object value = r.get(field);
		if (value == null) return null;
		try {
			r.findColumn(field + "_NOM");
			Object name = r.get(field + "_NOM");
			return name == null ? value : value + "  " + name;
		} catch (java.sql.SQLException | RuntimeException e) {
			return value;
		}
	}

	// ---- the pages

	@Override
	PageSource createPage(Rectangle area, Connection con, FieldMap params) {
		XMap options = new XMap();
		for (String name : params.getColumnNames()) options.put(name, params.get(name));
		// The procedure's only argument is the map (RecordReportBase.run).
		SQLQuery query = new SQLQuery(con, "CALL " + optionKey + " (?)");
		query.set(1, options);
		query.run();
		ReportTable template = new ReportTable(new java.awt.Dimension(area.width, area.height), FontStyle.NORMAL);
		template.setHeaderVisible(false);
		buildTableLayout(template);
		return new PageSource(area) {
			final LinkedList rows = new LinkedList();
			LinkedList notes;
			Object table;

			@Override
			public PageBox pageAt(int page) {
				ReportTable t = new ReportTable(template);
				boolean any = false;
				while (t.remainingLines() > 0) {
					if (!rows.isEmpty()) {
						FieldMap row = (FieldMap) rows.removeFirst();
						for (String name : row.getColumnNames()) t.set(name, row.get(name));
						t.emit();
					} else if (notes != null && !notes.isEmpty()) {
						t.set("TABLA_OBSERV", notes.removeFirst()).emit();
					} else if (query.hasNext()) {
						Object kind = query.get("TABLA");
						if (kind == null) {
							// Each contact starts a page.
							if (any) break;
							fillSections(params, query, rows);
							table = null;
						} else {
							if (!kind.equals(table)) fillTableSection(t, query);
							table = kind;
							fillTableRows(t, query);
							notes = getObservationRows(t, query);
						}
						query.next();
					} else break;
					any = true;
				}
				if (!any) return null;
				PageBox box = toPageBox();
				box.add(t);
				return box;
			}
		};
	}
}
