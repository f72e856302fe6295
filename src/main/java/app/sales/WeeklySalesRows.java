/*
 * Exports the weekly sales result as cells. The constructor runs the stored query and writes four
 * fixed headers plus one header for each week column. Each nextRow call writes every column of the
 * current row, then advances the cursor.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;

import lib.util.XArray;

class WeeklySalesRows extends ReportRows {
	final WeeklySalesData source;

	WeeklySalesRows(WeeklySalesData source, ReportOutput output) throws IOException {
		super(output);
		this.source = source;
		SQLQuery query = source.getQuery();
		query.set(1, new XArray());
		query.run();
		addCell("Representante");
		addCell("Nombre del representante");
		addCell("Cliente");
		addCell("Nombre del cliente");
		int cols = query.getColumnCount();
		for (int c = 1; c <= cols; ++c) {
			String colName = query.getColumnName(c);
			// Week columns are named S followed by a digit, so "S12" gets the header "s.12".
			if (colName.startsWith("S") && Character.isDigit(colName.charAt(1))) addCell("s." + colName.substring(1));
		}
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		SQLQuery query = source.getQuery();
		if (!query.hasNext()) return false;
		int cols = query.getColumnCount();
		// Writes every result column in result order.
		for (int c = 1; c <= cols; ++c) addCell(query.get(c));
		endRow();
		query.next();
		return true;
	}

}
