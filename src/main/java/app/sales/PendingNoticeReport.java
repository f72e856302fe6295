/*
 * Before building each page, it records the notice at the query cursor when pending-only printing
 * is on and rows remain.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.XMap;

class PendingNoticeReport extends ReportPageSource {

	final PendingNoticeQuery query;

	PendingNoticeReport(PendingNoticeQuery spec, Rectangle rectangle, XMap input) {
		super(spec, rectangle, input);
		query = spec;
		spec.hasPending = input.getBoolean("PENDIENTE");
	}

	@Override
	public PageBox pageAt(int index) {
		// The key is recorded before super.pageAt moves the query forward.
		if (query.hasPending && query.getQuery().hasNext())
			query.recordPendingKey();
		return super.pageAt(index);
	}
}
