/*
 * Builds a report over work orders and returns one row per call to nextRow: a header row for each
 * order, which can be followed by its material lines and then its labor lines. run reads the
 * filter map, closes any earlier queries, runs one header query per requested status character,
 * and prepares the detail queries without running them. nextRow merges the header queries in key
 * order. For each header it binds and runs the detail queries, so the following calls return those
 * lines before the next header is taken. The exchange rate read from a header is kept in a field
 * and reused to convert that order's detail prices.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Rows in the report of work orders.
 */
public class WorkOrderRows extends TypedConnection {
	/**
	 * One header query per character of the status filter, each already run and positioned on its
	 * first row; nextHeaderQuery reads from all of them.
	 */
	private SQLQuery[] headerQueries;
	/**
	 * Each detail query stays null when that detail is not requested; both carry three key
	 * placeholders and are rerun for every header in nextRow.
	 */
	private SQLQuery materialQuery, laborQuery;
	/**
	 * The same row object is returned by every nextRow call and overwritten on the next call, so a
	 * caller must read it before asking for more.
	 */
	private final SQLRow outputRow;
	private String orderField;
	/**
	 * Set from the CAMBIO column of the latest header by computeAmount and reused for that order's
	 * material and labor prices.
	 */
	private BigDecimal exchangeRate;
	/**
	 * Fallback price scale, read from PARGEST once and then kept for the life of this object,
	 * including across close and later runs.
	 */
	private Integer scale;
	/**
	 * hasDetailRange is true only when some detail is requested and at least one detail date bound
	 * is given; nextRow then skips headers that have no detail lines.
	 */
	private boolean withObservations, hasDetailRange;

	public WorkOrderRows() {
		outputRow = newRowOf(ROW_TYPE);
	}

	/**
	 * Expects exactly one parameter, a map of filters. close runs first so that a second run
	 * releases the queries of the previous one. When year, department and number are all given,
	 * the status is replaced by "0". That yields exactly one header query, and buildQuery then
	 * filters only on that key. A null status or order field makes the later length and equals
	 * calls throw NullPointerException.
	 */
	@Override
	public void run(XArray parms) throws SQLException {
		assert parms.size() == 1;
		XMap parm = (XMap) parms.get(0);
		Integer year = parm.getInteger("ANYO");
		String dept = parm.getString("DEPARTAMENTO");
		Integer number = parm.getInteger("NUMERO");
		Integer responsible = parm.getInteger("RESPONSABLE");
		Integer client = parm.getInteger("CLIENTE");
		Integer project = parm.getInteger("PROYECTO");
		String status = parm.getString("SITUACION");
		Integer reason = parm.getInteger("MOTIVANUL");
		String task = parm.getString("TAREA");
		withObservations = parm.getBoolean("OBSERV");
		Boolean signed = parm.getBoolean("FIRMADOS");
		boolean detailMaterial = parm.getBoolean("DETMAT");
		boolean detailLabor = parm.getBoolean("DETMOB");
		XDate regFrom = parm.getDate("REGINI");
		XDate regTo = parm.getDate("REGFIN");
		XDate endFrom = parm.getDate("FININI");
		XDate endTo = parm.getDate("FINFIN");
		XDate invFrom = parm.getDate("FACINI");
		XDate invTo = parm.getDate("FACFIN");
		XDate detFrom = parm.getDate("DETINI");
		XDate detTo = parm.getDate("DETFIN");
		orderField = parm.getString("ORDEN");
		close();
		if (year != null && dept != null && number != null)
			status = "0";
		hasDetailRange = (detailMaterial || detailLabor) && (detFrom != null || detTo != null);
		buildQueries(year, dept, number, responsible, client, project, status,
				reason, task, signed, regFrom, regTo, endFrom, endTo, invFrom, invTo);
		if (detailMaterial)
			buildMaterialQuery(detFrom, detTo);
		if (detailLabor)
			buildLaborQuery(detFrom, detTo);
	}

	/**
	 * Each character of status is a separate status code with its own query, so "02F" gives three
	 * queries: pending, finished uninvoiced and invoiced orders. An empty string gives none, and
	 * nextRow then returns null at once. The set only feeds the assertion that no code repeats.
	 */
	private void buildQueries(Integer year, String dept, Integer number,
			Integer responsible, Integer client, Integer project, String status,
			Integer reason, String task, Boolean signed,
			XDate regFrom, XDate regTo, XDate endFrom, XDate endTo, XDate invFrom, XDate invTo) {
		HashSet<String> statuses = new HashSet<>();
		headerQueries = new SQLQuery[status.length()];
		for (int i = 0; i < headerQueries.length; i++) {
			String statusi = status.substring(i, i + 1);
			assert statuses.add(statusi); // add returns true if not already there
			headerQueries[i] = buildQuery(year, dept, number, responsible, client, project, statusi,
					reason, task, signed, regFrom, regTo, endFrom, endTo, invFrom, invTo);
		}
	}

	/**
	 * Builds and runs the header query for one status code. The values for each '?' are collected
	 * in the order the placeholders appear in the text, since they are bound by position from 1.
	 * Numbers and dates are written into the text; department, task and status go through
	 * placeholders. Outside the single-order case, "F" selects invoiced orders, queried as status
	 * "2" with an invoice present, while every other code, plain "2" included, requires no
	 * invoice.
	 */
	private SQLQuery buildQuery(Integer year, String dept, Integer number,
			Integer responsible, Integer client, Integer project, String status,
			Integer reason, String task, Boolean signed,
			XDate regFrom, XDate regTo, XDate endFrom, XDate endTo, XDate invFrom, XDate invTo) {
		boolean closed = "F".equals(status);
		if (closed)
			status = "2";
		assert status.length() == 1 && status.compareTo("0") >= 0 && status.compareTo("3") <= 0;
		boolean selected = year != null && dept != null && number != null;
		ArrayList<Object> values = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ANYO,DEPARTAMENTO,NUMERO,CAMBIO,");
		sb.append("RESPONSABLE,R.NOMBREF,CLIENTE,C.NOMBREF,");
		sb.append("SITUACION,MOTIVANUL,M.NOMBRE,FECHA,FECHAFIN,");
		sb.append("FACSERIE,FACNUMERO,F.FECHA,");
		sb.append("AVIANYO,AVINUMERO,REFERENCIA,");
		sb.append("IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB ");
		if (withObservations)
			sb.append(",OBSERV,DESCRIP");
		sb.append(" FROM TRABAJOS,CONTACTOS R,CONTACTOS C");
		sb.append(",VENFACTURAS F,MOTIVANUL M");
		sb.append(" WHERE");
		// With the full key the query selects that one order, and none of the other filters, the
		// ordering or the status apply.
		if (selected) {
			sb.append(" ANYO=" + year);
			sb.append(" AND DEPARTAMENTO=?");
			values.add(dept);
			sb.append(" AND NUMERO=" + number);
			sb.append(" AND");
		}
		// The *= operator makes the join to responsible contacts an outer one, so orders without a
		// responsible still appear and R.NOMBREF can be null, as formatName allows.
		sb.append(" 'O'*=R.TIPO AND RESPONSABLE*=R.CODIGO");
		sb.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		sb.append(" AND FACANYO=F.ANYO AND FACSERIE=F.SERIE");
		sb.append(" AND FACNUMERO=F.NUMERO");
		sb.append(" AND MOTIVANUL=M.CODIGO");
		if (!selected) {
			// A department given without a year is filtered here, because the INDEX list below
			// only adds the department after a year.
			if (year == null && dept != null) {
				sb.append(" AND DEPARTAMENTO=?");
				values.add(dept);
			}
			if (reason != null)
				sb.append(" AND MOTIVANUL=" + reason);
			if (task != null) {
				sb.append(" AND TAREA=?");
				values.add(task);
			}
			if (project != null)
				sb.append(" AND PROYECTO=" + project);
			if (regFrom != null)
				sb.append(" AND FECHA>='" + regFrom + "'");
			if (regTo != null)
				sb.append(" AND FECHA<='" + regTo + "'");
			// End-date bounds apply only to finished orders (invoiced ones included, since "F"
			// became "2") and to cancelled ones.
			if (status.equals("2") || status.equals("3")) {
				if (endFrom != null)
					sb.append(" AND FECHAFIN>='" + endFrom + "'");
				if (endTo != null)
					sb.append(" AND FECHAFIN<='" + endTo + "'");
			}
			if (closed) {
				sb.append(" AND FACANYO<>NULL");
				if (invFrom != null)
					sb.append(" AND F.FECHA>='" + invFrom + "'");
				if (invTo != null)
					sb.append(" AND F.FECHA<='" + invTo + "'");
			} else {
				sb.append(" AND FACANYO=NULL");
			}
			if (signed != null)
				sb.append(" AND FIRMA" + (signed ? "<>" : "=") + "NULL");
			// The client comes first here, matching isBefore, which compares CLIENTE first when
			// ordering by client. The responsible filter is a plain WHERE condition in this branch
			// because the INDEX list starts with the client.
			if (client != null || orderField.equals("CLIENTE")) {
				if (responsible != null)
					sb.append(" AND RESPONSABLE=" + responsible);
				sb.append(" ORDER BY");
				sb.append(" CLIENTE,SITUACION,ANYO,DEPARTAMENTO,NUMERO");
				sb.append(" INDEX ");
				if (client != null)
					sb.append("CLIENTE=" + client + ",");
				sb.append("SITUACION=?");
				values.add(status);
			} else if (responsible != null) {
				sb.append(" ORDER BY");
				sb.append(" RESPONSABLE,SITUACION,ANYO,DEPARTAMENTO,NUMERO");
				sb.append(" INDEX RESPONSABLE=" + responsible);
				sb.append(",SITUACION=?");
				values.add(status);
			} else if (!closed) {
				sb.append(" ORDER BY");
				sb.append(" SITUACION,FACANYO,ANYO,DEPARTAMENTO,NUMERO");
				sb.append(" INDEX SITUACION=?");
				values.add(status);
				sb.append(",FACANYO=NULL");
			} else {
				sb.append(" ORDER BY SITUACION,ANYO,DEPARTAMENTO,NUMERO");
				sb.append(" INDEX SITUACION=?");
				values.add(status);
			}
			// Year and then department are appended after the keys already in the INDEX list,
			// narrowing it further.
			if (year != null) {
				sb.append(",ANYO=" + year);
				if (dept != null) {
					sb.append(",DEPARTAMENTO=?");
					values.add(dept);
				}
			}
		}
		// The query runs here, so every entry of headerQueries is already positioned when nextRow
		// starts.
		SQLQuery query = newQuery(sb.toString());
		for (int i = 0; i < values.size(); i++)
			query.set(i + 1, values.get(i));
		query.run();
		return query;
	}

	/**
	 * Only built here; nextRow runs it once per header. ESCALAV is the article's own price scale,
	 * read by getScale.
	 */
	private void buildMaterialQuery(XDate from, XDate to) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT FECHA,ARTICULO,A.NOMBRE,A.ESCALAV,");
		sb.append("NOMBRE,UNIDADES,PRECIO,DESCUENTO,OBSERV ");
		sb.append("FROM TRABAMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO ");
		sb.append("ORDER BY ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA ");
		// The three placeholders are bound to the current header's year, department and number in
		// nextRow before each run; the date bounds here are inclusive.
		sb.append("INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		if (from != null)
			sb.append(",FECHA>'" + from + "'");
		if (to != null)
			sb.append(",FECHA<'" + to + "'");
		materialQuery = newQuery(sb.toString());
	}

	/**
	 * Same shape as the material query, joined to operator contacts of type 'O'; nextRow scales
	 * its prices to two decimals.
	 */
	private void buildLaborQuery(XDate from, XDate to) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT FECHA,OPERARIO,O.NOMBREF,");
		sb.append("HORAS,PRECIO,DESCUENTO,OBSERV ");
		sb.append("FROM TRABAMOB,CONTACTOS O ");
		sb.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
		sb.append("ORDER BY ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA ");
		sb.append("INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		if (from != null)
			sb.append(",FECHA>'" + from + "'");
		if (to != null)
			sb.append(",FECHA<'" + to + "'");
		laborQuery = newQuery(sb.toString());
	}

	/**
	 * Returns true when qi sorts after qj. It compares the client first when ordering by client,
	 * then the year, department and number; equal keys give false. For example, qi with year 2023
	 * against qj with year 2022 gives true.
	 */
	private boolean isBefore(SQLQuery qi, SQLQuery qj) {
		if (orderField.equals("CLIENTE")) {
			int c = qi.getInt("CLIENTE") - qj.getInt("CLIENTE");
			if (c != 0)
				return c > 0;
		} else {
			assert orderField.equals("NUMERO");
		}
		int d = qi.getInt("ANYO") - qj.getInt("ANYO");
		if (d != 0)
			return d > 0;
		int e = qi.getString("DEPARTAMENTO").compareTo(qj.getString("DEPARTAMENTO"));
		if (e != 0)
			return e > 0;
		return qi.getInt("NUMERO") - qj.getInt("NUMERO") > 0;
	}

	/**
	 * Among the header queries that still have a row, picks the one with the smallest key,
	 * replacing the candidate whenever it sorts after another. This merges the per-status results
	 * into one order. Returns null once every query is exhausted.
	 */
	private SQLQuery nextHeaderQuery() {
		SQLQuery query = null;
		for (SQLQuery querj : headerQueries)
			if (querj.hasNext() && (query == null || isBefore(query, querj)))
				query = querj;
		return query;
	}

	/**
	 * Client code, with the responsible code on a second line when present.
	 */
	private String formatClient(SQLQuery query) {
		StringBuilder sb = new StringBuilder();
		sb.append(query.get("CLIENTE"));
		if (query.get("RESPONSABLE") != null)
			sb.append("\n" + query.get("RESPONSABLE"));
		return sb.toString();
	}

	/**
	 * Same two-line layout, using the client and responsible names.
	 */
	private String formatName(SQLQuery query) {
		StringBuilder sb = new StringBuilder();
		sb.append(query.get("C.NOMBREF"));
		if (query.get("R.NOMBREF") != null)
			sb.append("\n" + query.get("R.NOMBREF"));
		return sb.toString();
	}

	/**
	 * Start date, plus the end date on a second line when the order has one, both as
	 * day-month-year.
	 */
	private String formatDates(SQLQuery query) {
		StringBuilder sb = new StringBuilder();
		sb.append(query.getDate("FECHA").getDMY());
		if (query.get("FECHAFIN") != null)
			sb.append("\n" + query.getDate("FECHAFIN").getDMY());
		return sb.toString();
	}

	/**
	 * "0" is pending and "1" in progress. "2" is finished, or invoiced when an invoice series
	 * exists, with the invoice date and series.number on a second line. "3" is cancelled, with its
	 * reason code and name. Any other code throws AssertionError.
	 */
	private String formatStatus(SQLQuery query) {
		StringBuilder sb = new StringBuilder();
		String status = query.getString("SITUACION");
		if (status.equals("0")) {
			sb.append("Pendiente");
		} else if (status.equals("1")) {
			sb.append("En curso");
		} else if (status.equals("2")) {
			String series = query.getString("FACSERIE");
			sb.append(series == null ? "Finalizado" : "Facturado");
			if (series != null) {
				sb.append("\n" + query.getDate("F.FECHA").getDMY());
				sb.append("  " + series + "." + query.get("FACNUMERO"));
			}
		} else {
			if (!status.equals("3"))
				throw new AssertionError();
			sb.append("Anulado");
			Object reason = query.get("MOTIVANUL");
			if (reason != null)
				sb.append("\n" + reason + " : " + query.get("M.NOMBRE"));
		}
		return sb.toString();
	}

	/**
	 * Null when there is no notice year; otherwise the notice year and number, preceded by a line
	 * break.
	 */
	private String formatNotice(SQLQuery query) {
		return query.get("AVIANYO") == null ? null :
				"\n" + query.get("AVIANYO") + "-" + query.get("AVINUMERO");
	}

	/**
	 * Takes the invoiced amount; else prefactured material plus labor; else the material and labor
	 * totals. For example, with no invoiced amount and prefactured 100 and 50 the result is 150,
	 * converted. It also stores the order's exchange rate, which this order's detail rows read
	 * afterwards.
	 */
	private BigDecimal computeAmount(SQLQuery query) {
		exchangeRate = query.getBigDecimal("CAMBIO");
		BigDecimal granTotal = query.getBigDecimal("IMPORTEFAC");
		if (granTotal != null)
			return convertAmount(granTotal);
		granTotal = query.getBigDecimal("PREFACMAT");
		if (granTotal != null)
			return convertAmount(granTotal.add(query.getBigDecimal("PREFACMOB")));
		return convertAmount(query.getBigDecimal("TOTALMAT")
				.add(query.getBigDecimal("TOTALMOB")));
	}

	/**
	 * Converts with the current exchange rate to two decimals.
	 */
	private BigDecimal convertAmount(BigDecimal amount) {
		return ArticlePricing.scalePrice(amount, exchangeRate, 2);
	}

	/**
	 * A line without an article code is described by its own NOMBRE, otherwise by the article's
	 * name.
	 */
	private String formatConcept() {
		return materialQuery.get("ARTICULO") == null ?
				materialQuery.getString("NOMBRE") :
				materialQuery.getString("A.NOMBRE");
	}

	/**
	 * The article's scale wins when set. Otherwise the scale from the PARGEST row with code 1 is
	 * fetched on first need and cached; the code expects that row to exist, since the result of
	 * next is not checked.
	 */
	private int getScale() throws SQLException {
		Integer scl = materialQuery.getInteger("A.ESCALAV");
		if (scl != null)
			return scl;
		if (scale == null) {
			Statement statement = createStatement2();
			ResultSet rset = statement.executeQuery("SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
			rset.next();
			scale = (Integer) rset.getObject("ESCALAV");
			statement.close();
		}
		return scale;
	}

	/**
	 * Each call yields one row. Pending material lines of the current order come first, then its
	 * labor lines, and only when both are drained the next header. All fields are cleared first,
	 * so a detail row carries no header values and the reverse.
	 */
	@Override
	public SQLRow nextRow() throws SQLException {
		outputRow.setNulls();
		if (materialQuery != null && materialQuery.hasNext()) {
			int scl = getScale();
			BigDecimal qty = materialQuery.getBigDecimal("UNIDADES");
			BigDecimal price = materialQuery.getBigDecimal("PRECIO");
			BigDecimal disc = materialQuery.getBigDecimal("DESCUENTO");
			// Material prices use the article or default scale, while labor prices below always
			// use two decimals.
			BigDecimal prc1 = ArticlePricing.scalePrice(price, exchangeRate, scl);
			outputRow.set("FECHA", materialQuery.getDate("FECHA").getDMY());
			outputRow.set("ARTICULO", materialQuery);
			outputRow.set("CONCEPTO", formatConcept());
			outputRow.set("UNIDADES", qty);
			outputRow.set("PRECIO", prc1);
			outputRow.set("DESCUENTO", disc);
			outputRow.set("IMPORTE", ArticlePricing.applyDiscountTotal(qty, prc1, disc));
			outputRow.set("OBSERV", materialQuery);
			materialQuery.next();
		} else if (laborQuery != null && laborQuery.hasNext()) {
			BigDecimal hours = laborQuery.getBigDecimal("HORAS");
			BigDecimal price = laborQuery.getBigDecimal("PRECIO");
			BigDecimal disc = laborQuery.getBigDecimal("DESCUENTO");
			BigDecimal prc1 = ArticlePricing.scalePrice(price, exchangeRate, 2);
			outputRow.set("FECHA", laborQuery.getDate("FECHA").getDMY());
			outputRow.set("OPERARIO", laborQuery);
			outputRow.set("CONCEPTO", laborQuery, "O.NOMBREF");
			outputRow.set("UNIDADES", hours);
			outputRow.set("PRECIO", prc1);
			outputRow.set("DESCUENTO", disc);
			outputRow.set("IMPORTE", ArticlePricing.applyDiscountTotal(hours, prc1, disc));
			outputRow.set("OBSERV", laborQuery);
			laborQuery.next();
		} else {
			// The loop repeats only when a detail date range is set and the header just read has
			// neither material nor labor lines in range; that header is dropped and the row is
			// refilled from the next one.
			for (;;) {
				SQLQuery query = nextHeaderQuery();
				if (query == null)
					return null;
				Object year = query.get("ANYO");
				Object dept = query.get("DEPARTAMENTO");
				Object number = query.get("NUMERO");
				outputRow.set("ANYO", year);
				outputRow.set("DEPARTAMENTO", dept);
				outputRow.set("NUMERO", number);
				outputRow.set("CLIENTE", formatClient(query));
				outputRow.set("NOMBRE", formatName(query));
				outputRow.set("FECHA", formatDates(query));
				outputRow.set("SITUACION", formatStatus(query));
				outputRow.set("REFERENCIA", query);
				outputRow.set("AVISO", formatNotice(query));
				outputRow.set("IMPORTE", computeAmount(query));
				if (withObservations) {
					Object observ = query.get("OBSERV");
					if (observ == null)
						observ = query.get("DESCRIP");
					outputRow.set("OBSERV", observ);
				}
				// The key values were read before query.next moves the header on. The detail
				// queries are bound with them and run, so the next calls return this order's
				// lines.
				if (materialQuery != null) {
					int i = 1;
					materialQuery.set(i++, year);
					materialQuery.set(i++, dept);
					materialQuery.set(i++, number);
					materialQuery.run();
				}
				if (laborQuery != null) {
					int i = 1;
					laborQuery.set(i++, year);
					laborQuery.set(i++, dept);
					laborQuery.set(i++, number);
					laborQuery.run();
				}
				query.next();
				if (!hasDetailRange)
					break;
				if (materialQuery != null && materialQuery.hasNext())
					break;
				if (laborQuery != null && laborQuery.hasNext())
					break;
			}
		}
		return outputRow;
	}

	/**
	 * Releases every query and clears the references; run calls this before building new queries.
	 * The cached scale is kept.
	 */
	@Override
	public void close() throws SQLException {
		if (headerQueries != null) {
			for (SQLQuery query : headerQueries)
				closeResource(query);
			headerQueries = null;
		}
		closeResource(materialQuery);
		materialQuery = null;
		closeResource(laborQuery);
		laborQuery = null;
	}

	/**
	 * One column layout shared by header and detail rows; each row fills only the columns of its
	 * kind and leaves the rest null.
	 */
	private static final SQLRowType ROW_TYPE;

	static {
		ROW_TYPE = new SQLRowType();
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("DEPARTAMENTO", Types.CHAR);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
		ROW_TYPE.add("CLIENTE", Types.CHAR);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("FECHA", Types.CHAR); // varias fechas (^m)
		ROW_TYPE.add("SITUACION", Types.CHAR);
		ROW_TYPE.add("REFERENCIA", Types.CHAR);
		ROW_TYPE.add("AVISO", Types.CHAR);
		ROW_TYPE.add("OBSERV", Types.CHAR); // observ en cabecera o linea
		ROW_TYPE.add("ARTICULO", Types.CHAR);
		ROW_TYPE.add("OPERARIO", Types.INTEGER);
		ROW_TYPE.add("CONCEPTO", Types.CHAR);
		ROW_TYPE.add("UNIDADES", Types.DECIMAL);
		ROW_TYPE.add("PRECIO", Types.DECIMAL);
		ROW_TYPE.add("DESCUENTO", Types.DECIMAL);
		ROW_TYPE.add("IMPORTE", Types.DECIMAL);
	}
}
