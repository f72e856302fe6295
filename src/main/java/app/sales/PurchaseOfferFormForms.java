/*
 * Opens the purchase offer format screen and constructs an OrderOfferForm with itself as owner.
 * buildDescriptor returns the same title with the FORCOMOFER key.
 */
package app.sales;

/**
 * Maintenance of purchase offer formats (FORCOMOFER).
 */
public class PurchaseOfferFormForms extends BaseForm2 {

  public PurchaseOfferFormForms(AppContext ac) {
    super(ac, "Formatos de ofertas de compra");
    new OrderOfferForm(this);
  }

  public static FormDescriptor buildDescriptor(AppContext ac) {
    return new FormDescriptor(ac, "Formatos de ofertas de compra", "FORCOMOFER", 2, 40);
  }
}
