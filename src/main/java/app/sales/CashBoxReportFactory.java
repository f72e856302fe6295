/*
 * Creates CashBoxReportPage instances for a filter, taking the Session from the report or making
 * one when none was given.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

public class CashBoxReportFactory extends ExportFormat {
	Session params;

	/**
	 * Leaves params null; createPage then builds a Session from the app context.
	 */
	public CashBoxReportFactory() {
	}

	CashBoxReportFactory(CashBoxReport report) {
		params = report.params;
	}

	@Override
	public PageSource createPage(Rectangle paperSize, XMap filter) throws SQLException {
		if (params == null) {
			params = new Session(getAppContext());
		}
		return new CashBoxReportPage(this, paperSize, filter);
	}

	@Override
	public PageSource createPrintView(Rectangle paperSize, XMap filter) {
		setReportTitle("Informe de caja");
		return super.createPrintView(paperSize, filter);
	}
}
