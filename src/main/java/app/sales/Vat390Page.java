package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Pages of the form 390 return: each value that INF_IVA_390 hands back, one line each, under the
 * name of its box.
 */
class Vat390Page extends PageSource {
	final Vat390Report owner;
	private final SQLQuery query;
	private int column = 1;

	Vat390Page(Vat390Report owner, Rectangle bounds, Connection conn, FieldMap fields) {
		super(bounds);
		this.owner = owner;
		query = owner.buildQuery(conn, fields, false);
	}

	@Override public PageBox pageAt(int page) {
		if (!query.hasNext()) return null;
		ReportTable table = new ReportTable(getSize(), FontStyle.DEFAULT);
		table.addColumn("CASILLA", FontStyle.DEFAULT, "Casilla", getSize().width * 2 / 3);
		table.addColumn("VALOR", FontStyle.DEFAULT, "Valor", -1);
		table.emitTitles(table.getColumns());
		// Lines run over the columns of each row, then on to the next row.
		while (query.hasNext() && table.getRemainingLines() > 0) {
			table.set("CASILLA", query.getColumnName(column));
			table.set("VALOR", query.get(column));
			table.emit();
			if (++column > query.getColumnCount()) {
				column = 1;
				query.next();
			}
		}
		PageBox box = toPageBox();
		box.addTable(table);
		return box;
	}
}
