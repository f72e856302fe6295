/*
 * Builds a profit listing by article family and by article in two passes that share temporary
 * tables. In the first pass, run reads 27 filter values, creates #FAMILIAS and/or #ARTICULOS, and
 * walks the selected articles. For each article it runs the delivery-note, ticket and job line
 * queries and adds every line's units, cost, sale and margin into those tables. In the second
 * pass, run reads only the grouping and order values and opens ordered queries over the same
 * tables. nextRow then returns family rows, each followed by its articles, until it returns null.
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
import java.util.Objects;

import lib.util.XArray;
import lib.util.XDate;

public class ArticleProfitReport2 extends RowSource { // listado de beneficios por artículo y familia
		
	// variables de trabajo:
	private String fromCode, toCode, familyCode;
	/**
	 * A null warehouse or sales rep means no filter; otherwise the value is pasted into the line
	 * queries as a literal.
	 */
	private Integer warehouseCode, salesRepCode;
	/**
	 * A null date leaves that side of the range open; the non-null dates are written into the SQL
	 * as quoted literals.
	 */
	private XDate fromDate, toDate, invoiceFromDate, invoiceToDate;
	/**
	 * Null means no invoice filter; any value other than P or F makes the sales and job query
	 * builders throw SQLException.
	 */
	private String invoiceMode; // [P]pendientes de facturar, [F]facturadas
	private boolean includeSales, includeTickets, includeJobs, appliesSecondaryDiscounts; // si es cierto no se aplican los dto. de cabecera (comercial, especial y pronto pago)
	private boolean groupByFamily, groupByArticle, percentScale; // agrupar por familias, por artículos, escala del %
	private String familyOrder, articleOrder; // código, nombre, unidades, beneficio o porcentaje
	/**
	 * Passed as the first argument of TIPOS_COMPROBAR, next to typeCodes, only when typeCodes is
	 * not null.
	 */
	private Boolean typeFilterFlag; // si typeCodes esta informado, filtrar por no/si incluidos en la tabla
	private XArray typeCodes; // tipos de artículo incluidos o excluidos (null = todos)
	private boolean includeSeriesCodes; // series incluidas o excluidas
	private boolean includeDepartmentCodes; // departamentos incluidos o excluidos
	private boolean includeIvaSeries; // series de iva incluidas o excluidas
	private XArray seriesCodes; // series de albarán
	private XArray departmentCodes; // departamentos
	private XArray ivaSeries; // series de iva (cabecera del albarán o factura, departamento de trabajo)

	/**
	 * Recreated on every run; used only for the CREATE TABLE statements.
	 */
	private Statement statement;
	/**
	 * articleQuery has two roles: in the first pass it walks ARTICULOS, and in the second it reads
	 * #ARTICULOS for nextRow.
	 */
	private SQLQuery familyQuery, articleQuery, salesLineQuery, ticketQuery, jobQuery;
	/**
	 * Created lazily on the first line that needs them and then reused for every later line, until
	 * close discards them.
	 */
	private PreparedStatement familySelect, articleSelect, familyInsert, articleInsert, familyUpdate, articleUpdate;
	private int salesLineArticleIndex = 1, jobArticleIndex = 1; // posición del parámetro ARTICULO=? en cada consulta
	
	/**
	 * A single instance is refilled by every nextRow call, so a caller that keeps a returned row
	 * sees its values overwritten by the next call.
	 */
	private final SQLRow row = new SQLRow(rowType); // tipo + valores de la línea actual
	
	private static final SQLRowType rowType;
	
	static {
		rowType = new SQLRowType();
		rowType.add("FAMILIA"    , Types.CHAR);
		rowType.add("ARTICULO"   , Types.CHAR);
		rowType.add("NOMBRE"     , Types.CHAR);
		rowType.add("UNIDADES"   , Types.DECIMAL);
		rowType.add("COSTEACT"   , Types.DECIMAL);
		rowType.add("COSTE"      , Types.DECIMAL);
		rowType.add("AVISO"      , Types.CHAR);
		rowType.add("VENTA"      , Types.DECIMAL);
		rowType.add("BENEFICIO"  , Types.DECIMAL);
		rowType.add("PORCENT"    , Types.DECIMAL);
	}
	
	/**
	 * The first pass passes 27 values and the second only 4, so the size of the inner array tells
	 * the phases apart.
	 */
	@Override public SQLRowType getRowType(XArray args) {
		// determinar el tipo de las líneas para las columnas del listado
		// (con más de 4 parámetros se trata de la fase de cálculo)
		return ((XArray)args.get(0)).size() > 4 ? EMPTY_ROW_TYPE : rowType;
	}
	
	/**
	 * args must hold exactly one element, the value array. Too few values fail on the iterator,
	 * and an extra trailing value throws SQLException. close runs first so that nothing from a
	 * previous pass is still open.
	 */
	@Override public void run(XArray args) throws SQLException {
		assert args.size() == 1;
		Iterator param = ((XArray)args.get(0)).iterator();
		close();
		statement = createStatement2();
		if (isFirstPass()) {
			fromDate = XDate.get(param.next()); toDate = XDate.get(param.next()); invoiceFromDate = XDate.get(param.next()); invoiceToDate = XDate.get(param.next());
			fromCode = (String)param.next(); toCode = (String)param.next(); familyCode = (String)param.next(); warehouseCode = (Integer)param.next();
			salesRepCode = (Integer)param.next(); invoiceMode = (String)param.next(); appliesSecondaryDiscounts = (Boolean)param.next();
			groupByFamily = (Boolean)param.next(); groupByArticle = (Boolean)param.next(); percentScale = (Boolean)param.next();
			familyOrder = (String)param.next(); articleOrder = (String)param.next(); includeSales = (Boolean)param.next();
			includeTickets = (Boolean)param.next(); includeJobs = (Boolean)param.next(); typeFilterFlag = (Boolean)param.next();
			typeCodes = (XArray)param.next(); includeSeriesCodes = (Boolean)param.next(); seriesCodes = (XArray)param.next();
			includeDepartmentCodes = (Boolean)param.next(); departmentCodes = (XArray)param.next(); includeIvaSeries = (Boolean)param.next();
			ivaSeries = (XArray)param.next(); if (param.hasNext()) throw new SQLException();
			runReport();
		} else {
			groupByFamily = (Boolean)param.next(); groupByArticle = (Boolean)param.next();
			familyOrder = (String)param.next(); articleOrder = (String)param.next();
			if (param.hasNext()) throw new SQLException();
			prepareQueries();
		}
	}
	
	/**
	 * The tables must exist and every line query must be built before the article loop starts. Any
	 * line query that is still null because its source is switched off is skipped in processQuery.
	 */
	private void runReport() throws SQLException {
		showProgress("");
		createFamilyTable(); createArticleTable();
		buildArticleQuery(); buildSalesLineQuery(); buildTicketQuery(); buildJobQuery();
		articleQuery.run();
		// The article cursor moves on only after all three line queries have been processed.
		// upsertFamily and upsertArticle read CODIGO, NOMBRE and FAMILIA from the current article
		// row.
		while (articleQuery.hasNext()) {
			processQuery(salesLineQuery, "Albaranes"); processQuery(ticketQuery, "Tickets"); processQuery(jobQuery, "Trabajos");
			articleQuery.next();
		}
	}
	
	private void processQuery(SQLQuery query, String title) throws SQLException {
		if (query == null) {
			return;
		}
		// index counts the lines of this article and source, and is shown only as progress.
		String itemCode = articleQuery.getString("CODIGO"), label = "Artículo  '" + itemCode + "' - Líneas " + title + "  ...  "; int index = 1;
		showProgress(label);
		// The sales and job queries bind their WHERE parameters first, so ARTICULO=? sits after
		// them; the ticket query has no other parameter, so its ARTICULO=? is always 1.
		int articleIndex = query == salesLineQuery ? salesLineArticleIndex : query == jobQuery ? jobArticleIndex : 1;
		query.set(articleIndex, itemCode); // artículo para el filtro INDEX ARTICULO=?
		query.run();
		while (query.hasNext()) {
			showProgress(label + index++);
			BigDecimal quantity = query.getBigDecimal("UNIDADES"), unitPrice = query.getBigDecimal("PRECIO");
			// Two costs are kept. The article master cost (gross plus fixed) goes to COSTEACT. The
			// line's own PCOSTE goes to COSTE and is the one that BENEFICIO, PORCENT and AVISO
			// depend on.
			BigDecimal standardCost = query.getBigDecimal("A.COSTEBRUTO").add(query.getBigDecimal("A.COSTEFIJO")); // coste bruto + coste fijo
			BigDecimal effectiveCost = query.getBigDecimal("PCOSTE");
			// Ticket lines keep all four discounts at zero, because their query has no discount or
			// header columns.
			BigDecimal totalPrice, lineDiscount= Numbers.ZERO, commercialDiscount = Numbers.ZERO, specialDiscount = Numbers.ZERO, paymentDiscount = Numbers.ZERO;
			if (query == salesLineQuery || query == jobQuery) {
				lineDiscount = query.getBigDecimal("DESCUENTO"); BigDecimal exchangeRate = query.getBigDecimal("B.CAMBIO");
				commercialDiscount = query.getBigDecimal("B.DTOCOM"); specialDiscount = query.getBigDecimal("B.DTOESP"); paymentDiscount = query.getBigDecimal("B.DTOPPAG");
				unitPrice = ArticlePricing.scalePrice(unitPrice, exchangeRate, 4); // precio según el cambio de la cabecera
			}
			totalPrice = ArticlePricing.applyDiscountTotal(quantity, unitPrice, lineDiscount);
			// Header discounts are chained after the line discount, and only when
			// appliesSecondaryDiscounts is false.
			if ((query == salesLineQuery || query == jobQuery) && !appliesSecondaryDiscounts) {
				totalPrice = ArticlePricing.applyDiscountChain(totalPrice, commercialDiscount, specialDiscount, paymentDiscount);
			}
			// Example: COSTEBRUTO 1.235 plus COSTEFIJO 0.5 is 1.735; times 3 units that is 5.205,
			// which HALF_UP rounds to 5.21.
			standardCost = standardCost.multiply(quantity).setScale(2, RoundingMode.HALF_UP); effectiveCost = effectiveCost.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
			upsertFamily(standardCost, effectiveCost, totalPrice, quantity); upsertArticle(standardCost, effectiveCost, totalPrice, quantity);
			query.next();
		}
	}
	
	/**
	 * Second pass: each order letter maps to an ORDER BY in which CODIGO breaks ties; an unknown
	 * letter throws SQLException. familyQuery runs at once.
	 */
	private void prepareQueries() throws SQLException { StringBuilder sql = new StringBuilder();
		if (groupByFamily) {
			sql.append("SELECT * FROM #FAMILIAS ORDER BY ");
			if (familyOrder.equals("C")) {
				sql.append("CODIGO");
			} else if (familyOrder.equals("N")) {
				sql.append("NOMBRE,CODIGO");
			} else if (familyOrder.equals("U")) {
				sql.append("UNIDADES DESC,CODIGO");
			} else if (familyOrder.equals("B")) {
				sql.append("BENEFICIO DESC,CODIGO");
			} else if (familyOrder.equals("%")) {
				sql.append("PORCENT DESC,CODIGO");
			} else {
				throw new SQLException();
			}
			familyQuery = newQuery(sql.toString()); familyQuery.run();
		}
		// When families are grouped, the article query is limited to one family through INDEX
		// FAMILIA=?. It is left unrun here, and nextRow binds and runs it for each family.
		if (groupByArticle) {
			sql.setLength(0); sql.append("SELECT * FROM #ARTICULOS ORDER BY ");
			if (groupByFamily) {
				sql.append("FAMILIA,");
			}
			if (articleOrder.equals("C")) {
				sql.append("CODIGO");
			} else if (articleOrder.equals("N")) {
				sql.append("NOMBRE,CODIGO");
			} else if (articleOrder.equals("U")) {
				sql.append("UNIDADES DESC,CODIGO");
			} else if (articleOrder.equals("B")) {
				sql.append("BENEFICIO DESC,CODIGO");
			} else if (articleOrder.equals("%")) {
				sql.append("PORCENT DESC,CODIGO");
			} else {
				throw new SQLException();
			}
			if (groupByFamily) {
				sql.append(" INDEX FAMILIA=?");
			}
			articleQuery = newQuery(sql.toString());
			if (!groupByFamily) {
				articleQuery.run(); // sin familias: los artículos se recorren directamente
			}
		}
	}
	
	/**
	 * Uses one ORDER BY key per order letter, matching prepareQueries: CODIGO alone for C,
	 * NOMBRE,CODIGO for N, and the DESC keys for U, B and %. C needs no extra key because CODIGO
	 * is already the primary key.
	 */
	private void createFamilyTable() throws SQLException {
		if (!groupByFamily) {
			return;
		}
		showProgress("Creando tabla de familias...");
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE #FAMILIAS ("); sql.append("CODIGO    CHAR(10)   NOT NULL,");
		sql.append("NOMBRE    CHAR(30)   NOT NULL,"); sql.append("UNIDADES  DECIMAL(3) NOT NULL,");
		sql.append("COSTEACT  DECIMAL(2) NOT NULL,"); sql.append("COSTE     DECIMAL(2) NOT NULL,");
		sql.append("AVISO     BIT NOT NULL,"); sql.append("VENTA     DECIMAL(2) NOT NULL,");
		sql.append("BENEFICIO DECIMAL(2) NOT NULL,"); sql.append("PORCENT   DECIMAL(2),PRIMARY KEY (CODIGO)");
		// The UNIQUE key has the same columns and direction as the ORDER BY that prepareQueries
		// builds for the same letter; keep the two in step.
		if (familyOrder.equals("N")) {
			sql.append(",UNIQUE (NOMBRE,CODIGO)");
		} else if (familyOrder.equals("U")) {
			sql.append(",UNIQUE (UNIDADES DESC,CODIGO)");
		} else if (familyOrder.equals("B")) {
			sql.append(",UNIQUE (BENEFICIO DESC,CODIGO)");
		} else if (familyOrder.equals("%")) {
			sql.append(",UNIQUE (PORCENT DESC,CODIGO)");
		} else {
			assert familyOrder.equals("C");
		}
		sql.append(")");
		statement.executeUpdate(sql.toString());
	}

	private void createArticleTable() throws SQLException {
		if (!groupByArticle) {
			return;
		}
		showProgress("Creando tabla de artículos...");
		StringBuilder sql = new StringBuilder();
		// FAMILIA exists only when families are grouped. The INSERT built in upsertArticle adds
		// the matching column and placeholder under the same condition.
		sql.append("CREATE TABLE #ARTICULOS ("); if (groupByFamily) sql.append("FAMILIA CHAR(10) NOT NULL,");
		sql.append("CODIGO    CHAR(15)   NOT NULL,"); sql.append("NOMBRE    CHAR(45)   NOT NULL,");
		sql.append("UNIDADES  DECIMAL(3) NOT NULL,"); sql.append("COSTEACT  DECIMAL(2) NOT NULL,");
		sql.append("COSTE     DECIMAL(2) NOT NULL,"); sql.append("AVISO     BIT NOT NULL,");
		sql.append("VENTA     DECIMAL(2) NOT NULL,"); sql.append("BENEFICIO DECIMAL(2) NOT NULL,");
		sql.append("PORCENT   DECIMAL(2),"); sql.append("PRIMARY KEY (CODIGO)");
		// With family grouping, even order C gets UNIQUE (FAMILIA,CODIGO), matching ORDER BY
		// FAMILIA,CODIGO in the second pass.
		if (articleOrder.equals("C")) {
			if (groupByFamily) {
				sql.append(",UNIQUE (FAMILIA,CODIGO)");
			}
		} else {
			sql.append(",UNIQUE ("); if (groupByFamily) sql.append("FAMILIA,");
			if (articleOrder.equals("N")) {
				sql.append("NOMBRE,CODIGO");
			} else if (articleOrder.equals("U")) {
				sql.append("UNIDADES DESC,CODIGO");
			} else if (articleOrder.equals("B")) {
				sql.append("BENEFICIO DESC,CODIGO");
			} else if (articleOrder.equals("%")) {
				sql.append("PORCENT DESC,CODIGO");
			} else {
				assert articleOrder.equals("C");
			}
			sql.append(")");
		}
		sql.append(")");
		statement.executeUpdate(sql.toString());
	}
	
	/**
	 * Selects only the columns the upserts read: NOMBRE only when articles are grouped, FAMILIA
	 * and F.NOMBRE only when families are grouped. Parameters are collected in the same order as
	 * their placeholders appear in the SQL.
	 */
	private void buildArticleQuery() { StringBuilder sql = new StringBuilder();
		sql.append("SELECT CODIGO"); if (groupByArticle) sql.append(",NOMBRE"); if (groupByFamily) sql.append(",FAMILIA,F.NOMBRE");
		sql.append(" FROM ARTICULOS");
		ArrayList<Object> where = new ArrayList(), orderIndex = new ArrayList(), params = new ArrayList<>();
		if (groupByFamily) {
			sql.append(",FAMILIAS F"); where.add("FAMILIA=F.CODIGO");
		}
		if (typeCodes != null) {
			// The type filter is a FROM-clause item with two placeholders. Its values are
			// therefore bound first, ahead of the INDEX values that follow ORDER BY.
			sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)"); where.add("TIPOS_COMPROBAR");
			params.add(typeFilterFlag); params.add(typeCodes); // argumentos de TIPOS_COMPROBAR
		}
		for (int i = 0; i < where.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND "); sql.append(where.get(i));
		}
		sql.append(" ORDER BY ");
		// Example: familyCode A1 and fromCode 100, with no type filter, give ORDER BY
		// FAMILIA,CODIGO INDEX FAMILIA=?,CODIGO>? with A1 bound to 1 and 100 bound to 2.
		if (familyCode != null) {
			sql.append("FAMILIA,"); orderIndex.add("FAMILIA=?"); params.add(familyCode);
		}
		// The code range includes both ends: an INDEX range includes its bounds.
		sql.append("CODIGO"); if (fromCode != null) { orderIndex.add("CODIGO>?"); params.add(fromCode); }
		if (toCode != null) { orderIndex.add("CODIGO<?"); params.add(toCode); }
		for (int i = 0; i < orderIndex.size(); i++) {
			sql.append(i == 0 ? " INDEX " : ","); sql.append(orderIndex.get(i));
		}
		// The binding loop relies on params being in placeholder order.
		articleQuery = newQuery(sql.toString());
		for (int i = 0; i < params.size(); i++) {
			articleQuery.set(i + 1, params.get(i));
		}
	}
	
	/**
	 * Only this builder, and buildJobQuery, select DESCUENTO and the header's B.CAMBIO and
	 * discount columns, which processQuery reads for these two sources.
	 */
	private void buildSalesLineQuery() throws SQLException { // líneas de albaranes de venta
		if (!includeSales) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT UNIDADES,PRECIO,DESCUENTO,"); sql.append("PCOSTE,A.COSTEBRUTO,A.COSTEFIJO,");
		sql.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG ");
		sql.append("FROM VENALBLIN,VENALBARANES B,ARTICULOS A"); ArrayList<Object> where = new ArrayList<>(), params = new ArrayList<>();
		where.add("ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
		if (salesRepCode != null) {
			where.add("B.REPRESENTANTE=" + salesRepCode);
		}
		// VENFACTURAS is joined only when invoice dates are given in mode F, because F.FECHA is
		// the only invoice column the filters use.
		boolean includesFactura = "F".equals(invoiceMode) && (invoiceFromDate != null || invoiceToDate != null);
		if (includesFactura) sql.append(",VENFACTURAS F");
		if (includesFactura) where.add("B.FACANYO=F.ANYO"); if (includesFactura) where.add("B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
		// VENSERIES supplies S.IVASERIE for the IVA-series condition further down.
		if (ivaSeries != null) sql.append(",VENSERIES S"); if (ivaSeries != null) where.add("SERIE=S.CODIGO"); // sólo las series definidas
		where.add("TIPOLIN<>'V'");
		// P keeps lines whose header has no FACANYO, F keeps those that have one; with null, both
		// are kept.
		if (invoiceMode != null) {
			if (invoiceMode.equals("P")) {
				where.add("B.FACANYO=NULL");
			} else if (invoiceMode.equals("F")) {
				where.add("B.FACANYO<>NULL");
				if (invoiceFromDate != null) where.add("F.FECHA>='" + invoiceFromDate + "'");
				if (invoiceToDate != null) where.add("F.FECHA<='" + invoiceToDate + "'");
			} else {
				throw new SQLException();
			}
		}
		if (seriesCodes != null) {
			StringBuilder condition = new StringBuilder();
			// Including joins the codes with OR and =, excluding joins them with AND and <>.
			// Example: two codes, excluded, give (SERIE<>? AND SERIE<>?).
			String operator = includeSeriesCodes ? "=" : "<>", separator = includeSeriesCodes ? " OR " : " AND ";
			for (int i = 0; i < seriesCodes.size(); i++) {
				if (i > 0) condition.append(separator);
				condition.append("SERIE" + operator + "?"); params.add(seriesCodes.get(i));
			}
			where.add("(" + condition + ")");
		}
		// One placeholder group checks the IVA series of the note's series for uninvoiced notes,
		// and the other checks FACSERIE for invoiced ones.
		if (ivaSeries != null) {
			StringBuilder
				include = new StringBuilder(), // albaranes sin facturar: serie de iva de la serie del albarán
				exclude = new StringBuilder(); // albaranes facturados: serie de la factura
			String operator = includeIvaSeries ? "=" : "<>", separator = includeIvaSeries ? " OR " : " AND ";
			for (int i = 0; i < ivaSeries.size(); i++) {
				if (i > 0) {
					include.append(separator); exclude.append(separator);
				}
				include.append("S.IVASERIE" + operator + "?"); exclude.append("B.FACSERIE" + operator + "?");
			}
			// Each group has one placeholder per IVA series, so the values are added twice, in the
			// order the two groups appear: first the include group, then the exclude group.
			for (int i = 0; i < ivaSeries.size(); i++) params.add(ivaSeries.get(i));
			for (int i = 0; i < ivaSeries.size(); i++) params.add(ivaSeries.get(i));
			where.add("((B.FACSERIE=NULL AND (" + include + ")) OR (B.FACSERIE<>NULL AND (" + exclude + ")))");
		}
		for (int i = 0; i < where.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND "); sql.append(where.get(i));
		}
		// With a warehouse, the index is led by ALMACEN and then ARTICULO=?. The date bounds are
		// inclusive and follow as further index conditions.
		if (warehouseCode == null) {
			// ARTICULO=? comes after every WHERE placeholder. The warehouse and date bounds are
			// literals, so they add no parameters.
			sql.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
		} else {
			sql.append(" ORDER BY ALMACEN,ARTICULO,FECHA"); sql.append(" INDEX ALMACEN=" + warehouseCode + ",ARTICULO=?");
		}
		if (fromDate != null) {
			sql.append(",FECHA>'" + fromDate + "'");
		}
		if (toDate != null) {
			sql.append(",FECHA<'" + toDate + "'");
		}
		salesLineQuery = newQuery(sql.toString());
		for (int i = 0; i < params.size(); i++) {
			salesLineQuery.set(i + 1, params.get(i));
		}
		// Example: 2 series codes and 3 IVA series give 2 + 3 + 3 = 8 bound values, so
		// processQuery binds the article at 9.
		salesLineArticleIndex = params.size() + 1;
	}
	
	/**
	 * Tickets have no discounts or exchange rate; a sales rep filter joins TICKETS and compares
	 * VENDEDOR.
	 */
	private void buildTicketQuery() { // líneas de tickets
		if (!includeTickets) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT UNIDADES,PRECIO,"); sql.append("PCOSTE,A.COSTEBRUTO,A.COSTEFIJO ");
		sql.append("FROM TICKETSLIN,ARTICULOS A"); if (salesRepCode != null) sql.append(",TICKETS T");
		sql.append(" WHERE ARTICULO=A.CODIGO");
		if (salesRepCode != null) {
			// The rep code is concatenated as a literal, so the ticket query keeps ARTICULO=? as
			// its only placeholder.
			sql.append(" AND TICKET=T.CODIGO "); sql.append(" AND T.VENDEDOR=" + salesRepCode);
		}
		if (warehouseCode == null) {
			sql.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
		} else {
			sql.append(" ORDER BY ALMACEN,ARTICULO,FECHA"); sql.append(" INDEX ALMACEN=" + warehouseCode + ",ARTICULO=?");
		}
		if (fromDate != null) {
			sql.append(",FECHA>'" + fromDate + "'");
		}
		if (toDate != null) {
			sql.append(",FECHA<'" + toDate + "'");
		}
		ticketQuery = newQuery(sql.toString());
	}
	
	/**
	 * Builds the job-material query much like the sales query: the same selected columns and
	 * invoice filters, plus the SITUACION condition and department filters.
	 */
	private void buildJobQuery() throws SQLException { // materiales de los trabajos
		if (!includeJobs) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT UNIDADES,PRECIO,DESCUENTO,"); sql.append("PCOSTE,A.COSTEBRUTO,A.COSTEFIJO,");
		sql.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG ");
		sql.append("FROM TRABAMAT,TRABAJOS B,ARTICULOS A"); ArrayList<Object> where = new ArrayList<>(), params = new ArrayList<>();
		where.add("ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
		if (salesRepCode != null) {
			where.add("B.REPRESENTANTE=" + salesRepCode);
		}
		// DEPARTAMENTOS is joined only to supply S.IVASERIE for the IVA-series condition below.
		if (ivaSeries != null) {
			sql.append(",DEPARTAMENTOS S"); where.add("DEPARTAMENTO=S.CODIGO");
		}
		if ("F".equals(invoiceMode) && (invoiceFromDate != null || invoiceToDate != null)) {
			sql.append(",VENFACTURAS F"); where.add("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
		}
		where.add("B.SITUACION='2'");
		if (invoiceMode != null) {
			if (invoiceMode.equals("P")) {
				where.add("B.FACANYO=NULL");
			} else if (invoiceMode.equals("F")) {
				where.add("B.FACANYO<>NULL");
				if (invoiceFromDate != null) where.add("F.FECHA>='" + invoiceFromDate + "'");
				if (invoiceToDate != null) where.add("F.FECHA<='" + invoiceToDate + "'");
			} else {
				throw new SQLException();
			}
		}
		// Department filter with the same include/exclude pattern as the series filter on delivery
		// notes.
		if (departmentCodes != null) {
			StringBuilder condition = new StringBuilder();
			String operator = includeDepartmentCodes ? "=" : "<>", separator = includeDepartmentCodes ? " OR " : " AND ";
			for (int i = 0; i < departmentCodes.size(); i++) {
				if (i > 0) condition.append(separator);
				condition.append("DEPARTAMENTO" + operator + "?"); params.add(departmentCodes.get(i));
			}
			where.add("(" + condition + ")");
		}
		if (ivaSeries != null) { // como en albaranes, con la serie de iva del departamento
			StringBuilder include = new StringBuilder(), exclude = new StringBuilder();
			String operator = includeIvaSeries ? "=" : "<>", separator = includeIvaSeries ? " OR " : " AND ";
			for (int i = 0; i < ivaSeries.size(); i++) {
				if (i > 0) {
					include.append(separator); exclude.append(separator);
				}
				include.append("S.IVASERIE" + operator + "?");
				exclude.append("B.FACSERIE" + operator + "?");
			}
			for (int i = 0; i < ivaSeries.size(); i++) params.add(ivaSeries.get(i));
			for (int i = 0; i < ivaSeries.size(); i++) params.add(ivaSeries.get(i));
			where.add("((B.FACSERIE=NULL AND (" + include + ")) OR (B.FACSERIE<>NULL AND (" + exclude + ")))");
		}
		for (int i = 0; i < where.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND "); sql.append(where.get(i));
		}
		if (warehouseCode == null) {
			sql.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
		} else {
			sql.append(" ORDER BY ALMACEN,ARTICULO,FECHA"); sql.append(" INDEX ALMACEN=" + warehouseCode + ",ARTICULO=?");
		}
		if (fromDate != null) {
			sql.append(",FECHA>'" + fromDate + "'");
		}
		if (toDate != null) {
			sql.append(",FECHA<'" + toDate + "'");
		}
		jobQuery = newQuery(sql.toString());
		for (int i = 0; i < params.size(); i++) {
			jobQuery.set(i + 1, params.get(i));
		}
		// Like salesLineArticleIndex: ARTICULO=? follows all the WHERE values bound above.
		jobArticleIndex = params.size() + 1;
	}
	
	/**
	 * Reads the family's running totals, adds this line, and writes back either an UPDATE or a
	 * first INSERT. UNIDADES is incremented in SQL instead of being read. BENEFICIO and PORCENT
	 * are recomputed from the accumulated totals. Example: stored COSTE 40 and VENTA 50, plus a
	 * line with cost 10 and sale 30, give COSTE 50, VENTA 80 and BENEFICIO 30.
	 */
	private void upsertFamily(BigDecimal standardCost, BigDecimal effectiveCost, BigDecimal totalPrice, BigDecimal quantity) throws SQLException { // insert o update según ya exista
		if (!groupByFamily) {
			return;
		}
		// A line with no effective cost sets AVISO so that the family or article is flagged in the
		// listing. An article without family is totalled under an empty family code and name.
		String familyCode = Objects.toString(articleQuery.getString("FAMILIA"), ""); boolean noCost = effectiveCost.signum() == 0; // ¿artículo sin coste?
		if (familySelect == null) {
			familySelect = prepareStatement2("SELECT COSTEACT,COSTE,VENTA FROM #FAMILIAS WHERE CODIGO=?");
		}
		familySelect.setObject(1, familyCode); ResultSet current = familySelect.executeQuery();
		if (current.next()) { // 1 sola línea, por definición CODIGO es clave primaria
			standardCost = standardCost.add(current.getBigDecimal("COSTEACT"));
			effectiveCost = effectiveCost.add(current.getBigDecimal("COSTE"));
			totalPrice = totalPrice.add(current.getBigDecimal("VENTA"));
			if (familyUpdate == null) {
				familyUpdate = prepareStatement2("UPDATE #FAMILIAS SET UNIDADES=UNIDADES+?,COSTEACT=?,COSTE=?,AVISO=AVISO OR ?,VENTA=?,BENEFICIO=?,PORCENT=? WHERE CODIGO=?");
			}
			int idx = 1;
			familyUpdate.setObject(idx++, quantity); familyUpdate.setObject(idx++, standardCost);
			// AVISO is ORed in SQL, so once any line of the family has zero effective cost, the
			// flag stays set.
			familyUpdate.setObject(idx++, effectiveCost); familyUpdate.setObject(idx++, noCost); familyUpdate.setObject(idx++, totalPrice);
			familyUpdate.setObject(idx++, totalPrice.subtract(effectiveCost)); familyUpdate.setObject(idx++, ArticlePricing.computeMargin(percentScale, effectiveCost, totalPrice));
			familyUpdate.setObject(idx++, familyCode);
			// The SELECT just found this code, so an update that touches no row throws
			// SQLException.
			if (familyUpdate.executeUpdate() == 0) {
				throw new SQLException();
			}
		} else {
			if (familyInsert == null) {
				familyInsert = prepareStatement2("INSERT INTO #FAMILIAS (CODIGO,NOMBRE,UNIDADES,COSTEACT,COSTE,AVISO,VENTA,BENEFICIO,PORCENT) VALUES (?,?,?,?,?,?,?,?,?)");
			}
			int idx = 1;
			// A null family name is stored as an empty string, like the family code.
			familyInsert.setObject(idx++, familyCode); familyInsert.setObject(idx++, Objects.toString(articleQuery.getString("F.NOMBRE"), ""));
			familyInsert.setObject(idx++, quantity); familyInsert.setObject(idx++, standardCost);
			familyInsert.setObject(idx++, effectiveCost); familyInsert.setObject(idx++, noCost); familyInsert.setObject(idx++, totalPrice);
			familyInsert.setObject(idx++, totalPrice.subtract(effectiveCost)); familyInsert.setObject(idx++, ArticlePricing.computeMargin(percentScale, effectiveCost, totalPrice));
			familyInsert.executeUpdate();
		}
	}
	
	/**
	 * Same read, add and write cycle as upsertFamily, keyed only by article CODIGO.
	 */
	private void upsertArticle(BigDecimal standardCost, BigDecimal effectiveCost, BigDecimal totalPrice, BigDecimal quantity) throws SQLException {
		if (!groupByArticle) {
			return;
		}
		String itemCode = articleQuery.getString("CODIGO"); boolean noCost = effectiveCost.signum() == 0;
		if (articleSelect == null) {
			articleSelect = prepareStatement2("SELECT COSTEACT,COSTE,VENTA FROM #ARTICULOS WHERE CODIGO=?");
		}
		articleSelect.setObject(1, itemCode); ResultSet current = articleSelect.executeQuery();
		if (current.next()) {
			standardCost = standardCost.add(current.getBigDecimal("COSTEACT"));
			effectiveCost = effectiveCost.add(current.getBigDecimal("COSTE"));
			totalPrice = totalPrice.add(current.getBigDecimal("VENTA"));
			if (articleUpdate == null) {
				articleUpdate = prepareStatement2("UPDATE #ARTICULOS SET UNIDADES=UNIDADES+?,COSTEACT=?,COSTE=?,AVISO=AVISO OR ?,VENTA=?,BENEFICIO=?,PORCENT=? WHERE CODIGO=?");
			}
			int idx = 1;
			articleUpdate.setObject(idx++, quantity); articleUpdate.setObject(idx++, standardCost);
			articleUpdate.setObject(idx++, effectiveCost); articleUpdate.setObject(idx++, noCost); articleUpdate.setObject(idx++, totalPrice);
			articleUpdate.setObject(idx++, totalPrice.subtract(effectiveCost)); articleUpdate.setObject(idx++, ArticlePricing.computeMargin(percentScale, effectiveCost, totalPrice));
			articleUpdate.setObject(idx++, itemCode);
			articleUpdate.executeUpdate();
		} else {
			// The INSERT text is built once. The FAMILIA placeholder comes third, after CODIGO and
			// NOMBRE, and the setObject calls below bind values in that same order.
			if (articleInsert == null) {
				StringBuilder sql = new StringBuilder();
				sql.append("INSERT INTO #ARTICULOS (CODIGO,NOMBRE,");
				if (groupByFamily) {
					sql.append("FAMILIA,");
				}
				sql.append("UNIDADES,COSTEACT,COSTE,AVISO,VENTA,");
				sql.append("BENEFICIO,PORCENT) VALUES (");
				if (groupByFamily) {
					sql.append("?,");
				}
				sql.append("?,?,?,?,?,?,?,?,?)");
				articleInsert = prepareStatement2(sql.toString());
			}
			int idx = 1;
			articleInsert.setObject(idx++, itemCode);
			// NOMBRE was selected by buildArticleQuery because groupByArticle is true whenever
			// this method gets this far.
			articleInsert.setObject(idx++, articleQuery.get("NOMBRE"));
			if (groupByFamily) {
				articleInsert.setObject(idx++, Objects.toString(articleQuery.get("FAMILIA"), ""));
			}
			articleInsert.setObject(idx++, quantity); articleInsert.setObject(idx++, standardCost);
			articleInsert.setObject(idx++, effectiveCost); articleInsert.setObject(idx++, noCost); articleInsert.setObject(idx++, totalPrice);
			articleInsert.setObject(idx++, totalPrice.subtract(effectiveCost)); articleInsert.setObject(idx++, ArticlePricing.computeMargin(percentScale, effectiveCost, totalPrice));
			articleInsert.executeUpdate();
		}
	}
	
	@Override public SQLRow nextRow() { // primero los artículos pendientes de la familia actual, después la siguiente familia
		// Clearing first leaves FAMILIA null on article rows and ARTICULO null on family rows.
		row.setNulls();
		// Without family grouping, articleQuery was already run in prepareQueries, so only this
		// branch yields rows. Without article grouping, articleQuery is null and only family rows
		// come out.
		if (articleQuery != null && articleQuery.hasNext()) {
			row.set("ARTICULO", articleQuery, "CODIGO");
			row.set("NOMBRE", articleQuery);
			row.set("UNIDADES", articleQuery);
			row.set("COSTEACT", articleQuery);
			row.set("COSTE", articleQuery);
			row.set("AVISO", articleQuery.getBoolean("AVISO") ? "x" : null);
			row.set("VENTA", articleQuery);
			row.set("BENEFICIO", articleQuery);
			row.set("PORCENT", articleQuery);
			articleQuery.next();
			return row;
		}
		// A family row is emitted before its articles, because the article query is bound to that
		// family and rerun here. The following calls then drain those articles before the next
		// family.
		if (familyQuery != null && familyQuery.hasNext()) {
			String familyCode = familyQuery.getString("CODIGO");
			// FAMILIA=? is the only placeholder of the second-pass article query.
			if (articleQuery != null) { // artículos de esta familia
				articleQuery.set(1, familyCode); articleQuery.run();
			}
			row.set("FAMILIA", familyCode);
			row.set("NOMBRE", familyQuery);
			row.set("UNIDADES", familyQuery);
			row.set("COSTEACT", familyQuery);
			row.set("COSTE", familyQuery);
			row.set("AVISO", familyQuery.getBoolean("AVISO") ? "x" : null);
			row.set("VENTA", familyQuery);
			row.set("BENEFICIO", familyQuery);
			row.set("PORCENT", familyQuery);
			familyQuery.next();
			return row;
		}
		// Null marks the end, once both cursors are exhausted or were never built.
		return null;
	}
	
	/**
	 * Every statement and query is released and set to null. A later pass therefore prepares the
	 * lazy statements again, and nextRow's null checks see only the queries the current pass
	 * built.
	 */
	@Override public void close() throws SQLException {
		closeResource(statement); statement = null;
		closeResource(salesLineQuery); salesLineQuery = null;
		closeResource(ticketQuery); ticketQuery = null; closeResource(jobQuery); jobQuery = null;
		closeResource(familyQuery); familyQuery = null;
		closeResource(familySelect); familySelect = null; closeResource(familyInsert); familyInsert = null; closeResource(familyUpdate); familyUpdate = null;
		closeResource(articleQuery); articleQuery = null;
		closeResource(articleSelect); articleSelect = null; closeResource(articleInsert); articleInsert = null; closeResource(articleUpdate); articleUpdate = null;
	}
}
