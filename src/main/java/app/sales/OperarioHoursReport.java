/*
 * Builds the operator hours report. Constructing it opens the parameter dialog. The two factory
 * methods produce either a paginated summary page or a row-by-row table output, and both read
 * their records through runQuery, which calls a stored procedure with five positional parameters
 * taken from the field map.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class OperarioHoursReport extends ReportBase {

	Session context;

	public OperarioHoursReport(AppContext appContext, Session context) {
		super(appContext,"Informe de horas en trabajos del operario");
		this.context = context;
		new WorkHoursParamsDialog(this);
	}

	@Override
	public PageSource createDetailPage(Rectangle bounds, Connection conn,
																		 FieldMap params) {
		return new WorkHoursSummaryPage(this, bounds, conn, params);
	}

	@Override
	public ReportRows createTablePage(ReportOutput output, Connection conn,
			FieldMap params) throws IOException {
		return new WorkHoursTableOutput(this,output,conn,params);
	}

	SQLQuery runQuery(Connection conn, FieldMap params) {
		SQLQuery query = new SQLQuery(conn, "CALL INF_OPERARIOS_HORAS (?,?,?,?,?)");
		// The counter follows the procedure's placeholder order, so reordering these calls changes
		// which value each placeholder receives.
		int i = 1;
		query.set(i++, params.getValue("FECHAINI"));
		query.set(i++, params.getValue("FECHAFIN"));
		query.set(i++, params.getValue("OPERARIO"));
		query.set(i++, params.getValue("DEPARTAMENTO"));
		query.set(i++, params.getValue("DETALLAR"));
		query.run();
		return query;
	}
}
