/*
 * Builds a client listing from OPERCLIENTES, filtered by the criteria in a single map, and returns
 * it one row per nextRow call. run releases earlier queries, sets one row type covering client,
 * classification and follow-up columns, runs the main client query, and prepares the optional
 * per-client classification and follow-up queries. For each client, nextRow buffers the client row
 * and then its classification rows, and registers its follow-up query as pending. Buffered rows
 * are returned first, then the pending follow-up rows, and only then does the main query move to
 * the next client.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class ClientReader extends TypedConnection {
	private SQLQuery mainQuery;
	private SQLQuery classQuery;
	private SQLQuery securityQuery;
	/**
	 * Client column names in SELECT order; emitClientRow copies the same names from the main
	 * query.
	 */
	private LinkedList columns;
	/**
	 * Insertion-ordered queries keyed by table name; nextRow reads the first entry and writes its
	 * key into TABLA.
	 */
	private LinkedHashMap pendingQueries;
	private final SQLRowType rowType;
	/**
	 * FIFO buffer of rows built for the current client, drained before anything else in nextRow.
	 */
	private LinkedList rows;

	public ClientReader() {
		columns = new LinkedList();
		pendingQueries = new LinkedHashMap();
		rowType = new SQLRowType();
		rows = new LinkedList();
		// These calls fix the SELECT column order built in appendCriteria.
		addColumn("CODIGO", Types.INTEGER);
		addColumn("NOMBREF", Types.CHAR);
		addColumn("NOMBREC", Types.CHAR);
		addColumn("DOMICILIO", Types.CHAR);
		addColumn("DOMICILIO2", Types.CHAR);
		addColumn("CPOSTAL", Types.CHAR);
		addColumn("POBLACION", Types.CHAR);
		addColumn("PROVINCIA", Types.CHAR);
		addColumn("PAIS", Types.CHAR);
		addColumn("DNICIF", Types.CHAR);
		addColumn("TELEFONO", Types.CHAR);
		addColumn("FAX", Types.CHAR);
		addColumn("EMAIL", Types.CHAR);
		addColumn("WEB", Types.CHAR);
		addColumn("CONTACTO", Types.CHAR);
		addColumn("OBSERV", Types.CHAR);
		// These columns go only into the row type, not into columns, so they are never selected
		// from OPERCLIENTES.
		rowType.add("CLASIFIC_CODIGO", Types.CHAR);
		rowType.add("CLASIFIC_NOMBRE", Types.CHAR);
		rowType.add("TABLA", Types.CHAR);
		rowType.add("OPERCLISEG_FECHA", Types.DATE);
		rowType.add("OPERCLISEG_OPERARIO", Types.CHAR);
		rowType.add("OPERCLISEG_CONCEPTO", Types.CHAR);
		rowType.add("OPERCLISEG_OBSERV", Types.CHAR);
	}

	private void addColumn(String name, int type) {
		columns.add(name);
		rowType.add(name, type);
	}

	@Override   
	public void run(XArray array) throws SQLException {
		// Nulling the queries matters because a later run with classification or follow-ups turned
		// off must not reuse the statements from an earlier run.
		close();
		setRowType(rowType);
		assert array.size() == 1;
		loadAll((XMap)array.get(0));
	}

	private void loadAll(XMap map) {
		// Only loadClients runs a query here; the other two only prepare statements that are bound
		// and run once per client.
		loadClients(map);
		prepareClassQuery(map);
		prepareSecurityQuery(map);
	}

	private void loadClients(XMap map) {
		Integer operario = map.getInteger("OPERARIO");
		Integer start = map.getInteger("INICIO");
		Integer end = map.getInteger("FIN");
		Boolean allTypes = map.getBoolean("TIPTODOS");
		XArray types = (XArray)map.get("TIPTIPOS");
		StringBuilder builder = new StringBuilder();
		StringBuilder builder1 = new StringBuilder();
		// builder receives the comma-separated column list and builder1 receives WHERE conditions,
		// each prefixed with " AND ".
		appendCriteria(map, builder, builder1);
		StringBuilder builder2 = new StringBuilder();
		builder2.append((new StringBuilder("SELECT ")).append(builder).append(" FROM OPERCLIENTES").toString());
		// The type check is added to FROM with two placeholders, which precede any WHERE
		// placeholder in the statement text.
		if (types != null) {
			builder2.append(",TIPOS_COMPROBAR ('OPERCLITIPOS',");
			builder2.append("'CLIENTE',CODIGO,?,?)");
			builder1.append(" AND TIPOS_COMPROBAR");
		}
		// Dropping the first " AND " turns " AND CPOSTAL>=? AND CODPAIS=?" into "CPOSTAL>=? AND
		// CODPAIS=?".
		if (builder1.length() > 0)
			builder2.append((new StringBuilder(" WHERE ")).append(builder1.substring(" AND ".length())).toString());
		// With an operator, rows are ordered by operator and then code, and the index is limited
		// to that operator.
		if (operario == null)
			builder2.append(" ORDER BY CODIGO");
		else
			builder2.append((new StringBuilder(" ORDER BY OPERARIO,CODIGO INDEX OPERARIO=")).append(operario).toString());
		if (start != null || end != null) {
			// Code bounds extend the operator INDEX clause when present, else start one. Equal
			// start and end become an exact match; otherwise they are range limits, which include
			// both ends.
			builder2.append(operario == null ? " INDEX " : ",");
			if (start != null && start.equals(end))
				builder2.append((new StringBuilder("CODIGO=")).append(start).toString());
			else {
				if (start != null) {
					builder2.append((new StringBuilder("CODIGO>")).append(start).toString());
					if (end != null)
						builder2.append(',');
				}
				if (end != null)
					builder2.append((new StringBuilder("CODIGO<")).append(end).toString());
			}
		}
		mainQuery = newQuery(builder2.toString());
		// Bind order must match placeholder order: first the two type arguments, then CPINI, CPFIN
		// and CODPAIS, in the same order in which appendCriteria adds their conditions.
		int next = 1;
		if (types != null) {
			mainQuery.set(next++, allTypes);
			mainQuery.set(next++, types);
		}
		Object obj;
		if ((obj = map.get("CPINI")) != null)
			mainQuery.set(next++, obj);
		if ((obj = map.get("CPFIN")) != null)
			mainQuery.set(next++, obj);
		if ((obj = map.get("CODPAIS")) != null)
			mainQuery.set(next++, obj);
		mainQuery.run();
	}

	private void appendCriteria(XMap map, StringBuilder builder, StringBuilder builder1) {
		Iterator iterator = columns.iterator();
		// columns always holds the sixteen names added by the constructor, so the first next() has
		// an element.
		builder.append((String)iterator.next());
		while (iterator.hasNext())
			builder.append("," + (String)iterator.next());

		if (map.get("CPINI") != null)
			builder1.append(" AND CPOSTAL>=?");
		if (map.get("CPFIN") != null)
			builder1.append(" AND CPOSTAL<=?");
		if (map.get("CODPAIS") != null)
			builder1.append(" AND CODPAIS=?");
	}

	/**
	 * Copies every client column from the main query's current row into one output row.
	 */
	private void emitClientRow() {
		SQLRow row = newRow();
		Iterator iterator = columns.iterator();
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			row.set(name, mainQuery.get(name));
		}
		addRow(row);
	}

	/**
	 * Without CLASIFICACION the query stays null, and emitClassRows then adds nothing.
	 */
	private void prepareClassQuery(XMap map) {
		Boolean classified = map.getBoolean("CLASIFICACION");
		if (classified==null || !classified)
			return;
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT TIPO,T.NOMBRE");
		builder.append(" FROM OPERCLITIPOS,TIPOSCLI T");
		builder.append(" WHERE TIPO=T.CODIGO");
		builder.append(" ORDER BY CLIENTE");
		builder.append(" INDEX CLIENTE=?");
		classQuery = newQuery(builder.toString());
	}

	private void emitClassRows() {
		if (classQuery == null)
			return;
		// The single placeholder is the current client's code, and the query is rerun for each
		// client.
		classQuery.set(1, mainQuery.get("CODIGO"));
		classQuery.run();
		while (classQuery.hasNext()) {
			SQLRow row = newRow();
			row.set("CLASIFIC_CODIGO", classQuery, "TIPO");
			row.set("CLASIFIC_NOMBRE", classQuery, "T.NOMBRE");
			addRow(row);
			classQuery.next();
		}
	}

	private void addRow(SQLRow sqlrow) {
		rows.add(sqlrow);
	}

	private void putPending(String key, SQLQuery sqlquery) {
		pendingQueries.put(key, sqlquery);
	}

	/**
	 * Without OPERCLISEG the follow-up query stays null, and emitSecurityRows does nothing.
	 */
	private void prepareSecurityQuery(XMap map) {
		Boolean securityOn = map.getBoolean("OPERCLISEG");
		if (securityOn==null || !securityOn)
			return;
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT FECHA,O.NOMBREF,T.NOMBRE,OBSERV ");
		builder.append("FROM OPERCLISEG,CONTACTOS O,SEGTIPOS T ");
		builder.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
		builder.append("AND SEGTIPO=T.CODIGO ");
		// Descending order with a FECHA> bound yields follow-ups up to the given date, newest
		// first.
		builder.append("ORDER BY CLIENTE DESC,FECHA DESC,LINEA DESC ");
		builder.append("INDEX CLIENTE=?");
		// FECHASEG is inlined as a quoted literal in the index clause, in XDate's string form.
		XDate date = (XDate)map.get("FECHASEG");
		if (date != null)
			builder.append((new StringBuilder(",FECHA>'")).append(date).append("'").toString());
		securityQuery = newQuery(builder.toString());
	}

	private void emitSecurityRows() {
		if (securityQuery == null)
			return;
		// Follow-up rows are not buffered here; the query is handed to nextRow, which reads one
		// row per call.
		securityQuery.set(1, mainQuery.get("CODIGO"));
		securityQuery.run();
		putPending("OPERCLISEG", securityQuery);
	}

	/**
	 * OPERCLISEG is the only known key, and any other key throws. When the query has no current
	 * row, an empty row is still returned, and the caller tags it with TABLA.
	 */
	private SQLRow securityRow(String table) throws SQLException {
		if ("OPERCLISEG".equals(table)) {
			SQLRow row = newRow();
			if (!securityQuery.hasNext())
				return row;
			row.set("OPERCLISEG_FECHA", securityQuery, "FECHA");
			row.set("OPERCLISEG_OPERARIO", securityQuery, "O.NOMBREF");
			row.set("OPERCLISEG_CONCEPTO", securityQuery, "T.NOMBRE");
			row.set("OPERCLISEG_OBSERV", securityQuery, "OBSERV");
			return row;
		} else {
			throw new SQLException((new StringBuilder("No se ha leído la tabla: ")).append(table).toString());
		}
	}

	@Override   
	public final SQLRow nextRow() throws SQLException {
		// Order of sources: buffered client and classification rows, then the pending follow-up
		// query, then the next client.
		if (!rows.isEmpty())
			return (SQLRow)rows.removeFirst();
		if (!pendingQueries.isEmpty()) {
			String key = (String)((Map.Entry)pendingQueries.entrySet().iterator().next()).getKey();
			SQLQuery query = (SQLQuery)pendingQueries.get(key);
			// Removed when no row follows the current one, so the query is dropped while its last
			// row is still returned.
			if (!query.hasNext2())
				pendingQueries.remove(key);
			SQLRow row = securityRow(key);
			row.set("TABLA", key);
			if (query.hasNext())
				query.next();
			return row;
		}
		// Emitting the three kinds in this order before advancing means every row of one client is
		// produced before the main cursor moves. When the main query is exhausted, the method
		// returns null.
		if (rows.isEmpty() && mainQuery.hasNext()) {
			emitClientRow();
			emitClassRows();
			emitSecurityRows();
			mainQuery.next();
		}
		return !rows.isEmpty() ? (SQLRow)rows.removeFirst() : null;
	}

	@Override   
	public void close() throws SQLException {
		// Each query is closed and then nulled so that a second close or run finds nothing to
		// release.
		closeResource(mainQuery);
		mainQuery = null;
		closeResource(classQuery);
		classQuery = null;
		closeResource(securityQuery);
		securityQuery = null;
	}
}
