/*
 * Filter form for the shipment listing by date. It binds an agency code with its name and a start
 * and end date into the field map, under the keys that ShipmentListPages and ShipmentListReport
 * read. TransportAgencyWindow.linkAgency ties the code field to the name field.
 */
package app.sales;

class ShipmentListForm extends FilterDialog
{
  private TextField agencyCode;
  private TextField agencyName;
  private TextField dateFrom;
  private TextField dateTo;
  final ShipmentListReport report;


  ShipmentListForm(ShipmentListReport report)
  {
    super(report);
    this.report = report;
    // The agency code width comes from the session parameters.
    agencyCode = new CodeField(this.report.params.getCodeLength());
    agencyName = new TextField(40);
    dateFrom = new DateField();
    dateTo = new DateField();
    initFields();
    layoutForm();
  }

  private void initFields()
  {
    FieldMap params = getFieldMap();
    params.bind("ATRANSPORTE", agencyCode);
    params.bind("NOMBRE", agencyName);
    params.bind("FECHAINI", dateFrom);
    params.bind("FECHAFIN", dateTo);
    TransportAgencyWindow.linkAgency(this, agencyCode, agencyName, "Agencia transporte");
  }

  private void layoutForm()
  {
    FormPanel container = new FormPanel();
    container.addRow("Agencia transporte:", agencyCode, agencyName);
    container.addRow("Fecha inicio:", dateFrom, "  Fin:");
    container.append(dateTo);
    getContentPane().add(container);
  }
}
