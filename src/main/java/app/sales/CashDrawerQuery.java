/*
 * Browses cash-register days, one per warehouse, register number and date, and never inserts or
 * edits them. bindFields maps the stored columns, and setupComponents adds lookups, a key filter
 * and a stored procedure that fills the day's totals and document counts. buildLayout arranges all
 * of this next to three tabs that the parent window supplies. After each record, showRecord
 * derives total cash and the cash difference. showOptions opens the day's tickets, invoices or
 * notes, or reopens a closed day through a stored procedure and reloads.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ObjectHolder;

class CashDrawerQuery extends BaseForm {
    /**
     * Supplies the code length used for the bank field and the three extra tabs built in
     * buildLayout.
     */
    final CashRegisterWindow parent;
    TextField warehouse;
    private TextField warehouseName;
    TextField number;
    private TextField cashName;
    TextField date;
    /**
     * Package-visible because CashStatusBinder writes the open or closed text here.
     */
    TextField status;
    private TextField bank;
    private TextField bankName;
    private TextField ivaYear;
    private TextField ivaSeries;
    private TextField ivaNumber;
    private TextField entry;
    /**
     * Package-visible because CashStatusBinder makes it editable only while the day is open.
     */
    DecimalField initialChange;
    private DecimalField finalChange;
    private DecimalField withdrawn;
    private DecimalField cashCollections;
    private DecimalField cashPayments;
    private DecimalField totalCash;
    private DecimalField cardTotal;
    private DecimalField differences;
    private TextField ticketNum;
    private TextField ticketStart;
    private TextField ticketEnd;
    private TextField ticketTotal;
    private TextField invoiceNum;
    private TextField invoiceStart;
    private TextField invoiceEnd;
    private TextField invoiceTotal;
    private TextField noteNum;
    private TextField noteTotal;
    private TextField deliveryNoteNum;
    private TextField deliveryNoteTotal;
    /**
     * Built on the first showOptions call and reused afterwards; only the enabled state of the
     * reopen item changes between calls.
     */
    private PopupMenu reopenMenu;

    CashDrawerQuery(CashRegisterWindow parent) {
        super(parent, "CAJASPVH", "Consulta de cajas");
        this.parent = parent;
        this.warehouse = new NumberField(3);
        this.warehouseName = new TextField(40);
        this.number = new NumberField(2);
        this.cashName = new TextField(30);
        this.date = new DateField();
        this.status = new TextField(7);
        // The bank code width follows the configured code length, so it matches the codes in
        // BANCOS.
        this.bank = new NumberField(parent.settings.codeLength());
        this.bankName = new TextField(40);
        this.ivaYear = new NumberField(4);
        this.ivaSeries = new TextField(2);
        this.ivaNumber = new NumberField(6);
        this.entry = new NumberField(6);
        this.initialChange = new DecimalField(7, 2);
        this.finalChange = new DecimalField(7, 2);
        this.withdrawn = new DecimalField(7, 2);
        this.cashCollections = new DecimalField(7, 2);
        this.cashPayments = new DecimalField(7, 2);
        this.totalCash = new DecimalField(7, 2);
        this.cardTotal = new DecimalField(7, 2);
        this.differences = new DecimalField(7, 2);
        this.ticketNum = new NumberField(4);
        this.ticketStart = new NumberField(6);
        this.ticketEnd = new NumberField(6);
        this.ticketTotal = new DecimalField(7, 2);
        this.invoiceNum = new NumberField(4);
        this.invoiceStart = new NumberField(6);
        this.invoiceEnd = new NumberField(6);
        this.invoiceTotal = new DecimalField(7, 2);
        this.noteNum = new NumberField(4);
        this.noteTotal = new DecimalField(7, 2);
        this.deliveryNoteNum = new NumberField(4);
        this.deliveryNoteTotal = new DecimalField(7, 2);
        this.setInsertAllowed(false);
        this.setReadOnly(true);
        // status is disabled because it only displays text derived from CERRADA and is never typed
        // into.
        this.setQueryMode(true);
        this.status.setEnabled(false);
        // The columns are bound before setupComponents names them as key and order fields.
        this.bindFields(this.getFieldMap());
        this.setupComponents();
    }

    private void bindFields(final FieldMap fm) {
        fm.bind("ALMACEN", this.warehouse);
        fm.bind("NUMERO", this.number);
        fm.bind("FECHA", this.date);
        // CERRADA goes to a binder rather than a visible field; the binder turns the Boolean into
        // status text and toggles the initial change.
        fm.bind("CERRADA", new CashStatusBinder(this));
        fm.bind("CAMBIOINI", this.initialChange);
        fm.bind("CAMBIOFIN", this.finalChange);
        fm.bind("RETIRADO", this.withdrawn);
        fm.bind("BANCO", this.bank);
        fm.bind("IVAANYO", this.ivaYear);
        fm.bind("IVASERIE", this.ivaSeries);
        fm.bind("IVANUMERO", this.ivaNumber);
        fm.bind("ASIENTO", this.entry);
    }

    private void setupComponents() {
        this.setKeyFields("ALMACEN,NUMERO,FECHA");
        this.setOrderFields("FECHA");
        this.addLookup(this.warehouse, this.warehouseName, "ALMACENES", "Almac\u00e9n");
        // A separate map lets warehouse and register number together pick a CAJASPV row and fill
        // the register name; the same map also restricts the register keys that can be entered.
        final FieldMap fm = new FieldMap();
        fm.bind("ALMACEN", this.warehouse);
        fm.bind("NUMERO", this.number);
        fm.bind("NOMBRE", this.cashName);
        this.addKeyLookup("ALMACEN,NUMERO", fm, "CAJASPV", "Caja");
        this.addKeyFilter("ALMACEN,NUMERO", fm, "CAJASPV", "ALMACEN,NUMERO");
        BindingHelper.linkLookup(this, this.bank, this.bankName, "BANCOS", "Banco");
        // These values come from CAJASPVH_SELECT, called with the three key fields; none of them
        // is bound in the form's own field map.
        final FieldMap fm2 = new FieldMap();
        fm2.bind("ALMACEN", this.warehouse);
        fm2.bind("NUMERO", this.number);
        fm2.bind("FECHA", this.date);
        fm2.bind("COBROSEFECTIVO", this.cashCollections);
        fm2.bind("COBROSTARJETA", this.cardTotal);
        fm2.bind("PAGOSEFECTIVO", this.cashPayments);
        fm2.bind("TICKETNUM", this.ticketNum);
        fm2.bind("TICKETINI", this.ticketStart);
        fm2.bind("TICKETFIN", this.ticketEnd);
        fm2.bind("TICKETTOT", this.ticketTotal);
        fm2.bind("FACTURANUM", this.invoiceNum);
        fm2.bind("FACTURAINI", this.invoiceStart);
        fm2.bind("FACTURAFIN", this.invoiceEnd);
        fm2.bind("FACTURATOT", this.invoiceTotal);
        fm2.bind("NOTANUM", this.noteNum);
        fm2.bind("NOTATOT", this.noteTotal);
        fm2.bind("ALBNUM", this.deliveryNoteNum);
        fm2.bind("ALBTOT", this.deliveryNoteTotal);
        this.addProcedureFields("ALMACEN,NUMERO,FECHA", fm2, "CAJASPVH_SELECT");
        // These columns are bound to the form but shown for reading only.
        this.setFieldEditable(this.bank, false);
        this.setFieldEditable(this.ivaYear, false);
        this.setFieldEditable(this.ivaSeries, false);
        this.setFieldEditable(this.ivaNumber, false);
        this.setFieldEditable(this.entry, false);
        this.setFieldEditable(this.finalChange, false);
        this.setFieldEditable(this.withdrawn, false);
        // totalCash and differences are included although no procedure fills them, because
        // showRecord computes them.
        this.initField(this.cashCollections);
        this.initField(this.cashPayments);
        this.initField(this.totalCash);
        this.initField(this.cardTotal);
        this.initField(this.differences);
        this.initField(this.ticketNum);
        this.initField(this.ticketStart);
        this.initField(this.ticketEnd);
        this.initField(this.ticketTotal);
        this.initField(this.invoiceNum);
        this.initField(this.invoiceStart);
        this.initField(this.invoiceEnd);
        this.initField(this.invoiceTotal);
        this.initField(this.noteNum);
        this.initField(this.noteTotal);
        this.initField(this.deliveryNoteNum);
        this.initField(this.deliveryNoteTotal);
    }

    /**
     * Locks the field and gives it a null default, so it shows empty when no value has been
     * loaded.
     */
    private void initField(final TextField textField) {
        this.setFieldEditable(textField, false);
        this.setDefaultValue((ObjectHolder) textField, null);
    }

    /**
     * The parent's miscPaymentsTab, collectionsTab and salesNotesTab must exist before this runs,
     * since a panel is built from each.
     */
    final void buildLayout() {
        final FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new FormBorder());
        formPanel2.addFields("Almac\u00e9n:", this.warehouse, this.warehouseName);
        formPanel2.addFields("Caja:", this.number, this.cashName);
        formPanel2.addField("Fecha:", this.date);
        formPanel2.addFields("Banco:", this.bank, this.bankName);
        formPanel2.addField(" Situaci\u00f3n:", this.status);
        formPanel2.addLabel("  IVA:");
        formPanel2.append(this.ivaYear);
        formPanel2.append(this.ivaSeries);
        formPanel2.append(this.ivaNumber);
        // The entry number is bound in every case, but it is placed on screen only when accounting
        // is enabled.
        if (Session.hasAccounting()) {
            formPanel2.addLabel("  Asiento:");
            formPanel2.append(this.entry);
        }
        final FormPanel2 formPanel3 = new FormPanel2();
        formPanel3.setBorder(new FormBorder());
        formPanel3.addField(" Cambio inicial:", this.initialChange);
        formPanel3.addField(" Cobros efectivo:", this.cashCollections);
        formPanel3.addField(" Pagos efectivo:", this.cashPayments);
        formPanel3.addField(" Total efectivo:", this.totalCash);
        final FormPanel2 formPanel4 = new FormPanel2();
        formPanel4.setBorder(new FormBorder());
        formPanel4.addField(" Tarjeta bancaria:", this.cardTotal);
        formPanel4.addField(" Importe retirado:", this.withdrawn);
        formPanel4.addField(" Cambio final:", this.finalChange);
        formPanel4.addField(" Diferencias caja:", this.differences);
        final FormPanel2 formPanel5 = new FormPanel2();
        formPanel5.setBorder(new FormBorder());
        formPanel5.addField(" Tickets:", this.ticketNum);
        formPanel5.addField("Inicio:", this.ticketStart);
        formPanel5.addField("Fin:", this.ticketEnd);
        formPanel5.addField("Total:", this.ticketTotal);
        final FormPanel2 formPanel6 = new FormPanel2();
        formPanel6.setBorder(new FormBorder());
        formPanel6.addField(" Facturas:", this.invoiceNum);
        formPanel6.addField("Inicio:", this.invoiceStart);
        formPanel6.addField("Fin:", this.invoiceEnd);
        formPanel6.addField("Total:", this.invoiceTotal);
        final FormPanel2 formPanel7 = new FormPanel2();
        formPanel7.setBorder(new FormBorder());
        formPanel7.addField("Notas:", this.noteNum);
        formPanel7.addField("''  Total:", this.noteTotal);
        formPanel7.addField(" Albaranes:", this.deliveryNoteNum);
        formPanel7.addField("''  Total:", this.deliveryNoteTotal);
        final SplitPanel splitPanel = new SplitPanel(false);
        splitPanel.add(formPanel5);
        splitPanel.add(formPanel6);
        splitPanel.add(formPanel7, 1);
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(formPanel3, "West");
        panel.add(formPanel4, "Center");
        final JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(panel, "North");
        panel2.add(splitPanel, "Center");
        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Datos", panel2);
        tabbedPane.addTab("Cobros y pagos varios", this.parent.miscPaymentsTab.buildPanel());
        tabbedPane.addTab("Cobros facturas", this.parent.collectionsTab.buildPanel());
        tabbedPane.addTab("Albaranes", this.parent.salesNotesTab.buildPanel());
        this.getContentArea().add(formPanel2, "North");
        this.getContentArea().add(tabbedPane, "Center");
    }

    @Override
    public void showRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.showRecord();
        // Cash on hand is initial change plus cash collections minus cash payments; for example
        // 100.00 + 250.50 - 30.00 gives 320.50.
        this.totalCash.setObject((Object) this.initialChange.getDecimal().add(this.cashCollections.getDecimal()).subtract(this.cashPayments.getDecimal()));
        // The difference is final change plus the amount withdrawn minus cash on hand, so
        // totalCash must already be set above; with 50.00 and 270.00 against 320.50 the result is
        // -0.50.
        this.differences.setObject((Object) this.finalChange.getDecimal().add(this.withdrawn.getDecimal()).subtract(this.totalCash.getDecimal()));
    }

    @Override
    public void showOptions() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // No options are offered until warehouse, register and date all hold a value, since each
        // option needs the full key.
        if (this.warehouse.getObject() == null || this.number.getObject() == null || this.date.getObject() == null) {
            return;
        }
        // The same string serves as the menu item text and as the value compared against the
        // choice, so both uses must stay identical.
        final String reopen = "Reabrir caja (deshacer el cierre)";
        if (this.reopenMenu == null) {
            (this.reopenMenu = new PopupMenu(this.getApp(), "Consulta de cajas")).addOption("Consultar tickets", "T");
            this.reopenMenu.addOption("Consultar facturas", "F");
            this.reopenMenu.addOption("Consultar notas", "N");
            this.reopenMenu.addItem(reopen);
        }
        // Reopening is offered only while CERRADA reads as true for the current record.
        this.reopenMenu.setItemEnabled(reopen, this.getFieldMap().getBoolean("CERRADA"));
        final String option = (String) this.reopenMenu.choose();
        // The option codes T, F and N are passed on unchanged as the TIPO filter.
        if ("T".equals(option) || "F".equals(option) || "N".equals(option)) {
            this.loadTickets(option);
        } else if (reopen.equals(option)) {
            this.reopenCash();
        }
    }

    /**
     * Builds a filter from date, warehouse, register (stored as CAJA) and document type, and lets
     * the user pick a row from the TicketsDiaTipo catalog. If the pick is accepted and a row came
     * back, the row's values are merged into the filter and the TICKETS form opens with them;
     * otherwise nothing opens.
     */
    private void loadTickets(final String tipo) {
        final FieldMap fm = new FieldMap("FECHA", "ALMACEN", "CAJA", "TIPO", "CODIGO");
        fm.put("FECHA", this.date.getObject());
        fm.put("ALMACEN", this.warehouse.getObject());
        fm.put("CAJA", this.number.getObject());
        fm.put("TIPO", tipo);
        final FormDescriptor fd = this.getApp().getDescriptor("TicketsDiaTipo");
        fd.select("NUMERO", fm, true);
        final FieldMap result = fd.getSelectedRow();
        if (fd.isAccepted() && result != null) {
            fm.putAll(result);
            this.getApp().openForm("TICKETS", fm);
        }
    }

    /**
     * Calls CAJASPVH_ABRIR with warehouse, register and date inside a transaction, then reloads so
     * that the status and the option menu reflect the reopened day.
     */
    private void reopenCash() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        this.runInTransaction(() -> {
            try {
                final PreparedStatement ps = this.getConnection().prepareStatement("CALL CAJASPVH_ABRIR (?,?,?)");
                Throwable t = null;
                try {
                    // The parameter order must match the procedure's: warehouse, register, date.
                    int p = 1;
                    ps.setObject(p++, this.warehouse.getObject());
                    ps.setObject(p++, this.number.getObject());
                    ps.setObject(p++, this.date.getObject());
                    ps.executeUpdate();
                } catch (Throwable t2) {
                    t = t2;
                    throw t2;
                } finally {
                    if (ps != null) {
                        if (t != null) {
                            try {
                                ps.close();
                            } catch (Throwable t3) {
                                t.addSuppressed(t3);
                            }
                        } else {
                            ps.close();
                        }
                    }
                }
            } catch (Throwable thrown) {
                // Any failure, checked or not, leaves the lambda unchanged and propagates out of
                // runInTransaction, so reload below is skipped.
                throw sneakyThrow(thrown);
            }
        });
        this.reload();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write throw
        // before the call.
        throw (T) thrown;
    }
}
