/*
 * Turns a built InvoiceForm into one page: a PageBox with the original or copy color, the main
 * panel as content and the slip frame when there is one.
 */
package app.sales;

//--- Plantilla para la impresión del cuerpo de un documento ---
class InvoicePage {

  private InvoiceForm layout;
  private boolean copy;


  InvoicePage(InvoiceForm layout, boolean copia) {
    this.layout = layout;
    this.copy = copia;
  }

  final PageBox buildPage() {
    PageBox pageBox = layout.createPage();
    pageBox.setColor(copy ? layout.copyColor : layout.originalColor);
    pageBox.setContent(layout.mainPanel);
    if (layout.addressBlock != null)
      pageBox.setFrame(layout.addressBlock);
    return pageBox;
  }
}
