/*
 * Manufacturing list report. It opens ManufactureReportDialog and creates ManufactureReportType
 * documents. It runs a stored procedure with one array holding the bound options up to ALMSAL,
 * followed by two classification ranges. procedureName and the empty add hooks can be overridden
 * to change the procedure or add rows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.Connection;

import lib.util.XArray;

public class ManufacturingListReport extends ReportBase {

	AppConfig settings;
	ManagementParams parameters;
	/**
	 * Both filters use four-character codes over TIPOSART, and their from and to bounds become the
	 * last four array entries.
	 */
	TypeFilter classification;
	TypeFilter subClassification;

	public ManufacturingListReport(AppContext context, ManagementParams parameters) {
		super(context, "Listado de fabricación");
		this.settings = parameters.getGeneralParams();
		this.parameters = parameters;
		classification = new TypeFilter(context, "Clasificación");
		classification.setCodeLength(4);
		classification.setTable("TIPOSART");
		subClassification = new TypeFilter(context, "Clasificación");
		subClassification.setCodeLength(4);
		subClassification.setTable("TIPOSART");
		new ManufactureReportDialog(this);
	}

	@Override
	public BaseDocument2 createDocument(FieldMap input) {
		return new ManufactureReportType(this, input);
	}

	/** Runs the manufacturing query with the given parameters. */
	SQLQuery runQuery(Connection connection, FieldMap params) {
		// The procedure takes one array: the options bound up to ALMSAL, in the order they were
		// bound, then the four classification bounds.
		XArray array = new XArray();
		// The loop copies getValueAt(1) through getValueAt(count), where count is the index
		// returned for ALMSAL. For example, a count of 5 copies five values.
		int count = params.indexOf("ALMSAL");
		for (int i = 1; i <= count; i++) {
			array.add(params.getValueAt(i));
		}
		array.add(classification.getFrom());
		array.add(classification.getTo());
		array.add(subClassification.getFrom());
		array.add(subClassification.getTo());
		String procedure = procedureName();
		// The procedure name is placed in the call text, and its single placeholder takes the
		// whole array.
		SQLQuery query = new SQLQuery(connection, "CALL " + procedure + " (?)");
		query.set(1, array);
		query.run();
		return query;
	}

	// Overridables...
	/** @return the name of the manufacturing stored procedure. */
	protected String procedureName() {
		return "INF_FABRICACION";
	}

	protected void addHeader(ReportTable table) {

	}

	protected void addFooter(ReportTable table) {

	}

	protected void addHeaderRows(ReportTable table, SQLQuery query) {

	}

	protected void addFooterRows(ReportTable table, SQLQuery query) {

	}

	protected void addExtras(ReportRows rows) {

	}

	protected void addExtraRows(ReportRows rows, SQLQuery query) {

	}
}
