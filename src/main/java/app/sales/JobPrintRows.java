/*
 * Extends DeliveryNotePage so that each page it returns, when the PENDIENTE input was set, records
 * the current row's job key through JobPrintQuery.recordJobKey.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.XMap;

class JobPrintRows extends DeliveryNotePage {

	private boolean hasPending;

	final JobPrintQuery jobQuery;

	JobPrintRows(JobPrintQuery query, Rectangle rectangle, XMap input) {
		super(query, rectangle, input);
		jobQuery = query;
		hasPending = input.getBoolean("PENDIENTE");
	}

	@Override
	public PageBox pageAt(int index) {
		PageBox page = super.pageAt(index);
		if (page != null) {
			// Only pages that were actually produced record a key, so a null page adds nothing.
			if (hasPending) jobQuery.recordJobKey(row);
		}
		return page;
	}
}
