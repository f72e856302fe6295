/*
 * Lists the sales of each insured client over a period, either as paged output or as plain rows.
 * runQuery binds seven arguments, taken from the parameters and the client-type filter, and calls
 * the stored procedure. Both createPage and createRows go through runQuery. The page layout gives
 * each record two lines, with the document details starting under the name column, and adds a
 * summary of the chosen filters. The rows form writes a header line of titles, then one cell per
 * column. The Options dialog binds its fields to the same parameter keys that runQuery and
 * createPage read.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Sales to insured clients ("Ventas aseguradas"): the sales of each client of a credit insurer
 * in a period, with the client's insurance code and limit, and optionally its pending
 * collections, from the procedure INF_VENTAS_ASEGURADAS.
 */
public class InsuredSalesReport extends ReportBase {

	/**
	 * COLUMNS and TITLES pair up by index, eleven each, so the header and the cells of createRows
	 * stay aligned; a column added to one needs its partner in the other.
	 */
	private static final String[] COLUMNS = { "SEGUROCLI", "DNICIF", "CLIENTE", "NOMBREF", "TOTAL", "RLIMITE", "DOCUMENTO", "FECHA", "FECHAVEN", "IMPORTE", "FORMAPAGO" };
	private static final String[] TITLES = { "Cód. seguro", "NIF", "Cliente", "Nombre", "Ventas", "Límite", "Documento", "Fecha", "Vencim.", "Importe", "Forma de pago" };

	final Session session;
	final TypeFilter clientTypes;

	public InsuredSalesReport(AppContext app, Session session) {
		super(app, "Ventas aseguradas");
		this.session = session;
		clientTypes = new TypeFilter(app);
		// The filter reads its codes from TIPOSCLI and is also shown as a tab of the options
		// dialog.
		clientTypes.setTypeTable("TIPOSCLI");
		// Building the dialog also binds the parameters and places the type filter in its tabs; no
		// reference to it is kept.
		new Options();
	}

	/** Runs the procedure with its arguments: dates, insurer, client, collections and client types. */
	SQLQuery runQuery(Connection con, FieldMap params) {
		// The order of these seven values must match the seven placeholders of the procedure call.
		XArray args = new XArray();
		args.add(params.getDate("FECHAINI"));
		args.add(params.getDate("FECHAFIN"));
		args.add(params.getInteger("SEGURO"));
		args.add(params.getInteger("CLIENTE"));
		args.add(params.getBoolean("COBROS"));
		// The procedure receives the opposite of the filter mode, followed by the selected codes.
		args.add(!clientTypes.getMode());
		args.add(clientTypes.getSelected());
		SQLQuery query = new SQLQuery(con, "CALL INF_VENTAS_ASEGURADAS (?,?,?,?,?,?,?)");
		for (int i = 0; i < args.size(); i++)
			query.set(i + 1, args.get(i));
		query.run();
		return query;
	}

	@Override
	PageSource createPage(Rectangle area, Connection con, FieldMap params) {
		ReportTable t = ListingPage.table(area, FontStyle.SMALL);
		t.addColumn("SEGUROCLI", "Cód. seguro", new TextFormat(10));
		t.addGap();
		t.addColumn("DNICIF", "NIF", new TextFormat(10));
		t.addGap();
		t.addColumn("CLIENTE", "Cliente", new IntegerFormat(6));
		t.addGap();
		t.addColumn("NOMBREF", "Nombre", -1);
		t.addGap();
		t.addColumn("TOTAL", "Ventas", new AmountFormatter(9, 2));
		t.addGap();
		t.addColumn("RLIMITE", "Límite", new AmountFormatter(9, 2));
		t.newLayoutRow();
		// The second layout row starts at the x of the name column, so document, dates, amount and
		// payment line up under the client's name.
		t.moveTo(t.getColumnBounds("NOMBREF").x);
		t.addColumn("DOCUMENTO", "Documento", new TextFormat(15));
		t.addGap();
		t.addColumn("FECHA", "Fecha", new DateFormatter());
		t.addGap();
		t.addColumn("FECHAVEN", "Vencim.", new DateFormatter());
		t.addGap();
		t.addColumn("IMPORTE", "Importe", new AmountFormatter(9, 2));
		t.addGap();
		t.addColumn("FORMAPAGO", "Forma de pago", -1);
		AddressLines selection = new AddressLines();
		selection.addRange("Fecha", params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
		selection.addLine("Aseguradora", params.getValue("SEGURO"), params.getValue("SEGURO_NOM"));
		selection.addLine("Cliente", params.getValue("CLIENTE"), params.getValue("CLI_NOM"));
		selection.addTypes(clientTypes, "clientes");
		// The selection lines print the period, insurer, client and client types that were used to
		// filter the listing.
		return new ListingPage(area, t, runQuery(con, params), selection);
	}

	@Override
	ReportRows createRows(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException {
		// The query runs once, before the rows object exists, and nextRow then consumes it.
		SQLQuery query = runQuery(con, params);
		return new ReportRows(out) {
			{
				// The instance initializer writes the header row as soon as the object is created,
				// before any nextRow call.
				for (String title : TITLES) addHeader(title);
				endRow();
			}

			@Override
			boolean nextRow() {
				// A current row is read while hasNext holds, and only then does next() move on;
				// false ends the output.
				if (!query.hasNext()) return false;
				for (String column : COLUMNS) addCell(query.get(column));
				endRow();
				query.next();
				return true;
			}
		};
	}

	/** The options: period, insurer, client, collections and client types. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		private final DateField from = new DateField();
		private final DateField to = new DateField();
		private final TextField insurer = new NumberField(3);
		private final TextField insurerName = new TextField(40);
		private final TextField client = new NumberField(6);
		private final TextField clientName = new TextField(40);
		private final CheckBox collections = new CheckBox("Incluir cobros pendientes");

		Options() {
			super(InsuredSalesReport.this);
			FieldMap p = getParams();
			// These keys are the ones runQuery and createPage read, so renaming a key means
			// changing it in all three places.
			p.bind("FECHAINI", from);
			p.bind("FECHAFIN", to);
			p.bind("SEGURO", insurer);
			p.bind("SEGURO_NOM", insurerName);
			p.bind("CLIENTE", client);
			p.bind("CLI_NOM", clientName);
			p.bind("COBROS", collections);
			// Each lookup fills in the name field from the code that was typed.
			bindLookup(insurer, insurerName, "VENSEGUROS", "Aseguradora");
			bindLookup(client, clientName, "CLIENTES", "Cliente");
			setRequired(from, "Fecha inicial");
			setRequired(to, "Fecha final");
			// The two dates are checked as one range before the report runs.
			addValidator(() -> checkRange(from.getObject(), to.getObject(), "Fecha"));
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addRow("Fechas:", from, to);
			panel.addRow("Aseguradora:", insurer, insurerName);
			panel.addRow("Cliente:", client, clientName);
			panel.addField("", collections);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			TabbedPane tabs = new TabbedPane();
			tabs.addTab("Datos", panel);
			// The client-type filter is the report's own instance, so choices made in this tab
			// reach runQuery.
			tabs.addTab("Clasificación de clientes", clientTypes);
			getContentPane().add(tabs);
		}
	}
}
