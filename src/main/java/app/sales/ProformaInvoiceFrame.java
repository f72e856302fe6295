/*
 * Builds the proforma window around an order's parameters: it holds the header panel and the
 * material lines panel, exposes the client VAT flag and the sales-conditions permission, and
 * offers a descriptor listing proformas.
 */
package app.sales;

public class ProformaInvoiceFrame extends BaseWindow {
    ManagementParams sourceOrder;
    Session companyData;
    PrefacturaPanel linesPanel;
    ManoObraPanel headerPanel;
    ProformaLinesPanel materialsPanel;

    public ProformaInvoiceFrame(AppContext context, ManagementParams userSession) {
        super(context);
        setResizable(true);
        this.sourceOrder = userSession;
        companyData = userSession.getSession();
        // linesPanel must be created before materialsPanel, because ProformaLinesPanel's
        // constructor reads owner.linesPanel and sourceOrder.
        linesPanel = new PrefacturaPanel(this);
        headerPanel = new ManoObraPanel(this);
        materialsPanel = new ProformaLinesPanel(this);
        linesPanel.setMaster(null);
        linesPanel.buildPanel();
    }

    public static FormDescriptor createPrefacturaWindow(AppContext context, Session session) {
        FormDescriptor descriptor = JobWindow.createTable(context, session);
        descriptor.setTitle("Prefacturas");
        descriptor.setWhere("PREFACTURA<>NULL");
        return descriptor;
    }

    final Boolean getCheckedFlag() {
        // May return null; ProformaLinesPanel.loadDefaultVat treats null the same as false.
        return (Boolean) linesPanel.ivaCliente.getObject();
    }

    final boolean canChangeSalesConditions() {
        return this.getAppContext().getUser().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
    }
}
