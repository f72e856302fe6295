/*
 * Applies one incoming payment to a customer's pending tickets. It first checks that the payment
 * does not exceed the customer's pending total. It then walks the pending tickets from
 * PendingBalance in query order, covering each ticket's outstanding balance in full until the
 * payment runs out, and hands each portion to ReceiptWriter. The rows ReceiptWriter returns are
 * queued, and nextRow hands them out one per call.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

public class PaymentAllocator extends TypedConnection {

	/**
	 * Expects exactly nine values, in order: customer, series, year, date, number, amount, type,
	 * concept and bank reference. allocate itself takes customer after number.
	 */
	@Override
	public void run(XArray params) throws SQLException {
		Iterator<?> it = params.iterator();
		Integer customer = (Integer)it.next();
		Integer series = (Integer)it.next();
		Integer year = (Integer)it.next();
		XDate date = XDate.get(it.next());
		Integer number = (Integer)it.next();
		BigDecimal amount = (BigDecimal)it.next();
		Integer type = (Integer)it.next();
		String concept = (String)it.next();
		String bankref = (String)it.next();
		assert !it.hasNext();
		
		allocate(series, year, date, number, customer, 
			amount, type, concept, bankref);
	}

	private void allocate(Integer series, Integer year, XDate date, 
			Integer number, Integer customer, BigDecimal amount, Integer type, 
			String concept, String bankref) throws SQLException {

		// The PendingBalance helper is created on first use and initialised from this object
		// through copyFrom.
		if (pending == null) {
			pending = new PendingBalance();
			pending.copyFrom(this);
		}
		
		ResultSet rs;
		BigDecimal total = pending.getPendingTotal(customer);
		// A payment larger than what is owed is rejected before any receipt is written.
		if (amount.compareTo(total) > 0)
			throw new SQLException("El importe a cobrar " + amount
					+ " supera al importe pendiente " + total);
		
		// Uses the same EXCLUSIVE form as getPendingTotal, so PendingBalance reuses its prepared
		// statement instead of rebuilding it.
		rs = pending.queryPending(customer); 
		// Example: pending balances of 50 and 80 with a payment of 100 give parts of 50 and 50,
		// leaving the second ticket 30 short. The loop stops once the remaining payment reaches
		// zero.
		while (rs.next() && amount.signum() > 0) {
			total = PendingBalance.netAmount(rs);
			BigDecimal part = total;
			if (part.compareTo(amount) > 0)
				part = amount;
			recordReceipt(rs, series, year, date, number, customer, total,
				part, type, concept, bankref);
			amount = amount.subtract(part);
		}
		assert amount.signum() == 0;
	}

	/**
	 * Builds the writer's 14-value input in a fixed order, taking CODIGO, ALMACEN, CAJA and NUMERO
	 * from the current pending row. total is the ticket's full outstanding amount and amount is
	 * the part applied. The row list is reused and cleared for each receipt, and the first call
	 * also adopts the writer's row type as this object's own.
	 */
	private void recordReceipt(ResultSet rsTicket, Integer series, Integer year, XDate date, 
			Integer number, Integer customer, BigDecimal total, BigDecimal amount, 
			Integer type, String concept, String bankref) throws SQLException {
		
		if (writeReceipt == null) {
			writeReceipt = new ReceiptWriter();
			writeReceipt.copyFrom(this);
			setRowType(writeReceipt.getRowType());
		}
		
		row.clear();
		row.add(series); row.add(year); row.add(date); row.add(number);
		row.add(customer); row.add(rsTicket.getObject("CODIGO"));
		row.add(rsTicket.getObject("ALMACEN")); 
		row.add(rsTicket.getObject("CAJA"));
		row.add(rsTicket.getObject("NUMERO")); 
		row.add(total); row.add(amount); row.add(type);
		row.add(concept); row.add(bankref); 
		writeReceipt.run(row);
		result.add(new SQLRow(writeReceipt.nextRow()));
	}

	/**
	 * Returns queued receipt rows from the front, then null once all have been taken.
	 */
	@Override
	public SQLRow nextRow() {
		return result.isEmpty() ? null : (SQLRow) result.removeFirst();
	}

	@Override
	public void close() throws SQLException {
		closeResource(pending);
		closeResource(writeReceipt);
	}

	private PendingBalance pending;
	private ReceiptWriter writeReceipt;
	private XArray row = new XArray();
	private final RingDeque result = new RingDeque();
}
