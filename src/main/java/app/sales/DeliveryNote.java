/*
 * Maintains VENALBARANES note headers and keeps dependent data in step on each insert, update and
 * delete: the client's PDTFACT balance through BalanceUpdater, the VENALBATPRN print rows built
 * from the ATRANSPORTES record, and the VENALBLIN lines through a DeliveryNoteLine editor. update
 * and delete compare the current row with getOtherRow(), the values held before the change, so the
 * balance is moved by taking off the old total and adding the new one. A DUPLICAR dispatch copies
 * a note and its lines to a new key, optionally negating amounts. Statements and helpers are built
 * lazily on first use and are released and nulled in close().
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class DeliveryNote extends RecordForm {
    /**
     * Shared by getCurrency and checkClientNotBlocked; each call rebinds the client code and
     * re-executes it.
     */
    private PreparedStatement customerStmt;
    private PreparedStatement lineStmt;
    /**
     * Used only by checkNotExists, where its update count serves as the existence probe for a
     * target key.
     */
    private PreparedStatement headerUpdateStmt;
    private PreparedStatement transportStmt;
    private PreparedStatement printLineStmt;
    private PreparedStatement printLineDeleteStmt;

    /**
     * Built on first use by openLineEditor and reused by reassignLines, refreshLines and
     * duplicate; each use reopens its table and switches off its risk and ledger work.
     */
    private DeliveryNoteLine lineEditor;
    private BlobFileTable lineQuery;
    /**
     * Shared by nextNumber and registerNumbering, so whichever runs first creates it.
     */
    private NumberSequencer numbering;
    private BalanceUpdater pendingLedger;

    @Override
    public void dispatch(XArray params) throws SQLException {
        // The first element names the operation; only DUPLICAR is handled here, with the second
        // element holding the seven values duplicate reads in order, and every other name goes to
        // the base form.
        String method = (String) params.get(0);
        if (method.equals("DUPLICAR")) {
            assert params.size() == 2;
            duplicate((XArray) params.get(1));
        } else {
            super.dispatch(params);
        }
    }

    @Override
    public void open() throws SQLException {
        openTable("VENALBARANES", "ANYO,SERIE,NUMERO", true);
    }

    // Names the procedures that edit a note's header use for the steps of this form.
    void lockHeader() throws SQLException { open(); }
    SQLRow row() throws SQLException { return getCurrentRow(); }
    SQLRow headerRow() throws SQLException { return getCurrentRow(); }
    void insertHeader() throws SQLException { insert(); }
    void updateHeader() throws SQLException { update(); }

    @Override
    public void insert() throws SQLException {
        // Both checks run before super.insert(), so if validateYear or the BLOQUEADO check throws,
        // no header row is written.
        SQLRow current = getCurrentRow();
        registerNumbering(current);
        checkClientNotBlocked(current.getInteger("CLIENTE"));
        super.insert();

        Integer transportId = (Integer) current.get("ATRANSPORTE");
        // Print rows are written only when a transport is set and BULTOS is non-zero; ATRANSPORTE
        // 7 with BULTOS 0 leaves VENALBATPRN untouched.
        if (transportId != null && current.getInt("BULTOS") != 0) {
            Integer year = (Integer) current.get("ANYO");
            String series = current.getString("SERIE");
            Integer number = (Integer) current.get("NUMERO");
            insertPrintLines(year, series, number, transportId);
        }
    }

    @Override
    public void update() throws SQLException {
        // super.update() runs first; when current equals original nothing further happens, so
        // saving an unchanged note leaves balances, lines and print rows alone.
        super.update();
        SQLRow current = getCurrentRow();
        SQLRow original = getOtherRow();
        if (current.equals(original)) {
            return;
        }

        // updatePending negates the original row's total and applies the current one as is, so a
        // total going from 100 to 120 for the same client nets +20 on PDTFACT, while a client
        // change gives -100 to the old client and +120 to the new one.
        updatePending(original);
        updatePending(current);

        Integer year = current.getInteger("ANYO");
        String series = current.getString("SERIE");
        Integer number = current.getInteger("NUMERO");

        Integer newClient = current.getInteger("CLIENTE");
        // equals is called on the original CLIENTE and FECHA, so both must be non-null in the
        // original row.
        boolean clientChanged = !original.get("CLIENTE").equals(newClient);
        boolean fechaChanged = !original.get("FECHA").equals(current.get("FECHA"));
        // Lines carry their own CLIENTE and FECHA, so a change to either re-validates the year
        // against the date and rewrites the lines through reassignLines.
        if (clientChanged || fechaChanged) {
            if (clientChanged) {
                checkClientNotBlocked(newClient);
            }
            registerNumbering(current);
            reassignLines(year, series, number);
        }

        Integer transportId = (Integer) current.get("ATRANSPORTE");
        Integer bultos = (Integer) current.get("BULTOS");
        BigDecimal peso = current.getBigDecimal("PESO");
        String volumen = current.getString("VOLUMEN");
        // A change in any of transport, BULTOS, PESO or VOLUMEN rebuilds the print rows: old ones
        // are deleted and a new one is written only under the same rule insert uses.
        if (!sameValue(transportId, original.get("ATRANSPORTE"))
                || !sameValue(bultos, original.get("BULTOS"))
                || !sameValue(peso, original.get("PESO"))
                || !sameValue((Object) volumen, original.get("VOLUMEN"))) {
            deletePrintLines(year, series, number);
            // bultos.intValue() runs once transportId is non-null, so BULTOS must be non-null
            // whenever a transport is set.
            if (transportId != null && bultos.intValue() != 0) {
                insertPrintLines(year, series, number, transportId);
            }
        }
    }

    @Override
    public void delete() throws SQLException {
        SQLRow original = getOtherRow();
        Integer year = original.getInteger("ANYO");
        String series = original.getString("SERIE");
        Integer number = original.getInteger("NUMERO");

        // DeliveryNoteLine.delete reloads the header through loadHeader, which throws when the
        // note does not exist, so the lines are removed before super.delete(); the file list is
        // also captured while the note still exists.
        refreshLines(year, series, number);
        List lines = queryLines(year, series, number);

        super.delete();
        updatePending(original);
        // Files go last, after the header delete and the balance change have both succeeded.
        lineQuery.deleteFiles(lines);
    }

    /**
     * Lazily builds the BlobFileTable and returns what removeMatching yields for this table, its
     * key columns and the given key; delete passes that list to deleteFiles.
     */
    private List queryLines(Integer year, String series, Integer number) throws SQLException {
        if (lineQuery == null) {
            lineQuery = new BlobFileTable();
            lineQuery.attach(this);
        }
        return lineQuery.removeMatching(getTableName(), getKeyColumns(), new Object[] { year, series, number });
    }

    /**
     * Expects transportId to name an existing ATRANSPORTES row, since columns are read right after
     * next(). A row is written only when FORATBUL or FORATORD is non-null, and IMPBUL and IMPORD
     * record which: FORATBUL set and FORATORD null gives IMPBUL true and IMPORD false.
     */
    private void insertPrintLines(Integer year, String series, Integer number, Integer transportId) throws SQLException {
        if (transportStmt == null) {
            transportStmt = prepareStatement2(
                    "SELECT FORATBUL,FORATORD FROM ATRANSPORTES WHERE CODIGO=?");
        }
        transportStmt.setObject(1, transportId);
        ResultSet rs = transportStmt.executeQuery();
        rs.next();
        boolean printBulto = rs.getObject("FORATBUL") != null;
        boolean printOrder = rs.getObject("FORATORD") != null;
        if (printBulto || printOrder) {
            if (printLineStmt == null) {
                printLineStmt = prepareStatement2(
                        "INSERT INTO VENALBATPRN (ANYO,SERIE,NUMERO,ATRANSPORTE,IMPBUL,IMPORD) VALUES (?,?,?,?,?,?)");
            }
            int idx = 1;
            printLineStmt.setObject(idx++, year);
            printLineStmt.setObject(idx++, series);
            printLineStmt.setObject(idx++, number);
            printLineStmt.setObject(idx++, transportId);
            printLineStmt.setObject(idx++, Boolean.valueOf(printBulto));
            printLineStmt.setObject(idx++, Boolean.valueOf(printOrder));
            printLineStmt.executeUpdate();
        }
    }

    /**
     * Removes every print row of the key, whatever transport it was written for.
     */
    private void deletePrintLines(Integer year, String series, Integer number) throws SQLException {
        if (printLineDeleteStmt == null) {
            printLineDeleteStmt = prepareStatement2(
                    "DELETE FROM VENALBATPRN WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int idx = 1;
        printLineDeleteStmt.setObject(idx++, year);
        printLineDeleteStmt.setObject(idx++, series);
        printLineDeleteStmt.setObject(idx++, number);
        printLineDeleteStmt.executeUpdate();
    }

    /**
     * Runs only from update after a CLIENTE or FECHA change. A client change is refused when the
     * two clients' MONEDA differ or when the original row has FACANYO set; then each line is
     * fetched by full key, given the new CLIENTE and FECHA, and updated through the line editor.
     */
    private void reassignLines(Integer year, String series, Integer number) throws SQLException {
        boolean clienteChanged;
        Integer newClient = getCurrentRow().getInteger("CLIENTE");
        Integer oldClient = getOtherRow().getInteger("CLIENTE");
        XDate newFecha = getCurrentRow().getDate("FECHA");

        clienteChanged = !newClient.equals(oldClient);
        if (clienteChanged) {
            if (!getCurrency(newClient).equals(getCurrency(oldClient))) {
                throw new SQLException("No se puede cambiar el cliente porque el anterior no tiene la misma moneda");
            }
            if (getOtherRow().get("FACANYO") != null) {
                throw new SQLException("No se puede cambiar el cliente porque el albarán está facturado");
            }
        }

        openLineEditor();
        ResultSet rs = selectLines(year, series, number);
        while (rs.next()) {
            lineEditor.fetch(year, series, number, rs.getObject("LINEA"));
            SQLRow currentRow = lineEditor.getCurrentRow();
            currentRow.set("CLIENTE", newClient);
            currentRow.set("FECHA", newFecha);
            lineEditor.update();
        }
    }

    /**
     * Shared by reassignLines, refreshLines and duplicate. Because the statement is cached,
     * re-executing it closes any result set an earlier call returned, as JDBC requires, so callers
     * must not nest these loops.
     */
    private ResultSet selectLines(Integer year, String series, Integer number) throws SQLException {
        if (lineStmt == null) {
            lineStmt = prepareStatement2(
                    "SELECT EXCLUSIVE * FROM VENALBLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        int idx = 1;
        lineStmt.setObject(idx++, year);
        lineStmt.setObject(idx++, series);
        lineStmt.setObject(idx++, number);
        return lineStmt.executeQuery();
    }

    /**
     * Reads MONEDA from the shared client query.
     */
    private Integer getCurrency(Integer clientId) throws SQLException {
        ResultSet rs = queryClient(clientId);
        return (Integer) rs.getObject("MONEDA");
    }

    /**
     * Throws with the client code in the message when BLOQUEADO is true.
     */
    private void checkClientNotBlocked(Integer clientId) throws SQLException {
        ResultSet rs = queryClient(clientId);
        if (rs.getBoolean("BLOQUEADO")) {
            throw new SQLException("El cliente " + clientId + " está bloqueado.");
        }
    }

    /**
     * Moves the cursor to the first row before returning, so callers read columns at once; since
     * the statement is shared, the next call closes the result set this one returned.
     */
    private ResultSet queryClient(Integer clientId) throws SQLException {
        if (customerStmt == null) {
            customerStmt = prepareStatement2("SELECT MONEDA,BLOQUEADO FROM CLIENTES WHERE CODIGO=?");
        }
        customerStmt.setObject(1, clientId);
        ResultSet rs = customerStmt.executeQuery();
        rs.next();
        return rs;
    }

    /**
     * Deletes every line of the note: each result row is copied into the editor's original row and
     * the editor's delete runs on it, with its ledger and risk work switched off by
     * openLineEditor.
     */
    private void refreshLines(Integer year, String series, Integer number) throws SQLException {
        openLineEditor();
        SQLRow otherRow = lineEditor.getOtherRow();
        ResultSet rs = selectLines(year, series, number);
        while (rs.next()) {
            otherRow.set(rs);
            lineEditor.delete();
        }
    }

    /**
     * Values arrive in fixed order: source year, series and number, then target series, date and
     * number, then the negate flag.
     */
    private void duplicate(XArray params) throws SQLException {
        Iterator it = params.iterator();
        Integer year = (Integer) it.next();
        String series = (String) it.next();
        Integer number = (Integer) it.next();
        String newSeries = (String) it.next();
        XDate newFecha = XDate.get(it.next());
        Integer newNumber = (Integer) it.next();
        boolean negate = ((Boolean) it.next()).booleanValue();
        assert !it.hasNext();

        // Loads the source header into the current row, which is then rewritten in place as the
        // new note.
        open();
        fetch(new Object[] { year, series, number });

        // The target year is derived from the target date; a null target number skips the
        // existence check.
        Integer newYear = nextNumber(newFecha);
        checkNotExists(newYear, newSeries, newNumber);

        SQLRow current = getCurrentRow();
        current.set("ANYO", newYear);
        current.set("SERIE", newSeries);
        current.set("NUMERO", newNumber);
        current.set("FECHA", newFecha);
        // The invoice link and FECHAPACK/TEXTOPACK are cleared; with FACANYO null, updatePending
        // counts the copy as pending.
        current.setNull("FACANYO");
        current.setNull("FACSERIE");
        current.setNull("FACNUMERO");
        current.setNull("FECHAPACK");
        current.setNull("TEXTOPACK");

        // The copied total, negated on request, is added to PDTFACT once here; for a source total
        // of 50 with negate set, PDTFACT moves by -50. TOTALBARAN is zeroed before insert, and the
        // line editor runs with its ledger off, so line inserts add nothing to PDTFACT through
        // addPendingAmount.
        if (negate) {
            current.set("TOTALBARAN", current.getBigDecimal("TOTALBARAN").negate());
        }
        updatePending(current);
        current.set("TOTALBARAN", Numbers.ZERO);
        insert();
        // The copied lines use the number the row holds after insert.
        Integer insertedNumber = current.getInteger("NUMERO");

        // Line inserts look the header up in VENALBARANES through loadHeader and throw when it is
        // absent, so the header is flushed first.
        flush();

        openLineEditor();
        SQLRow row = lineEditor.getCurrentRow();
        ResultSet lineRs = selectLines(year, series, number);
        // Each source line is copied whole, moved to the new key and date, cut loose from its PED
        // order fields, and has UNIDADES negated on request, so 3 units become -3.
        while (lineRs.next()) {
            row.set(lineRs);
            row.set("ANYO", newYear);
            row.set("SERIE", newSeries);
            row.set("NUMERO", insertedNumber);
            row.set("FECHA", newFecha);
            row.setNull("PEDANYO");
            row.setNull("PEDSERIE");
            row.setNull("PEDNUMERO");
            row.setNull("PEDLINEA");
            if (negate) {
                row.set("UNIDADES", row.getBigDecimal("UNIDADES").negate());
            }
            lineEditor.insert();
        }
    }

    private void checkNotExists(Integer newYear, String newSeries, Integer newNumber) throws SQLException {
        // With no target number there is no key to probe.
        if (newNumber == null) {
            return;
        }
        if (headerUpdateStmt == null) {
            headerUpdateStmt = prepareStatement2(
                    "UPDATE VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int idx = 1;
        headerUpdateStmt.setObject(idx++, newYear);
        headerUpdateStmt.setObject(idx++, newSeries);
        headerUpdateStmt.setObject(idx++, newNumber);
        // A non-zero update count means a note with this key is already there
        if (headerUpdateStmt.executeUpdate() != 0) {
            throw new SQLException("Ya existe el albarán: " + newYear + "-" + newSeries + "." + newNumber);
        }
    }

    /**
     * Each call reopens VENALBLIN with the true flag and turns off risk and ledger work, so
     * hasCanons reports false and addPendingAmount does nothing during header-driven line changes.
     */
    private void openLineEditor() throws SQLException {
        if (lineEditor == null) {
            lineEditor = new DeliveryNoteLine();
            lineEditor.attach(this);
        }
        lineEditor.lockAllLines();
        lineEditor.setRiskEnabled(false);
        lineEditor.setLedgerEnabled(false);
    }

    /**
     * Returns the year the numbering helper derives from the date.
     */
    private Integer nextNumber(XDate fecha) throws SQLException {
        if (numbering == null) {
            numbering = new NumberSequencer();
            numbering.copyFrom(this);
        }
        return numbering.yearOf(fecha);
    }

    /**
     * Passes the row's ANYO and FECHA to validateYear with "albarán" as the label.
     */
    private void registerNumbering(SQLRow record) throws SQLException {
        if (numbering == null) {
            numbering = new NumberSequencer();
            numbering.copyFrom(this);
        }
        Integer year = record.getInteger("ANYO");
        XDate fecha = record.getDate("FECHA");
        numbering.validateYear(year, fecha, "albarán");
    }

    /**
     * Applies TOTALBARAN to the client's PDTFACT, positive for the current row and negated for the
     * original, so calling it for both moves the difference. Rows with NOFACTURAR set or FACANYO
     * filled are skipped; any other row must be the current or the original one.
     */
    public void updatePending(SQLRow row) throws SQLException {
        if (row.getBoolean("NOFACTURAR") || !row.isNull("FACANYO")) {
            return;
        }
        if (pendingLedger == null) {
            pendingLedger = new BalanceUpdater();
            pendingLedger.copyFrom(this);
        }
        Integer clientId = row.getInteger("CLIENTE");
        BigDecimal total = row.getBigDecimal("TOTALBARAN");
        if (row != getCurrentRow()) {
            assert row == getOtherRow();
            total = total.negate();
        }
        pendingLedger.applyAmount("C", clientId, "PDTFACT", total);
    }

    @Override
    public void close() throws SQLException {
        // The base form closes first; then each cached statement and helper is released and
        // nulled, so the lazy builders create them again if the form is reused.
        super.close();
        closeResource(customerStmt);
        customerStmt = null;
        closeResource(lineStmt);
        lineStmt = null;
        closeResource(headerUpdateStmt);
        headerUpdateStmt = null;
        closeResource(transportStmt);
        transportStmt = null;
        closeResource(printLineStmt);
        printLineStmt = null;
        closeResource(printLineDeleteStmt);
        printLineDeleteStmt = null;
        closeResource(lineEditor);
        lineEditor = null;
        closeResource(lineQuery);
        lineQuery = null;
        closeResource(numbering);
        numbering = null;
        closeResource(pendingLedger);
        pendingLedger = null;
    }
}
