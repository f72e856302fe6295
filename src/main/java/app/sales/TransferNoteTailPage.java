package app.sales;

import java.awt.Rectangle;

/**
 * Generates extra pages for transfer note.
 */
class TransferNoteTailPage extends PageSource {

  final TransferNoteRowSource rowSource;

  TransferNoteTailPage(TransferNoteRowSource rowSource, Rectangle bounds) {
    super(bounds);

    this.rowSource = rowSource;
  }

  @Override
  public PageBox pageAt(int pageIndex) {
    // Skip filtered pages
    if (rowSource.rowFilter.contains(pageIndex))
      return null;

    // Build details page
    PageBox page = rowSource.rowTemplate.createPage();

    // Apply stamp
    page.add(pageIndex < rowSource.firstPageIndex ?
        rowSource.rowTemplate.colorOriginal : rowSource.rowTemplate.colorCopy);

    // Add header
    page.add(rowSource.rowTemplate.cabBlock);

    return page;
  }
}
