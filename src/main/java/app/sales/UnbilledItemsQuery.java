/*
 * Lists delivery notes and jobs not yet invoiced, merging both into one list by client. run reads
 * five parameters and runs one query for each kind of document. Each nextRow call takes the next
 * document from whichever query has the lower client, converts its amount with the document's own
 * exchange rate, and returns a shared row.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class UnbilledItemsQuery extends TypedConnection {

	/**
	 * nextRow does not check these for null, so calling it before run or after close throws
	 * NullPointerException.
	 */
	private SQLQuery albaranQuery, trabajoQuery;
	private final SQLRow row = newRowOf(rowType);

	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("TIPO", Types.CHAR);
		rowType.add("DOCUMENTO", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
		rowType.add("REFERENCIA", Types.CHAR);
		rowType.add("IMPORTE", Types.DECIMAL);
		rowType.add("NOFACTURAR", Types.BIT);
	}

	@Override
	public void run(XArray in) throws SQLException {
		// Parameters are positional: date limit, starting client, include notes flagged not to
		// invoice, include such jobs, require signature.
		Iterator<Object> ii = in.iterator();
		XDate fecha = XDate.get(ii.next());
		Integer clienteMin = (Integer) ii.next();
		boolean nofactAlb = (Boolean) ii.next();
		boolean nofactTrab = (Boolean) ii.next();
		boolean firma = (Boolean) ii.next();
		// Only checked when assertions are enabled; extra parameters are otherwise ignored.
		assert !ii.hasNext();

		close();
		buildAlbaranQuery(fecha, clienteMin, nofactAlb, firma);
		buildTrabajoQuery(fecha, clienteMin, nofactTrab, firma);
	}

	private void buildAlbaranQuery(XDate fecha, Integer clienteMin,
			boolean nofactAlb, boolean firma) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CLIENTE,C.NOMBREF,ANYO,SERIE,NUMERO,");
		sb.append("FECHA,REFERENCIA,CAMBIO,TOTALBARAN,NOFACTURAR ");
		sb.append("FROM VENALBARANES,CONTACTOS C ");
		sb.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
		if (!nofactAlb)
			sb.append("AND NOFACTURAR=FALSE ");
		if (fecha != null)
			sb.append("AND FECHA<='" + fecha + "' ");
		if (firma)
			sb.append("AND FIRMA<>NULL ");
		sb.append("ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO ");
		sb.append("INDEX FACANYO=NULL");
		if (clienteMin != null)
			sb.append(",CLIENTE=" + clienteMin);
		albaranQuery = newQuery(sb.toString());
		albaranQuery.run();
	}

	/**
	 * The nofactAlb parameter receives the jobs flag passed by run.
	 */
	private void buildTrabajoQuery(XDate fecha, Integer clienteMin,
			boolean nofactAlb, boolean firma) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CLIENTE,C.NOMBREF,ANYO,DEPARTAMENTO,NUMERO,");
		sb.append("FECHAFIN,REFERENCIA,A.SITUACION,A.NOFACTFIN,CAMBIO,");
		sb.append("IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB ");
		sb.append("FROM TRABAJOS,CONTACTOS C,AVISOS A ");
		sb.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
		sb.append("AND AVIANYO=A.ANYO AND AVINUMERO=A.NUMERO ");
		// Keeps jobs whose notice has no situation, situation '3' or NOFACTFIN false; nextRow sets
		// NOFACTURAR from the negation of this test.
		if (!nofactAlb)
			sb.append("AND (A.SITUACION=NULL OR " +
					"(A.SITUACION='3' OR A.NOFACTFIN=FALSE)) ");
		if (fecha != null)
			sb.append("AND FECHAFIN<='" + fecha + "' ");
		if (firma)
			sb.append("AND FIRMA<>NULL ");
		sb.append("ORDER BY ");
		// nextRow merges by comparing CLIENTE values, so it expects each stream to arrive in
		// client order.
		sb.append("FACANYO,SITUACION,CLIENTE,ANYO,DEPARTAMENTO,NUMERO ");
		sb.append("INDEX FACANYO=NULL,SITUACION='2'");
		if (clienteMin != null)
			sb.append(",CLIENTE=" + clienteMin);
		trabajoQuery = newQuery(sb.toString());
		trabajoQuery.run();
	}

	private BigDecimal multiplyRounded(BigDecimal amount, BigDecimal exchangeRate) {
		// Rounds to cents with HALF_UP: 10.125 at a rate of 1 gives 10.13.
		return amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal albaranAmount() {
		BigDecimal importe = albaranQuery.getBigDecimal("TOTALBARAN");
		BigDecimal cambio = albaranQuery.getBigDecimal("CAMBIO");
		return multiplyRounded(importe, cambio);
	}

	/**
	 * Uses IMPORTEFAC if present, else PREFACMAT plus PREFACMOB, else TOTALMAT plus TOTALMOB; for
	 * example, 50 plus 25.50 at a rate of 1 gives 75.50.
	 */
	private BigDecimal trabajoAmount() {
		BigDecimal cambio = trabajoQuery.getBigDecimal("CAMBIO");
		BigDecimal importe = trabajoQuery.getBigDecimal("IMPORTEFAC");
		if (importe != null) {
			return multiplyRounded(importe, cambio);
		} else {
			importe = trabajoQuery.getBigDecimal("PREFACMAT");
			if (importe != null)
				return multiplyRounded(importe.add(trabajoQuery.getBigDecimal("PREFACMOB")), cambio);
			else
				return multiplyRounded(trabajoQuery.getBigDecimal("TOTALMAT").add(trabajoQuery.getBigDecimal("TOTALMOB")), cambio);
		}
	}

	// Merges both queries by client; on equal client the delivery note comes first.
	@Override
	public SQLRow nextRow() {
		row.setNulls();

		// A delivery note wins when jobs are exhausted or its client is lower or equal: with
		// clients 7 and 7 the note is emitted, with 9 and 4 the job is.
		if (albaranQuery.hasNext() && (!trabajoQuery.hasNext()
				|| albaranQuery.getInt("CLIENTE") <= trabajoQuery.getInt("CLIENTE"))) {

			row.set("DOCUMENTO", albaranQuery.get("ANYO") + "-" +
					albaranQuery.get("SERIE") + "." + albaranQuery.get("NUMERO"));
			row.set("CLIENTE", albaranQuery);
			row.set("NOMBRE", albaranQuery, "C.NOMBREF");
			row.set("TIPO", "Albarán");
			row.set("FECHA", albaranQuery);
			row.set("REFERENCIA", albaranQuery);
			row.set("IMPORTE", albaranAmount());
			row.set("NOFACTURAR", albaranQuery);

			albaranQuery.next();
			return row;

		} else if (trabajoQuery.hasNext()) {

			row.set("DOCUMENTO", trabajoQuery.get("ANYO") + "-" +
					trabajoQuery.get("DEPARTAMENTO") + "." + trabajoQuery.get("NUMERO"));
			String citaSituacion = trabajoQuery.getString("A.SITUACION");
			// A job is flagged only when its situation is set, is not '3', and NOFACTFIN is true.
			row.set("NOFACTURAR", Boolean.valueOf(citaSituacion != null && !"3".equals(citaSituacion)
						&& trabajoQuery.getBoolean("A.NOFACTFIN")));
			row.set("CLIENTE", trabajoQuery);
			row.set("NOMBRE", trabajoQuery, "C.NOMBREF");
			row.set("TIPO", "Trabajo");
			row.set("FECHA", trabajoQuery, "FECHAFIN");
			row.set("REFERENCIA", trabajoQuery);
			row.set("IMPORTE", trabajoAmount());

			trabajoQuery.next();
			return row;

		} else
			return null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(albaranQuery);
		// With both fields null, nextRow fails until run is called again.
		albaranQuery = null;
		closeResource(trabajoQuery);
		trabajoQuery = null;
	}

}
