/*
 * Customer article reference report: the constructor creates the filter dialog, createPage and
 * createRows build the paginated and row-by-row outputs, and both take their data from createQuery
 * with the chosen client code. applyFilters copies a given client code into the dialog before
 * regenerating.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

public class CustomerArticleReport extends ReportBase {
	Session session;
	
	public CustomerArticleReport(AppContext app, Session session) {
		super(app, "Referencias de art\u00edculos por cliente");
		this.session= session;
		// The dialog is not kept here; applyFilters reaches it through getFilterDialog and casts
		// it to this type.
		new CustomerArticleFilterDialog(this);
	}
	
	@Override
	public PageSource createPage(Rectangle pageSize, Connection connection, FieldMap filters) {
		return new CustomerArticlePage(this, pageSize, connection, filters);	
	}
	
	@Override
	public ReportRows createRows(ReportOutput area, Connection connection, FieldMap filters) throws IOException {
		return new CustomerArticleRows(this, area, connection, filters);
	}
	
	@Override
	public void applyFilters(FieldMap filters) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		((CustomerArticleFilterDialog) getFilterDialog()).clientCode.setValue(filters.get ("CLIENTE"));
				
		generate();
	}
	
	SQLQuery createQuery(Connection connection, FieldMap filters) {
		SQLQuery result=new SQLQuery (connection, REFERENCIASQL);
		// The single parameter is the client code, bound at position 1 to the only placeholder, at
		// the end of REFERENCIASQL.
		result.set(1, filters.get ("CLIENTE"));
		result.run();
		
		return result;
	}
	
	static final String 
		REFERENCIASQL="SELECT ARTICULO,A.CBARRAS,A.NOMBRE,REFERENCIA,CBARRAS FROM CLIREFART,ARTICULOS A WHERE ARTICULO=A.CODIGO "+
		"ORDER BY CLIENTE,ARTICULO INDEX CLIENTE=?"; 
}
