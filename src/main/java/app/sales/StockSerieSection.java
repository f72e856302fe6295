/*
 * Prints serial-number stock rows grouped by article, with a subtotal row after each article's
 * last serie. The constructor builds a column template (an optional filter summary, then the
 * headers) and runs SerialStockReport.buildQuery. pageAt copies the template for each page and
 * walks the query, using the look-ahead row (hasNext2/get2) to find where an article ends. The
 * running counts of series, boxes and units live in fields across pages, so an article's subtotal
 * includes rows printed on earlier pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.ObjectEquality;

class StockSerieSection extends PageSource {
	private SQLQuery query;
	private ReportTable columns;
	/**
	 * These are the running subtotals for the current article; they persist across pages and reset
	 * after each subtotal row.
	 */
	private int serieCount = 0, boxCount = 0;
	private BigDecimal totalUnits = Numbers.ZERO;

	StockSerieSection(SerialStockReport hq,
		Rectangle sz, Connection cn, FieldMap fields)
	{
		super (sz);
		// parent is assigned before initColumns, which reads parent.types.
		parent = hq;
		initColumns (fields);
		query = hq.buildQuery (cn, fields);
	}
	final SerialStockReport parent;

	private void initColumns (FieldMap fields) {

		columns = new ReportTable (getSize(), FontStyle.STANDARD);
		columns.addColumn ("ARTICULO", FontStyle.TEXT, "Artículo",
				new TextFormat (15)).space();
		columns.addColumn ("A.NOMBRE", FontStyle.BODY, "Nombre").space();
		columns.addColumn ("ALMACEN", "Alm.", new IntegerFormat (3)).space().space();
		columns.addColumn ("SERIE", FontStyle.TEXT, "Serie", new TextFormat (15)).space();
		columns.addColumn ("STOCKCAJ", "Cajas", new IntegerFormat (6)).space();
		columns.addColumn ("STOCKUNI", "Unidades",
			ScaledNumberField.newScaledField (8, parent.types));
		// The headers are set aside here and appended at the end, so the optional filter summary
		// prints above them.
		ArrayList headers = columns.takeRows();
		columns.newLine();
		columns.addColumn ("TOTAL", -1, Alignment.RIGHT).space();
		columns.addColumn ("NUMSERIES",
			new TextFormat ("12345 series"), Alignment.RIGHT).space();

		Rectangle seg = columns.getBounds ("SERIE");
		columns.setSpan (0, seg.x + seg.width);

		if (!fields.isEmpty("ARTINI") || !fields.isEmpty("ARTFIN") ||
			!fields.isEmpty("FAMILIA") || !fields.isEmpty("ALMACEN") ||
			!fields.isEmpty("SERIE"))
		{
			columns.addColumn("TEXTO", FontStyle.TEXT);
			columns.newLine();

			if (!fields.isEmpty("ARTINI") || !fields.isEmpty("ARTFIN")) {
				columns.appendText ("TEXTO", "Artículo:");
				if (!fields.isEmpty("ARTINI"))
					columns.appendText ("TEXTO", "  desde  " + fields.getValue("ARTINI"));
				if (!fields.isEmpty("ARTFIN"))
					columns.appendText ("TEXTO", "  hasta  " + fields.getValue("ARTFIN"));
				columns.flushText ("TEXTO");
			}
			if (!fields.isEmpty("FAMILIA"))
				columns.set ("TEXTO", (Object)
					(" Familia:  " + fields.getValue("FAMILIA")));
			if (!fields.isEmpty("ALMACEN"))
				columns.set ("TEXTO", (Object)
					(" Almacén:  " + fields.getValue("ALMACEN")));
			if (!fields.isEmpty("SERIE"))
				columns.set ("TEXTO", (Object)
					("   Serie:  " + fields.getValue("SERIE")));
			columns.endLine().endLine();
		}
		columns.addRows(headers);
	}

	@Override
	public PageBox pageAt (int pageNo) throws SQLException {
		int n = 0;
		PageBox pcb = toPageBox();
		ReportTable rows = new ReportTable (columns);
		pcb.add(rows);
		while (query.hasNext() && rows.remainingLines() > 0) {
			// An article's last serie is the row whose look-ahead row is missing or holds a
			// different ARTICULO.
			boolean lastSerie = !(
				query.hasNext2() &&
				ObjectEquality.isEqual (
					query.get ("ARTICULO"),
					query.get2 ("ARTICULO")));
			// The last serie needs two lines, one for its row and one for the subtotal. Otherwise
			// the loop stops without advancing, and the row opens the next page together with its
			// subtotal.
			if (lastSerie && rows.remainingLines() < 2)
				break;
			BigDecimal units = query.getBigDecimal ("STOCKUNI");
			BigDecimal unicaja = query.getBigDecimal ("A.UNICAJA");
			Integer qcajas = StockLookup.boxCount (
				units, unicaja, (Integer) query.get("STOCKCAJ"));
			rows.set ("ARTICULO", query.get("ARTICULO"));
			rows.set ("A.NOMBRE", query.get("A.NOMBRE"));
			rows.set ("ALMACEN", query.get("ALMACEN"));
			rows.set ("SERIE", query.get("SERIE"));
			rows.set ("STOCKCAJ", qcajas);
			rows.set ("STOCKUNI", units);
			rows.endRow();
			serieCount++;
			totalUnits = totalUnits.add (units);
			if (qcajas != null)
				boxCount += qcajas.intValue();
			if (lastSerie) {
				// One serie gives "1 serie", and three give "3 series".
				String txNumSerie = serieCount + " serie";
				if (serieCount > 1)
					txNumSerie += "s";
				rows.set ("TOTAL", (Object) "Total artículo:");
				rows.set ("NUMSERIES", (Object) txNumSerie);
				rows.set ("STOCKUNI", totalUnits);
				rows.set ("STOCKCAJ", StockLookup.boxCount
					(totalUnits, unicaja, boxCount));
				rows.endRow ("NUMSERIES", "STOCKUNI");
				if (rows.remainingLines() > 0)
					rows.endLine();
				serieCount = boxCount = 0;
				totalUnits = Numbers.ZERO;
			}
			// Marks that this page printed a row; if none was printed, null is returned.
			n = 1;
			query.next();
		}
		return (n != 0 ? pcb : null);
	}
}
