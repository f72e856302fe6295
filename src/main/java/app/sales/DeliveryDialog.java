/*
 * Registers a payment on account against a pending note, paid in cash or by bank card, and
 * optionally prints the note and the resulting ticket. The owning PendingNotesQuery calls
 * selectPaymentTab and then prepare, which copies seller, customer and pending amount from the
 * owner's form and shows the dialog. Validators on the card and delivered-amount fields read
 * cashMode, so the tab must be chosen before prepare. accept sends everything to the TPV_ACTNOTA
 * procedure in one transaction and queues printing of the note code and the returned ticket code
 * on the event dispatch thread.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import data.jdbc.Transaction;
import lib.util.ObjectHolder;
import lib.util.XDate;

/**
 * Diálogo usado para actualizar el importe pendiente de una nota con una 
 * entrega a cuenta.
 */
class DeliveryDialog extends BaseDialog {
    
    /** Código del representante/vendedor. */
    private TextField vendorCombo;
    /** Campo con el nombre del vendedor. */
    private TextField vendorNameField;
    /** Importe pendiente de entregar. */
    private DecimalField pendingAmount;
    /** Importe entregado. */ 
    private DecimalField deliveredAmount;
    /** Importe a devolver al cliente. */
    private DecimalField changeAmount;
    /** Código de la tarjeta bancaria. */
    private TextField cardCombo;
    /** Nombre de la tarjeta bancaria. */
    private TextField cardNameField;
    /** Nombre del titular de la tarjeta bancaria. */
    private TextField holderField;
    /** Número de autorización del pago con tarjeta. */
    private TextField authField;
    /** 'Imprimir nota'. */
    private CheckBox printNoteCheck;
    /** 'Imprimir ticket'. */
    private CheckBox printTicketCheck;
    /** Panel con las dos formas de pago posibles: efectivo o tarjeta. */
    private TabbedPane paymentTabs;
    
    /** Forma de pago: si es false se usa la tarjeta bancaria. */
    private boolean cashMode;
    
    /** 
     * Diálogo al que pertenece.
     */
    final PendingNotesQuery owner;
    
    /** 
     * Crea un nuevo diálogo de entrega a cuenta. 
     */
    DeliveryDialog(PendingNotesQuery owner) {
        super(owner.getWindow(), "Entrega a cuenta");
        this.owner = owner;
        // Both code fields are built as NumberField from the company code in the owner's params
        // and held as TextField, so later code only relies on getObject/setValue.
        vendorCombo = new NumberField(owner.params.getCompanyCode());
        vendorNameField = new TextField(40);
        pendingAmount = new DecimalField(8, 2);
        deliveredAmount = new DecimalField(8, 2);
        changeAmount = new DecimalField(8, 2);
        cardCombo = new NumberField(owner.params.getCompanyCode());
        cardNameField = new TextField(40);
        holderField = new TextField(30);
        authField = new TextField(10, true);
        printNoteCheck = new CheckBox("Imprimir nota");
        printTicketCheck = new CheckBox("Imprimir ticket");
        paymentTabs = new TabbedPane();
        // Only the ticket box gets a default here, because prepare re-checks the note box every
        // time the dialog is shown but never touches this one, so the user's last choice for the
        // ticket persists between uses.
        printTicketCheck.setSelected(true); // Imprimir ticket por defecto
        setupFields();
        buildLayout();
    }

    /**
     * Enlaza y formatea los campos.
     */
    private void setupFields() {
        LookupHelper2.link(this, vendorCombo, vendorNameField, 
                "REPRESENTANTES", "Vendedor");
        // The card lookup fills cardNameField from the BANTARJETAS table; the vendor lookup above
        // does the same from REPRESENTANTES.
        bindLookup(cardCombo, cardNameField, "BANTARJETAS", "Tarjeta");
        // Pending and change are display-only: pending comes from the owner's form and change is
        // computed by the delivered-amount validator.
        pendingAmount.setEnabled(false);
        changeAmount.setEnabled(false);
        register((ObjectHolder) vendorCombo);
        bindLabel(vendorCombo, "Vendedor");
        // A card is required only in card mode; in cash mode an empty card code passes and accept
        // sends null for it anyway.
        addValidator(cardCombo, () -> {
            if (!cashMode) {
                if (cardCombo.getObject() == null) {
                    throw new ValidationException("Tarjeta");
                }
            }
        });
        // Rules for the delivered amount: it must be present and non-zero, and in card mode it may
        // not exceed the pending amount. In cash mode overpaying is allowed and the excess becomes
        // change. Example: pending 30.00, delivered 50.00 in cash gives change 20.00; delivered
        // 20.00 gives -10.00, so change is cleared to null.
        addValidator(deliveredAmount, () -> {
            try {
                BigDecimal delivered = deliveredAmount.getDecimal(), pending = pendingAmount.getDecimal();
                if (delivered == null) {
                    throw new ValidationException("Importe Entregado");
                } else if (delivered.signum() == 0) {
                    throw new SQLException("El importe entregado debe ser distinto de cero.");
                } else if (!cashMode && delivered.compareTo(pending) > 0) {
                    throw new SQLException("El importe entregado debe ser menor o igual que el pendiente.");
                } else {
                    // Calcular el importe a devolver
                    BigDecimal change = delivered.subtract(pending);
                    changeAmount.setValue((change.signum() > 0) ? (Object) change : (Object) null);
                }
            } catch (Throwable e) {
                // The SQLExceptions above are checked, so they are rethrown unchanged through
                // sneakyThrow to leave the lambda without wrapping.
                throw sneakyThrow(e);
            }
        });
    }
    
    /**
     * Construye el layout del diálogo.
     */
    private void buildLayout() {
        FormPanel header = new FormPanel();
        header.setBorder(new FormBorder());
        header.addRow("Vendedor:", vendorCombo, vendorNameField);
        header.addField("Pendiente:", pendingAmount);
        header.addSection("  Importe entregado:");
        header.addRow(deliveredAmount);
        header.addField("", printNoteCheck);
        header.addField("", printTicketCheck);
        
        FormPanel cashPanel = new FormPanel();
        cashPanel.setBorder(new FormBorder());
        cashPanel.addField("Importe devuelto:", changeAmount);
        
        FormPanel cardPanel = new FormPanel();
        cardPanel.setBorder(new FormBorder());
        cardPanel.addRow("Tarjeta:", cardCombo, cardNameField);
        cardPanel.addField("Titular:", holderField);
        cardPanel.addSection("  Nº autorización:");
        cardPanel.addRow(authField);

        // The tab pane is disabled so the user cannot switch payment form; only selectPaymentTab
        // changes it, keeping the visible tab and cashMode in step.
        paymentTabs.setEnabled(false);
        paymentTabs.addTab("Efectivo", cashPanel);
        paymentTabs.addTab("Tarjeta", cardPanel);
        
        JPanel main = new JPanel(new BorderLayout());
        main.add(header, BorderLayout.NORTH);
        main.add(paymentTabs, BorderLayout.CENTER);
        getContentPane().add(main);
    }
    
    /**
     * Seleccionar la forma de pago.
     * 
     * @param cash Si es true se selecciona el panel de Efectivo. En caso 
     * contrario, el de Tarjeta.
     */
    void selectPaymentTab(boolean cash) {
        // Index 0 is the Efectivo tab and 1 the Tarjeta tab, matching the order of addTab in
        // buildLayout.
        cashMode = cash;
        paymentTabs.setSelectedIndex(cash ? 0 : 1);
    }
    
    @Override
    public void prepare() {
        vendorCombo.setValue(owner.form.sellerField.getObject());
        vendorNameField.setValue(owner.form.sellerNameField.getObject());
        pendingAmount.setValue(owner.form.pendingField.getObject());
        // Clearing first moves the cursor into the field before the dialog opens; the field is
        // then pre-filled with the full pending amount so accepting without edits pays it all.
        FormUtils.clear(deliveredAmount); // Colocar el cursor antes de mostrar el diálogo
        deliveredAmount.setValue(pendingAmount.getObject());
        setValue(deliveredAmount, pendingAmount.getObject());
        changeAmount.setValue((Object) null);
        printNoteCheck.setSelected(true);
        // Card data from a previous use of the reused dialog is wiped so it cannot leak into this
        // payment.
        cardCombo.setValue((Object) null);
        cardNameField.setValue((Object) null);
        holderField.setValue((Object) null);
        authField.setValue((Object) null);
        // super.prepare runs after all fields are loaded, and showDialog comes last.
        super.prepare();
        showDialog();
    }
    
    @Override
    public void accept() {
        try {
            // Fails early unless the point of sale registered under "TPV" is in line mode; its
            // warehouse, cash register and date identify where the payment is booked.
            PosWindow pos = (PosWindow) getContext().get("TPV");
            if (!pos.isLineMode()) {
                throw new SQLException("El TPV no está preparado.");
            }
            Integer almacen = pos.getWarehouseId(), caja = pos.getCashRegisterId();
            XDate fecha = pos.getDate();
            try (Transaction t = new Transaction(getConnection())) {
                // The fourteen parameters are bound by position, so their order below must match
                // the TPV_ACTNOTA parameter list exactly.
                try (PreparedStatement pstmt = getConnection().prepareStatement("CALL TPV_ACTNOTA (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    final Integer codigo = owner.form.getRecord().getInteger("CODIGO");
                    int index = 1;
                    pstmt.setObject(index++, almacen);
                    pstmt.setObject(index++, caja);
                    pstmt.setObject(index++, fecha);
                    pstmt.setObject(index++, vendorCombo.getObject());
                    pstmt.setObject(index++, owner.form.customerField.getObject());
                    // CODIGO of the note record is also kept for printing the note after the call.
                    pstmt.setObject(index++, codigo);
                    pstmt.setObject(index++, owner.form.tillField.getObject());
                    pstmt.setObject(index++, owner.form.numberField.getObject());
                    pstmt.setObject(index++, owner.form.warehouseField.getObject());
                    pstmt.setObject(index++, pendingAmount.getDecimal());
                    pstmt.setObject(index++, deliveredAmount.getDecimal());
                    // In cash mode the card code is sent as null even if the field holds a value;
                    // holder and authorisation are sent as entered.
                    pstmt.setObject(index++, cashMode ? null : cardCombo.getObject());
                    pstmt.setObject(index++, holderField.getObject());
                    pstmt.setObject(index++, authField.getObject());
                    // The procedure returns a row whose TICKET column holds the code of the ticket
                    // created for this payment.
                    ResultSet rset = pstmt.executeQuery();
                    rset.next(); 
                    final Integer ticket = (Integer) rset.getObject("TICKET");
                    // Printing is queued on the event dispatch thread rather than run inside the
                    // transaction block; it prints the note by its code and the new ticket by the
                    // returned code, each only if its box is checked.
                    EventQueue.invokeLater(() -> {
                        if (printNoteCheck.isSelected()) {
                            printReceipt(codigo);
                        }
                        if (printTicketCheck.isSelected()) {
                            printReceipt(ticket);
                        }
                    });
                    t.commit();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Mandar a imprimir.
     */
    private void printReceipt(Integer codigo) {
        try {
            // The TpvTickets report receives the document code and the ticket format taken from
            // the owner's form, and prints directly to the named printer without a print dialog.
            FieldMap params = new FieldMap("CODIGO", "FORMATO");
            params.put("CODIGO", codigo);
            params.put("FORMATO", owner.form.ticketPrinter.getObject());
            ReportBase rbase = getContext().newReport("TpvTickets");
            rbase.setPrinter((String) owner.form.ticketPrinterName.getObject());
            rbase.setPrinterType("Impresora");
            rbase.setShowDialog(false);
            rbase.setAutoClose(false);
            rbase.run(params);
       } catch (AssertionError | Exception err) {
            showError(err);
        }       
    }

    /** Relanza una excepción comprobada sin tener que declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the inferred type parameter lets any Throwable, checked or not, escape a
        // method that declares none; the RuntimeException return type lets callers write throw
        // sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
    
}
