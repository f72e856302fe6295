/*
 * Produces a daily cash report for one store, cash box and date as a stream of rows through
 * nextRow. run stores that key, closes any earlier state and opens only the detail queries its
 * flags select. nextRow first emits a header row built from the closing record and the
 * CashRegisterSummary totals, then cash-box movements, collections, tickets, invoices, credit
 * notes and delivery notes, in that order. All rows are written into one shared SQLRow, and close
 * resets every query so the next run starts over.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DailyCashReport extends TypedConnection {

	/*DOCS--------------------------------------------------------*
	 * PRIVATE FIELDS                                             *
	 *------------------------------------------------------------*/

	private PreparedStatement headerStatement;
	/**
	 * Each detail query is null until run opens it, and a null query makes its next method report
	 * no rows, so a section whose flag is false is skipped.
	 */
	private SQLQuery cashboxQuery;
	private SQLQuery collectionQuery;
	private SQLQuery ticketQuery;
	private SQLQuery invoiceQuery;
	private SQLQuery creditNoteQuery;
	private SQLQuery deliveryNoteQuery;

	private CashRegisterSummary salesSummary;

	private Integer storeCode;
	private Integer cashboxCode;

	private XDate reportDate;

	/**
	 * The single row handed out by every nextRow call; it is cleared and refilled each time, so a
	 * caller must read its values before asking for the next row. The static rowType is
	 * initialised when the class loads, before any instance exists, so it is ready here.
	 */
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static {
		// One column layout serves every kind of row: header columns (store, cash box, date,
		// change, takings, document counts and ranges) come first, then detail columns that each
		// section fills only in part, leaving the rest null.
		rowType.add("ALMACEN", Types.CHAR);
		rowType.add("CAJA", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
		rowType.add("CAMBIOINI", Types.DECIMAL);
		rowType.add("COBROSEFECTIVO", Types.DECIMAL);
		rowType.add("COBROSTARJETA", Types.DECIMAL);
		rowType.add("PAGOSEFECTIVO", Types.DECIMAL);
		rowType.add("RETIRADO", Types.DECIMAL);
		rowType.add("BANCO", Types.CHAR);
		rowType.add("CAMBIOFIN", Types.DECIMAL);
		rowType.add("TICKETNUM", Types.INTEGER);
		rowType.add("TICKETINI", Types.INTEGER);
		rowType.add("TICKETFIN", Types.INTEGER);
		rowType.add("TICKETTOT", Types.DECIMAL);
		rowType.add("FACTURANUM", Types.INTEGER);
		rowType.add("FACTURAINI", Types.INTEGER);
		rowType.add("FACTURAFIN", Types.INTEGER);
		rowType.add("FACTURATOT", Types.DECIMAL);
		rowType.add("NOTANUM", Types.INTEGER);
		rowType.add("NOTATOT", Types.DECIMAL);
		rowType.add("ALBNUM", Types.INTEGER);
		rowType.add("ALBTOT", Types.DECIMAL);
		rowType.add("CAJASCPV", Types.CHAR);
		rowType.add("CAJASCOB", Types.CHAR);
		rowType.add("SUJETO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("COBRO", Types.DECIMAL);
		rowType.add("PAGO", Types.DECIMAL);
		rowType.add("EFECTIVO", Types.DECIMAL);
		rowType.add("TARJETA", Types.DECIMAL);
		rowType.add("TICKET", Types.INTEGER);
		rowType.add("FACTURA", Types.INTEGER);
		rowType.add("NOTA", Types.INTEGER);
		rowType.add("ALBARAN", Types.CHAR);
		rowType.add("HORA", Types.TIME);
		rowType.add("VENDEDOR", Types.INTEGER);
		rowType.add("V.NOMBRE", Types.CHAR);
		rowType.add("TOTAL", Types.DECIMAL);
		rowType.add("PENDIENTE", Types.DECIMAL);
	}

	@Override
	public void run(XArray params) throws SQLException {
		// params holds, in order, store code, cash box code, report date and six Booleans enabling
		// cash-box movements, collections, tickets, invoices, credit notes and delivery notes; a
		// null flag throws on unboxing.
		final Iterator i = params.iterator();
		this.storeCode = (Integer)i.next();
		this.cashboxCode = (Integer)i.next();
		this.reportDate = XDate.get(i.next());
		// Closing here releases queries from an earlier run and resets headerStatement to null,
		// which lets the open methods pass their null assertions and makes the next nextRow load
		// the header again.
		close();
		if (((Boolean)i.next()).booleanValue()) {
			openCashboxMovements();
		}
		if (((Boolean)i.next()).booleanValue()) {
			openCollections();
		}
		if (((Boolean)i.next()).booleanValue()) {
			openTickets();
		}
		if (((Boolean)i.next()).booleanValue()) {
			openInvoices();
		}
		if (((Boolean)i.next()).booleanValue()) {
			openCreditNotes();
		}
		if (((Boolean)i.next()).booleanValue()) {
			openDeliveryNotes();
		}
		assert !i.hasNext();
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE METHODS                                            *
	 *------------------------------------------------------------*/

	private boolean loadHeader() throws SQLException {
		// Runs once per run: nextRow only calls this while headerStatement is null, and the
		// statement stays open afterwards, so even a false result is not retried.
		assert headerStatement == null;
		headerStatement = prepareStatement2(
			"SELECT A.NOMBRE,C.NOMBRE,CAMBIOFIN,RETIRADO,BANCO,B.NOMBREF FROM " +
			"CAJASPVH,ALMACENES A,CAJASPV C,CONTACTOS B WHERE ALMACEN=? AND " +
			"NUMERO=? AND FECHA=? AND ALMACEN=A.CODIGO AND ALMACEN=C.ALMACEN " +
			"AND NUMERO=C.NUMERO AND 'B'*=B.TIPO AND BANCO*=B.CODIGO");
		int num = 1;
		headerStatement.setObject(num++, storeCode);
		headerStatement.setObject(num++, cashboxCode);
		headerStatement.setObject(num++, reportDate);
		final ResultSet res = headerStatement.executeQuery();
		// No closing record for this store, cash box and date: no header row is produced, and
		// nextRow goes straight to the detail sections.
		if (!res.next()) {
			return false;
		}
		// Store and cash box are shown as code and name, for example store 3 named Centro gives "3
		// : Centro".
		row.set("ALMACEN", storeCode +
			" : " + res.getObject("A.NOMBRE"));
		row.set("CAJA", cashboxCode +
			" : " + res.getObject("C.NOMBRE"));
		row.set("FECHA", reportDate);
		row.set("CAMBIOFIN", res);
		row.set("RETIRADO", res);
		// The bank is optional; when it is null the BANCO column keeps the null left by setNulls
		// instead of showing "null : null".
		final Object bank = res.getObject("BANCO");
		if (bank != null) {
			row.set("BANCO", bank +
				" : " + res.getObject("B.NOMBREF"));
		}
		loadSummary();
		return true;
	}

	private void loadSummary() throws SQLException {
		// Built once and then reused; copyFrom(this) is done only at creation.
		if (salesSummary == null) {
			(salesSummary = new CashRegisterSummary()).copyFrom(this);
		}
		salesSummary.compute(storeCode, cashboxCode, reportDate);
		// Only the first summary row is read; its opening change, cash and card takings, cash
		// payments and the count, first, last and total of each document kind complete the header.
		final SQLRow r = salesSummary.nextRow();
		row.set("CAMBIOINI", r);
		row.set("COBROSEFECTIVO", r);
		row.set("COBROSTARJETA", r);
		row.set("PAGOSEFECTIVO", r);
		row.set("TICKETNUM", r);
		row.set("TICKETINI", r);
		row.set("TICKETFIN", r);
		row.set("TICKETTOT", r);
		row.set("FACTURANUM", r);
		row.set("FACTURAINI", r);
		row.set("FACTURAFIN", r);
		row.set("FACTURATOT", r);
		row.set("NOTANUM", r);
		row.set("NOTATOT", r);
		row.set("ALBNUM", r);
		row.set("ALBTOT", r);
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE/SUBCLASS: collections                              *
	 *------------------------------------------------------------*/

	private void openCashboxMovements() {
		// Each open method asserts its query is null, so it must follow close; opening a section
		// twice without close trips the assertion.
		assert cashboxQuery == null;
		cashboxQuery = newQuery(
			"SELECT CONCOD,X.NOMBREF,OBSERV,TIPO,IMPORTE FROM CAJASCPV," +
			"CONTACTOS X WHERE CONTIP*=X.TIPO AND CONCOD*=X.CODIGO " +
			"ORDER BY ALMACEN,NUMERO,FECHA INDEX ALMACEN=?,NUMERO=?,FECHA=?");
		int num = 1;
		cashboxQuery.set(num++, storeCode);
		cashboxQuery.set(num++, cashboxCode);
		cashboxQuery.set(num++, reportDate);
		cashboxQuery.run();
	}

	private boolean nextCashboxMovement() {
		if (cashboxQuery == null || !cashboxQuery.hasNext()) {
			return false;
		}
		row.set("CAJASCPV", cashboxQuery, "OBSERV");
		row.set("SUJETO", cashboxQuery, "CONCOD");
		row.set("NOMBRE", cashboxQuery, "X.NOMBREF");
		final String tipo = cashboxQuery.getString("TIPO");
		// TIPO decides which column gets the amount: C fills COBRO, P fills PAGO, and any other
		// value throws AssertionError even with assertions disabled.
		if (tipo.equals("C")) {
			row.set("COBRO", cashboxQuery, "IMPORTE");
		} else if (tipo.equals("P")) {
			row.set("PAGO", cashboxQuery, "IMPORTE");
		} else throw new AssertionError();
		cashboxQuery.next();
		return true;
	}

	private void openCollections() {
		assert collectionQuery == null;
		collectionQuery = newQuery(
			"SELECT C.DOCUMENTO,C.CLIENTE,X.NOMBREF,BANTARJETA,C.IMPORTE FROM " +
			"CAJASCOB,COBROS C,CONTACTOS X WHERE COBRO=C.CODIGO AND " +
			"'C'=X.TIPO AND C.CLIENTE=X.CODIGO " +
			"ORDER BY ALMACEN,NUMERO,FECHA INDEX ALMACEN=?,NUMERO=?,FECHA=?");
		int num = 1;
		collectionQuery.set(num++, storeCode);
		collectionQuery.set(num++, cashboxCode);
		collectionQuery.set(num++, reportDate);
		collectionQuery.run();
	}

	private boolean nextCollection() {
		if (collectionQuery == null || !collectionQuery.hasNext()) {
			return false;
		}
		row.set("CAJASCOB", collectionQuery, "C.DOCUMENTO");
		row.set("SUJETO", collectionQuery, "C.CLIENTE");
		row.set("NOMBRE", collectionQuery, "X.NOMBREF");
		// A collection with no card bank counts as cash; otherwise the whole amount goes to card.
		if (collectionQuery.get("BANTARJETA") == null) {
			row.set("EFECTIVO", collectionQuery, "C.IMPORTE");
		} else {
			row.set("TARJETA", collectionQuery, "C.IMPORTE");
		}
		collectionQuery.next();
		return true;
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE/SUBCLASS: tickets                                  *
	 *------------------------------------------------------------*/

	private String buildTicketSql() {
		// Shared by tickets, invoices and credit notes; the four placeholders follow the INDEX
		// order of date, store, cash box and document type, so callers must bind them in that
		// order.
		final StringBuilder buf = new StringBuilder();
		buf.append("SELECT NUMERO,HORA,CLIENTE,X.NOMBREF,");
		buf.append("VENDEDOR,V.NOMBREF,BANTARJETA,TOTAL,ENTREGADO ");
		buf.append("FROM TICKETS,CONTACTOS X,CONTACTOS V ");
		buf.append("WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO ");
		buf.append("AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO ");
		buf.append("ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO ");
		buf.append("INDEX FECHA=?,ALMACEN=?,CAJA=?,TIPO=?");
		return buf.toString();
	}

	private void openTickets() {
		assert ticketQuery == null;
		ticketQuery = newQuery(buildTicketSql());
		int num = 1;
		ticketQuery.set(num++, reportDate);
		ticketQuery.set(num++, storeCode);
		ticketQuery.set(num++, cashboxCode);
		// 'T' selects tickets; invoices and credit notes reuse the same SQL with 'F' and 'N'.
		ticketQuery.set(num++, 'T');
		ticketQuery.run();
	}

	private boolean nextTicket() {
		if (ticketQuery == null || !ticketQuery.hasNext()) {
			return false;
		}
		row.set("TICKET", ticketQuery, "NUMERO");
		row.set("HORA", ticketQuery);
		row.set("SUJETO", ticketQuery, "CLIENTE");
		row.set("NOMBRE", ticketQuery, "X.NOMBREF");
		row.set("VENDEDOR", ticketQuery);
		row.set("V.NOMBRE", ticketQuery, "V.NOMBREF");
		if (ticketQuery.get("BANTARJETA") == null) {
			row.set("EFECTIVO", ticketQuery, "TOTAL");
		} else {
			final BigDecimal total = ticketQuery.getBigDecimal("TOTAL");
			final BigDecimal entregado = ticketQuery.getBigDecimal("ENTREGADO");
			// A card ticket with a nonzero amount handed over is split: TOTAL 50 and ENTREGADO 20
			// give EFECTIVO 20 and TARJETA 30. A null or zero ENTREGADO puts the whole total on
			// card.
			if (entregado != null && entregado.signum() != 0) {
				row.set("EFECTIVO", entregado);
				row.set("TARJETA", total.subtract(entregado));
			} else {
				row.set("TARJETA", total);
			}
		}
		ticketQuery.next();
		return true;
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE/SUBCLASS: invoices                                 *
	 *------------------------------------------------------------*/

	private void openInvoices() {
		assert invoiceQuery == null;
		invoiceQuery = newQuery(buildTicketSql());
		int num = 1;
		invoiceQuery.set(num++, reportDate);
		invoiceQuery.set(num++, storeCode);
		invoiceQuery.set(num++, cashboxCode);
		invoiceQuery.set(num++, 'F');
		invoiceQuery.run();
	}

	private boolean nextInvoice() {
		if (invoiceQuery == null || !invoiceQuery.hasNext()) {
			return false;
		}
		row.set("FACTURA", invoiceQuery, "NUMERO");
		row.set("HORA", invoiceQuery);
		row.set("SUJETO", invoiceQuery, "CLIENTE");
		row.set("NOMBRE", invoiceQuery, "X.NOMBREF");
		row.set("VENDEDOR", invoiceQuery);
		row.set("V.NOMBRE", invoiceQuery, "V.NOMBREF");
		// Unlike tickets, invoices are never split: the whole total goes to either cash or card.
		if (invoiceQuery.get("BANTARJETA") == null) {
			row.set("EFECTIVO", invoiceQuery, "TOTAL");
		} else {
			row.set("TARJETA", invoiceQuery, "TOTAL");
		}
		invoiceQuery.next();
		return true;
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE/SUBCLASS: creditNotes                              *
	 *------------------------------------------------------------*/

	private void openCreditNotes() {
		assert creditNoteQuery == null;
		creditNoteQuery = newQuery(buildTicketSql());
		int num = 1;
		creditNoteQuery.set(num++, reportDate);
		creditNoteQuery.set(num++, storeCode);
		creditNoteQuery.set(num++, cashboxCode);
		creditNoteQuery.set(num++, 'N');
		creditNoteQuery.run();
	}

	private boolean nextCreditNote() {
		if (creditNoteQuery == null || !creditNoteQuery.hasNext()) {
			return false;
		}
		final BigDecimal total = creditNoteQuery.getBigDecimal("TOTAL");
		final BigDecimal entregado = creditNoteQuery.getBigDecimal("ENTREGADO");
		// PENDIENTE is what remains after the amount handed over, for example TOTAL 40 and
		// ENTREGADO 15 give 25; a null ENTREGADO leaves the full total pending.
		BigDecimal pendiente = total;
		if (entregado != null) {
			pendiente = total.subtract(entregado);
		}
		row.set("NOTA", creditNoteQuery, "NUMERO");
		row.set("SUJETO", creditNoteQuery, "CLIENTE");
		row.set("NOMBRE", creditNoteQuery, "X.NOMBREF");
		row.set("VENDEDOR", creditNoteQuery);
		row.set("V.NOMBRE", creditNoteQuery, "V.NOMBREF");
		row.set("TOTAL", total);
		row.set("PENDIENTE", pendiente);
		creditNoteQuery.next();
		return true;
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE/SUBCLASS: deliveryNotes                            *
	 *------------------------------------------------------------*/

	private void openDeliveryNotes() {
		assert deliveryNoteQuery == null;
		deliveryNoteQuery = newQuery(
			"SELECT ALBANYO,ALBSERIE,ALBNUMERO,A.CLIENTE,X.NOMBREF,VENDEDOR," +
			"V.NOMBREF,A.TOTALBARAN FROM CAJASALB,VENALBARANES A,CONTACTOS X," +
			"CONTACTOS V WHERE ALBANYO=A.ANYO AND ALBSERIE=A.SERIE AND " +
			"ALBNUMERO=A.NUMERO AND 'C'=X.TIPO AND A.CLIENTE=X.CODIGO AND " +
			"'R'=V.TIPO AND VENDEDOR=V.CODIGO ORDER BY ALMACEN,NUMERO,FECHA INDEX " +
			"ALMACEN=?,NUMERO=?,FECHA=?");
		int num = 1;
		deliveryNoteQuery.set(num++, storeCode);
		deliveryNoteQuery.set(num++, cashboxCode);
		deliveryNoteQuery.set(num++, reportDate);
		deliveryNoteQuery.run();
	}

	private boolean nextDeliveryNote() {
		if (deliveryNoteQuery == null ||
			!deliveryNoteQuery.hasNext()) {
			return false;
		}
		final Object anyo = deliveryNoteQuery.get("ALBANYO");
		final Object serie = deliveryNoteQuery.get("ALBSERIE");
		final Object numero = deliveryNoteQuery.get("ALBNUMERO");
		// The delivery note key is shown as its year, series and number joined with dots.
		row.set("ALBARAN", anyo + "." + serie + "." + numero);
		row.set("SUJETO", deliveryNoteQuery, "A.CLIENTE");
		row.set("NOMBRE", deliveryNoteQuery, "X.NOMBREF");
		row.set("VENDEDOR", deliveryNoteQuery);
		row.set("V.NOMBRE", deliveryNoteQuery, "V.NOMBREF");
		row.set("TOTAL", deliveryNoteQuery, "A.TOTALBARAN");
		deliveryNoteQuery.next();
		return true;
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// Clearing first matters because each section fills a different subset of columns; without
		// it, values from the previous row would leak into this one.
		row.setNulls();
		// The first call, with headerStatement null, loads and returns the header. Later calls, or
		// a call that finds no header, try the sections in order, and the first with a row fills
		// it, so each section is used up before the next begins. Null means every section is done.
		if (headerStatement != null || !loadHeader()) {
			if (!nextCashboxMovement()) {
				if (!nextCollection()) {
					if (!nextTicket()) {
						if (!nextInvoice()) {
							if (!nextCreditNote()) {
								if (!nextDeliveryNote()) {
									return null;
								}
							}
						}
					}
				}
			}
		}
		return row;
	}

	@Override
	public void close() throws SQLException {
		// Every reference is reset to null after release so the open methods' assertions hold and
		// nextRow treats closed sections as empty.
		closeResource(headerStatement);
		headerStatement = null;
		closeResource(cashboxQuery);
		cashboxQuery = null;
		closeResource(collectionQuery);
		collectionQuery = null;
		closeResource(ticketQuery);
		ticketQuery = null;
		closeResource(invoiceQuery);
		invoiceQuery = null;
		closeResource(creditNoteQuery);
		creditNoteQuery = null;
		closeResource(deliveryNoteQuery);
		deliveryNoteQuery = null;
		closeResource(salesSummary);
	}

}

// End of class DailyCashReport
