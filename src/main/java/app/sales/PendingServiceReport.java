/*
 * Sets up the pending-lines-by-service-date report for purchases or sales and opens its filter
 * dialog. createQuery packs the report kind, five bound filter values and, for purchases, the
 * warehouse into one array, passed as the procedure's single argument. runQuery calls the same
 * procedure with only the kind and runs it; the page and row outputs both read from that call.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class PendingServiceReport extends ReportBase
{
	ManagementParams session;
	private final String kind;
	final String lineTable;
	final String partyTable;
	final String partyLabel;
	boolean hasWarehouse;
	
	
	public PendingServiceReport (AppContext context, ManagementParams session, String kind)
	{
		super (context, kind + " - Artículos pendientes por fecha de servicio");
		setShowTitle(false);
		this.session = session;
		this.kind = kind;
		// Only purchases carry a warehouse. Any kind other than Compras or Ventas fails with
		// AssertionError before the dialog opens.
		if ("Compras".equals(kind)) {
			lineTable = "COMPEDSER";
			partyTable = "PROVEEDORES";
			partyLabel = "Proveedor";
			hasWarehouse = true;
		}
		else if ("Ventas".equals(kind)) {
			lineTable = "VENPEDSER";
			partyTable = "CLIENTES";
			partyLabel = "Cliente";
			hasWarehouse = false;
		}
		else {
			throw new AssertionError();
		}
		// The dialog is opened last, since it reads the session, tables, label and hasWarehouse
		// from this object.
		new PendingServiceParams (this);
	}



	@Override
	public SQLQuery createQuery (Connection con, FieldMap params)
	{	
		XArray oParams = new XArray();
		oParams.add (kind);
		// Indices 1 to 5 follow the dialog's bind order, so the array holds the kind, then those
		// five values, then the warehouse when present.
		for (int i = 1; i <= 5; i ++)
			oParams.add (params.valueAt (i));
		if (hasWarehouse)
			oParams.add (params.getValue ("ALMACEN"));
		
		SQLQuery	rows = new SQLQuery (con, "CALL INF_PEDLIN_FSERVICIO (?)");
		rows.set (1, oParams);
		return	rows;
	}

// Lanza la consulta solo con el tipo de informe y la ejecuta.
	SQLQuery runQuery (Connection con)
	{	XArray oParams = new XArray();
		oParams.add (kind);
		SQLQuery	rows = new SQLQuery (con, "CALL INF_PEDLIN_FSERVICIO (?)");
		rows.set (1, oParams);
		rows.run();
		return	rows;
	}



	@Override
	public PageSource createPageSource (Rectangle area, Connection con, FieldMap params)
	{	return	new PendingServicePage (this, area, con, params);
	}


	@Override
	public ReportRows createRows(ReportOutput output, Connection con, FieldMap params)
	throws IOException
	{	return	new PendingServiceRows (this, output, con);
	}
}
