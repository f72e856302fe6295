/*
 * Supplies notice pages: the first comes from ReportPageSource, later ones from NoticePage, and
 * the rows come from INF_AVISOSPRN.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;

import lib.util.XMap;

public class NoticeSpec extends ExportFormat
{
	int pageCount;
	ReportLayout layout;
	SQLQuery query;
	
	public NoticeSpec() { initialize(); }

	@Override
	public PageSource createFirstPage(Rectangle rect, XMap map)
	{ return new ReportPageSource(this, rect, map); }
	
	@Override
	public PageSource createNextPage(Rectangle rect, XMap map)
	{ return new NoticePage(this, rect); }
	
	protected SQLQuery runQuery(XMap map)
	{
		SQLQuery s = createQuery("CALL INF_AVISOSPRN (?,?,?)");
		int i = 1;
		s.set(i++, map.get("ANYO"));
		s.set(i++, map.get("NUMERO"));
		s.set(i++, map.get("FORMATO"));
		s.run();
		return s;
	}
	
	/**
	 * Maps page i to a copy index cycling 0..pageCount, and with duplex each pair of pages shares
	 * one; pageCount 1 and i 3 give ((3+1)/2-1)%2 = 1.
	 */
	int columnIndex(int i)
	{	
		return ((layout.duplexPage == null 
		? i : (i+1)/2)-1) % (pageCount + 1);
	}
}
