/*
 * Changes the prices of open contract lines by a percentage, or undoes such a change for one date,
 * working through contracts in batches. run reads the arguments, drops any earlier queries, loads
 * the fallback decimal count and opens the query over matching contracts. Each nextRow call then
 * handles contracts until about a second has passed, returning a progress row with the last
 * contract number, and returns null when none remain. A change saves each line's old price in
 * CTOSLINANT under the run date before writing the new one; an undo deletes that entry and writes
 * the saved price back.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractPriceUpdater extends TypedConnection {

	private SQLQuery contracts;
	private SQLQuery contractLines;
	private SQLQuery historyLines;
	private PreparedStatement updatePriceStatement;
	private PreparedStatement lastHistoryDateStatement;
	private PreparedStatement insertHistoryStatement;
	private PreparedStatement deleteHistoryStatement;
	private XDate date;
	private BigDecimal increaseRate;
	/**
	 * When true, nextRow applies the percentage; when false, it restores the prices saved on date.
	 */
	private boolean fromHistory;
	/**
	 * Used for lines whose article has no ESCALAV of its own.
	 */
	private Integer defaultDecimals;

	@Override
	public void run(XArray that) throws SQLException {

		Iterator<?> i = that.iterator();

		Integer contractNumber0 = (Integer) i.next();
		Integer clientNumber0 = (Integer) i.next();
		String series0 = (String) i.next();
		date = XDate.get(i.next());
		increaseRate = (BigDecimal) i.next();
		fromHistory = (Boolean) i.next();
		assert !i.hasNext();

		// Closing here also discards contractLines, whose SQL embeds the date as text, so that
		// query is rebuilt for the new date.
		close();
		loadDefaultDecimals();
		openContracts(contractNumber0, clientNumber0, series0);
	}

	private void loadDefaultDecimals() throws SQLException {
		try (Statement s = createStatement2()) {
			ResultSet rs = s.executeQuery("SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
			rs.next();
			defaultDecimals = (Integer) rs.getObject("ESCALAV");
		}
	}

	private void openContracts(Integer contractNumber, Integer clientNumber, String series) {
		// SELECT EXCLUSIVE locks the selected contracts.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT EXCLUSIVE CODIGO FROM CONTRATOS ");
		// Only contracts with no FECHABAJ, or one after the run date, are picked.
		sql.append("WHERE (FECHABAJ=NULL OR FECHABAJ>'" + date + "')");
		if (contractNumber != null) {
			sql.append(" AND CODIGO=" + contractNumber);
		}
		if (series != null) {
			sql.append(" AND VENSERIE=?");
		}
		// Without a contract number the scan uses the FINALIZADO index, narrowed by client when
		// one is given; with a contract number, the same filters become plain WHERE conditions.
		if (contractNumber == null) {
			sql.append(" ORDER BY FINALIZADO,CLIENTE,CODIGO");
			sql.append(" INDEX FINALIZADO=FALSE");
			if (clientNumber != null) {
				sql.append(",CLIENTE=" + clientNumber);
			}
		} else {
			sql.append(" AND NOT FINALIZADO");
			if (clientNumber != null) {
				sql.append(" AND CLIENTE=" + clientNumber);
			}
		}
		contracts = newQuery(sql.toString());
		if (series != null) {
			contracts.set(1, series);
		}
		contracts.run();
	}

	private void openContractLines(Integer contractNumber) {
		if (contractLines == null) {
			contractLines = newQuery(
					"SELECT LINEA,PRECIO,A.ESCALAV FROM CTOSLIN,ARTICULOS A " +
					"WHERE ARTICULO=A.CODIGO " +
					"AND (FECHABAJ=NULL OR FECHABAJ>'" + date + "') " +
					"ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");
		}
		contractLines.set(1, contractNumber);
		contractLines.run();
	}

	private void insertHistory(Integer contractNumber, Integer lineNumber, BigDecimal price) throws SQLException {
		XDate d0 = lastHistoryDate(contractNumber, lineNumber);
		// Refuses a second change when the line already has a history entry on or after the run
		// date, so each line gets at most one saved price per date and its dates only move
		// forward.
		if (d0 != null && d0.compareTo(date) >= 0) {
			throw new SQLException("Ya se actualiz\u00f3 el contrato " + contractNumber + " en " + d0 + ".");
		}
		if (insertHistoryStatement == null) {
			insertHistoryStatement = prepareInsert("CTOSLINANT", "CONTRATO", "LINEA", "FECHA", "PRECIO");
		}
		int i = 1;
		insertHistoryStatement.setObject(i++, contractNumber);
		insertHistoryStatement.setObject(i++, lineNumber);
		insertHistoryStatement.setObject(i++, date);
		insertHistoryStatement.setObject(i++, price);
		insertHistoryStatement.executeUpdate();
	}

	private void updatePrice(Integer contractNumber, Integer lineNumber, BigDecimal price) throws SQLException {
		if (updatePriceStatement == null) {
			updatePriceStatement = prepareStatement2(
					"UPDATE CTOSLIN SET PRECIO=? WHERE CONTRATO=? AND LINEA=?");
		}
		int i = 1;
		updatePriceStatement.setObject(i++, price);
		updatePriceStatement.setObject(i++, contractNumber);
		updatePriceStatement.setObject(i++, lineNumber);
		// A zero row count means the line read a moment earlier is gone, which is treated as
		// impossible.
		if (updatePriceStatement.executeUpdate() == 0) throw new AssertionError();
	}

	private void updateLine(Integer contractNumber) throws SQLException {
		Integer lineNumber = contractLines.getInteger("LINEA");
		BigDecimal price = contractLines.getBigDecimal("PRECIO");
		Integer decimals = contractLines.getInteger("A.ESCALAV");
		if (decimals == null) {
			decimals = defaultDecimals;
		}
		// The old price is saved before it is changed, so an undo for the same date can bring it
		// back.
		insertHistory(contractNumber, lineNumber, price);
		// New price is price × (100 + rate) / 100, rounded half up to the article's decimals; e.g.
		// 9.99 at rate 5 with 2 decimals gives 1048.95 / 100 = 10.4895, stored as 10.49.
		updatePrice(contractNumber, lineNumber, price.multiply(Numbers.HUNDRED.add(increaseRate)).divide(Numbers.HUNDRED, decimals, RoundingMode.HALF_UP));
	}

	private void processContract(Integer contractNumber) throws SQLException {
		openContractLines(contractNumber);
		while (contractLines.hasNext()) {
			updateLine(contractNumber);
			contractLines.next();
		}
	}

	private void openHistoryLines(Integer contractNumber) {
		if (historyLines == null) {
			historyLines = newQuery(
					"SELECT LINEA,PRECIO FROM CTOSLINANT " +
					"WHERE FECHA=? ORDER BY CONTRATO,LINEA,FECHA INDEX CONTRATO=?");
		}
		historyLines.set(1, date);
		historyLines.set(2, contractNumber);
		historyLines.run();
	}

	private void deleteHistory(Integer contractNumber, Integer lineNumber) throws SQLException {
		XDate d0 = lastHistoryDate(contractNumber, lineNumber);
		// Only the newest history entry may be undone: if a later change exists for the line,
		// restoring this date's price is refused.
		if (d0.compareTo(date) != 0) {
			throw new SQLException("El contrato " + contractNumber + " se actualiz\u00F3 en " + d0 + ".");
		}
		if (deleteHistoryStatement == null) {
			deleteHistoryStatement = prepareStatement2(
					"DELETE FROM CTOSLINANT WHERE CONTRATO=? AND LINEA=? AND FECHA=?");
		}
		int i = 1;
		deleteHistoryStatement.setObject(i++, contractNumber);
		deleteHistoryStatement.setObject(i++, lineNumber);
		deleteHistoryStatement.setObject(i++, date);
		if (deleteHistoryStatement.executeUpdate() == 0) throw new AssertionError();
	}

	private void restoreLine(Integer contractNumber) throws SQLException {
		Integer lineNumber = historyLines.getInteger("LINEA");
		BigDecimal price = historyLines.getBigDecimal("PRECIO");
		// History is removed first, so its check that this date is the newest runs before the
		// price is overwritten.
		deleteHistory(contractNumber, lineNumber);
		updatePrice(contractNumber, lineNumber, price);
	}

	private void restoreContract(Integer contractNumber) throws SQLException {
		openHistoryLines(contractNumber);
		while (historyLines.hasNext()) {
			restoreLine(contractNumber);
			historyLines.next();
		}
	}

	private XDate lastHistoryDate(Integer contractNumber, Integer lineNumber) throws SQLException {
		if (lastHistoryDateStatement == null) {
			lastHistoryDateStatement = prepareStatement2(
					"SELECT FECHA FROM CTOSLINANT " +
					"ORDER BY CONTRATO DESC,LINEA DESC,FECHA DESC " +
					"INDEX CONTRATO=?,LINEA=?");
		}
		lastHistoryDateStatement.setObject(1, contractNumber);
		lastHistoryDateStatement.setObject(2, lineNumber);
		ResultSet rs = lastHistoryDateStatement.executeQuery();
		return rs.next() ? (XDate) rs.getObject("FECHA") : null;
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// Each call measures its own second, and the limit is checked only after a whole contract
		// is done, so a long contract can run past it.
		long t0 = System.currentTimeMillis();
		while (contracts.hasNext()) {
			Integer contractNumber = contracts.getInteger("CODIGO");
			if (fromHistory) {
				processContract(contractNumber);
			} else {
				restoreContract(contractNumber);
			}
			disableAutoCommit();
			contracts.next();
			// Report progress after about a second of work.
			if (System.currentTimeMillis()-t0 > 1000) {
				row.set("CODIGO", contractNumber);
				return row;
			}
		}
		// null signals that every selected contract has been handled.
		return null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(contracts);
		contracts = null;
		closeResource(contractLines);
		contractLines = null;
		closeResource(updatePriceStatement);
		updatePriceStatement = null;
		closeResource(lastHistoryDateStatement);
		lastHistoryDateStatement = null;
		closeResource(historyLines);
		historyLines = null;
		closeResource(insertHistoryStatement);
		insertHistoryStatement = null;
		closeResource(deleteHistoryStatement);
		deleteHistoryStatement = null;
	}

	private final SQLRow row = newRowOf(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("FACHASTA", Types.DATE);
		rowType.add("FINALIZADO", Types.BIT);
		rowType.add("TOTAL", Types.DECIMAL);
	}
}
