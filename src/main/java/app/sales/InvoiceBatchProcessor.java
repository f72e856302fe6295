package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Procesar un rango de facturas.
 */
public class InvoiceBatchProcessor extends ConnectionBase {

	private PreparedStatement invoiceRangeQuery;
	private InvoiceDocumentGenerator invoiceDocuments;

	/**
	 * Generar PDF y XML de un rango de facturas.
	 * @throws SQLException
	 */
	@Override
	public void run(XArray selection) throws SQLException {
		int p = 0;
		Integer year = (Integer) selection.get(p++);
		String series = (String) selection.get(p++);
		Integer numberFrom = (Integer) selection.get(p++);
		Integer numberTo = (Integer) selection.get(p++);
		XDate dateFrom = XDate.get(selection.get(p++));
		XDate dateTo = XDate.get(selection.get(p++));
		assert(selection.size() == p);

		ResultSet rset = queryInvoiceRange(year, series, numberFrom, numberTo, dateFrom, dateTo);

		// Recorrer el rango de facturas, generar y almacenar los PDF y XML de cada una.
		while (rset.next())
			processInvoice(rset);
	}

	/**
	 * Leer las cabeceras del rango de facturas a procesar.
	 */
	private ResultSet queryInvoiceRange(Integer year, String series, Integer numberFrom, Integer numberTo, XDate dateFrom, XDate dateTo) throws SQLException {
		// The dates and the year are concatenated into the SQL text. Only the series is bound as a
		// parameter, which is why it is always parameter 1.
		StringBuilder sb = new StringBuilder();

		// SELECT de las cabeceras.
		sb.append("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS ");

		// WHERE de la fecha de factura.
		if (dateFrom != null)
			sb.append("WHERE FECHA>='" + dateFrom + "' ");
		if (dateTo != null)
			sb.append((dateFrom == null ? "WHERE" : "AND") + " FECHA<='" + dateTo + "' ");

		// INDEX del rango de facturas.
		sb.append("ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=" + year);
		if (series != null)
			sb.append(",SERIE=?");
		// Si se especifica el número de factura inicial, empezar a partir de él (excluido).
		if (numberFrom != null)
			sb.append(",NUMERO>" + numberFrom);
		// Si se especifica el número de factura final, terminar antes de él (excluido).
		if (numberTo != null)
			sb.append(",NUMERO<" + numberTo);

		// A new statement is prepared on each run and overwrites the field. The previous one is
		// closed first; the last one is closed in close().
		if (invoiceRangeQuery != null)
			closeResource(invoiceRangeQuery);
		invoiceRangeQuery = prepareStatement2(sb.toString());
		// La serie se pasa como parámetro.
		if (series != null)
			invoiceRangeQuery.setObject(1, series);
		return invoiceRangeQuery.executeQuery();
	}

	/**
	 * @param rset ResultSet de facturas, situado en la factura a procesar
	 * @throws SQLException
	 */
	private void processInvoice(ResultSet rset) throws SQLException {
		Integer year = (Integer) rset.getObject("ANYO");
		String series = rset.getString("SERIE");
		Integer number = (Integer) rset.getObject("NUMERO");

		if (invoiceDocuments == null) {
			invoiceDocuments = new InvoiceDocumentGenerator();
			invoiceDocuments.copyFrom(this);
		}
		// Descripción de la factura a exportar.
		showProgress(year + "-" + series + "." + number);

		// Generar y almacenar los ficheros.
		invoiceDocuments.generateDocuments(year, series, number);
	}

	@Override
	public void close() throws SQLException {
		closeResource(invoiceRangeQuery);
		invoiceRangeQuery = null;
		closeResource(invoiceDocuments);
	}
}
