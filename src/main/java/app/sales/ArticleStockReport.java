/*
 * Builds a paged stock adjustment listing from the owner's query and groups consecutive rows by
 * article and by adjustment type (TIPO). The constructor picks fonts from the cost and warehouse
 * options and lays out rows for data, totals, the type heading and observations. It then prints
 * the filter and title lines into a template. Each pageAt copies that template and continues the
 * shared cursor. Running totals, the last article and type, and unwritten wrapped observation
 * lines all carry over between calls. Article and type totals are written when the key changes or
 * the rows end, and only if enough lines remain.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class ArticleStockReport extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	private ArrayList columnNames;
	private Integer adjustmentType;
	private String lastArticle;
	private LinkedList observations;
	private boolean valuated;
	private int lineCount = 0;
	private int boxCount = 0;
	private int adjustmentBoxes = 0;
	private BigDecimal unitsPerBox;
	private BigDecimal totalUnits = Numbers.ZERO;
	private BigDecimal totalCost = Numbers.ZERO;
	private BigDecimal adjustmentUnits = Numbers.ZERO;
	private BigDecimal adjustmentCost = Numbers.ZERO;
	final StockAdjustmentReport owner;

	ArticleStockReport(StockAdjustmentReport report, Rectangle size, Connection connection, FieldMap params) {
		super(size);
		owner = report;
		// A null list means observations are off. Other code checks for null before using the
		// list.
		if (params.getBoolean("OBSERV")) observations = new LinkedList();
		valuated = params.getBoolean("VALORAR");

		FontStyle font1, font2;
		// True when no warehouse filter is given. In that case the warehouse code and name columns
		// are added and each row gets wider.
		boolean whouse = params.isNull("ALMACEN");
		// With both cost and warehouse columns shown the small font is used, with neither of them
		// the large one, and otherwise the medium.
		if (valuated && whouse) { font1 = FontStyle.SMALL; font2 = FontStyle.SMALL_BOLD; }
		else if (!valuated && !whouse) { font1 = FontStyle.LARGE; font2 = FontStyle.LARGE_BOLD; }
		else { font1 = FontStyle.MEDIUM; font2 = FontStyle.MEDIUM_BOLD; }

		ReportTable table = this.table = new ReportTable(getSize(), font1);
		table.addColumn("ARTICULO", font2, "Artículo", new TextFormatter(15));
		table.addSpace();
		table.addColumn("A.NOMBRE", "Nombre", -2);
		table.addSpace();
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addSpace();
		if (whouse) {
			table.addColumn("ALMACEN", "", new IntegerFormatter(3));
			table.addSpace();
			table.addColumn("M.NOMBRE", "Almacén", -1);
			table.addSpace();
		}
		table.addColumn("CAJAS", "Cajas", new IntegerFormatter(7));
		table.addSpace();
		table.addColumn("UNIDADES", "Unidades", UnitsFormatter.create(7, owner.context));
		if (valuated) {
			table.addSpace();
			table.addColumn("COSTE", "Coste", new AmountFormatter(9, 2));
		}
		columnNames = table.getColumnNames();

		// The second layout row holds the right-aligned total label, which ends where the boxes
		// column starts, and the type heading from the name column on. The third row holds
		// observation text from the name column up to the boxes column.
		table.nextLayoutRow();
		table.addColumn("TOTAL", -1, Alignment.RIGHT);
		table.addSpace();
		table.place(0, table.getColumn("CAJAS").x);
		int x = table.getColumn("A.NOMBRE").x;
		table.addGap(x);
		table.addColumn("TIPO", FontStyle.TITLE, -1);
		table.nextLayoutRow();
		table.addColumn("OBSERV", FontStyle.MEDIUM, -1);
		table.addSpace();
		table.place(x, table.getColumn("CAJAS").x - x);

		// Filter lines go into the template before the titles, and only if a date, family or
		// warehouse filter is set.
		if (!params.isNull("FECHAINI") || !params.isNull("FECHAFIN") || !params.isNull("FAMILIA") || !params.isNull("ALMACEN")) {
			table.addColumn("TEXTO", FontStyle.LARGE_BOLD, -1);
			table.nextLayoutRow();
			if (!params.isNull("FECHAINI")) {
				table.print("TEXTO", "  Desde:  " + params.getDate("FECHAINI").getDMY());
				// Without an end date the start-date text is ended here as its own line.
				if (params.isNull("FECHAFIN")) table.println("TEXTO");
			}
			if (!params.isNull("FECHAFIN"))  table.set("TEXTO", "  Hasta:  " + params.getDate("FECHAFIN").getDMY());
			if (!params.isNull("FAMILIA")) table.set("TEXTO", "Familia:  " + params.get("FAMILIA") + " : " + params.get("F.NOMBRE"));
			if (!params.isNull("ALMACEN")) table.set("TEXTO", "Almacén:  " + params.get("ALMACEN") + " : " + params.get("M.NOMBRE"));
			table.newLine();
			table.newLine();
		}
		table.printTitles(columnNames);
		// Boxes and cost are written by hand, not copied from the query row
		columnNames.remove("CAJAS");
		columnNames.remove("COSTE");

		query = owner.buildQuery(connection, params);
	}

	/**
	 * Writes wrapped lines while at least one line remains. Lines that do not fit stay in the list
	 * and are written first on the next call.
	 */
	private void writeObservations(ReportTable table) {
		if (observations != null && !observations.isEmpty()) {
			while (!observations.isEmpty() && table.remainingLines() >= 1) {
				table.set("OBSERV", observations.removeFirst());
				table.newLine();
			}
		}
	}

	/**
	 * A total line is written only when the article had more than one row, with boxes recomputed
	 * from the summed units. For a single row the method only adds a blank line, and only when
	 * hasNext2 finds a further row with the same ARTICULO, when no current row is left, or when
	 * the current TIPO differs from adjustmentType.
	 */
	private void writeArticleTotal(ReportTable table) throws SQLException {
		if (lineCount > 1) {
			table.set("TOTAL", "Total artículo:");
			table.set("UNIDADES", totalUnits);
			table.set("CAJAS", StockLookup.boxCount(totalUnits, unitsPerBox, boxCount));
			if (valuated) {
				table.set("COSTE", totalCost);
				table.drawRule("CAJAS", "COSTE");
			}
			else table.drawRule("CAJAS", "UNIDADES");
			table.newLine();
		}
		else if ((query.hasNext2() && ObjectEquality.isEqual(query.get("ARTICULO"), query.get2("ARTICULO")))
		|| !query.hasNext() || !ObjectEquality.isEqual(adjustmentType, query.get("TIPO"))) table.newLine();

		// The type's box total adds up the per-row box counts, not the recomputed figure printed
		// on the article total.
		adjustmentBoxes += boxCount;
		lineCount = 0;
		boxCount = 0;
		totalUnits = totalCost = Numbers.ZERO;
	}

	/**
	 * Writes the type totals on the current line and resets them. Callers check the lines left and
	 * move to a new line themselves.
	 */
	private void writeAdjustmentTotal(ReportTable table) {
		table.set("TOTAL", "Total ajuste:");
		table.set("CAJAS", adjustmentBoxes);
		table.set("UNIDADES", adjustmentUnits);
		if (valuated) {
			table.set("COSTE", adjustmentCost);
			table.drawRule("CAJAS", "COSTE");
		}
		else table.drawRule("CAJAS", "UNIDADES");

		adjustmentBoxes = 0;
		adjustmentUnits = adjustmentCost = Numbers.ZERO;
	}

	@Override
	public PageBox pageAt(int pageNumber) throws SQLException {
		PageBox pageBox = toPageBox();
		ReportTable table = new ReportTable(this.table);
		int initialRemaining = table.remainingLines();
		pageBox.add(table);
		// Observation lines left over from the previous page are written before any new row.
		writeObservations(table);

		while (query.hasNext() && table.remainingLines() >= 1) {

			if (!ObjectEquality.isEqual(lastArticle, query.get("ARTICULO"))) {
				if (lastArticle != null) {
					// The page ends instead of writing an article total with fewer than three
					// lines left. Since lastArticle is kept, the same row triggers the total again
					// on the next page.
					if (table.remainingLines() < 3) break;
					writeArticleTotal(table);
				}
				lastArticle = query.getString("ARTICULO");
				unitsPerBox = query.getBigDecimal("A.UNICAJA");
			}

			if (!ObjectEquality.isEqual(adjustmentType, query.get("TIPO"))) {
				// Five lines must remain for the previous type's total, the heading with its blank
				// lines and a first row. Otherwise the row waits for the next page.
				if (table.remainingLines() < 5) break;
				if (adjustmentType != null) writeAdjustmentTotal(table);
				adjustmentType = (Integer)query.get("TIPO");
				table.newLine();
				table.set("TIPO", "Ajuste:  " + adjustmentType + " : " + query.get("T.NOMBRE"));
				table.newLine();
				table.newLine();
			}

			BigDecimal units = query.getBigDecimal("UNIDADES");
			Integer rowBoxes = (Integer)query.get("CAJAS");
			Integer computedBoxes = StockLookup.boxCount(units, unitsPerBox, rowBoxes);
			lineCount++;
			totalUnits = totalUnits.add(units);
			adjustmentUnits = adjustmentUnits.add(units);

			// When no box count comes back, CAJAS is left unset and nothing is added to the box
			// count.
			if (computedBoxes != null) {
				boxCount += computedBoxes.intValue();
				table.set("CAJAS", computedBoxes);
			}

			if (valuated) {
				// Cost is units times PCOSTE rounded half-up to cents, e.g. 3 × 1.255 = 3.765,
				// which gives 3.77. The totals add up these rounded values.
				BigDecimal cost = units.multiply(query.getBigDecimal("PCOSTE")).setScale(2, RoundingMode.HALF_UP);
				totalCost = totalCost.add(cost);
				adjustmentCost = adjustmentCost.add(cost);
				table.set("COSTE", cost);
			}

			// Covers every column except CAJAS and COSTE, which were removed from the list after
			// the titles.
			for (String column : (ArrayList<String>)columnNames) table.set(column, query.get(column));
			table.printRow();
			if (observations != null) {
				// If the wrapped lines fill the page, none remain, so the loop ends and the rest
				// of the lines are written first on the next page.
				observations = table.wrap("OBSERV", query.getString("OBSERV"));
				writeObservations(table);
			}
			query.next();
		}

		// Closing totals wait until both the rows and the observations are done. Setting a total
		// to null marks it as written so a later call skips it, and a total that did not fit is
		// tried again on the next page.
		if (!query.hasNext() && (observations == null || observations.isEmpty())) {
			if (totalUnits != null && table.remainingLines() >= 3) {
				writeArticleTotal(table);
				totalUnits = null;
			}
			if (adjustmentUnits != null && table.remainingLines() >= 2) {
				writeAdjustmentTotal(table);
				adjustmentUnits = null;
			}
		}

		// Null only when nothing at all was written on this page.
		if (table.remainingLines() < initialRemaining) return pageBox;
		else return null;
	}
}
