/*
 * Holds one cash-box summary record unpacked from a positional XArray. The constructor walks the
 * array once in a fixed order and casts each element into a field, so the array's layout must
 * match the order of reads exactly.
 */
package app.sales;

import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

class CashSummary {

	Integer storeCode;
	Integer cashboxCode;
	String cashierName;
	Integer ticketFirst;
	Integer ticketLast;
	Integer invoiceFirst;
	Integer invoiceLast;
	Integer noteCount;
	XDate openDate;
	XDate closeDate;
	XDate reportDate;
	XDate openTime;
	XDate closeTime;
	XDate lastUpdate;
	String storeName;
	String cashboxName;
	boolean opened;
	boolean closed;
	boolean audited;
	boolean hasCardSales;
	boolean hasBankDeposit;
	boolean balanced;
	Boolean flagged;
	XArray rows;

	/**
	 * Reads exactly 24 values. The dates arrive as open date, open time, close date, close time,
	 * report date and last update, which is not the order of the fields. A null for any primitive
	 * boolean field throws NullPointerException on unboxing, while flagged may stay null.
	 */
	CashSummary(XArray summary) {
		final Iterator i = summary.iterator();
		this.storeCode = (Integer)i.next();
		this.cashboxCode = (Integer)i.next();
		this.cashierName = (String)i.next();
		this.ticketFirst = (Integer)i.next();
		this.ticketLast = (Integer)i.next();
		this.invoiceFirst = (Integer)i.next();
		this.invoiceLast = (Integer)i.next();
		this.noteCount = (Integer)i.next();
		this.openDate = XDate.get(i.next());
		this.openTime = XDate.get(i.next());
		this.closeDate = XDate.get(i.next());
		this.closeTime = XDate.get(i.next());
		this.reportDate = XDate.get(i.next());
		this.lastUpdate = XDate.get(i.next());
		this.opened = (Boolean)i.next();
		this.closed = (Boolean)i.next();
		this.audited = (Boolean)i.next();
		this.storeName = (String)i.next();
		this.cashboxName = (String)i.next();
		this.hasCardSales = (Boolean)i.next();
		this.hasBankDeposit = (Boolean)i.next();
		this.flagged = (Boolean)i.next();
		this.rows = (XArray)i.next();
		this.balanced = (Boolean)i.next();
		assert !i.hasNext();
	}

}
