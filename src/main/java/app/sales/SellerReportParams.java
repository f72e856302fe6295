/*
 * Builds the parameter dialog for the sales-by-seller report. It creates entry fields for seller,
 * date range and warehouse, binds them under the parameter keys that the report's query reads, and
 * attaches code-to-description lookups. It then lays the fields out in a form together with the
 * report's output destination selector. The constructor must create every field before
 * addParameters and buildLayout run, because both methods use them.
 */
package app.sales;

/**
 * Clase dialogo para crear los parametros para el vendedor.
 */
class SellerReportParams extends FilterDialog {
    private TextField sellerField;
    private TextField sellerDescField;
    private TextField startDateField;
    private TextField endDateField;
    private TextField warehouseField;
    private TextField warehouseDescField;

    final SellerSalesReport report;

    SellerReportParams(SellerSalesReport report) {
        super(report);
        this.report = report;

        // The seller field width follows the code length given by the report's session object, so
        // the report must have its seller assigned before it builds this dialog.
        sellerField = new NumberField(report.seller.getCodeLength());
        sellerDescField = new TextField(40);
        startDateField = new DateField();
        endDateField = new DateField();
        warehouseField = new NumberField(3);
        warehouseDescField = new TextField(40);

        addParameters();
        buildLayout();
    }

    private void addParameters() {
        FieldMap params = getParams();
        // These keys are the ones SellerSalesReport.querySales reads, so renaming one here changes
        // which value reaches the stored procedure.
        params.bind("VENDEDOR", sellerField);
        params.bind("FECHAINI", startDateField);
        params.bind("FECHAFIN", endDateField);
        params.bind("ALMACEN", warehouseField);

        // The description fields are only filled by lookups and are never bound as parameters, so
        // only codes and dates reach the query.
        BindingHelper.bindLookup(this, sellerField, sellerDescField, "REPRESENTANTES", "Vendedor");
        addLookup(warehouseField, warehouseDescField, "ALMACENES", "Almacén");
    }

    /**
     * Crear todos los componentes del frame.
     */
    private void buildLayout() {
        FormPanel2 form = new FormPanel2();
        form.addRow("Vendedor:", sellerField, sellerDescField);
        form.addLabeledField("Fecha Inicio:", startDateField);
        form.addLabel("  Fin:");
        form.addField(endDateField);
        form.addRow("Almacén:", warehouseField, warehouseDescField);
        form.addGap(4);
        form.addLabeledField("Destino:", report.getDestinationSelector(true)); // para imprimir
        getContentPane().add(form);
    }
}
