/*
 * Order summary report. It feeds nine filter values to a stored procedure and offers a page view
 * and an export. The constructor creates its filter dialog. runQuery binds the filter values in
 * placeholder order, and OrderSummaryRows calls it to get its rows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Sales reports.
 */
public class OrderSummaryReport extends ReportBase {

	ManagementParams session;

	public OrderSummaryReport(AppContext r, ManagementParams s) {
		super(r, "Ventas - Resumen de pedidos");
		session = s;
		new OrderSummaryFilter(this);
	}

	@Override
	public PageSource createView(
			Rectangle r, Connection c, FieldMap p) {
		return new SalesBreakdownPage(this, r, c, p);
	}

	@Override
	public ReportRows createExport(
			ReportOutput r, Connection c, FieldMap p) throws IOException {
		return new OrderSummaryRows(this, r, c, p);
	}

	/**
	 * Parameters are bound by position, 1 to 9, so this order must match the procedure's
	 * placeholders. The query is already run when it is returned.
	 */
	SQLQuery runQuery(Connection c, FieldMap m) {
		SQLQuery q = new SQLQuery(
			c, "CALL INF_VENPEDIDOS_RESUMEN (?,?,?,?,?,?,?,?,?)");
		int i = 1;
		q.set(i++, m.getValue("PEDIDOINI"));
		q.set(i++, m.getValue("PEDIDOFIN"));
		q.set(i++, m.getValue("SERVICIOINI"));
		q.set(i++, m.getValue("SERVICIOFIN"));
		q.set(i++, m.getValue("SERIE"));
		q.set(i++, m.getValue("CLIENTE"));
		q.set(i++, m.getValue("FAMILIA"));
		q.set(i++, m.getValue("ARTICULO"));
		q.set(i++, m.getValue("TIPO"));
		q.run();
		return q;
	}

}
