/*
 * Maintains VENALBLIN lines and applies each line's effects: header TOTALBARAN and IMPRIMIR, the
 * client's PDTFACT balance, stock movements, linked order lines and the header's RIESGODISP.
 * insert, update and delete first run loadHeader, which caches clientId, exchangeRate, cashSale,
 * noBilling and printable, then hand over to CanonLines. addRow and updateRow apply effects after
 * their write, while updateRow and deleteRow reverse the old row's effects before theirs, so an
 * edit is a full reversal followed by a full reapplication. Callers may turn off ledger and risk
 * work through setLedgerEnabled and setRiskEnabled.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class DeliveryNoteLine extends RecordForm implements LineContext {
    private PreparedStatement headerStmt;
    private PreparedStatement lineUpdateStmt;
    private BalanceUpdater ledger;
    private CreditAvailability riskCalc;
    private StockMovementWriter stockMgr;
    private PurchaseOrderLine orderSender;
    /**
     * Built by initCalculator; insert, update, delete and the CANONES dispatch hand their work to
     * it.
     */
    private CanonLines lineLinks;

    /**
     * Argument list reused for every order-line dispatch; cleared and refilled by each
     * queueOrderLine call.
     */
    private XArray pendingCalls = new XArray();
    /**
     * Cached by the latest loadHeader call and read by the line effects and the LineContext
     * getters, so loadHeader must run before any of them.
     */
    private Integer clientId;
    private BigDecimal exchangeRate;
    private boolean cashSale;
    private boolean printable;
    private boolean noBilling;
    /**
     * When false, addPendingAmount does nothing.
     */
    private boolean ledgerEnabled = true;

    /**
     * Read only by hasCanons; a dispatched INSERT may set it from its third element, and the value
     * stays for later calls on this instance.
     */
    private boolean riskEnabled = true;

    @Override
    public void dispatch(XArray params) throws SQLException {
        // Stock tables are locked before every operation, whichever branch follows.
        prepareStock();
        // An INSERT whose second element is a map fills a fresh row from it and inserts it.
        if ("INSERT".equals(params.get(0)) && params.get(1) instanceof XMap) {
            assert params.size() == 2 || params.size() == 3;
            open();
            getCurrentRow().set((XMap) params.get(1));
            if (params.size() == 3)
                riskEnabled = ((Boolean) params.get(2)).booleanValue();
            insert();
        } else if ("CANONES".equals(params.get(0))) {
            open();
            assert params.size() == 2;
            XArray keys = (XArray) params.get(1);
            assert keys.size() == 3;
            SQLRow current = getCurrentRow();
            current.set("ANYO", keys.get(0));
            current.set("SERIE", keys.get(1));
            current.set("NUMERO", keys.get(2));
            loadHeader(current, false, true);
            lineLinks.load(this);
        } else {
            // Other operations make sure lineLinks exists before the base dispatch, since insert,
            // update and delete call it.
            initCalculator();
            super.dispatch(params);
        }
    }

    /**
     * Factory hook, so a subclass can supply another PurchaseOrderLine.
     */
    protected PurchaseOrderLine newOrderSender() {
        return new PurchaseOrderLine();
    }

    @Override
    protected void defineColumns(SQLRowType type) {
        // Adds TOTALBARAN, RIESGODISP and CANONES on top of the base columns; the first two match
        // the names this class sets on getHeader().
        super.defineColumns(type);
        type.add("TOTALBARAN", Types.DECIMAL);
        type.add("RIESGODISP", Types.DECIMAL);
        type.add("CANONES", Types.BIT);
    }

    @Override
    public void open() throws SQLException {
        // Passes the key columns twice, whereas lockAllLines opens the same key with true; both
        // make sure lineLinks exists.
        String keys = "ANYO,SERIE,NUMERO,LINEA";
        openTable("VENALBLIN", keys, keys);
        initCalculator();
    }

    public void lockAllLines() throws SQLException {
        openTable("VENALBLIN", "ANYO,SERIE,NUMERO,LINEA", true);
        initCalculator();
    }

    // Names the procedures that write note lines use for the steps of this form.
    void lockLines() throws SQLException { lockAllLines(); }
    SQLRow row() throws SQLException { return getCurrentRow(); }

    private void initCalculator() {
        if (lineLinks == null) {
            lineLinks = new CanonLines();
            lineLinks.attach((ConnectionBase) this);
        }
    }

    @Override
    public void insert() throws SQLException {
        // Loads the header with IMPRIMIR forced on and the invoiced check, then delegates to
        // lineLinks.
        loadHeader(getCurrentRow(), true, true);
        lineLinks.insert((LineContext) this);
    }

    @Override
    public void addRow() throws SQLException {
        // Discount defaults are set and checked before validation. A line with an ARTICULO must
        // have non-zero UNIDADES; after the write, descontarPendiente is true only for positive
        // units, so 5 gives true and -2 false.
        checkDiscounts();
        SQLRow current = getCurrentRow();
        Integer year = current.getInteger("ANYO");
        String series = current.getString("SERIE");
        Integer number = current.getInteger("NUMERO");
        BigDecimal units = current.getBigDecimal("UNIDADES");
        String type = current.getString("TIPOLIN");
        if (!current.isNull("ARTICULO")) {
            if (units.signum() == 0) {
                throw new SQLException("Cero unidades en el artículo " + current.get("ARTICULO") + ".");
            }
            assert !"V".equals(type);
        }
        assert "N".equals(type) || "V".equals(type) || "I".equals(type);
        super.insert();
        applyLineEffects(year, series, number, (Boolean) getInsertOption(), units.signum() > 0);
    }

    @Override
    public void update() throws SQLException {
        // Changes limited to ALMACEN, COMISION and COMISIONJ skip the invoiced check, so they stay
        // editable on an invoiced note; any other difference requires FACANYO to be empty.
        Set diffs = getCurrentRow().getDifferentColumns(getOtherRow());
        diffs.remove("ALMACEN");
        diffs.remove("COMISION");
        diffs.remove("COMISIONJ");
        loadHeader(getCurrentRow(), false, !diffs.isEmpty());
        lineLinks.update((LineContext) this);
    }

    @Override
    public void updateRow() throws SQLException {
        checkDiscounts();
        SQLRow current = getCurrentRow();
        Integer year = current.getInteger("ANYO");
        String series = current.getString("SERIE");
        Integer number = current.getInteger("NUMERO");
        String article = current.getString("ARTICULO");
        BigDecimal units = current.getBigDecimal("UNIDADES");
        String type = current.getString("TIPOLIN");
        if (article != null) {
            assert units.signum() != 0;
            assert !"V".equals(type);
        }
        assert "N".equals(type) || "V".equals(type) || "I".equals(type);
        // Old effects come off before the write and new ones go on after it: if the old line's
        // amount was 40 and the new one 60, TOTALBARAN goes -40 then +60.
        BigDecimal oldUnits = getOtherRow().getBigDecimal("UNIDADES");
        reverseLineEffects(year, series, number);
        super.update();
        // forceIMPRIMIR is true only for a line with no ARTICULO and zero units, otherwise null;
        // descontarPendiente is true only when units are positive and grew, so 4 to 6 gives true
        // and 6 to 4 false.
        applyLineEffects(year, series, number,
                article == null && units.signum() == 0 ? Boolean.valueOf(true) : null,
                units.signum() > 0 && units.subtract(oldUnits).signum() > 0);
    }

    @Override
    public void delete() throws SQLException {
        // Reads the key from the original row, with the invoiced check and without forcing
        // IMPRIMIR.
        loadHeader(getOtherRow(), false, true);
        lineLinks.delete(this);
    }

    @Override
    public void deleteRow() throws SQLException {
        SQLRow original = getOtherRow();
        Integer year = (Integer) original.get("ANYO");
        String series = original.getString("SERIE");
        Integer number = (Integer) original.get("NUMERO");
        // Effects are reversed from the original row before the row is removed.
        reverseLineEffects(year, series, number);
        super.delete();
    }

    private void checkDiscounts() throws SQLException {
        SQLRow current = getCurrentRow();
        // DTO1 gets DESCUENTO and DTO2/DTO3 get zero through setDefault, then DESCUENTO must equal
        // combineDiscounts of all three; compareTo lets 10 and 10.00 match, and a mismatch throws
        // an SQLException with no message.
        setDefault("DTO1", current.get("DESCUENTO"));
        setDefault("DTO2", Numbers.ZERO);
        setDefault("DTO3", Numbers.ZERO);
        BigDecimal totalDto = current.getBigDecimal("DESCUENTO");
        BigDecimal dto1 = current.getBigDecimal("DTO1");
        BigDecimal dto2 = current.getBigDecimal("DTO2");
        BigDecimal dto3 = current.getBigDecimal("DTO3");
        if (totalDto.compareTo(ArticlePricing.combineDiscounts(new BigDecimal[] { dto1, dto2, dto3 })) != 0) {
            throw new SQLException();
        }
    }

    /**
     * Reads the header joined to its VENSERIES row for S.CONTADO, throwing when the note is
     * missing or, with checkInvoiced, when FACANYO is filled. printable is true when forced or
     * when IMPRIMIR is set. An empty FECHA or CLIENTE on the row is filled from the header; a
     * filled one must already match.
     */
    private void loadHeader(SQLRow record, boolean forceIMPRIMIR, boolean checkInvoiced) throws SQLException {
        Integer anyo = record.getInteger("ANYO");
        String serie = record.getString("SERIE");
        Integer numero = record.getInteger("NUMERO");
        if (headerStmt == null) {
            headerStmt = prepareStatement2(
                    "SELECT EXCLUSIVE CLIENTE,FECHA,CAMBIO,TOTALBARAN,NOFACTURAR,FACANYO,IMPRIMIR,S.CONTADO FROM VENALBARANES,VENSERIES S WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO");
        }
        int idx = 1;
        headerStmt.setObject(idx++, anyo);
        headerStmt.setObject(idx++, serie);
        headerStmt.setObject(idx++, numero);
        ResultSet rs = headerStmt.executeQuery();
        if (!rs.next()) {
            throw new SQLException("El albarán " + anyo + "." + serie + "." + numero + " no existe.");
        }
        if (checkInvoiced && rs.getObject("FACANYO") != null) {
            throw new SQLException("En los albaranes facturados no se pueden modificar las líneas.");
        }
        clientId = (Integer) rs.getObject("CLIENTE");
        XDate fecha = (XDate) rs.getDate("FECHA");
        exchangeRate = rs.getBigDecimal("CAMBIO");
        cashSale = rs.getBoolean("S.CONTADO");
        noBilling = rs.getBoolean("NOFACTURAR");
        printable = forceIMPRIMIR || rs.getBoolean("IMPRIMIR");
        if (record.isNull("FECHA")) {
            record.set("FECHA", fecha);
        } else {
            assert fecha.equals(record.get("FECHA"));
        }
        if (record.isNull("CLIENTE")) {
            record.set("CLIENTE", clientId);
        } else {
            assert clientId.equals(record.get("CLIENTE"));
        }
        // The header total is copied into getHeader() so updateHeaderTotal can keep it in step.
        getHeader().set("TOTALBARAN", rs);
    }

    private void applyLineEffects(Integer year, String series, Integer number,
                                   Boolean forceIMPRIMIR, boolean descontarPendiente) throws SQLException {
        SQLRow current = getCurrentRow();
        Integer cliente = current.getInteger("CLIENTE");
        XDate fecha = current.getDate("FECHA");
        String articulo = current.getString("ARTICULO");
        String artserie = current.getString("ARTSERIE");
        Integer almacen = (Integer) current.get("ALMACEN");
        BigDecimal unidades = current.getBigDecimal("UNIDADES");
        Integer cajas = (Integer) current.get("CAJAS");
        BigDecimal precio = current.getBigDecimal("PRECIO");
        BigDecimal descuento = current.getBigDecimal("DESCUENTO");
        Integer pedanyo = (Integer) current.get("PEDANYO");
        String pedserie = current.getString("PEDSERIE");
        Integer pednumero = (Integer) current.get("PEDNUMERO");
        Integer pedlinea = (Integer) current.get("PEDLINEA");
        String tipo = (String) current.get("TIPOLIN");
        if (!"I".equals(tipo)) {
            BigDecimal amount = ArticlePricing.applyDiscountTotal(unidades, precio, descuento);
            addPendingAmount(cliente, amount);
            updateHeaderTotal(year, series, number, amount);
        }
        if (articulo != null) {
            updateStock("VENTAS", articulo, artserie, true, almacen, fecha, unidades, cajas, descontarPendiente);
        }
        queueOrderLine(pedanyo, pedserie, pednumero, pedlinea, articulo, unidades, forceIMPRIMIR);
        updateRisk();
    }

    /**
     * Mirrors applyLineEffects from the original row, with amount, units and boxes negated, signo
     * false and no pending deduction; a null CAJAS stays null and no forceIMPRIMIR goes to the
     * order line.
     */
    private void reverseLineEffects(Integer year, String series, Integer number) throws SQLException {
        SQLRow original = getOtherRow();
        Integer cliente = original.getInteger("CLIENTE");
        XDate fecha = original.getDate("FECHA");
        String articulo = original.getString("ARTICULO");
        String artserie = original.getString("ARTSERIE");
        Integer almacen = (Integer) original.get("ALMACEN");
        BigDecimal unidades = original.getBigDecimal("UNIDADES");
        Integer cajas = (Integer) original.get("CAJAS");
        BigDecimal precio = original.getBigDecimal("PRECIO");
        BigDecimal descuento = original.getBigDecimal("DESCUENTO");
        Integer pedanyo = (Integer) original.get("PEDANYO");
        String pedserie = original.getString("PEDSERIE");
        Integer pednumero = (Integer) original.get("PEDNUMERO");
        Integer pedlinea = (Integer) original.get("PEDLINEA");
        String tipo = (String) original.get("TIPOLIN");
        if (!"I".equals(tipo)) {
            BigDecimal amount = ArticlePricing.applyDiscountTotal(unidades, precio, descuento).negate();
            addPendingAmount(cliente, amount);
            updateHeaderTotal(year, series, number, amount);
        }
        if (articulo != null) {
            updateStock("VENTAS", articulo, artserie, false, almacen, fecha,
                    unidades.negate(), cajas == null ? null : Integer.valueOf(-cajas.intValue()), false);
        }
        queueOrderLine(pedanyo, pedserie, pednumero, pedlinea, articulo, unidades.negate(), null);
        updateRisk();
    }

    public void addPendingAmount(Integer cliente, BigDecimal amount) throws SQLException {
        // Skipped when the ledger is off or the loaded header had NOFACTURAR.
        if (!ledgerEnabled || noBilling) {
            return;
        }
        if (ledger == null) {
            ledger = new BalanceUpdater();
            ledger.copyFrom(this);
        }
        ledger.applyAmount("C", cliente, "PDTFACT", amount);
    }

    /**
     * Adds the amount to TOTALBARAN in SQL and sets IMPRIMIR from printable; zero updated rows
     * throws. The cached total follows, so 100 plus -25 gives 75.
     */
    private void updateHeaderTotal(Integer year, String series, Integer number, BigDecimal amount) throws SQLException {
        if (lineUpdateStmt == null) {
            lineUpdateStmt = prepareStatement2(
                    "UPDATE VENALBARANES SET TOTALBARAN=TOTALBARAN+?,IMPRIMIR=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int idx = 1;
        lineUpdateStmt.setObject(idx++, amount);
        lineUpdateStmt.setObject(idx++, Boolean.valueOf(printable));
        lineUpdateStmt.setObject(idx++, year);
        lineUpdateStmt.setObject(idx++, series);
        lineUpdateStmt.setObject(idx++, number);
        if (lineUpdateStmt.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar el albarán");
        }
        SQLRow header = getHeader();
        header.set("TOTALBARAN", header.getBigDecimal("TOTALBARAN").add(amount));
    }

    /**
     * Needs all four order key parts; the call carries IUPDATE, VENPEDLIN, the key, article and
     * units, plus forceIMPRIMIR only when non-null, giving eight or nine elements.
     */
    private void queueOrderLine(Integer year, String series, Integer number, Integer line,
                                 String articulo, BigDecimal unidades, Boolean forceIMPRIMIR) throws SQLException {
        if (year == null || series == null || number == null || line == null) {
            return;
        }
        if (orderSender == null) {
            orderSender = newOrderSender();
            orderSender.attach(this);
        }
        pendingCalls.clear();
        pendingCalls.add("IUPDATE");
        pendingCalls.add("VENPEDLIN");
        pendingCalls.add(year);
        pendingCalls.add(series);
        pendingCalls.add(number);
        pendingCalls.add(line);
        pendingCalls.add(articulo);
        pendingCalls.add(unidades);
        if (forceIMPRIMIR != null) {
            pendingCalls.add(forceIMPRIMIR);
        }
        orderSender.dispatch(pendingCalls);
    }

    /**
     * Uses the clientId cached from the header, not the line's own CLIENTE.
     */
    private void updateRisk() throws SQLException {
        if (riskCalc == null) {
            riskCalc = new CreditAvailability();
            riskCalc.copyFrom(this);
        }
        getHeader().set("RIESGODISP", riskCalc.availableCredit("C", clientId));
    }

    /**
     * dispatch calls this before every operation, locking the stock writer's tables.
     */
    protected void prepareStock() throws SQLException {
        if (stockMgr == null) {
            stockMgr = new StockMovementWriter();
            stockMgr.copyFrom(this);
        }
        stockMgr.lockTables();
    }

    protected void updateStock(String table, String articulo, String artserie, boolean signo,
                                Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas,
                                boolean descontarPendiente) throws SQLException {
        if (stockMgr == null) {
            stockMgr = new StockMovementWriter();
            stockMgr.copyFrom(this);
        }
        stockMgr.registerMovement(table, articulo, artserie, signo, almacen, fecha, unidades, cajas, descontarPendiente);
    }

    @Override
    public String getTransactionType() {
        return "C";
    }

    @Override
    public Integer getTariffId() {
        return clientId;
    }

    @Override
    public BigDecimal getBaseAmount() {
        return exchangeRate;
    }

    public void setLedgerEnabled(boolean enabled) {
        this.ledgerEnabled = enabled;
    }

    public void setRiskEnabled(boolean enabled) {
        this.riskEnabled = enabled;
    }

    /**
     * True only when risk work is on and the series' CONTADO flag is off; with riskEnabled false
     * it is false for any series.
     */
    @Override
    public boolean hasCanons() {
        return riskEnabled && !cashSale;
    }

    @Override
    public void close() throws SQLException {
        // The base form closes first; each cached statement and helper is then released and nulled
        // so it is rebuilt on next use.
        super.close();
        closeResource(headerStmt);
        headerStmt = null;
        closeResource(lineUpdateStmt);
        lineUpdateStmt = null;
        closeResource(orderSender);
        orderSender = null;
        closeResource(ledger);
        ledger = null;
        closeResource(riskCalc);
        riskCalc = null;
        closeResource(stockMgr);
        stockMgr = null;
        closeResource(lineLinks);
        lineLinks = null;
    }
}
