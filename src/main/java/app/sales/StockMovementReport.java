/*
 * Builds a stock movement report in two passes over two temporary tables. On the first pass
 * readOpenArgs takes eighteen arguments and buildTables fills #ENTRADAS with per-article totals
 * from pending order lines, adjusts them by stock and pending receipts, and, when exits are
 * requested, explodes each positive total through the article breakdown into raw-material totals
 * in #SALIDAS. On the later pass readSingleMode takes nine arguments and advance reopens both
 * tables; nextRow then emits order rows, then entry rows, then exit rows, moving on as each
 * section runs out. Statements and queries are created on first use and reused until close.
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
import java.util.TreeSet;

import lib.util.XArray;

/// Genera las filas de pedidos pendientes, entradas y salidas de artículos.
public class StockMovementReport extends RowSource {

    private static final SQLRowType ROW_TYPE;
    static {
        ROW_TYPE = new SQLRowType();
        ROW_TYPE.add("CLIENTE",    Types.INTEGER);
        ROW_TYPE.add("FAMILIA",    Types.CHAR);
        ROW_TYPE.add("ARTICULO",   Types.CHAR);
        ROW_TYPE.add("MATPRIMA",   Types.CHAR);
        ROW_TYPE.add("NOMBRE",     Types.CHAR);
        ROW_TYPE.add("PEDIDO",     Types.INTEGER);
        ROW_TYPE.add("FPEDIDO",    Types.DATE);
        ROW_TYPE.add("REFERENCIA", Types.CHAR);
        ROW_TYPE.add("FSERVICIO",  Types.DATE);
        ROW_TYPE.add("UNIDADES",   Types.DECIMAL);
        ROW_TYPE.add("STOCKUNI",   Types.DECIMAL);
        ROW_TYPE.add("STOCKMIN",   Types.DECIMAL);
        ROW_TYPE.add("PDTREC",     Types.DECIMAL);
        ROW_TYPE.add("PDTSERV",    Types.DECIMAL);
        ROW_TYPE.add("PRECIO",     Types.DECIMAL);
    }

    /**
     * A row whose STOCKUNI and STOCKMIN default to zero, returned by stockOf when includeDelivered
     * is false so callers read both columns without a stock lookup.
     */
    private static final SQLRow EMPTY_STOCK;
    static {
        SQLRowType type = new SQLRowType();
        type.add("STOCKUNI", Types.DECIMAL, Numbers.ZERO);
        type.add("STOCKMIN", Types.DECIMAL, Numbers.ZERO);
        EMPTY_STOCK = new SQLRow(type);
        EMPTY_STOCK.setDefaults();
    }

    /**
     * Reused by every nextRow call; each call clears it before filling it.
     */
    private final SQLRow outputRow = newRowOf(ROW_TYPE);
    private Integer clientCode;
    private Integer stockCode;
    private Integer decimalPlaces;
    private boolean includeDelivered;
    private boolean hasOrderRows;
    private boolean hasEntries;
    private boolean hasExits;
    private String articleAfter;
    private String articleBefore;
    private String familyCode;
    private String valuationMode;
    private String articleUpperLimit;
    private String articleLowerLimit;
    private String familyFilter;
    private boolean withBreakdown;
    private boolean checkTypes;
    private XArray articleFilter;
    private XArray typeFilter;
    private XArray orderFilter;
    /**
     * Non-null only when orderFilter has keys; nextOrder then reruns the orders query once per
     * key.
     */
    private Iterator orderIterator;
    private String orderSeries;
    /**
     * Shared by the entry and exit sections; nextRow clears it when a section ends so the next
     * section labels its first family.
     */
    private String lastFamilyCode;
    private PreparedStatement descriptionStatement;
    private PreparedStatement insertEntryStatement;
    private PreparedStatement insertExitStatement;
    private PreparedStatement familyNameStatement;
    private PreparedStatement updateEntryStatement;
    private PreparedStatement updateExitStatement;
    private SQLQuery ordersQuery;
    private SQLQuery orderLinesQuery;
    private SQLQuery breakdownQuery;
    private SQLQuery entriesQuery;
    private SQLQuery exitsQuery;
    private StockLookup stockQuery;
    private ArticleTypeFilter typeFilterHelper;

    @Override
    public SQLRowType getRowType(XArray args) {
        // The eighteen-argument first pass gets an empty row type, while the nine-argument pass
        // that produces the rows gets ROW_TYPE.
        return args.size() > 9 ? EMPTY_ROW_TYPE: ROW_TYPE;
    } // rowType

    @Override
    public void run(XArray args) throws SQLException {
        close();
        // The first pass fills the tables; any later pass reads the tables built earlier and only
        // sets up what nextRow needs.
        if ( isFirstPass() ) {
            readOpenArgs(args);
        } else {
            readSingleMode(args);
        }
    } // open

    protected void readOpenArgs(XArray args) throws SQLException {
        Iterator iter = args.iterator();
        orderSeries = (String)iter.next();
        clientCode = (Integer)iter.next();
        stockCode = (Integer)iter.next();
        includeDelivered = (Boolean)iter.next();
        hasOrderRows = (Boolean)iter.next();
        hasEntries = (Boolean)iter.next();
        hasExits = (Boolean)iter.next();
        articleAfter = (String)iter.next();
        articleBefore = (String)iter.next();
        familyCode = (String)iter.next();
        articleUpperLimit = (String)iter.next();
        articleLowerLimit = (String)iter.next();
        familyFilter = (String)iter.next();
        withBreakdown = (Boolean)iter.next();
        articleFilter = (XArray)iter.next();
        checkTypes = (Boolean)iter.next();
        typeFilter = (XArray)iter.next();
        orderFilter = (XArray)iter.next();
        assert !iter.hasNext();

        // Tables are built right away, so the first pass does all the order, entry and exit work
        // before any row is read.
        buildTables();
    } // readOpenArgs

    protected void readSingleMode(XArray args) {
        Iterator iter = args.iterator();
        orderSeries = (String)iter.next();
        clientCode = (Integer)iter.next();
        stockCode = (Integer)iter.next();
        includeDelivered = (Boolean)iter.next();
        hasOrderRows = (Boolean)iter.next();
        hasEntries = (Boolean)iter.next();
        hasExits = (Boolean)iter.next();
        valuationMode = (String)iter.next();
        orderFilter = (XArray)iter.next();
        assert !iter.hasNext();
        // Valuation mode is read only here, since nextRow uses it only for entry rows.
        advance();
    } // readSingleMode

    private void buildTables() throws SQLException {
        // Order matters: orders fill #ENTRADAS, processEntries then adjusts those totals, and
        // processExits explodes the adjusted totals.
        createTempTables();
        processOrders();
        processEntries();
        if ( hasExits ) processExits();
    } // buildTables

    /// Crea las tablas auxiliares para acumular el movimiento.
    private void createTempTables() throws SQLException {
        // Both tables share this definition. The article primary key keeps one accumulated row per
        // article, which the update-then-insert in addEntry relies on. The closing parenthesis of
        // CREATE TABLE is at the end of this string. FAMILIA stays null for an article without
        // family; those rows sort first, where familyLabel gives them no label.
        final String defs = "ARTICULO CHAR(15) NOT NULL,"
            + "FAMILIA  CHAR(10),"
            + "TOTAL    DECIMAL(3) NOT NULL,"
            + "PRIMARY KEY (ARTICULO),UNIQUE (FAMILIA,ARTICULO))";
        // The try block closes the statement after both tables are created.
        try ( Statement stmt = createStatement2() ) {
            stmt.executeUpdate("CREATE TABLE #ENTRADAS (" + defs);
            stmt.executeUpdate("CREATE TABLE #SALIDAS  (" + defs);
        }
    } // createTempTables

    /// Procesa las líneas de pedido pendientes.
    private void processOrders() throws SQLException {
        int progress = 1;
        // For each order found, all its pending lines are added to #ENTRADAS before the orders
        // query moves on; the progress counter counts orders.
        openOrdersQuery();
        while ( nextOrder() ) {
            showProgress("Pedidos: " + progress++ + "...");
            openOrderLines();
            while ( orderLinesQuery.hasNext() ) {
                processOrderLine();
                orderLinesQuery.next();
            }
            ordersQuery.next();
        }
    } // processOrders

    /// Prepara la consulta de pedidos pendientes.
    private void openOrdersQuery() {
        // The text is built once. With an order filter it gets three key placeholders for ANYO,
        // SERIE and NUMERO and no ordering clause; otherwise it gets an optional SERIE placeholder
        // and then an optional CLIENTE one, numbered in that order. Example: series A and client 7
        // bind A at 1 and 7 at 2, while a client alone binds at 1.
        if ( ordersQuery == null ) {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT ANYO,SERIE,NUMERO,CLIENTE,X.NOMBREF,");
            buf.append("FPEDIDO,REFERENCIA,FSERVICIO,TOTPENDIENTE ");
            buf.append("FROM VENPEDIDOS,CLIENTES C,CONTACTOS X WHERE ");
            if ( orderFilter.size() > 0 ) {
                buf.append("ANYO=? AND SERIE=? AND NUMERO=? AND ");
            }
            buf.append("CLIENTE=C.CODIGO AND ");
            buf.append("C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
            if ( orderFilter.isEmpty() ) {
                if ( orderSeries != null ) {
                    buf.append(" AND SERIE=?");
                }
                buf.append(" ORDER BY SERVIDO,CLIENTE,ANYO,SERIE,NUMERO");
                buf.append(" INDEX SERVIDO=FALSE");
                if ( clientCode != null ) {
                    buf.append(",CLIENTE=?");
                }
            }
            ordersQuery = newQuery(buf.toString());
        }
        if ( orderFilter.isEmpty() ) {
            int i = 1;
            if ( orderSeries != null ) {
                ordersQuery.set(i++, orderSeries);
            }
            if ( clientCode != null ) {
                ordersQuery.set(i++, clientCode);
            }
            ordersQuery.run();
        } else {
            // With a filter the query is not run here; nextOrder binds and runs it for each key.
            orderIterator = orderFilter.iterator();
        }
    } // openOrdersQuery

    /// Prepara el siguiente pedido, indicando sus claves en la consulta.
    private boolean nextOrder() {
        // With an iterator, each call binds the next key's values to placeholders 1, 2 and 3 and
        // reruns the query, so it holds only that order; without one it just reports whether a
        // current row remains. Callers advance ordersQuery themselves after using the row.
        if ( orderIterator != null ) {
            if ( !orderIterator.hasNext() ) return false;
            int i = 1;
            for ( Object key: (XArray)orderIterator.next() ) {
                ordersQuery.set(i++, key);
            }
            ordersQuery.run();
        }
        return ordersQuery.hasNext();
    } // nextOrder

    /// Prepara la consulta de líneas del pedido actual.
    private void openOrderLines() {
        // The family and article bounds are fixed into the text when it is first built; only the
        // three order keys are rebound per order, taken from the current orders row.
        if ( orderLinesQuery == null ) {
            // Las comillas simples se duplican para que el valor no altere la consulta.
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT A.FAMILIA,ARTICULO,");
            buf.append("UNIDADES,UNISERVIDO,UNIANULADO ");
            buf.append("FROM VENPEDLIN,ARTICULOS A ");
            buf.append("WHERE ARTICULO=A.CODIGO AND ARTICULO<>NULL ");
            if ( familyCode != null ) {
                buf.append("AND A.FAMILIA='" + familyCode.replace("'", "''") + "' ");
            }
            buf.append("ORDER BY ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA ");
            buf.append("INDEX ANYO=?,SERIE=?,NUMERO=?,SERVIDO=FALSE");
            if ( articleAfter != null ) {
                buf.append(",ARTICULO>'" + articleAfter.replace("'", "''") + "'");
            }
            if ( articleBefore != null ) {
                buf.append(",ARTICULO<'" + articleBefore.replace("'", "''") + "'");
            }
            orderLinesQuery = newQuery(buf.toString());
        }
        int i = 1;
        orderLinesQuery.set(i++, ordersQuery.get("ANYO"));
        orderLinesQuery.set(i++, ordersQuery.get("SERIE"));
        orderLinesQuery.set(i++, ordersQuery.get("NUMERO"));
        orderLinesQuery.run();
    } // openOrderLines

    /**
     * Añade unidades a la tabla de entradas.
     * @return <b>true</b> si el artículo no estaba ya en la tabla.
     */
    private boolean addEntry(
        String article, String family, BigDecimal units
    ) throws SQLException {
        // Update runs first: if it changes a row the article already had a total and the units
        // were added to it. Otherwise a new row is inserted, and the primary key on ARTICULO keeps
        // at most one row per article.
        if ( updateEntryStatement == null ) {
            updateEntryStatement = prepareStatement2(
                "UPDATE #ENTRADAS SET TOTAL=TOTAL+? WHERE ARTICULO=?"
            );
        }
        updateEntryStatement.setObject(1, units);
        updateEntryStatement.setObject(2, article);
        if ( updateEntryStatement.executeUpdate() != 0 ) return false;

        if ( insertEntryStatement == null ) {
            insertEntryStatement = prepareStatement2(
                "INSERT INTO #ENTRADAS (ARTICULO,FAMILIA,TOTAL) VALUES (?,?,?)"
            );
        }
        insertEntryStatement.setObject(1, article);
        insertEntryStatement.setObject(2, family);
        insertEntryStatement.setObject(3, units);
        insertEntryStatement.executeUpdate();
        return true;
    } // addEntry

    /// Añade unidades a la tabla de salidas.
    protected void addExit(
        String article, String family, BigDecimal units
    ) throws SQLException {
        // Same update-then-insert scheme as addEntry, over #SALIDAS.
        if ( updateExitStatement == null ) {
            updateExitStatement = prepareStatement2(
                "UPDATE #SALIDAS SET TOTAL=TOTAL+? WHERE ARTICULO=?"
            );
        }
        updateExitStatement.setObject(1, units);
        updateExitStatement.setObject(2, article);
        if ( updateExitStatement.executeUpdate() != 0 ) return;

        if ( insertExitStatement == null ) {
            insertExitStatement = prepareStatement2(
                "INSERT INTO #SALIDAS (ARTICULO,FAMILIA,TOTAL) VALUES (?,?,?)"
            );
        }
        insertExitStatement.setObject(1, article);
        insertExitStatement.setObject(2, family);
        insertExitStatement.setObject(3, units);
        insertExitStatement.executeUpdate();
    } // addExit

    /// Prepara la consulta de entradas acumuladas.
    private void openEntries() {
        if ( entriesQuery == null ) {
            entriesQuery = newQuery(
                "SELECT * FROM #ENTRADAS ORDER BY FAMILIA,ARTICULO"
            );
        }
        // Running again restarts the scan from the first row in family and article order, which
        // lets processEntries, processExits and advance each read the whole table.
        entriesQuery.run();
    } // openEntries

    /// Prepara la consulta de salidas acumuladas.
    private void openExits() {
        if ( exitsQuery == null ) {
            exitsQuery = newQuery(
                "SELECT * FROM #SALIDAS ORDER BY FAMILIA,ARTICULO"
            );
        }
        exitsQuery.run();
    } // openExits

    /// Procesa la línea de pedido actual.
    private void processOrderLine() throws SQLException {
        String article = orderLinesQuery.getString("ARTICULO");
        // Order lines use withBreakdown as the check mode and articleFilter as the types; a null
        // articleFilter accepts every article.
        if ( !matchesTypes(article, withBreakdown, articleFilter) ) return;

        String family = orderLinesQuery.getString("A.FAMILIA");
        BigDecimal units = orderLinesQuery.getBigDecimal("UNIDADES");
        // With includeDelivered, only the remaining units count: 10 ordered, 4 served and 1
        // cancelled add 5; otherwise the full ordered units are added.
        if ( includeDelivered ) {
            units = units.subtract(
                orderLinesQuery.getBigDecimal("UNISERVIDO")
                .add(orderLinesQuery.getBigDecimal("UNIANULADO"))
            );
        }
        addEntry(article, family, units);
    } // processOrderLine

    /// Procesa las entradas acumuladas para calcular el stock a pedir.
    private void processEntries() throws SQLException {
        int progress = 1;
        openEntries();
        while ( entriesQuery.hasNext() ) {
            showProgress("Entradas: " + progress++ + "...");
            processEntryArticle(entriesQuery.getString("ARTICULO"));
            entriesQuery.next();
        }
    } // processEntries

    private void processEntryArticle(String article) throws SQLException {
        // Adds the negated sum of stock and pending receipts to the article's total. Example:
        // total 5, stock 3, pending receipts 1 gives 5 − 4 = 1. The article already has a row, so
        // addEntry updates it and the null family is never inserted.
        if ( includeDelivered ) {
            BigDecimal pdtRecUnits = queryArticle(article)
                .getBigDecimal("PDTRECUNI");
            addEntry(
                article, null,
                stockOf(article).getBigDecimal("STOCKUNI")
                .add(pdtRecUnits).negate()
            );
        }
    } // processEntryArticle

    /// Desglosa las entradas acumuladas en materias primas para obtener las salidas.
    private void processExits() throws SQLException {
        int progress = 1;
        openEntries();
        while ( entriesQuery.hasNext() ) {
            showProgress("Salidas: " + progress++ + "...");
            String article = entriesQuery.getString("ARTICULO");
            String family = entriesQuery.getString("FAMILIA");
            BigDecimal units = entriesQuery.getBigDecimal("TOTAL");
            // Only positive totals are exploded; the null detector marks the top level, so the
            // article itself is not added to exits, only its raw materials.
            if ( units.signum() > 0 ) {
                explodeArticle(null, article, family, units);
            }
            entriesQuery.next();
        }
    } // processExits

    /// Lee el stock actual del artículo indicado.
    private SQLRow stockOf(String article) throws SQLException {
        // The lookup object is created once and reused; each call computes the stock of the
        // article for stockCode and returns its row.
        if ( !includeDelivered ) return EMPTY_STOCK;

        if ( stockQuery == null ) {
            stockQuery = new StockLookup();
            stockQuery.copyFrom(this);
        }
        stockQuery.computeStockForWarehouse(article, stockCode);
        return stockQuery.nextRow();
    } // stockOf

    /// Prepara la consulta del desglose del artículo indicado.
    private void openBreakdown(String article) {
        // Each row gives a raw material of the article, its family, and its units per unit of the
        // article.
        if ( breakdownQuery == null ) {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT A.FAMILIA,MATPRIMA,UNIDADES ");
            buf.append("FROM ARTICDESGL,ARTICULOS A ");
            buf.append("WHERE MATPRIMA=A.CODIGO ");
            buf.append("ORDER BY ARTICULO INDEX ARTICULO=?");
            breakdownQuery = newQuery(buf.toString());
        }
        breakdownQuery.set(1, article);
        breakdownQuery.run();
    } // openBreakdown

    /**
     * Desglosa un artículo en todas sus materias primas y acumula sus unidades
     * en la tabla de salidas.
     * @param loopDetector detector de bucles.
     * @param article el artículo a desglosar.
     * @param family la familia del artículo.
     * @param units la cantidad a desglosar.
     */
    private void explodeArticle(
        TreeSet loopDetector,
        String article, String family, BigDecimal units
    ) throws SQLException {
        // loopDetector holds the articles on the current breakdown path; finding an article
        // already on it means the article is among its own components. An article is added to
        // exits only below the top level and only when it passes matchesFilters, but its
        // components are exploded even when it does not pass.
        final boolean addToExits = loopDetector != null;
        final int scale = decimalPlaces();
        if ( loopDetector == null ) loopDetector = new TreeSet();
        if ( !loopDetector.add(article) ) {
            throw new SQLException(
                "El art\u00edculo '" + article + "' aparece en su propio"
                + " desglose o en el de alguna de sus materias primas."
            );
        }
        if ( addToExits && matchesFilters(article, family) ) {
            addExit(article, family, units);
        }

        // Se leen todas las líneas antes de desglosar las materias primas
        // porque se usa la misma consulta para dar un nivel más cada vez.
        ArrayList article2 = new ArrayList();
        ArrayList family2  = new ArrayList();
        ArrayList units2   = new ArrayList();
        openBreakdown(article);
        while ( breakdownQuery.hasNext() ) {
            BigDecimal rawUnits = breakdownQuery.getBigDecimal("UNIDADES");
            article2.add(breakdownQuery.getString("MATPRIMA"));
            family2.add(breakdownQuery.getString("A.FAMILIA"));
            // Component units are the parent units times the breakdown units, rounded up to the
            // stock scale; for example 3 × 0.35 = 1.05 becomes 1.1 at scale 1.
            units2.add(units.multiply(rawUnits).setScale(scale, RoundingMode.UP));
            breakdownQuery.next();
        }

        // Ahora se puede repetir el proceso para las materias primas.
        final int size = article2.size();
        for ( int i = 0; i < size; ++i ) {
            BigDecimal units3 = (BigDecimal)units2.get(i);
            if ( units3.signum() > 0 ) {
                explodeArticle(
                    loopDetector,
                    (String)article2.get(i), (String)family2.get(i), units3
                );
            }
        }

        // The article leaves the path on the way back, so two branches sharing a raw material do
        // not count as a loop.
        if ( !loopDetector.remove(article) ) throw new SQLException();
    } // explodeArticle

    /**
     * Comprueba si un artículo cumple las condiciones de selección o no.
     * @return <b>true</b> si el artículo debe ser incluido en el informe.
     */
    protected boolean matchesFilters(String article, String family)
    throws SQLException {
        // A null limit or filter skips its condition. The type check here uses checkTypes and
        // typeFilter, unlike order lines, which use withBreakdown and articleFilter.
        return
            (articleUpperLimit == null
            || compareStrings(articleUpperLimit, article) <= 0)
            && (articleLowerLimit == null
            || compareStrings(articleLowerLimit, article) >= 0)
            && (familyFilter == null
            || compareStrings(familyFilter, family) == 0)
            && matchesTypes(article, checkTypes, typeFilter)
        ;
    } // matchesFilters

    /// Devuelve el código y el nombre de la familia, o null si es la misma que la anterior.
    private String familyLabel(String family) throws SQLException {
        // Returns null while the family is unchanged, so only the first row of each family carries
        // the label; a new family F01 with name N gives "F01  N".
        if ( valuesEqual((Object)lastFamilyCode, (Object)family) ) return null;

        lastFamilyCode = family;
        if ( familyNameStatement == null ) {
            familyNameStatement = prepareStatement2(
                "SELECT NOMBRE FROM FAMILIAS WHERE CODIGO=?"
            );
        }
        familyNameStatement.setObject(1, family);
        ResultSet rs = familyNameStatement.executeQuery();
        rs.next();
        StringBuilder buf = new StringBuilder();
        buf.append(family);
        buf.append("  ");
        buf.append(rs.getString("NOMBRE"));
        return buf.toString();
    } // familyLabel

    /// Lee los datos del artículo indicado.
    private ResultSet queryArticle(String article) throws SQLException {
        // One prepared statement serves every call; under JDBC, running it again closes the
        // ResultSet returned before, so callers read what they need before the next call.
        if ( descriptionStatement == null ) {
            descriptionStatement = prepareStatement2(
                "SELECT NOMBRE,PDTRECUNI,PDTSERUNI,"
                + "COSTEBRUTO,COSTEFIJO,PVENTA1 "
                + "FROM ARTICULOS WHERE CODIGO=?"
            );
        }
        descriptionStatement.setObject(1, article);
        ResultSet rs = descriptionStatement.executeQuery();
        rs.next();
        return rs;
    } // queryArticle

    /**
     * Indica si un artículo cumple los requerimientos de tipo.
     * @param article el código del artículo.
     * @param disjunctive el modo de comprobación del filtro.
     * @param types los tipos a comprobar.
     * @return <b>true</b> si el artículo cumple el filtro de tipos.
     */
    private boolean matchesTypes(
        String article, boolean disjunctive,
        XArray types
    ) throws SQLException {
        // A null type list accepts every article; the helper is created and attached on first use.
        if ( types == null ) return true;
        if ( typeFilterHelper == null ) {
            typeFilterHelper = new ArticleTypeFilter();
            typeFilterHelper.attach(this);
        }
        return typeFilterHelper.matches(
            "ARTTIPOS", "ARTICULO", article, disjunctive, types
        );
    } // matchesTypes

    private void advance() {
        openEntries();
        openExits();
        // If both tables are empty, all three sections are turned off, order rows included, so
        // nextRow returns null at once.
        if ( !entriesQuery.hasNext() && !exitsQuery.hasNext() ) {
            hasExits = false;
            hasEntries = false;
            hasOrderRows = false;
        } else
        if ( (!hasEntries || !hasExits)
        && (
            (hasEntries && !entriesQuery.hasNext())
            || (hasExits && !exitsQuery.hasNext())
        ) ) {
            hasExits = false;
            hasEntries = false;
            hasOrderRows = false;
        }
        // The orders query is opened only when order rows are still wanted after these checks.
        if ( hasOrderRows ) {
            openOrdersQuery();
        }
    } // advance

    @Override
    public SQLRow nextRow() throws SQLException {
        // Sections run in order: orders, entries, exits. A section that runs out turns its flag
        // off and clears lastFamilyCode, then the same call falls through to the next section.
        outputRow.setNulls();
        if ( hasOrderRows ) {
            if ( nextOrder() ) {
                outputRow.set("CLIENTE", ordersQuery, "CLIENTE");
                outputRow.set("NOMBRE", ordersQuery, "X.NOMBREF");
                outputRow.set("PEDIDO", ordersQuery, "NUMERO");
                outputRow.set("FPEDIDO", ordersQuery, "FPEDIDO");
                outputRow.set("REFERENCIA", ordersQuery, "REFERENCIA");
                outputRow.set("FSERVICIO", ordersQuery, "FSERVICIO");
                outputRow.set("PDTSERV", ordersQuery, "TOTPENDIENTE");
                ordersQuery.next();
                return outputRow;
            }
            hasOrderRows = false;
            lastFamilyCode = null;
        }
        if ( hasEntries ) {
            if ( entriesQuery.hasNext() ) {
                String family = entriesQuery.getString("FAMILIA");
                String article = entriesQuery.getString("ARTICULO");
                ResultSet rs = queryArticle(article);
                SQLRow stock = stockOf(article);
                BigDecimal price = null;
                // Mode C prices at gross plus fixed cost and mode V at the first sale price; any
                // other mode, null included, throws.
                if ( "C".equals(valuationMode) ) {
                    price = rs.getBigDecimal("COSTEBRUTO")
                        .add(rs.getBigDecimal("COSTEFIJO"));
                } else
                if ( "V".equals(valuationMode) ) {
                    price = rs.getBigDecimal("PVENTA1");
                } else throw new SQLException();

                BigDecimal pdtServ = entriesQuery.getBigDecimal("TOTAL");
                BigDecimal pdtRec = rs.getBigDecimal("PDTRECUNI");
                BigDecimal stockUnits = stock.getBigDecimal("STOCKUNI");
                // The entry total already had stock and pending receipts subtracted, so adding
                // them back gives the pending units before that adjustment. Example: orders 10,
                // stock 3, pending receipts 2 stored 5, and 5 + 2 + 3 shows 10.
                pdtServ = pdtServ.add(pdtRec).add(stockUnits);

                outputRow.set("FAMILIA", familyLabel(family));
                outputRow.set("ARTICULO", article);
                outputRow.set("NOMBRE", rs);
                outputRow.set("PDTSERV", pdtServ);
                outputRow.set("STOCKUNI", stockUnits);
                outputRow.set("STOCKMIN", stock);
                outputRow.set("PDTREC", pdtRec);
                outputRow.set("PRECIO", price);
                entriesQuery.next();
                return outputRow;
            }
            hasEntries = false;
            lastFamilyCode = null;
        }
        if ( hasExits ) {
            if ( exitsQuery.hasNext() ) {
                String family = exitsQuery.getString("FAMILIA");
                String article = exitsQuery.getString("ARTICULO");
                ResultSet rs = queryArticle(article);
                SQLRow stock = stockOf(article);
                BigDecimal costeBruto = rs.getBigDecimal("COSTEBRUTO");
                BigDecimal costeFijo = rs.getBigDecimal("COSTEFIJO");
                // Exit rows are always valued at gross plus fixed cost, whatever the valuation
                // mode.
                BigDecimal price = costeBruto.add(costeFijo);

                outputRow.set("FAMILIA", familyLabel(family));
                outputRow.set("MATPRIMA", article);
                outputRow.set("NOMBRE", rs);
                outputRow.set("UNIDADES", exitsQuery.get("TOTAL"));
                outputRow.set("STOCKUNI", stock);
                outputRow.set("STOCKMIN", stock);
                outputRow.set("PDTREC", rs, "PDTRECUNI");
                outputRow.set("PDTSERV", rs, "PDTSERUNI");
                outputRow.set("PRECIO", price);
                exitsQuery.next();
                return outputRow;
            }
            hasExits = false;
            lastFamilyCode = null;
        }
        return null;
    } // nextRow

    /**
     * Devuelve el número de decimales de las unidades de stock.
     */
    private int decimalPlaces() throws SQLException {
        // The scale is read once from the PARGEST row with CODIGO 1 and kept for the life of the
        // object; close does not clear it.
        if ( decimalPlaces == null ) {
            try ( Statement stmt = createStatement2() ) {
                ResultSet rs = stmt.executeQuery(
                    "SELECT ESCALAU FROM PARGEST WHERE CODIGO=1"
                );
                rs.next();
                decimalPlaces = (Integer)rs.getObject(1);
            }
        }
        return decimalPlaces;
    } // decimalPlaces

    @Override
    public void close() throws SQLException {
        // The statements and queries set to null here are created again on their next use.
        closeResource(descriptionStatement); descriptionStatement = null;
        closeResource(familyNameStatement); familyNameStatement = null;
        closeResource(insertEntryStatement); insertEntryStatement = null;
        closeResource(updateEntryStatement); updateEntryStatement = null;
        closeResource(entriesQuery); entriesQuery = null;
        closeResource(insertExitStatement); insertExitStatement = null;
        closeResource(updateExitStatement); updateExitStatement = null;
        closeResource(exitsQuery); exitsQuery = null;
        closeResource(ordersQuery); ordersQuery = null;
        closeResource(orderLinesQuery); orderLinesQuery = null;
        closeResource(breakdownQuery); breakdownQuery = null;
        closeResource(stockQuery);
        closeResource(typeFilterHelper);
        orderIterator = null;
        lastFamilyCode = null;
    } // close

} // StockMovementReport
