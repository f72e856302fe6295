/*
 * Sets up the landscape warehouse check listing. The constructor stores the options and opens the
 * year dialog, createSection returns an InventoryPage, and buildQuery passes ANYO and ALMACEN to
 * the INF_ALM_COMPROBACION procedure and runs it.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
	Informe de comprobación de almacén.
*/
public class WarehouseCheckReport extends ReportBase
{
	ManagementParams options;

	public WarehouseCheckReport (AppContext cx, ManagementParams options) {
		super (cx, "Listado de comprobación de almacén");
		setPortrait (false);
		this.options = options;
		new WarehouseYearDialog (this);
	}

	@Override
	public PageSource createSection (Rectangle sz, Connection cn, FieldMap fields) {
		return new InventoryPage (this, sz, cn, fields);
	}

	SQLQuery buildQuery (Connection cn, FieldMap fields) {

		SQLQuery q = new SQLQuery (cn, "CALL INF_ALM_COMPROBACION (?,?)");
		q.set (1, fields.getValue ("ANYO"));
		q.set (2, fields.getValue ("ALMACEN"));
		q.run();
		return q;
	}
}
