/*
 * Filter dialog for the point-of-sale document listing. It creates the date, warehouse, cash
 * register, client and seller fields, the document-type checkboxes and the line-detail checkbox.
 * It then registers each one in the dialog's field map under the parameter key the listing reads,
 * and wires code-to-name lookups for the four coded fields. The constructor runs in a fixed order:
 * create the widgets, then bindFields, then buildLayout, which only places the already bound
 * widgets on one panel.
 */
package app.sales;

class DocumentFilterForm extends FilterDialog {
// .......... Instance variables ...............................................
    private TextField fromDate = new DateField();
    private TextField toDate = new DateField();
    private TextField warehouse = new NumberField(3);
    private TextField warehouseName = new TextField(40);
    private TextField cash = new NumberField(2);
    private TextField cashName = new TextField(30);
    private TextField client;
    private TextField clientName;
    private TextField seller;
    private TextField sellerName;
    private CheckBox ticketType;
    private CheckBox invoiceType;
    private CheckBox noteType;
    private CheckBox parkedType;
    private CheckBox detailType;

    /**
     * Report that opened the dialog; it supplies the database settings for the client and seller
     * fields and the destination selector.
     */
    final PosDocumentReport owner;

// .......... Constructor ......................................................
    DocumentFilterForm(PosDocumentReport report) {
        super(report);
        owner = report;
        // Field initializers run before owner is assigned, so these two fields, which need
        // owner.database, can only be created here.
        client = new NumberField(owner.database.getCompanyCode());
        clientName = new TextField(40);
        seller = new NumberField(owner.database.getCompanyCode());
        sellerName = new TextField(40);
        ticketType = new CheckBox("Ticket");
        invoiceType = new CheckBox("Factura");
        noteType = new CheckBox("Nota");
        parkedType = new CheckBox("Aparcado");
        detailType = new CheckBox("Detallar líneas");
        bindFields();
        buildLayout();
    }

// .......... fun--- --- bindFields ..........................................
    private void bindFields() {
        // Primary field Map
        FieldMap params = getFieldMap();
        // These keys are the same names DocumentListReport.buildQuery and
        // DocumentListPage.buildGroups read from their XMap, so a renamed key silently drops that
        // filter.
        params.put("FECHAINI", fromDate);
        params.put("FECHAFIN", toDate);
        params.put("ALMACEN", warehouse);
        params.put("CAJA", cash);
        params.put("CLIENTE", client);
        params.put("VENDEDOR", seller);
        params.put("TICKET", ticketType);
        params.put("FACTURA", invoiceType);
        params.put("NOTA", noteType);
        params.put("APARCADO", parkedType);
        params.put("DETALLAR", detailType);
        // Lookup names
        params.put("ALMACEN_NOM", warehouseName);
        params.put("CAJA_NOM", cashName);
        params.put("CLIENTE_NOM", clientName);
        params.put("VENDEDOR_NOM", sellerName);

        // Warehouse lookup
        addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");

        // Cash register lookup by warehouse and number
        FieldMap cashParams = new FieldMap();
        cashParams.put("ALMACEN", warehouse);
        cashParams.put("NUMERO", cash);
        cashParams.put("NOMBRE", cashName);
        // Cash registers are keyed by warehouse and number together, so the cash name resolves
        // only against the warehouse currently entered.
        addCompositeLookup("ALMACEN,NUMERO", cashParams, "CAJASPV", "Caja");
        bindLookupKey("NUMERO", cashParams, "CAJASPV");

        // Client and seller lookups
        BindingHelper.addLookup(this, client, clientName, "CLIENTES", "Cliente");
        BindingHelper.addLookup(this, seller, sellerName, "REPRESENTANTES", "Vendedor");

        // Validation
        setRequired(fromDate, "Fecha Inicio");
        setRequired(toDate, "Fecha Fin");

        // Defaults
        setDefault(ticketType, Boolean.valueOf(true));
        setDefault(invoiceType, Boolean.valueOf(true));
        setDefault(noteType, Boolean.valueOf(true));
        setDefault(parkedType, Boolean.valueOf(true));
        setDefault(detailType, Boolean.valueOf(true));
    }

// .......... fun--- --- buildLayout ..........................................
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        // The end date is appended to the start date's row instead of getting a row of its own.
        panel.addRow("Fecha inicio:", fromDate, "  Fin:");
        panel.append(toDate);
        panel.addRow(" ", detailType);
        panel.addRow("Almacén:", warehouse, warehouseName);
        panel.addRow("Caja:", cash, cashName);
        panel.addRow("Cliente:", client, clientName);
        panel.addRow("Vendedor:", seller, sellerName);
        panel.addSpace(4);
        panel.addRow("Tipo:", ticketType, invoiceType);
        panel.append(noteType);
        panel.append(parkedType);
        panel.addSpace(4);
        panel.addWideRow("Destino:", owner.getDestinationSelector(true));
        getContentPane().add(panel);
    }
}
