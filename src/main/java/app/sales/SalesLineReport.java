/*
 * Produces the pending sales order-line report grouped by sales representative, in two passes.
 * With a filter array, run builds a filtered SELECT over sales lines, orders and articles. It then
 * creates #VENPEDLIN, whose primary key embeds caller-chosen order columns, and copies seven key
 * columns of each match into it. With a null array, run joins #VENPEDLIN back to orders, lines,
 * contacts and articles sorted by representative, and nextRow converts each row into outstanding
 * units, a scaled price and a discounted total. query and tempInsert are shared across these steps
 * and released by close at the start of each run.
 */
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import lib.util.XArray;
import lib.util.XDate;

public class SalesLineReport extends RowSource {
    
    private SQLQuery        query;
    private PreparedStatement tempInsert;
    
    /**
     * One row object reused by every nextRow call.
     */
    private final SQLRow    row = new SQLRow(rowType);
    
    private static final SQLRowType rowType;
    
    static {
        rowType = new SQLRowType();
        rowType.add("REPRESENTANTE", Types.CHAR);
        rowType.add("ARTICULO",      Types.CHAR);
        rowType.add("DESCRIP",       Types.CHAR);
        rowType.add("NUMERO",        Types.CHAR);
        rowType.add("FPEDIDO",       Types.DATE);
        rowType.add("CLIENTE",       Types.INTEGER);
        rowType.add("NOMBRE",        Types.CHAR);
        rowType.add("FSERVICIO",     Types.DATE);
        rowType.add("UNIDADES",      Types.DECIMAL);
        rowType.add("PRECIO",        Types.DECIMAL);
        rowType.add("DESCUENTO",     Types.DECIMAL);
        rowType.add("IMPORTE",       Types.DECIMAL);
    }
    
    /* rowTypeFor() - returns:
    
        rowType            if params[0] is null
        EMPTY_ROW_TYPE   otherwise
        
    */
    
    @Override public SQLRowType getRowType(final XArray params) {
        // Inverse of the filter check: a null filter array is the listing pass with full columns;
        // a filter array yields no columns.
        return params.get(0) == null ? rowType : EMPTY_ROW_TYPE;
    }

    /* open() - Parametros 
     
        [0] .. XArray con los filtros de las lineas de pedido, o null
               para recorrer la tabla #VENPEDLIN ya llenada.
               
               Concretamente:
               
               [0][0]..IRep, [0][1] .. ICliente, [0][2] .. IArticulo, 
               [0][3] .. DFamilia, [0][4] .. DFPedidoDesde, [0][5] .. DFPedidoHasta, 
               [0][6] .. DFServicioDesde, [0][7] .. DFServicioHasta, [0][8].. IOrder,
               [0][9].. TNoTipos CLIENTE, [0][10].. TTipos CLIENTE, [0][11].. TNoTipos ARTICULO, 
               [0][12].. TTipos ARTICULO                                        
    */
    
    @Override public void run(final XArray params) throws SQLException {
        assert params.size() == 1;
        
        final XArray detail = (XArray)params.get(0);

        // Release any query or prepared statement left from a previous open.
        
        close();
        
        // The filter pass requires the 13-entry array; the listing pass requires null in its
        // place.
        if (isFirstPass()) openFiltered(detail);
        else { assert detail == null; openAllLines(); }
    }

    /* openFiltered() - crea una SQLQuery para filtrar las lineas de los 
        pedidos que cumplan las condiciones filtro facilitadas por el usuario.
        
        Luego, recurre a la SQLQuery para recorrer el conjunto de lineas 
        y guardar todas ellas en la tabla #VENPEDLIN 
    */
    
    private void openFiltered(final XArray detail) throws SQLException {
        // Reads exactly thirteen values in the documented order; XDate.get converts the four date
        // entries.
        final Iterator<?> it   = detail.iterator();
        final Integer     rep  = (Integer)it.next();
        final Integer     cli  = (Integer)it.next();
        final String      art  = (String) it.next();
        final String      fam  = (String) it.next();

        final XDate       ped0 = XDate.get(it.next());
        final XDate       ped1 = XDate.get(it.next());
        final XDate       srv0 = XDate.get(it.next());
        final XDate       srv1 = XDate.get(it.next());

        final String      ord  = (String) it.next();
        final Boolean     noTC = (Boolean)it.next();
        final XArray      typC = (XArray) it.next();
        final Boolean     noTA = (Boolean)it.next();
        final XArray      typA = (XArray) it.next();

        assert ! it.hasNext();

        // The query must exist before fillTempTable runs it, and the table must exist before rows
        // are inserted.
        buildFilteredQuery(rep, cli, art, fam, ped0, ped1, srv0, srv1, noTC, typC, noTA, typA);
        createTempTable(ord);
        fillTempTable();
    }
    
    private void buildFilteredQuery(
    final Integer     rep,
    final Integer     cli,
    final String      art,
    final String      fam,
    final XDate       ped0,
    final XDate       ped1,
    final XDate       srv0,
    final XDate       srv1,
    final Boolean     noTC,
    final XArray      typC,
    final Boolean     noTA,
    final XArray      typA) {
        
        // SQL DE SELECCION DE LINEAS, TENIENDO EN CUENTA LOS TIPOS 
        // DE ARTICULO Y CLIENTE
        
        final StringBuilder sql = new StringBuilder();
        
        // The seven columns follow the #VENPEDLIN insert order, because fillTempTable copies them
        // by position.
        sql.append("SELECT P.REPRESENTANTE,P.CLIENTE,");
        sql.append("ARTICULO,ANYO,SERIE,NUMERO,LINEA ");
        sql.append("FROM VENPEDLIN,VENPEDIDOS P,ARTICULOS A");
        
        if (typA != null) {
            sql.append(",TIPOS_COMPROBAR (");
            sql.append("'ARTTIPOS','ARTICULO',ARTICULO,?,?) TA");
        }
        
        if (typC != null) {
            sql.append(",TIPOS_COMPROBAR (");
            sql.append("'CLITIPOS','CLIENTE',P.CLIENTE,?,?) TC");
        }

        sql.append(" WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO");
        sql.append(" AND ARTICULO=A.CODIGO");
        sql.append(" AND P.REPRESENTANTE");
        // A given representative becomes an equality test against P.REPRESENTANTE.
        sql.append(rep == null ? "<>NULL" : "=" + rep);
        
        if (fam != null) sql.append(" AND A.FAMILIA='" + fam.replace("'", "''") + "'");
        if (cli != null) sql.append(" AND P.CLIENTE=" + cli);
         
        if (ped0 != null) sql.append(" AND P.FPEDIDO>='" + ped0 + "'");
        if (ped1 != null) sql.append(" AND P.FPEDIDO<='" + ped1 + "'");
        
        PendingOrderLines.appendDateRange(sql, ">=", srv0);
        PendingOrderLines.appendDateRange(sql, "<=", srv1);
        
        if (typA != null) sql.append(" AND TA");
        if (typC != null) sql.append(" AND TC");

        sql.append(" ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA");
        sql.append(" INDEX SERVIDO=FALSE");

        // With no article the INDEX clause adds ARTICULO>''; this class has no flag to drop that
        // condition.
        if (art == null) sql.append(",ARTICULO>''");
        else sql.append(",ARTICULO='" + art.replace("'", "''") + "'");
        
        query = newQuery(sql.toString());

        int idx = 1;
        
        // Article type placeholders come first, then customer types, matching their order in the
        // FROM clause.
        if (typA != null) { query.set(idx++, noTA); query.set(idx++, typA); }
        if (typC != null) { query.set(idx++, noTC); query.set(idx++, typC); }
    }
    
    /**
     * ord is a comma list of key columns, e.g. "cliente, articulo" passes after trimming and
     * upper-casing, while "FECHA" throws. The -1 split keeps empty entries, so "CLIENTE," fails on
     * the empty column.
     */
    private static void checkOrderColumns(final String ord) throws SQLException {
        if (ord == null) throw new SQLException("Columnas de orden no indicadas");
        for (final String col : ord.split(",", -1)) {
            if (!Arrays.asList("REPRESENTANTE", "CLIENTE", "ARTICULO", "ANYO",
                    "SERIE", "NUMERO", "LINEA").contains(col.trim().toUpperCase(Locale.ROOT)))
                throw new SQLException("Columna de orden no valida: " + col);
        }
    }
    
    private void createTempTable(final String ord)
    throws SQLException {
        // Validated first because ord is concatenated into the CREATE TABLE text.
        checkOrderColumns(ord);
        
        final String sql3 =
        "CREATE TABLE #VENPEDLIN (" +
            "REPRESENTANTE INTEGER NOT NULL," +
            "CLIENTE  INTEGER  NOT NULL," +
            "ARTICULO CHAR(15) NOT NULL," +
            "ANYO     INTEGER  NOT NULL," +
            "SERIE    CHAR(2)  NOT NULL," +
            "NUMERO   INTEGER  NOT NULL," +
            "LINEA    INTEGER  NOT NULL," +
            "PRIMARY KEY " +
                "(REPRESENTANTE," + ord + "," +
                "ANYO,SERIE,NUMERO,LINEA)" +
        ")";
        
        try (Statement statement = createStatement2()) {
            statement.executeUpdate(sql3);
        }
    }
    
    private void fillTempTable() throws SQLException {
        int idx = 1;

        tempInsert = prepareInsert("#VENPEDLIN", "REPRESENTANTE",
            "CLIENTE","ARTICULO","ANYO","SERIE","NUMERO","LINEA");
        
        query.run();
        
        for (; query.hasNext(); ++idx) {
            showProgress("Leyendo líneas de pedido...  " + idx);
            
            // Query columns 1 to 7 map positionally to the seven #VENPEDLIN columns.
            for (int k=1; k <= 7; k++) tempInsert.setObject(k, query.get(k));
             
            tempInsert.executeUpdate();
            
            query.next();
        }
    }
    
    private void openAllLines() {

        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT REPRESENTANTE,R.NOMBREF,");
        sql.append("ARTICULO,A.NOMBRE,A.ESCALAV,");
        sql.append("CLIENTE,C.NOMBREF,SERIE,NUMERO,");
        sql.append("P.FPEDIDO,L.FSERVICIO,P.FSERVICIO,P.CAMBIO,L.UNIDADES,");
        sql.append("L.UNISERVIDO,L.UNIANULADO,L.PRECIO,L.DESCUENTO ");
        sql.append("FROM #VENPEDLIN,VENPEDIDOS P,VENPEDLIN L,");
        sql.append("CONTACTOS R,CONTACTOS C,ARTICULOS A ");
        
        sql.append("WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
        sql.append("AND ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO ");
        sql.append("AND LINEA=L.LINEA ");
        
        // CONTACTOS is joined twice, once as representative R ('R') and once as customer C ('C').
        sql.append("AND 'R'=R.TIPO AND REPRESENTANTE=R.CODIGO ");
        sql.append("AND 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
        
        sql.append("AND ARTICULO=A.CODIGO ");
        // Rows are sorted by representative only, grouping the report per representative.
        sql.append("ORDER BY REPRESENTANTE");
        
        query = newQuery(sql.toString());
        query.run();
    }

    private XDate serviceDate() {
        final XDate date = query.getDate("L.FSERVICIO");
        return date != null ? date : query.getDate("P.FSERVICIO");
    }

    @Override public SQLRow nextRow() {
        if  ( ! query.hasNext() ) return null;

        // The scale comes directly from the article's ESCALAV, with no PARGEST default here.
        final int       scale   = query.getInt      ("A.ESCALAV");
        // Outstanding units = ordered − (served + cancelled); 8 ordered, 5 served and 1 cancelled
        // give 2.
        final BigDecimal unitsT = query.getBigDecimal("L.UNIDADES")
        .subtract(query.getBigDecimal("L.UNISERVIDO")
        .add(     query.getBigDecimal("L.UNIANULADO")));
        final BigDecimal pvp    = query.getBigDecimal("L.PRECIO");
        final BigDecimal chg    = query.getBigDecimal("P.CAMBIO");
        final BigDecimal disc   = query.getBigDecimal("L.DESCUENTO");

        final BigDecimal price  = ArticlePricing.scalePrice        (pvp, chg, scale);
        final BigDecimal total  = ArticlePricing.applyDiscountTotal(unitsT, price, disc);

        // Shows code and name together, e.g. 12 and a name give "12  :  name".
        row.set("REPRESENTANTE", query.get("REPRESENTANTE") + "  :  " + query.get("R.NOMBREF"));
        row.set("ARTICULO",      query);
        row.set("DESCRIP",       query, "A.NOMBRE");
        row.set("NUMERO",        query.get("SERIE") + "." + query.get("NUMERO"));
        row.set("FPEDIDO",       query, "P.FPEDIDO");
        row.set("CLIENTE",       query);
        row.set("NOMBRE",        query, "C.NOMBREF");
        row.set("FSERVICIO",     serviceDate());
        row.set("UNIDADES",      unitsT);
        row.set("PRECIO",        price);
        row.set("DESCUENTO",     disc);
        row.set("IMPORTE",       total);

        query.next();

        return row;
    }
    
    /**
     * Nulling both fields after release lets the next run create fresh ones.
     */
    @Override public void close() throws SQLException {
        closeResource(query);
        query = null;
        closeResource(tempInsert);
        tempInsert = null;
    }
}
