/*
 * Schedules contract billing: for each open contract matching the filters, walks its active lines
 * and, for each line, works out the next due date from FECHAINI or the line's latest recorded
 * part. It then either writes aviso or trabajo documents at PERIODO-month steps, or, in preview,
 * queues one descriptive row per document it would write. run must be called first: it opens the
 * contract cursor and a line cursor that is re-run for each contract, and nextWorkDate advances
 * both in step. Every written document also gets a CTOSPARTES row, which later runs read as the
 * line's latest part, so repeated runs continue the schedule instead of repeating dates.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class ContractBilling2 extends TypedConnection {
	/**
	 * contractQuery is the outer cursor over contracts; lineQuery is re-run with the current
	 * contract's CODIGO, so its rows always belong to the contract that contractQuery is on.
	 */
	private SQLQuery contractQuery, lineQuery;
	private PreparedStatement workDateStatement, partInsertStatement;
	private RecordForm avisoWriter;
	private WorkHeaderTable trabajoWriter;
	private NumberSequencer yearSequence;
	private ArticlePricing rateLookup;
	/**
	 * Date window set by run; toDate may be null, in which case each line yields a single date.
	 */
	private XDate fromDate, toDate;
	/**
	 * True when documents are written and nextRow returns progress codes; false for preview rows.
	 */
	private boolean byWork;
	/**
	 * Shared scratch calendar for all month arithmetic; every use sets its time first, so nothing
	 * carries over between calls.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	// Queue for holding generated rows pending retrieval via nextRow()
	private RingDeque rowQueue = new RingDeque();
	/**
	 * Reused for every progress row that fetchBatch returns, so a caller must read it before
	 * calling nextRow again.
	 */
	private final SQLRow resultRow = new SQLRow(codeColumns);
	private static final SQLRowType codeColumns = new SQLRowType(),
			rowColumns = new SQLRowType();
	static {
		// Progress row layout: only the code of the contract being processed.
		codeColumns.add("CODIGO", Types.INTEGER);
	}
	static {
		// Preview row layout, one row per document that would be created.
		rowColumns.add("CONTRATO", Types.INTEGER);
		rowColumns.add("CLIENTE", Types.INTEGER);
		rowColumns.add("C.NOMBRE", Types.CHAR);
		rowColumns.add("TIPO", Types.CHAR);
		rowColumns.add("FECHA", Types.DATE);
		rowColumns.add("DEPARTAMENTO", Types.CHAR);
		rowColumns.add("OPERARIO", Types.INTEGER);
		rowColumns.add("O.NOMBRE", Types.CHAR);
		rowColumns.add("DESCRIP", Types.CHAR);
	}

	// Parameters: contract, client, department; start, end date; false for
	// preview
	@Override
	public void run(XArray params) throws SQLException {
		// Parameters are read by position in the order listed above; contract, client, department
		// and toDate may each be null, meaning no filter or no upper limit.
		Iterator iter = params.iterator();
		Integer contract = (Integer) iter.next(), client = (Integer) iter.next();
		String dept = (String) iter.next();
		fromDate = XDate.get(iter.next());
		toDate = XDate.get(iter.next());
		byWork = ((Boolean) iter.next()).booleanValue();
		assert !iter.hasNext();
		// Releases cursors and helpers from any earlier run, so this run starts from fresh
		// queries.
		close();
		setRowType(byWork ? codeColumns : rowColumns);
		// The contract cursor must be open before the line query, which binds the first contract's
		// code.
		openContractQuery(contract, client);
		openLineQuery(dept);
	}

	private void openContractQuery(Integer contract, Integer client) {
		StringBuilder query = new StringBuilder();
		// CONTRATOS is joined to its client, the client's contact row, the currency, the payment
		// form, representative R and R's zone chief J, so each contract row carries every value
		// the documents copy.
		query.append("SELECT EXCLUSIVE CODIGO,CLIENTE,X.NOMBREF,");
		query.append("C.MONEDA,M.SIMBOLO,FECHABAJ,");
		query.append("FORMAPAGO,F.NOMBRE,DTOCOM,DTOESP,DTOPPAG,");
		query.append("REPRESENTANTE,COMISION,R.JEFEZONA,J.COMISIONJ ");
		query.append("FROM CONTRATOS,CLIENTES C,CONTACTOS X,");
		query.append("MONEDAS M,FORMASPAGO F,");
		query.append("REPRESENTANTES R,REPRESENTANTES J ");
		query.append("WHERE");
		if (contract != null)
			query.append(" CODIGO=" + contract + " AND");
		query.append(" CLIENTE=C.CODIGO");
		query.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		query.append(" AND C.MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");
		query.append(" AND REPRESENTANTE=R.CODIGO AND R.JEFEZONA=J.CODIGO ");
		// Without a contract, the FINALIZADO=FALSE index range, narrowed to the client if one is
		// given, selects open contracts in client order; with a contract, plain predicates filter
		// that single contract.
		if (contract == null) {
			query.append(" ORDER BY FINALIZADO,CLIENTE,CODIGO");
			query.append(" INDEX FINALIZADO=FALSE");
			if (client != null)
				query.append(",CLIENTE=" + client);
		} else {
			query.append(" AND NOT FINALIZADO");
			if (client != null)
				query.append(" AND CLIENTE=" + client);
		}
		contractQuery = newQuery(query.toString());
		contractQuery.run();
	}

	private void openLineQuery(String dep) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("SELECT EXCLUSIVE CONTRATO,LINEA,FECHAINI,TIPO,");
		query.append("DEPARTAMENTO,OPERARIO,O.NOMBREF,");
		query.append("PERIODO,PRECIOHORA,DESCRIP ");
		query.append("FROM CTOSACT,CONTACTOS O ");
		// Outer joins to CONTACTOS of type 'O' keep lines whose OPERARIO has no contact row,
		// leaving the operator name null.
		query.append("WHERE 'O'*=O.TIPO AND OPERARIO*=O.CODIGO ");
		query.append("AND TIPO<>NULL ");
		if (dep != null) {
			query.append("AND DEPARTAMENTO='");
			// Single quotes are doubled so the department is embedded as an SQL string literal.
			query.append(dep.replace("'", "''") + "' ");
		}
		query.append("ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");
		lineQuery = newQuery(query.toString());
		// Only the first contract's lines are loaded here; lines of later contracts are loaded by
		// nextWorkDate.
		if (contractQuery.hasNext()) {
			lineQuery.set(1, contractQuery.get("CODIGO"));
			lineQuery.run();
		}
		query.setLength(0);
		query.append("SELECT FECHA FROM CTOSPARTES ");
		// Descending order within the contract and line index makes the first row the line's
		// latest part date, so a fetch size of 1 is enough.
		query.append("ORDER BY CONTRATO DESC,LINEA DESC,FECHA DESC ");
		query.append("INDEX CONTRATO=?,LINEA=?");
		workDateStatement = prepareStatement2(query.toString());
		workDateStatement.setFetchSize(1);
	}

	/**
	 * Returns the next due date, moving across lines and contracts as needed, or null once the
	 * contracts are exhausted. It leaves lineQuery on the line it dated; the caller advances it
	 * afterwards.
	 */
	private XDate nextWorkDate() throws SQLException {
		while (true) {
			XDate date;
			int period;
			if (lineQuery.hasNext())
				date = lineQuery.getDate("FECHAINI");
			else {
				// The current contract's lines are used up: move to the next contract and reload
				// the line cursor for it.
				contractQuery.next();
				if (contractQuery.hasNext()) {
					lineQuery.set(1, contractQuery.get("CODIGO"));
					lineQuery.run();
					continue;
				}
				return null;
			}
			workDateStatement.setObject(1, lineQuery.get("CONTRATO"));
			workDateStatement.setObject(2, lineQuery.get("LINEA"));
			// See whether the line has parts
			ResultSet rs = workDateStatement.executeQuery();
			if (rs.next()) {
				date = (XDate) rs.getObject("FECHA");
				// Has parts: date is that of the latest one, advanced by
				// period if any
				period = lineQuery.getInt("PERIODO");
				// For example, a latest part on the 10th with PERIODO 2 gives the 10th two months
				// later; with PERIODO 0 the part's own date is kept.
				if (period > 0) {
					calendar.setTime(date);
					calendar.add(Calendar.MONTH, period);
					date = new XDate(calendar);
				}
			}
			// Dates before fromDate are raised to it; a line whose date already lies past toDate
			// is skipped and produces nothing.
			if (date.compareTo(fromDate) < 0)
				date = fromDate;
			else if (toDate != null && date.compareTo(toDate) > 0) {
				lineQuery.next();
				continue;
			}
			return date;
		}
	}

	private Integer yearFor(XDate date) throws SQLException {
		// The helper is created on first use and kept until close.
		if (yearSequence == null) {
			yearSequence = new NumberSequencer();
			yearSequence.copyFrom(this);
		}
		return yearSequence.yearOf(date);
	}

	private BigDecimal exchangeRate(XDate date) throws SQLException {
		if (rateLookup == null) {
			rateLookup = new ArticlePricing();
			rateLookup.copyFrom(this);
		}
		// The rate is for the contract's currency on the document date.
		Integer currency = contractQuery.getInteger("C.MONEDA");
		return rateLookup.getExchangeRate(currency, date);
	}

	private void insertPart(XDate fecha, Integer aAnyo, Integer aNumero,
			Integer tAnyo, String tDep, Integer tNumero) throws SQLException {
		// Exactly one key set is given: aviso year and number, or trabajo year, department and
		// number.
		assert aAnyo != null && aNumero != null && tAnyo == null && tDep == null
				&& tNumero == null || aAnyo == null && aNumero == null
				&& tAnyo != null && tDep != null && tNumero != null;
		if (partInsertStatement == null)
			partInsertStatement = prepareInsert("CTOSPARTES", "CONTRATO",
					"LINEA", "FECHA", "AANYO", "ANUMERO", "TANYO", "TDPTO",
					"TNUMERO", "IMPRIMIR");
		int ndx = 1;
		// Contract and line come from the line cursor's current row, so this must run before
		// lineQuery advances.
		partInsertStatement.setObject(ndx++, lineQuery.get("CONTRATO"));
		partInsertStatement.setObject(ndx++, lineQuery.get("LINEA"));
		partInsertStatement.setObject(ndx++, fecha);
		partInsertStatement.setObject(ndx++, aAnyo);
		partInsertStatement.setObject(ndx++, aNumero);
		partInsertStatement.setObject(ndx++, tAnyo);
		partInsertStatement.setObject(ndx++, tDep);
		partInsertStatement.setObject(ndx++, tNumero);
		partInsertStatement.setObject(ndx++, Boolean.TRUE);
		partInsertStatement.executeUpdate();
	}

	private String observationText() {
		StringBuilder text = new StringBuilder();
		text.append("Contrato " + lineQuery.get("CONTRATO") + "\n");
		String descrip = lineQuery.getString("DESCRIP");
		if (descrip != null)
			text.append(descrip);
		return text.toString();
	}

	private void writeAviso(XDate fecha) throws SQLException {
		if (avisoWriter == null) {
			avisoWriter = new RecordForm();
			avisoWriter.attach(this);
		}
		avisoWriter.setupTable("AVISOS", "ANYO,NUMERO", true);
		SQLRow row = avisoWriter.getRow();
		row.set("ANYO", yearFor(fecha));
		// The database user name of this connection is recorded as the creating user.
		row.set("USUARIO", getConnection().getMetaData().getUserName());
		row.set("CLIENTE", contractQuery);
		row.set("FECHA", fecha);
		row.set("HORA", new XTime("00:00"));
		row.set("DEPARTAMENTO", lineQuery);
		row.set("OPERARIO", lineQuery);
		row.set("SITUACION", "0");
		row.set("NOFACTFIN", Boolean.FALSE);
		row.set("OBSERV", observationText());
		avisoWriter.onSave();
		// NUMERO is not set before onSave; it is read back from the saved row to link the new part
		// to this aviso.
		insertPart(fecha, row.getInteger("ANYO"),
				row.getInteger("NUMERO"), null, null, null);
	}

	private void writeTrabajo(XDate fecha) throws SQLException {
		if (trabajoWriter == null) {
			trabajoWriter = new WorkHeaderTable();
			trabajoWriter.attach(this);
		}
		BigDecimal cJefeZona = contractQuery
				.getBigDecimal("J.COMISIONJ");
		trabajoWriter.setupKeys();
		SQLRow row = trabajoWriter.getRow();
		row.set("ANYO", yearFor(fecha));
		row.set("DEPARTAMENTO", lineQuery);
		row.set("CLIENTE", contractQuery);
		row.set("FECHA", fecha);
		// The three-argument form names a differently named source column, here OPERARIO for
		// RESPONSABLE.
		row.set("RESPONSABLE", lineQuery, "OPERARIO");
		row.set("SITUACION", "0");
		row.set("REFERENCIA", "Contrato " + lineQuery.get("CONTRATO"));
		row.set("FORMAPAGO", contractQuery);
		row.set("DTOCOM", contractQuery);
		row.set("DTOESP", contractQuery);
		row.set("DTOPPAG", contractQuery);
		row.set("CAMBIO", exchangeRate(fecha));
		row.set("PRECIOHORA", lineQuery);
		row.set("TOTALMAT", Numbers.ZERO);
		row.set("TOTALMOB", Numbers.ZERO);
		row.set("REPRESENTANTE", contractQuery);
		row.set("COMISION", contractQuery);
		row.set("JEFEZONA", contractQuery, "R.JEFEZONA");
		// When the zone chief has no commission rate, zero is stored instead of null.
		row.set("COMISIONJ", cJefeZona == null ? Numbers.ZERO
				: cJefeZona);
		row.set("OBSERV", lineQuery, "DESCRIP");
		trabajoWriter.onSave();
		// Links the part to the trabajo by year, department and the number read back after onSave.
		insertPart(fecha, null, null, row.getInteger("ANYO"),
				row.getString("DEPARTAMENTO"),
				row.getInteger("NUMERO"));
	}

	/*
	 * For the current contract line, create an aviso or a trabajo for each
	 * date from the given one, advancing PERIODO months each time, up to
	 * toDate and the contract's FECHABAJ. Only one is created if toDate is
	 * null, none if PERIODO is not positive.
	 */
	private void generateDocuments(XDate date) throws SQLException {
		XDate bajaFecha = contractQuery.getDate("FECHABAJ");
		int period = lineQuery.getInt("PERIODO");
		String tipo = lineQuery.getString("TIPO");
		// If no period, skip the line
		if (period <= 0)
			return;
		// Example: PERIODO 1, toDate two months after the start date, no FECHABAJ: documents at
		// the start date and one and two months later; three months exceeds toDate and stops the
		// loop.
		while (bajaFecha == null || date.compareTo(bajaFecha) <= 0) {
			// Any TIPO other than A or T raises AssertionError.
			if (tipo.equals("A"))
				writeAviso(date);
			else if (tipo.equals("T"))
				writeTrabajo(date);
			else
				throw new AssertionError();
			// Done if toDate is not set
			if (toDate == null)
				break;
			calendar.setTime(date);
			calendar.add(Calendar.MONTH, period);
			date = new XDate(calendar);
			// Similarly done for dates beyond toDate
			if (date.compareTo(toDate) > 0)
				break;
		}
	}

	/**
	 * Processes lines until more than a second has passed, then returns the current contract code
	 * as progress; the next call resumes from the cursors' current positions, and null means all
	 * work is done.
	 */
	private SQLRow fetchBatch() throws SQLException {
		long startTime = System.currentTimeMillis();
		XDate date;
		while ((date = nextWorkDate()) != null) {
			generateDocuments(date);
			checkCancelled();
			// lineQuery advances only after the line's documents and parts are written, since both
			// read its current row.
			lineQuery.next();
			// After more than a second, return the current contract code
			if (System.currentTimeMillis() - startTime > 1000) {
				resultRow.set("CODIGO", contractQuery.getInteger("CODIGO"));
				return resultRow;
			}
		}
		return null;
	}

	/*
	 * Similar to generateDocuments(), but now enqueue a row for every date up
	 * to the calculated limit. Lines without a positive PERIODO are skipped.
	 */
	private void queueRows(XDate date) {
		XDate bajaFecha = contractQuery.getDate("FECHABAJ");
		int period = lineQuery.getInt("PERIODO");
		String tipo = lineQuery.getString("TIPO"), tipoDesc;
		// If no period, skip the line
		if (period <= 0)
			return;
		if (tipo.equals("A"))
			tipoDesc = "Aviso";
		else if (tipo.equals("T"))
			tipoDesc = "Trabajo";
		else
			throw new AssertionError();
		while (bajaFecha == null || date.compareTo(bajaFecha) <= 0) {
			// A new row for each entry, unlike resultRow, because queued rows are held until
			// nextRow hands them out.
			SQLRow row = new SQLRow(rowColumns);
			row.set("CONTRATO", contractQuery, "CODIGO");
			row.set("CLIENTE", contractQuery, "CLIENTE");
			row.set("C.NOMBRE", contractQuery, "X.NOMBREF");
			row.set("TIPO", tipoDesc);
			row.set("FECHA", date);
			row.set("DEPARTAMENTO", lineQuery);
			row.set("OPERARIO", lineQuery);
			row.set("O.NOMBRE", lineQuery, "O.NOMBREF");
			row.set("DESCRIP", lineQuery);
			rowQueue.add(row);
			// Done if toDate is not set
			if (toDate == null)
				break;
			calendar.setTime(date);
			calendar.add(Calendar.MONTH, period);
			date = new XDate(calendar);
			// Similarly done for dates beyond toDate
			if (date.compareTo(toDate) > 0)
				break;
		}
	}

	private SQLRow fetchQueuedRow() throws SQLException {
		// Keeps loading lines while the queue is empty, since a line with a PERIODO that is not
		// positive queues nothing; rows come out in the order they were added.
		while (rowQueue.isEmpty()) {
			XDate date = nextWorkDate();
			if (date == null)
				return null;
			queueRows(date);
			checkCancelled();
			lineQuery.next();
		}
		return (SQLRow) rowQueue.removeFirst();
	}

	// Generating documents, returns the current contract code about once a
	// second; in preview, returns one row per document that would be created
	@Override
	public SQLRow nextRow() throws SQLException {
		return byWork ? fetchBatch() : fetchQueuedRow();
	}

	@Override
	public void close() throws SQLException {
		// Each resource is closed and nulled, so run can reopen the queries and the lazy helpers
		// are rebuilt on next use.
		closeResource(contractQuery);
		contractQuery = null;
		closeResource(lineQuery);
		lineQuery = null;
		closeResource(workDateStatement);
		workDateStatement = null;
		closeResource(partInsertStatement);
		partInsertStatement = null;
		closeResource(avisoWriter);
		avisoWriter = null;
		closeResource(trabajoWriter);
		trabajoWriter = null;
		closeResource(yearSequence);
		yearSequence = null;
		closeResource(rateLookup);
		rateLookup = null;
	}
}
