/*
 * Resizable window that hosts the payment methods dialog, with a static factory for its menu entry
 * under code FORMASPAGO.
 */
package app.sales;

public class PaymentMethodsWindow extends BaseWindow
{
  public PaymentMethodsWindow(AppContext parentContext)
  {
    super(parentContext);
    setResizable(true);
    new PaymentMethodsDialog(this);
  }

  public static FormDescriptor createMenuEntry(AppContext parentContext)
  {
    return new FormDescriptor(
      parentContext, "Formas de pago", "FORMASPAGO", 2, 30);
  }
}
