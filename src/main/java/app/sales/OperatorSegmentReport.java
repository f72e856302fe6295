/*
 * Produces a stream of operator rows from a query the caller supplies, and each operator row can
 * be followed by its segment records. run reads one nested parameter array and runs the operator
 * query. It then prepares a statement that finds segments of the chosen types, and a second one
 * for excluded types when there are any, and it builds the segment detail query. nextRow keeps
 * only operators that have a matching segment and no excluded one, and after each kept operator it
 * returns that operator's detail rows. Every result goes through one reused row whose type merges
 * the operator columns with six fixed segment columns.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class OperatorSegmentReport extends TypedConnection {

	/**
	 * segmentQuery stays null when statType is "N", so nextRow and nextOperatorRow then emit no
	 * detail rows.
	 */
	private SQLQuery operatorQuery, segmentQuery;
	private PreparedStatement countStatement, excludeStatement;
	private boolean withNotes;
	/**
	 * Number of '?' markers in segOrderBy; the first paramCount columns of the current operator
	 * row fill them, in order, in all three parameterised statements.
	 */
	private int paramCount;
	/**
	 * One row object is reused for every result, so callers must read it before calling nextRow
	 * again.
	 */
	private SQLRow currentRow;

	@Override
	public void run(XArray params) throws SQLException {
		// Releases the statements of any earlier run before the fields are overwritten.
		close();
		assert params.size() == 1;
		// The single parameter is an array of eleven values that are read strictly in this order;
		// a different order fails at the casts.
		Iterator<Object> it = ((XArray) params.get(0)).iterator();
		XDate startDate = XDate.get(it.next());
		XDate endDate = XDate.get(it.next());
		Integer operator = (Integer) it.next();
		String note = (String) it.next();
		withNotes = (Boolean) it.next();
		XArray segments = (XArray) it.next();
		XArray excluded = (XArray) it.next();
		String statType = (String) it.next();
		String operarioQuery = (String) it.next();
		String segTable = (String) it.next();
		String segOrderBy = (String) it.next();
		assert !it.hasNext();
		// The operator query must run before buildRowType, which reads its column metadata.
		runOperatorQuery(operarioQuery);
		countStatement = prepareCount(segTable, segOrderBy, startDate,
			endDate, operator, note, segments, false);
		excludeStatement = prepareCount(segTable, segOrderBy, startDate,
			endDate, operator, note, excluded, true);
		buildSegmentQuery(segTable, segOrderBy, startDate,
			endDate, operator, note, segments, statType);
		buildRowType();
	}

	private void runOperatorQuery(String operarioQuery) {
		operatorQuery = newQuery(operarioQuery);
		operatorQuery.run();
	}

	private PreparedStatement prepareCount(String segTable, String segOrderBy,
		XDate startDate, XDate endDate, Integer operator, String note,
		XArray segments, boolean exclude) throws SQLException {
		// With no excluded types the statement is left null, and hasExcluded then answers false.
		if (exclude && (segments == null || segments.isEmpty()))
			return null;
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT FECHA FROM " + segTable);
		// prevLen marks the end of the fixed SELECT, so each filter knows whether a WHERE is
		// already written; e.g. no operator and segments {3,5} give "... WHERE (SEGTIPO=3 OR
		// SEGTIPO=5)", and a note filter after that uses AND.
		int prevLen = buf.length();
		if (operator != null)
			buf.append(" WHERE OPERARIO=" + operator);
		String link = buf.length() == prevLen ? "WHERE" : "AND";
		appendSegmentFilter(buf, link, segments);
		link = buf.length() == prevLen ? "WHERE" : "AND";
		appendNoteFilter(buf, link, note);
		buf.append(" ORDER BY " + segOrderBy);
		if (startDate != null)
			buf.append(",FECHA>'" + startDate + "'");
		if (endDate != null)
			buf.append(",FECHA<'" + endDate + "'");
		PreparedStatement stat = prepareStatement2(buf.toString());
		// Only the existence of a first row is tested, so fetching one row at a time is enough.
		stat.setFetchSize(1);
		return stat;
	}

	private void buildSegmentQuery(String segTable, String segOrderBy,
		XDate startDate, XDate endDate, Integer operator, String note,
		XArray segments, String statType) {
		// Cuenta los parámetros '?' de la cláusula ORDER BY, cuyos valores se
		// toman de la consulta de operarios.
		paramCount = 0;
		// Counts the '?' markers; e.g. "OPERARIO,X=?,Y=?" gives 2.
		for (int i = 0; (i = segOrderBy.indexOf('?', i + 1)) != -1;)
			paramCount++;
		// "N" leaves segmentQuery null, so no detail rows are produced; "T" drops the type filter
		// so every segment type is listed; "I" keeps the chosen types; any other code fails.
		switch (statType) {
			case "N":
				return;
			case "T":
				segments = new XArray();
				// fallthrough
			case "I":
				break;
			default:
				throw new AssertionError();
		}
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT FECHA,OPERARIO,O.NOMBREF,SEGTIPO,T.NOMBRE");
		if (withNotes)
			buf.append(",OBSERV");
		buf.append(" FROM " + segTable + ",CONTACTOS O,SEGTIPOS T ");
		buf.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
		buf.append("AND SEGTIPO=T.CODIGO");
		if (operator != null)
			buf.append(" AND OPERARIO=" + operator);
		// The base query already has a WHERE, so both optional filters begin with AND.
		String link = "AND";
		appendNoteFilter(buf, link, note);
		appendSegmentFilter(buf, link, segments);
		buf.append(" ORDER BY " + segOrderBy);
		if (startDate != null)
			buf.append(",FECHA>'" + startDate + "'");
		if (endDate != null)
			buf.append(",FECHA<'" + endDate + "'");
		// The query is created but not run here; bindSegmentParams runs it once for each kept
		// operator.
		segmentQuery = newQuery(buf.toString());
	}

	/**
	 * Binds the current operator row's leading columns into the detail query and reruns it, so its
	 * rows belong to that operator; it must be called before operatorQuery advances.
	 */
	private void bindSegmentParams() {
		for (int i = 1; i <= paramCount; i++)
			segmentQuery.set(i, operatorQuery.get(i));
		segmentQuery.run();
	}

	private void appendNoteFilter(StringBuilder buf, String link, String note) {
		if (note == null || note.length() == 0)
			return;
		// Each whitespace-separated word becomes part of one LIKE pattern, in the order given;
		// e.g. the note "red car" gives OBSERV LIKE '%red%car%'. Quotes are doubled so each word
		// stays inside the literal.
		StringTokenizer tok = new StringTokenizer(note);
		if (!tok.hasMoreTokens())
			return;
		buf.append(" " + link + " ");
		buf.append("OBSERV LIKE '%");
		while (tok.hasMoreTokens())
			buf.append(tok.nextToken().replace("'", "''") + "%");
		buf.append("'");
	}

	private void appendSegmentFilter(StringBuilder buf, String link,
		XArray segments) {
		if (segments == null || segments.isEmpty())
			return;
		Iterator<Object> it = segments.iterator();
		buf.append(" " + link + " ");
		buf.append("(SEGTIPO=" + it.next());
		while (it.hasNext())
			buf.append(" OR SEGTIPO=" + it.next());
		buf.append(")");
	}

	/**
	 * Operator columns come first, and a fixed column is added only when no operator column
	 * already has that name, so a shared name such as OPERARIO keeps the operator query's type.
	 */
	private void buildRowType() throws SQLException {
		SQLRowType type = new SQLRowType();
		int colCount = operatorQuery.getColumnCount();
		for (int i = 1; i <= colCount; i++)
			type.add(operatorQuery.getColumnName(i),
				operatorQuery.getColumnType(i));
		String colName = "FECHA";
		if (!type.contains(colName))
			type.add(colName, Types.DATE);
		colName = "OPERARIO";
		if (!type.contains(colName))
			type.add(colName, Types.INTEGER);
		colName = "OPERARIO_NOM";
		if (!type.contains(colName))
			type.add(colName, Types.CHAR);
		colName = "SEGTIPO";
		if (!type.contains(colName))
			type.add(colName, Types.INTEGER);
		colName = "SEGTIPO_NOM";
		if (!type.contains(colName))
			type.add(colName, Types.CHAR);
		colName = "OBSERV";
		if (!type.contains(colName))
			type.add(colName, Types.CHAR);
		currentRow = newRowOf(type);
	}

	private boolean matchesCount() throws SQLException {
		for (int i = 1; i <= paramCount; i++)
			countStatement.setObject(i, operatorQuery.get(i));
		return countStatement.executeQuery().next();
	}

	private boolean hasExcluded() throws SQLException {
		if (excludeStatement == null)
			return false;
		for (int i = 1; i <= paramCount; i++)
			excludeStatement.setObject(i, operatorQuery.get(i));
		return excludeStatement.executeQuery().next();
	}

	private SQLRow nextSegmentRow() {
		// Clears values left by the previous row, including OBSERV when notes are off.
		currentRow.setNulls();
		currentRow.set("FECHA", segmentQuery);
		currentRow.set("OPERARIO", segmentQuery);
		// Copies the joined name columns into the row's own OPERARIO_NOM and SEGTIPO_NOM.
		currentRow.set("OPERARIO_NOM", segmentQuery, "O.NOMBREF");
		currentRow.set("SEGTIPO", segmentQuery);
		currentRow.set("SEGTIPO_NOM", segmentQuery, "T.NOMBRE");
		if (withNotes)
			currentRow.set("OBSERV", segmentQuery);
		segmentQuery.next();
		return currentRow;
	}

	private SQLRow nextOperatorRow() {
		// Binding reads the operator row before next() moves past it.
		if (segmentQuery != null)
			bindSegmentParams();
		currentRow.setNulls();
		currentRow.set(operatorQuery);
		operatorQuery.next();
		return currentRow;
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// Detail rows still pending for the last emitted operator are returned before moving on to
		// another operator.
		if (segmentQuery != null && segmentQuery.hasNext())
			return nextSegmentRow();
		while (operatorQuery.hasNext()) {
			// An operator is skipped unless it has a segment of the selected types and no segment
			// of the excluded types.
			if (matchesCount() && !hasExcluded())
				return nextOperatorRow();
			operatorQuery.next();
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(operatorQuery);
		operatorQuery = null;
		closeResource(segmentQuery);
		segmentQuery = null;
		closeResource(countStatement);
		countStatement = null;
		closeResource(excludeStatement);
		excludeStatement = null;
	}
}
