/*
 * Writes the pending-by-service-date result as a table. The constructor emits a fixed header row,
 * with Almacén only for purchases. Each nextRow writes one result row in the same column order and
 * then advances the cursor.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class PendingServiceRows extends ReportRows
{   private SQLQuery	rows;

	final PendingServiceReport report;

    PendingServiceRows (PendingServiceReport report, ReportOutput rop, Connection con)
    throws java.io.IOException
    {	super (rop);
		this.report = report;
		// Reads back the lines that the procedure's first call (createQuery, run before the export
		// with the dialog's filters) loaded.
		rows	= report.runQuery (con);
		addCell (  "Fecha");
		addCell (  "Hora");
		addCell (  "Sujeto");
        addCell (  "Pedido");
		addCell (  "Referencia");
		addCell (  "Artículo");
        addCell (  "Descripción");
		// This must match the warehouse test in nextRow so that cells stay under their headings.
		if (report.hasWarehouse)
		    addCell( "Almacén");
		addCell (  "Unidades");
		endRow();
    }
    
	
	@Override
	public boolean nextRow()
	throws IOException
	{	if (!rows.hasNext()) return false;		// Fin del dataset

		addCell (rows.get ("FECHA"));
		addCell (rows.get ("HORA"));
		addCell (rows.get ("SUJETO"));
		addCell (rows.get ("PEDIDO"));
		addCell (rows.get ("REFERENCIA"));
		addCell (rows.get ("ARTICULO"));
		addCell (rows.get ("NOMBRE"));
		if (report.hasWarehouse)
		addCell (rows.get ("ALMACEN"));
		addCell (rows.get ("UNIDADES"));
		endRow();
		rows.next();
		return	true;
	}
}
