/*
 * Builds a report whose pages come from OfertasCompraSection and whose rows come from
 * INF_COMOFERTAS.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class OfferListReport extends ReportBase
{
	ManagementParams source;
	
	public OfferListReport(AppContext context, ManagementParams managementParams)
	{
		super(context, "Listado de ofertas de compra");
		source = managementParams;
		new OfertasFilterDialog(this);
	}
	
	@Override
	public PageSource createPage(Rectangle rect, Connection c, FieldMap params)
	{ return new OfertasCompraSection(this, rect, c, params); }
	
	SQLQuery runQuery(Connection c, FieldMap params)
	{
		SQLQuery q = new SQLQuery(c, "CALL INF_COMOFERTAS (?,?,?,?,?,?,?,?,?)");
		// Parameters 1 to 9 are bound by position, so the map's order must match the procedure's
		// arguments.
		for (int i=1; i<=9; i++) 
		q.set(i, params.getValueAt(i));
		q.run();
		return q;
	}
}
