package app.sales;

/**
 * Consulta de proveedores: the contact window of the creditors over the suppliers' table.
 */
public class SupplierDetailWindow extends CreditorsWindow {

  public SupplierDetailWindow(AppContext context, ManagementParams source) {
    super(context, source, "PROVEEDORES");
    createSubpages();
    finishSetup();
  }
}
