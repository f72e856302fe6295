package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Recuperar factura (recálculo de los totales y desvinculación de documentos y trabajos).
 */
public class InvoiceRecovery extends DbTask {

	private boolean tbaiEnabled;
	private PreparedStatement tbaiStatement;
	private PreparedStatement taxLinesStatement;
	private PreparedStatement nullifiedStatement;
	private PreparedStatement invoiceTotalsStatement;
	private PreparedStatement markPrintedStatement;
	private PreparedStatement deliveryNoteStatement;
	private PreparedStatement updateDeliveryNotesStatement;
	private PreparedStatement jobStatement;
	private PreparedStatement updateJobsStatement;
	private InvoiceGenerator invoiceTotals;
	private BalanceUpdater pendingAmounts;
	private IvaRegister taxRecorder;

	@Override
	public void setConnection(Connection connection) {
		super.setConnection(connection);
		this.tbaiEnabled = TbaiUtil2.isTbaiEnabled(connection);
	}

	/**
	 * Ejecutar la tarea.
	 *
	 * @param parameters {regenerar, selección}
	 * @throws SQLException
	 */
	@Override
	public void run(XArray parameters) throws SQLException {
		boolean regenerate = (boolean) parameters.get(0);
		XArray selection = (XArray) parameters.get(1);
		// The task expects exactly two parameters: the regenerate flag and the selection array.
		assert(parameters.size() == 2);

		int p = 0;
		Integer year = (Integer) selection.get(p++);
		String series = (String) selection.get(p++);
		Integer number = (Integer) selection.get(p++);

		if (regenerate) {
			// When regenerating, the selection holds only year, series and number; any extra
			// element trips this assertion.
			assert(p == selection.size());
			// Regenerar los documentos de la factura.
			generateDocuments(year, series, number);

		} else {
			// Obtener lista de documentos de los que recuperar.
			XArray deliveryNotes = (XArray) selection.get(p++);
			XArray jobs = (XArray) selection.get(p++);

			// Registro en el libro de IVA.
			boolean getRecoup = (boolean) selection.get(p++);
			boolean getDpp = (boolean) selection.get(p++);
			// When recovering, the selection must hold exactly seven elements: the key, delivery
			// notes, jobs and the two tax flags.
			assert(p == selection.size());

			// Recuperar factura con los documentos seleccionados.
			applyDocuments(year, series, number, deliveryNotes, jobs, getRecoup, getDpp);
		}
	}

	/**
	 * Generar y enviar los documentos de la factura.
	 */
	@Override
	protected void generateDocuments(Integer year, String series, Integer number) throws SQLException {
		// The parent records the cancellation (IVANUL) and generates the documents first, so the
		// balance and link updates below only run after that call returns without an exception.
		super.generateDocuments(year, series, number);

		// Actualizar la factura en base de datos.
		markInvoiceSent(year, series, number);
		// Actualizar los saldos de cliente a partir de la factura.
		// El signo es positivo para actualizar el saldo.
		updateTotals(year, series, number, true);
		// Desvincular los documentos posiblemente vinculados.
		clearInvoiceLinks("VENALBARANES", year, series, number);
		// Unlinking comes after updateTotals, because updateTotals finds the linked delivery notes
		// and jobs by their FAC* columns; once they are cleared, nothing would be added back to
		// the pending amount.
		clearInvoiceLinks("TRABAJOS", year, series, number);
	}

	/**
	 * Aplicar los documentos seleccionados a la factura.
	 */
	private void applyDocuments(Integer year, String series, Integer number, XArray deliveryNotes, XArray jobs,
								boolean getRecoup, boolean getDpp) throws SQLException {
		// TBAI: verificar si esta factura está anulada.
		if (isNullified(year, series, number))
			throw new SQLException("No se puede recuperar la factura porque ya se envió su anulación.");
		// A null selection and an empty selection are treated the same way, and at least one of
		// the two lists must hold a document.
		if ((deliveryNotes == null || deliveryNotes.isEmpty()) && (jobs == null || jobs.isEmpty()))
			throw new SQLException("No ha seleccionado ningún documento.");

		// Verificar si la suma de los albaranes y trabajos seleccionados coincide con el total de la factura.
		verifyTotals(year, series, number, deliveryNotes, jobs);

		// Actualizar la factura en base de datos.
		super.markPrinted(year, series, number);
		// Vincular los documentos seleccionados.
		linkDeliveryNotes(deliveryNotes, year, series, number);
		// The documents are linked before updateTotals because updateTotals reads them back
		// through the FACANYO, FACSERIE and FACNUMERO columns that these updates set.
		linkJobs(jobs, year, series, number);
		// Grabar los datos del registro de IVA de la factura.
		saveTaxRecord(year, series, number, getRecoup, getDpp);
		// Actualizar los saldos de cliente a partir de los documentos.
		// El signo es negativo para restar el pendiente de la factura del total.
		updateTotals(year, series, number, false);
	}

	/**
	 * Marcar la factura como enviada.
	 */
	private void markInvoiceSent(Integer year, String series, Integer number) throws SQLException {
		if (markPrintedStatement == null)
			markPrintedStatement = prepareStatement2("UPDATE VENFACTURAS SET IMPRIMIR=FALSE,ENVIAR=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");

		int p = 1;
		// ENVIAR is true only when TBAI is enabled on the connection and the series is flagged
		// TBAI in IVASREP. The && skips the series lookup when TBAI is off.
		markPrintedStatement.setObject(p++, tbaiEnabled && isTbaiSeries(series));
		markPrintedStatement.setObject(p++, year);
		markPrintedStatement.setObject(p++, series);
		markPrintedStatement.setObject(p++, number);
		// Zero updated rows means no invoice has this key, and that is reported as an error.
		if (markPrintedStatement.executeUpdate() == 0)
			throw new SQLException("No se ha encontrado el registro.");
	}

	/**
	 * Desvincular de la factura los documentos vinculados.
	 * Se usa para regenerar una factura.
	 */
	private void clearInvoiceLinks(String table, Integer year, String series, Integer number) throws SQLException {
		// The table name is concatenated into the SQL, so this method is only called with fixed
		// table names. The statement is prepared and closed on every call because the table name
		// varies.
		try (PreparedStatement stmt = prepareStatement2("UPDATE " + table + " SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL WHERE FACANYO=? AND FACSERIE=? AND FACNUMERO=?")) {
			int p = 1;
			stmt.setObject(p++, year);
			stmt.setObject(p++, series);
			stmt.setObject(p++, number);
			stmt.executeUpdate();
		}
	}

	/**
	 * Vincular los albaranes seleccionados con la factura.
	 */
	private void linkDeliveryNotes(XArray deliveryNotes, Integer year, String series, Integer number) throws SQLException {
		if (updateDeliveryNotesStatement == null)
			updateDeliveryNotesStatement = prepareStatement2("UPDATE VENALBARANES SET FACANYO=?,FACSERIE=?,FACNUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");

		// For delivery notes, each element is {year, series, number}, and these values fill the
		// WHERE parameters 4 to 6.
		updateLinkedDocuments(updateDeliveryNotesStatement, deliveryNotes, year, series, number);
	}

	/**
	 * Vincular los trabajos seleccionados con la factura.
	 */
	private void linkJobs(XArray jobs, Integer year, String series, Integer number) throws SQLException {
		if (updateJobsStatement == null)
			updateJobsStatement = prepareStatement2("UPDATE TRABAJOS SET FACANYO=?,FACSERIE=?,FACNUMERO=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");

		// For jobs, each element is {year, department, number}, and these values fill the WHERE
		// parameters 4 to 6.
		updateLinkedDocuments(updateJobsStatement, jobs, year, series, number);
	}

	/**
	 * Vincular un array de documentos seleccionados con la factura.
	 */
	private void updateLinkedDocuments(PreparedStatement stmt, XArray docs, Integer year, String series, Integer number) throws SQLException {
		// Parameters 1 to 3 hold the invoice key and stay bound across the loop; parameters 4 to 6
		// are rebound for each document, while p stays at 4.
		int p = 1;
		// Datos de la factura.
		stmt.setObject(p++, year);
		stmt.setObject(p++, series);
		stmt.setObject(p++, number);
		// Datos de los documentos.
		if (docs == null)
			return;
		for (Object doc : docs) {
			// 1) año, 2) serie o departamento, 3) número
			for (int i = 0; i < 3; i++)
				stmt.setObject(p + i, ((XArray) doc).get(i));
			// Vincular documento a la factura.
			if (stmt.executeUpdate() == 0)
				throw new SQLException("No se ha encontrado el documento.");
		}
	}

	/**
	 * @return true si esta serie es de factura electrónica TBAI.
	 */
	private boolean isTbaiSeries(String series) throws SQLException {
		if (tbaiStatement == null)
			tbaiStatement = prepareStatement2("SELECT TBAI FROM IVASREP WHERE CODIGO=?");

		tbaiStatement.setObject(1, series);
		ResultSet rset = tbaiStatement.executeQuery();
		// The result of next() is not checked, so a series missing from IVASREP makes getBoolean
		// fail instead of returning false.
		rset.next();
		return rset.getBoolean("TBAI");
	}

	/**
	 * Comprobar si la factura tiene una anulación registrada.
	 */
	private boolean isNullified(Integer year, String series, Integer number) throws SQLException {
		if (nullifiedStatement == null)
			nullifiedStatement = prepareStatement2("SELECT ANYO FROM TBAINUL WHERE ANYO=? AND SERIE=? AND NUMERO=?");

		int p = 1;
		nullifiedStatement.setObject(p++, year);
		nullifiedStatement.setObject(p++, series);
		nullifiedStatement.setObject(p++, number);
		return nullifiedStatement.executeQuery().next();
	}

	/*
	 * Verificar totales.
	 */

	/**
	 * Verificar si la suma de los documentos seleccionados coincide con los totales de la factura.
	 */
	private void verifyTotals(Integer year, String series, Integer number, XArray deliveryNotes, XArray jobs) throws SQLException {
		// This label is used in the error messages, for example year 2024, series "A" and number
		// 15 give "2024-A.15".
		String str = year + "-" + series + "." + number;

		// Leer totales de la factura.
		if (invoiceTotalsStatement == null)
			invoiceTotalsStatement = prepareStatement2("SELECT EXCLUSIVE CLIENTE,PORTES,EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4 FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");

		int p = 1;
		invoiceTotalsStatement.setObject(p++, year);
		invoiceTotalsStatement.setObject(p++, series);
		invoiceTotalsStatement.setObject(p++, number);
		ResultSet rset = invoiceTotalsStatement.executeQuery();
		if (!rset.next())
			throw new SQLException("No se ha encontrado la factura: " + str);

		// Calcular sumatorio de los totales de los documentos seleccionados.
		if (invoiceTotals == null) {
			invoiceTotals = new InvoiceGenerator();
			invoiceTotals.copyFrom(this);
		}
		Integer clientCode = (Integer) rset.getObject("CLIENTE");
		// Computes, in a work row, what an invoice built from the selected documents for this
		// client and series would total, so it can be compared with the stored invoice.
		invoiceTotals.createInvoiceForClient(deliveryNotes, jobs, clientCode, series);
		SQLRow invoice = invoiceTotals.nextRow();

		// Comparar importes totales de la factura con la suma de los documentos.
		final String[] columns = { "PORTES","EMBALAJES","BRUTOX","BRUTO1","BRUTO2","BRUTO3","BRUTO4" };
		for (String column : columns) {
			Object invoiceValue = rset.getObject(column);
			Object selectionValue = invoice.get(column);
			// Every amount column must match the stored invoice. The first column that differs
			// rejects the whole selection.
			if (!valuesEqual(invoiceValue, selectionValue))
				throw new SQLException("La suma de los documentos no coincide con la factura: " + str);
		}
	}

	/*
	 * Actualizar acumulados de la ficha de cliente.
	 */

	/**
	 * Actualizar acumulados del cliente usando los pendientes de los
	 * albaranes y trabajos.
	 * @param increase
	 * 	true para incrementar el acumulado.
	 * 	false para decrementar el acumulado.
	 */
	private void updateTotals(Integer year, String series, Integer number, boolean increase) throws SQLException {
		// Actualizar pendientes de los albaranes vinculados.
		updateDeliveryNoteTotals(year, series, number, increase);
		// Actualizar pendientes de los trabajos vinculados.
		updateJobTotals(year, series, number, increase);
	}

	/**
	 * Aplicar el TOTALBARAN de los albaranes vinculados a la factura en el pendiente del cliente.
	 */
	private void updateDeliveryNoteTotals(Integer year, String series, Integer number, boolean increase) throws SQLException {
		if (deliveryNoteStatement == null)
			deliveryNoteStatement = prepareStatement2("SELECT CLIENTE,TOTALBARAN FROM VENALBARANES ORDER BY FACANYO,FACSERIE,FACNUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

		int p = 1;
		deliveryNoteStatement.setObject(p++, year);
		deliveryNoteStatement.setObject(p++, series);
		deliveryNoteStatement.setObject(p++, number);
		ResultSet rset = deliveryNoteStatement.executeQuery();

		while (rset.next()) {
			Integer client = (Integer) rset.getObject("CLIENTE");
			// With increase=false the delivery note total is subtracted from the client's pending
			// amount, which reverses an earlier addition.
			BigDecimal amount = rset.getBigDecimal("TOTALBARAN");
			addPendingAmount(client, amount, increase);
		}
	}

	/**
	 * Aplicar el importe IMPORTEFAC de los trabajos vinculados en el pendiente del cliente.
	 */
	private void updateJobTotals(Integer year, String series, Integer number, boolean increase) throws SQLException {
		if (jobStatement == null)
			jobStatement = prepareStatement2("SELECT CLIENTE,IMPORTEFAC,PREFACMAT,PREFACMOB FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

		int p = 1;
		jobStatement.setObject(p++, year);
		jobStatement.setObject(p++, series);
		jobStatement.setObject(p++, number);
		ResultSet rset = jobStatement.executeQuery();

		while (rset.next()) {
			Integer client = (Integer) rset.getObject("CLIENTE");
			// IMPORTEFAC takes priority. Only when it is null is the sum of PREFACMAT and
			// PREFACMOB used, for example 100 + 40 gives 140.
			BigDecimal amount = rset.getBigDecimal("IMPORTEFAC");
			// Si es nulo, calcular pendiente a partir del presupuesto de material y mano de obra.
			if (amount == null)
				amount = rset.getBigDecimal("PREFACMAT").add(rset.getBigDecimal("PREFACMOB"));
			addPendingAmount(client, amount, increase);
		}
	}

	/**
	 * Modificar el pendiente de facturar del cliente en una cantidad.
	 */
	private void addPendingAmount(Integer client, BigDecimal amount, boolean increase) throws SQLException {
		if (pendingAmounts == null) {
			pendingAmounts = new BalanceUpdater();
			pendingAmounts.copyFrom(this);
		}
		// The sign is applied here: increase=false turns an amount of 140 into a change of -140 on
		// the client's PDTFACT field.
		pendingAmounts.applyAmount("C", client, "PDTFACT", increase ? amount : amount.negate());
	}

	/*
	 * Registro de IVA.
	 */

	/**
	 * Grabar el registro de IVA con los datos de la factura.
	 * Sólo si se pide el recargo o los gastos de DPP.
	 */
	private void saveTaxRecord(Integer year, String series, Integer number, boolean getRecoup, boolean getDpp) throws SQLException {
		// Nothing is recorded in the VAT register unless the surcharge or the DPP costs were
		// requested.
		if (!getRecoup && !getDpp)
			return;

		// Leer IVADREP de la factura.
		XArray parameters = new XArray();
		parameters.add(getRecoup);
		parameters.add(getDpp);
		// The IvaRegister parameters are positional: surcharge, DPP, a false third flag and the
		// tax lines read from IVADREP.
		parameters.add(false);
		parameters.add(loadTaxLines(year, series, number));

		if (taxRecorder == null) {
			taxRecorder = new IvaRegister();
			taxRecorder.attach(this);
		}
		// Registrar las líneas de impuestos en el libro de IVA.
		taxRecorder.setTable("IVAREP");
		taxRecorder.setKey(new Object[] { year, series, number });
		taxRecorder.setOptions(parameters);
		taxRecorder.write();
	}

	/**
	 * Leer los impuestos del registro de IVA de una factura.
	 */
	private XArray loadTaxLines(Integer year, String series, Integer number) throws SQLException {
		if (taxLinesStatement == null)
			taxLinesStatement = prepareStatement2("SELECT CUENTA,IMPUTACION,IMPORTE FROM IVADREP ORDER BY ANYO,SERIE,NUMERO,CODIGO INDEX ANYO=?,SERIE=?,NUMERO=?");

		int p = 1;
		taxLinesStatement.setObject(p++, year);
		taxLinesStatement.setObject(p++, series);
		taxLinesStatement.setObject(p++, number);
		ResultSet rset = taxLinesStatement.executeQuery();

		// Crear líneas con las propiedades de las columnas seleccionadas.
		XArray lines = new XArray();
		while (rset.next()) {
			XArray line = new XArray();
			lines.add(line);
			// Each line keeps the selected columns in order: CUENTA, IMPUTACION, IMPORTE.
			for (int i = 1; i <= 3; i++)
				line.add(rset.getObject(i));
		}

		return lines;
	}

	/*
	 * Cerrar conexión.
	 */

	@Override
	public void close() throws SQLException {
		// Each cached statement is closed and then set to null so that a later call prepares it
		// again.
		super.close();
		closeResource(tbaiStatement);
		tbaiStatement = null;
		closeResource(taxLinesStatement);
		taxLinesStatement = null;
		closeResource(nullifiedStatement);
		nullifiedStatement = null;
		closeResource(invoiceTotalsStatement);
		invoiceTotalsStatement = null;
		closeResource(markPrintedStatement);
		markPrintedStatement = null;
		closeResource(deliveryNoteStatement);
		deliveryNoteStatement = null;
		closeResource(updateDeliveryNotesStatement);
		updateDeliveryNotesStatement = null;
		closeResource(jobStatement);
		jobStatement = null;
		closeResource(updateJobsStatement);
		updateJobsStatement = null;
		closeResource(invoiceTotals);
		closeResource(pendingAmounts);
		closeResource(taxRecorder);
	}
}
