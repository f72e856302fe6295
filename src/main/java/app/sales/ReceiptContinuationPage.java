/*
 * Builds pages that carry only the printed layout rows for receipts. There is one row for each
 * original or copy, and rows stop at the receipt count that the owning definition has reached. In
 * duplex mode even page numbers yield no page, and odd ones are renumbered, so pages 1, 3 and 5
 * read the rows of pages 1, 2 and 3.
 */
package app.sales;

import java.awt.Rectangle;

/** Una página vacía que contiene sólo el diseño de un recibo. */
class ReceiptContinuationPage extends PageSource {

  final ReceiptReportDef owner;

  // Constructor.
  ReceiptContinuationPage(ReceiptReportDef owner, Rectangle pageBounds) {
    super(pageBounds);
    this.owner = owner;
  }

  @Override
  public PageBox pageAt(int pageNumber) {
    if (owner.layout.duplex) {
      if (pageNumber % 2 == 0) {
        return null;
      }
      pageNumber = (pageNumber / 2) + 1;
    }
    PageBox page = toPageBox();
    for (int lineIndex = 0; lineIndex < owner.layout.linesPerPage; lineIndex++) {
      int absoluteLine = lineIndex + (pageNumber - 1) * owner.layout.linesPerPage;
      // Row k belongs to receipt k / copies, and rows stop once that reaches the receipts fetched
      // so far; with copies 2 and pageCounter 3, rows 0 to 5 print and row 6 stops.
      if (absoluteLine / owner.copies >= owner.pageCounter) {
        break;
      }
      Row row = owner.layout.createLine(lineIndex);
      if (absoluteLine % owner.copies > 0) {
        // Imprimir copia.
        row.setCopyMode(owner.layout.colorCopy);
        row.add(owner.layout.copyLabel);
      } else {
        // Imprimir original
        row.setCopyMode(owner.layout.colorOriginal);
      }
      row.add(owner.layout.layoutManager);
      page.add(row);
    }
    return page;
  }
}
