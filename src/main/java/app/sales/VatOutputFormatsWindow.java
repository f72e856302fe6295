/*
 * Window that hosts the output-VAT invoice format dialog, with a static menu-entry factory that
 * uses the same FORIVAREP code.
 */
package app.sales;

public class VatOutputFormatsWindow extends BaseForm2
{
  public VatOutputFormatsWindow(AppContext context)
  {
    super(context, "Formatos de IVA repercutido");
    new VatOutputFormatDialog(this);
  }

  public static FormDescriptor createMenuEntry(AppContext context)
  {
    return new FormDescriptor(
      context, "Formatos de IVA repercutido", "FORIVAREP", 2, 40);
  }
}
