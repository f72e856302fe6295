/*
 * Guards writes to contract lines in CTOSLIN with date rules and a blocked-client check, and after
 * each write refreshes the owning contract's finished flag. Every insert, update and delete first
 * calls loadContractDates, which caches the contract's start and end dates and its client's block
 * flag in fields that the checks then read, so it must run before them. After the row is written,
 * closeContractIfFinished asks a lazily created ContractBillingSummary for the contract's figures,
 * stores FINALIZADO in CONTRATOS and copies FACHASTA, FINALIZADO and TOTAL into the result row.
 * Statements and helpers are built on first use and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XDate;

public class ContractLine extends Table {
	private PreparedStatement contractQuery;
	private PreparedStatement closeContractUpdate;
	private ContractBillingSummary statusHelper;
	private ContractLastBillingDate lastInvoiceFinder;
	/**
	 * Refreshed by loadContractDates on every write; a null end date means checkLineDates applies
	 * no upper bound.
	 */
	private XDate contractStartDate;
	private XDate contractEndDate;
	/**
	 * Checked only on insert, through checkClientNotBlocked.
	 */
	private boolean clientBlocked;
	/** False while the contract moves its lines' dates: update() then skips the date rules. */
	private boolean validate = true;

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	@Override
	protected void defineColumns(SQLRowType header) {
		super.defineColumns(header);
		// Extra result columns, filled by closeContractIfFinished after each write.
		header.add("FACHASTA", Types.DATE);
		header.add("FINALIZADO", Types.BIT);
		header.add("TOTAL", Types.DECIMAL);
	}

	@Override
	public void openQuery() throws SQLException {
		String rowBasis = "CONTRATO,LINEA";
		defineOrderedTable("CTOSLIN", rowBasis, rowBasis);
	}

	/**
	 * Reads the first matching row without checking next(), so the contract and its client are
	 * expected to exist.
	 */
	private void loadContractDates(SQLRow line) throws SQLException {
		if (contractQuery == null)
			contractQuery = prepareStatement2("SELECT EXCLUSIVE FECHAINI,FECHABAJ,C.BLOQUEADO FROM CONTRATOS,CLIENTES C WHERE CODIGO=? AND CLIENTE=C.CODIGO");
		contractQuery.setObject(1, line.get("CONTRATO"));
		ResultSet cq = contractQuery.executeQuery();
		cq.next();
		contractStartDate = (XDate) cq.getObject("FECHAINI");
		contractEndDate = (XDate) cq.getObject("FECHABAJ");
		clientBlocked = cq.getBoolean("C.BLOQUEADO");
		assert contractStartDate != null;
	}

	@Override
	public void insert() throws SQLException {
		// Insert applies the blocked-client and basic date rules but not the invoiced-line rules
		// of validateLineDates.
		SQLRow line = getNewRow();
		loadContractDates(line);
		checkClientNotBlocked(line);
		super.insert();
		closeContractIfFinished(line);
	}

	@Override
	public void update() throws SQLException {
		SQLRow line = getNewRow();
		loadContractDates(line);
		if (validate)
			validateLineDates(line);
		super.update();
		// The contract status is recomputed only when the base update reports a change.
		if (((Boolean) getChangedFlag()).booleanValue())
			closeContractIfFinished(line);
	}

	@Override
	public void delete() throws SQLException {
		// The old row is used because the line being deleted has no new row; its CONTRATO selects
		// the contract.
		SQLRow line = getOldRow();
		loadContractDates(line);
		super.delete();
		closeContractIfFinished(line);
	}

	private void checkClientNotBlocked(SQLRow line) throws SQLException {
		if (clientBlocked)
			throw new SQLException("Cliente bloqueado.");
		checkLineDates(Integer.valueOf(line.getInt("LINEA")), line
				.getDate("FECHAINI"), line.getDate("FECHABAJ"));
	}

	/**
	 * Beyond checkLineDates, an invoiced line (non-null last invoice date) keeps its start date
	 * and may not end before the last invoice: with last invoice 31/03, an end of 15/03 is
	 * rejected and 31/03 is accepted.
	 */
	private void validateLineDates(SQLRow line) throws SQLException {
		Integer number = Integer.valueOf(line.getInt("LINEA"));
		XDate startDate = line.getDate("FECHAINI");
		XDate prevStartDate = getOldRow().getDate("FECHAINI");
		XDate endDate = line.getDate("FECHABAJ");
		XDate lastInvoiceDate = lastInvoiceDate(line);
		assert startDate != null && prevStartDate != null;
		checkLineDates(number, startDate, endDate);
		// Once the line has been invoiced its dates are restricted
		if (lastInvoiceDate != null)
			if (startDate.compareTo(prevStartDate) != 0)
				throw new SQLException(
						(new StringBuilder())
								.append("Linea: ")
								.append(number)
								.append(". No se puede modificar la fecha de inicio si la línea ya ha sido facturada.")
								.toString());
			else if (endDate != null
					&& endDate.compareTo(lastInvoiceDate) < 0)
				throw new SQLException(
						(new StringBuilder())
								.append("Linea: ")
								.append(number)
								.append(". La fecha de baja debe ser mayor o igual que la de la última factura.")
								.toString());
	}

	/**
	 * Rules: start not null and not before the contract start; end, if set, strictly after start;
	 * end not after the contract end when both exist. With a line starting 01/01, an end of 01/01
	 * fails because the comparison is <= 0.
	 */
	private void checkLineDates(Integer number, XDate startDate,
			XDate endDate) throws SQLException {
		if (startDate == null
				|| startDate.compareTo(contractStartDate) < 0)
			throw new SQLException(
					(new StringBuilder())
							.append("Linea: ")
							.append(number)
							.append(". La fecha de inicio debe ser mayor o igual que la fecha de inicio del contrato: ")
							.append(contractStartDate.getDMY()).toString());
		if (endDate != null && endDate.compareTo(startDate) <= 0)
			throw new SQLException(
					(new StringBuilder())
							.append("Linea: ")
							.append(number)
							.append(". La fecha de baja debe ser mayor que la fecha de inicio: ")
							.append(startDate.getDMY()).toString());
		if (endDate != null && contractEndDate != null
				&& endDate.compareTo(contractEndDate) > 0)
			throw new SQLException(
					(new StringBuilder())
							.append("Linea: ")
							.append(number)
							.append(". La fecha baja debe ser menor o igual que la fecha de baja del contrato: ")
							.append(contractEndDate.getDMY()).toString());
	}

	/**
	 * A zero update count throws, so the CONTRATOS row must exist; each result column is then set
	 * from the summary row.
	 */
	private void closeContractIfFinished(SQLRow line) throws SQLException {
		Integer number = line.getInt("CONTRATO");
		if (statusHelper == null) {
			statusHelper = new ContractBillingSummary();
			statusHelper.copyFrom(this);
		}
		statusHelper.calculate(number);
		SQLRow billSummary = statusHelper.nextRow();
		if (closeContractUpdate == null)
			closeContractUpdate = prepareStatement2("UPDATE CONTRATOS SET FINALIZADO=? WHERE CODIGO=?");
		closeContractUpdate.setObject(1, billSummary.get("FINALIZADO"));
		closeContractUpdate.setObject(2, number);
		if (closeContractUpdate.executeUpdate() == 0)
			throw new SQLException();
		getResultRow().set("FACHASTA", billSummary);
		getResultRow().set("FINALIZADO", billSummary);
		getResultRow().set("TOTAL", billSummary);
	}

	/**
	 * The caller treats a null result as a line never invoiced.
	 */
	private XDate lastInvoiceDate(SQLRow line) throws SQLException {
		if (lastInvoiceFinder == null) {
			lastInvoiceFinder = new ContractLastBillingDate();
			lastInvoiceFinder.copyFrom(this);
		}
		return lastInvoiceFinder.lineBillingEnd(
				line.getInteger("CONTRATO"), line.getInteger("LINEA"));
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeStatement(contractQuery);
		contractQuery = null;
		closeStatement(closeContractUpdate);
		closeContractUpdate = null;
		closeChild(statusHelper);
		closeChild(lastInvoiceFinder);
	}
}
