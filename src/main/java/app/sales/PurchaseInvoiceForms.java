/*
 * Opens the purchase invoice format screen and builds an InvoiceFormEditor for it. buildDescriptor
 * returns the same title with the FORCOMFAC key.
 */
package app.sales;

/**
 * Maintenance of purchase invoice formats (FORCOMFAC).
 */
public class PurchaseInvoiceForms extends BaseForm2 {

  public PurchaseInvoiceForms(AppContext ac) {
    super(ac, "Compras - Formatos de facturas");
    new InvoiceFormEditor(this);
  }

  public static FormDescriptor buildDescriptor(AppContext ac) {
    return new FormDescriptor(ac, "Compras - Formatos de facturas", "FORCOMFAC", 2, 40);
  }
}
