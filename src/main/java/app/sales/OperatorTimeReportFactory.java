/*
 * Builds the operator time report's parts: a WorkHoursDetail body, an OperatorTimePage header and
 * OperatorTimeRows for row output. It also holds pageMap, which the header reads to number pages
 * per section.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.IntSparseSet;

class OperatorTimeReportFactory extends BaseDocument2 {

	/**
	 * Shared mutable section map. OperatorTimePage reads it, and it is passed to WorkHoursDetail
	 * with this factory.
	 */
	IntSparseSet pageMap = new IntSparseSet();
	final TimeLogReport owner;
	
	
	OperatorTimeReportFactory(TimeLogReport owner, FieldMap restrictions) {
		super(owner, restrictions);
		this.owner = owner;
	}

	
	@Override
	public PageSource createTable(Rectangle rect,
			Connection conn, FieldMap params) {

		return new WorkHoursDetail(this, rect, conn, params);
	}


	@Override
	public PageSource createHeader(Rectangle rect,
			Connection conn, FieldMap params) {

		// The header gets no heading text and no date, only the owner's subtitle.
		return new OperatorTimePage(this, rect, null, owner.getSubtitle(), null);
	}


	@Override
	public ReportRows createReader(ReportOutput output,
			Connection conn, FieldMap params) throws IOException {
		
		return new OperatorTimeRows(this, output, conn, params);
	}
}
