/*
 * Entry point for the amortization list. It builds its options dialog and hands printing to
 * AmortizationListPage, row export to AmortizationListRows and the page header to TitleBlock.
 * Pages and rows both take their data from buildQuery.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class AmortizationReport extends ReportBase {
	Session context;
	public AmortizationReport(AppContext context, Session sessionContext) {
		super(context, "Listado de amortizaciones");
		this.context = sessionContext;
		new AmortizationReportOptions(this);
	}
	@Override
	public PageSource createPage(Rectangle pageBounds, Connection con, FieldMap parm) {
		return new AmortizationListPage(this, pageBounds, con, parm);
	}
	@Override
	public ReportRows createRows(ReportOutput out, Connection con, FieldMap parm) throws IOException {
		return new AmortizationListRows(this, out, con, parm);
	}		
	@Override
	public PageSource createFrame(Rectangle pageBounds, Connection con, FieldMap parm) {
		return new TitleBlock(pageBounds, getCompanyName(),
			parm.getString("TITULO"), parm.getDate("FECHAINF"),
			parm.getInt("PAGINI"), parm.getInt("MARGENIZQ"));
	}

	SQLQuery buildQuery(Connection con, FieldMap parm) {
		// Binds the five parameters to placeholders 1 to 5 in that fixed order. The procedure runs
		// before the method returns, so callers can read rows straight away.
		SQLQuery q = new SQLQuery(con, "CALL INF_AMORTIZ (?,?,?,?,?)");
		int i = 1;
		q.set(i++, parm.getValue("TIPO"));
		q.set(i++, parm.getValue("METODO"));
		q.set(i++, parm.getValue("FECHAINI"));
		q.set(i++, parm.getValue("FECHAFIN"));
		q.set(i++, parm.getValue("SITUACION"));
		q.run();
		return q;
	}
}
