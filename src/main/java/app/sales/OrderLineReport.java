/*
 * Produces pending order-line report rows for either customers or suppliers, in two passes over
 * one RowSource. When the parameter array carries filters, run builds a filtered SELECT over the
 * line, order and article tables and copies each matching line's key into the temporary table
 * #PEDLIN. When it carries only the owner kind, run joins #PEDLIN back to the order, line, article
 * and contact tables. nextRow then turns each joined row into outstanding units, a scaled price
 * and a discounted total. setOwner runs first on both paths because it fixes the owner column and
 * the table pair every query uses.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class OrderLineReport extends RowSource {
    
    /* Lineas de pedido pendientes de clientes o de proveedores,
        segun el sujeto indicado ('CLIENTE' o 'PROVEEDOR').
    */
    
    private       SQLQuery       query;
    /**
     * Insert statement for #PEDLIN, created in fillTempTable and released by close; null outside a
     * filtered pass.
     */
    private       PreparedStatement tempInsert;
    
    /**
     * Used verbatim as the owner column of the order table, its first three letters prefix the
     * types table, and its first letter matches CONTACTOS.TIPO.
     */
    private       String         ownerKind;
    private       String         lineTable;
    private       String         orderTable;
    /**
     * Cached PARGEST.ESCALAC, used for purchase orders whose article has no ESCALAC; loaded
     * together with defaultRateScale on the first resolveScale call.
     */
    private       Integer        defaultScale;
    /**
     * Cached PARGEST.ESCALAV for sales orders; a null value here is what makes resolveScale query
     * PARGEST.
     */
    private       Integer        defaultRateScale;
    /**
     * One row object reused by every nextRow call, so each call overwrites the values returned by
     * the previous one.
     */
    private final SQLRow         row;
    private static final SQLRowType rowType;
    
    static {
        rowType = new SQLRowType();
        rowType.add("SUJETO",      Types.INTEGER);
        rowType.add("NOMBRE",      Types.CHAR);
        rowType.add("NUMERO",      Types.CHAR);
        rowType.add("FPEDIDO",     Types.DATE);
        rowType.add("ARTICULO",    Types.CHAR);
        rowType.add("DESCRIP",     Types.CHAR);
        rowType.add("FSERVICIO",   Types.DATE);
        rowType.add("UNIDADES",    Types.DECIMAL);
        rowType.add("PRECIO",      Types.DECIMAL);
        rowType.add("DESCUENTO",   Types.DECIMAL);
        rowType.add("IMPORTE",     Types.DECIMAL);
    }
    
    public OrderLineReport()                             { row = new SQLRow(rowType); }
    
    /* rowTypeFor() - Cuando vienen los filtros ademas del sujeto devuelve 
        EMPTY_ROW_TYPE; con solo el sujeto, rowType.
    */
    
    @Override public SQLRowType getRowType(final XArray params) {
        // Only the owner present, e.g. ['CLIENTE'] of size 1, means the listing pass with full
        // columns; the 13-entry filter array of the first pass yields no columns.
        return ((XArray)params.get(0)).size() > 1 ? EMPTY_ROW_TYPE : rowType;
    }
    
    /* open() - Parametros 
     
        [0] .. XArray con el sujeto y, al filtrar, los filtros de las 
               lineas de pedido. Con solo el sujeto recorre la tabla 
               #PEDLIN ya llenada.
               
               Concretamente:
               
               [0][0].. 'CLIENTE' o 'PROVEEDOR',
               [0][1].. @RIClientes, [0][2].. IArticulo, [0][3].. DFamilia,
               [0][4]  .. DFPedidoDesde, [0][5] .. DFPedidoHasta,
               [0][6]  .. DFServicioDesde, [0][7] .. DFServicioHasta,
               [0][8]  .. Bindiferente,
               [0][9]..TNoTipos SUJETO, [0][10].. TTipos SUJETO,
               [0][11]..TNoTipos ARTICULO, [0][12].. TTipos ARTICULO               
    */
    
    @Override public void run(final XArray params) throws SQLException {
        assert params.size() == 1;
         
        final XArray detail = (XArray) params.get(0);
        final Iterator<?> it = detail.iterator();

        // Releases a query and insert statement left from an earlier pass before setOwner and the
        // new queries replace them.
        close();
        setOwner((String)it.next());

        // The filter pass reads exactly twelve values after the owner, in the order documented
        // above; XDate.get converts each raw date entry.
        if (isFirstPass()) {
            final Integer   sujeto= (Integer)it.next();
            final String    art   = (String) it.next();
            final String    fam   = (String) it.next();
            final XDate     ped0  = XDate.get(it.next());
            final XDate     ped1  = XDate.get(it.next());
            final XDate     srv0  = XDate.get(it.next());
            final XDate     srv1  = XDate.get(it.next());
            final Boolean   diff  = (Boolean)it.next();
            final Boolean   noTC  = (Boolean)it.next();
            final XArray    typC  = (XArray) it.next();
            final Boolean   noTA  = (Boolean)it.next();
            final XArray    typA  = (XArray) it.next();
            
            assert ! it.hasNext();

            // Besides building the query, this creates and fills #PEDLIN, so the filter pass
            // returns no rows of its own.
            buildFilteredQuery(sujeto,art,fam,ped0,ped1,srv0,srv1,diff,noTC,typC,noTA,typA);
        }
        else {
            // The listing pass must receive the owner alone; the table set-up it reads comes from
            // the earlier filter pass.
            assert ! it.hasNext(); 
            openAllLines();
        }
    }
    
    private void setOwner(final String kind) {
        // Assigns ownerKind and tests it in one step; any kind other than the two known ones
        // throws AssertionError explicitly, so the check holds even with assertions disabled.
        if ("PROVEEDOR".equals(ownerKind = kind)) {
            lineTable = "COMPEDLIN";
            orderTable= "COMPEDIDOS";
        }
        else {
            if (!"CLIENTE".equals(kind)) throw new AssertionError();
            lineTable = "VENPEDLIN";
            orderTable= "VENPEDIDOS";
        }
    }
    
    private void buildFilteredQuery(
    final Integer     sujeto,
    final String      art,
    final String      fam,
    final XDate       ped0,
    final XDate       ped1,
    final XDate       srv0,
    final XDate       srv1,
    final Boolean     diff,
    final Boolean     noTC,
    final XArray      typC,
    final Boolean     noTA,
    final XArray      typA)
    throws SQLException {
        
        final StringBuilder sql = new StringBuilder();

        // The five selected columns follow the #PEDLIN insert order, because fillTempTable copies
        // them by position 1 to 5.
        sql.append("SELECT P." + ownerKind + ",ANYO,SERIE,NUMERO,LINEA ");
        sql.append("FROM " + lineTable + "," + orderTable + " P,ARTICULOS A");
                
        // Each TIPOS_COMPROBAR source adds two placeholders; the article check is appended before
        // the owner check, matching the binding order further down.
        if (typA != null) {
            sql.append(",TIPOS_COMPROBAR (");
            sql.append("'ARTTIPOS','ARTICULO',ARTICULO,?,?) TA");
        }
        
        if (typC != null) {
            sql.append(",TIPOS_COMPROBAR (");
            // For 'PROVEEDOR' this yields 'PROTIPOS','PROVEEDOR',P.PROVEEDOR; for 'CLIENTE',
            // 'CLITIPOS','CLIENTE',P.CLIENTE.
            sql.append("'" + ownerKind.substring(0, 3) + "TIPOS',");
            sql.append("'" + ownerKind + "',P." + ownerKind + ",?,?) TS");
        }
        
        // Joins each line to its order header P and its article A.
        sql.append(" WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO");
        sql.append(" AND ARTICULO=A.CODIGO");
        
        // Doubling single quotes keeps a family code such as O'X inside the literal.
        if (fam != null) sql.append(" AND A.FAMILIA='" + fam.replace("'", "''") + "'");
        if (sujeto != null) sql.append(" AND P." + ownerKind + "=" + sujeto);
         
        // Order dates are inserted through XDate's string form as quoted literals.
        if (ped0 != null) sql.append(" AND P.FPEDIDO>='" + ped0 + "'");
        
        if (ped1 != null) sql.append(" AND P.FPEDIDO<='" + ped1 + "'");
        
        PendingOrderLines.appendDateRange(sql, ">=", srv0);
        PendingOrderLines.appendDateRange(sql, "<=", srv1);
        
        if (typA != null) sql.append(" AND TA");
        if (typC != null) sql.append(" AND TS");

        // The INDEX clause always restricts to SERVIDO=FALSE; with no article, diff false adds
        // ARTICULO>'' and diff true adds no article condition.
        sql.append(" ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA");
        sql.append(" INDEX SERVIDO=FALSE");

        if (art != null) sql.append(",ARTICULO='" + art.replace("'", "''") + "'");
        else
        if (diff == false) sql.append(",ARTICULO>''");

        query = newQuery(sql.toString());

        // Placeholders are numbered in textual order: with both type filters, article types take 1
        // and 2 and owner types 3 and 4.
        int idx = 1;

        if (typA != null) {
            query.set(idx++, noTA);
            query.set(idx++, typA);
        }
        
        if (typC != null) {
            query.set(idx++, noTC);
            query.set(idx++, typC);
        }
        
        createTempTable();
        fillTempTable();
    }
    
    private void createTempTable()
    throws SQLException {
        final String sql2 =
        "CREATE TABLE #PEDLIN (" +
            "SUJETO INTEGER NOT NULL," +
            "ANYO   INTEGER NOT NULL," +
            "SERIE  CHAR(2) NOT NULL," +
            "NUMERO INTEGER NOT NULL," +
            "LINEA  INTEGER NOT NULL," +
            "PRIMARY KEY (SUJETO,ANYO,SERIE,NUMERO,LINEA)" +
        ")";
        
        try (Statement statement = createStatement2()) {
            statement.executeUpdate(sql2);
        }
    }

    private void fillTempTable() throws SQLException {
        int idx = 1;

        tempInsert = prepareInsert(
            "#PEDLIN","SUJETO","ANYO","SERIE","NUMERO","LINEA");

        // Rows are read with run, then hasNext and next; idx counts them from 1 only for the
        // progress message.
        query.run();
        
        for (; query.hasNext(); ++idx) {
            showProgress("Leyendo líneas de pedido...  " + idx);
            
            // Query columns 1 to 5 map positionally to SUJETO, ANYO, SERIE, NUMERO and LINEA.
            for (int k=1; k <= 5; k++) tempInsert.setObject(k,query.get(k));
             
            tempInsert.executeUpdate();
            
            query.next();
        }
    }

    private void openAllLines() {
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT SUJETO,S.NOMBREF,");
        sql.append("SERIE,NUMERO,L.ARTICULO,A.NOMBRE,");
        
        // The selected scale column must match the one resolveScale reads for the same order
        // table: ESCALAC for purchases, ESCALAV for sales.
        if ("COMPEDIDOS".equals(orderTable))
            sql.append("A.ESCALAC,");
        else {
            if (!"VENPEDIDOS".equals(orderTable)) throw new AssertionError();
            sql.append("A.ESCALAV,");
        }
        
        sql.append("L.NOMBRE,P.FPEDIDO,L.FSERVICIO,P.FSERVICIO,");
        sql.append("L.UNIDADES,L.UNISERVIDO,L.UNIANULADO,");
        sql.append("L.PRECIO,L.DESCUENTO,P.CAMBIO ");

        sql.append("FROM #PEDLIN," + orderTable + " P," + lineTable + " L,");
        sql.append("ARTICULOS A,CONTACTOS S ");

        sql.append("WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
        sql.append("AND ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO ");
        sql.append("AND LINEA=L.LINEA AND L.ARTICULO=A.CODIGO AND ");
        // The contact type is the owner kind's first letter, 'C' or 'P', so names come from the
        // matching contact class.
        sql.append("'" + ownerKind.charAt(0) + "'=S.TIPO AND SUJETO=S.CODIGO ");
        sql.append("ORDER BY SUJETO,ANYO,SERIE,NUMERO,LINEA");

        query = newQuery(sql.toString());
        query.run();
    }
    
    /**
     * The line's own service date takes precedence; the order header's date fills in when the line
     * has none.
     */
    private XDate serviceDate() {
        final XDate date = query.getDate("L.FSERVICIO");
        return  date != null ? date : query.getDate("P.FSERVICIO");
    }
    
    /**
     * Caches both PARGEST defaults on first use, then prefers the article's scale over the default
     * for the current order table.
     */
    private int resolveScale() throws SQLException {
        int scale;
        
        if (defaultRateScale == null) {
            final Statement statement = createStatement2();
            try {
                final ResultSet rs = statement.executeQuery(
                "SELECT ESCALAC,ESCALAV FROM PARGEST WHERE CODIGO=1");
                rs.next();
                defaultScale = (Integer)rs.getObject("ESCALAC");
                defaultRateScale = (Integer)rs.getObject("ESCALAV");
            }
            finally {
                statement.close();
            }
        }
         
        if      ("COMPEDIDOS".equals(orderTable)) {
            final Integer val = query.getInteger("A.ESCALAC");
            scale = val != null ? val : defaultScale;
        }
        else {  assert "VENPEDIDOS".equals(orderTable);
            final Integer val = query.getInteger("A.ESCALAV");
            scale = val != null ? val : defaultRateScale;
        }
        
        return scale;
    }
    
    @Override public SQLRow nextRow() throws SQLException {
        // A null return signals the end of the listing.
        if  ( ! query.hasNext() ) return null;
        
        // Outstanding units = ordered − (served + cancelled); 10 ordered, 3 served and 2 cancelled
        // give 5.
        final BigDecimal units = query.getBigDecimal("L.UNIDADES")
            .subtract(query.getBigDecimal("L.UNISERVIDO")
            .add(     query.getBigDecimal("L.UNIANULADO")));
        final BigDecimal pvp   = query.getBigDecimal("L.PRECIO") ;
        final BigDecimal chg   = query.getBigDecimal("P.CAMBIO") ;
        final BigDecimal disc  = query.getBigDecimal("L.DESCUENTO") ;
        // The price is converted with the order's exchange rate at the resolved scale before the
        // discount total is computed from it.
        final BigDecimal price = ArticlePricing.scalePrice        (pvp, chg, resolveScale());
        final BigDecimal total = ArticlePricing.applyDiscountTotal(units, price, disc);
        
        final String code  = query.getString("L.ARTICULO");
        // Lines with an article code take the description from ARTICULOS; lines without one use
        // their own text.
        final String descr = code != null ? query.getString("A.NOMBRE")
                           :                query.getString("L.NOMBRE");

        row.set("SUJETO",    query);
        row.set("NOMBRE",    query, "S.NOMBREF");
        // Order number shown as series and number joined by a dot, e.g. series A and number 125
        // give "A.125".
        row.set("NUMERO",    query.get("SERIE") + "." + query.get("NUMERO"));
        row.set("FPEDIDO",   query, "P.FPEDIDO");
        row.set("ARTICULO",  code );
        row.set("DESCRIP",   descr);
        row.set("FSERVICIO", serviceDate());
        row.set("UNIDADES",  units);
        row.set("PRECIO",    price);
        row.set("DESCUENTO", disc);
        row.set("IMPORTE",   total);

        // Advances only after all columns are read, so the next call sees the following line.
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
