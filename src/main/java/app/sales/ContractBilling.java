/*
 * Bills recurring contract lines for the periods that are due by a cutoff date, either by writing
 * delivery notes or by producing preview rows. run reads the parameters, resets state, loads sales
 * settings and opens the contract query, and each nextRow call then moves through the contracts.
 * For each contract, billPeriods walks its open lines period by period. It creates one header and
 * a line for each due period, with prices prorated for partial periods. In write mode, headers,
 * lines and link rows are inserted, finished contracts are marked, and a progress row is returned
 * about once a second. In preview mode, header and line rows are queued and handed out one at a
 * time.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

public class ContractBilling extends TypedConnection {
	/**
	 * contracts is the cursor over the contracts to bill. contractLines is rerun for each contract
	 * with that contract's code, so line reads always belong to the contract row that is current
	 * in contracts.
	 */
	private SQLQuery contracts, contractLines;
	/**
	 * Each statement is prepared on first use and kept across contracts. close() closes and nulls
	 * them, so the next run prepares them again.
	 */
	private PreparedStatement albaranLinkStmt, lineLinkStmt, priceStmt,
			finalizeStmt;
	private XDate fromDate, toDate;
	private boolean writeDocuments;
	/**
	 * These are filled by loadSettings from the general and sales parameter tables. close() does
	 * not reset them, so they carry over to later runs.
	 */
	private Integer taxType, priceScale, defaultWarehouse;
	private String invoiceText;
	/**
	 * This is a shared scratch calendar. Both billPeriods and prorationFactor move it, so
	 * billPeriods resets it from startDate after each billed period.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	private DeliveryNote headerWriter;
	private DeliveryNoteLine lineWriter;
	private NumberSequencer serialResolver;
	private ArticlePricing exchangeRates;
	private ContractBillingSummary contractStatus;
	private DateSource dateSource;
	/**
	 * This is the preview queue. For a contract that bills anything, its header row comes first
	 * and its line rows follow, and computeTotals relies on that order.
	 */
	private RingDeque rows = new RingDeque();
	/**
	 * This row is reused as the write-mode progress row, and each return overwrites its CODIGO.
	 */
	private final SQLRow resultRow = new SQLRow(contractKeyType);
	/**
	 * contractKeyType is the write-mode result layout and holds only the contract code.
	 * contractType is the preview layout, shared by header and line rows, and each row fills only
	 * its own columns.
	 */
	private static final SQLRowType contractKeyType = new SQLRowType();
	private static final SQLRowType contractType = new SQLRowType();
	static {
		contractKeyType.add("CODIGO", Types.INTEGER);
		contractType.add("CONTRATO", Types.INTEGER);
		contractType.add("CLIENTE", Types.INTEGER);
		contractType.add("C.NOMBRE", Types.CHAR);
		contractType.add("SERIE", Types.CHAR);
		contractType.add("FORMAPAGO", Types.INTEGER);
		contractType.add("F.NOMBRE", Types.CHAR);
		contractType.add("DTOCOM", Types.DECIMAL);
		contractType.add("DTOESP", Types.DECIMAL);
		contractType.add("DTOPPAG", Types.DECIMAL);
		contractType.add("TOTALBARAN", Types.DECIMAL);
		contractType.add("MONEDA", Types.CHAR);
		contractType.add("ARTICULO", Types.CHAR);
		contractType.add("A.NOMBRE", Types.CHAR);
		contractType.add("FECHAINI", Types.DATE);
		contractType.add("FECHAFIN", Types.DATE);
		contractType.add("UNIDADES", Types.DECIMAL);
		contractType.add("PRECIO", Types.DECIMAL);
		contractType.add("DESCUENTO", Types.DECIMAL);
		contractType.add("IMPORTE", Types.DECIMAL);
	}

	/**
	 * Parameters are read by position: contract, client, series, from date, to date, write flag. A
	 * null contract, client or series means no filter. close() is called first so that a rerun
	 * starts with an empty queue and fresh statements.
	 */
	@Override
	public void run(XArray parameters) throws SQLException {
		Iterator i = parameters.iterator();
		Integer contrato = (Integer) i.next();
		Integer cliente = (Integer) i.next();
		String serie = (String) i.next();
		fromDate = XDate.get(i.next());
		toDate = XDate.get(i.next());
		writeDocuments = (Boolean) i.next();
		assert !i.hasNext();
		close();
		loadSettings();
		setRowType(writeDocuments ? contractKeyType : contractType);
		openContracts(contrato, cliente, serie);
	}

	private void loadSettings() throws SQLException {
		// The settings query runs only while taxType is still null, which is normally once per
		// object.
		if (taxType == null) {
			try (Statement s = createStatement2()) {
				ResultSet r = s
						.executeQuery("SELECT TIPOIVA,ESCALAV,V.ALMACEN,V.CTOSFACTXT FROM PARGEST,PARVENTAS V WHERE CODIGO=1 AND 1=V.CODIGO");
				r.next();
				taxType = (Integer) r.getObject("TIPOIVA");
				priceScale = (Integer) r.getObject("ESCALAV");
				defaultWarehouse = (Integer) r.getObject("V.ALMACEN");
				invoiceText = r.getString("V.CTOSFACTXT");
			}
		}
	}

	/**
	 * The contract and client codes are Integers and are appended directly, while single quotes in
	 * the series string are doubled. Without a contract code, the INDEX clause limits the scan to
	 * unfinished contracts, optionally for one client. With a code, the same limits become plain
	 * WHERE terms. Series flagged NOFACTURAR are always excluded.
	 */
	private void openContracts(Integer contrato, Integer cliente, String serie) {
		StringBuilder b = new StringBuilder();
		b.append("SELECT EXCLUSIVE CODIGO,CLIENTE,X.NOMBREF,");
		b.append("PROYECTO,C.MONEDA,C.IVA,M.SIMBOLO,VENSERIE,");
		b.append("FORMAPAGO,F.NOMBRE,DTOCOM,DTOESP,DTOPPAG,");
		b.append("REPRESENTANTE,COMISION,R.JEFEZONA,J.COMISIONJ,");
		b.append("DESCRIP,OBSERV,PERIODO,ANTICIPADO,");
		b.append("S.ALMACEN,S.NOFACTURAR,I.EXENTO ");
		b.append("FROM CONTRATOS,VENSERIES S,IVASREP I,");
		b.append("CLIENTES C,CONTACTOS X,MONEDAS M,FORMASPAGO F,");
		b.append("REPRESENTANTES R,REPRESENTANTES J ");
		b.append("WHERE");
		if (contrato != null)
			b.append(" CODIGO=" + contrato + " AND");
		b.append(" VENSERIE=S.CODIGO AND S.IVASERIE=I.CODIGO");
		b.append(" AND CLIENTE=C.CODIGO");
		b.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		b.append(" AND C.MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");
		b.append(" AND REPRESENTANTE=R.CODIGO AND R.JEFEZONA=J.CODIGO ");
		b.append(" AND NOT NOFACTURAR ");
		if (serie != null)
			b.append(" AND VENSERIE='" + serie.replace("'", "''") + "'");
		if (contrato == null) {
			b.append(" ORDER BY FINALIZADO,CLIENTE,CODIGO");
			b.append(" INDEX FINALIZADO=FALSE");
			if (cliente != null)
				b.append(",CLIENTE=" + cliente);
		} else {
			b.append(" AND NOT FINALIZADO");
			if (cliente != null)
				b.append(" AND CLIENTE=" + cliente);
		}
		contracts = newQuery(b.toString());
		contracts.run();
	}

	private void openLines() throws SQLException {
		// The statement is built once, and later contracts only rebind its two parameters. A line
		// with a FECHABAJ is kept only if that date is after H.FACHASTA and on or after the base
		// date. Lines without a FECHABAJ are always kept.
		if (contractLines == null) {
			contractLines = newQuery("SELECT LINEA,ARTICULO,A.NOMBRE,NOMBRE,"
					+ "UNIDADES,PRECIO,DESCUENTO,FECHAINI,FECHABAJ,OBSERV,H.FACHASTA,A.ESCALAV,A.TIPOIVA,"
					+ "A.COSTEBRUTO,A.COSTEFIJO,A.COMISION,A.COMISIONJ "
					+ "FROM CTOSLIN,ARTICULOS A,CONTRATOS_FACHASTA (CONTRATO,LINEA) H "
					+ "WHERE ARTICULO=A.CODIGO AND (FECHABAJ=NULL OR (FECHABAJ>H.FACHASTA AND FECHABAJ>=?)) "
					+ "ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");
		}
		contractLines.set(1, getBaseDate());
		contractLines.set(2, contracts.get("CODIGO"));
		contractLines.run();
	}

	/**
	 * The DateSource is opened once on this connection and kept until close().
	 */
	private XDate getBaseDate() throws SQLException {
		if (dateSource == null) {
			dateSource = new DateSource();
			dateSource.open(this);
		}
		return dateSource.getDate(0);
	}

	/**
	 * ANTICIPADO decides which date fromDate must have reached: the period start for advance
	 * billing, otherwise the period end. Periods are billed one after another until one is not yet
	 * due or the end reaches FECHABAJ.
	 */
	private void billPeriods() throws SQLException {
		// The year comes from toDate, which is also the date put on every header and line, not
		// from the billed periods.
		Integer year = getYear(toDate);
		String serie = contracts.getString("VENSERIE");
		// This stays null until the first due period of any line, so a contract with nothing due
		// gets no header. The preview branch returns 0 only to make it non-null.
		Integer deliveryNote = null;
		boolean advanced = contracts.getBoolean("ANTICIPADO");
		int months = contracts.getInt("PERIODO");
		openLines();
		while (contractLines.hasNext()) {
			XDate startDate = contractLines.getDate("FECHAINI");
			XDate endDate = contractLines.getDate("FECHABAJ");
			XDate invoiceDate = contractLines.getDate("H.FACHASTA");
			// Billing resumes the day after the last invoiced date, or starts at FECHAINI if there
			// is none. In both cases the calendar now holds startDate.
			if (invoiceDate != null) {
				calendar.setTime(invoiceDate);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				startDate = new XDate(calendar);
			} else
				calendar.setTime(startDate);
			XDate date;
			do {
				// The period end is the start plus months minus one day. For example, a start on
				// the 10th with months 1 ends on the 9th of the next month. The end is clamped to
				// FECHABAJ when that date is earlier.
				calendar.add(Calendar.MONTH, months);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				date = new XDate(calendar);
				if (endDate != null && date.compareTo(endDate) > 0)
					date = endDate;
				if (fromDate.compareTo(advanced ? startDate : date) >= 0) {
					if (deliveryNote == null)
						deliveryNote = createHeader(year, serie);
					createLine(year, serie, deliveryNote, startDate, date,
							months);
					// A period clamped to FECHABAJ is the line's last one, so stopping here avoids
					// billing past the line's end.
					if (valuesEqual((Object) date, (Object) endDate))
						break;
					// The calendar has to be reset because createLine moved it through
					// prorationFactor. The next start is counted from the previous start, not from
					// a clamped end, so periods keep their day of month.
					calendar.setTime(startDate);
					calendar.add(Calendar.MONTH, months);
					startDate = new XDate(calendar);
				} else
					break;
			} while (true);
			// The cursor moves to the next line only after every due period of this line is
			// billed.
			contractLines.next();
		}
	}

	private Integer createHeader(Integer ejercicio, String serie)
			throws SQLException {
		// Write mode inserts a delivery note header dated toDate with zero totals. It returns the
		// NUMERO read back from the row after insert and records the contract link in CTOSALB.
		if (writeDocuments) {
			if (headerWriter == null) {
				headerWriter = new DeliveryNote();
				headerWriter.copyFrom(this);
			}
			BigDecimal comisionJ = contracts.getBigDecimal("J.COMISIONJ");
			Integer contrato = contracts.getInteger("CODIGO");
			headerWriter.newRow();
			SQLRow albaran = headerWriter.getRow();
			albaran.set("ANYO", ejercicio);
			albaran.set("SERIE", serie);
			// The two-argument set copies the same-named column of the current contract row. The
			// three-argument form names the source column, as with S.NOFACTURAR.
			albaran.set("CLIENTE", contracts);
			albaran.set("FECHA", toDate);
			albaran.set("PROYECTO", contracts);
			albaran.set("REFERENCIA", contrato.toString());
			albaran.set("FORMAPAGO", contracts);
			albaran.set("DTOCOM", contracts);
			albaran.set("DTOESP", contracts);
			albaran.set("DTOPPAG", contracts);
			albaran.set("CAMBIO", getExchangeRate());
			albaran.set("TOTALBARAN", Numbers.ZERO);
			albaran.set("PORTES", Numbers.ZERO);
			albaran.set("EMBALAJES", Numbers.ZERO);
			albaran.set("NOFACTURAR", contracts, "S.NOFACTURAR");
			albaran.set("BULTOS", 0);
			albaran.set("PESO", Numbers.ZERO);
			albaran.set("REPRESENTANTE", contracts);
			albaran.set("COMISION", contracts);
			albaran.set("JEFEZONA", contracts, "R.JEFEZONA");
			albaran.set("COMISIONJ", comisionJ == null ? Numbers.ZERO
					: comisionJ);
			albaran.set("IMPRIMIR", true);
			albaran.set("OBSERV", contracts, "DESCRIP");
			headerWriter.insert();
			Integer deliveryNote = albaran.getInteger("NUMERO");
			insertDeliveryLink(contrato, ejercicio, serie, deliveryNote);
			return deliveryNote;
		} else {
			// The preview header is one row per contract, and computeTotals fills its totals
			// later.
			SQLRow row = newRow();
			row.set("CONTRATO", contracts, "CODIGO");
			row.set("CLIENTE", contracts);
			row.set("C.NOMBRE", contracts, "X.NOMBREF");
			row.set("SERIE", serie);
			row.set("FORMAPAGO", contracts);
			row.set("F.NOMBRE", contracts);
			row.set("DTOCOM", contracts);
			row.set("DTOESP", contracts);
			row.set("DTOPPAG", contracts);
			row.set("MONEDA", contracts, "M.SIMBOLO");
			rows.add(row);
			return 0;
		}
	}

	/**
	 * This writes one CTOSALB row tying the contract to the delivery note by year, series and
	 * number.
	 */
	private void insertDeliveryLink(Integer contrato, Integer ejercicio,
			String serie, Integer albaran) throws SQLException {
		if (albaranLinkStmt == null) {
			albaranLinkStmt = prepareInsert("CTOSALB", "CONTRATO", "ALBANYO", "ALBSERIE",
					"ALBNUMERO");
		}
		int i = 1;
		albaranLinkStmt.setObject(i++, contrato);
		albaranLinkStmt.setObject(i++, ejercicio);
		albaranLinkStmt.setObject(i++, serie);
		albaranLinkStmt.setObject(i++, albaran);
		albaranLinkStmt.executeUpdate();
	}

	/**
	 * Write mode inserts one delivery note line for the period, then a CTOSLINALB row that ties
	 * the contract line and its period dates to the new note line.
	 */
	private void createLine(Integer ejercicio, String serie, Integer albaran,
			XDate startDate, XDate endDate, int months) throws SQLException {
		if (writeDocuments) {
			if (lineWriter == null) {
				lineWriter = new DeliveryNoteLine();
				lineWriter.copyFrom(this);
			}
			lineWriter.newRow();
			SQLRow row = lineWriter.getRow();
			row.set("ANYO", ejercicio);
			row.set("SERIE", serie);
			row.set("NUMERO", albaran);
			row.set("CLIENTE", contracts);
			row.set("FECHA", toDate);
			row.set("ARTICULO", contractLines);
			row.set("NOMBRE", contractLines);
			row.set("ALMACEN", getWarehouse());
			row.set("UNIDADES", contractLines);
			row.set("CAJAS", 0);
			// PRECIO holds the period amount, which is the contract price times the months
			// covered, prorated for a shortened period.
			row.set("PRECIO", computeAmount(startDate, endDate, months));
			row.set("DESCUENTO", contractLines);
			row.set("DTO1", contractLines, "DESCUENTO");
			row.set("DTO2", Numbers.ZERO);
			row.set("DTO3", Numbers.ZERO);
			row.set("PCOSTE", getCostPrice());
			row.set("TIPOIVA", getTaxType());
			row.set("TIPOLIN", "N");
			row.set("COMISION", contractLines, "A.COMISION");
			row.set("COMISIONJ", contractLines, "A.COMISIONJ");
			row.set("OBSERV", buildObservation(startDate, endDate));
			lineWriter.insert();
			if (lineLinkStmt == null) {
				lineLinkStmt = prepareInsert("CTOSLINALB", "CONTRATO", "LINEA",
						"FECHAINI", "FECHAFIN", "ALBANYO", "ALBSERIE",
						"ALBNUMERO", "ALBLINEA");
			}
			int i = 1;
			lineLinkStmt.setObject(i++, contracts.get("CODIGO"));
			lineLinkStmt.setObject(i++, contractLines.get("LINEA"));
			lineLinkStmt.setObject(i++, startDate);
			lineLinkStmt.setObject(i++, endDate);
			lineLinkStmt.setObject(i++, ejercicio);
			lineLinkStmt.setObject(i++, serie);
			lineLinkStmt.setObject(i++, albaran);
			// The note line number is read back from the row, so the link can only be written
			// after lineWriter.insert().
			lineLinkStmt.setObject(i++, row.get("LINEA"));
			lineLinkStmt.executeUpdate();
		} else {
			// The preview name falls back to the line's own NOMBRE when the article has none.
			// IMPORTE comes from the units, the prorated price and the discount.
			String nombre = contractLines.getString("A.NOMBRE");
			if (nombre == null)
				nombre = contractLines.getString("NOMBRE");
			BigDecimal unidades = contractLines.getBigDecimal("UNIDADES");
			BigDecimal precio = computeAmount(startDate, endDate, months);
			BigDecimal descuento = contractLines.getBigDecimal("DESCUENTO");
			SQLRow row = newRow();
			row.set("ARTICULO", contractLines);
			row.set("A.NOMBRE", nombre);
			row.set("FECHAINI", startDate);
			row.set("FECHAFIN", endDate);
			row.set("UNIDADES", unidades);
			row.set("PRECIO", precio);
			row.set("DESCUENTO", descuento);
			row.set("IMPORTE",
					ArticlePricing.applyDiscountTotal(unidades, precio,
							descuento));
			rows.add(row);
		}
	}

	/**
	 * The series warehouse is used when it exists, and the settings default only when the series
	 * has none.
	 */
	private Integer getWarehouse() {
		Integer warehouse = contracts.getInteger("S.ALMACEN");
		return warehouse == null ? defaultWarehouse : warehouse;
	}

	/**
	 * The price is rounded HALF_UP to the article's scale, or to the settings scale if the article
	 * has none. For example, price 30 with factor 1.333333 at scale 2 gives 39.99999, which rounds
	 * to 40.00.
	 */
	private BigDecimal computeAmount(XDate fi, XDate ff, int months)
			throws SQLException {
		BigDecimal price = queryPrice(ff);
		BigDecimal factor = prorationFactor(fi, ff, months);
		Integer escal = contractLines.getInteger("A.ESCALAV");
		if (escal == null)
			escal = priceScale;
		return price.multiply(factor)
				.setScale(escal.intValue(), RoundingMode.HALF_UP);
	}

	/**
	 * The price comes from the first CTOSLINANT row dated after the period end for this contract
	 * line, or from the line's PRECIO if there is no such row. The date is bound twice, once for
	 * WHERE and once for the INDEX range. Fetch size is 1 because only the first row is read.
	 */
	private BigDecimal queryPrice(XDate fecha) throws SQLException {
		if (priceStmt == null) {
			priceStmt = prepareStatement2("SELECT PRECIO FROM CTOSLINANT "
					+ "WHERE FECHA>? ORDER BY CONTRATO,LINEA,FECHA "
					+ "INDEX CONTRATO=?,LINEA=?,FECHA>?");
			priceStmt.setFetchSize(1);
		}
		int i = 1;
		priceStmt.setObject(i++, fecha);
		priceStmt.setObject(i++, contracts.get("CODIGO"));
		priceStmt.setObject(i++, contractLines.get("LINEA"));
		priceStmt.setObject(i++, fecha);
		final ResultSet r = priceStmt.executeQuery();
		return r.next() ? r.getBigDecimal("PRECIO") : contractLines
				.getBigDecimal("PRECIO");
	}

	/**
	 * A full period yields months. A shortened period loses the whole months between the full end
	 * and ff, and gains the day difference divided by the days in ff's month. Example: months 3,
	 * full end on day 30, ff on day 10 of the previous 30-day month gives 3 - 1 + (10 - 30)/30 =
	 * 1.333333.
	 */
	private BigDecimal prorationFactor(XDate fi, XDate ff, int months) {
		assert months >= 1;
		BigDecimal factor = BigDecimal.valueOf(months);
		calendar.setTime(fi);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		int c = ff.compareTo(new XDate(calendar));
		assert c <= 0;
		if (c < 0) {
			int partialDay1 = calendar.get(Calendar.DAY_OF_MONTH);
			int partialMonth1 = calendar.get(Calendar.MONTH);
			int partialYear1 = calendar.get(Calendar.YEAR);
			calendar.setTime(ff);
			int partialDay2 = calendar.get(Calendar.DAY_OF_MONTH);
			int partialDays2 = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			int partialMonth2 = calendar.get(Calendar.MONTH);
			int partialYear2 = calendar.get(Calendar.YEAR);
			factor = factor.subtract(
					BigDecimal.valueOf(partialMonth1 - partialMonth2
							+ (partialYear1 - partialYear2) * 12)).add(
					BigDecimal.valueOf(partialDay2 - partialDay1).divide(
							BigDecimal.valueOf(partialDays2), 6,
							RoundingMode.HALF_UP));
		}
		return factor;
	}

	/**
	 * The note is the line's OBSERV if present, then a newline, the settings invoice text, and the
	 * period written as start - end.
	 */
	private String buildObservation(XDate fi, XDate ff) {
		String observ = contractLines.getString("OBSERV");
		StringBuilder b = new StringBuilder();
		if (observ != null)
			b.append(observ);
		b.append('\n');
		b.append(invoiceText + " ");
		b.append(fi.getDMY());
		b.append(" - ");
		b.append(ff.getDMY());
		return b.toString();
	}

	/**
	 * Cost is the gross cost plus the fixed cost, and it stays null if either of them is null.
	 */
	private BigDecimal getCostPrice() {
		BigDecimal costpn = contractLines.getBigDecimal("A.COSTEBRUTO");
		BigDecimal costpf = contractLines.getBigDecimal("A.COSTEFIJO");
		BigDecimal costp = null;
		if (costpn != null && costpf != null)
			costp = costpn.add(costpf);
		return costp;
	}

	/**
	 * There is no tax type when the series tax class is exempt or the client has IVA off.
	 * Otherwise a line without an article gets the settings default, and any other line gets its
	 * article's type.
	 */
	private Integer getTaxType() {
		return contracts.getBoolean("I.EXENTO")
				|| !contracts.getBoolean("C.IVA") ? null
				: contractLines.getString("ARTICULO") == null ? taxType
						: contractLines.getInteger("A.TIPOIVA");
	}

	/**
	 * The sequencer is created once, shares this connection through copyFrom, and is kept until
	 * close().
	 */
	private Integer getYear(XDate fecha) throws SQLException {
		if (serialResolver == null) {
			serialResolver = new NumberSequencer();
			serialResolver.copyFrom(this);
		}
		return serialResolver.yearOf(fecha);
	}

	/**
	 * This is the rate for the client's currency at toDate. It is used for the header CAMBIO and
	 * for converting the preview total.
	 */
	private BigDecimal getExchangeRate() throws SQLException {
		if (exchangeRates == null) {
			exchangeRates = new ArticlePricing();
			exchangeRates.copyFrom(this);
		}
		Integer moneda = contracts.getInteger("C.MONEDA");
		return exchangeRates.getExchangeRate(moneda, toDate);
	}

	/**
	 * rows holds exactly one contract here, with the header first and its lines after it. The line
	 * IMPORTE values are summed, the three header discounts are applied as a chain, and the result
	 * is stored as TOTALBARAN. Its value times the exchange rate, rounded to 2 decimals, is stored
	 * as IMPORTE. This must run before contracts.next(), because the rate is read from the current
	 * contract.
	 */
	private void computeTotals() throws SQLException {
		Iterator i = rows.iterator();
		if (!i.hasNext())
			return;
		SQLRow albaran = (SQLRow) i.next();
		BigDecimal dtoCom = albaran.getBigDecimal("DTOCOM");
		BigDecimal dtoEsp = albaran.getBigDecimal("DTOESP");
		BigDecimal dtoPPago = albaran.getBigDecimal("DTOPPAG");
		BigDecimal xrate = getExchangeRate();
		BigDecimal total = Numbers.ZERO;
		while (i.hasNext()) {
			SQLRow row = (SQLRow) i.next();
			total = total.add(row.getBigDecimal("IMPORTE"));
		}
		total = ArticlePricing.applyDiscountChain(total, dtoCom, dtoEsp, dtoPPago);
		BigDecimal totalconv = total.multiply(xrate).setScale(2, RoundingMode.HALF_UP);
		albaran.set("TOTALBARAN", total);
		albaran.set("IMPORTE", totalconv);
	}

	/**
	 * If the summary for this contract reports FINALIZADO, the contract is marked finished. An
	 * update that changes no row raises SQLException.
	 */
	private void finalizeContract() throws SQLException {
		if (contractStatus == null) {
			contractStatus = new ContractBillingSummary();
			contractStatus.copyFrom(this);
		}
		Integer contrato = contracts.getInteger("CODIGO");
		contractStatus.calculate(contrato);
		if (contractStatus.nextRow().getBoolean("FINALIZADO")) {
			if (finalizeStmt == null)
				finalizeStmt = prepareStatement2("UPDATE CONTRATOS "
						+ "SET FINALIZADO=TRUE WHERE CODIGO=?");
			finalizeStmt.setObject(1, contrato);
			int c = finalizeStmt.executeUpdate();
			if (c == 0)
				throw new SQLException("No se ha podido finalizar el contrato "
						+ contrato + ".");
		}
	}

	/**
	 * Contracts are billed until more than one second has passed since this call began. The shared
	 * row is then returned with the last billed contract's code. When contracts run out the method
	 * returns null, even if some contracts were billed after the last row was returned.
	 */
	private SQLRow nextTimedRow() throws SQLException {
		long millis = java.lang.System.currentTimeMillis();
		while (contracts.hasNext()) {
			billPeriods();
			finalizeContract();
			disableAutoCommit();
			Integer contrato = contracts.getInteger("CODIGO");
			// The code is read before next(), because after next() the cursor points at the
			// following contract.
			contracts.next();
			if (java.lang.System.currentTimeMillis() - millis > 1000) {
				// Resultado de un segundo.
				resultRow.set("CODIGO", contrato);
				return resultRow;
			}
		}
		return null;
	}

	/**
	 * Contracts are billed until one of them queues rows, since a contract with nothing due adds
	 * none. The method returns null only when the queue is empty and no contracts remain.
	 */
	private SQLRow nextRowFromList() throws SQLException {
		while (rows.isEmpty()) {
			if (contracts.hasNext()) {
				billPeriods();
				disableAutoCommit();
				computeTotals();
				contracts.next();
			} else
				return null;
		}
		return (SQLRow) rows.removeFirst();
	}

	/**
	 * Write mode returns progress rows, and preview mode returns header and line rows.
	 */
	@Override
	public SQLRow nextRow() throws SQLException {
		return writeDocuments ? nextTimedRow() : nextRowFromList();
	}

	/**
	 * Each resource is nulled after it is closed, so it is created again the next time it is
	 * needed. The loaded settings remain.
	 */
	@Override
	public void close() throws SQLException {
		rows.clear();
		closeResource(contracts);
		contracts = null;
		closeResource(contractLines);
		contractLines = null;
		closeResource(albaranLinkStmt);
		albaranLinkStmt = null;
		closeResource(lineLinkStmt);
		lineLinkStmt = null;
		closeResource(priceStmt);
		priceStmt = null;
		closeResource(finalizeStmt);
		finalizeStmt = null;
		closeResource(headerWriter);
		headerWriter = null;
		closeResource(lineWriter);
		lineWriter = null;
		closeResource(serialResolver);
		serialResolver = null;
		closeResource(exchangeRates);
		exchangeRates = null;
		closeResource(contractStatus);
		contractStatus = null;
		closeResource(dateSource);
		dateSource = null;
	}

}
