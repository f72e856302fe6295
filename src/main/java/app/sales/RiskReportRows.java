/*
 * Exports the risk listing as cells. The constructor runs the shared query and writes the header
 * row. Each nextRow call then writes one client with its derived current and available risk, and
 * it returns false once the cursor is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class RiskReportRows extends ReportRows {
	final RiskReport report;
	private SQLQuery rows;

	RiskReportRows(RiskReport report, ReportOutput output, Connection connection, FieldMap params) throws IOException {
		super(output);
		this.report = report;
		rows = report.buildQuery(connection, params);
		addCell("Cliente");
		addCell("Nombre");
		addCell("Pagos Pdtes.");
		addCell("Pdte. Servir");
		addCell("Pdte. Facturar");
		addCell("Riesgo L\u00edmite");
		addCell("Riesgo Actual");
		addCell("Riesgo Disponible");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!rows.hasNext()) {
			return false;
		}
		BigDecimal pagosPdte = rows.getBigDecimal("C.PAGOSPDT");
		BigDecimal pdteServir = rows.getBigDecimal("C.PDTSERV");
		BigDecimal pdteFacturar = rows.getBigDecimal("C.PDTFACT");
		BigDecimal rLimite = rows.getBigDecimal("C.RLIMITE");
		// Current risk is pending payments + to serve + to invoice, for example 600 + 300 + 200 =
		// 1100.
		BigDecimal rActual = pagosPdte.add(pdteServir).add(pdteFacturar);
		BigDecimal rDisponible = null;
		// Available risk is the limit minus current risk: a limit of 1000 gives -100. A client
		// without a limit gets an empty cell.
		if (rLimite != null && rActual != null) {
			rDisponible = rLimite.subtract(rActual);
		}
		addCell(rows.get("CODIGO"));
		addCell(rows.get("NOMBREF"));
		addCell(pagosPdte);
		addCell(pdteServir);
		addCell(pdteFacturar);
		addCell(rLimite);
		addCell(rActual);
		addCell(rDisponible);
		endRow();
		// The cursor advances only after the row is written, so the next call starts on the
		// following client.
		rows.next();
		return true;
	}

}
