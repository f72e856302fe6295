/*
 * Produces the same references as plain rows: the constructor writes one header row of five
 * titles, then each nextRow copies the current query row's five columns in that order and advances
 * the cursor, returning false once the query is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

 
class CustomerArticleRows extends ReportRows {
	private SQLQuery query;
	final CustomerArticleReport report;

	 CustomerArticleRows(CustomerArticleReport report, ReportOutput area, Connection connection, FieldMap filters) throws IOException {
		super(area);
		this.report=report;
		
		query=report.createQuery (connection, filters);
		
		addHeader ("C\u00f3digo");	
		addHeader ("C. barras");	
		addHeader ("Art\u00edculo");
		addHeader ("Referencia cliente");	 
		addHeader ("C. barras cliente");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) return false;
		
		addValue (query.get ("ARTICULO"));	
		addValue (query.get ("A.CBARRAS"));	
		addValue (query.get ("A.NOMBRE"));
		addValue (query.get ("REFERENCIA"));	 
		addValue (query.get ("CBARRAS"));
		endRow();
		
		query.next();
		return true;
	}		
}
