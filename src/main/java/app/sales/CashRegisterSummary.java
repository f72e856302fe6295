/*
 * Builds a single summary row for one cash register on one day, identified by warehouse, register
 * number and date. The row holds the opening change, cash and card collections, cash payments, the
 * counts, totals and number ranges of tickets and invoices, the counts and totals of notes and
 * delivery notes, and flags for linked collections and cash movements. compute zeroes the
 * accumulators and then runs each load step in turn, all adding into the shared row. The cash-box
 * lookup runs first and aborts everything if the register was not used that day. nextRow hands the
 * row out once per compute, and statements are prepared lazily and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class CashRegisterSummary extends TypedConnection {

    /**
     * Column layout of the result row: decimals accumulate amounts, integers hold counts and
     * number ranges, and bits hold the two presence flags.
     */
    private final static SQLRowType ROW_TYPE;

    static {
        ROW_TYPE = new SQLRowType();
        ROW_TYPE.add("CAMBIOINI", Types.DECIMAL);
        ROW_TYPE.add("COBROSEFECTIVO", Types.DECIMAL);
        ROW_TYPE.add("COBROSTARJETA", Types.DECIMAL);
        ROW_TYPE.add("PAGOSEFECTIVO", Types.DECIMAL);
        ROW_TYPE.add("TICKETNUM", Types.INTEGER);
        ROW_TYPE.add("TICKETINI", Types.INTEGER);
        ROW_TYPE.add("TICKETFIN", Types.INTEGER);
        ROW_TYPE.add("TICKETTOT", Types.DECIMAL);
        ROW_TYPE.add("FACTURANUM", Types.INTEGER);
        ROW_TYPE.add("FACTURAINI", Types.INTEGER);
        ROW_TYPE.add("FACTURAFIN", Types.INTEGER);
        ROW_TYPE.add("FACTURATOT", Types.DECIMAL);
        ROW_TYPE.add("NOTANUM", Types.INTEGER);
        ROW_TYPE.add("NOTATOT", Types.DECIMAL);
        ROW_TYPE.add("ALBNUM", Types.INTEGER);
        ROW_TYPE.add("ALBTOT", Types.DECIMAL);
        ROW_TYPE.add("CAJASCPV", Types.BIT);
        ROW_TYPE.add("CAJASCOB", Types.BIT);
    }

    private PreparedStatement cashBoxQuery;
    private PreparedStatement ticketsQuery;
    private PreparedStatement albaranesQuery;
    private PreparedStatement cobrosQuery;
    private PreparedStatement cpvQuery;
    /**
     * Set only after every load step has succeeded, so an exception partway through leaves nextRow
     * returning null.
     */
    private boolean loaded;
    /**
     * The same row object is reused by every compute, so setDefaults must run before any load step
     * adds to it.
     */
    private final SQLRow row = newRowOf(ROW_TYPE);

    @Override
    public void run(XArray keys) throws SQLException {
        // The keys must be exactly warehouse, register number and date, in that order; a different
        // type makes the casts fail.
        Iterator iterator = keys.iterator();
        Integer almacen = (Integer) iterator.next();
        Integer numero = (Integer) iterator.next();
        XDate fecha = XDate.get(iterator.next());
        assert !iterator.hasNext();
        compute(almacen, numero, fecha);
    }

    public void compute(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        // Cleared first, so a compute that throws never leaves the previous result available.
        loaded = false;
        setDefaults();
        loadCashBox(almacen, numero, fecha);
        loadTickets(almacen, numero, fecha);
        loadAlbaranes(almacen, numero, fecha);
        loadCobros(almacen, numero, fecha);
        loadCpv(almacen, numero, fecha);
        loaded = true;
    }

    /**
     * CAMBIOINI and the two flags are not reset here because loadCashBox, loadCobros and loadCpv
     * always overwrite them or throw. The ranges start as null so that the first number seen
     * becomes both the minimum and the maximum.
     */
    private void setDefaults() {
        row.set("COBROSEFECTIVO", Numbers.ZERO);
        row.set("COBROSTARJETA", Numbers.ZERO);
        row.set("PAGOSEFECTIVO", Numbers.ZERO);
        row.set("TICKETNUM", 0);
        row.setNull("TICKETINI");
        row.setNull("TICKETFIN");
        row.set("TICKETTOT", Numbers.ZERO);
        row.set("FACTURANUM", 0);
        row.setNull("FACTURAINI");
        row.setNull("FACTURAFIN");
        row.set("FACTURATOT", Numbers.ZERO);
        row.set("NOTANUM", 0);
        row.set("NOTATOT", Numbers.ZERO);
        row.set("ALBNUM", 0);
        row.set("ALBTOT", Numbers.ZERO);
    }

    private void loadCashBox(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        if (cashBoxQuery == null) {
            final String sql = "SELECT CAMBIOINI FROM CAJASPVH "
                    + "WHERE ALMACEN=? AND NUMERO=? AND FECHA=?";
            cashBoxQuery = prepareStatement2(sql);
        }
        int field = 1;
        cashBoxQuery.setObject(field++, almacen);
        cashBoxQuery.setObject(field++, numero);
        cashBoxQuery.setObject(field++, fecha);
        ResultSet resultSet = cashBoxQuery.executeQuery();
        // No CAJASPVH row for this register and date means it was not used, and the whole summary
        // fails.
        if (!resultSet.next()) {
            throw new SQLException("Caja no utilizada.");
        }
        row.set("CAMBIOINI", resultSet.getBigDecimal("CAMBIOINI"));
    }

    private void loadTickets(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        if (ticketsQuery == null) {
            final String sql
                    = "SELECT TIPO,NUMERO,TOTAL,ENTREGADO,BANTARJETA "
                    + "FROM TICKETS ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO "
                    + "INDEX FECHA=?,ALMACEN=?,CAJA=?";
            ticketsQuery = prepareStatement2(sql);
        }
        int field = 1;
        // Parameters follow the INDEX clause, which puts the date first, unlike the other queries;
        // the register number is bound to CAJA.
        ticketsQuery.setObject(field++, fecha);
        ticketsQuery.setObject(field++, almacen);
        ticketsQuery.setObject(field++, numero);
        ResultSet resultSet = ticketsQuery.executeQuery();
        while (resultSet.next()) {
            String tipo = resultSet.getString("TIPO");
            // Type A rows are skipped entirely: they are neither counted nor added to the
            // collections.
            if ("A".equals(tipo)) {
                continue;
            }
            Integer num = (Integer) resultSet.getObject("NUMERO");
            BigDecimal total = resultSet.getBigDecimal("TOTAL");
            // Notes (N) are counted and totalled below but add nothing to the cash or card
            // collections.
            if (!"N".equals(tipo)) {
                BigDecimal entregado = resultSet.getBigDecimal("ENTREGADO");
                Object bantarjeta = resultSet.getObject("BANTARJETA");
                // Payment split: with no card bank the whole total is cash; with a card and
                // nothing or zero handed over, the whole total is card; otherwise the handed-over
                // part is cash and the rest is card. Example: total 50 and 20 handed over with a
                // card give cash 20 and card 30.
                if (bantarjeta == null) {
                    addAmount("COBROSEFECTIVO", total);
                } else if (entregado == null || entregado.signum() == 0) {
                    addAmount("COBROSTARJETA", total);
                } else {
                    addAmount("COBROSEFECTIVO", entregado);
                    addAmount("COBROSTARJETA", total.subtract(entregado));
                }
            }
            // Tickets (T) and invoices (F) each track a count, their lowest and highest number,
            // and a total.
            if ("T".equals(tipo)) {
                increment("TICKETNUM");
                setMinValue("TICKETINI", num);
                setMaxValue("TICKETFIN", num);
                addAmount("TICKETTOT", total);
            } else if ("F".equals(tipo)) {
                increment("FACTURANUM");
                setMinValue("FACTURAINI", num);
                setMaxValue("FACTURAFIN", num);
                addAmount("FACTURATOT", total);
            } else {
                // Because A rows were skipped earlier, any type other than T or F that reaches
                // this branch is expected to be N.
                assert "N".equals(tipo);
                increment("NOTANUM");
                addAmount("NOTATOT", total);
            }
        }
    }

    private void loadAlbaranes(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        if (albaranesQuery == null) {
            final String sql
                    = "SELECT A.TOTALBARAN FROM CAJASALB,VENALBARANES A "
                    + "WHERE ALBANYO=A.ANYO AND ALBSERIE=A.SERIE "
                    + "AND ALBNUMERO=A.NUMERO "
                    + "ORDER BY ALMACEN,NUMERO,FECHA "
                    + "INDEX ALMACEN=?,NUMERO=?,FECHA=?";
            albaranesQuery = prepareStatement2(sql);
        }
        int field = 1;
        albaranesQuery.setObject(field++, almacen);
        albaranesQuery.setObject(field++, numero);
        albaranesQuery.setObject(field++, fecha);
        ResultSet resultSet = albaranesQuery.executeQuery();
        // Each delivery note linked to the register counts once and adds its total.
        while (resultSet.next()) {
            increment("ALBNUM");
            addAmount("ALBTOT", resultSet.getBigDecimal("A.TOTALBARAN"));
        }
    }

    private void loadCobros(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        if (cobrosQuery == null) {
            final String sql
                    = "SELECT BANTARJETA,C.IMPORTE FROM CAJASCOB,COBROS C "
                    + "WHERE COBRO=C.CODIGO ORDER BY ALMACEN,NUMERO,FECHA "
                    + "INDEX ALMACEN=?,NUMERO=?,FECHA=?";
            cobrosQuery = prepareStatement2(sql);
        }
        int field = 1;
        cobrosQuery.setObject(field++, almacen);
        cobrosQuery.setObject(field++, numero);
        cobrosQuery.setObject(field++, fecha);
        ResultSet resultSet = cobrosQuery.executeQuery();
        // The flag starts false and becomes true as soon as one linked collection row is found.
        row.set("CAJASCOB", false);
        while (resultSet.next()) {
            row.set("CAJASCOB", true);
            BigDecimal importe = resultSet.getBigDecimal("C.IMPORTE");
            Object bantarjeta = resultSet.getObject("BANTARJETA");
            // A collection with no card bank is counted as cash, and any other is counted as card.
            if (bantarjeta == null) {
                addAmount("COBROSEFECTIVO", importe);
            } else {
                addAmount("COBROSTARJETA", importe);
            }
        }
    }

    private void loadCpv(Integer almacen, Integer numero, XDate fecha)
            throws SQLException {
        if (cpvQuery == null) {
            final String sql
                    = "SELECT TIPO,IMPORTE FROM CAJASCPV "
                    + "ORDER BY ALMACEN,NUMERO,FECHA "
                    + "INDEX ALMACEN=?,NUMERO=?,FECHA=?";
            cpvQuery = prepareStatement2(sql);
        }
        int field = 1;
        cpvQuery.setObject(field++, almacen);
        cpvQuery.setObject(field++, numero);
        cpvQuery.setObject(field++, fecha);
        ResultSet resultSet = cpvQuery.executeQuery();
        row.set("CAJASCPV", false);
        while (resultSet.next()) {
            row.set("CAJASCPV", true);
            String tipo = resultSet.getString("TIPO");
            BigDecimal importe = resultSet.getBigDecimal("IMPORTE");
            // C movements add to the cash collections and P movements to the cash payments; any
            // other type fails.
            if ("C".equals(tipo)) {
                addAmount("COBROSEFECTIVO", importe);
            } else if ("P".equals(tipo)) {
                addAmount("PAGOSEFECTIVO", importe);
            } else {
                throw new AssertionError();
            }
        }
    }

    /**
     * This assumes the current value is not null, which holds because setDefaults zeroes every
     * amount added this way and CAMBIOINI is never added to.
     */
    private void addAmount(String name, BigDecimal value) {
        row.set(name, row.getBigDecimal(name).add(value));
    }

    private void setMinValue(String name, Integer newValue) {
        // A null value means no number has been seen yet. Example: numbers 5, 3 and 8 leave the
        // start at 3, and setMaxValue leaves the end at 8.
        if (row.isNull(name) || row.getInt(name) > newValue) {
            row.set(name, newValue);
        }
    }

    private void setMaxValue(String name, Integer newValue) {
        if (row.isNull(name) || row.getInt(name) < newValue) {
            row.set(name, newValue);
        }
    }

    private void increment(String name) {
        row.set(name, row.getInt(name) + 1);
    }

    @Override
    public SQLRow nextRow() {
        // The flag is cleared on the first call, so the next call returns null, which limits each
        // compute to a single row.
        boolean canReturn = loaded;
        loaded = false;
        return canReturn ? row : null;
    }

    @Override
    public void close() throws SQLException {
        closeResource(cashBoxQuery);
        cashBoxQuery = null;
        closeResource(ticketsQuery);
        ticketsQuery = null;
        closeResource(albaranesQuery);
        albaranesQuery = null;
        closeResource(cobrosQuery);
        cobrosQuery = null;
        closeResource(cpvQuery);
        cpvQuery = null;
    }

}
