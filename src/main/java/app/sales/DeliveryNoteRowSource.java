/*
 * Serves the report's stored pages one at a time, building each print area on request.
 */
package app.sales;

import java.awt.Rectangle;

class DeliveryNoteRowSource extends PageSource {
	final DeliveryNoteReport2 report;
	
	DeliveryNoteRowSource(DeliveryNoteReport2 rep, Rectangle size) {
		super(size);
		report = rep;
	}

	// Page numbers start at 1
	@Override
	public PageBox pageAt(int index) {
		// An empty page list yields null for any index.
		if (report.pages.isEmpty()) return null;
		PrintAreaBuilder b = (PrintAreaBuilder) report.pages.get(index - 1);
		return b == null ? null : b.buildPrintArea();
	}
	
}
