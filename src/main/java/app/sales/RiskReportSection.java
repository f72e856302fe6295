/*
 * Lays out the risk listing as printed pages. buildTable defines the columns and a total line
 * once. Each pageAt call copies that template, prints rows from a shared cursor until the page or
 * the result runs out, and adds the rows into totals held in fields. Because the cursor and totals
 * carry over between calls, each call resumes where the previous one stopped, and the grand totals
 * appear once after the last client.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class RiskReportSection extends PageSource {
	final RiskReport report;
	private SQLQuery rows;
	private ReportTable table;
	// Stays null until a row has been printed, so totals are only printed once and only when needed
	private BigDecimal totalPagos = null;
	/**
	 * The other totals start at zero, because only totalPagos is used to mark whether anything has
	 * been printed.
	 */
	private BigDecimal totalServir = Numbers.ZERO;
	private BigDecimal totalFacturar = Numbers.ZERO;
	private BigDecimal totalRlimite = Numbers.ZERO;

	RiskReportSection(RiskReport report, Rectangle w_printArea, Connection connection, FieldMap params) {
		super(w_printArea);
		this.report = report;
		buildTable();
		rows = report.buildQuery(connection, params);
	}

	private void buildTable() {
		AmountFormatter amtFormat = new AmountFormatter(10, 2);
		table = new ReportTable(getSize(), FontStyle.SMALL);
		table.addColumn("CODIGO", "", new IntegerFormat(report.settings.getCodeLength()));
		table.addSeparator();
		table.addTextColumn("NOMBRE", "Cliente");
		table.addSeparator();
		table.addColumn("PAGOSPDT", "Pagos Pdtes.", amtFormat);
		table.addSeparator();
		table.addColumn("PDTSERV", "Pdte.Servir", amtFormat);
		table.addSeparator();
		table.addColumn("PDTFACT", "Pdte.Facturar", amtFormat);
		table.addSeparator();
		table.addColumn("RLIMITE", "Riesgo L\u00edmite", amtFormat);
		table.addSeparator();
		table.addColumn("RACTUAL", "R.Actual", amtFormat);
		table.addSeparator();
		table.addColumn("RIESGODISP", "R.Disponible", amtFormat);
		// The column list is captured before the total line is added to the template.
		ArrayList columns = table.getColumns();
		table.newLine();
		Rectangle ctx = table.getColumnBounds("NOMBRE");
		// The TOTAL label ends at the right edge of the client-name column, so "Total:" sits just
		// left of the amount columns.
		table.addFieldAt("TOTAL", 0, ctx.x + ctx.width, Alignment.RIGHT);
		table.newLine();
		table.addHeader(columns);
	}

	@Override
	public PageBox pageAt(int pageIndex) {
		PageBox page = toPageBox();
		// Each page fills a fresh copy of the template. prevTableRows records its free lines so
		// the method can tell afterwards whether anything was printed.
		ReportTable reportTable = new ReportTable(table);
		int prevTableRows = reportTable.remainingLines();
		page.addTable(reportTable);
		while (rows.hasNext() && reportTable.remainingLines() > 0) {
			BigDecimal pagosPdte = rows.getBigDecimal("C.PAGOSPDT");
			BigDecimal pdteServir = rows.getBigDecimal("C.PDTSERV");
			BigDecimal pdteFacturar = rows.getBigDecimal("C.PDTFACT");
			BigDecimal rLimite = rows.getBigDecimal("C.RLIMITE");
			BigDecimal rActual = pagosPdte.add(pdteServir).add(pdteFacturar);
			BigDecimal rDisponible = null;
			if (rLimite != null && rActual != null) {
				rDisponible = rLimite.subtract(rActual);
			}
			reportTable.setValue("CODIGO", rows.get("CODIGO"));
			reportTable.setValue("NOMBRE", rows.get("NOMBREF"));
			reportTable.setValue("PAGOSPDT", pagosPdte);
			reportTable.setValue("PDTSERV", pdteServir);
			reportTable.setValue("PDTFACT", pdteFacturar);
			reportTable.setValue("RLIMITE", rLimite);
			reportTable.setValue("RACTUAL", rActual);
			reportTable.setValue("RIESGODISP", rDisponible);
			reportTable.printRow();
			rows.next();
			// The first printed row switches totalPagos from null to zero, which lets addTotals
			// know there is something to sum.
			if (totalPagos == null) totalPagos = Numbers.ZERO;
			totalPagos = totalPagos.add(pagosPdte);
			totalServir = totalServir.add(pdteServir);
			totalFacturar = totalFacturar.add(pdteFacturar);
			// Clients without a limit add nothing to the limit total.
			if (rLimite != null) totalRlimite = totalRlimite.add(rLimite);
		}
		// Totals need two lines, a rule and the totals row. If only one line is left, this page
		// returns without them, and the next call finds no rows and prints them on a new page.
		if (!rows.hasNext() && reportTable.remainingLines() > 1) addTotals(reportTable);
		// Returns null when nothing was printed, for example the call after the totals, when no
		// rows remain and totalPagos is back to null.
		return reportTable.remainingLines() < prevTableRows ? page : null;
	}

	private void addTotals(ReportTable reportTable) {
		if (totalPagos != null) {
			BigDecimal totalRActual = totalPagos.add(totalServir).add(totalFacturar);
			reportTable.printLine();
			reportTable.setValue("TOTAL", "Total:");
			reportTable.setValue("PAGOSPDT", totalPagos);
			reportTable.setValue("PDTSERV", totalServir);
			reportTable.setValue("PDTFACT", totalFacturar);
			reportTable.setValue("RLIMITE", totalRlimite);
			reportTable.setValue("RACTUAL", totalRActual);
			// Total available risk is total limit minus total current risk, for example 5000 -
			// 5600 = -600.
			reportTable.setValue("RIESGODISP", totalRlimite.subtract(totalRActual));
			reportTable.printTotals("PAGOSPDT", "RIESGODISP");
			// Resetting to null keeps later calls from printing the totals again.
			totalPagos = null;
		}
	}
}
