/*
 * Produces a stock report per article: either one summary row per article with opening stock,
 * movement totals by kind and closing stock, or, in document mode, an article header row followed
 * by its movement lines in date order. run unpacks the positional parameters. initialize then
 * closes any previous state, builds the output row type, derives the opening date, prepares one
 * movement query per source and finally opens the article query. Each call to nextRow advances the
 * article query, skipping articles without movement lines by running every query in the shared
 * queries list for that code, and either sums the lines or merges them by date. Opening stock
 * comes from a reused StockLookup, and close releases all queries.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class
StockLedger extends TypedConnection
{
/**
 * Parameters are read strictly by position, sixteen values in the order unpacked below, so callers
 * must keep that order. A wrong type fails its cast, and a null in any of the seven flags fails on
 * booleanValue. The assert only catches surplus values when assertions are enabled.
 */
@Override public void
run(XArray parameters)
	throws SQLException
{	Iterator iterator = parameters.iterator();
	String fromId = (String)iterator.next();
	String toId = (String)iterator.next();
	String family = (String)iterator.next();
	Integer warehouseId = (Integer)iterator.next();
	XDate fromDate = XDate.get(iterator.next());
	XDate toDate = XDate.get(iterator.next());
	String serie = (String)iterator.next();
	boolean withDocuments = ((Boolean)iterator.next()).booleanValue();
	boolean withPurchases = ((Boolean)iterator.next()).booleanValue();
	boolean withSales = ((Boolean)iterator.next()).booleanValue();
	boolean withAdjustments = ((Boolean)iterator.next()).booleanValue();
	boolean withManufacturingIn = ((Boolean)iterator.next()).booleanValue();
	boolean withManufacturingOut = ((Boolean)iterator.next()).booleanValue();
	boolean withTransfers = ((Boolean)iterator.next()).booleanValue();
	// complex stays a Boolean and is bound into the article query, together with filter, only when
	// filter is non-null.
	Boolean complex = (Boolean)iterator.next();
	XArray filter = (XArray)iterator.next();
	assert !iterator.hasNext();

	initialize(fromId, toId, family, warehouseId, fromDate, toDate, serie,
		withDocuments, withPurchases, withSales, withAdjustments,
		withManufacturingIn, withManufacturingOut, withTransfers,
		complex, filter); }



/**
 * The steps run in a fixed order. The fields are set first because buildRowType and the movement
 * builders read withDocuments, warehouse and serie. close runs before anything is built, so the
 * queries list is empty and the previous run's queries are released. setOpeningDate follows close
 * because close clears openingDate. The article query runs last, once the movement queries exist
 * for hasMovements to use.
 */
protected void
initialize(String fromId, String toId, String family, Integer warehouseId,
	XDate fromDate, XDate toDate, String serie, boolean withDocuments,
	boolean withPurchases, boolean withSales, boolean withAdjustments,
	boolean withManufacturingIn, boolean withManufacturingOut,
	boolean withTransfers, Boolean complex, XArray filter)
	throws SQLException
{	warehouse = warehouseId;
	this.serie = serie;
	this.withDocuments = withDocuments;
	close();
	buildRowType();
	setOpeningDate(fromDate);
	buildMovementQueries(fromDate, toDate, withPurchases, withSales,
		withAdjustments, withManufacturingIn, withManufacturingOut,
		withTransfers);
	runArticleQuery(fromId, toId, family, complex, filter); }



// The opening stock is taken on the day before the start date.
private void
setOpeningDate(XDate fromDate)
{	if (fromDate == null) openingDate = null;
	else
	{	GregorianCalendar day = new GregorianCalendar();
		day.setTime(fromDate);
		// Calendar.add rolls the month and year as needed, so a start on the first of a month
		// yields the last day of the previous month. A null start leaves openingDate null, which
		// nextArticleRow reads as zero opening stock.
		day.add(Calendar.DATE, -1);
		openingDate = new XDate(day); } }



/**
 * Document mode gets one row per movement with its date, warehouse, counterpart, document and
 * signed quantity. Summary mode gets paired unit (U) and box (C) columns per movement kind.
 * accumulate and nextArticleRow build these names from their prefixes, so renaming a column here
 * means changing those prefixes too.
 */
private void
buildRowType()
{	SQLRowType rowType = new SQLRowType();
	rowType.add("ARTICULO", Types.CHAR);
	rowType.add("NOMBRE", Types.CHAR);
	rowType.add("UNICAJA", Types.DECIMAL);
	if (withDocuments)
	{	rowType.add("FECHA", Types.DATE);
		rowType.add("ARTSERIE", Types.CHAR);
		rowType.add("ALMACEN", Types.INTEGER);
		rowType.add("SUJETO", Types.INTEGER);
		rowType.add("DOCUMENTO", Types.CHAR);
		rowType.add("TIPO", Types.CHAR);
		// Subclass columns are placed between the descriptive columns and UNIDADES/CAJAS;
		// nextMovementRow fills only the columns named in this method.
		addExtraColumns(rowType);
		rowType.add("UNIDADES", Types.DECIMAL);
		rowType.add("CAJAS", Types.INTEGER); }
	else
	{	rowType.add("STKINIU", Types.DECIMAL);
		rowType.add("COMPRASU", Types.DECIMAL);
		rowType.add("VENTASU", Types.DECIMAL);
		rowType.add("AJUSTESU", Types.DECIMAL);
		rowType.add("FABENTU", Types.DECIMAL);
		rowType.add("FABSALU", Types.DECIMAL);
		rowType.add("TRASPASOSU", Types.DECIMAL);
		rowType.add("STOCKUNI", Types.DECIMAL);
		rowType.add("STKINIC", Types.INTEGER);
		rowType.add("COMPRASC", Types.INTEGER);
		rowType.add("VENTASC", Types.INTEGER);
		rowType.add("AJUSTESC", Types.INTEGER);
		rowType.add("FABENTC", Types.INTEGER);
		rowType.add("FABSALC", Types.INTEGER);
		rowType.add("TRASPASOSC", Types.INTEGER);
		rowType.add("STOCKCAJ", Types.INTEGER); }
	setRowType(rowType); }



/**
 * Empty hook for subclasses to add document-mode columns to the row type.
 */
protected void
addExtraColumns(SQLRowType rowType) {}



/**
 * Empty hook whose text lands directly after the source table name in every movement query, ahead
 * of any joined tables or WHERE clause.
 */
protected void
appendExtraFilter(StringBuilder query) {}



/**
 * Returns a filter on the line's ARTSERIE led by the given keyword, or an empty string when no
 * serie is set, so the query gets no filter. Single quotes are doubled because the value is
 * inlined as an SQL literal: serie O'K with keyword AND gives " AND ARTSERIE='O''K'". Callers pass
 * WHERE when no join condition precedes it and AND otherwise.
 */
protected String
serieClause(String keyword)
{	if (serie == null) return "";
	return " " + keyword + " ARTSERIE='" + serie.replace("'", "''") + "'"; }



/**
 * Builds and runs the article query. Placeholders appear in the text in this order: the two
 * arguments of TIPOS_COMPROBAR, the serie, then family, lower code and upper code. The set calls
 * below bind them in exactly that order with a running counter, so a new clause needs its binding
 * at the matching position.
 */
protected void
runArticleQuery(String fromId, String toId, String family,
	Boolean complex, XArray filter)
{	StringBuilder query = new StringBuilder();
	query.append("SELECT CODIGO,NOMBRE,UNICAJA FROM ARTICULOS");
	if (serie != null) query.append(",ARTSERIES A");
	if (filter != null)
		query.append(
			",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
	// WHERE is added only when a serie join or a type filter exists; when both exist they are
	// joined by AND.
	if (serie != null || filter != null)
	{	query.append(" WHERE");
		if (serie != null)
			query.append(" CODIGO=A.ARTICULO AND ?=A.SERIE");
		if (filter != null)
		{	if (serie != null) query.append(" AND");
			query.append(" TIPOS_COMPROBAR"); } }
	query.append(" ORDER BY ");
	// Ordering by family first keeps rows grouped by family when one is given.
	if (family != null) query.append("FAMILIA,");
	query.append("CODIGO");
	// Example: family and toId set and fromId null gives " INDEX FAMILIA=?,CODIGO<?". The first
	// entry has no leading comma, hence the loop from index 1.
	if (fromId != null || toId != null || family != null)
	{	ArrayList indices = new ArrayList();
		if (family != null) indices.add("FAMILIA=?");
		if (fromId != null) indices.add("CODIGO>?");
		if (toId != null) indices.add("CODIGO<?");
		query.append(" INDEX " + (String)indices.get(0));
		for (int i = 1; i < indices.size(); i++)
			query.append("," + (String)indices.get(i)); }
	articleQuery = newQuery(query.toString());
	int parameter = 1;
	// The filter pair is bound first because its placeholders sit in the FROM list, ahead of the
	// WHERE.
	if (filter != null)
	{	articleQuery.set(parameter++, complex);
		articleQuery.set(parameter++, filter); }
	if (serie != null) articleQuery.set(parameter++, serie);
	if (family != null) articleQuery.set(parameter++, family);
	if (fromId != null) articleQuery.set(parameter++, fromId);
	if (toId != null) articleQuery.set(parameter++, toId);
	articleQuery.run(); }



/**
 * In summary mode every source query is built regardless of the flags, because nextArticleRow
 * accumulates all of them. In document mode only the selected kinds are built and the other fields
 * stay null; getColumnValue only compares them by identity, so null fields simply never match.
 * Each query's only placeholder is ARTICULO=?, parameter 1, bound in hasMovements, while warehouse
 * and dates are written into the text as literals. The order of the queries.add calls fixes the
 * tie order in nextMovementRow.
 */
private void
buildMovementQueries(XDate fromDate, XDate toDate,
	boolean withPurchases, boolean withSales,
	boolean withAdjustments, boolean withManufacturingIn,
	boolean withManufacturingOut, boolean withTransfers)
{	StringBuilder query = new StringBuilder();
	// In document mode the supplier and its contact name are joined for SUJETO and NOMBRE, so
	// serieClause continues that WHERE with AND.
	if (!withDocuments || withPurchases)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments)
		{	query.append(",FECHA,ARTSERIE,ALMACEN,");
			query.append("PROVEEDOR,X.NOMBREF,NUMERO"); }
		query.append(" FROM COMALBLIN");
		appendExtraFilter(query);
		if (withDocuments)
		{	query.append(",PROVEEDORES P,CONTACTOS X ");
			query.append("WHERE PROVEEDOR=P.CODIGO AND ");
			query.append("P.TIPO=X.TIPO AND P.CODIGO=X.CODIGO");
			query.append(serieClause("AND")); }
		else query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		// Dates are inlined in quotes through XDate's string form, and a null bound adds nothing
		// to the text.
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		purchaseQuery = newQuery(query.toString());
		queries.add(purchaseQuery); }
	// Sales come from three sources, each built as its own query: delivery lines, till ticket
	// lines and work order material. All three are labelled VENTAS and summed into the same
	// columns.
	if (!withDocuments || withSales)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments)
		{	query.append(",FECHA,ARTSERIE,ALMACEN,");
			query.append("CLIENTE,X.NOMBREF,");
			query.append("ANYO,SERIE,NUMERO"); }
		query.append(" FROM VENALBLIN");
		appendExtraFilter(query);
		if (withDocuments)
		{	query.append(",CONTACTOS X ");
			query.append("WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO");
			query.append(serieClause("AND")); }
		else query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA ");
			query.append("INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		salesDeliveryQuery = newQuery(query.toString());
		queries.add(salesDeliveryQuery); }
	if (!withDocuments || withSales)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments)
		{	query.append(",FECHA,ARTSERIE,ALMACEN,");
			query.append("CLIENTE,X.NOMBREF,");
			query.append("A.CAJA,A.TIPO,A.NUMERO"); }
		query.append(" FROM TICKETSLIN");
		appendExtraFilter(query);
		// The ticket header is joined to supply till, type and number for the document reference.
		if (withDocuments)
		{	query.append(",TICKETS A,CONTACTOS X ");
			query.append("WHERE TICKET=A.CODIGO ");
			query.append("AND 'C'=X.TIPO AND CLIENTE=X.CODIGO");
			query.append(serieClause("AND")); }
		else query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA ");
			query.append("INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		salesTicketQuery = newQuery(query.toString());
		queries.add(salesTicketQuery); }
	if (!withDocuments || withSales)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments)
		{	query.append(",FECHA,ARTSERIE,ALMACEN,");
			query.append("CLIENTE,X.NOMBREF,");
			query.append("ANYO,DEPARTAMENTO,NUMERO"); }
		query.append(" FROM TRABAMAT");
		appendExtraFilter(query);
		if (withDocuments)
		{	query.append(",CONTACTOS X ");
			query.append("WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO");
			query.append(serieClause("AND")); }
		else query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA ");
			query.append("INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		workOrderQuery = newQuery(query.toString());
		queries.add(workOrderQuery); }
	if (!withDocuments || withAdjustments)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments) query.append(",FECHA,ARTSERIE,ALMACEN,T.NOMBRE");
		query.append(" FROM AJUSLIN");
		appendExtraFilter(query);
		if (withDocuments)
		{	query.append(",AJUSTIPOS T ");
			query.append("WHERE TIPO=T.CODIGO");
			query.append(serieClause("AND")); }
		else query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA ");
			query.append("INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		adjustmentQuery = newQuery(query.toString());
		queries.add(adjustmentQuery); }
	// Manufacturing and transfer lines have no joined tables, so serieClause always opens with
	// WHERE.
	if (!withDocuments || withManufacturingIn)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments) query.append(",FECHA,ARTSERIE,ALMACEN,ANYO,SERIE,NUMERO");
		query.append(" FROM FABRICENT");
		appendExtraFilter(query);
		query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA ");
			query.append("INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		manufacturingInQuery = newQuery(query.toString());
		queries.add(manufacturingInQuery); }
	if (!withDocuments || withManufacturingOut)
	{	query.setLength(0);
		query.append("SELECT UNIDADES,CAJAS");
		if (withDocuments) query.append(",FECHA,ARTSERIE,ALMACEN,ANYO,SERIE,NUMERO");
		query.append(" FROM FABRICSAL");
		appendExtraFilter(query);
		query.append(serieClause("WHERE"));
		query.append(" ORDER BY ");
		if (warehouse != null) query.append("ALMACEN,");
		query.append("ARTICULO,FECHA INDEX ");
		if (warehouse != null)
			query.append("ALMACEN=" + warehouse + ",");
		query.append("ARTICULO=?");
		if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
		if (toDate != null) query.append(",FECHA<'" + toDate + "'");
		manufacturingOutQuery = newQuery(query.toString());
		queries.add(manufacturingOutQuery); }
	// Transfers yield two queries over the same table, and the outgoing side is added to the list
	// before the incoming one.
	if (!withDocuments || withTransfers)
	{	transferOutQuery = buildTransferQuery(
			fromDate, toDate, query, "ALMSAL");
		queries.add(transferOutQuery);
		transferInQuery = buildTransferQuery(
			fromDate, toDate, query, "ALMENT");
		queries.add(transferInQuery); } }



// Transfer lines are read once per side; the column names the warehouse
// that the index filters on.
private SQLQuery
buildTransferQuery(XDate fromDate, XDate toDate,
	StringBuilder query, String warehouseColumn)
{	query.setLength(0);
	query.append("SELECT UNIDADES,CAJAS");
	// Both warehouse columns are fetched because getColumnValue reads this side for ALMACEN and
	// the opposite side for the NOMBRE text.
	if (withDocuments) query.append(",FECHA,ARTSERIE,ALMSAL,ALMENT,ANYO,NUMERO");
	query.append(" FROM TRASPLIN");
	appendExtraFilter(query);
	query.append(serieClause("WHERE"));
	query.append(" ORDER BY ");
	if (warehouse != null) query.append(warehouseColumn + ",");
	query.append("ARTICULO,FECHA ");
		query.append("INDEX ");
	if (warehouse != null)
		query.append(warehouseColumn + "=" + warehouse + ",");
	query.append("ARTICULO=?");
	if (fromDate != null) query.append(",FECHA>'" + fromDate + "'");
	if (toDate != null) query.append(",FECHA<'" + toDate + "'");
	return newQuery(query.toString()); }



/**
 * Maps a document-mode output column to the value from whichever source query produced the line,
 * choosing the source by object identity against the query fields. For example, ALMACEN reads
 * ALMENT on incoming transfers and ALMSAL on outgoing ones. DOCUMENTO on a sales delivery gives
 * "Alb " + ANYO + "." + SERIE + "." + NUMERO. SUJETO and DOCUMENTO return null for sources without
 * them. An unknown column, or TIPO for an unrecognised query, throws SQLException.
 */
private Object
getColumnValue(SQLQuery query, String column) throws SQLException
{	if ("FECHA".equals(column) || "ARTSERIE".equals(column) ||
		"UNIDADES".equals(column) || "CAJAS".equals(column))
			return query.get(column);
	else if ("ALMACEN".equals(column))
	{	if (query == transferInQuery) return query.get("ALMENT");
		else if (query == transferOutQuery) return query.get("ALMSAL");
		else return query.get("ALMACEN"); }
	else if ("SUJETO".equals(column))
	{	if (query == purchaseQuery) return query.get("PROVEEDOR");
		else if (query == salesDeliveryQuery ||
			query == salesTicketQuery ||
			query == workOrderQuery)
				return query.get("CLIENTE");
		else return null; }
	else if ("NOMBRE".equals(column))
	{	if (query == purchaseQuery ||
			query == salesDeliveryQuery ||
			query == salesTicketQuery ||
			query == workOrderQuery)
				return query.get("X.NOMBREF");
		else if (query == adjustmentQuery)
			return query.get("T.NOMBRE");
		else if (query == transferOutQuery)
			return "Almacén destino: " + query.get("ALMENT");
		else if (query == transferInQuery)
			return "Almacén origen: " + query.get("ALMSAL");
		else if (query == manufacturingInQuery)
			return "Entrada de acabado";
		else if (query == manufacturingOutQuery)
			return "Consumo de materia prima";
		else return null; }
	else if ("DOCUMENTO".equals(column))
	{	if (query == purchaseQuery)
			return query.get("NUMERO");
		else if (query == salesDeliveryQuery)
			return "Alb " + query.get("ANYO") + "." +
				query.get("SERIE") + "." +
				query.get("NUMERO");
		else if (query == salesTicketQuery)
			return "Tpv " + query.get("A.CAJA") + "." +
				query.get("A.TIPO") + "." +
				query.get("A.NUMERO");
		else if (query == workOrderQuery)
			return "Tra " + query.get("ANYO") + "." +
				query.get("DEPARTAMENTO") + "." +
				query.get("NUMERO");
		else if (query == manufacturingInQuery ||
			query == manufacturingOutQuery)
				return "Fab " + query.get("ANYO") + "." +
					query.get("SERIE") + "." +
					query.get("NUMERO");
		else if (query == transferInQuery ||
			query == transferOutQuery)
				return "Trasp " + query.get("ANYO") + "." +
					query.get("NUMERO");
		else return null; }
	else if ("TIPO".equals(column))
	{	if (query == purchaseQuery) return "COMPRAS";
		else if (query == salesDeliveryQuery ||
			query == salesTicketQuery || query == workOrderQuery)
				return "VENTAS";
		else if (query == adjustmentQuery) return "AJUSTES";
		else if (query == manufacturingInQuery) return "FABENT";
		else if (query == manufacturingOutQuery) return "FABSAL";
		else if (query == transferInQuery || query == transferOutQuery)
			return "TRASPASOS";
		else throw new SQLException(); }
	else throw new SQLException(); }



private BigDecimal
getSignedUnits(SQLQuery query, boolean positive)
{	BigDecimal units = (BigDecimal)query.get("UNIDADES");
	if (positive) return units;
	else return units.negate(); }



/**
 * Boxes come from StockLookup.boxCount, given the line's units, the current article's unitsPerBox
 * and its CAJAS. A null result counts as zero, and the sign follows positive as it does for units.
 */
private int
getSignedBoxes(SQLQuery query, boolean positive)
{	Integer boxes = StockLookup.boxCount(
		query.getBigDecimal("UNIDADES"),
		unitsPerBox, query.getInteger("CAJAS"));
	if (boxes == null) return 0;
	else if (positive) return boxes.intValue();
	else return -boxes.intValue(); }



// Runs every movement query for the article; true if any has lines.
private boolean
hasMovements(String articleId)
{	boolean areMore = false;
	for (Iterator iterator = queries.iterator(); iterator.hasNext(); )
	{	SQLQuery query = (SQLQuery)iterator.next();
		// Running every query here also positions them for accumulate in summary mode and for the
		// merge in nextMovementRow, so their lines are read right after this call without
		// rerunning.
		query.set(1, articleId);
		query.run();
		// The |= keeps the loop going, so every query is run even after one already has lines.
		areMore |= query.hasNext(); }
	return areMore; }



/**
 * The StockLookup is created once and reused for every article. It is linked back to this ledger
 * and closed with it in close.
 */
private SQLRow
calculateStock(String articleId) throws SQLException
{	if (calculator == null)
	{	calculator = new StockLookup();
		calculator.copyFrom(this); }
	// The row read back supplies STOCKUNI and STOCKCAJ, which nextArticleRow copies into the
	// opening columns.
	calculator.computeStockAtDate(articleId, warehouse, openingDate);
	return calculator.nextRow(); }



/**
 * Adds the remaining lines of one query into the row's prefix+U and prefix+C columns, starting
 * from what is already stored so several sources can share a prefix. VENTAS is accumulated three
 * times and TRASPASOS twice. The query is consumed to its end, so its lines are read once per
 * article.
 */
private void
accumulate(SQLRow row, boolean positive, String prefix, SQLQuery query)
{	BigDecimal units = row.getBigDecimal(prefix + "U");
	int boxes = row.getInt(prefix + "C");
	// The first source for a prefix finds the column unset on the new row, so units start from
	// Numbers.ZERO.
	if (units == null) units = Numbers.ZERO;
	while (query.hasNext())
	{	units = units.add(getSignedUnits(query, positive));
		boxes += getSignedBoxes(query, positive);
		query.next(); }
	row.set(prefix + "U", units);
	// The box total is passed through StockLookup.boxCount together with the units and UNICAJA
	// rather than stored as a bare sum.
	row.set(prefix + "C", StockLookup.boxCount(units, unitsPerBox, boxes)); }



/**
 * Merges the document-mode lines of all source queries into one date-ordered stream. Each call
 * picks the query whose current line has the earliest FECHA, turns that line into a row and
 * advances only that query. The strict comparison keeps the earlier query in list order on equal
 * dates, so a purchase and a sale on the same day come out purchase first. When no query has lines
 * left, it moves to the next article with movements and returns its header row, which also reruns
 * the queries for that article; null marks the end.
 */
protected SQLRow
nextMovementRow() throws SQLException
{	SQLQuery minQuery = null;
	XDate minDate = null;
	for (Iterator iterator = queries.iterator(); iterator.hasNext(); )
	{	SQLQuery query = (SQLQuery)iterator.next();
		if (query.hasNext() &&
			(minDate == null || minDate.compareTo(query.getDate("FECHA")) > 0))
		{	minQuery = query; minDate = query.getDate("FECHA"); } }
	if (minQuery != null)
	{	SQLRow row = newRow();
		row.set("FECHA", minDate);
		row.set("ARTSERIE", getColumnValue(minQuery, "ARTSERIE"));
		row.set("ALMACEN", getColumnValue(minQuery, "ALMACEN"));
		row.set("SUJETO", getColumnValue(minQuery, "SUJETO"));
		row.set("NOMBRE", getColumnValue(minQuery, "NOMBRE"));
		row.set("DOCUMENTO", getColumnValue(minQuery, "DOCUMENTO"));
		row.set("TIPO", getColumnValue(minQuery, "TIPO"));
		// Only outgoing transfers are negated here; sales and manufacturing output keep their
		// stored sign and are told apart by TIPO.
		boolean positive = (minQuery != transferOutQuery);
		row.set("UNIDADES", getSignedUnits(minQuery, positive));
		row.set("CAJAS", getSignedBoxes(minQuery, positive));
		minQuery.next();
		return row; }
	while (articleQuery.hasNext())
	{	String articleId = articleQuery.getString("CODIGO");
		unitsPerBox = articleQuery.getBigDecimal("UNICAJA");
		if (!hasMovements(articleId))
		{	articleQuery.next();
			continue; }
		SQLRow row = newRow();
		row.set("ARTICULO", articleId);
		row.set("NOMBRE", articleQuery);
		row.set("UNICAJA", unitsPerBox);
		articleQuery.next();
		return row; }
	return null; }



/**
 * Builds one summary row per article with movements: opening stock, then the totals per kind, then
 * closing stock. Example: opening 10, purchases 5, sales 3, adjustments -1, manufacturing in 2,
 * manufacturing out 4 and net transfers 1 give 10 + 5 - 3 - 1 + 2 - 4 + 1 = 10. Adjustments and
 * net transfers are added with their stored sign, while sales and manufacturing output are summed
 * as positive totals and subtracted here.
 */
private SQLRow
nextArticleRow() throws SQLException
{	while (articleQuery.hasNext())
	{	String articleId = articleQuery.getString("CODIGO");
		unitsPerBox = articleQuery.getBigDecimal("UNICAJA");
		if (!hasMovements(articleId))
		{	articleQuery.next();
			continue; }
		SQLRow row = newRow();
		row.set("ARTICULO", articleId);
		row.set("NOMBRE", articleQuery);
		row.set("UNICAJA", unitsPerBox);
		articleQuery.next();
		// Without a start date there is no opening stock to look up, so it is zero.
		if (openingDate == null)
		{	row.set("STKINIU", Numbers.ZERO);
			row.set("STKINIC", 0); }
		else
		{	SQLRow stockRow = calculateStock(articleId);
			row.set("STKINIU", stockRow, "STOCKUNI");
			row.set("STKINIC", stockRow, "STOCKCAJ"); }
		// All nine queries were just run for this article by hasMovements, so each accumulate
		// reads only this article's lines.
		accumulate(row, true, "COMPRAS", purchaseQuery);
		accumulate(row, true, "VENTAS", salesDeliveryQuery);
		accumulate(row, true, "VENTAS", salesTicketQuery);
		accumulate(row, true, "VENTAS", workOrderQuery);
		accumulate(row, true, "AJUSTES", adjustmentQuery);
		accumulate(row, true, "TRASPASOS", transferInQuery);
		accumulate(row, false, "TRASPASOS", transferOutQuery);
		accumulate(row, true, "FABENT", manufacturingInQuery);
		accumulate(row, true, "FABSAL", manufacturingOutQuery);
		BigDecimal units = row.getBigDecimal("STKINIU");
		units = units.add(row.getBigDecimal("COMPRASU"));
		units = units.subtract(row.getBigDecimal("VENTASU"));
		units = units.add(row.getBigDecimal("AJUSTESU"));
		units = units.add(row.getBigDecimal("FABENTU"));
		units = units.subtract(row.getBigDecimal("FABSALU"));
		units = units.add(row.getBigDecimal("TRASPASOSU"));
		// Box totals follow the same signs as the unit totals above.
		int boxes = row.getInt("STKINIC");
		boxes += row.getInt("COMPRASC");
		boxes -= row.getInt("VENTASC");
		boxes += row.getInt("AJUSTESC");
		boxes += row.getInt("FABENTC");
		boxes -= row.getInt("FABSALC");
		boxes += row.getInt("TRASPASOSC");
		row.set("STOCKUNI", units);
		row.set("STOCKCAJ", StockLookup.boxCount(units, unitsPerBox, boxes));
		return row; }
	return null; }



/**
 * Document mode interleaves article header rows and movement rows, while summary mode returns one
 * row per article; both return null when the articles run out.
 */
@Override public SQLRow
nextRow() throws SQLException
{	if (withDocuments) return nextMovementRow();
	else return nextArticleRow(); }



/**
 * Runs at the start of every initialize as well as at the end, so on a fresh ledger the query
 * fields handed to closeResource are still null.
 */
@Override public void
close() throws SQLException
{	queries.clear();
	openingDate = null;
	closeResource(articleQuery);
	articleQuery = null;
	closeResource(purchaseQuery);
	purchaseQuery = null;
	closeResource(salesDeliveryQuery);
	salesDeliveryQuery = null;
	closeResource(salesTicketQuery);
	salesTicketQuery = null;
	closeResource(workOrderQuery);
	workOrderQuery = null;
	closeResource(adjustmentQuery);
	adjustmentQuery = null;
	closeResource(manufacturingInQuery);
	manufacturingInQuery = null;
	closeResource(manufacturingOutQuery);
	manufacturingOutQuery = null;
	closeResource(transferInQuery);
	transferInQuery = null;
	closeResource(transferOutQuery);
	transferOutQuery = null;
	closeResource(calculator); }



/**
 * The article cursor that both row builders walk; each returned article row advances it by one.
 */
protected SQLQuery articleQuery;

/**
 * Source queries, one per table and transfer side. A field stays null when document mode leaves
 * its kind out, and identity against these fields is how getColumnValue and nextMovementRow tell
 * sources apart.
 */
private SQLQuery purchaseQuery, salesDeliveryQuery,
	salesTicketQuery, workOrderQuery, adjustmentQuery,
	manufacturingInQuery, manufacturingOutQuery,
	transferInQuery, transferOutQuery;

private StockLookup calculator;
/**
 * The built movement queries in build order. This order is the tie order of the date merge, and
 * hasMovements runs the whole list for each article.
 */
private ArrayList queries = new ArrayList();
private boolean withDocuments;
/**
 * The day before the start date, or null when there is no start date, which means zero opening
 * stock.
 */
private XDate openingDate;
/**
 * Null means no warehouse clause in the movement queries and a null warehouse passed to
 * StockLookup.
 */
private Integer warehouse;
/**
 * UNICAJA of the article being processed, set before hasMovements and read by every box count
 * until the next article.
 */
private BigDecimal unitsPerBox;

/**
 * Null means no serie join on articles and no ARTSERIE filter on lines.
 */
protected String serie; }
