/*
 * Purchase invoice listing: holds the session and a supplier type range filter over TIPOSPRO,
 * creates its filter dialog, and hands paginated and row output to their own classes. createQuery
 * runs the INF_COMFACTURAS procedure with seven filter values.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class PurchaseInvoiceReport extends ReportBase {
	Session session;
	TypeFilter typeList;
	
	public PurchaseInvoiceReport(AppContext app, Session session) {
		super(app, "Compras - Listado de facturas");
		this.session=session;
		
		typeList=new TypeFilter (app);
		typeList.setWidth (6);	
		typeList.setTable("TIPOSPRO");
		
		new SupplierDeliveryDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection connection, FieldMap filters) {
		return new VatSummaryPage(this, pageSize, connection, filters);	
	}
	
	@Override
	public ReportRows createRows(ReportOutput area, Connection connection, FieldMap filters) throws IOException {
		return new VatRegisterRows(this, area, connection, filters);
	}
	
	SQLQuery createQuery(Connection connection, FieldMap filters) {
		SQLQuery result=new SQLQuery (connection, "CALL INF_COMFACTURAS (?,?,?,?,?,?,?)");
		// p counts placeholders from 1; the set calls must stay in the procedure's parameter
		// order, with the type range codes last.
		int p=1;
		
		result.set (p++, filters.get ("FECHAINI"));
		result.set (p++, filters.get ("FECHAFIN"));
		result.set (p++, filters.get ("PROVEEDOR"));
		result.set (p++, filters.get ("DESGLOSAR"));
		result.set (p++, filters.get ("ORDEN"));
		result.set (p++, typeList.getFromCode());
		result.set (p++, typeList.getToCode());
		
		result.run();
		
		return result;
	}
}
