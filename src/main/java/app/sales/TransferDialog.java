/*
 * Shows warehouse transfer notes in one window: a header panel and a lines panel, both built by
 * overridable factory methods. initPanels builds them, wires the header's tabs, calls the onInit
 * hook and loads the header. A static helper describes the transfer list with the names of both
 * warehouses.
 */
package app.sales;

import lombok.SneakyThrows;

public class TransferDialog extends BaseWindow {

    protected Session session;
    protected ManagementParams parentForm;
    protected TransferNote listPanel;
    protected TransferLines detailPanel;

    public TransferDialog(AppContext context, ManagementParams parentForm) {
        this(context, parentForm, true);
    }

    /**
     * With initPanels false both panels stay null, so a subclass can set up its own state and call
     * initPanels itself.
     */
    public TransferDialog(AppContext context,
                          ManagementParams parentForm, boolean initPanels) {
        super(context);
        setResizable(true);
        setRememberSize(true);
        this.session = parentForm.getSession();
        this.parentForm = parentForm;
        if (initPanels)
            initPanels();
    }

    @SneakyThrows
    protected void initPanels() {
        listPanel = createListPanel();
        detailPanel = createDetailPanel();
        // The header's tabs hold the lines' view, so they are built once both panels exist.
        listPanel.buildTabs();
        // The hook runs after both panels and tabs exist but before data is loaded.
        onInit();
        listPanel.load();
    }

    protected TransferNote createListPanel() {
        return new TransferNote(this, true);
    }

    protected TransferLines createDetailPanel() {
        return new TransferLines(this, true);
    }

    protected void onInit() {
    }

    /**
     * Keyed by year and number; each warehouse column joins ALMACENES under its own alias, SAL for
     * outgoing and ENT for incoming, so both names can appear.
     */
    public static FormDescriptor buildTransferList(AppContext context) {
        String key = "ANYO,NUMERO";
        FormDescriptor list = new FormDescriptor(context, "Albaranes de traspaso", "TRASPASOS", key);
        list.addColumn("ANYO", "Año", 4, key);
        list.addColumn("NUMERO", " Número ", 6, key);
        list.addColumn("FECHA", "Fecha");
        String sourcePath = "ALMSAL," + key;
        list.addColumn("ALMSAL", "", 3, sourcePath);
        list.addJoin("ALMSAL", "CODIGO", "ALMACENES SAL");
        list.addJoinedColumn("SAL.NOMBRE", "Almacén de salida", 25);
        String dstPath = "ALMENT," + key;
        list.addColumn("ALMENT", "", 3, dstPath);
        list.addJoin("ALMENT", "CODIGO", "ALMACENES ENT");
        list.addJoinedColumn("ENT.NOMBRE", "Almacén de entrada", 25);
        return list;
    }

    /**
     * Imprimir: the note shown, stored and without unsaved changes, goes to its sheet
     * ("TraspasosFichas"), whose dialog asks the copies and a format of Formatos de traspaso.
     */
    @Override
    public void printDocument() {
        if (!listPanel.isNewRecord() && !listPanel.isModified())
            getAppContext().runReport("TraspasosFichas", listPanel.getFields());
    }

    @Override
    public void saveSettings() {
        // Header panel bounds are stored under the same key as the printed sheet.
        settings().storeBounds("TraspasosFichas", listPanel.getBounds());
    }

}
