/*
 * Builds one page of a shipment document: a new page box from the document, colored by the copy
 * flag, holding its main layout.
 */
package app.sales;

class DocumentPageFactory {
	private ShipmentDocument document;
	private boolean colorCopy;

	DocumentPageFactory(ShipmentDocument doc, boolean copy) {
		this.document = doc;
		this.colorCopy = copy;
	}
	
	final PageBox createPage() {
		PageBox r = this.document.createPage();
		r.setColor(this.colorCopy ?
				this.document.colorCopy : this.document.colorOriginal);
		r.add(this.document.mainPage);
		return r;
	}
}
