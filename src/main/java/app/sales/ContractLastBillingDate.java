/*
 * Looks up the last billed-to date of a contract, or of one of its lines, and returns it as a
 * one-column row. run picks the line lookup when given a second argument and the contract lookup
 * otherwise. It stores the result in the shared row, and nextRow returns that row once. Each
 * lookup reads only the first row of a descending index scan.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractLastBillingDate extends TypedConnection {

	private PreparedStatement contractBillingStatement;
	private PreparedStatement lineBillingStatement;
	private boolean changed;

	@Override
	public void run(XArray that) throws SQLException {
		Iterator<?> i = that.iterator();
		Integer contractNumber = (Integer) i.next();
		XDate d;
		if (i.hasNext()) {
			Integer lineNumber = (Integer) i.next();
			assert !i.hasNext();
			d = lineBillingEnd(contractNumber, lineNumber);
		} else {
			d = contractBillingEnd(contractNumber);
		}
		row.set("FACHASTA", d);
		changed = true;
	}

	public XDate lineBillingEnd(Integer contractNumber, Integer lineNumber) throws SQLException {
		if (lineBillingStatement == null) {
			lineBillingStatement = prepareStatement2(
					"SELECT FECHAFIN FROM CTOSLINALB " +
					"ORDER BY CONTRATO DESC,LINEA DESC,FECHAINI DESC " +
					"INDEX CONTRATO=?,LINEA=?");
			// Only the first row is read, so one row per fetch is enough.
			lineBillingStatement.setFetchSize(1);
		}
		lineBillingStatement.setObject(1, contractNumber);
		lineBillingStatement.setObject(2, lineNumber);
		ResultSet rs = lineBillingStatement.executeQuery();
		// The date comes from the line entry with the latest FECHAINI, not from the largest
		// FECHAFIN; it is null when the line has no entries.
		return rs.next() ? (XDate) rs.getObject("FECHAFIN") : null;
	}

	public XDate contractBillingEnd(Integer contractNumber) throws SQLException {
		if (contractBillingStatement == null) {
			contractBillingStatement = prepareStatement2(
					"SELECT FECHAFIN FROM CTOSLINALB " +
					"ORDER BY CONTRATO DESC,FECHAFIN DESC " +
					"INDEX CONTRATO=?");
			contractBillingStatement.setFetchSize(1);
		}
		contractBillingStatement.setObject(1, contractNumber);
		ResultSet rs = contractBillingStatement.executeQuery();
		// Largest FECHAFIN over all lines of the contract, or null when it has none.
		return rs.next() ? (XDate) rs.getObject("FECHAFIN") : null;
	}

	@Override
	public SQLRow nextRow() {
		boolean wasChanged = changed;
		changed = false;
		return wasChanged ? row : null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(contractBillingStatement);
		contractBillingStatement = null;
		closeResource(lineBillingStatement);
		lineBillingStatement = null;
	}

	private final SQLRow row = newRowOf(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("FACHASTA", Types.DATE);
	}
}
