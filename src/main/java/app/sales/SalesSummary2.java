/*
 * Builds a weekly sales table by representative and client in two passes. On the first pass run
 * reads thirteen filter values, checks the date range and derives one decimal column per calendar
 * week. It then fills the temporary table #VENTAS: for each selected client, delivery notes and
 * finished jobs are summed by week into one row per representative, and rows that name a client
 * are inserted. On the second pass the table is joined to the contact names, and nextRow streams
 * the result through one reused row. rowType, the temp table and the insert statement all take
 * their week columns from the same start and end weeks.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.IntSparseMap;
import lib.util.XArray;
import lib.util.XDate;

public class SalesSummary2 extends RowSource {

	private XDate startDate, endDate;
	private Integer representative, client;
	private boolean byZoneHead, includeClients, noDiscounts;
	private Boolean clientTypeFlag, seriesInclude, departmentInclude;
	private XArray clientTypes, series, departments;

	/**
	 * The calendar is shared by weekOfYear and the year check; each use sets its time first.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Holds one accumulator row per representative code, reused for every client.
	 */
	private IntSparseMap rowsByRep = new IntSparseMap();
	private SQLQuery clientQuery, invoiceQuery, jobQuery, outputQuery;
	private PreparedStatement insertStatement;
	private SQLRowType rowType;
	private SQLRow currentRow;

	@Override
	public void run(XArray params) throws SQLException {
		if (params.size() != 1)
			throw new SQLException();
		Iterator<Object> it = ((XArray) params.get(0)).iterator();
		close();
		// The first pass receives the filter list; the second pass receives an empty list and only
		// reads back #VENTAS.
		if (isFirstPass()) {
			startDate = (XDate) it.next();
			endDate = (XDate) it.next();
			buildRowType();
			representative = (Integer) it.next();
			byZoneHead = (Boolean) it.next();
			client = (Integer) it.next();
			includeClients = (Boolean) it.next();
			noDiscounts = (Boolean) it.next();
			clientTypeFlag = (Boolean) it.next();
			clientTypes = (XArray) it.next();
			seriesInclude = (Boolean) it.next();
			series = (XArray) it.next();
			departmentInclude = (Boolean) it.next();
			departments = (XArray) it.next();
			assert !it.hasNext();
			loadData();
		} else {
			assert !it.hasNext();
			buildOutputQuery();
		}
	}

	private void buildRowType() throws SQLException {
		if (startDate.compareTo(endDate) > 0)
			throw new SQLException("La fecha de inicio debe ser anterior o igual "
				+ "a la fecha de fin.");
		calendar.setTime(startDate);
		int year = calendar.get(Calendar.YEAR);
		calendar.setTime(endDate);
		if (year != calendar.get(Calendar.YEAR))
			throw new SQLException("Las fechas de inicio y fin deben ser del "
				+ "mismo año.");
		// When the end date's week number wraps to week 1 of the next year, endWeek is not above
		// startWeek; requiring more than seven days apart excludes ranges inside a single week.
		// E.g. a start in week 10 and a late-December end numbered week 1 throw.
		int startWeek = weekOfYear(startDate);
		int endWeek = weekOfYear(endDate);
		if (startWeek >= endWeek
			&& XDate.getElapsedDays(startDate, endDate) > 7)
			throw new SQLException("La fecha fin corresponde a la primera "
				+ "semana del año siguiente.");
		rowType = new SQLRowType();
		// Names with '.' at index 1 are filled only by the output join, and insertRows skips them.
		rowType.add("REPRESENTANTE", Types.INTEGER);
		rowType.add("R.NOMBREF", Types.CHAR);
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("C.NOMBREF", Types.CHAR);
		// Adds one column per week, defaulting to zero; e.g. weeks 10 to 12 give S10, S11 and S12.
		for (int i = startWeek; i <= endWeek; i++)
			rowType.add("S" + i, Types.DECIMAL, Numbers.ZERO);
	}

	@Override
	public SQLRowType getRowType(XArray params) {
		// On the first pass the nested list holds filters and no columns are reported; the second
		// pass gets an empty list and the weekly layout.
		return ((XArray) params.get(0)).size() > 0 ? EMPTY_ROW_TYPE : rowType;
	}

	// Agrupa las ventas por representante y cliente en la tabla temporal
	// #VENTAS, con una columna por semana.

	private void loadData() throws SQLException {
		// Grouping by zone head cannot be combined with listing each representative's own clients.
		if (byZoneHead && includeClients)
			throw new SQLException();
		createTempTable();
		prepareSalesInsert();
		loadRepresentatives();
		buildClientQuery();
		buildInvoiceQuery();
		buildJobQuery();
		clientQuery.run();
		// For each client the rows are reset, filled from both sources and inserted before the
		// next client is read.
		while (clientQuery.hasNext()) {
			assignClients();
			accumulateSales(invoiceQuery, "Albaranes");
			accumulateSales(jobQuery, "Trabajos");
			insertRows();
			clientQuery.next();
		}
	}

	private void createTempTable() throws SQLException {
		int startWeek = weekOfYear(startDate);
		int endWeek = weekOfYear(endDate);
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE TABLE #VENTAS (");
		buf.append("REPRESENTANTE INTEGER NOT NULL,");
		buf.append("CLIENTE       INTEGER NOT NULL,");
		for (int i = startWeek; i <= endWeek; i++)
			buf.append("S" + i + " DECIMAL(2) NOT NULL,");
		buf.append("PRIMARY KEY (REPRESENTANTE,CLIENTE))");
		try (Statement stat = createStatement2()) {
			stat.executeUpdate(buf.toString());
		}
	}

	private void prepareSalesInsert() throws SQLException {
		int startWeek = weekOfYear(startDate);
		int endWeek = weekOfYear(endDate);
		// Two key columns plus one per week: weeks 5 to 7 give 7-5+3 = 5 names.
		String[] colNames = new String[endWeek - startWeek + 3];
		int i = 0;
		colNames[i++] = "REPRESENTANTE";
		colNames[i++] = "CLIENTE";
		for (int week = startWeek; week <= endWeek; week++)
			colNames[i++] = "S" + week;
		insertStatement = prepareInsert("#VENTAS", colNames);
	}

	private void loadRepresentatives() throws SQLException {
		// A single representative gets one row; otherwise every code in REPRESENTANTES gets one.
		if (representative != null) {
			SQLRow row = new SQLRow(rowType);
			row.setDefaults();
			row.set("REPRESENTANTE", representative);
			rowsByRep.put(representative.intValue(), row);
		} else {
			try (Statement stat = createStatement2()) {
				ResultSet result = stat.executeQuery(
					"SELECT CODIGO FROM REPRESENTANTES");
				while (result.next()) {
					Integer code = (Integer) result.getObject("CODIGO");
					SQLRow row = new SQLRow(rowType);
					row.setDefaults();
					row.set("REPRESENTANTE", code);
					rowsByRep.put(code.intValue(), row);
				}
			}
		}
	}

	private void buildClientQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT CODIGO,REPRESENTANTE FROM CLIENTES");
		ArrayList<String> args = new ArrayList<>();
		if (client != null)
			args.add("CODIGO=" + client);
		// TIPOS_COMPROBAR is added to the FROM list with two '?' parameters, bound below to the
		// flag and the type list, and its name is also added as a condition.
		if (clientTypes != null) {
			buf.append(",TIPOS_COMPROBAR ");
			buf.append("('CLITIPOS','CLIENTE',CODIGO,?,?)");
			args.add("TIPOS_COMPROBAR");
		}
		// Conditions are joined with WHERE first and AND after; e.g. client 12 with types gives "
		// WHERE CODIGO=12 AND TIPOS_COMPROBAR".
		for (int i = 0; i < args.size(); i++) {
			buf.append(i == 0 ? " WHERE " : " AND ");
			buf.append(args.get(i));
		}
		buf.append(" ORDER BY CODIGO");
		clientQuery = newQuery(buf.toString());
		if (clientTypes != null) {
			clientQuery.set(1, clientTypeFlag);
			clientQuery.set(2, clientTypes);
		}
	}

	private void buildInvoiceQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT FECHA,REPRESENTANTE,JEFEZONA,");
		buf.append("TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
		buf.append("FROM VENALBARANES ");
		// Rows are chosen by zone head or by representative, matching the column that
		// accumulateSales credits.
		if (byZoneHead) {
			if (representative != null)
				buf.append("WHERE JEFEZONA=" + representative);
			else
				buf.append("WHERE JEFEZONA<>NULL");
		} else if (representative != null)
			buf.append("WHERE REPRESENTANTE=" + representative);
		else
			buf.append("WHERE REPRESENTANTE<>NULL");
		if (series != null) {
			StringBuilder sub = new StringBuilder();
			// Included series are joined by OR; excluded ones must all differ, joined by AND, e.g.
			// {A,B} excluded gives (SERIE<>'A' AND SERIE<>'B').
			String op = seriesInclude ? "=" : "<>";
			String link = seriesInclude ? " OR " : " AND ";
			for (int i = 0; i < series.size(); i++) {
				if (i > 0)
					sub.append(link);
				sub.append("SERIE" + op + "'"
					+ String.valueOf(series.get(i)).replace("'", "''") + "'");
			}
			buf.append(" AND (" + sub + ")");
		}
		// The CLIENTE=? index key is bound per client in accumulateSales; the date bounds follow
		// as extra terms.
		buf.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		if (startDate != null)
			buf.append(",FECHA>'" + startDate + "'");
		if (endDate != null)
			buf.append(",FECHA<'" + endDate + "'");
		invoiceQuery = newQuery(buf.toString());
	}

	private void buildJobQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT FECHA,REPRESENTANTE,JEFEZONA,");
		buf.append("TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,");
		buf.append("IMPORTEFAC,CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
		buf.append("FROM TRABAJOS ");
		// Only jobs with SITUACION '2' are counted.
		buf.append("WHERE SITUACION='2' AND ");
		if (byZoneHead) {
			if (representative != null)
				buf.append("JEFEZONA=" + representative);
			else
				buf.append("JEFEZONA<>NULL");
		} else if (representative != null)
			buf.append("REPRESENTANTE=" + representative);
		else
			buf.append("REPRESENTANTE<>NULL");
		if (departments != null) {
			StringBuilder sub = new StringBuilder();
			String op = departmentInclude ? "=" : "<>";
			String link = departmentInclude ? " OR " : " AND ";
			for (int i = 0; i < departments.size(); i++) {
				if (i > 0)
					sub.append(link);
				sub.append("DEPARTAMENTO" + op + "'"
					+ String.valueOf(departments.get(i)).replace("'", "''") + "'");
			}
			buf.append(" AND (" + sub + ")");
		}
		buf.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		if (startDate != null)
			buf.append(",FECHA>'" + startDate + "'");
		if (endDate != null)
			buf.append(",FECHA<'" + endDate + "'");
		jobQuery = newQuery(buf.toString());
	}

	private void accumulateSales(SQLQuery query, String usage) throws SQLException {
		if (query == null)
			return;
		int count = 1;
		Integer client = (Integer) clientQuery.get("CODIGO");
		String name = "Cliente " + client + " - " + usage + " ...";
		showProgress(name);
		// Parameter 1 is the CLIENTE index key from the ORDER BY clause.
		query.set(1, client);
		query.run();
		while (query.hasNext()) {
			showProgress(name, count++);
			int week = weekOfYear(query.getDate("FECHA"));
			BigDecimal total = amountOf(query);
			Integer representative = query.getInteger(
				byZoneHead ? "JEFEZONA" : "REPRESENTANTE");
			SQLRow row = (SQLRow) rowsByRep.get(representative.intValue());
			assert row.getInteger("REPRESENTANTE").equals(representative);
			// The first sale sets CLIENTE, so insertRows writes the row even when assignClients
			// left the client empty.
			if (row.isNull("CLIENTE"))
				row.set("CLIENTE", client);
			else
				assert row.getInteger("CLIENTE").equals(client);
			// All of the client's sales in one week add up in the same week column.
			row.add("S" + week, total);
			query.next();
		}
	}

	private BigDecimal amountOf(SQLQuery query) {
		if (query == invoiceQuery)
			return invoiceAmount();
		if (query == jobQuery)
			return jobAmount();
		throw new AssertionError();
	}

	private BigDecimal invoiceAmount() {
		BigDecimal amount = invoiceQuery.getBigDecimal("TOTALBARAN");
		return applyDiscounts(invoiceQuery, amount);
	}

	private BigDecimal jobAmount() {
		BigDecimal amount = jobQuery.getBigDecimal("IMPORTEFAC");
		// The amount falls back from the invoiced amount, to pre-invoiced material plus labour, to
		// total material plus labour.
		if (amount == null) {
			BigDecimal preMatAmount = jobQuery.getBigDecimal("PREFACMAT");
			if (preMatAmount != null)
				amount = preMatAmount.add(jobQuery.getBigDecimal("PREFACMOB"));
			else
				amount = jobQuery.getBigDecimal("TOTALMAT").add(
					jobQuery.getBigDecimal("TOTALMOB"));
		}
		return applyDiscounts(jobQuery, amount);
	}

	private BigDecimal applyDiscounts(SQLQuery query, BigDecimal amount) {
		BigDecimal exchange = query.getBigDecimal("CAMBIO");
		BigDecimal discComCash = query.getBigDecimal("DTOCOM");
		BigDecimal discEspCash = query.getBigDecimal("DTOESP");
		BigDecimal discPPagCash = query.getBigDecimal("DTOPPAG");
		// The amount is first scaled with the exchange value to two decimals, then the three
		// discounts are applied as a chain unless noDiscounts is set.
		amount = ArticlePricing.scalePrice(amount, exchange, 2);
		if (!noDiscounts)
			amount = ArticlePricing.applyDiscountChain(amount,
				discComCash, discEspCash, discPPagCash);
		return amount;
	}

	private void assignClients() {
		for (Object key : rowsByRep.keys()) {
			SQLRow row = (SQLRow) key;
			Integer representative = row.getInteger("REPRESENTANTE");
			// Resets the previous client's totals while keeping the representative code.
			row.setDefaults();
			row.set("REPRESENTANTE", representative);
			Integer client = clientQuery.getInteger("CODIGO");
			Integer clientRep = clientQuery.getInteger("REPRESENTANTE");
			// With includeClients, the client's own representative gets a row even with no sales,
			// holding zeros.
			if (includeClients && representative.equals(clientRep))
				row.set("CLIENTE", client);
		}
	}

	private void insertRows() throws SQLException {
		int colCount = rowType.getColumnCount();
		for (Object key : rowsByRep.keys()) {
			SQLRow row = (SQLRow) key;
			// A representative with no sale and no assignment for this client produces no row.
			if (row.isNull("CLIENTE"))
				continue;
			int parameter = 1;
			for (int i = 1; i <= colCount; i++) {
				String colName = rowType.getName(i);
				// Skips R.NOMBREF and C.NOMBREF, so parameters follow the insert column order:
				// REPRESENTANTE, CLIENTE, then the weeks.
				if (colName.charAt(1) == '.')
					continue;
				insertStatement.setObject(parameter++, row.get(i));
			}
			insertStatement.executeUpdate();
		}
	}

	/**
	 * Week numbering follows the rules of the calendar's default locale.
	 */
	private int weekOfYear(XDate date) {
		calendar.setTime(date);
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	private void buildOutputQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT R.NOMBREF,C.NOMBREF,");
		buf.append(rowType.enumColumns());
		buf.append(" FROM #VENTAS,CONTACTOS R,CONTACTOS C");
		// Contact types 'R' and 'C' supply the representative and client names.
		buf.append(" WHERE 'R'=R.TIPO AND REPRESENTANTE=R.CODIGO");
		buf.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		buf.append(" ORDER BY REPRESENTANTE,CLIENTE");
		outputQuery = newQuery(buf.toString());
		outputQuery.run();
		currentRow = new SQLRow(rowType);
	}

	@Override
	public SQLRow nextRow() {
		if (!outputQuery.hasNext())
			return null;
		// Copies into the shared row, which callers must read before calling again.
		currentRow.set(outputQuery);
		outputQuery.next();
		return currentRow;
	}

	@Override
	public void close() throws SQLException {
		// Each resource is cleared after closing, so a later close or run starts from null fields.
		closeResource((AutoCloseable) clientQuery);
		clientQuery = null;
		closeResource((AutoCloseable) invoiceQuery);
		invoiceQuery = null;
		closeResource((AutoCloseable) jobQuery);
		jobQuery = null;
		closeResource((AutoCloseable) outputQuery);
		outputQuery = null;
		closeResource(insertStatement);
		insertStatement = null;
	}
}
