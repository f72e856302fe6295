/*
 * Title block for the operator time report. It numbers pages within sections recorded in the
 * factory's pageMap. If pageMap is empty, page numbers and counts are the global ones.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.XDate;

class OperatorTimePage extends TitleBlock {
	
	final OperatorTimeReportFactory factory;
	

	OperatorTimePage(OperatorTimeReportFactory factory, Rectangle rect,
			String head, String subhead, XDate toDate) {
		
		super(rect, head, subhead, toDate);
		this.factory = factory;
	}

	
	/**
	 * The page number counts from the entry that pageMap.ceiling(index) returns. For example, if
	 * it gives 5, page 7 is numbered 3.
	 */
	@Override
	public int localPageNumber(int index) {
		if (factory.pageMap.isEmpty())
			return index;
		
		return index - factory.pageMap.ceiling(index) + 1;
	}


	/**
	 * The count runs from the ceiling entry to the next higher entry, or to pageCount()+1 when
	 * none exists. For example, entries 5 and 9 give 4 pages.
	 */
	@Override
	public int localPageCount(int index) {
		if (factory.pageMap.isEmpty())
			return pageCount();
		
		int start = factory.pageMap.ceiling(index);
		int end = pageCount() + 1;
		Integer n = factory.pageMap.higher(index);
		if (n != null)
			end = n;
		
		return end - start;
	}
}
