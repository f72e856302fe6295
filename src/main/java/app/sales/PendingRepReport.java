package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Report of order lines pending to serve, grouped by representative.
 */
public class PendingRepReport extends ReportBase
{
	ManagementParams source;

	TypeFilter articleTypes;
	TypeFilter clientTypes;

	/** Report of articles pending to be served by representative.
	 @param usr General settings to obtain some information
	 needed to correctly initialize the report.
	*/
	public PendingRepReport(AppContext ctx, ManagementParams usr)
	{
		super(ctx,"Artículos pendientes de servir por representante");

		source=usr;

		articleTypes=new TypeFilter(ctx);
		articleTypes.setRows(10);
		articleTypes.setTable("TIPOSART");

		clientTypes=new TypeFilter(ctx);
		clientTypes.setRows(10);
		clientTypes.setTable("TIPOSCLI");

		new PendingRepParamsDialog(this);
	}


	@Override
	public PageSource createPageSource(Rectangle pr, Connection con, FieldMap prm)
		{ return new PendingOrderPage(this,pr,con,prm); }


	@Override
	public SQLQuery createQuery(Connection con, FieldMap prm)
	{
		XArray pp=new XArray();
		// The first nine parameters are passed by position, so their order must match what the
		// procedure expects.
		for(int n=1;n<=9;n++) pp.add(prm.get(n));

		// Client types come before article types in the array, the reverse of
		// PendingOrdersReport's order.
		pp.add(clientTypes.getMode());
		pp.add(clientTypes.getSelected());
		pp.add(articleTypes.getMode());
		pp.add(articleTypes.getSelected());

		SQLQuery qq=new SQLQuery(con,
			"CALL INF_ARTICULOS_PDTES_REPRESENTANTE (?)");
		qq.set(1,pp);

		return qq;
	}


	SQLQuery runQuery(Connection con)
	{
		SQLQuery qq=new SQLQuery(con,
			"CALL INF_ARTICULOS_PDTES_REPRESENTANTE (?)");
		// Runs the procedure with a null argument instead of a parameter array.
		qq.set(1,null);

		qq.run();
		return qq;
	}
}
