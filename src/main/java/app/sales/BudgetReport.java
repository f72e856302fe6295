/*
 * Runs the budget listing: it owns the client type filter and the dialog, and builds the
 * stored-procedure query that BudgetRows and QuoteReport read from.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XMap;

public class BudgetReport extends ReportBase {

	ManagementParams context;
	TypeFilter clientTypes;

	public BudgetReport(AppContext a, ManagementParams s) {
		super(a, "Listado de presupuestos");
		this.context = s;
		// The type filter is created before the dialog, because BudgetParams places it in a tab
		// and commits it on accept.
		clientTypes = new TypeFilter(a);
		clientTypes.init("TIPOSCLI");
		new BudgetParams(this).buildPanel();
	}
	
	@Override
	public PageSource createPageSource(Rectangle z, Connection c, FieldMap param) {
		return new QuoteReport(this, z, c, param);
	}
	
	@Override
	public ReportRows createRows(ReportOutput r, Connection c, FieldMap param) throws IOException {
		return new BudgetRows(this, r, c, param);
	}

	SQLQuery buildQuery(Connection c, FieldMap param) {
		SQLQuery q = new SQLQuery(c, "CALL INF_PRESUPUESTOS (?)");
		q.set(1, buildParams(param));
		q.run();
		return q;
	}

	private XMap buildParams(FieldMap f) {
		XMap d = new XMap();
		// Copies the first eighteen parameters by position, then adds the client type choice as
		// CLITODOS and CLITIPOS.
		for (int i = 1; i <= 18; i++)
			d.put(f.getNameAt(i), f.getValueAt(i));
		d.put("CLITODOS", clientTypes.isAll());
		d.put("CLITIPOS", clientTypes.getTypes());
		return d;
	}

}
