/*
 * Purchase note listing: owns the parameters and the supplier type range filter over TIPOSPRO that
 * the filter dialog shows, builds the paginated and row outputs, and gives each its own run of the
 * INF_COMALBARANES procedure through createQuery.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class PurchaseNoteReport extends ReportBase {
	ManagementParams session;
	TypeFilter typeList;
	
	public PurchaseNoteReport(AppContext app, ManagementParams session) {
		super(app, "Compras - Listado de albaranes");
		this.session=session;
		
		typeList=new TypeFilter(getConnection());
		typeList.setWidth (4);
		typeList.setTable("TIPOSPRO");
		
		new PurchaseNoteFilterDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection connection, FieldMap filters) {
		return new PurchaseNotePage(this, pageSize, connection, filters);	
	}
	
	@Override
	public ReportRows createRows(ReportOutput area, Connection connection, FieldMap filters) throws IOException {
		return new PurchaseNoteRows(this, area, connection, filters);
	}

	SQLQuery createQuery(Connection connection, FieldMap filters) {
		SQLQuery result=new SQLQuery (connection, "CALL INF_COMALBARANES (?,?,?,?,?,?,?,?,?)");
		int p=1;
	
		result.set (p++, filters.get ("FECHAINI"));
		result.set (p++, filters.get ("FECHAFIN"));
		result.set (p++, filters.get ("PROVEEDOR"));
		result.set (p++, filters.get ("PROYECTO"));
		// PENDIENTES is passed as it is, so with no choice made it passes null, while the two
		// flags are read with getBoolean.
		result.set (p++, filters.get ("PENDIENTES"));
		result.set (p++, filters.getBoolean ("DESGLOSAR"));
		result.set (p++, filters.getBoolean ("DETALLAR"));
		// The type range codes come from the same TypeFilter shown on the dialog's second tab.
		result.set (p++, typeList.getFromCode());
		result.set (p++, typeList.getToCode());
		
		result.run();
		
		return result;
	}
}
