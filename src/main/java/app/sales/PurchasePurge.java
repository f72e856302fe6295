/*
 * Purges purchasing data older than a cutoff date or year, optionally for one supplier only. It
 * covers invoiced delivery notes and supplier invoices with their VAT records, delivery notes
 * still awaiting invoicing, served and pending orders, and offers. run reads the year, supplier id
 * and five flags in fixed order and runs each enabled step between lock() and checkpoint(). Each
 * step selects header rows, reports progress per row and deletes the header's document, line and
 * header rows. Pending delivery notes first take their line amounts off the supplier's PDTFACT
 * balance. Statements and helper tasks are created on first use, shared across steps and released
 * in close.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

public class PurchasePurge extends AbstractPurge {				// depuración de compras

	/**
	 * Null selects every supplier; otherwise each query adds a PROVEEDOR filter, bound ahead of
	 * the date or year.
	 */
	private Integer supplierId;

	/**
	 * Each statement below is prepared the first time it is needed and reused for every row and
	 * step; close sets it back to null so the next use prepares it again.
	 */
	private PreparedStatement deliveryNoteQuery;
	private PreparedStatement deleteDeliveryNote;
	private PreparedStatement deleteDeliveryLine;
	private PreparedStatement deleteDeliveryNoteDoc;

	private PreparedStatement invoiceQuery;
	private PreparedStatement deleteInvoice;

	private PreparedStatement pendingDeliveryQuery;
	private PreparedStatement deliveryLineQuery;

	private PreparedStatement orderQuery;
	private PreparedStatement orderLineQuery;
	private PreparedStatement deleteOrderLine;
	private PreparedStatement deleteOrder;
	private PreparedStatement deleteOrderDoc;

	private PreparedStatement offerQuery;
	private PreparedStatement deleteOffer;
	private PreparedStatement deleteOfferLine;
	private PreparedStatement deleteOfferDoc;

	/**
	 * Helper tasks created on first use and tied to this connection; close releases them.
	 */
	private PurgeVat invoiceTaxTask;
	private BalanceUpdater ledgerTask;
	private PurchaseOrderLine deletionLog;

	@Override public void run(XArray parameters) throws SQLException {

		Iterator<?> iterator = parameters.iterator();
		setYear(((Integer) iterator.next()).intValue());
		supplierId = (Integer) iterator.next();

		// The five flags must follow the year and supplier in exactly this order; with assertions
		// enabled, the assert rejects any extra parameter.
		boolean deleteInvoices = (Boolean) iterator.next();
		boolean deletePendingStock = (Boolean) iterator.next();
		boolean deleteServedOrders = (Boolean) iterator.next();
		boolean deletePendingOrders = (Boolean) iterator.next();
		boolean deleteOffers = (Boolean) iterator.next();

		assert !iterator.hasNext();

		if (deleteInvoices) {
			lock();
			checkCloseOverridden();
			purgeInvoices();
			flushPending();
			checkpoint();
		}
		if (deletePendingStock) {
			lock();
			purgePendingDeliveryLines();
			checkpoint();
		}
		if (deleteServedOrders) {
			lock();
			purgeOrders(true);
			checkpoint();
		}
		if (deletePendingOrders) {
			lock();
			purgeOrders(false);
			checkpoint();
		}
		if (deleteOffers) {
			lock();
			purgeOffers();
			checkpoint();
		}
	}

	// albaranes ya facturados antes de la fecha de corte
	private void checkCloseOverridden() throws SQLException {

		if ((deliveryNoteQuery == null)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT PROVEEDOR,FECHA,NUMERO FROM COMALBARANES ");
			sb.append("ORDER BY ");
			if ((supplierId == null)) {
				sb.append("FACFECHA,PROVEEDOR,FECHA,NUMERO ");
				sb.append("INDEX ");
			} else {
				sb.append("PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO ");
				sb.append("INDEX PROVEEDOR=?,");
			}
			sb.append("FACFECHA>'01-01-1900',FACFECHA<?");
			deliveryNoteQuery = prepareStatement2(sb.toString());
		}
		// With a supplier, the supplier is parameter 1 and the cutoff parameter 2; without one,
		// the cutoff is parameter 1.
		int index = 1;
		if (supplierId != null) {
			deliveryNoteQuery.setObject(index++, supplierId);
		}
		deliveryNoteQuery.setObject(index++, getCutoffDate());

		ResultSet record = deliveryNoteQuery.executeQuery();
		int number = 1;
		while ((record.next())) {
			reportProgress("Depurando albaranes", number++);
			deleteDeliveryNoteLines((Integer) record.getObject("PROVEEDOR"), (XDate) record.getObject("FECHA"), record.getString("NUMERO"));
		}
	}

	private void deleteDeliveryNoteLines(Integer csId, XDate date, String number)
			throws SQLException {

		// The three deletes are prepared together, so testing one of them is enough.
		if ((deleteDeliveryNote == null)) {
			deleteDeliveryNoteDoc = prepareStatement2("DELETE FROM DOCCOMALBARANES WHERE PROVEEDOR=? AND ALBFECHA=? AND NUMERO=?");
			deleteDeliveryLine = prepareStatement2("DELETE FROM COMALBLIN WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
			deleteDeliveryNote = prepareStatement2("DELETE FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
		}
		// Document rows and lines go before the header. Their row counts are not checked, so a
		// note without documents or lines is still removed.
		executeDelete(deleteDeliveryNoteDoc, csId, date, number);
		executeDelete(deleteDeliveryLine, csId, date, number);
		executeDelete(deleteDeliveryNote, csId, date, number);
	}

	private void purgeInvoices() throws SQLException {
		if ((invoiceQuery == null)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT PROVEEDOR,FECHA,NUMERO,");
			sb.append("IVAANYO,IVASERIE,IVANUMERO FROM COMFACTURAS ");
			if ((supplierId == null)) {
				sb.append("ORDER BY FECHA,PROVEEDOR,NUMERO ");
				sb.append("INDEX FECHA<?");
			} else {
				sb.append("ORDER BY PROVEEDOR,FECHA,NUMERO ");
				sb.append("INDEX PROVEEDOR=?,FECHA<?");
			}
			invoiceQuery = prepareStatement2(sb.toString());
		}
		int index = 1;
		if (supplierId != null) {
			invoiceQuery.setObject(index++, supplierId);
		}
		invoiceQuery.setObject(index++, getCutoffDate());
		ResultSet record = invoiceQuery.executeQuery();
		int count = 1;
		// Each invoice carries the key of its VAT record (IVAANYO, IVASERIE, IVANUMERO), which
		// deleteInvoiceTax passes to PurgeVat.purgeSoportado after the invoice row is deleted.
		while ((record.next())) {
			reportProgress("Depurando facturas", count++);
			deleteInvoiceWithTax((Integer) record.getObject("PROVEEDOR"), (XDate) record.getObject("FECHA"), record.getString("NUMERO"),
					(Integer) record.getObject("IVAANYO"), record.getString("IVASERIE"), (Integer) record.getObject("IVANUMERO"));
		}
	}

	private void deleteInvoiceWithTax(Integer csId, XDate date, String number,
			Integer taxYear, String taxSeries, Integer taxNumber) throws SQLException {

		if ((deleteInvoice == null)) {
			deleteInvoice = prepareStatement2("DELETE FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
		}
		executeDelete(deleteInvoice, csId, date, number);
		deleteInvoiceTax(taxYear, taxSeries, taxNumber);
	}

	private void deleteInvoiceTax(Integer taxYear, String taxSeries, Integer taxNumber) throws SQLException {
		// One PurgeVat serves the whole run and is attached to this connection.
		if ((invoiceTaxTask == null)) {
			invoiceTaxTask = new PurgeVat();
			invoiceTaxTask.attach((ConnectionBase) this);
		}
		invoiceTaxTask.purgeSoportado(taxYear, taxSeries, taxNumber);
	}

	private void purgePendingDeliveryLines() throws SQLException {
		if ((this.pendingDeliveryQuery == null)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT PROVEEDOR,FECHA,NUMERO FROM COMALBARANES ");
			sb.append("WHERE FACFECHA=NULL ");
			if ((supplierId == null)) {
				sb.append("ORDER BY FECHA,PROVEEDOR,NUMERO ");
				sb.append("INDEX FECHA<?");
			} else {
				sb.append("ORDER BY PROVEEDOR,FECHA,NUMERO ");
				sb.append("INDEX PROVEEDOR=?,FECHA<?");
			}
			this.pendingDeliveryQuery = prepareStatement2(sb.toString());
		}

		// Reads one note's lines by supplier, date and number, bound in that order to match the
		// INDEX clause.
		if ((deliveryLineQuery == null)) {
			deliveryLineQuery = prepareStatement2("SELECT UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN "
					+ "ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
		}

		int index = 1;
		if ((supplierId != null)) {
			this.pendingDeliveryQuery.setObject(index++, supplierId);
		}
		this.pendingDeliveryQuery.setObject(index++, getCutoffDate());

		ResultSet record = this.pendingDeliveryQuery.executeQuery();
		int counter = 1;
		while ((record.next())) {
			reportProgress("Depurando albaranes pendientes", counter++);

			Integer csId = (Integer) record.getObject("PROVEEDOR");
			XDate date = (XDate) record.getObject("FECHA");
			String number = record.getString("NUMERO");

			int lineIndex = 1;
			deliveryLineQuery.setObject(lineIndex++, csId);
			deliveryLineQuery.setObject(lineIndex++, date);
			deliveryLineQuery.setObject(lineIndex++, number);
			ResultSet line = deliveryLineQuery.executeQuery();
			// Lines are booked before deleteDeliveryNoteLines removes them; afterwards their
			// amounts could no longer be read.
			while ((line.next())) {
				addLedgerEntry(csId, line.getBigDecimal("UNIDADES"), line.getBigDecimal("PRECIO"), line.getBigDecimal("DESCUENTO"));
			}
			deleteDeliveryNoteLines(csId, date, number);
		}
	}

	// resta el importe de la línea del pendiente de facturar del proveedor
	private void addLedgerEntry(Integer csId, BigDecimal quantity,
			BigDecimal amount, BigDecimal discount) throws SQLException {
		// The BalanceUpdater is created once and initialised from this object with copyFrom.
		if ((ledgerTask == null)) {
			ledgerTask = new BalanceUpdater();
			ledgerTask.copyFrom(this);
		}
		// The amount parameter is replaced by the line total that
		// ArticlePricing.applyDiscountTotal computes from units, price and discount. Negating it
		// lowers the balance: a total of 90 is applied as -90.
		amount = ArticlePricing.applyDiscountTotal(quantity, amount, discount);
		ledgerTask.applyAmount("P", csId, "PDTFACT", amount.negate());
	}

	private void purgeOrders(boolean servedState) throws SQLException {

		// The statement is built once and serves both the served and the pending call, because the
		// flag is a bound parameter. The flag is always parameter 1, the supplier parameter 2 when
		// present, and the year last: served with supplier 7 binds true, 7, then the year.
		if ((orderQuery == null)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,SERIE,NUMERO FROM COMPEDIDOS ");
			if ((supplierId == null)) {
				sb.append("WHERE SERVIDO=? ");
				sb.append("ORDER BY ANYO,SERIE,NUMERO ");
				sb.append("INDEX ANYO<?");
			} else {
				sb.append("ORDER BY SERVIDO,PROVEEDOR,ANYO,SERIE,NUMERO ");
				sb.append("INDEX SERVIDO=?,PROVEEDOR=?,ANYO<?");
			}
			orderQuery = prepareStatement2(sb.toString());
		}
		if ((orderLineQuery == null)) {
			// Lines of one order are read in descending key order, highest LINEA first.
			orderLineQuery = prepareStatement2("SELECT LINEA,SERVIDO FROM COMPEDLIN "
					+ "ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
		}

		int index = 1;
		orderQuery.setObject(index++, Boolean.valueOf(servedState));
		if ((supplierId != null)) {
			orderQuery.setObject(index++, supplierId);
		}
		orderQuery.setObject(index++, getYear());

		ResultSet record = orderQuery.executeQuery();
		int number = 1;
		String string = servedState ? "servidos" : "pendientes";
		String title = "Depurando pedidos " + string;
		while ((record.next())) {
			reportProgress(title, number++);

			// Despite their names, these three variables hold the order key ANYO, SERIE, NUMERO.
			Integer taxYear = (Integer) record.getObject("ANYO");
			String taxSeries = record.getString("SERIE");
			Integer taxNumber = (Integer) record.getObject("NUMERO");

			int lineIndex = 1;
			orderLineQuery.setObject(lineIndex++, taxYear);
			orderLineQuery.setObject(lineIndex++, taxSeries);
			orderLineQuery.setObject(lineIndex++, taxNumber);
			ResultSet line = orderLineQuery.executeQuery();
			while ((line.next())) {
				Integer lineNumber = (Integer) line.getObject("LINEA");
				// Each line is handled by its own SERVIDO flag, which can differ from the flag the
				// order was selected by.
				boolean lineServed = line.getBoolean("SERVIDO");
				deleteOrderLineOrRecord(taxYear, taxSeries, taxNumber, lineNumber, lineServed);
			}
			// The header is deleted only after all of its lines have been handled.
			deleteOrderWithDocs(taxYear, taxSeries, taxNumber);
		}
	}

	private void deleteOrderLineOrRecord(Integer taxYear, String taxSeries, Integer number,
			Integer lineNumber, boolean servedState) throws SQLException {
		// Served lines are deleted directly, and a delete that removes no row raises SQLException.
		// Unserved lines go through PurchaseOrderLine: fetchLines on COMPEDLIN, seek to the line
		// key, then prepareDelete.
		if (servedState) {
			if ((deleteOrderLine == null)) {
				deleteOrderLine = prepareStatement2("DELETE FROM COMPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
			}
			if ((executeDelete(deleteOrderLine, taxYear, taxSeries, number, lineNumber) == 0)) {
				throw new SQLException();
			}
		} else {
			// The PurchaseOrderLine helper is created once and attached to this object.
			if ((deletionLog == null)) {
				deletionLog = new PurchaseOrderLine();
				deletionLog.attach(this);
			}
			deletionLog.fetchLines("COMPEDLIN");
			deletionLog.seek(taxYear, taxSeries, number, lineNumber);
			deletionLog.prepareDelete();
		}
	}

	private void deleteOrderWithDocs(Integer taxYear, String taxSeries,
			Integer number) throws SQLException {
		// Both deletes are built together by prepareDeleteByKey, so checking deleteOrder covers
		// deleteOrderDoc.
		if ((deleteOrder == null)) {
			deleteOrder = prepareDeleteByKey("COMPEDIDOS");
			deleteOrderDoc = prepareDeleteByKey("DOCCOMPEDIDOS");
		}
		// An order without documents is accepted, but a header delete that removes no row aborts
		// with SQLException.
		executeDelete(deleteOrderDoc, taxYear, taxSeries, number);
		if ((executeDelete(deleteOrder, taxYear, taxSeries, number) == 0)) {
			throw new SQLException();
		}
	}

	private void purgeOffers() throws SQLException {
		if ((offerQuery == null)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,NUMERO FROM COMOFERTAS ");
			if ((supplierId == null)) {
				sb.append("ORDER BY ANYO,NUMERO INDEX ANYO<?");
			} else {
				sb.append("ORDER BY PROVEEDOR,FECHA,ANYO,NUMERO ");
				sb.append("INDEX PROVEEDOR=?,FECHA<?");
			}
			offerQuery = prepareStatement2(sb.toString());
		}

		// Without a supplier, offers are chosen by ANYO before the run's year; with one, by
		// supplier and by FECHA before the cutoff date, bound as parameters 1 and 2.
		if ((supplierId == null)) {
			offerQuery.setObject(1, getYear());
		} else {
			offerQuery.setObject(1, supplierId);
			offerQuery.setObject(2, getCutoffDate());
		}

		ResultSet record = offerQuery.executeQuery();
		int number = 1;
		while ((record.next())) {
			reportProgress("Depurando ofertas", number++);
			deleteOfferWithDocs((Integer) record.getObject("ANYO"), (Integer) record.getObject("NUMERO"));
		}
	}

	private void deleteOfferWithDocs(Integer taxYear, Integer number) throws SQLException {
		if ((deleteOffer == null)) {
			deleteOfferDoc = prepareStatement2("DELETE FROM DOCCOMOFERTAS WHERE ANYO=? AND NUMERO=?");
			deleteOfferLine = prepareStatement2("DELETE FROM COMOFERLIN WHERE ANYO=? AND NUMERO=?");
			deleteOffer = prepareStatement2("DELETE FROM COMOFERTAS WHERE ANYO=? AND NUMERO=?");
		}
		// Documents, then lines, then the header. Row counts are not checked, so offers lacking
		// documents or lines are still removed.
		executeDelete(deleteOfferDoc, taxYear, number);
		executeDelete(deleteOfferLine, taxYear, number);
		executeDelete(deleteOffer, taxYear, number);
	}

	@Override public void close() throws SQLException {

		// The base class is closed first. Each statement is then closed and set to null so the
		// lazy checks prepare it again on the next run.
		super.close();

		closeResource(deliveryNoteQuery);
		deliveryNoteQuery = null;
		closeResource(deleteDeliveryNote);
		deleteDeliveryNote = null;
		closeResource(deleteDeliveryLine);
		deleteDeliveryLine = null;

		closeResource(invoiceQuery);
		invoiceQuery = null;
		closeResource(deleteInvoice);
		deleteInvoice = null;

		closeResource(pendingDeliveryQuery);
		pendingDeliveryQuery = null;
		closeResource(deliveryLineQuery);
		deliveryLineQuery = null;

		closeResource(orderQuery);
		orderQuery = null;
		closeResource(orderLineQuery);
		orderLineQuery = null;
		closeResource(deleteOrderLine);
		deleteOrderLine = null;
		closeResource(deleteOrder);
		deleteOrder = null;

		closeResource(offerQuery);
		offerQuery = null;
		closeResource(deleteOffer);
		deleteOffer = null;
		closeResource(deleteOfferLine);
		deleteOfferLine = null;

		closeResource(deleteDeliveryNoteDoc);
		deleteDeliveryNoteDoc = null;
		closeResource(deleteOrderDoc);
		deleteOrderDoc = null;
		closeResource(deleteOfferDoc);
		deleteOfferDoc = null;

		closeResource((AutoCloseable) invoiceTaxTask);
		closeResource((AutoCloseable) ledgerTask);
		closeResource((AutoCloseable) deletionLog);
	}
}
