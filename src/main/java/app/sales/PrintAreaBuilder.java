/*
 * Wraps a layout's body panel in a page box, colored for an original or a copy.
 */
package app.sales;

class PrintAreaBuilder {
  private DeliveryNoteLayout layout;
  private boolean isCopy;

  
  PrintAreaBuilder(DeliveryNoteLayout layout, boolean isCopy) {
    this.layout = layout;
    this.isCopy = isCopy;
  }
  
  
  final PageBox buildPrintArea() {
    PageBox printArea = layout.createPrintArea();
    // Uses the copy or the original color flag read from the layout's row.
    printArea.setColor(isCopy ? layout.colorCopy : layout.colorOriginal);
    printArea.add(layout.bodyPanel);
    return printArea;
  }
  
}
