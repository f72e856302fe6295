/*
 * Exports item needs as flat rows. It writes one header row of ten titles, then one ten-cell row
 * per item. Family rows in the result are not exported themselves: nextRow consumes them and
 * repeats their code and name on every following item row.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ItemNeedsExportRows extends ReportRows {

	private SQLQuery rs;

	private String family, familyName;

	final ItemNeedsReport owner;

	ItemNeedsExportRows(ItemNeedsReport owner, ReportOutput fileWriter,
			Connection con, FieldMap params) throws IOException {
		super(fileWriter);

		this.owner = owner;

		// Uses the same query as the printed report, so both outputs list the same rows.
		rs = owner.queryItemNeeds(con, params);

		addCell("Familia");
		addCell("Nombre familia");
		addCell("Artículo");
		addCell("Nombre artículo");
		addCell("Stock");
		addCell("Pdt. servir");
		addCell("Pdt. recibir");
		addCell("Previsión");
		addCell("S. mínimo");
		addCell("Necesario");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!rs.hasNext())
			return false;

		// On a family row, NOMBRE holds the family name; on item rows, the same column holds the
		// item name.
		if (rs.get("FAMILIA") != null) {
			family = rs.getString("FAMILIA");
			familyName = rs.getString("NOMBRE");

			rs.next();
		}

		addCell(family);
		addCell(familyName);
		addCell(rs.get("ARTICULO"));
		addCell(rs.get("NOMBRE"));
		addCell(rs.get("STOCKUNI"));
		addCell(rs.get("PDTSERUNI"));
		addCell(rs.get("PDTRECUNI"));
		addCell(rs.get("COMPREVISION"));
		addCell(rs.get("STOCKMIN"));
		addCell(rs.get("NECESARIO"));

		endRow();

		// Each call consumes a family row, when present, plus one item row. It returns false only
		// once the result is exhausted.
		rs.next();

		return true;
	}
}
