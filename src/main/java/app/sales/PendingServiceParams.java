/*
 * Collects the filters for the pending-by-service-date report and binds them into the dialog's
 * FieldMap for PendingServiceReport to read. The warehouse pair is created for both kinds, but it
 * is bound, looked up and shown only when the report has a warehouse, which is the case for
 * purchases.
 */
package app.sales;

class PendingServiceParams extends FilterDialog {
    private TextField startDate = new DateField();
    private TextField endDate = new DateField();
    private TextField articleCode = new TextField(15);
    private TextField articleName = new TextField(45);
    private TextField serialCode = new TextField(2);
    private TextField serialName = new TextField(30);
    private TextField subjectCode;
    private TextField subjectName;
    private TextField warehouseCode;
    private TextField warehouseName;
    final PendingServiceReport report;

    PendingServiceParams(PendingServiceReport r) {
        super(r);
        report = r;
        // The code field takes as many digits as a client or supplier code (getCompanyCode gives
        // that length), unlike the fixed sizes of the other code fields.
        subjectCode = new NumberField(report.session.getCompanyCode());
        subjectName = new TextField(40);
        warehouseCode = new NumberField(3);
        warehouseName = new TextField(40);
        registerParams();
        buildLayout();
    }

    private void registerParams() {
        FieldMap params = getFields();
        // Bind order matters: createQuery reads its first five filter values by position (valueAt
        // 1 to 5), not by name.
        params.bind("FECHAINI", startDate);
        params.bind("FECHAFIN", endDate);
        params.bind("ARTICULO", articleCode);
        params.bind("SERIE", serialCode);
        params.bind("SUJETO", subjectCode);
        params.bind("A.NOMBRE", articleName);
        params.bind("S.NOMBRE", subjectName);
        if (report.hasWarehouse) {
            params.bind("ALMACEN", warehouseCode);
            params.bind("AL.NOMBRE", warehouseName);
            bindLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
        }

        bindLookup(articleCode, articleName, "ARTICULOS", "Artículo");
        bindLookup(serialCode, serialName, report.lineTable, "Serie");
        // The party lookup runs against suppliers or clients and is titled with the report's party
        // label.
        BindingHelper.bindLookup(this, subjectCode, subjectName, report.partyTable, report.partyLabel);
    }

    private void buildLayout() {
        FormPanel2 layout = new FormPanel2();
        layout.newRow("Fecha inicio:", startDate);
        layout.addLabel("  Fin:");
        layout.addField(endDate);
        layout.addRow("Artículo:", articleCode, articleName);
        layout.addRow("Serie:", serialCode, serialName);
        layout.addRow(report.partyLabel + ":", subjectCode, subjectName);
        if (report.hasWarehouse) {
            layout.addRow("Almacén:", warehouseCode, warehouseName);
        }

        layout.addGap(4);
        layout.newRow("Destino:", report.getDestinationField(true));
        getContentPane().add(layout);
    }
}
