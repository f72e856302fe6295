/*
 * Produces each page by drawing the shared mainPage on a fresh page from the layout, colored with
 * originalColor below pageLimit and copyColor from there on.
 */
package app.sales;

import java.awt.Rectangle;

class InvoicePrintPage extends PageSource {
   final InvoicePrintJob job;

   InvoicePrintPage(InvoicePrintJob printJob, Rectangle bounds) {
      super(bounds);
      this.job = printJob;
   }

   @Override
   public PageBox pageAt(int pageIndex) {
      PageBox page = this.job.layout.createPage();
      page.setColored(pageIndex < this.job.pageLimit?this.job.layout.originalColor:this.job.layout.copyColor);
      page.add(this.job.layout.mainPage);
      return page;
   }
}
