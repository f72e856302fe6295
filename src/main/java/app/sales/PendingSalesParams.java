/*
 * Collects the listing's filters: end date, customer number with its looked-up name, and three
 * checkboxes. Each filter is registered under the parameter name that
 * PendingSalesReport.runReportQuery reads.
 */
package app.sales;

class PendingSalesParams extends FilterDialog {
  
  private TextField dateField = new DateField();
  
  private TextField customerField;
  private TextField customerNameField;
  private CheckBox includeDeliveryNotes;
  private CheckBox includeJobs;
  private CheckBox signedOnly;
  
  final PendingSalesReport report;

  
  PendingSalesParams(PendingSalesReport report) {
    super(report);
    this.report = report;
    
    customerField = new NumberField(report.session.getCustomerDigits());
    customerNameField = new TextField(40);
    includeDeliveryNotes = new CheckBox("Incluir albaranes no facturables");
    includeJobs = new CheckBox("Incluir trabajos no facturables");
    signedOnly = new CheckBox("Incluir s\u00f3lo los documentos firmados");
    
    registerParameters();
    buildLayout();
  }

  
  /**
   * These keys must match the names runReportQuery passes to the procedure. FECHAFIN is also read
   * by PendingSalesData for its caption.
   */
  private void registerParameters() {
    FieldMap parms = getParameters();
    parms.register("FECHAFIN", dateField);
    parms.register("CLIENTE", customerField);
    parms.register("ALBNOFAC", includeDeliveryNotes);
    parms.register("TRANOFAC", includeJobs);
    parms.register("FIRMADOS", signedOnly);
    
    // Links the customer number to its name field through the CLIENTES lookup.
    BindingHelper.bindLookup(this, customerField, customerNameField, "CLIENTES", "Cliente");
  }

  
  private void buildLayout() {
    FormPanel2 layout = new FormPanel2();
    layout.addRow("Fecha fin:", dateField);
    layout.addPairRow("Cliente:", customerField, customerNameField);
    layout.addSpace(4);
    layout.addRow("", includeDeliveryNotes);
    layout.addRow("", includeJobs);
    layout.addRow("", signedOnly);
    
    getContentPane().add(layout);
  }

  
}
