/*
 * Runs one filtered query over AMORTIZ when constructed, then fills pages from it with "column
 * name:" and value lines. The query position and the column field carry over between calls, so a
 * record cut by a page break resumes at its next column, and pages come out in the order they are
 * asked for.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Pages of the amortization cards: each amortization of the selection (type, code, acquisition
 * dates, situation) with every column of its record, one a line, and a blank line after it.
 */
class AmortizationCardPage extends PageSource {

	private final SQLQuery query;
	private final ReportTable template;
	private int column = 1;

	AmortizationCardPage(AmortizationCardReport owner, Rectangle area, Connection con, FieldMap params) {
		super(area);
		StringBuilder sql = new StringBuilder("SELECT * FROM AMORTIZ WHERE 1=1");
		if (!params.isNull("TIPO")) sql.append(" AND TIPO=?");
		if (!params.isNull("CODIGO")) sql.append(" AND CODIGO=?");
		if (!params.isNull("FECHAINI")) sql.append(" AND FECHAADQ>=?");
		if (!params.isNull("FECHAFIN")) sql.append(" AND FECHAADQ<=?");
		// The situation option holds its own condition.
		if (!params.isNull("SITUACION")) sql.append(" AND ").append(params.getString("SITUACION"));
		sql.append(" ORDER BY TIPO,CODIGO");
		query = new SQLQuery(con, sql.toString());
		// The situation text is appended as its own condition and binds nothing, so only the four
		// filters given take parameter indexes, in the order their conditions were added.
		int i = 1;
		for (String name : new String[] { "TIPO", "CODIGO", "FECHAINI", "FECHAFIN" })
			if (!params.isNull(name)) query.set(i++, params.getValue(name));
		query.run();
		template = new ReportTable(new java.awt.Dimension(area.width, area.height), FontStyle.NORMAL);
		template.addColumn("CAMPO", FontStyle.BOLD, null, new TextFormat("Fecha de adquisición:X"));
		template.addGap(8);
		template.addColumn("VALOR", FontStyle.NORMAL, null, -1);
	}

	@Override
	public PageBox pageAt(int page) {
		if (!query.hasNext()) return null;
		PageBox box = toPageBox();
		ReportTable table = new ReportTable(template);
		box.add(table);
		while (query.hasNext() && table.remainingLines() > 0) {
			// Past the last column the record ends: one more line is emitted, and the query moves
			// on to the next row from column 1.
			if (column > query.getColumnCount()) {
				table.emit();
				query.next();
				column = 1;
				continue;
			}
			Object value = query.get(column);
			table.set("CAMPO", query.getColumnName(column) + ":");
			table.set("VALOR", value instanceof lib.util.XDate ? ((lib.util.XDate) value).getDMY() : value);
			table.emit();
			column++;
		}
		return box;
	}
}
