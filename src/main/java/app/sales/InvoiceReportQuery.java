/*
 * Builds a sales invoice report with one row per invoice, optionally followed by one row per
 * delivery note of that invoice. run reads the filter parameters and runs an invoice query that
 * joins tax totals, client contact, payment method and the IVANUL table. When delivery notes are
 * requested, it also prepares a delivery note query. Each nextRow call that emits an invoice
 * stores that invoice's exchange rate and reruns the delivery note query with the invoice's keys.
 * The calls after it drain those notes, converted with the same rate, before the next invoice is
 * read.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class InvoiceReportQuery extends TypedConnection {

	/**
	 * Filter and ordering parameters, set only by run and read while the two queries are built.
	 */
	private XDate fromDate, toDate;
	private Integer clientId, paymentMethodId;
	private boolean withDeliveryNotes;
	private String orderBy;
	private Boolean taxTypeFlag;
	private XArray taxTypes;
	private boolean seriesExcluded;
	private XArray series;

	private SQLQuery invoiceQuery, deliveryNoteQuery;
	/**
	 * Exchange rate of the invoice most recently emitted by nextRow; delivery notes that follow it
	 * are converted with this same rate.
	 */
	private BigDecimal exchangeRate;
	/**
	 * One row object is reused and returned by every nextRow call, so its values change on the
	 * next call.
	 */
	private final SQLRow row = newRowOf(rowType);

	/**
	 * Invoice columns come first, then delivery note columns; each emitted row fills only one of
	 * the two groups.
	 */
	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("FACTURA", Types.CHAR);
		rowType.add("FACFECHA", Types.DATE);
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("FORMAPAGO", Types.CHAR);
		rowType.add("BASE", Types.DECIMAL);
		rowType.add("IMPUESTOS", Types.DECIMAL);
		rowType.add("TOTAL", Types.DECIMAL);
		rowType.add("IVANUL", Types.BIT);
		rowType.add("ALBARAN", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
		rowType.add("REFERENCIA", Types.CHAR);
		rowType.add("PORTES", Types.DECIMAL);
		rowType.add("EMBALAJES", Types.DECIMAL);
		rowType.add("TOTALBARAN", Types.DECIMAL);
	}

	@Override
	public void run(XArray in) throws SQLException {
		// Parameters are positional: from date, to date, client, payment method, delivery notes
		// flag, order clause, tax type flag, tax types, series excluded flag, series; a null for
		// either unboxed Boolean flag throws NullPointerException.
		Iterator<Object> ii = in.iterator();
		fromDate = XDate.get(ii.next());
		toDate = XDate.get(ii.next());
		clientId = (Integer) ii.next();
		paymentMethodId = (Integer) ii.next();
		withDeliveryNotes = (Boolean) ii.next();
		orderBy = (String) ii.next();
		taxTypeFlag = (Boolean) ii.next();
		taxTypes = (XArray) ii.next();
		seriesExcluded = (Boolean) ii.next();
		series = (XArray) ii.next();
		if (ii.hasNext())
			throw new SQLException();

		// Closing first releases the queries of any earlier run, so the same object can be run
		// again with new parameters.
		close();
		buildInvoiceQuery();
		buildDeliveryNoteQuery();
	}

	private void buildInvoiceQuery() {
		ArrayList<String> criteria = new ArrayList<String>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ANYO,SERIE,NUMERO,FECHA,CLIENTE,X.NOMBREF,");
		sb.append("I.FORMAPAGO,F.NOMBRE,I.CAMBIO,I.BASEEX,I.GASTOSF,N.ANYO");
		for (int i = 1; i <= 4; i++) {
			sb.append(",I.IVABIM" + i + ",I.IVAPOR" + i + ",I.IVAIMP" + i);
			sb.append(",I.RECBIM" + i + ",I.RECPOR" + i + ",I.RECIMP" + i);
		}
		sb.append(" FROM VENFACTURAS,IVAREP I,IVANUL N,");
		sb.append("CLIENTES C,CONTACTOS X,FORMASPAGO F");
		// Each optional filter becomes one criterion, and all criteria are ANDed after the fixed
		// join conditions.
		if (clientId != null)
			criteria.add("CLIENTE=" + clientId);
		if (paymentMethodId != null)
			criteria.add("I.FORMAPAGO=" + paymentMethodId);
		if (fromDate != null)
			criteria.add("FECHA>='" + fromDate + "'");
		if (toDate != null)
			criteria.add("FECHA<='" + toDate + "'");
		if (taxTypes != null) {
			// Adds two placeholders to the FROM list; they are bound later to taxTypeFlag and
			// taxTypes.
			sb.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
			criteria.add("TIPOS_COMPROBAR");
		}
		if (series != null) {
			StringBuilder cs = new StringBuilder();
			String op = (seriesExcluded ? "=" : "<>");
			String join = (seriesExcluded ? " OR " : " AND ");
			// One placeholder per series: with three series and seriesExcluded false this builds
			// (SERIE<>? AND SERIE<>? AND SERIE<>?).
			for (int i = 0; i < series.size(); i++) {
				if (i > 0) cs.append(join);
				cs.append("SERIE").append(op).append("?");
			}
			criteria.add("(" + cs + ")");
		}
		sb.append(" WHERE ANYO=I.ANYO");
		sb.append(" AND SERIE=I.SERIE AND NUMERO=I.NUMERO");
		// The *= conditions keep invoices that have no IVANUL row; N.ANYO is then null, which
		// isVoided relies on.
		sb.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
		sb.append(" AND NUMERO*=N.NUMERO");
		sb.append(" AND CLIENTE=C.CODIGO");
		sb.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		sb.append(" AND I.FORMAPAGO=F.CODIGO");
		for (String s : criteria)
			sb.append(" AND ").append(s);
		sb.append(" ORDER BY ").append(orderBy);
		// The INDEX suffix depends on the order clause: ordering by FECHA with both dates set
		// gives INDEX FECHA>'from',FECHA<'to'.
		if (orderBy.startsWith("CLIENTE")) {
			if (clientId != null)
				sb.append(" INDEX CLIENTE=").append(clientId);
		} else if (orderBy.startsWith("FECHA")) {
			if (fromDate != null || toDate != null)
				sb.append(" INDEX ");
			if (fromDate != null) {
				sb.append("FECHA>").append("'").append(fromDate).append("'");
				if (toDate != null)
					sb.append(",");
			}
			if (toDate != null)
				sb.append("FECHA<").append("'").append(toDate).append("'");
		}

		invoiceQuery = newQuery(sb.toString());
		// Placeholders are numbered in text order, so the two in FROM are bound before the series
		// placeholders in WHERE.
		int idx = 1;
		if (taxTypes != null) {
			invoiceQuery.set(idx++, taxTypeFlag);
			invoiceQuery.set(idx++, taxTypes);
		}
		if (series != null) {
			for (int i = 0; i < series.size(); i++)
				invoiceQuery.set(idx++, series.get(i));
		}
		invoiceQuery.run();
	}

	private void buildDeliveryNoteQuery() {
		// Without delivery notes the query stays null, and nextRow checks for that null.
		if (!withDeliveryNotes)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ANYO,SERIE,NUMERO,FECHA,");
		sb.append("REFERENCIA,PORTES,EMBALAJES,TOTALBARAN ");
		sb.append("FROM VENALBARANES ");
		sb.append("ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO ");
		sb.append("INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
		deliveryNoteQuery = newQuery(sb.toString());
	}

	// Each invoice row is followed by the rows of its delivery notes, if requested.
	@Override
	public SQLRow nextRow() {
		row.setNulls();

		// Pending delivery notes of the previously emitted invoice are returned before the next
		// invoice is read.
		if (deliveryNoteQuery != null && deliveryNoteQuery.hasNext()) {
			Object anyo = deliveryNoteQuery.get("ANYO");
			Object serie = deliveryNoteQuery.get("SERIE");
			Object numero = deliveryNoteQuery.get("NUMERO");
			row.set("ALBARAN", anyo + "-" + serie + "-" + numero);
			row.set("FECHA", deliveryNoteQuery);
			row.set("REFERENCIA", deliveryNoteQuery);
			row.set("PORTES", convertedAmount(deliveryNoteQuery, "PORTES"));
			row.set("EMBALAJES", convertedAmount(deliveryNoteQuery, "EMBALAJES"));
			row.set("TOTALBARAN", convertedAmount(deliveryNoteQuery, "TOTALBARAN"));
			deliveryNoteQuery.next();
			return row;

		} else if (invoiceQuery != null && invoiceQuery.hasNext()) {
			String p = "I.";
			Object anyo = invoiceQuery.get("ANYO");
			Object serie = invoiceQuery.get("SERIE");
			Object numero = invoiceQuery.get("NUMERO");
			// Set before any convertedAmount call on this row, because every conversion here and
			// for the following delivery notes reads it.
			exchangeRate = invoiceQuery.getBigDecimal(p + "CAMBIO");
			BigDecimal base = convertedAmount(invoiceQuery, p + "BASEEX")
					.add(convertedAmount(invoiceQuery, p + "GASTOSF"));
			BigDecimal iva = Numbers.ZERO, rec = Numbers.ZERO;
			for (int i = 1; i <= 4; i++) {
				// Base is BASEEX plus GASTOSF plus the four VAT base slots, each converted and
				// rounded separately.
				base = base.add(convertedAmount(invoiceQuery, p + "IVABIM" + i));
				iva = iva.add(taxAmount(invoiceQuery, p + "IVABIM" + i,
					p + "IVAPOR" + i, p + "IVAIMP" + i));
				rec = rec.add(taxAmount(invoiceQuery, p + "RECBIM" + i,
					p + "RECPOR" + i, p + "RECIMP" + i));
			}
			row.set("FACTURA", anyo + "-" + serie + "-" + numero);
			row.set("FACFECHA", invoiceQuery, "FECHA");
			row.set("CLIENTE", invoiceQuery);
			row.set("NOMBRE", invoiceQuery, "X.NOMBREF");
			row.set("FORMAPAGO", invoiceQuery.get("I.FORMAPAGO") + ": " + invoiceQuery.get("F.NOMBRE"));
			// A voided invoice keeps BASE, IMPUESTOS and TOTAL null and only flags IVANUL.
			if (isVoided()) {
				row.set("IVANUL", Boolean.valueOf(true));
			} else {
				row.set("BASE", base);
				row.set("IMPUESTOS", iva.add(rec));
				row.set("TOTAL", base.add(iva).add(rec));
				row.set("IVANUL", Boolean.valueOf(false));
			}

			if (deliveryNoteQuery != null) {
				int idx = 1;
				deliveryNoteQuery.set(idx++, anyo);
				deliveryNoteQuery.set(idx++, serie);
				deliveryNoteQuery.set(idx++, numero);
				// Rerun with this invoice's year, series and number, so the next calls emit its
				// delivery notes.
				deliveryNoteQuery.run();
			}

			invoiceQuery.next();
			return row;

		} else
			return null;
	}

	private BigDecimal convertedAmount(SQLQuery query, String column) {
		// Rounds to cents with HALF_UP: an amount of 33.33 at a rate of 1.5 gives 49.995, stored
		// as 50.00.
		return query.getBigDecimal(column).multiply(exchangeRate)
				.setScale(2, RoundingMode.HALF_UP);
	}

	// With an exchange rate of one the stored tax amount is used as is.
	private BigDecimal taxAmount(SQLQuery query, String base, String percentage, String amount) {
		// Otherwise the amount is recomputed from the converted base: a base of 200 at a rate of
		// 1.1 becomes 220.00, and at 21 percent gives 46.20.
		if (exchangeRate.compareTo(Numbers.ONE) == 0)
			return query.getBigDecimal(amount);
		else
			return convertedAmount(query, base)
				.multiply(query.getBigDecimal(percentage))
				.divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	private boolean isVoided() {
		return invoiceQuery.get("N.ANYO") != null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(invoiceQuery);
		// With both fields null, nextRow returns null until run is called again.
		invoiceQuery = null;
		closeResource(deliveryNoteQuery);
		deliveryNoteQuery = null;
	}

}
