/*
 * Computes what a customer still owes on pending tickets of TIPO 'N', as the sum of TOTAL minus
 * ENTREGADO over each ticket. A single prepared statement is cached in one of two forms: a plain
 * read used by run, and an EXCLUSIVE select that also returns the ticket keys, used by
 * getPendingTotal and queryPending. Asking for the other form closes the statement and rebuilds
 * it. run stores the sum in a one-column row, which nextRow returns once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class PendingBalance extends TypedConnection {

	/**
	 * mode remembers which form queryStatement was built for, and close clears the statement so
	 * the next block rebuilds it in the requested form. Both forms return TOTAL and ENTREGADO, the
	 * only columns netAmount reads.
	 */
	private ResultSet executePending(Integer customer, boolean select) 
			throws SQLException {
		
		if (queryStatement != null && mode != select)
			close();
		if (queryStatement == null) {
			StringBuilder buf = new StringBuilder();
			buf.append("SELECT ");
			if (select)
				buf.append("EXCLUSIVE ");
			buf.append("TOTAL,ENTREGADO");
			if (select)
				buf.append(",CODIGO,ALMACEN,CAJA,NUMERO");
			buf.append(" FROM TICKETS");
			buf.append(" ORDER BY PENDIENTE,TIPO,CLIENTE,CODIGO");
			buf.append(" INDEX PENDIENTE=TRUE,TIPO='N',CLIENTE=?");
			queryStatement = prepareStatement2(buf.toString());
			mode = select;
		}
		
		queryStatement.setObject(1, customer);
		return queryStatement.executeQuery();
	}

	/**
	 * A null ENTREGADO counts as nothing paid. For example, TOTAL 120 with ENTREGADO 45 gives 75.
	 */
	public static BigDecimal netAmount(ResultSet rsTicket) throws SQLException {
		BigDecimal total = rsTicket.getBigDecimal("TOTAL");
		BigDecimal paid = rsTicket.getBigDecimal("ENTREGADO");
		if (paid != null)
			total = total.subtract(paid);
		return total;
	}
	
	@Override
	public void run(XArray params) throws SQLException {
		assert params.size() == 1;
		Integer customer = (Integer)params.get(0);
		row.set("PENDIENTE", sumPending(customer, false));
		pendingReady = true;
	}
	
	public BigDecimal getPendingTotal(Integer customer) throws SQLException {
		return sumPending(customer, true);
	}

	/**
	 * The sum starts at zero, so a customer with no pending tickets yields 0.
	 */
	private BigDecimal sumPending(Integer customer, boolean select) throws SQLException {
		ResultSet rsTicket = executePending(customer, select);
		BigDecimal total = Numbers.ZERO;
		while (rsTicket.next())
			total = total.add(netAmount(rsTicket));
		return total;
	}
	
	public ResultSet queryPending(Integer customer) throws SQLException {
		return executePending(customer, true);
	}

	/**
	 * Hands out the row once after each run, then null until run is called again.
	 */
	@Override
	public SQLRow nextRow() {
		boolean result = pendingReady;
		pendingReady = false;
		return result ? row : null; 
	}

	@Override
	public void close() throws SQLException {
		closeResource(queryStatement);
		queryStatement = null;
	}
	
	private PreparedStatement queryStatement;
	private boolean mode;
	private boolean pendingReady;
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("PENDIENTE", Types.DECIMAL);
	}
}
