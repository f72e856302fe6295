/*
 * Lays out the pending-by-service-date report as printable pages. The constructor prepares a
 * template ReportTable with filter lines and column headings, then runs the report's query once.
 * Each pageAt call copies that template and fills it from the shared cursor, inserting a date
 * heading whenever FECHA changes. Because the cursor only moves forward, pages have to be
 * requested in order. A null result signals that no row fit.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;

import lib.util.ObjectEquality;
import lib.util.XDate;

public class PendingServicePage extends PageSource
{	private SQLQuery		rows;
	private ReportTable		layout;
	/**
	 * This column list is taken from the template and is what fillRow uses to copy each result row
	 * into the table.
	 */
	private ArrayList		columns;
	private DateFormat		dateFormat	= DateFormat.getDateInstance(0);
    final PendingServiceReport report;

    PendingServicePage (PendingServiceReport report, Rectangle area, Connection con, FieldMap params)
    {	super (area);
        this.report = report;
        buildHeader (params);
		rows	= report.runQuery (con);
    }


// Pone el encabezado de cada página en la tabla.
	private void buildHeader (FieldMap params)
	{	layout	= new ReportTable (getSize(), FontStyle.NORMAL);
		layout.addColumn ("TEXTO", FontStyle.RIGHT);	layout.endRow ( );
		layout.addColumn ("FECHA", FontStyle.LEFT);		layout.endRow ( );
		layout.addColumn ("HORA", "Hora", new LineSpacer ( ));
		layout.nextColumn ( );
		layout.addColumn ("SUJETO", report.partyLabel, -40);
		layout.nextColumn ( );
        layout.addColumn ("PEDIDO" , "Pedido", new TextFormat ("1234.WW.123456"));
		layout.addSpace (   4 );
		layout.addColumn ("REFERENCIA", "Referencia", -30);
        layout.nextColumn ( );
		layout.addColumn ("ARTICULO", FontStyle.CENTER, "Artículo", new TextFormat (15));
        layout.nextColumn ( );
        layout.addColumn ("NOMBRE", "Descripción", -45);
        if (report.hasWarehouse) {
            layout.nextColumn ( );
		    layout.addColumn ("ALMACEN", "Alm.", new IntegerFormat (3));
		}
		layout.nextColumn ( );
		layout.addColumn ("UNIDADES", "Unidades", ScaledNumberField.newScaledField (6, report.session));
		columns	= layout.getColumns ( );

		layout.endRow ( );
		// This is the line count before the filter text; it is compared below to detect whether
		// any filter line was written.
		int oldsize = layout.remainingLines ( );

		// The date line is written when either bound is set. For example, with only FECHAFIN set,
		// it reads "    Fecha:" then "  hasta  " and that date.
		if (!params.isEmpty ("FECHAINI") || !params.isEmpty ("FECHAFIN"))
        {   layout.append ("TEXTO", "    Fecha:");
            XDate date;
            if ((date = params.getDate ("FECHAINI")) != null)
                layout.append ("TEXTO", "  desde  " + date.getDMY());
            if ((date = params.getDate ("FECHAFIN")) != null)
                layout.append ("TEXTO", "  hasta  " + date.getDMY());
            layout.endLine ("TEXTO");
		}
        
        Object value;
		if ((value = params.getValue ("ARTICULO")) != null)
			layout.put ("TEXTO", " Artículo:  " + value + "  :  " + params.getValue ("A.NOMBRE"));

		if ((value = params.getValue ("SUJETO")) != null)
		{	if (report.hasWarehouse) {
				// A report with a warehouse is the purchase report, so the subject is labelled
				// Proveedor; otherwise it is Cliente.
				layout.append ("TEXTO", "Proveedor:  ");
			}
			else
				layout.append ("TEXTO", "  Cliente:  ");
			layout.put ("TEXTO", value + "  :  " + params.getValue ("S.NOMBRE"));
		}
		if (report.hasWarehouse && (value = params.getValue ("ALMACEN")) != null)
		{	layout.append ("TEXTO", "  Almacén:  ");
			layout.put ("TEXTO", value + "  :  " + params.getValue ("AL.NOMBRE"));
		}
		// Two blank lines separate the filter text from the column headings, but only when some
		// filter line was written.
		if (layout.remainingLines ( ) < oldsize)
		{	layout.newLine ( );
			layout.newLine ( );
		}
		layout.addHeader (columns);
	}
// retorna un <PageBox> con las líneas del buffer que quepan en la página.

    @Override
	public PageBox pageAt (int idx)
	{   XDate			day = null;
		PageBox			page = toPageBox ( );
		ReportTable		table = new ReportTable (layout);
		int				oldsize = table.remainingLines ( );

		page.add (table);

		// A new date needs at least three free lines: one blank, one heading and one row.
		// Otherwise the page ends there and the row waits for the next page.
		while (rows.hasNext ( ) && table.remainingLines ( ) > 0)
		{	if (!ObjectEquality.isEqual(day, rows.get ("FECHA")))
			{	if (table.remainingLines ( ) < 3) break;
				else day	= rows.getDate ("FECHA");
				table.newLine ( );
				table.put ("FECHA", dateFormat.format (day));
				table.flushLine ( );
			}
     
		    ReportBase.fillRow (rows, columns, table);
			rows.next ( );
		}

		// An unchanged free-line count means nothing was added, so null tells the caller there are
		// no more pages.
		return	oldsize == table.remainingLines ( ) ? null : page;
	}
}
