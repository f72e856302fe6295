/*
 * Order needs report. The constructor sets up two four-level type filters on TIPOSART, one for
 * articles and one for orders, and creates the report form. A selection of orders from
 * orderSelector is turned into a list of year, series and number keys and passed to the procedure.
 * buildQuery binds the full parameter set without running the query, while queryOrderNeeds binds a
 * shorter set and runs it. rowPrefix labels each result row by which key column it carries.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class OrderNeedsReport extends ReportBase {
	ManagementParams options;
	TypeFilter articleTypeFilter;
	TypeFilter orderTypeFilter;
	ColumnSet orderSelector;

	public OrderNeedsReport(AppContext conf, ManagementParams controller) {
		super(conf, "Informe de necesidades sobre pedidos");

		this.options = controller;
		this.articleTypeFilter = new TypeFilter(getContext(),
				"Clasificación");
		articleTypeFilter.setLevels(4);
		articleTypeFilter.setTable("TIPOSART");
		this.orderTypeFilter = new TypeFilter(getContext(),
				"Clasificación");
		orderTypeFilter.setLevels(4);
		orderTypeFilter.setTable("TIPOSART");

		new OrderReportForm(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection con,
			FieldMap params) {
		return new OrderReport(this, pageSize, con, params);
	}

	@Override
	public PageSource createTotalsPage(Rectangle pageSize,
			Connection con, FieldMap params) {
		// The totals page is only a title block showing the TITULO parameter.
		return new TitleBlock(pageSize, getTitleStyle(), params.getString("TITULO"));
	}

	@Override
	public ReportRows createExporter(ReportOutput fileWriter, Connection con,
			FieldMap params) {
		return new OrderReportRows(this, fileWriter, con, new ParamSet(params));
	}

	private XArray buildOrderList() {
		// Each selected order row becomes one key of ANYO, SERIE and NUMERO, in selection order.
		// An empty selection gives an empty list.
		ArrayList orders = orderSelector.getSelectedRows();
		XArray orderKeys = new XArray(orders.size());

		for (Iterator it = orders.iterator(); it.hasNext();) {
			FieldMap order = (FieldMap) it.next();
			XArray orderKey = new XArray(2);

			orderKey.add(order.get("ANYO"));
			orderKey.add(order.get("SERIE"));
			orderKey.add(order.get("NUMERO"));
			orderKeys.add(orderKey);
		}

		return orderKeys;
	}

	@Override
	public SQLQuery buildQuery(Connection con, FieldMap params) {
		SQLQuery q = new SQLQuery(con, "CALL INF_NCS_PEDIDOS ("
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int idx = 1;

		q.set(idx++, params.get("SERIE"));
		q.set(idx++, params.get("CLIENTE"));
		q.set(idx++, params.get("ALMACEN"));
		q.set(idx++, params.get("STOCKSRV"));

		q.set(idx++, params.get("DETPED"));
		q.set(idx++, params.get("DETENT"));
		q.set(idx++, params.get("DETSAL"));

		q.set(idx++, params.get("ENTINI"));
		q.set(idx++, params.get("ENTFIN"));
		q.set(idx++, params.get("ENTFAM"));
		q.set(idx++, params.get("SALINI"));
		q.set(idx++, params.get("SALFIN"));
		q.set(idx++, params.get("SALFAM"));

		q.set(idx++, articleTypeFilter.getMode());
		q.set(idx++, articleTypeFilter.getValues());
		q.set(idx++, orderTypeFilter.getMode());
		q.set(idx++, orderTypeFilter.getValues());

		q.set(idx++, buildOrderList());

		return q;
	}

	SQLQuery queryOrderNeeds(Connection con, FieldMap params) {
		SQLQuery q = new SQLQuery(con, "CALL INF_NCS_PEDIDOS ("
				+ "?,?,?,?,?,?,?,?,?)");
		int idx = 1;

		q.set(idx++, params.get("SERIE"));
		q.set(idx++, params.get("CLIENTE"));
		q.set(idx++, params.get("ALMACEN"));
		q.set(idx++, params.get("STOCKSRV"));

		q.set(idx++, params.get("DETPED"));
		q.set(idx++, params.get("DETENT"));
		q.set(idx++, params.get("DETSAL"));

		q.set(idx++, params.get("ENTVAL"));

		q.set(idx++, buildOrderList());

		q.run();

		return q;
	}

	String rowPrefix(SQLQuery q) throws SQLException {
		// The columns are tested in order, so a row with both CLIENTE and ARTICULO gets "P.". A
		// row with none of the three throws an SQLException without a message.
		if (q.get("CLIENTE") != null)
			return "P.";
		else if (q.get("ARTICULO") != null)
			return "E.";
		else if (q.get("MATPRIMA") != null)
			return "S.";
		else
			throw new SQLException();
	}

}
