/*
 * Writes the movements report as plain rows, one header row from the constructor and one data row
 * per writeRow call. In detailed mode, the query returns an article row followed by that article's
 * movement rows. The article's code and name are kept in fields and repeated on each movement row.
 * Otherwise, each result row becomes one line with opening stock, each movement type and current
 * stock, as boxes and units.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class MovementsRows extends ReportRows
{
	final MovementsReport owner;
	private SQLQuery rows;
	private boolean detailed;
	private String currentArticle;
	private String currentName;

	MovementsRows(MovementsReport owner, ReportOutput output, Connection connection, FieldMap params)
		throws IOException
	{
		super(output);

		this.owner = owner;
		detailed = params.getBoolean("DETALLAR");
		rows = owner.runQuery(connection, params);

		if(detailed) {
			addCell("Artículo");
			addCell("Nombre");
			addCell("Fecha");
			addCell("Serie");
			addCell("Almacén");
			addCell("Sujeto");
			addCell("Nombre sujeto");
			addCell("Documento");
			addCell("Tipo");
			owner.decorateHeader(getOutput());
			addCell("Cajas");
			addCell("Unidades");
		}
		else {
			addCell("Artículo");
			addCell("Nombre");
			addCell("Stock inicial cajas");
			addCell("Stock inicial unidades");
			addCell("Compras cajas");
			addCell("Compras unidades");
			addCell("Ventas cajas");
			addCell("Ventas unidades");
			addCell("Ajustes cajas");
			addCell("Ajustes unidades");
			addCell("Acabados cajas");
			addCell("Acabados unidades");
			addCell("M. primas cajas");
			addCell("M. primas unidades");
			addCell("Traspasos cajas");
			addCell("Traspasos unidades");
			addCell("Stock actual cajas");
			addCell("Stock actual unidades");
		}

		endRow();
	}

	/**
	 * Returns false once the query is exhausted, which ends the output.
	 */
	@Override
	public boolean writeRow() throws IOException
	{
		if(!rows.hasNext())
			return false;

		if(detailed) {
			String article = rows.getString("ARTICULO");

			// An article row only carries the code and name for the movement rows that follow.
			if(article != null) {
				currentArticle = article;
				currentName = rows.getString("NOMBRE");

				rows.next();

				if(!rows.hasNext())
					return false;
			}

			addCell(currentArticle);
			addCell(currentName);
			addCell(rows.get("FECHA"));
			addCell(rows.get("ARTSERIE"));
			addCell(rows.get("ALMACEN"));
			addCell(rows.get("SUJETO"));
			// On a movement row, NOMBRE holds the subject's name, matching the "Nombre sujeto"
			// header, not the article name.
			addCell(rows.get("NOMBRE"));
			addCell(rows.get("DOCUMENTO"));
			addCell(owner.movementTypeLabel(rows.getString("TIPO")));

			owner.decorateHeaderRow(getOutput(), rows);

			addCell(rows.get("CAJAS"));
			addCell(rows.get("UNIDADES"));
		}
		else {
			addCell(rows.get("ARTICULO"));
			addCell(rows.get("NOMBRE"));
			addCell(rows.get("STKINIC"));
			addCell(rows.get("STKINIU"));
			addCell(rows.get("COMPRASC"));
			addCell(rows.get("COMPRASU"));
			addCell(rows.get("VENTASC"));
			addCell(rows.get("VENTASU"));
			addCell(rows.get("AJUSTESC"));
			addCell(rows.get("AJUSTESU"));
			addCell(rows.get("FABENTC"));
			addCell(rows.get("FABENTU"));
			addCell(rows.get("FABSALC"));
			addCell(rows.get("FABSALU"));
			addCell(rows.get("TRASPASOSC"));
			addCell(rows.get("TRASPASOSU"));
			addCell(rows.get("STOCKCAJ"));
			addCell(rows.get("STOCKUNI"));
		}

		endRow();
		// The cursor is advanced only after the row is written, so each call starts on an unread
		// row.
		rows.next();

		return true;
	}
};
