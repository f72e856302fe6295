/*
 * Lists quote headers chosen by a parameter map and, on request, each quote's lines and tracking
 * entries, all through one reused row of a shared type. run closes earlier queries and opens the
 * header query. It also prepares the lines and tracking queries, which stay parameterised and
 * unexecuted. nextRow first returns a header. Filling that header re-runs the lines and tracking
 * queries for its year, series and number, so the rows that follow are that quote's lines, then
 * its tracking entries, then the next header. The exchange rate read from each header is kept in a
 * field and applied to that header's amounts and its lines' prices.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Lists quotes, optionally followed by their lines and tracking entries.<br>
 */
public class QuoteSummary extends TypedConnection {

    /**
     * Each kind of row (header, line or tracking) fills only some of these columns and leaves the
     * rest null.
     */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("TELEFONO", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("SITUACION", Types.CHAR);
        rowType.add("FECHAFIN", Types.DATE);
        rowType.add("TOTALMOB", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("DESCUENTO", Types.DECIMAL);
        rowType.add("OPERARIO", Types.INTEGER);
        rowType.add("OBSERV", Types.CHAR);
    }

    /** Queries for headers, lines and tracking entries */
    private SQLQuery query, lines, tracking;

    /**
     * These flags decide whether OBSERV and OBSINT are selected in the header and lines queries;
     * the tracking query only looks at withNotes.
     */
    private boolean withNotes, withInternalNotes;

    /** Exchange rate of the current quote */
    private BigDecimal change;

    /** Row buffer used in all reads */
    private final SQLRow row = newRowOf(rowType);


    /**
     * Opens the query to list headers and enables the rest of queries for
     * each header where required.
     */
    @Override
    public void run(XArray params) throws SQLException {
        assert params.size() == 1;
        XMap map = (XMap) params.get(0);

        Integer anyo = map.getInteger("ANYO");
        String serie = map.getString("SERIE");
        Integer numero = map.getInteger("NUMERO");
        boolean clienteNull = map.getBoolean("NOCLIENTES");
        Integer cliente = map.getInteger("CLIENTE");
        Integer representante = map.getInteger("REPRESENTANTE");
        Integer proyecto = map.getInteger("PROYECTO");
        String situacion = map.getString("SITUACION");
        boolean detallar = map.getBoolean("PRESUPLIN");
        boolean seguimiento = map.getBoolean("PRESUPSEGUI");
        withNotes = map.getBoolean("OBSERV");
        withInternalNotes = map.getBoolean("OBSINT");
        XDate fechaINI = map.getDate("FECHAINI");
        XDate fechaFIN = map.getDate("FECHAFIN");
        XDate fechaPRESINI = map.getDate("FECHAPRESINI");
        XDate fechaPRESFIN = map.getDate("FECHAPRESFIN");
        XDate fechaFININI = map.getDate("FECHAFININI");
        XDate fechaFINFIN = map.getDate("FECHAFINFIN");
        Boolean cliTodos = map.getBoolean("CLITODOS");
        XArray cliTipos = (XArray) map.get("CLITIPOS");

        // Closing first sets lines and tracking to null, so a run that does not ask for details
        // returns header rows only.
        close();
        buildHeaderQuery(anyo, serie, numero, clienteNull, cliente, representante, proyecto, situacion,
                         fechaINI, fechaFIN, fechaPRESINI, fechaPRESFIN, fechaFININI, fechaFINFIN, cliTodos, cliTipos);
        // These only prepare the queries; fillHeaderRow binds and runs them once per header.
        if (detallar   ) buildLinesQuery();
        if (seguimiento) buildTrackingQuery();
    }


    /**
     * Builds and runs the header query. When year, series and number are all given, it selects
     * that one quote and ignores the remaining filters apart from the client-type check.
     */
    private void buildHeaderQuery(Integer anyo, String serie, Integer numero,
                                  boolean clienteNull, Integer cliente, Integer representante, Integer proyecto, String situacion,
                                  XDate fechaINI, XDate fechaFIN, XDate fechaPRESINI, XDate fechaPRESFIN,
                                  XDate fechaFININI, XDate fechaFINFIN,
                                  Boolean cliTodos, XArray cliTipos) {
        StringBuilder st = new StringBuilder();
        st.append("SELECT ANYO,SERIE,NUMERO,CLIENTE,C.NOMBREF,");
        st.append("C.TELEFONO1,NOMBREF,TELEFONO,FECHA,SITUACION,");
        st.append("FECHAPRES,FECHAFIN,TOTALMOB,TOTAL,CAMBIO");
        if (withNotes        ) st.append(",OBSERV");
        if (withInternalNotes) st.append(",OBSINT");
          st.append(" FROM PRESUPUESTOS,CONTACTOS C");
        // The two placeholders of this check are bound to cliTodos and cliTipos after the query is
        // created.
        if (cliTipos != null) st.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
        st.append(" WHERE ");
        boolean concreto = anyo != null && serie != null && numero != null;

          if (concreto) {
            st.append(" ANYO=" + anyo);
            st.append(" AND SERIE='" + quoteValue(serie) + "'");
            st.append(" AND NUMERO=" + numero);
            st.append(" AND");
          }
          // The *= outer joins keep quotes whose client has no contact row; fillHeaderRow then
          // reads the name and phone stored on the quote itself.
          st.append(" 'C'*=C.TIPO AND CLIENTE*=C.CODIGO");

        if (cliTipos != null) st.append(" AND TIPOS_COMPROBAR");
        if (!concreto) {
            if (serie      != null) st.append(" AND SERIE='" + quoteValue(serie) + "'");
            if (situacion  != null) st.append(" AND SITUACION='" + quoteValue(situacion) + "'");
            if (clienteNull       ) st.append(" AND CLIENTE=NULL");
            if (representante != null) st.append(" AND REPRESENTANTE=" + representante);
            appendExtraFilters(st);
            if (proyecto   != null) st.append(" AND PROYECTO=" + proyecto);
            if (fechaINI   != null) st.append(" AND FECHA>='" + fechaINI + "'");
            if (fechaFIN   != null) st.append(" AND FECHA<='" + fechaFIN + "'");
            if (fechaPRESINI != null) st.append(" AND FECHAPRES>='" + fechaPRESINI + "'");
            if (fechaPRESFIN != null) st.append(" AND FECHAPRES<='" + fechaPRESFIN + "'");
            if (fechaFININI    != null) st.append(" AND FECHAFIN>='" + fechaFININI + "'");
            if (fechaFINFIN    != null) st.append(" AND FECHAFIN<='" + fechaFINFIN + "'");
            // The ORDER BY is chosen by client, then situation, then none, and the INDEX clause
            // gives values for its leading columns. For example, cliente=5 and anyo=24 give "
            // ORDER BY CLIENTE,ANYO,SERIE,NUMERO INDEX CLIENTE=5,ANYO=24".
            if (cliente != null) {
                st.append(" ORDER BY CLIENTE,ANYO,SERIE,NUMERO");
                st.append(" INDEX CLIENTE=" + cliente);
            } else if (situacion != null) {
                st.append(" ORDER BY SITUACION,ANYO,SERIE,NUMERO");
                st.append(" INDEX SITUACION='" + quoteValue(situacion) + "'");
            } else {
                st.append(" ORDER BY ANYO,SERIE,NUMERO");
            }
            // The year, and after it the series, goes into the index values only as the next key
            // after the leading column. The series is added only when a year is given.
            if (anyo != null) {
                st.append(cliente == null && situacion == null ? " INDEX " : ",");
                st.append("ANYO=" + anyo);
                if (serie != null) {
                    st.append(",SERIE='" + quoteValue(serie) + "'");
                    // Here the year and series are both set but the quote is not a concrete one,
                    // so the number must be missing.
                    assert numero == null;
                }
            }
        }
        query = newQuery(st.toString());
        if (cliTipos != null) {
            query.set(1, cliTodos);
            query.set(2, cliTipos);
        }
        query.run();
    }

    /** Doubles single quotes so a value can be put inside an SQL string literal */
    private static String quoteValue(String value) {
        return value.replace("'", "''");
    }

    /**
     * Hook for subclasses to append more filter clauses to the header query.
     */
    protected void appendExtraFilters(StringBuilder st) {
    }

    /**
     * The three placeholders take the current header's key. NOMBRE and A.NOMBRE are both selected
     * so that fillLineRow can fall back to the line's own name.
     */
    private void buildLinesQuery() {
        StringBuilder st = new StringBuilder();
        st.append("SELECT ARTICULO,A.NOMBRE,NOMBRE,");
        st.append("UNIDADES,PRECIO,DESCUENTO");
        if (withNotes        ) st.append(",OBSERV");
        if (withInternalNotes) st.append(",OBSINT");
          st.append(" FROM PRESUPLIN,ARTICULOS A ");
          st.append(" WHERE ARTICULO=A.CODIGO");
          st.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA ");
          st.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
        lines = newQuery(st.toString());
    }

    /**
     * Joins each tracking entry to its operator contact, the contacts of type 'O'.
     */
    private void buildTrackingQuery() {
        StringBuilder st = new StringBuilder();
        st.append("SELECT FECHA,OPERARIO,C.NOMBREF");
        if (withNotes) st.append(",OBSERV");
          st.append(" FROM PRESUPSEGUI,CONTACTOS C");
          st.append(" WHERE 'O'=C.TIPO AND OPERARIO=C.CODIGO");
          st.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA ");
          st.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
        tracking = newQuery(st.toString());
    }

    /** Sets the notes column */
    private void setNotes(SQLQuery cu) {
        // Joins the public and internal notes into OBSERV when both are present. For example, "a"
        // and "b" give "a\n\nb", and "a\n" and "b" also give "a\n\nb".
        String observ = withNotes ? cu.getString("OBSERV") : null;
        String obsint = withInternalNotes ? cu.getString("OBSINT") : null;
        if (observ == null && obsint == null) return;

        StringBuilder st = new StringBuilder();
        if (observ != null) st.append(observ);
        if (obsint != null) {
            if (observ != null) {
                // One blank line separates the two notes, adding one more newline when the public
                // notes do not end with one.
                if (!observ.endsWith("\n")) st.append('\n');
                                             st.append('\n');
            }
            st.append(obsint);
        }
        // An empty public note with no internal note leaves OBSERV null.
        if (st.length() > 0) row.set("OBSERV", st.toString());
    }

    /** Fills the row with data from the current quote line */
    private void fillLineRow() {
        BigDecimal unidades = lines.getBigDecimal("UNIDADES");
        // The price is converted with the exchange rate of the current header before the line
        // amount is computed from it.
        BigDecimal precio = convertedAmount(lines, "PRECIO");
        BigDecimal dto = lines.getBigDecimal("DESCUENTO");
        BigDecimal importe = ArticlePricing.applyDiscountTotal(unidades, precio, dto);
        String articulo = lines.getString("ARTICULO");
        // When the line has no article, its own NOMBRE column is used instead of the article's
        // name.
        String alias = articulo == null ? "" : "A.";

        row.set("ARTICULO", articulo);
        row.set("NOMBRE"  , lines, alias + "NOMBRE");
        row.set("UNIDADES", unidades);
        row.set("PRECIO"  , precio);
        row.set("DESCUENTO",  dto);
        row.set("IMPORTE" , importe);
        setNotes(lines);

        // Advancing the cursor here is what lets nextRow move on to the next line or to the next
        // source.
        lines.next();
    }

    /** Fills the row with data from the current tracking line */
    private void fillTrackingRow() {
        row.set("FECHA"   , tracking);
        row.set("OPERARIO", tracking);
        row.set("NOMBRE"  , tracking, "C.NOMBREF");
        if (withNotes) row.set("OBSERV", tracking);
        tracking.next();
    }

    /** Fills the row with data from a particular quote header */
    private void fillHeaderRow() {
        Integer cliente = (Integer) query.get("CLIENTE");
        String nombre = query.getString("C.NOMBREF");
        String telefono = query.getString("C.TELEFONO1");
        String situacion = query.getString("SITUACION");
        if (cliente == null) {
            nombre = query.getString("NOMBREF");
            telefono = query.getString("TELEFONO");
        }
        // Maps situation codes 0 to 3 to labels. FECHAFIN comes from FECHAPRES for a presented
        // quote and from FECHAFIN for an accepted or cancelled one. A quote under study has no end
        // date, and an unknown code is shown followed by " ???".
        if (situacion.equals("0")) {
            row.set("SITUACION", "Estudio");
        } else if (situacion.equals("1")) {
            row.set("SITUACION", "Presentado");
            row.set("FECHAFIN", query, "FECHAPRES");
        } else if (situacion.equals("2")) {
            row.set("SITUACION", "Aceptado");
            row.set("FECHAFIN", query);
        } else if (situacion.equals("3")) {
            row.set("SITUACION", "Anulado");
            row.set("FECHAFIN", query);
        } else row.set("SITUACION", situacion + " ???");
        // The rate stays in effect for this header's lines until the next header replaces it.
        change = query.getBigDecimal("CAMBIO");
        Integer anyo = (Integer) query.get("ANYO");
        String serie = query.getString("SERIE");
        Integer numero = (Integer) query.get("NUMERO");
        row.set("ANYO"    , anyo);
        row.set("SERIE"   , serie);
        row.set("NUMERO"  , numero);
        row.set("CLIENTE" , cliente);
        row.set("NOMBRE"  , nombre);
        row.set("TELEFONO", telefono);
        row.set("FECHA"    , query);
        row.set("TOTALMOB" , convertedAmount(query, "TOTALMOB"));
        row.set("IMPORTE" , convertedAmount(query, "TOTAL"));
        setNotes(query);
        // The header cursor is advanced before the detail queries are re-run, so the later calls
        // drain this quote's details before reaching the next header.
        query.next();

        if (lines != null) {
            lines.set(1, anyo);
            lines.set(2, serie);
            lines.set(3, numero);
            lines.run();
        }
        if (tracking != null) {
            tracking.set(1, anyo);
            tracking.set(2, serie);
            tracking.set(3, numero);
            tracking.run();
        }
    }

    private BigDecimal convertedAmount(SQLQuery query, String column) {
        BigDecimal amount = query.getBigDecimal(column);
        // compareTo treats any scale of one, such as 1.00, as no conversion. Otherwise the amount
        // is multiplied, so 10 at a rate of 1.5 becomes 15.
        return Numbers.ONE.compareTo(change) == 0 ? amount : amount.multiply(change);
    }


    /**
     * Reads one row.
     *
     * @return  the row, or null when there are no more
     */
    @Override
    public SQLRow nextRow() {
        // The row object is shared by all three kinds of row, so it is cleared first to stop
        // columns from the previous row leaking into this one.
        row.setNulls();

        // The order of these checks makes all of a quote's lines come before its tracking entries,
        // and both come before the next header.
        if (lines != null && lines.hasNext()) {
            fillLineRow();
            return row;
        }
        if (tracking != null && tracking.hasNext()) {
            fillTrackingRow();
            return row;
        }
        if (query.hasNext()) {
            fillHeaderRow();
            return row;
        }
        return null;
    }


    @Override
    public void close() throws SQLException {
        // Setting each query to null after closing marks it as absent, which nextRow and
        // fillHeaderRow test for.
        closeResource((AutoCloseable) query );
        query = null;

        closeResource((AutoCloseable) lines);
        lines = null;

        closeResource((AutoCloseable) tracking);
        tracking = null;
    }
}
