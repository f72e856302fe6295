/*
 * Opens a window titled 'Compras - Formatos de pedidos' and constructs a PurchaseOrderForm2 with
 * it as owner; createDescriptor describes the window under the code FORCOMPED.
 */
package app.sales;

public class PurchaseFormats extends BaseForm2
{
    public PurchaseFormats(final AppContext context) {
        super(context, "Compras - Formatos de pedidos");
        new PurchaseOrderForm2(this);
    }
    
    public static FormDescriptor createDescriptor(final AppContext context) {
        return new FormDescriptor(context, "Compras - Formatos de pedidos", "FORCOMPED", 2, 40);
    }
}
