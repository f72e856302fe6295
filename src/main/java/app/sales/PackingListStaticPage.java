/*
 * Background for every page number: a fresh page holding the shared layout's color flag and its
 * prebuilt header, table and footer box.
 */
package app.sales;

import java.awt.Rectangle;

class PackingListStaticPage extends PageSource {

  final PackingListDataSource owner;

  PackingListStaticPage(final PackingListDataSource data, final Rectangle pageArea) {
    super(pageArea);
    this.owner = data;
  }

  @Override
  public PageBox pageAt(final int n) {
    final PageBox page = owner.layout.createPage();
    page.add(owner.layout.colorMode);
    page.add(owner.layout.footerPage);
    return page;
  }

}
