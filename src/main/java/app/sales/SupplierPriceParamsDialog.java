/*
 * Builds the supplier price parameter window: a supplier code and name row plus the report's
 * destination panel. The two fields are bound as PROVEEDOR and NOMBRE and linked through a lookup
 * on PROVEEDORES. SupplierPriceReport.buildQuery reads PROVEEDOR.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class SupplierPriceParamsDialog extends FilterDialog {
  private TextField supplierField;
  private TextField nameField;

  final SupplierPriceReport owner;

  SupplierPriceParamsDialog(SupplierPriceReport report) {
    super(report);
    owner = report;

    supplierField = new NumberField(owner.context.getCompanyCode());
    nameField = new TextField(40);

    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new EmptyBorder(4, 4, 4, 4));

    panel.addRow("Proveedor:", supplierField, nameField);

    panel.setColumnCount(4);
    panel.addItem("Destino:", report.createDestinationPanel(true));

    getContentPane().add(panel);

    FieldMap params = getParams();
    params.bind("PROVEEDOR", supplierField);
    params.bind("NOMBRE", nameField);

    BindingHelper.bindLookup(this, supplierField, nameField,
        "PROVEEDORES", "Proveedor");
  }
}
