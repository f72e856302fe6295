/*
 * Builds a sales-by-representative report in two passes over temporary tables. On the first pass,
 * `run` receives the full filter set and `generate` creates `#REPRESENTANTES`, an optional group
 * table (`#ARTICULOS` or `#FAMILIAS`), `#TOTIMPORTE` and, for detailed runs, `#DETVENTAS`. It then
 * walks the article list and feeds each article's delivery, ticket and job lines through
 * `processLines`, which upserts running totals into those tables. On the second pass, `run`
 * receives only the grouping and sort options and opens sorted queries over the same tables.
 * `nextRow` then emits representative, group and detail rows in nested order, with prices and
 * percentages derived from the stored totals.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class SalesRepReport extends RowSource {

	/**
	 * Date bounds on the document date; the invoice bounds apply to the invoice date when
	 * `invoiceType` is "F", and they also narrow the ticket date range.
	 */
	private XDate startDate, endDate;
	private XDate invoiceFromDate, invoiceToDate;
	/**
	 * A null in any of these codes means no filter on that field.
	 */
	private Integer repCode, clientCode, warehouseCode;
	private String invoiceType;
	/**
	 * Either null, "ARTICULOS" or "FAMILIAS", as enforced by `checkGroupTable`; the name is
	 * spliced into table names in SQL text.
	 */
	private String groupTable;
	/**
	 * One-letter sort codes "N", "U", "I" or "C"; any other value makes table creation and the
	 * second-pass queries throw `SQLException`.
	 */
	private String repSortOrder, groupSortOrder;
	private String articleCode, familyCode;
	private boolean includeSales;
	private boolean includeTickets;
	private boolean includeJobs;
	private boolean detailed;
	private boolean skipDiscounts;
	private boolean includeUnassigned;
	private boolean includeLines;
	private Boolean clientTypeMode, articleTypeMode;
	/**
	 * A null list disables the matching filter; the mode flag is passed as the first of the two
	 * `TIPOS_COMPROBAR` parameters, and the list as the second.
	 */
	private XArray clientTypes, articleTypes;
	/**
	 * Each flag decides whether its list keeps matching codes (`=` joined by OR) or drops them
	 * (`<>` joined by AND).
	 */
	private boolean seriesIncluded, departmentsIncluded, ivaSeriesIncluded;
	private XArray seriesList, departmentList, ivaSeriesList;

	private Statement statement;
	private SQLQuery articleQuery, salesQuery, ticketQuery, jobQuery;
	private SQLQuery repQuery, repGroupQuery, detailQuery;
	/**
	 * Position of the trailing `ARTICULO=?` placeholder in each line query, counted after every
	 * earlier placeholder, so that `processLines` can set the article code last.
	 */
	private int salesParamIndex, ticketParamIndex, jobParamIndex;

	/**
	 * Sum of every line amount during the first pass; reread from `#TOTIMPORTE` on the second pass
	 * to compute each representative's share.
	 */
	private BigDecimal grandTotal = Numbers.ZERO;
	/**
	 * Amount of the representative row most recently emitted by `nextRow`; the group rows that
	 * follow it compute their percentage against it.
	 */
	private BigDecimal repGroupTotal = Numbers.ZERO;

	/**
	 * Prepared lazily on the first line that needs them and reused for every later line until
	 * `close`.
	 */
	private PreparedStatement insertRepStatement;
	private PreparedStatement insertGroupStatement;
	private PreparedStatement insertDetailStatement;
	private PreparedStatement updateRepStatement;
	private PreparedStatement updateGroupStatement;
	private PreparedStatement updateDetailStatement;

	/**
	 * A single row object is reset and returned by every `nextRow` call, so callers must read it
	 * before asking for the next one.
	 */
	private final SQLRow row = new SQLRow(rowType);

	/**
	 * Static initialisation completes before any instance exists, so the `row` field above always
	 * sees the fully populated type even though it is declared first.
	 */
	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("REPRESENTANTE", Types.INTEGER);
		rowType.add("CODIGO",        Types.CHAR);
		rowType.add("NOMBRE",        Types.CHAR);
		rowType.add("FECHA",         Types.DATE);
		rowType.add("NOMBREC",       Types.CHAR);
		rowType.add("DOCUMENTO",     Types.CHAR);
		rowType.add("UNIDADES",      Types.DECIMAL);
		rowType.add("CAJAS",         Types.INTEGER);
		rowType.add("IMPORTE",       Types.DECIMAL);
		rowType.add("PRECIO",        Types.DECIMAL);
		rowType.add("PORCENT",       Types.DECIMAL);
	}

	@Override
	public SQLRowType getRowType(XArray argument) {
		// The first-pass argument list holds 30 values and the second-pass list holds 4, so only
		// the second pass exposes columns; the first pass produces no rows.
		return ((XArray)argument.get(0)).size() > 4 ? EMPTY_ROW_TYPE : rowType;
	}

	@Override
	public void run(XArray argument) throws SQLException {
		// The whole parameter set arrives as one nested `XArray`, read positionally in a fixed
		// order.
		if (argument.size() != 1) {
			throw new SQLException();
		}
		Iterator<?> iterator = ((XArray)argument.get(0)).iterator();
		// Releases every statement and query from a previous pass before new ones are created.
		close();
		statement = createStatement2();
		if (this.isFirstPass()) {
			// Full parameter set: accumulate the sales into the temporary tables
			this.startDate = XDate.get(iterator.next());
			this.endDate = XDate.get(iterator.next());
			this.invoiceFromDate = XDate.get(iterator.next());
			this.invoiceToDate = XDate.get(iterator.next());
			this.repCode = (Integer)iterator.next();
			this.clientCode = (Integer)iterator.next();
			this.invoiceType = (String)iterator.next();
			this.groupTable = (String)iterator.next();
			this.repSortOrder = (String)iterator.next();
			this.groupSortOrder = (String)iterator.next();
			this.articleCode = (String)iterator.next();
			this.familyCode = (String)iterator.next();
			this.warehouseCode = (Integer)iterator.next();
			this.detailed = (Boolean)iterator.next();
			this.skipDiscounts = (Boolean)iterator.next();
			this.includeUnassigned = (Boolean)iterator.next();
			this.includeLines = (Boolean)iterator.next();
			this.includeSales = (Boolean)iterator.next();
			this.includeTickets = (Boolean)iterator.next();
			this.includeJobs = (Boolean)iterator.next();
			this.clientTypeMode = (Boolean)iterator.next();
			this.clientTypes = (XArray)iterator.next();
			this.articleTypeMode = (Boolean)iterator.next();
			this.articleTypes = (XArray)iterator.next();
			this.seriesIncluded = (Boolean)iterator.next();
			this.seriesList = (XArray)iterator.next();
			this.departmentsIncluded = (Boolean)iterator.next();
			this.departmentList = (XArray)iterator.next();
			this.ivaSeriesIncluded = (Boolean)iterator.next();
			this.ivaSeriesList = (XArray)iterator.next();
			assert !iterator.hasNext();
			if (detailed) {
				assert "ARTICULOS".equals(groupTable);
			}
			// Validates the name before `generate` puts it into `CREATE TABLE`, `INSERT` and
			// `UPDATE` text.
			checkGroupTable(groupTable);
			generate();
		} else {
			// Reduced parameter set: read back the temporary tables in report order
			this.groupTable = (String)iterator.next();
			// Only the options that shape the read-back are repeated; the filters are no longer
			// needed because the totals already sit in the temporary tables.
			this.repSortOrder = (String)iterator.next();
			this.groupSortOrder = (String)iterator.next();
			this.detailed = (Boolean)iterator.next();
			assert !iterator.hasNext();
			if (detailed) {
				assert "ARTICULOS".equals(groupTable);
			}
			checkGroupTable(groupTable);
			buildRepQueries();
		}
	}

	private static void checkGroupTable(String table) throws SQLException {
		if (table != null && !table.equals("ARTICULOS") && !table.equals("FAMILIAS")) {
			throw new SQLException();
		}
	}

	private void generate() throws SQLException {
		// Tables must exist before any line is processed, because the first matching line triggers
		// an `UPDATE` and then an `INSERT` into them.
		createRepTable();
		createGroupTable();
		createTotalTable();
		if (detailed) {
			createDetailTable();
		}
		buildArticleQuery();
		buildSalesQuery();
		buildTicketQuery();
		buildJobQuery();
		// Passing a null code selects lines with no article code, which are processed once before
		// the per-article loop.
		if (includeLines) {
			processLines(salesQuery, salesParamIndex, null, "Albaranes");
			processLines(ticketQuery, ticketParamIndex, null, "Tickets");
			processLines(jobQuery, jobParamIndex, null, "Trabajos");
		}
		// `articleQuery` must stay positioned on the current article while its lines are
		// processed, because `addGroupTotal` reads that article's name and family from it.
		articleQuery.run();
		while (articleQuery.hasNext()) {
			String code = articleQuery.getString("CODIGO");
			processLines(salesQuery, salesParamIndex, code, "Albaranes");
			processLines(ticketQuery, ticketParamIndex, code, "Tickets");
			processLines(jobQuery, jobParamIndex, code, "Trabajos");
			articleQuery.next();
		}
		// Written last, so the stored total covers every processed line.
		insertTotal();
	}

	private void processLines(SQLQuery query, int paramIndex, String code, String label) throws SQLException {
		// A null query means that document kind was switched off, or tickets were skipped for
		// invoice type "P", in which case the kind contributes nothing.
		if (query == null) {
			return;
		}
		int counter = 1;
		String lineTitle = code == null ? "Artículos sin Codificar" : "Artículo  '" + code + "'";
		String rowLabel = lineTitle + " - Líneas " + label + "  ...  ";
		showProgress(rowLabel);
		// Fills the trailing `ARTICULO=?` placeholder, leaving the filter parameters set by the
		// build methods untouched.
		query.set(paramIndex, code);
		query.run();
		while (query.hasNext()) {
			showProgress(rowLabel + (counter++));
			BigDecimal units = query.getBigDecimal("UNIDADES");
			BigDecimal price = query.getBigDecimal("PRECIO");
			// Ticket lines carry no discount, exchange rate or header discounts, so these defaults
			// leave their amount as units times price as computed by `ArticlePricing`.
			BigDecimal discount = Numbers.ZERO;
			BigDecimal exchangeRate = Numbers.ONE;
			BigDecimal dtoCom = Numbers.ZERO;
			BigDecimal dtoEsp = Numbers.ZERO;
			BigDecimal dtoPpag = Numbers.ZERO;
			if (query == salesQuery || query == jobQuery) {
				discount = query.getBigDecimal("DESCUENTO");
				exchangeRate = query.getBigDecimal("A.CAMBIO");
				dtoCom = query.getBigDecimal("A.DTOCOM");
				dtoEsp = query.getBigDecimal("A.DTOESP");
				dtoPpag = query.getBigDecimal("A.DTOPPAG");
			}
			BigDecimal lineTotal = ArticlePricing.applyDiscountTotal(units, price, discount);
			if (query == salesQuery || query == jobQuery) {
				// Only delivery and job lines are adjusted by the header's `A.CAMBIO` at scale 2
				// and, unless `skipDiscounts` is set, by the three header discount columns in
				// sequence.
				lineTotal = ArticlePricing.scalePrice(lineTotal, exchangeRate, 2);
				if (!skipDiscounts) {
					lineTotal = ArticlePricing.applyDiscountChain(lineTotal, dtoCom, dtoEsp, dtoPpag);
				}
			}
			// The same line amount feeds the grand total and every upsert, so all levels of the
			// report add up from identical figures.
			grandTotal = grandTotal.add(lineTotal);
			addRepTotal(query, lineTotal);
			addGroupTotal(query, code, lineTotal);
			if (detailed) {
				addDetailTotal(query, code, lineTotal);
			}
			query.next();
		}
	}

	private void buildRepQueries() throws SQLException {
		// `#TOTIMPORTE` holds the single row with `CODIGO` 1 written by `insertTotal` during the
		// first pass.
		ResultSet resultSet = statement.executeQuery("SELECT IMPORTE FROM #TOTIMPORTE WHERE CODIGO=1");
		resultSet.next();
		grandTotal = resultSet.getBigDecimal("IMPORTE");
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM #REPRESENTANTES ORDER BY ");
		// The same sort codes that shaped the `UNIQUE` constraints at creation now choose the
		// `ORDER BY`; "U" and "I" sort largest first, with `CODIGO` breaking ties.
		if (repSortOrder.equals("N")) {
			builder.append("NOMBRE,CODIGO");
		} else if (repSortOrder.equals("U")) {
			builder.append("UNIDADES DESC,CODIGO");
		} else if (repSortOrder.equals("I")) {
			builder.append("IMPORTE DESC,CODIGO");
		} else if (repSortOrder.equals("C")) {
			builder.append("CODIGO");
		} else {
			throw new SQLException();
		}
		repQuery = newQuery(builder.toString());
		repQuery.run();
		if (groupTable != null) {
			builder.setLength(0);
			// Group rows are ordered within each representative; the `REPRESENTANTE=?` placeholder
			// is set to each representative's code by `nextRow` before the group rows are read.
			builder.append("SELECT * FROM #" + groupTable);
			builder.append(" ORDER BY REPRESENTANTE,");
			if (groupSortOrder.equals("N")) {
				builder.append("NOMBRE,CODIGO");
			} else if (groupSortOrder.equals("U")) {
				builder.append("UNIDADES DESC,CODIGO");
			} else if (groupSortOrder.equals("I")) {
				builder.append("IMPORTE DESC,CODIGO");
			} else if (groupSortOrder.equals("C")) {
				builder.append("CODIGO");
			} else {
				throw new SQLException();
			}
			builder.append(" INDEX REPRESENTANTE=?");
			repGroupQuery = newQuery(builder.toString());
			repGroupQuery.run();
		}
		if (detailed) {
			builder.setLength(0);
			// Detail rows are ordered by date and then document within one representative and
			// article; both placeholders are set by `nextRow` from the current group row.
			builder.append("SELECT * FROM #DETVENTAS ");
			builder.append("ORDER BY REPRESENTANTE,ARTICULO,FECHA,DOCUMENTO ");
			builder.append("INDEX REPRESENTANTE=?,ARTICULO=?");
			detailQuery = newQuery(builder.toString());
			detailQuery.run();
		}
	}

	private void createRepTable() throws SQLException {
		showProgress("Creando tabla de representantes...");
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE #REPRESENTANTES (");
		builder.append("CODIGO INTEGER NOT NULL,");
		builder.append("NOMBRE CHAR(40),");
		builder.append("UNIDADES DECIMAL(3) NOT NULL,");
		// Units are stored with three decimals and amounts with two.
		builder.append("IMPORTE DECIMAL(2) NOT NULL,");
		builder.append("PRIMARY KEY (CODIGO)");
		// Each sort code other than "C" adds a constraint over the sort columns, with `CODIGO`
		// appended so that every combination stays distinct; "C" relies on the primary key alone.
		if (repSortOrder.equals("N")) {
			builder.append(",UNIQUE (NOMBRE,CODIGO)");
		} else if (repSortOrder.equals("U")) {
			builder.append(",UNIQUE (UNIDADES DESC,CODIGO)");
		} else if (repSortOrder.equals("I")) {
			builder.append(",UNIQUE (IMPORTE DESC,CODIGO)");
		} else if (!repSortOrder.equals("C")) {
			throw new SQLException();
		}
		builder.append(")");
		statement.executeUpdate(builder.toString());
	}

	private void createGroupTable() throws SQLException {
		if (groupTable == null) {
			return;
		}
		showProgress("Creando tabla de " + groupTable.toLowerCase() + "...");
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE #" + groupTable + " (");
		builder.append("REPRESENTANTE INTEGER NOT NULL,");
		// `CODIGO` holds either an article code or a family code, depending on `groupTable`, and
		// is empty for uncoded sales.
		builder.append("CODIGO   CHAR(15) NOT NULL,");
		builder.append("NOMBRE   CHAR(45) NOT NULL,");
		builder.append("UNICAJA  DECIMAL(3),");
		builder.append("UNIDADES DECIMAL(3) NOT NULL,");
		builder.append("CAJAS    INTEGER NOT NULL,");
		builder.append("IMPORTE DECIMAL(2) NOT NULL,");
		builder.append("PRIMARY KEY (REPRESENTANTE,CODIGO)");
		if (groupSortOrder.equals("N")) {
			builder.append(",UNIQUE (REPRESENTANTE,NOMBRE,CODIGO)");
		} else if (groupSortOrder.equals("U")) {
			builder.append(",UNIQUE (REPRESENTANTE,UNIDADES DESC,CODIGO)");
		} else if (groupSortOrder.equals("I")) {
			builder.append(",UNIQUE (REPRESENTANTE,IMPORTE DESC,CODIGO)");
		} else if (!groupSortOrder.equals("C")) {
			throw new SQLException();
		}
		builder.append(")");
		statement.executeUpdate(builder.toString());
	}

	private void createDetailTable() throws SQLException {
		showProgress("Creando tabla de Detalle de Ventas...");
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE #DETVENTAS (");
		builder.append("REPRESENTANTE INTEGER NOT NULL,");
		builder.append("ARTICULO CHAR(15) NOT NULL,");
		builder.append("FECHA DATE NOT NULL,");
		builder.append("DOCUMENTO CHAR(15) NOT NULL,");
		builder.append("NOMBRE CHAR(40),");
		builder.append("UNIDADES DECIMAL(3) NOT NULL,");
		builder.append("IMPORTE DECIMAL(2) NOT NULL,");
		// Lines of the same document, date, article and representative collapse into one detail
		// row through this key.
		builder.append("PRIMARY KEY (REPRESENTANTE,ARTICULO,FECHA,DOCUMENTO))");
		statement.executeUpdate(builder.toString());
	}

	private void createTotalTable() throws SQLException {
		showProgress("Inicializando total importe...");
		statement.executeUpdate("CREATE TABLE #TOTIMPORTE (CODIGO INTEGER NOT NULL,IMPORTE DECIMAL(2) NOT NULL,PRIMARY KEY (CODIGO))");
	}

	private void buildArticleQuery() {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT CODIGO");
		// The selected columns match what `addGroupTotal` later reads: name and units per box for
		// articles, or family code and family name for families.
		if ("ARTICULOS".equals(groupTable)) {
			builder.append(",NOMBRE,UNICAJA");
		} else if ("FAMILIAS".equals(groupTable)) {
			builder.append(",FAMILIA,F.NOMBRE");
		}
		builder.append(" FROM ARTICULOS");
		ArrayList list = new ArrayList();
		ArrayList params = new ArrayList();
		if (articleCode != null) {
			list.add("CODIGO=?");
			params.add(articleCode);
		}
		if ("FAMILIAS".equals(groupTable)) {
			builder.append(",FAMILIAS F");
			list.add("FAMILIA=F.CODIGO");
		}
		if (familyCode != null) {
			list.add("FAMILIA=?");
			params.add(familyCode);
		}
		if (articleTypes != null) {
			// The two `TIPOS_COMPROBAR` placeholders sit in the FROM clause, ahead of every WHERE
			// placeholder, which is why they are set first below.
			builder.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
			list.add("TIPOS_COMPROBAR");
		}
		for (int i = 0; i < list.size(); i++) {
			builder.append(i == 0 ? " WHERE " : " AND ");
			builder.append((String)list.get(i));
		}
		builder.append(" ORDER BY ");
		if (familyCode == null) {
			builder.append("CODIGO");
		} else {
			// The family code is added a second time because this `INDEX` placeholder follows the
			// WHERE clause's `FAMILIA=?`.
			builder.append("FAMILIA,CODIGO INDEX FAMILIA=?");
			params.add(familyCode);
		}
		articleQuery = newQuery(builder.toString());
		int i = 1;
		// Parameter order: article type mode and list, then article code, then family code for
		// WHERE, then family code for `INDEX`.
		if (articleTypes != null) {
			articleQuery.set(i++, articleTypeMode);
			articleQuery.set(i++, articleTypes);
		}
		for (Object param : params) {
			articleQuery.set(i++, param);
		}
	}

	private void buildSalesQuery() throws SQLException {
		if (!includeSales) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ANYO,SERIE,NUMERO,FECHA,");
		builder.append("C.NOMBREF,R.CODIGO,R.NOMBREF,");
		builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG,");
		builder.append("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		builder.append("FROM VENALBLIN,VENALBARANES A,CONTACTOS R,CONTACTOS C");
		ArrayList list = new ArrayList();
		list.add("ANYO=A.ANYO AND SERIE=A.SERIE AND NUMERO=A.NUMERO");
		// The `*=` comparisons on `R` keep delivery lines whose header has no matching
		// representative, which is why `R.CODIGO` can come back null and is later mapped to -1.
		list.add("'R'*=R.TIPO AND A.REPRESENTANTE*=R.CODIGO");
		list.add("'C'=C.TIPO AND CLIENTE=C.CODIGO");
		// The invoice table is joined only when an invoice date bound exists, since only those
		// bounds reference `F.FECHA`.
		if ("F".equals(invoiceType) && (invoiceFromDate != null || invoiceToDate != null)) {
			builder.append(",VENFACTURAS F");
			list.add("A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO");
		}
		if (ivaSeriesList != null) {
			builder.append(",VENSERIES S");
			list.add("SERIE=S.CODIGO");
		}
		if (clientTypes != null) {
			builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
			list.add("TIPOS_COMPROBAR");
		}
		list.add("TIPOLIN<>'V'");
		if (warehouseCode != null) {
			list.add("ALMACEN=" + warehouseCode);
		}
		// "P" keeps deliveries with no invoice year, "F" keeps invoiced ones, optionally limited
		// by invoice date; any other non-null code throws.
		if (invoiceType != null) {
			if (invoiceType.equals("P")) {
				list.add("A.FACANYO=NULL");
			} else if (invoiceType.equals("F")) {
				list.add("A.FACANYO<>NULL");
				if (invoiceFromDate != null) {
					list.add("F.FECHA>='" + invoiceFromDate + "'");
				}
				if (invoiceToDate != null) {
					list.add("F.FECHA<='" + invoiceToDate + "'");
				}
			} else {
				throw new SQLException();
			}
		}
		// A specific representative overrides the unassigned setting; otherwise, unless
		// `includeUnassigned` is set, lines without a representative are dropped.
		if (repCode != null) {
			list.add("A.REPRESENTANTE=" + repCode);
		} else if (!includeUnassigned) {
			list.add("A.REPRESENTANTE<>NULL");
		}
		ArrayList params = new ArrayList();
		if (seriesList != null) {
			// For example, with series a and b included this yields `(SERIE=? OR SERIE=?)`; with
			// them excluded it yields `(SERIE<>? AND SERIE<>?)`, and a and b go into `params` in
			// the same order.
			StringBuilder seriesText = new StringBuilder();
			String op = seriesIncluded ? "=" : "<>";
			String join = seriesIncluded ? " OR " : " AND ";
			for (int i = 0; i < seriesList.size(); i++) {
				if (i > 0) {
					seriesText.append(join);
				}
				seriesText.append("SERIE" + op + "?");
				params.add(seriesList.get(i));
			}
			list.add("(" + seriesText + ")");
		}
		// Uninvoiced deliveries are tested on their series' IVA series and invoiced ones on the
		// invoice series. The list is therefore added to `params` twice, first for the `ivaText`
		// placeholders and then for the `facText` ones, in the order they appear in the clause.
		if (ivaSeriesList != null) {
			StringBuilder ivaText = new StringBuilder();
			StringBuilder facText = new StringBuilder();
			String op = ivaSeriesIncluded ? "=" : "<>";
			String join = ivaSeriesIncluded ? " OR " : " AND ";
			for (int i = 0; i < ivaSeriesList.size(); i++) {
				if (i > 0) {
					ivaText.append(join);
					facText.append(join);
				}
				ivaText.append("S.IVASERIE" + op + "?");
				facText.append("A.FACSERIE" + op + "?");
				params.add(ivaSeriesList.get(i));
			}
			for (int i = 0; i < ivaSeriesList.size(); i++) {
				params.add(ivaSeriesList.get(i));
			}
			list.add("((A.FACSERIE=NULL AND (" + ivaText + ")) OR (A.FACSERIE<>NULL AND (" + facText + ")))");
		}
		for (int i = 0; i < list.size(); i++) {
			builder.append(i == 0 ? " WHERE " : " AND ");
			builder.append((String)list.get(i));
		}
		// The article placeholder comes last in every variant. When a client is given, the client
		// code is fixed in the index ahead of it.
		if (clientCode == null) {
			builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
		} else {
			builder.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			builder.append(" INDEX CLIENTE=" + clientCode + ",ARTICULO=?");
		}
		// The date bounds extend the index as strict ranges, so lines dated exactly on `startDate`
		// or `endDate` are left out.
		if (startDate != null) {
			builder.append(",FECHA>'" + startDate + "'");
		}
		if (endDate != null) {
			builder.append(",FECHA<'" + endDate + "'");
		}
		salesQuery = newQuery(builder.toString());
		// Placeholders are numbered in text order: client type mode and list from the FROM clause,
		// then the series and IVA series values. For example, with client types and two series,
		// positions 1 to 4 are used and `salesParamIndex` becomes 5.
		int i = 1;
		if (clientTypes != null) {
			salesQuery.set(i++, clientTypeMode);
			salesQuery.set(i++, clientTypes);
		}
		for (Object param : params) {
			salesQuery.set(i++, param);
		}
		salesParamIndex = i;
	}

	protected void buildTicketQuery() {
		// With invoice type "P", no ticket query is built, so `processLines` skips tickets;
		// tickets also ignore the series, department and unassigned filters.
		if (!includeTickets || "P".equals(invoiceType)) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT FECHA,T.ALMACEN,T.CAJA,T.TIPO,T.NUMERO,");
		builder.append("C.NOMBREF,R.CODIGO,R.NOMBREF,UNIDADES,CAJAS,PRECIO ");
		builder.append("FROM TICKETSLIN,TICKETS T,CONTACTOS R,CONTACTOS C");
		if (clientTypes != null) {
			builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		}
		builder.append(" WHERE TICKET=T.CODIGO");
		// Unlike sales and jobs, the seller join uses plain `=`, so only tickets whose seller
		// exists in `CONTACTOS` appear.
		builder.append(" AND 'R'=R.TIPO AND T.VENDEDOR=R.CODIGO");
		builder.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		if (warehouseCode != null) {
			builder.append(" AND ALMACEN=" + warehouseCode);
		}
		if (repCode != null) {
			builder.append(" AND T.VENDEDOR=" + repCode);
		}
		if (clientTypes != null) {
			builder.append(" AND TIPOS_COMPROBAR");
		}
		// Without a client, a given warehouse leads the index ahead of the article placeholder.
		if (clientCode == null) {
			if (warehouseCode == null) {
				builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
			} else {
				builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
				builder.append(" INDEX ALMACEN=" + warehouseCode + ",ARTICULO=?");
			}
		} else {
			builder.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			builder.append(" INDEX CLIENTE=" + clientCode + ",ARTICULO=?");
		}
		// Tickets carry no invoice, so the invoice date range narrows the ticket date range
		XDate from = startDate;
		XDate to = endDate;
		// `from` becomes the later of the two start bounds and `to` the earlier of the two end
		// bounds. For example, a document range starting at day 5 and an invoice range starting at
		// day 12 give tickets from day 12.
		if (invoiceFromDate != null && (from == null || invoiceFromDate.compareTo(from) > 0)) {
			from= invoiceFromDate;
		}
		if (invoiceToDate != null && (to == null || invoiceToDate.compareTo(to) < 0)) {
			to = invoiceToDate;
		}
		if (from != null) {
			builder.append(",FECHA>'" + from + "'");
		}
		if (to != null) {
			builder.append(",FECHA<'" + to + "'");
		}
		ticketQuery = newQuery(builder.toString());
		int i = 1;
		if (clientTypes != null) {
			ticketQuery.set(i++, clientTypeMode);
			ticketQuery.set(i++, clientTypes);
		}
		// Only the client type placeholders precede the article placeholder here, so this index is
		// 1 or 3.
		ticketParamIndex = i;
	}

	private void buildJobQuery() throws SQLException {
		if (!includeJobs) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,");
		builder.append("C.NOMBREF,R.CODIGO,R.NOMBREF,");
		builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG,");
		builder.append("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		builder.append("FROM TRABAMAT,TRABAJOS A,");
		builder.append("CONTACTOS R,CONTACTOS C");
		ArrayList list = new ArrayList();
		// Job headers are joined by year, department and number, with the same outer join on the
		// representative as for deliveries.
		list.add("ANYO=A.ANYO AND DEPARTAMENTO=A.DEPARTAMENTO AND NUMERO=A.NUMERO AND 'R'*=R.TIPO AND A.REPRESENTANTE*=R.CODIGO AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		if ("F".equals(invoiceType) && (invoiceFromDate != null || invoiceToDate != null)) {
			builder.append(",VENFACTURAS F");
			list.add("A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO");
		}
		// The department join supplies `D.IVASERIE`, playing the role that the series table plays
		// for deliveries in the IVA series filter.
		if (ivaSeriesList != null) {
			builder.append(",DEPARTAMENTOS D");
			list.add("DEPARTAMENTO=D.CODIGO");
		}
		if (clientTypes != null) {
			builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
			list.add("TIPOS_COMPROBAR");
		}
		if (warehouseCode != null) {
			list.add("ALMACEN=" + warehouseCode);
		}
		list.add("A.SITUACION='2'");
		if (invoiceType != null) {
			if (invoiceType.equals("P")) {
				list.add("A.FACANYO=NULL");
			} else if (invoiceType.equals("F")) {
				list.add("A.FACANYO<>NULL");
				if (invoiceFromDate != null) {
					list.add("F.FECHA>='" + invoiceFromDate + "'");
				}
				if (invoiceToDate != null) {
					list.add("F.FECHA<='" + invoiceToDate + "'");
				}
			} else {
				throw new SQLException();
			}
		}
		if (repCode != null) {
			list.add("A.REPRESENTANTE=" + repCode);
		} else if (!includeUnassigned) {
			list.add("A.REPRESENTANTE<>NULL");
		}
		// Parameter order matches the clause order: department values first, then the IVA series
		// list twice, as in `buildSalesQuery`.
		ArrayList params = new ArrayList();
		if (departmentList != null) {
			StringBuilder departmentText = new StringBuilder();
			String op = departmentsIncluded ? "=" : "<>";
			String join = departmentsIncluded ? " OR " : " AND ";
			for (int i = 0; i < departmentList.size(); i++) {
				if (i > 0) {
					departmentText.append(join);
				}
				departmentText.append("DEPARTAMENTO" + op + "?");
				params.add(departmentList.get(i));
			}
			list.add("(" + departmentText + ")");
		}
		if (ivaSeriesList != null) {
			StringBuilder ivaText = new StringBuilder();
			StringBuilder facText = new StringBuilder();
			String op = ivaSeriesIncluded ? "=" : "<>";
			String join = ivaSeriesIncluded ? " OR " : " AND ";
			for (int i = 0; i < ivaSeriesList.size(); i++) {
				if (i > 0) {
					ivaText.append(join);
					facText.append(join);
				}
				ivaText.append("D.IVASERIE" + op + "?");
				facText.append("A.FACSERIE" + op + "?");
				params.add(ivaSeriesList.get(i));
			}
			for (int i = 0; i < ivaSeriesList.size(); i++) {
				params.add(ivaSeriesList.get(i));
			}
			list.add("((A.FACSERIE=NULL AND (" + ivaText + ")) OR (A.FACSERIE<>NULL AND (" + facText + ")))");
		}
		for (int i = 0; i < list.size(); i++) {
			builder.append(i == 0 ? " WHERE " : " AND ");
			builder.append((String)list.get(i));
		}
		if (clientCode == null) {
			builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
		} else {
			builder.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			builder.append(" INDEX CLIENTE=" + clientCode + ",ARTICULO=?");
		}
		if (startDate != null) {
			builder.append(",FECHA>'" + startDate + "'");
		}
		if (endDate != null) {
			builder.append(",FECHA<'" + endDate + "'");
		}
		jobQuery = newQuery(builder.toString());
		int i = 1;
		if (clientTypes != null) {
			jobQuery.set(i++, clientTypeMode);
			jobQuery.set(i++, clientTypes);
		}
		for (Object param : params) {
			jobQuery.set(i++, param);
		}
		// Recorded after all filter parameters so that `processLines` targets the `ARTICULO=?`
		// placeholder.
		jobParamIndex = i;
	}

	private void addRepTotal(SQLQuery query, BigDecimal amount) throws SQLException {
		Integer repKey = (Integer)query.get("R.CODIGO");
		String repName = query.getString("R.NOMBREF");
		// Lines without a representative are totalled under code -1.
		if (repKey == null) {
			repKey = -1;
		}
		BigDecimal units = query.getBigDecimal("UNIDADES");
		// A line with zero units and a zero amount leaves every table unchanged.
		if (units.signum() == 0 && amount.signum() == 0) {
			return;
		}
		if (updateRepStatement == null) {
			updateRepStatement = prepareStatement2("UPDATE #REPRESENTANTES SET UNIDADES=UNIDADES+?,IMPORTE=IMPORTE+? WHERE CODIGO=?");
		}
		int i = 1;
		updateRepStatement.setObject(i++, units);
		updateRepStatement.setObject(i++, amount);
		updateRepStatement.setObject(i++, repKey);
		// Upsert: the `UPDATE` adds to an existing row; only when it touches no row is a new row
		// inserted. The name is therefore taken from the first line seen for that representative.
		if (updateRepStatement.executeUpdate() > 0) {
			return;
		}
		if (insertRepStatement == null) {
			insertRepStatement = prepareStatement2("INSERT INTO #REPRESENTANTES (CODIGO,NOMBRE,UNIDADES,IMPORTE) VALUES (?,?,?,?)");
		}
		int i1 = 1;
		insertRepStatement.setObject(i1++, repKey);
		insertRepStatement.setObject(i1++, repName);
		insertRepStatement.setObject(i1++, units);
		insertRepStatement.setObject(i1++, amount);
		insertRepStatement.executeUpdate();
	}

	private void addGroupTotal(SQLQuery query, String code, BigDecimal amount) throws SQLException {
		if (groupTable == null) {
			return;
		}
		String groupKey, groupName;
		BigDecimal unitBox = null;
		// Uncoded lines form one group with an empty code per representative. Otherwise the group
		// comes from the article currently under `articleQuery`, so several articles of one family
		// accumulate into a single family row.
		if (code == null) {
			groupKey = "";
			groupName = "Ventas No Codificadas";
		} else if (groupTable.equals("ARTICULOS")) {
			groupKey = articleQuery.getString("CODIGO");
			groupName = articleQuery.getString("NOMBRE");
			unitBox = articleQuery.getBigDecimal("UNICAJA");
		} else if (groupTable.equals("FAMILIAS")) {
			groupKey = articleQuery.getString("FAMILIA");
			groupName = articleQuery.getString("F.NOMBRE");
		} else {
			throw new SQLException();
		}
		Integer repKey = (Integer)query.get("R.CODIGO");
		if (repKey == null) {
			repKey = -1;
		}
		BigDecimal units = query.getBigDecimal("UNIDADES");
		Integer boxes = (Integer)query.get("CAJAS");
		if (units.signum() == 0 && amount.signum() == 0) {
			return;
		}
		if (updateGroupStatement == null) {
			updateGroupStatement = prepareStatement2("UPDATE #" + groupTable + " SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+? WHERE REPRESENTANTE=? AND CODIGO=?");
		}
		int i = 1;
		updateGroupStatement.setObject(i++, units);
		updateGroupStatement.setObject(i++, boxes);
		updateGroupStatement.setObject(i++, amount);
		updateGroupStatement.setObject(i++, repKey);
		updateGroupStatement.setObject(i++, groupKey);
		if (updateGroupStatement.executeUpdate() > 0) {
			return;
		}
		if (insertGroupStatement == null) {
			insertGroupStatement = prepareStatement2("INSERT INTO #" + groupTable + " (REPRESENTANTE,CODIGO,NOMBRE,UNICAJA,UNIDADES,CAJAS,IMPORTE) VALUES (?,?,?,?,?,?,?)");
		}
		int i1 = 1;
		insertGroupStatement.setObject(i1++, repKey);
		insertGroupStatement.setObject(i1++, groupKey);
		insertGroupStatement.setObject(i1++, groupName);
		// Units per box is stored only on insert and only for article groups; `nextRow` passes it
		// to `StockLookup.boxCount` along with units and boxes.
		insertGroupStatement.setObject(i1++, unitBox);
		insertGroupStatement.setObject(i1++, units);
		insertGroupStatement.setObject(i1++, boxes);
		insertGroupStatement.setObject(i1++, amount);
		insertGroupStatement.executeUpdate();
	}

	private void addDetailTotal(SQLQuery query, String code, BigDecimal amount) throws SQLException {
		Integer repKey = (Integer)query.get("R.CODIGO");
		Object unused = null;
		XDate docDate = (XDate)query.get("FECHA");
		String document;
		// The document reference joins key fields with dots, for example series "A" and number 12
		// give "A.12", and a ticket gives warehouse, till, type and number.
		if (query == salesQuery) {
			document = query.getString("SERIE") + "." + (Integer)query.get("NUMERO");
		} else if (query == jobQuery) {
			document = query.getString("DEPARTAMENTO") + "." + (Integer)query.get("NUMERO");
		} else if (query == ticketQuery) {
			document = (Integer)query.get("T.ALMACEN") + "." + (Integer)query.get("T.CAJA") + "." + query.getString("T.TIPO") + "." + (Integer)query.get("T.NUMERO");
		} else {
			throw new AssertionError();
		}
		// Uncoded lines use an empty article code, since `ARTICULO` is `NOT NULL`.
		if (code == null) {
			code = "";
		}
		if (repKey == null) {
			repKey = -1;
		}
		BigDecimal units = query.getBigDecimal("UNIDADES");
		if (units.signum() == 0 && amount.signum() == 0) {
			return;
		}
		if (updateDetailStatement == null) {
			updateDetailStatement = prepareStatement2("UPDATE #DETVENTAS SET UNIDADES=UNIDADES+?,IMPORTE=IMPORTE+? WHERE REPRESENTANTE=? AND ARTICULO=? AND FECHA=? AND DOCUMENTO=?");
		}
		int i = 1;
		updateDetailStatement.setObject(i++, units);
		updateDetailStatement.setObject(i++, amount);
		updateDetailStatement.setObject(i++, repKey);
		updateDetailStatement.setObject(i++, code);
		updateDetailStatement.setObject(i++, docDate);
		updateDetailStatement.setObject(i++, document);
		if (updateDetailStatement.executeUpdate() > 0) {
			return;
		}
		if (insertDetailStatement == null) {
			insertDetailStatement = prepareStatement2("INSERT INTO #DETVENTAS (REPRESENTANTE,ARTICULO,FECHA,DOCUMENTO,NOMBRE,UNIDADES,IMPORTE) VALUES (?,?,?,?,?,?,?)");
		}
		int i1 = 1;
		insertDetailStatement.setObject(i1++, repKey);
		insertDetailStatement.setObject(i1++, code);
		insertDetailStatement.setObject(i1++, docDate);
		insertDetailStatement.setObject(i1++, document);
		// The client name is stored only when the detail row is first inserted.
		insertDetailStatement.setObject(i1++, query.get("C.NOMBREF"));
		insertDetailStatement.setObject(i1++, units);
		insertDetailStatement.setObject(i1++, amount);
		insertDetailStatement.executeUpdate();
	}

	private void insertTotal() throws SQLException {
		// Wrapped in try-with-resources so this one-off statement is closed even if the insert
		// fails.
		try (PreparedStatement statement = prepareStatement2("INSERT INTO #TOTIMPORTE (CODIGO,IMPORTE) VALUES (1,?)")) {
			statement.setObject(1, grandTotal);
			statement.executeUpdate();
		}
	}

	// Rows are nested: each representative is followed by its groups, each group by its detail lines
	@Override
	public SQLRow nextRow() {
		// Clears every column so each level fills only its own. Representative rows set
		// `REPRESENTANTE`, group rows set `CODIGO` and detail rows set `FECHA`.
		row.setNulls();
		// Checking the innermost cursor first makes rows come out nested: after a group row reruns
		// the detail query, the following calls drain its details before the next group, and
		// likewise for groups under a representative.
		if (detailQuery != null && detailQuery.hasNext()) {
			BigDecimal units = detailQuery.getBigDecimal("UNIDADES");
			BigDecimal amount = detailQuery.getBigDecimal("IMPORTE");
			BigDecimal price = Numbers.ZERO;
			if (units.signum() != 0) {
				// For example, an amount of 10.00 over 3 units gives a price of 3.33; zero units
				// leave the price at zero rather than dividing.
				price = amount.divide(units, 2, RoundingMode.HALF_UP);
			}
			row.set("FECHA", detailQuery);
			row.set("NOMBREC", detailQuery, "NOMBRE");
			row.set("DOCUMENTO", detailQuery);
			row.set("UNIDADES", units);
			row.set("IMPORTE", amount);
			row.set("PRECIO", price);
			detailQuery.next();
			return row;
		}
		if (repGroupQuery != null && repGroupQuery.hasNext()) {
			if (detailed) {
				// Reruns the detail cursor for this representative and article, so the next calls
				// return this group's lines.
				detailQuery.set(1, repGroupQuery.get("REPRESENTANTE"));
				detailQuery.set(2, repGroupQuery.get("CODIGO"));
				detailQuery.run();
			}
			Integer boxes = (Integer)repGroupQuery.get("CAJAS");
			BigDecimal unitBox = repGroupQuery.getBigDecimal("UNICAJA");
			BigDecimal units = repGroupQuery.getBigDecimal("UNIDADES");
			BigDecimal amount = repGroupQuery.getBigDecimal("IMPORTE");
			BigDecimal price = Numbers.ZERO;
			BigDecimal percent = Numbers.ZERO;
			// Groups are measured against their representative's total. For example, a group
			// amount of 50.00 under a representative total of 200.00 gives 25.00 percent.
			BigDecimal total = groupTable == null ? grandTotal : repGroupTotal;
			if (units.signum() != 0) {
				price = amount.divide(units, 2, RoundingMode.HALF_UP);
			}
			if (total.signum() != 0) {
				percent = amount.multiply(Numbers.HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
			}
			row.set("CODIGO", repGroupQuery);
			row.set("NOMBRE", repGroupQuery);
			row.set("CAJAS", StockLookup.boxCount(units, unitBox, boxes));
			row.set("UNIDADES", units);
			row.set("IMPORTE", amount);
			row.set("PRECIO", price);
			row.set("PORCENT", percent);
			repGroupQuery.next();
			return row;
		}
		if (repQuery != null && repQuery.hasNext()) {
			Integer repKey = (Integer)repQuery.get("CODIGO");
			String repName = repQuery.getString("NOMBRE");
			// Reruns the group cursor for this representative before returning, so its groups
			// follow on the next calls.
			if (repGroupQuery != null) {
				repGroupQuery.set(1, repKey);
				repGroupQuery.run();
			}
			BigDecimal units = repQuery.getBigDecimal("UNIDADES");
			BigDecimal price = Numbers.ZERO;
			BigDecimal percent = Numbers.ZERO;
			// Stored in the field because the group rows that follow need this total for their
			// percentages.
			repGroupTotal = repQuery.getBigDecimal("IMPORTE");
			if (units.signum() != 0) {
				price = repGroupTotal.divide(units, 2, RoundingMode.HALF_UP);
			}
			if (grandTotal.signum() != 0) {
				percent = repGroupTotal.multiply(Numbers.HUNDRED).divide(grandTotal, 2, RoundingMode.HALF_UP);
			}
			row.set("REPRESENTANTE", repKey);
			row.set("NOMBRE", repName);
			row.set("UNIDADES", repQuery);
			row.set("IMPORTE", repGroupTotal);
			row.set("PRECIO", price);
			row.set("PORCENT", percent);
			repQuery.next();
			return row;
		}
		// All three cursors are exhausted, which signals the end of the report.
		return null;
	}

	@Override
	public void close() throws SQLException {
		// Each resource is closed and its field cleared, so a later `run` or `close` starts with
		// none held and the lazily prepared statements are prepared again.
		closeResource(statement);
		statement = null;
		closeResource(articleQuery);
		articleQuery = null;
		closeResource(salesQuery);
		salesQuery = null;
		closeResource(ticketQuery);
		ticketQuery = null;
		closeResource(jobQuery);
		jobQuery = null;
		closeResource(insertRepStatement);
		insertRepStatement = null;
		closeResource(updateRepStatement);
		updateRepStatement = null;
		closeResource(repQuery);
		repQuery = null;
		closeResource(insertGroupStatement);
		insertGroupStatement = null;
		closeResource(updateGroupStatement);
		updateGroupStatement = null;
		closeResource(repGroupQuery);
		repGroupQuery = null;
		closeResource(insertDetailStatement);
		insertDetailStatement = null;
		closeResource(updateDetailStatement);
		updateDetailStatement = null;
		closeResource(detailQuery);
		detailQuery = null;
	}

}
