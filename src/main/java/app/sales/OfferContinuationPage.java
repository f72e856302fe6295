/*
 * Builds the back of each printed sheet: a page index recorded in owner.pageCounter gets no back,
 * and any other gets a duplex layout coloured as original below owner.pageLimit and as copy from
 * it on.
 */
package app.sales;

import java.awt.Rectangle;

class OfferContinuationPage extends PageSource {

	final OfferPrintModel owner;

	OfferContinuationPage(OfferPrintModel owner, Rectangle rectangle) {
		super(rectangle);
		this.owner = owner;
	}

	@Override
	public PageBox pageAt(int i) {
		if (owner.pageCounter.contains(i))
			return null;
		PageBox page = owner.style.createDuplexLayout();
		page.add(i < owner.pageLimit ? owner.style.colorOriginal : owner.style.colorCopy);
		page.add(owner.style.mainPage);
		return page;
	}
}
