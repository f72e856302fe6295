/*
 * Duplicates the purchase delivery note shown in the window's header form under a new supplier,
 * date and number, optionally as a credit note. The supplier code is looked up twice: in
 * PROVEEDORES with type P, which also fills the hidden currency holder, and in CONTACTOS for the
 * display name. showDialog prefills the fields from the current note; accept checks the currency,
 * runs the database procedure and then moves the header form to the new note on a later event.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;

class DuplicateDeliveryNoteDialog extends BaseDialog {
    // campos
    private TextField
            supplierCode,
            supplierName;
    private TextField date;
    private TextField number;
    /**
     * Receives MONEDA from the PROVEEDORES lookup; it has no widget and is read only by accept.
     */
    private MutableValueHolder currency;
    private CheckBox creditNote;
    // ventana principal
    final PurchaseDeliveryNotesWindow window;

    DuplicateDeliveryNoteDialog(PurchaseDeliveryNotesWindow mw) {
        super(mw, "Compras - Albaranes - Duplicar");
        window = mw;
        supplierCode = new NumberField(window.session.getCodeLength());
        supplierName = new TextField(40);
        date = new DateField();
        number = new TextField(15, true);
        currency = new MutableValueHolder();
        creditNote = new CheckBox("Albarán de abono");
        bindFields();
        buildLayout();
    }

    private void bindFields() {
        // One constant holder supplies TIPO P to both lookup maps, so both lookups match only rows
        // of that type.
        ConstantValueHolder e = new ConstantValueHolder("P");
        FieldMap g1 = new FieldMap();
        g1.put("CODIGO", supplierCode);
        g1.put("TIPO", e);
        g1.put("MONEDA", currency);
        addLookup("CODIGO", g1, "PROVEEDORES", "Proveedor");
        FieldMap g2 = new FieldMap();
        g2.put("TIPO", e);
        g2.put("CODIGO", supplierCode);
        g2.put("NOMBREF", supplierName);
        addLookup("TIPO,CODIGO", g2, "CONTACTOS");
        addValidation("CODIGO", g2, "PROVEEDORES");
        setRequired(supplierCode, "Proveedor");
        setDefault(date, XDate.CURRENT);
        setRequired(number, "Número");
    }

    private void buildLayout() {
        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new FormBorder());
        formPanel.addLookupRow("Proveedor:", supplierCode, supplierName);
        formPanel.addRow("Fecha:", date);
        formPanel.append("  Número:", number);
        formPanel.addGap(4);
        formPanel.addRow("", creditNote);
        getContentPane().add(formPanel);
    }

    @Override
    public void showDialog() {
        supplierCode.setValue(window.deliveryNotes.partyCodeField.getObject());
        supplierName.setValue(window.deliveryNotes.referenceField.getObject());
        date.setValue(new XDate());
        // The cast picks the Object overload of setValue for null, clearing the number so a new
        // one must be entered.
        number.setValue((Object) null);
        super.showDialog(); // mostrar diálogo
    }

    @Override
    public void accept() {
        try {
            // The looked-up currency of the chosen supplier must equal the value of getDeliveryId
            // on the current note, otherwise nothing is copied.
            if(!ObjectEquality.isEqual(currency.getObject(), window.deliveryNotes.getDeliveryId()))
                throw new SQLException("El proveedor del nuevo albarán debe tener la misma moneda.");
            // copiar albarán
            String query = "CALL FRM_COMALBARANES ('DUPLICAR',?)";
            try(PreparedStatement pstm = getConnection().prepareStatement(query)) {
                // Seven values in order: source supplier, source date, source number, then target
                // supplier, date, number and the credit-note flag.
                XArray args = new XArray();
                args.add(window.deliveryNotes.partyCodeField.getObject());
                args.add(window.deliveryNotes.issueDateField.getObject());
                args.add(window.deliveryNotes.numero.getObject());
                args.add(supplierCode.getObject());
                args.add(date.getObject());
                args.add(number.getObject());
                args.add(creditNote.getObject());
                pstm.setObject(1, args);
                pstm.executeUpdate();
            }
            // Deferred to the event queue so it runs after accept returns; a failure there goes to
            // showError because no caller remains to catch it.
            EventQueue.invokeLater( () -> {
                try {
                    FieldMap g = new FieldMap();
                    g.put("PROVEEDOR", supplierCode.getObject());
                    g.put("FECHA", date.getObject());
                    g.put("NUMERO", number.getObject());
                    window.deliveryNotes.locate(g);
                } catch(Exception x) { showError(x); }
            });
        } catch(Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    // relanza la excepción sin declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
} // end DuplicateDeliveryNoteDialog
