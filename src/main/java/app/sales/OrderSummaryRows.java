/*
 * Export rows of the order summary. The constructor runs the report query and writes a header row.
 * Each fillRow call then writes one result row. Summaries by article add a units column before
 * each amount, giving 10 columns instead of 6.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class OrderSummaryRows extends ReportRows {

	final OrderSummaryReport owner;
	private SQLQuery rows;
	private String type;
	private boolean byArticle;

	OrderSummaryRows(OrderSummaryReport r,
			ReportOutput o, Connection c, FieldMap m)
			throws IOException {
		super(o);
		owner = r;
		rows = r.runQuery(c, m);

		// TIPO names both the grouping and the result column that holds the first cell's code.
		type = m.getString("TIPO");
		byArticle = "ARTICULO".equals(type);
		addCell(byArticle ? "Artículo" : "Cliente");
		addCell("Nombre");
		if (byArticle) addCell("Unidades pedidas");
		addCell("Importe pedido");
		if (byArticle) addCell("Unidades servidas");
		addCell("Importe Servido");
		if (byArticle) addCell("Unidades anuladas");
		addCell("Importe anulado");
		if (byArticle) addCell("Unidades pendientes");
		addCell("Importe pendiente");
		endRow();
	}

	@Override
	public boolean fillRow() throws IOException {
		// Returns false once no row remains, which ends the export. Otherwise it writes the
		// current row, then advances the query.
		if (!rows.hasNext())
			return false;
		addCell(rows.get(type));
		addCell(rows.get("NOMBRE"));
		// Cells follow the header order exactly; a unit cell appears only by article, as in the
		// header.
		if (byArticle) addCell(rows.get("PEDIDO"));
		addCell(rows.get("PEDIDOI"));
		if (byArticle) addCell(rows.get("SERVIDO"));
		addCell(rows.get("SERVIDOI"));
		if (byArticle) addCell(rows.get("ANULADO"));
		addCell(rows.get("ANULADOI"));
		if (byArticle) addCell(rows.get("PENDIENTE"));
		addCell(rows.get("PENDIENTEI"));
		endRow();
		rows.next();
		return true;
	}

}
