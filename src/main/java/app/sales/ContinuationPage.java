/*
 * Builds one page of a job report from the shared layout: the page content, then letterhead and
 * footer when the header flag is set, and last an original or copy stamp. The stamp is chosen from
 * the report's per-page flags.
 */
package app.sales;

import java.awt.Rectangle;

public class ContinuationPage extends PageSource {

  private boolean showHeader = true;
  final JobReport report;

  protected ContinuationPage(JobReport report, Rectangle bounds) {
    super(bounds);

    this.report = report;
  }

  @Override
  public PageBox pageAt(int pageIndex) {
    // No page is made until the layout exists. Indices found in the report cache are skipped, such
    // as the duplex blank pages that DeliveryNotePage records there.
    if (report.layout == null || report.cache.contains(pageIndex))
      return null;

    // Create box
    PageBox page = report.layout.createPage();

    // Add page elements
    page.add(report.layout.pageContent);
    if (showHeader) {
      page.add(report.layout.letterhead);

      if (report.layout.footer != null)
        page.add(report.layout.footer);
    }

    // Apply copy stamp
    Object copy = report.items.get(pageIndex - 1);

    // report.items holds one Boolean per page, and the 1-based pageIndex reads entry pageIndex-1.
    // True marks a copy and adds the copy label and copy color. False adds the original color.
    if (((Boolean) copy).booleanValue()) {
      page.add(report.layout.copyLabel);
      page.add(report.layout.copyColor);
    }
    else
      page.add(report.layout.originalColor);

    return page;
  }
}
