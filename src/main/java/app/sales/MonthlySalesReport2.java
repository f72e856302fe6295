/*
 * Builds a per-customer sales table for a given year in two passes driven by run. On the first
 * pass it creates the temporary table #VENTAS and prepares an UPDATE and an INSERT over it. It
 * then scans VENALBARANES, TRABAJOS and ticket lines, and sends every amount through addAmount,
 * which adds it to the customer's month column: the UPDATE is tried first, and the INSERT runs
 * only when no row exists yet. On the second pass it joins #VENTAS with CONTACTOS, and nextRow
 * streams one row per customer. MES0 holds the previous year, MES1 to MES12 the months of the
 * year, and MES13 the year total.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.RowSource;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class MonthlySalesReport2 extends RowSource {

	/**
	 * Reports the full CODIGO, NOMBRE, MES0 to MES13 layout only when the first parameter is null,
	 * and the empty row type otherwise.
	 */
	@Override
	public SQLRowType getRowType(XArray params) {
		return params.get(0) == null ? rowType : EMPTY_ROW_TYPE;
	}

	/**
	 * Each call first closes whatever the previous pass left open. isFirstPass then chooses
	 * between filling #VENTAS and reading it back, so the reading pass sees the table exactly as
	 * the filling pass left it.
	 */
	@Override
	public void run(XArray args) throws SQLException {
		assert args.size() == 1;
		XArray params = (XArray)args.get(0);
		close();
		
		if (isFirstPass())
			fillReport(params);
		else
			openContactsQuery();
	}

	/**
	 * Parameters arrive in a fixed order: year, customer (null means no customer filter),
	 * showAmount, checkType and clientType. The three sources are scanned one after another into
	 * the same table, so a customer's figures combine all three. nrow only feeds the progress
	 * display and restarts for each source.
	 */
	private void fillReport(XArray params) throws SQLException {
		Iterator<?> it = params.iterator();
		Integer year = (Integer)it.next();
		Integer customer = (Integer)it.next();
		boolean showAmount = (Boolean)it.next();
		Boolean checkType = (Boolean)it.next();
		XArray clientType = (XArray)it.next();
		assert !it.hasNext();
			
		createTempTable();
		prepareInsert();
		prepareUpdate();
		
		int nrow = 1;
		openAlbaranesQuery(year, customer, checkType, clientType);
		while (albaranesQuery.hasNext()) {
			showProgress("Albaranes", nrow++);
			addAlbaranRow(year, showAmount);
			albaranesQuery.next();
		}
		
		nrow = 1;
		openTrabajosQuery(year, customer, checkType, clientType);
		while (trabajosQuery.hasNext()) {
			showProgress("Trabajos", nrow++);
			addTrabajoRow(year, showAmount);
			trabajosQuery.next();
		}
		
		nrow = 1;
		prepareTicketLinesQuery();
		openTicketsQuery(year, customer, checkType, clientType);
		while (ticketsQuery.hasNext()) {
			showProgress("Tickets", nrow++);
			addTicketLines(year);
			ticketsQuery.next();
		}
	}
	
	/**
	 * periodCalendar is created on first use and initialised from this object through copyFrom. It
	 * later supplies the period bounds and the year of each date. The table is keyed by customer
	 * code and has 14 month columns, MES0 to MES13.
	 */
	private void createTempTable() throws SQLException {
		if (periodCalendar == null) {
			periodCalendar = new NumberSequencer();
			periodCalendar.copyFrom(this);
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE TABLE #VENTAS (");
		buf.append("CODIGO INTEGER NOT NULL,");
		for (int i = 0; i <= 13; i++)
			buf.append("MES" + i + " DECIMAL(2) NOT NULL,");
		buf.append("PRIMARY KEY (CODIGO))");
		
		try (Statement stm = createStatement2()) {
			stm.executeUpdate(buf.toString());
		}
	}
	
	/**
	 * Columns are listed as MES0..MES13 and then CODIGO, so parameters 1 to 14 are the month
	 * columns and 15 is the customer code. This is the same numbering as the UPDATE below, which
	 * lets tryUpdate drive either statement with identical indexes.
	 */
	private void prepareInsert() throws SQLException {
		int par = 1;
		StringBuilder buf = new StringBuilder();
		buf.append("INSERT INTO #VENTAS (");
		for (int i = 0; i <= 13; i++)
			buf.append("MES" + i + ",");
		buf.append("CODIGO) VALUES (?");
		for (int i = 0; i <= 13; i++)
			buf.append(",?");
		buf.append(")");
		
		assert insertStatement == null;		
		insertStatement = prepareStatement2(buf.toString());
		resetParams(insertStatement);
	}
	
	private void prepareUpdate() throws SQLException {
		StringBuilder buf = new StringBuilder();
		buf.append("UPDATE #VENTAS SET ");
		for (int i = 0; i <= 13; i++) {
			String column = "MES" + i;
			// Each column is incremented by its parameter rather than overwritten, so repeated
			// calls for the same customer accumulate.
			buf.append(column + "=" + column + "+?,");
		}
		// Drops the trailing comma left by the loop before the WHERE clause is appended.
		buf.deleteCharAt(buf.length() - 1);
		buf.append(" WHERE CODIGO=?");
		
		assert updateStatement == null;		
		updateStatement = prepareStatement2(buf.toString());
		resetParams(updateStatement);
	}
	
	/**
	 * Zeroes all 15 parameters. tryUpdate relies on every month parameter being zero except the
	 * one it sets, so an UPDATE adds nothing to the other months and an INSERT stores 0 in them,
	 * which their NOT NULL columns require.
	 */
	private void resetParams(PreparedStatement stm) throws SQLException {
		for (int i = 1; i <= 15; i++)
			stm.setObject(i, Numbers.ZERO);
	}

	/**
	 * The TIPOS_COMPROBAR source and its two placeholders are added only when filtering by client
	 * type across all customers; a specific customer bypasses the type check. The two branches
	 * also pick different INDEX clauses: by invoice year when scanning everyone, and by CLIENTE
	 * with an explicit year range otherwise.
	 */
	private void openAlbaranesQuery(int year, Integer customer, Boolean checkType, XArray clientType) {
		StringBuilder buf = new StringBuilder();	
		buf.append("SELECT CLIENTE,F.FECHA,");
		buf.append("DTOCOM,DTOESP,DTOPPAG,CAMBIO,TOTALBARAN ");
		buf.append("FROM VENALBARANES,VENFACTURAS F");
		if (clientType != null && customer == null)
			buf.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		buf.append(" WHERE FACANYO=F.ANYO AND FACSERIE=F.SERIE");
		buf.append(" AND FACNUMERO=F.NUMERO");
		if (customer == null) {
			if (clientType != null)
				buf.append(" AND TIPOS_COMPROBAR");
			buf.append(" ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO");
			buf.append(" INDEX FACANYO>" + (year - 1) + ",FACANYO<" + year);
		} else {
			// For year 2024 this keeps invoices whose FACANYO is 2023 or 2024, matching the
			// previous-year column and the twelve months.
			buf.append(" AND FACANYO>=" + (year - 1) + " AND FACANYO<=" + year);
			buf.append(" ORDER BY CLIENTE,ANYO,SERIE,NUMERO");
			buf.append(" INDEX CLIENTE=" + customer);
		}

		assert albaranesQuery == null;		
		albaranesQuery = newQuery(buf.toString());
		// Binds only in the case where the two placeholders were appended to the query text above.
		if (clientType != null && customer == null) {
			albaranesQuery.set(1, checkType);
			albaranesQuery.set(2, clientType);
		}
		albaranesQuery.run();
	}

	/**
	 * With showAmount false, the DTOCOM, DTOESP and DTOPPAG discounts are applied to TOTALBARAN
	 * through ArticlePricing. In both cases the amount then passes through scalePrice with CAMBIO
	 * and 2 before it is added.
	 */
	private void addAlbaranRow(Integer year, boolean showAmount) throws SQLException {
		Integer customer = albaranesQuery.getInteger("CLIENTE");
		XDate date = albaranesQuery.getDate("F.FECHA");
		BigDecimal dtoc = albaranesQuery.getBigDecimal("DTOCOM");
		BigDecimal dtoe = albaranesQuery.getBigDecimal("DTOESP");
		BigDecimal dtop = albaranesQuery.getBigDecimal("DTOPPAG");
		BigDecimal exch = albaranesQuery.getBigDecimal("CAMBIO");
		BigDecimal amount = albaranesQuery.getBigDecimal("TOTALBARAN");
		
		if (!showAmount)
			amount = ArticlePricing.applyDiscountChain(amount, dtoc, dtoe, dtop);
		amount = ArticlePricing.scalePrice(amount, exch, 2);
		addAmount(year, date, customer, amount);
	}

	private void openTrabajosQuery(int year, Integer customer, Boolean checkType, XArray clientType) {
		StringBuilder buf = new StringBuilder();	
		buf.append("SELECT CLIENTE,F.FECHA,DTOCOM,DTOESP,DTOPPAG,");
		buf.append("CAMBIO,IMPORTEFAC,TOTALMAT,TOTALMOB ");
		buf.append("FROM TRABAJOS,VENFACTURAS F ");
		if (clientType != null && customer == null)
			buf.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		buf.append(" WHERE FACANYO=F.ANYO AND FACSERIE=F.SERIE");
		buf.append(" AND FACNUMERO=F.NUMERO");
		if (customer == null) {		
			if (clientType != null)
				buf.append(" AND TIPOS_COMPROBAR");
			buf.append(" ORDER BY");
			buf.append(" FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO");
			buf.append(" INDEX FACANYO>" + (year - 1) + ",FACANYO<" + year);
		} else {
			buf.append(" AND FACANYO>=" + (year - 1) + " AND FACANYO<=" + year);
			buf.append(" ORDER BY CLIENTE,SITUACION,ANYO,DEPARTAMENTO,NUMERO");
			// Unlike the all-customers branch, this one also restricts the index to SITUACION '2'.
			buf.append(" INDEX CLIENTE=" + customer + ",SITUACION='2'");
		}
		
		assert trabajosQuery == null;
		trabajosQuery = newQuery(buf.toString());
		if (clientType != null && customer == null) {
			trabajosQuery.set(1, checkType);
			trabajosQuery.set(2, clientType);
		}
		trabajosQuery.run();
	}

	private void addTrabajoRow(Integer year, boolean showAmount) throws SQLException {
		Integer customer = trabajosQuery.getInteger("CLIENTE");
		XDate date = trabajosQuery.getDate("F.FECHA");
		BigDecimal dtoc = trabajosQuery.getBigDecimal("DTOCOM");
		BigDecimal dtoe = trabajosQuery.getBigDecimal("DTOESP");
		BigDecimal dtop = trabajosQuery.getBigDecimal("DTOPPAG");
		BigDecimal exch = trabajosQuery.getBigDecimal("CAMBIO");
		// IMPORTEFAC takes precedence; only when it is null is the amount taken as TOTALMAT plus
		// TOTALMOB.
		BigDecimal amount = trabajosQuery.getBigDecimal("IMPORTEFAC");
		if (amount == null)
			amount = trabajosQuery.getBigDecimal("TOTALMAT")
				.add(trabajosQuery.getBigDecimal("TOTALMOB"));
		
		if (!showAmount)
			amount = ArticlePricing.applyDiscountChain(amount, dtoc, dtoe, dtop);
		amount = ArticlePricing.scalePrice(amount, exch, 2);
		addAmount(year, date, customer, amount);
	}

	/**
	 * Bounds come from periodCalendar rather than calendar years, running from the start of year-1
	 * to the end of year. Only ticket types T and F are read. With a customer, the index is on
	 * CLIENTE plus the date range; otherwise it is on the date alone.
	 */
	private void openTicketsQuery(int year, Integer customer, Boolean checkType, XArray clientType) throws SQLException {
		XDate pfd = periodCalendar.startDate(year - 1);
		XDate pld = periodCalendar.endDate(year);
		StringBuilder buf = new StringBuilder();	
		buf.append("SELECT CODIGO,CLIENTE,FECHA FROM TICKETS");
		if (clientType != null && customer == null)
			buf.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		buf.append(" WHERE (TIPO='T' OR TIPO='F')");
		if (customer == null) {
			if (clientType != null)
				buf.append(" AND TIPOS_COMPROBAR");
			buf.append(" ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO");
			buf.append(" INDEX FECHA>'" + pfd + "',FECHA<'" + pld + "'");
		} else {
			buf.append(" ORDER BY CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO");
			buf.append(" INDEX CLIENTE=" + customer);
			buf.append(",FECHA>'" + pfd + "',FECHA<'" + pld + "'");
		}

		assert ticketsQuery == null;		
		ticketsQuery = newQuery(buf.toString());
		if (clientType != null && customer == null) {
			ticketsQuery.set(1, checkType);
			ticketsQuery.set(2, clientType);
		}
		ticketsQuery.run();
	}
	
	/**
	 * Prepared once before the ticket scan, then re-run for each ticket with that ticket's CODIGO
	 * bound to its single parameter.
	 */
	private void prepareTicketLinesQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT UNIDADES,PRECIOFIN FROM TICKETSLIN ");
		buf.append("ORDER BY TICKET,LINEA INDEX TICKET=?");
		
		assert ticketLinesQuery == null;
		ticketLinesQuery = newQuery(buf.toString());
	}
	
	/**
	 * Each line of the ticket is added as a separate amount built from UNIDADES and PRECIOFIN with
	 * a zero discount, so showAmount plays no part here. All lines share the ticket's customer and
	 * date, so they land in the same month column.
	 */
	private void addTicketLines(int year) throws SQLException {
		Integer customer = ticketsQuery.getInteger("CLIENTE");
		XDate date = ticketsQuery.getDate("FECHA");
		ticketLinesQuery.set(1, ticketsQuery.get("CODIGO"));
		ticketLinesQuery.run();
		
		while (ticketLinesQuery.hasNext()) {
			BigDecimal amount = ArticlePricing.applyDiscountTotal(ticketLinesQuery.getBigDecimal("UNIDADES"),
					ticketLinesQuery.getBigDecimal("PRECIOFIN"), Numbers.ZERO);
			addAmount(year, date, customer, amount);
			ticketLinesQuery.next();
		}
	}
	
	/**
	 * The first amount for a customer finds no row to update and creates it through the INSERT;
	 * later amounts are added by the UPDATE.
	 */
	private void addAmount(Integer year, XDate date, Integer customer, 
			BigDecimal amount) throws SQLException {
		
		int col = monthIndex(year, date);
		if (!tryUpdate(col, updateStatement, customer, amount))
			tryUpdate(col, insertStatement, customer, amount);
	}
	
	// Parameter 14 (MES13) accumulates the year total, parameter 15 is the customer code
	private boolean tryUpdate(int col, PreparedStatement stm, 
			Integer customer, BigDecimal amount) throws SQLException {
		
		// When customer is null, the code parameter keeps whatever value it was last given.
		if (customer != null)
			stm.setObject(15, customer);
		
		// Example: an amount dated in March of the report year gives col 4 (MES3) and also sets
		// parameter 14, so MES13 grows by the same amount. A previous-year amount gives col 1
		// (MES0) and leaves MES13 unchanged.
		stm.setObject(col, amount);
		if (col > 1)
			stm.setObject(14, amount);
		int uc = stm.executeUpdate();
		
		// Restoring zero keeps the state resetParams set up, so the next call on either statement
		// carries only its own amount.
		stm.setObject(col, Numbers.ZERO);
		if (col > 1)
			stm.setObject(14, Numbers.ZERO);
		// A zero update count means there is no row yet for this customer; for the INSERT, the
		// caller ignores the result.
		return uc != 0;
	}
	
	/**
	 * The year comes from periodCalendar.yearOf, but the month comes from the Gregorian calendar.
	 * A date whose year equals the report year maps to 2 to 13 (January is 2, December is 13); any
	 * other year maps to 1.
	 */
	private int monthIndex(int year, XDate date) throws SQLException {
		int dy = periodCalendar.yearOf(date);
		if (dy == year) {
			calendar.setTime(date);
			return calendar.get(Calendar.MONTH) + 2;
		}
		
		assert dy == year - 1;
		return 1;
	}
	
	/**
	 * The WHERE join keeps only customers that have a CONTACTOS row of TIPO 'C', and rows come
	 * back in customer-code order.
	 */
	private void openContactsQuery() {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT CODIGO,C.NOMBREF");
		for (int i = 0; i <= 13; i++)
			buf.append(",MES" + i);
		buf.append(" FROM #VENTAS,CONTACTOS C");
		buf.append(" WHERE 'C'=C.TIPO AND CODIGO=C.CODIGO");
		buf.append(" ORDER BY CODIGO");
		
		assert contactsQuery == null;				
		contactsQuery = newQuery(buf.toString());
		contactsQuery.run();
	}

	/**
	 * Returns the same row object on every call, refilled from the current result row with
	 * C.NOMBREF copied into NOMBRE, so callers must read it before calling again. Null marks the
	 * end.
	 */
	@Override
	public SQLRow nextRow() {
		if (!contactsQuery.hasNext())
			return null;
		
		row.set(contactsQuery);
		row.set("NOMBRE", contactsQuery, "C.NOMBREF");
		contactsQuery.next();
		return row;
	}

	@Override
	public void close() throws SQLException {
		closeResource(albaranesQuery);
		closeResource(albaranesQuery);
		closeResource(trabajosQuery);
		closeResource(trabajosQuery);
		closeResource(ticketsQuery);
		closeResource(ticketsQuery);
		closeResource(ticketLinesQuery);
		closeResource(ticketLinesQuery);
		closeResource(contactsQuery);
		closeResource(contactsQuery);
		closeResource((AutoCloseable) insertStatement);
		closeResource((AutoCloseable) insertStatement);
		closeResource((AutoCloseable) updateStatement);
		closeResource((AutoCloseable) updateStatement);
		closeResource(periodCalendar);
	}
	
	private SQLQuery albaranesQuery;
	private SQLQuery trabajosQuery;
	private SQLQuery ticketsQuery;
	private SQLQuery ticketLinesQuery;
	private SQLQuery contactsQuery;
	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	private NumberSequencer periodCalendar;
	private final int monthParamIndex = 14;
	private final int codeParamIndex = 15;
	/**
	 * Reused by monthIndex to extract the month of each date.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * The single row instance that nextRow hands out.
	 */
	private final SQLRow row = new SQLRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static {
		// Output layout: CODIGO, NOMBRE and the 14 MES columns, 16 in all.
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		for (int i = 0; i <= 13; i++)
			rowType.add("MES" + i, Types.DECIMAL);
	}
}
