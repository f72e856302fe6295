/*
 * Lists contacts from CONTACTOS. The Options dialog binds the kind, the code range and the order
 * into the report parameters. runQuery builds SQL that contains only the filters with a value and
 * binds them in the same order. createPage lays out a printed table of one row per contact, or two
 * in the full form, while createRows writes all seventeen columns, with a header row, whatever the
 * form.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Listing of the contacts ("Contactos"): those of one kind or all, in a code range, by code or
 * by name, with their address and phones; with the full form, every column of the address.
 */
public class ContactsReport extends ReportBase {

	private static final String[][] KINDS = { { "Clientes", "C" }, { "Proveedores", "P" }, { "Acreedores", "A" },
		{ "Representantes", "R" }, { "Bancos", "B" }, { "Operarios", "O" }, { "Otros contactos", "X" }, { "Posibles clientes", "L" } };

	final Session session;
	final boolean full;

	public ContactsReport(AppContext app, Session session, boolean full) {
		super(app, "Listado de contactos");
		this.session = session;
		this.full = full;
		// The dialog is not stored here; its constructor hands it this report through its super
		// call.
		new Options();
	}

	/** The contacts of the options, ordered as chosen. */
	SQLQuery runQuery(Connection con, FieldMap params) {
		// With WHERE 1=1, each filter can be added with AND whichever of them are present.
		StringBuilder sql = new StringBuilder("SELECT TIPO,CODIGO,DNICIF,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,"
			+ "TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO FROM CONTACTOS WHERE 1=1");
		if (!params.isNull("TIPO")) sql.append(" AND TIPO=?");
		if (!params.isNull("INICIO")) sql.append(" AND CODIGO>=?");
		if (!params.isNull("FIN")) sql.append(" AND CODIGO<=?");
		sql.append(params.getBoolean("ALFABETICO") ? " ORDER BY TIPO,NOMBREF,CODIGO" : " ORDER BY TIPO,CODIGO");
		SQLQuery query = new SQLQuery(con, sql.toString());
		int i = 1;
		// Parameters are numbered only for filters with a value and in the order they were added;
		// for example, with only FIN set, the SQL has "CODIGO<=?" and FIN is bound as parameter 1.
		for (String name : new String[] { "TIPO", "INICIO", "FIN" })
			if (!params.isNull(name)) query.set(i++, params.getValue(name));
		query.run();
		return query;
	}

	@Override
	PageSource createPage(Rectangle area, Connection con, FieldMap params) {
		// The full form uses the small font, since each contact takes a second line.
		ReportTable t = ListingPage.table(area, full ? FontStyle.SMALL : FontStyle.NORMAL);
		t.addColumn("TIPO", "T", new TextFormat("W"));
		t.addGap();
		t.addColumn("CODIGO", "Código", new IntegerFormat(6));
		t.addGap();
		t.addColumn("NOMBREF", "Nombre fiscal", -2);
		t.addGap();
		t.addColumn("DNICIF", "NIF", new TextFormat(12));
		t.addGap();
		t.addColumn("TELEFONO1", "Teléfono", new TextFormat(12));
		if (full) {
			t.newLayoutRow();
			// The second line starts under the fiscal name column, so the address lines up below
			// the name.
			t.moveTo(t.getColumnBounds("NOMBREF").x);
			t.addColumn("DOMICILIO", "Domicilio", -2);
			t.addGap();
			t.addColumn("CPOSTAL", "C. postal", new TextFormat(8));
			t.addGap();
			t.addColumn("POBLACION", "Población", -1);
			t.addGap();
			t.addColumn("EMAIL", "E-mail", -1);
		}
		AddressLines selection = new AddressLines();
		// The chosen code range is printed as the selection of the listing.
		selection.addRange("Código", params.getValue("INICIO"), params.getValue("FIN"));
		return new ListingPage(area, t, runQuery(con, params), selection);
	}

	@Override
	ReportRows createRows(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException {
		SQLQuery query = runQuery(con, params);
		// columns and titles pair up by position, seventeen each, and must stay in the same order.
		String[] columns = { "TIPO", "CODIGO", "DNICIF", "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA",
			"PAIS", "TELEFONO1", "TELEFONO2", "FAX", "EMAIL", "WEB", "CONTACTO" };
		String[] titles = { "Tipo", "Código", "DNI/CIF", "Nombre fiscal", "Nombre comercial", "Domicilio", "Domicilio 2", "Código postal",
			"Población", "Provincia", "País", "Teléfono", "Teléfono 2", "Fax", "e-mail", "Web", "Contacto" };
		return new ReportRows(out) {
			{
				// The instance initializer writes the header row once, before any data row.
				for (String title : titles) addHeader(title);
				endRow();
			}

			@Override
			boolean nextRow() {
				if (!query.hasNext()) return false;
				// The cells are read before next() is called, so each call writes the row the
				// query is on and then moves on.
				for (String column : columns) addCell(query.get(column));
				endRow();
				query.next();
				return true;
			}
		};
	}

	/** The options: kind, code range and order. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		private final ChoiceField kind = new ChoiceField(true);
		/**
		 * The code fields are six digits, the same width as the Código column of the printed
		 * listing.
		 */
		private final TextField from = new NumberField(6);
		private final TextField to = new NumberField(6);
		private final CheckBox alphabetical = new CheckBox("Listado alfabético");

		Options() {
			super(ContactsReport.this);
			kind.addOption("Todos", null);
			for (String[] k : KINDS) kind.addOption(k[0], k[1]);
			FieldMap p = getParams();
			p.bind("TIPO", kind);
			p.bind("INICIO", from);
			p.bind("FIN", to);
			p.bind("ALFABETICO", alphabetical);
			// The two code fields are checked together as the Código range.
			addValidator(() -> checkRange(from.getObject(), to.getObject(), "Código"));
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addField("Contactos:", kind);
			panel.addRow("Códigos:", from, to);
			// The empty label keeps the check box aligned with the fields above it.
			panel.addField("", alphabetical);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			getContentPane().add(panel);
		}
	}
}
