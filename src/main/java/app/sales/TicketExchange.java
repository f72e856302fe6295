/*
 * Turns a set of point-of-sale tickets into one delivery note and one invoice for a single client.
 * It then books negative VAT register entries, and ledger lines where the register assigns an
 * ASIENTO, for the CONCOD found in each ticket's VAT register entry. run drives the steps in a
 * fixed order: parameter and client checks, the note header and exchange row, and one text line
 * per ticket while line amounts are summed per VAT slot. After that come the base lines per slot,
 * the invoice, and the register entries per CONCOD. Per-run state (rates, bases, notes) lives in
 * fields that reset clears, while statements and helper writers are created lazily and reused
 * until close. After a successful run, nextRow yields the invoice key once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class TicketExchange extends TypedConnection
{
    private PreparedStatement ticketStatement;
    private PreparedStatement lineStatement;
    private PreparedStatement markStatement;
    private PreparedStatement clientStatement;
    private PreparedStatement exchangeStatement;
    private NumberSequencer yearSequence;
    private DeliveryNote deliveryNoteWriter;
    private DeliveryNoteLine deliveryLineWriter;
    private InvoiceGenerator invoiceWriter;
    private IvaRegister vatBookWriter;
    private LedgerLineWriter ledgerWriter;
    /**
     * Slots 1 to 4 hold the VAT percentages fixed by the first ticket of a run. Slot 0 stays null
     * and stands for the exempt base, which netAmount passes through unchanged.
     */
    private BigDecimal[] vatRates;
    /**
     * Same slot layout as vatRates; these rates are only copied into invoice and register rows and
     * never enter an amount.
     */
    private BigDecimal[] surchargeRates;
    /**
     * Gross line totals of all tickets summed per slot, slot 0 taking lines without TIPOIVA; reset
     * sets every slot to zero so sums start fresh each run.
     */
    private BigDecimal[] taxableBases;
    /**
     * Holds what executeUpdate returned for the exchange row; markTicket writes this value into
     * each ticket's CANJEADO column.
     */
    private Integer updatedRows;
    private String deliverySeries;
    private String invoiceSeries;
    private String counterpartAccount;
    /**
     * Null when run gets esdebe false, otherwise the REGASIR parameter; null also makes vatSummary
     * return null.
     */
    private Boolean regimeFlag;
    private AmountFormatter moneyFormatter;
    /**
     * Maps each CONCOD to a zero-filled five-slot gross array laid out like taxableBases; being a
     * TreeMap, writeVatBooks visits codes in ascending order.
     */
    private Map basesByClient;
    /**
     * Maps CONCOD to the descriptions of that code's tickets in processing order, joined later
     * into OBSERV.
     */
    private Map notesByClient;
    /**
     * Set only as the last step of run, so a run that throws leaves nextRow returning null.
     */
    private boolean resultPending;
    /**
     * Receives ANYO, SERIE and NUMERO of the generated invoice; the register entry and ledger line
     * build their document reference from SERIE and NUMERO here.
     */
    private final SQLRow resultRow;
    private static final SQLRowType ROW_TYPE = new SQLRowType();

    static {
        ROW_TYPE.add("ANYO", Types.INTEGER);
        ROW_TYPE.add("SERIE", Types.CHAR);
        ROW_TYPE.add("NUMERO", Types.INTEGER);
    }

    public TicketExchange() {
        vatRates = new BigDecimal[5];
        surchargeRates = new BigDecimal[5];
        taxableBases = new BigDecimal[5];
        moneyFormatter = new AmountFormatter(9, 2);
        basesByClient = new TreeMap();
        notesByClient = new TreeMap();
        resultRow = newRowOf(ROW_TYPE);
    }

    /**
     * Expects exactly five inputs: client code, date, time, the esdebe flag and a list of [ticket
     * code, expected total] pairs. The order is required: every note line and the exchange row
     * read the note row, and writeVatBooks needs the invoice key that writeInvoice stores.
     */
    @Override
    public void run(final XArray input) throws SQLException {
        int i = 0;
        final Integer clientCodigo = (Integer)input.get(i++);
        final XDate fecha = XDate.get(input.get(i++));
        final XTime hora = XTime.get(input.get(i++));
        final boolean esdebe = (Boolean)input.get(i++);
        final XArray tickets = (XArray)input.get(i++);
        assert i == input.size();
        this.reset();
        this.loadParameters(esdebe);
        this.checkClientCurrency(clientCodigo);
        this.addDeliveryNote(clientCodigo, fecha);
        this.insertExchange();
        this.processTickets(tickets);
        this.addVatLines();
        this.writeInvoice(fecha, hora);
        this.writeVatBooks(clientCodigo, fecha, hora);
        this.resultPending = true;
    }

    private void reset() {
        Arrays.fill(this.vatRates, null);
        Arrays.fill(this.surchargeRates, null);
        Arrays.fill(this.taxableBases, Numbers.ZERO);
        this.basesByClient.clear();
        this.notesByClient.clear();
        this.resultPending = false;
    }

    private void loadParameters(final boolean esdebe) throws SQLException {
        // Reads the parameter row with code 1; the statement closes at the end of the try block,
        // after the four values are copied into fields.
        try (final PreparedStatement statement = this.prepareStatement2("SELECT ALBSCANJE,IVASCANJEADA,S.CONTRAP,I.REGASIR FROM PARTPV,IVASREP S,PARIVA I WHERE CODIGO=1 AND IVASCANJEADA=S.CODIGO AND 1=I.CODIGO")) {
            final ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                throw new SQLException("No se han le\u00eddo los par\u00e1metros.");
            }
            this.deliverySeries = rs.getString("ALBSCANJE");
            this.invoiceSeries = rs.getString("IVASCANJEADA");
            this.counterpartAccount = rs.getString("S.CONTRAP");
            this.regimeFlag = esdebe ? Boolean.valueOf(rs.getBoolean("I.REGASIR")) : null;
        }
        if (this.deliverySeries == null) {
            throw new SQLException("No se ha definido la serie del albar\u00e1n de canje.");
        }
        if (this.invoiceSeries == null) {
            throw new SQLException("No se ha definido la serie de la factura canjeada.");
        }
        // The counterpart account is required only when regimeFlag is set, because only then does
        // vatSummary put it into the register options.
        if (this.regimeFlag != null && this.counterpartAccount == null) {
            throw new SQLException("No se ha definido la contrapartida de la serie de la factura canjeada.");
        }
    }

    private void checkClientCurrency(final Integer clientCodigo) throws SQLException {
        final ResultSet rs = this.queryClient(clientCodigo);
        // Only clients whose MONEDA is 1 pass; queryClient has already thrown if the code has no
        // row.
        if (rs.getInt("MONEDA") != 1) {
            throw new SQLException("El cliente " + clientCodigo + " no tiene la moneda contable.");
        }
    }

    /**
     * Returns the shared result set positioned on the client's first row. Re-executing
     * clientStatement closes the previous result set, so callers must read what they need before
     * calling again.
     */
    private ResultSet queryClient(final Integer clientCodigo) throws SQLException {
        if (this.clientStatement == null) {
            this.clientStatement = this.prepareStatement2("SELECT MONEDA,X.CUENTA,C.IMPUTACION FROM CLIENTES,CONTACTOS X,CUENTAS C WHERE CODIGO=? AND 'C'=X.TIPO AND CODIGO=X.CODIGO AND X.CUENTA=C.CODIGO");
        }
        this.clientStatement.setObject(1, clientCodigo);
        final ResultSet rs = this.clientStatement.executeQuery();
        if (!rs.next()) {
            throw new SQLException("No existe el cliente: " + clientCodigo);
        }
        return rs;
    }

    private Integer nextYear(final XDate fecha) throws SQLException {
        if (this.yearSequence == null) {
            (this.yearSequence = new NumberSequencer()).copyFrom(this);
        }
        return this.yearSequence.yearOf(fecha);
    }

    private void addDeliveryNote(final Integer clientCodigo, final XDate fecha) throws SQLException {
        if (this.deliveryNoteWriter == null) {
            (this.deliveryNoteWriter = new DeliveryNote()).copyFrom(this);
        }
        this.deliveryNoteWriter.newRow();
        // ANYO comes from the sequencer for this date; writeVatEntry gets its ANYO through the
        // same call.
        final int anyo = this.nextYear(fecha);
        // The row stays current on the writer after insert and is read again by insertExchange,
        // newInvoiceLine and writeInvoice.
        final SQLRow row = this.deliveryNoteWriter.getRow();
        row.set("ANYO", Integer.valueOf(anyo));
        row.set("SERIE", this.deliverySeries);
        row.set("CLIENTE", clientCodigo);
        row.set("FECHA", fecha);
        row.set("FORMAPAGO", Integer.valueOf(1));
        row.set("DTOCOM", Numbers.ZERO);
        row.set("DTOESP", Numbers.ZERO);
        row.set("DTOPPAG", Numbers.ZERO);
        row.set("CAMBIO", Numbers.ONE);
        row.set("TOTALBARAN", Numbers.ZERO);
        row.set("PORTES", Numbers.ZERO);
        row.set("EMBALAJES", Numbers.ZERO);
        row.set("NOFACTURAR", Boolean.valueOf(false));
        row.set("BULTOS", Integer.valueOf(0));
        row.set("PESO", Numbers.ZERO);
        row.set("COMISION", Numbers.ZERO);
        row.set("COMISIONJ", Numbers.ZERO);
        row.set("IMPRIMIR", Boolean.valueOf(false));
        this.deliveryNoteWriter.insert();
    }

    /**
     * Prepares but does not insert a note line. The key columns come from the current note row, so
     * addDeliveryNote must have run. Quantities and prices default to zero; callers set NOMBRE and
     * any amounts, then call insert.
     */
    private SQLRow newInvoiceLine() throws SQLException {
        if (this.deliveryLineWriter == null) {
            (this.deliveryLineWriter = new DeliveryNoteLine()).copyFrom(this);
        }
        this.deliveryLineWriter.newRow();
        final SQLRow line = this.deliveryLineWriter.getRow();
        final SQLRow row = this.deliveryNoteWriter.getRow();
        // Each key column is set by passing the note row object itself rather than a value.
        line.set("ANYO", row);
        line.set("SERIE", row);
        line.set("NUMERO", row);
        line.set("CLIENTE", row);
        line.set("FECHA", row);
        line.set("ALMACEN", Integer.valueOf(1));
        line.set("UNIDADES", Numbers.ZERO);
        line.set("CAJAS", Integer.valueOf(0));
        line.set("PRECIO", Numbers.ZERO);
        line.set("DESCUENTO", Numbers.ZERO);
        line.set("DTO1", Numbers.ZERO);
        line.set("DTO2", Numbers.ZERO);
        line.set("DTO3", Numbers.ZERO);
        line.set("TIPOLIN", "N");
        return line;
    }

    /**
     * Each ticket gets a text-only line with zero units and price, naming the ticket and its
     * total.
     */
    private void addTicketNote(final ResultSet rs) throws SQLException {
        final SQLRow line = this.newInvoiceLine();
        line.set("NOMBRE", this.ticketDescription(rs));
        this.deliveryLineWriter.insert();
    }

    /**
     * Reads the note's key back from the writer row after the note was inserted, so it must follow
     * addDeliveryNote.
     */
    private void insertExchange() throws SQLException {
        if (this.exchangeStatement == null) {
            this.exchangeStatement = this.prepareInsert("PVCANJES", "ANYO", "SERIE", "NUMERO", "INDEX", "CODIGO");
        }
        int i = 1;
        final SQLRow row = this.deliveryNoteWriter.getRow();
        this.exchangeStatement.setObject(i++, row.get("ANYO"));
        this.exchangeStatement.setObject(i++, row.get("SERIE"));
        this.exchangeStatement.setObject(i++, row.get("NUMERO"));
        this.updatedRows = this.exchangeStatement.executeUpdate();
    }

    /**
     * Each element holds a ticket code and the total the caller expects. queryTicket validates,
     * marks and describes the ticket and returns its header on the ticket row, from which CONCOD
     * is read. Every line of the ticket is then added to that code's base for its VAT slot.
     */
    private void processTickets(final XArray tickets) throws SQLException {
        for (final XArray ticket : (Iterable<XArray>)tickets) {
            assert ticket.size() == 2;
            final Integer codigo = (Integer)ticket.get(0);
            final ResultSet rs1 = this.queryTicket(codigo, (BigDecimal)ticket.get(1));
            final ResultSet rs2 = this.queryLines(codigo);
            final Integer concod = this.clientId(rs1);
            while (rs2.next()) {
                this.addBase(concod, this.vatType(rs2), this.lineAmount(rs2));
            }
        }
    }

    /**
     * Joins the ticket to its cash register close, that close's VAT register entry and any
     * exchange row. checkTotal must come first because it moves the cursor to the row every later
     * step reads. The duplicate and rate checks run before the ticket is marked.
     */
    private ResultSet queryTicket(final Integer codigo, final BigDecimal total) throws SQLException {
        if (this.ticketStatement == null) {
            this.ticketStatement = this.prepareStatement2("SELECT EXCLUSIVE ANYO,ALMACEN,CAJA,NUMERO,TOTAL,I.CONCOD,J.ANYO,J.SERIE,J.NUMERO,I.IVAPOR1,I.IVAPOR2,I.IVAPOR3,I.IVAPOR4,I.RECPOR1,I.RECPOR2,I.RECPOR3,I.RECPOR4 FROM TICKETS,CAJASPVH H,IVAREP I,PVCANJES J WHERE CODIGO=? AND ALMACEN=H.ALMACEN AND CAJA=H.NUMERO AND FECHA=H.FECHA AND H.IVAANYO=I.ANYO AND H.IVASERIE=I.SERIE AND H.IVANUMERO=I.NUMERO AND CANJEADO=J.CODIGO AND 'T'=TIPO");
        }
        this.ticketStatement.setObject(1, codigo);
        final ResultSet rs = this.ticketStatement.executeQuery();
        this.checkTotal(rs, total);
        this.checkNotExchanged(rs);
        this.accumulateRates(rs);
        this.markTicket(codigo);
        this.collectNotes(rs);
        this.addTicketNote(rs);
        return rs;
    }

    /**
     * A missing ticket aborts the run. Totals are compared with compareTo, so 10.0 and 10.00 count
     * as equal, while any other value aborts.
     */
    private void checkTotal(final ResultSet rs, final BigDecimal total) throws SQLException {
        if (!rs.next()) {
            throw new SQLException("No se ha encontrado el ticket.");
        }
        if (total.compareTo(rs.getBigDecimal("TOTAL")) != 0) {
            throw new SQLException("El total del ticket no coincide.");
        }
    }

    private void checkNotExchanged(final ResultSet rs) throws SQLException {
        // A non-null J.ANYO means an exchange row is already linked; the message names that note
        // as ANYO-SERIE.NUMERO.
        if (rs.getObject("J.ANYO") != null) {
            final String albaran = rs.getObject("J.ANYO") + "-" + rs.getObject("J.SERIE") + "." + rs.getObject("J.NUMERO");
            throw new SQLException("El ticket " + this.ticketId(rs) + " ya ha sido canjeado en el albar\u00e1n " + albaran + ".");
        }
    }

    /**
     * The first ticket of a run fixes each slot's VAT and surcharge rate, and every later ticket
     * must match by value. For example, a ticket with 10 in slot 1 after one with 21 there aborts
     * the run.
     */
    private void accumulateRates(final ResultSet rs) throws SQLException {
        for (int i = 1; i <= 4; ++i) {
            final BigDecimal vatRate = rs.getBigDecimal("I.IVAPOR" + i);
            final BigDecimal surchargeRate = rs.getBigDecimal("I.RECPOR" + i);
            if (this.vatRates[i] == null) {
                this.vatRates[i] = vatRate;
            }
            else if (this.vatRates[i].compareTo(vatRate) != 0) {
                throw new SQLException("Hay tipos de IVA diferentes.");
            }
            if (this.surchargeRates[i] == null) {
                this.surchargeRates[i] = surchargeRate;
            }
            else if (this.surchargeRates[i].compareTo(surchargeRate) != 0) {
                throw new SQLException("Hay tipos de recargo diferentes.");
            }
        }
    }

    private void markTicket(final Integer codigo) throws SQLException {
        if (this.markStatement == null) {
            this.markStatement = this.prepareStatement2("UPDATE TICKETS SET CANJEADO=? WHERE CODIGO=?");
        }
        this.markStatement.setObject(1, this.updatedRows);
        this.markStatement.setObject(2, codigo);
        // Zero updated rows means no ticket has this code, which aborts the run.
        if (this.markStatement.executeUpdate() == 0) {
            throw new SQLException("Ticket no actualizado: " + codigo);
        }
    }

    /**
     * Files the ticket description under its CONCOD, creating that code's list on first use.
     */
    private void collectNotes(final ResultSet rs) throws SQLException {
        final Integer concod = this.clientId(rs);
        final String nombre = this.ticketDescription(rs);
        List list = (List)this.notesByClient.get(concod);
        if (list == null) {
            this.notesByClient.put(concod, list = new ArrayList());
        }
        list.add(nombre);
    }

    /**
     * Returns the ticket's lines ordered by line; the caller iterates from before the first row.
     */
    private ResultSet queryLines(final Integer codigo) throws SQLException {
        if (this.lineStatement == null) {
            this.lineStatement = this.prepareStatement2("SELECT UNIDADES,PRECIOFIN,TIPOIVA FROM TICKETSLIN ORDER BY TICKET,LINEA INDEX TICKET=?");
        }
        this.lineStatement.setObject(1, codigo);
        return this.lineStatement.executeQuery();
    }

    private String ticketId(final ResultSet rs) throws SQLException {
        // Formats the key as ANYO-ALMACEN.CAJA.NUMERO.
        return rs.getObject("ANYO") + "-" + rs.getObject("ALMACEN") + "." + rs.getObject("CAJA") + "." + rs.getObject("NUMERO");
    }

    private String ticketDescription(final ResultSet rs) throws SQLException {
        return "Ticket " + this.ticketId(rs) + ": " + this.moneyFormatter.format(rs.getBigDecimal("TOTAL"));
    }

    private Integer clientId(final ResultSet rs) throws SQLException {
        return (Integer)rs.getObject("I.CONCOD");
    }

    /**
     * A line with no TIPOIVA goes to slot 0, the exempt base; any other value must be 1 to 4 to
     * index the five-slot arrays.
     */
    private int vatType(final ResultSet rs) throws SQLException {
        final Integer tipoiva = (Integer)rs.getObject("TIPOIVA");
        if (tipoiva == null) {
            return 0;
        }
        assert tipoiva >= 1 && tipoiva <= 4;
        return tipoiva;
    }

    /**
     * Units times final price rounded half up to cents, e.g. 3 × 1.335 = 4.005 becomes 4.01. The
     * result is treated as gross, with VAT taken out later by netAmount.
     */
    private BigDecimal lineAmount(final ResultSet rs) throws SQLException {
        return rs.getBigDecimal("UNIDADES").multiply(rs.getBigDecimal("PRECIOFIN")).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Adds the amount both to this code's own array and to the run-wide taxableBases, so the
     * per-code arrays always sum to taxableBases slot by slot.
     */
    private void addBase(final Integer concod, final int tipoiva, final BigDecimal amount) {
        BigDecimal[] bases = (BigDecimal[])this.basesByClient.get(concod);
        if (bases == null) {
            bases = new BigDecimal[5];
            Arrays.fill(bases, Numbers.ZERO);
            this.basesByClient.put(concod, bases);
        }
        bases[tipoiva] = bases[tipoiva].add(amount);
        this.taxableBases[tipoiva] = this.taxableBases[tipoiva].add(amount);
    }

    /**
     * Writes one priced line per slot, from slot 4 down to exempt slot 0, each with one unit at
     * the net of that slot's summed gross. A slot summing to zero gets no line, including when
     * positive and negative lines cancel.
     */
    private void addVatLines() throws SQLException {
        for (int i = 4; i >= 0; --i) {
            final BigDecimal base = this.taxableBases[i];
            if (base.signum() != 0) {
                final BigDecimal vatRate = this.vatRates[i];
                final BigDecimal baseAmount = this.netAmount(base, vatRate);
                final SQLRow line = this.newInvoiceLine();
                // The exempt line carries a null TIPOIVA; taxed lines name their rate and slot.
                if (i == 0) {
                    line.set("NOMBRE", "Total exento");
                    line.setNull("TIPOIVA");
                }
                else {
                    line.set("NOMBRE", "Base imponible al " + this.moneyFormatter.format(vatRate) + "% de IVA");
                    line.set("TIPOIVA", Integer.valueOf(i));
                }
                line.set("UNIDADES", Numbers.ONE);
                line.set("PRECIO", baseAmount);
                this.deliveryLineWriter.insert();
            }
        }
    }

    /**
     * Looks for a two-decimal net that grosses back to the given amount under grossAmount. A null
     * or zero rate returns the gross unchanged, which covers exempt slot 0. Negative amounts work
     * symmetrically.
     */
    private BigDecimal netAmount(final BigDecimal gross, final BigDecimal vatRate) {
        if (vatRate == null || vatRate.signum() == 0) {
            return gross;
        }
        // First guess: gross × 100 / (100 + rate), rounded half up. For 10.00 at 21 this is 1000 /
        // 121 = 8.2644, so 8.26, which grosses to 9.9946, i.e. 9.99, one cent short.
        BigDecimal net = Numbers.HUNDRED.multiply(gross).divide(Numbers.HUNDRED.add(vatRate), 2, RoundingMode.HALF_UP);
        final BigDecimal increment = Numbers.ZERO;
        // Positive means the guess grosses below the target, negative means above, and zero means
        // an exact match.
        int correction = this.compareRounding(gross, net, vatRate);
        if (correction == 0) {
            return net;
        }
        BigDecimal delta;
        if (correction < 0) {
            delta = new BigDecimal("-0.01");
        }
        else {
            if (correction <= 0) {
                throw new AssertionError();
            }
            delta = new BigDecimal("0.01");
        }
        final int sign = delta.signum();
        // Shift the net amount by cents (at most 100 steps) until it grosses back up to the given amount.
        for (int i = 0; i < 100 && correction == sign; correction = this.compareRounding(gross, net, vatRate), ++i) {
            // The loop runs only while the comparison keeps its starting sign, so it stops on a
            // match or on the first step past the target. Continuing the example, 8.27 grosses to
            // 10.0067, i.e. 10.01; the sign flips and 8.27 is returned, though no cent value
            // grosses to exactly 10.00.
            net = net.add(delta);
        }
        return net;
    }

    private BigDecimal grossAmount(final BigDecimal net, final BigDecimal vatRate) {
        // Net × (100 + rate) / 100, rounded half up to cents.
        return net.multiply(Numbers.HUNDRED.add(vatRate)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    private int compareRounding(final BigDecimal gross, final BigDecimal net, final BigDecimal vatRate) {
        return gross.compareTo(this.grossAmount(net, vatRate));
    }

    /**
     * Handles one CONCOD at a time in ascending order. A code whose tickets had no lines has no
     * bases entry and gets neither entry nor ledger line, even though its descriptions were
     * collected.
     */
    private void writeVatBooks(final Integer clientCodigo, final XDate fecha, final XTime hora) throws SQLException {
        for (final Map.Entry entry : (Set<Map.Entry>)this.basesByClient.entrySet()) {
            final Integer concod = (Integer)entry.getKey();
            final BigDecimal[] bases = (BigDecimal[])entry.getValue();
            final List nombre = (List)this.notesByClient.get(concod);
            this.writeVatEntry(concod, fecha, hora, bases, nombre);
            this.writeLedgerEntry(clientCodigo, concod, fecha);
        }
    }

    /**
     * Fills the register row for one CONCOD with its bases negated. A code whose tickets sum to
     * 10.00 in a 21% slot gets IVABIM -8.27 and IVAIMP -1.73, the tax being gross minus net.
     * Surcharge bases and amounts are zero, but the rates are still copied.
     */
    private void writeVatEntry(final Integer concod, final XDate fecha, final XTime hora, final BigDecimal[] bases, final List nombres) throws SQLException {
        if (this.vatBookWriter == null) {
            (this.vatBookWriter = new IvaRegister()).attach(this);
        }
        this.vatBookWriter.setTable("IVAREP");
        final SQLRow row = this.vatBookWriter.getRow();
        final Integer anyo = this.nextYear(fecha);
        row.set("ANYO", anyo);
        row.set("SERIE", this.invoiceSeries);
        row.set("CONTIP", "C");
        row.set("CONCOD", concod);
        row.set("FECHAREG", fecha);
        row.set("HORAREG", hora);
        row.set("FECHADOC", fecha);
        // resultRow is filled by writeInvoice, so the invoice must exist before any register entry
        // is written.
        row.set("DOCUMENTO", this.resultRow.get("SERIE") + "." + this.resultRow.get("NUMERO"));
        row.set("CAMBIO", Numbers.ONE);
        for (int i = 1; i <= 4; ++i) {
            // A slot with no lines gives base 0, net 0 and tax 0.
            final BigDecimal base = bases[i].negate();
            final BigDecimal bim = this.netAmount(base, this.vatRates[i]);
            final BigDecimal imp = base.subtract(bim);
            row.set("IVABIM" + i, bim);
            row.set("IVAPOR" + i, this.vatRates[i]);
            row.set("IVAIMP" + i, imp);
            row.set("RECBIM" + i, Numbers.ZERO);
            row.set("RECPOR" + i, this.surchargeRates[i]);
            row.set("RECIMP" + i, Numbers.ZERO);
        }
        // Slot 0 goes to BASEEX whole, without a net split.
        row.set("BASEEX", bases[0].negate());
        row.set("PRONPAGO", Numbers.ZERO);
        row.set("GASTOSF", Numbers.ZERO);
        row.set("BASERET", Numbers.ZERO);
        row.set("PORRET", Numbers.ZERO);
        row.set("IMPRET", Numbers.ZERO);
        row.set("FORMAPAGO", Integer.valueOf(1));
        row.set("OBSERV", this.joinNotes(nombres));
        // The register writer gets four options: whether regimeFlag is true, two false flags, and
        // the counterpart summary.
        final XArray invoiceInfo = new XArray();
        invoiceInfo.clear();
        invoiceInfo.add(this.regimeFlag != null && (boolean)this.regimeFlag);
        invoiceInfo.add(false);
        invoiceInfo.add(false);
        invoiceInfo.add(this.vatSummary(row));
        this.vatBookWriter.setOptions(invoiceInfo);
        this.vatBookWriter.write();
    }

    /**
     * Every description is followed by a newline, the last one included.
     */
    private String joinNotes(final List nombres) {
        final StringBuilder notes = new StringBuilder();
        for (final String nombre : (List<String>)nombres) {
            notes.append(nombre).append('\n');
        }
        return notes.toString();
    }

    /**
     * Returns a one-element list holding the counterpart account, a null and the sum of BASEEX and
     * the four nets, e.g. -8.27 for the example above. Returns null when regimeFlag is null.
     */
    private XArray vatSummary(final SQLRow row) {
        if (this.regimeFlag == null) {
            return null;
        }
        BigDecimal total = row.getBigDecimal("BASEEX");
        for (int i = 1; i <= 4; ++i) {
            total = total.add(row.getBigDecimal("IVABIM" + i));
        }
        final XArray entry = new XArray(3);
        entry.add(this.counterpartAccount);
        entry.add(null);
        entry.add(total);
        final XArray summary = new XArray(1);
        summary.add(entry);
        return summary;
    }

    /**
     * Runs after the register entry is written, and only if that write left an ASIENTO in the row.
     * The line debits the CONCOD's account with the entry's negated total and names the run
     * client's account as counterpart.
     */
    private void writeLedgerEntry(final Integer clientCodigo, final Integer concod, final XDate fecha) throws SQLException {
        final SQLRow row = this.vatBookWriter.getRow();
        final Integer asiento = row.getInteger("ASIENTO");
        if (asiento == null) {
            return;
        }
        final ResultSet rs = this.queryClient(concod);
        // Both columns are read before the next queryClient call, which re-executes the shared
        // statement and closes this result set.
        final String cuenta = rs.getString("X.CUENTA");
        final String imputacion = rs.getString("C.IMPUTACION");
        final String documento = this.resultRow.get("SERIE") + "." + this.resultRow.get("NUMERO");
        final ResultSet rs2 = this.queryClient(clientCodigo);
        final String contrapartida = rs2.getString("X.CUENTA");
        final BigDecimal valor = this.totalAmount(row);
        if (this.ledgerWriter == null) {
            (this.ledgerWriter = new LedgerLineWriter()).attach(this);
        }
        this.ledgerWriter.newRow();
        final SQLRow line = this.ledgerWriter.getRow();
        line.set("ASIENTO", asiento);
        line.set("FECHA", fecha);
        line.set("CUENTA", cuenta);
        line.set("CONCEP", Integer.valueOf(29));
        line.set("DOCUM", documento);
        line.set("CONTRAP", contrapartida);
        line.set("ESDEBE", Boolean.valueOf(true));
        line.set("VALOR", valor);
        line.set("IMPUTACION", imputacion);
        this.ledgerWriter.insert();
    }

    /**
     * Sums BASEEX, GASTOSF, IMPRET and each slot's IVABIM, IVAIMP and RECIMP. These are negative
     * here, so negating gives a positive ledger value, e.g. -8.27 + -1.73 = -10.00 becomes 10.00.
     */
    private BigDecimal totalAmount(final SQLRow row) {
        BigDecimal total = row.getBigDecimal("BASEEX").add(row.getBigDecimal("GASTOSF")).add(row.getBigDecimal("IMPRET"));
        for (int i = 1; i <= 4; ++i) {
            total = total.add(row.getBigDecimal("IVABIM" + i).add(row.getBigDecimal("IVAIMP" + i)).add(row.getBigDecimal("RECIMP" + i)));
        }
        assert total.signum() < 0;
        return total.negate();
    }

    /**
     * Builds the invoice from this run's single delivery note. The request is a one-element list
     * holding the note's key and header values in a fixed order. setInvoiceRates prepares it
     * before generateInvoice, and the generator's next row supplies the key copied into resultRow.
     */
    private void writeInvoice(final XDate fecha, final XTime hora) throws SQLException {
        if (this.invoiceWriter == null) {
            (this.invoiceWriter = new InvoiceGenerator()).copyFrom(this);
        }
        final SQLRow albaran = this.deliveryNoteWriter.getRow();
        final Integer anyo = albaran.getInteger("ANYO");
        final String serie = albaran.getString("SERIE");
        final Integer numero = albaran.getInteger("NUMERO");
        // Positions the note writer on the stored note by its key before the invoice is built.
        this.deliveryNoteWriter.seek(anyo, serie, numero);
        final XArray albaranes = new XArray(3);
        albaranes.add(anyo);
        albaranes.add(serie);
        albaranes.add(numero);
        albaranes.add(albaran.get("CLIENTE"));
        albaranes.add(albaran.get("FORMAPAGO"));
        albaranes.add(albaran.get("DTOCOM"));
        albaranes.add(albaran.get("DTOESP"));
        albaranes.add(albaran.get("DTOPPAG"));
        albaranes.add(albaran.get("PORTES"));
        albaranes.add(albaran.get("EMBALAJES"));
        albaranes.add(albaran.get("TOTALBARAN"));
        final XArray outputRequest = new XArray(1);
        outputRequest.add(albaranes);
        this.setInvoiceRates(outputRequest);
        this.invoiceWriter.generateInvoice(outputRequest, null, anyo, fecha, hora, null, this.regimeFlag, false);
        final SQLRow invoice = this.invoiceWriter.nextRow();
        this.resultRow.set("ANYO", invoice);
        this.resultRow.set("SERIE", invoice);
        this.resultRow.set("NUMERO", invoice);
    }

    /**
     * Overrides the four VAT and surcharge rates on the created invoice row with those gathered
     * from the tickets, then recomputes totals with them.
     */
    private void setInvoiceRates(final XArray outputRequest) throws SQLException {
        this.invoiceWriter.createInvoice(outputRequest, null);
        final SQLRow row = this.invoiceWriter.nextRow();
        for (int i = 1; i <= 4; ++i) {
            row.set("IVAPOR" + i, this.vatRates[i]);
            row.set("RECPOR" + i, this.surchargeRates[i]);
        }
        this.invoiceWriter.computeTotals();
    }

    /**
     * Yields resultRow once per successful run, then null until another run completes.
     */
    @Override
    public SQLRow nextRow() {
        final boolean result = this.resultPending;
        this.resultPending = false;
        return result ? this.resultRow : null;
    }

    /**
     * The statement fields are nulled after closing, so the lazy checks in the query methods
     * prepare them again if the object is reused.
     */
    @Override
    public void close() throws SQLException {
        this.closeResource(this.ticketStatement);
        this.ticketStatement = null;
        this.closeResource(this.lineStatement);
        this.lineStatement = null;
        this.closeResource(this.markStatement);
        this.markStatement = null;
        this.closeResource(this.clientStatement);
        this.clientStatement = null;
        this.closeResource(this.exchangeStatement);
        this.exchangeStatement = null;
        this.closeResource(this.yearSequence);
        this.closeResource(this.deliveryNoteWriter);
        this.closeResource(this.deliveryLineWriter);
        this.closeResource(this.invoiceWriter);
        this.closeResource(this.vatBookWriter);
        this.closeResource(this.ledgerWriter);
    }
}
