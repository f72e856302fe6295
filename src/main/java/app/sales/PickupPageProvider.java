/*
 * Serves printable pages of a pickup job by 1-based index, one page per page factory collected by
 * the job, and null past the end.
 */
package app.sales;

import java.awt.Rectangle;

class PickupPageProvider extends PageSource {
	final PickupPrintJob owner;
	
	PickupPageProvider(PickupPrintJob owner, Rectangle paperSize) {
		super(paperSize);
		this.owner = owner;
	}
	
	@Override
	public PageBox pageAt(int index) {
		if (this.owner.pageBuilders.isEmpty() || index > this.owner.pageBuilders.size()) return null;
		DocumentPageFactory builder = (DocumentPageFactory) this.owner.pageBuilders.get(index - 1);
		return builder == null ? null : builder.createPage();
	}
}
