/*
 * Defines the operator profit report. The constructor stores the session, turns off the print
 * option and creates the parameter dialog, and createPageSource hands each run to an
 * OperatorProfitPage that reads its rows from runQuery.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Informe de beneficios por operario.
 */
public class OperatorProfitReport extends ReportBase {
	Session operator;

	public OperatorProfitReport(AppContext c, Session s) {
		super(c, "Informe de beneficios por operario");
		operator = s;
		setPrintOption(false);
		new OperatorProfitParams(this);
	}

	@Override
	public PageSource createPageSource(Rectangle internalArea,
	                                            Connection c, FieldMap report)
	{
		return new OperatorProfitPage(this, internalArea, c, report);
	}

	/**
	 * Calls the stored procedure with five positional parameters, bound through p in the order
	 * start date, end date, operator, department and gross amounts flag. That order must match the
	 * procedure's placeholders.
	 */
	SQLQuery runQuery(Connection c, FieldMap report)
	{
		SQLQuery query = new SQLQuery(c, "CALL INF_BENEFICIOS_OPERARIOS (?,?,?,?,?)");
		int p = 1;

		query.set(p++, report.get("FECHAINI"));
		query.set(p++, report.get("FECHAFIN"));
		query.set(p++, report.get("OPERARIO"));
		query.set(p++, report.get("DEPARTAMENTO"));
		query.set(p++, report.get("IMPBRUTOS"));
		query.run();
		return query;
	}

}
