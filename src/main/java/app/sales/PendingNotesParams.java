/*
 * Builds the filter dialog for the pending notes report. Warehouse, register, client and sort
 * order are registered in the dialog's parameter map under the keys that buildPendingQuery reads.
 * Each code field is bound to a lookup that fills its companion name field. The name fields stay
 * out of the parameter map, so they only show names on the form. The constructor creates all
 * fields before addFilters registers them and buildLayout places them on the form.
 */
package app.sales;

class PendingNotesParams extends FilterDialog {
  private TextField warehouseFilter = new NumberField(3);
  private TextField warehouseNameFilter = new TextField(40);
  private TextField registerFilter = new NumberField(2);
  private TextField registerNameFilter = new TextField(30);
  private TextField clientFilter;
  private TextField clientNameFilter;
  private ChoiceField orderBy;

  final PendingNotesReport report;

  PendingNotesParams(PendingNotesReport report) {
    super(report);
    this.report = report;
    // Created here rather than at the declaration because its width comes from the report
    // session's client code digits.
    clientFilter = new NumberField(report.session.getClientCodeDigits());
    clientNameFilter = new TextField(40);
    orderBy = new ChoiceField(false);
    orderBy.reset();
    // FECHA and CLIENTE are the only values buildPendingQuery accepts for ORDEN; any other value
    // there throws AssertionError.
    orderBy.addOption("Fecha", "FECHA");
    orderBy.addOption("Cliente", "CLIENTE");
    addFilters();
    buildLayout();
  }

  private void addFilters() {
    FieldMap params = getParams();
    // Añadimos los parámetros del informe:
    params.put("ALMACEN", warehouseFilter);
    params.put("CAJA", registerFilter);
    params.put("CLIENTE", clientFilter);
    params.put("ORDEN", orderBy);
    // Vinculamos los filtros con las tablas de las que se obtienen sus nombres:
    bindLookup(warehouseFilter, warehouseNameFilter, "ALMACENES", "Almacén");
    // A register is identified by warehouse plus number, so this separate map ties both fields and
    // the name field to the ALMACEN, NUMERO and NOMBRE columns of CAJASPV.
    FieldMap registerParams = new FieldMap();
    registerParams.put("ALMACEN", warehouseFilter);
    registerParams.put("NUMERO", registerFilter);
    registerParams.put("NOMBRE", registerNameFilter);
    bindCompositeLookup("ALMACEN,NUMERO", registerParams, "CAJASPV", "Caja");
    bindCompositeKey("NUMERO", registerParams, "CAJASPV");
    BindingHelper.bindLookup(this, clientFilter, clientNameFilter, "CLIENTES", "Cliente");
  }

  private void buildLayout() {
    FormLayoutPanel form = new FormLayoutPanel();
    form.addLookupRow("Almacén:", warehouseFilter, warehouseNameFilter);
    form.addLookupRow("Caja:", registerFilter, registerNameFilter);
    form.addLookupRow("Cliente:", clientFilter, clientNameFilter);
    form.addRow("Ordenación:", orderBy);
    form.addGap(4);
    form.addRow("Destino:", report.destinationSelector(true));
    getContentPane().add(form);
  }
}
