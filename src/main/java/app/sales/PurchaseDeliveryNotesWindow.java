package app.sales;

import java.util.function.Function;

public class PurchaseDeliveryNotesWindow extends DeliveryNoteDialog {
    // campos
    protected DeliveryNoteHeaderForm deliveryNotes;
    protected DeliveryNoteLineForm deliveryNoteLines;
    // ficha índice
    ActionBar index;
    // diálogo duplicar albarán
    DuplicateDeliveryNoteDialog duplicateDialog;

    /**
     * Defaults to building the panels straight away.
     */
    public PurchaseDeliveryNotesWindow(AppContext ec, ManagementParams ids) {
        this(ec, ids, true);
    }

    /**
     * Passing false lets a subclass set state before calling initPanels itself.
     */
    public PurchaseDeliveryNotesWindow(AppContext ec, ManagementParams ids, boolean initPanels) {
        super(ec, ids, "COMPRAS");
        if(initPanels)
            initPanels();
    }

    protected void initPanels() {
        deliveryNotes = createDeliveryNotesPanel();
        deliveryNoteLines = createItemsPanel();
        // The header and line panels must exist before the index bar, and buildPanels runs last.
        index = new ActionBar(this, deliveryNotes, "PROVEEDOR,ALBFECHA,NUMERO");
        deliveryNotes.buildPanels();
    }

    protected DeliveryNoteHeaderForm createDeliveryNotesPanel() {
        return new DeliveryNoteHeaderForm(this, true);
    }

    protected DeliveryNoteLineForm createItemsPanel() {
        return new DeliveryNoteLineForm(this, true);
    }

    /** The header's payment conditions take part in the invoicing of the note when the user may change them. */
    boolean isInvoiceEnabled() {
        return canChangeConditions();
    }

    /** The line fields after which the input goes back to the first field of the line. */
    void addLineExtraFields(javax.swing.JComponent... fields) {
        setCommitFields(fields);
    }

    public static FormDescriptor createDeliveryNotesList(AppContext ec, Session eur) {
        String sd;
        // descriptor de formulario
        sd = "PROVEEDOR,FECHA,NUMERO"; // orden de descarga de los registros
        FormDescriptor descriptor = new FormDescriptor(ec, "Compras - Albaranes", "COMALBARANES", sd);
        descriptor.addCodeColumn("PROVEEDOR", "", eur.getCodeLength(), sd);
        // alias PROVEEDORES
        descriptor.join("PROVEEDOR", "CODIGO", "PROVEEDORES P");
        // alias de CONTACTOS
        descriptor.join("P.TIPO,PROVEEDOR", "TIPO,CODIGO", "CONTACTOS X");
        // conceptos
        descriptor.addPlainColumn("X.NOMBREF", "Proveedor", 30);
        descriptor.addDateColumn("FECHA", "Fecha", "FECHA,PROVEEDOR,NUMERO");
        descriptor.addTextColumn("NUMERO", "Número", 15, sd);
        descriptor.addNumberColumn("TOTALBARAN", "Importe", 9, 2);
        descriptor.join("P.MONEDA", "CODIGO", "MONEDAS M");
        descriptor.addTextColumn("M.SIMBOLO", "", 3);
        descriptor.addHiddenColumn("P.TIPO");
        // validar
        descriptor.addLookup("P.TIPO,PROVEEDOR,X.NOMBREF", "TIPO,CODIGO,NOMBREF", ec.getTable("PROVEEDORES"), new Object[0]);
        descriptor.addHiddenColumn("FACFECHA");
        // condición de entrada
        descriptor.addCondition("F", (Function<FieldMap, Object>) g -> !g.isNull("FACFECHA"));
        return descriptor;
    }

    public static FormDescriptor createPendingNotesList(AppContext ec) {
        String sd, sf = "FECHA,NUMERO";
        // descriptor de formulario
        sd = "FACFECHA,PROVEEDOR,FECHA,NUMERO"; // ordenación de las columnas
        // Records load in FECHA,NUMERO order, while the columns sort by sd.
        FormDescriptor descriptor = new FormDescriptor(ec, "Albaranes pendientes", "COMALBARANES", sf, 2);
        // conceptos
        descriptor.addDateColumn("FECHA", "Fecha", sd);
        descriptor.addTextColumn("NUMERO", "Número", 15, sd);
        descriptor.addNumberColumn("TOTALBARAN", "Importe", 9, 2);
        return descriptor;
    }
} // END PurchaseDeliveryNotesWindow
