package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Gets the pending units of the lines of purchase or sale orders.<br>
 * It works in two steps: the first one loads the pending units of each line into the
 * temporary table #PEDLIN, the second one lists that table ordered by service date, time,
 * article and warehouse.
 * Lines without service date take the service date and time of their order.
 */
public class PendingOrderLines extends RowSource {

    /** Type of the returned rows */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("FECHA", Types.DATE);
        rowType.add("HORA", Types.TIME);
        rowType.add("SUJETO", Types.CHAR);
        rowType.add("PEDIDO", Types.CHAR);
        rowType.add("REFERENCIA", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("UNIDADES", Types.DECIMAL);
    }

    /** Query to get rows from */
    private SQLQuery query;

    /** Insert and update statements on the temporary table */
    private PreparedStatement insertLines, updateLines;

    /** True for purchases lines, false for sales */
    private boolean purchase;

    /** Table and column names for purchases or sales */
    private String lineTable, orderTable, partyColumn;

    /** Row to return */
    private final SQLRow row = new SQLRow(rowType);


    @Override
    public SQLRowType getRowType(XArray data) {
        // The parameter list of the first step carries the kind, filters and dates, while the
        // second step gets only the kind, so a list with more than one element marks the loading
        // step, which returns no rows.
        return ((XArray) data.get(0)).size() > 1 ? EMPTY_ROW_TYPE : rowType;
    }

    @Override
    public void run(XArray data) throws SQLException {
        assert data.size() == 1;
        Iterator pa = ((XArray) data.get(0)).iterator();

        // Releases any query and statements left from a previous step before reusing the fields.
        close();
        selectTables((String) pa.next());
        // Only the loading step reads filters; the parameter count must match the kind, since
        // purchases take one more trailing warehouse id.
        if (isFirstPass()) {
            XDate fechaINI = XDate.get(pa.next());
            XDate fechaFIN = XDate.get(pa.next());
            String articulo = (String) pa.next();
            String serie = (String) pa.next();
            Integer sujeto = (Integer) pa.next();
            Integer almacen = null;

            // Sales lines carry no warehouse filter, so almacen stays null for them.
            if (purchase) almacen = (Integer) pa.next();
            assert !pa.hasNext();
            queryLines(fechaINI, fechaFIN, articulo, serie, sujeto, almacen);
        } else {
            assert !pa.hasNext();
            queryPendingLines();
        }
    }


    /**
     * Selects tables columns depending on whether the given parameters says "Compras" or "Ventas".
     *
     * @param  kind  line kind to apply to, as passed in the parameters
     */
    private void selectTables(String kind) {
        if ("Compras".equals(kind)) {
            lineTable = "COMPEDLIN";
            orderTable = "COMPEDIDOS";
            partyColumn = "PROVEEDOR";
            purchase = true;
        } else {
            // Any kind other than "Compras" or "Ventas" is rejected.
            if (!"Ventas".equals(kind)) throw new AssertionError();
            lineTable = "VENPEDLIN";
            orderTable = "VENPEDIDOS";
            partyColumn = "CLIENTE";
            purchase = false;
        }
    }


    /**
     * Loads the pending units of the order lines into the temporary table.
     *
     * @param  fechaINI  start service date (or null)
     * @param  fechaFIN  end service date (or null)
     * @param  articulo  article (or null)
     * @param  serie     series (or null)
     * @param  sujeto    party id (or null)
     * @param  almacen   warehouse id for purchase orders (or null)
     */
    private void queryLines(XDate fechaINI, XDate fechaFIN,
                            String articulo, String serie, Integer sujeto, Integer almacen) throws SQLException {
        createTempTable();
        buildQuery(fechaINI, fechaFIN, articulo, serie, sujeto, almacen);
        prepareStatements();
    }


    /** Creates the temporary table that gathers the pending units */
    private void createTempTable() throws SQLException {
        try (Statement st = createStatement2()) {
            // The unique key matches the WHERE clause of the update statement, so each service
            // date, time, article, warehouse and order gets one row whose units accumulate.
            st.executeUpdate("CREATE TABLE #PEDLIN " +
                             "(CODIGO INTEGER NOT NULL," +
                             "FSERVICIO DATE NOT NULL," +
                             "HSERVICIO TIME," +
                             "ARTICULO CHAR(15) NOT NULL," +
                             "ALMACEN INTEGER," +
                             "ANYO INTEGER NOT NULL," +
                             "SERIE CHAR(2) NOT NULL," +
                             "NUMERO INTEGER NOT NULL," +
                             "UNIDADES DECIMAL(3) NOT NULL," +
                             "PRIMARY KEY (CODIGO)," +
                             "UNIQUE (FSERVICIO,HSERVICIO,ARTICULO,ALMACEN,ANYO,SERIE,NUMERO))");
        }
    }

    /**
     * Searchs purchase or sale order lines of orders with pending units.
     * @param  fechaINI  start service date (or null)
     * @param  fechaFIN  end service date (or null)
     * @param  articulo  article (or null)
     * @param  serie     series (or null)
     * @param  sujeto    party id (or null)
     * @param  almacen   warehouse id for purchase orders (or null)
     */
    private void buildQuery(XDate fechaINI, XDate fechaFIN,
                            String articulo, String serie, Integer sujeto, Integer almacen) {
        StringBuilder st = new StringBuilder();
        st.append("SELECT FSERVICIO,HSERVICIO,ARTICULO,ANYO,SERIE,NUMERO,");
        st.append("UNIDADES,UNISERVIDO,UNIANULADO,P.FSERVICIO,P.HSERVICIO");
        // Only purchase lines select a warehouse column; applyLine reads it only when purchase is
        // true.
        if (purchase) st.append(",ALMACEN");
        st.append(" FROM " + lineTable + "," + orderTable + " P ");
        st.append("WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
        st.append("AND ARTICULO<>NULL ");
        // Lines whose own date and order date are both null are left out, since the temporary
        // table requires a service date.
        st.append("AND (FSERVICIO<>NULL OR P.FSERVICIO<>NULL)");
        appendDateRange(st, ">=", fechaINI);
        appendDateRange(st, "<=", fechaFIN);
        if (serie != null          ) st.append(" AND SERIE='" + quoteValue(serie) + "'");
        if (sujeto   != null       ) st.append(" AND P." + partyColumn + "=" + sujeto);
        if (almacen  != null       ) st.append(" AND ALMACEN="   + almacen);
        // The index clause reads lines not yet served; an article filter narrows the same index
        // instead of a WHERE clause.
        st.append(" ORDER BY SERVIDO,ARTICULO INDEX SERVIDO=FALSE");
        if (articulo != null       ) st.append(",ARTICULO='" + quoteValue(articulo) + "'");
        query = newQuery(st.toString());
        query.run();
    }

    /** Doubles single quotes so a value can be put inside an SQL string literal */
    private static String quoteValue(String value) {
        return value.replace("'", "''");
    }

    /**
     * Appends to the given string buffer some clauses adding a date range to a query.<br>
     * These clauses refers to the column FSERVICIO in the line table and FSERVICIO in
     * the order table, which must be abbreviated P; the line date is used when it is not null,
     * else the order date.
     * For example, if operator is ">=" will append:<br>
     * " AND (FSERVICIO&lt;&gt;NULL AND FSERVICIO&gt;='date' OR
     *  FSERVICIO=NULL AND P.FSERVICIO&lt;&gt;NULL AND P.FSERVICIO&gt;='date')"<br>
     *
     * @param  st        string buffer to append clauses
     * @param  operator  comparison operator to use
     * @param  date      date to append (nothing is appended if null)
     */
    public static void appendDateRange(StringBuilder st, String operator, XDate date) {
        if (date != null) {
            st.append(" AND (");
              st.append("FSERVICIO<>NULL ");
              // Both branches compare the same effective date: the line date when present, else
              // the order date, so a line is never tested against both.
              st.append("AND FSERVICIO" + operator + "'" + date + "' ");
            st.append("OR ");
              st.append("FSERVICIO=NULL AND P.FSERVICIO<>NULL ");
              st.append("AND P.FSERVICIO" + operator + "'" + date + "')");
        }
    }

    /**
     * Fills the temporary table with the pending units of each line read, adding them to an
     * existing row or inserting a new one.
     * @throws SQLException from database
     */
    private void prepareStatements() throws SQLException {
        // Codes start at 1 and grow only on inserts, giving each temporary row a distinct primary
        // key.
        int grupo = 1;
        insertLines = prepareInsert("#PEDLIN", "UNIDADES", "FSERVICIO", "HSERVICIO",
                                                "ARTICULO", "ALMACEN", "ANYO", "SERIE", "NUMERO", "CODIGO");
        updateLines = prepareStatement2("UPDATE #PEDLIN SET UNIDADES=UNIDADES+?"+
                                          " WHERE FSERVICIO=?"+
                                           " AND HSERVICIO=?"+
                                           " AND ARTICULO=?"+
                                           " AND ALMACEN=?"+
                                           " AND ANYO=?"+
                                           " AND SERIE=?"+
                                           " AND NUMERO=?");
        while (query.hasNext()) {
            showProgress("Leyendo líneas de pedido...  " + grupo);
            XDate fecha = query.getDate("FSERVICIO");
            XTime hora = query.getTime("HSERVICIO");
            // A line without service date takes the date and time of its order, never mixing the
            // line date with the order time.
            if (fecha == null) {
                fecha = query.getDate("P.FSERVICIO");
                hora = query.getTime("P.HSERVICIO");
            }
            // The update runs first so repeated keys add to the existing row; the insert is tried
            // only when no row matched, and failing both aborts the load.
            if (!applyLine(updateLines, fecha, hora, null) &&
                !applyLine(insertLines, fecha, hora, grupo++)) throw new SQLException();
            query.next();
        }
    }

    /** Applies a line to an insert or update line statement */
    private boolean applyLine(PreparedStatement ps, XDate fecha, XTime hora, Integer codigo) throws SQLException {
        // Pending units are ordered minus served minus cancelled, e.g. 10 - (3 + 2) = 5.
        BigDecimal unidades = query.getBigDecimal("UNIDADES").
                                     subtract(query.getBigDecimal("UNISERVIDO").
                                         add(query.getBigDecimal("UNIANULADO")));
        // A line with nothing pending is skipped without touching the temporary table.
        if (unidades.signum() == 0) return true;
        int ind = 1;
        // Parameter order is units first, then the key columns, then the code, matching both the
        // update placeholders and the insert column list.
        ps.setObject(ind++, unidades);
        ps.setObject(ind++, fecha);
        ps.setObject(ind++, hora);
        ps.setObject(ind++, query.get("ARTICULO"));
        ps.setObject(ind++, purchase ? query.get("ALMACEN") : null);
        ps.setObject(ind++, query  .get("ANYO"));
        ps.setObject(ind++, query  .get("SERIE"));
        ps.setObject(ind++, query  .get("NUMERO"));
        if (codigo != null) ps.setObject(ind++, codigo);
        return ps.executeUpdate() > 0;
    }

    /**
     * Searchs the lines of the temporary table, with their order, article and party data.
     */
    private void queryPendingLines() {
        // The contact type is the first letter of the party column, 'P' for suppliers and 'C' for
        // customers.
        char tipo = partyColumn.charAt(0);
        query = newQuery("SELECT FSERVICIO,HSERVICIO,ANYO,SERIE,NUMERO,P.REFERENCIA,S.NOMBREF,ARTICULO,A.NOMBRE,ALMACEN,UNIDADES " +
                             "FROM #PEDLIN,ARTICULOS A," + orderTable + " P," +
                                        "CONTACTOS S " +
                             "WHERE ARTICULO=A.CODIGO " +
                             "AND ANYO=P.ANYO " +
                             "AND SERIE=P.SERIE " +
                             "AND NUMERO=P.NUMERO " +
                             "AND '" + tipo + "'=S.TIPO " +
                             "AND P." + partyColumn + "=S.CODIGO " +
                             "ORDER BY FSERVICIO,HSERVICIO,ARTICULO,ALMACEN,ANYO,SERIE,NUMERO");
        query.run();
    }


    @Override
    public SQLRow nextRow() {
        if (!query.hasNext()) return null;

        row.set("FECHA"      , query, "FSERVICIO"  );
        row.set("HORA"       , query, "HSERVICIO"  );
        // The order is shown as year.series.number, e.g. 2024.A.17.
        row.set("PEDIDO"     , query.get("ANYO") + "." +
                               query.get("SERIE") + "." +
                               query.get("NUMERO"));
        row.set("REFERENCIA" , query, "P.REFERENCIA" );
        row.set("SUJETO"     , query, "S.NOMBREF"  );

        row.set("ARTICULO"   , query);
        row.set("ALMACEN"    , query);
        row.set("NOMBRE"     , query, "A.NOMBRE"   );
        row.set("UNIDADES"   , query);

        query.next();
        return row;
    }


    @Override
    public void close() throws SQLException {
        // Query and statements are closed and nulled so load can run again for another step.
        closeResource(query);
        query = null;
        closeResource(insertLines);
        insertLines = null;
        closeResource(updateLines);
        updateLines = null;
    }
}
