/*
 * Runs the order listing for either purchases or sales. The constructor fixes the table and column
 * names for the chosen side, creates the party-type filter and opens the parameter dialog.
 * Printing and export come back through the overridden factories. buildQuery turns the dialog's
 * parameters plus the type filter into one stored-procedure call, which OrderListRows reads.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class OrderListReport extends ReportBase
{
	ManagementParams session;
	/**
	 * The party-type filter is shown as the dialog's second tab, and its mode and types become the
	 * last two procedure arguments.
	 */
	TypeFilter typeLookup;
	final String orderTable;		// Tabla cabecera pedidos
	final String lineTable;			// Tabla de series de pedidos
	final String partyColumn;		// Columna proveedor/cliente
	final String partyTable;		// Tabla proveedores/clientes
    final String partyLabel;
    final String partyPlural;		// Grupo de sujetos (proveedores/clientes)


	public OrderListReport (AppContext context, ManagementParams session, String kbd)
	{	super (context, kbd + " - Listado de pedidos");
		this.session = session;
		String orderTypeTable;

		// Any kbd other than Compras or Ventas fails with AssertionError, so every final field is
		// assigned before the dialog uses it.
		if (kbd.equals ("Compras"))
		{	orderTable		= "COMPEDIDOS";
			lineTable		= "COMPEDSER";
			orderTypeTable	= "TIPOSPRO";
			partyColumn		= "PROVEEDOR";
			partyTable		= "PROVEEDORES";
            partyLabel      = "Proveedor";
            partyPlural     = "proveedores";
        }
		else if (kbd.equals ("Ventas"))
		{	orderTable		= "VENPEDIDOS";
			lineTable		= "VENPEDSER";
			orderTypeTable	= "TIPOSCLI";
			partyColumn		= "CLIENTE";
			partyTable		= "CLIENTES";
			partyLabel      = "Cliente";
			partyPlural     = "clientes";
		}
		else	throw	new AssertionError ( );

// Crear el widget para seleccionar subgrupos de proveedores/clientes.
		typeLookup	= new TypeFilter (getContext());
		typeLookup.setMode (7);
		typeLookup.setTypeTable (orderTypeTable);

		// The dialog is created last because it reads orderTable, the party names and typeLookup
		// from this object while it builds itself.
		new OrderListParams (this);
	}


	@Override
	public PageSource createPageSource (Rectangle area, Connection con, FieldMap params)
	{	return	new OrderReport2 (this, area, con, params);
	}


	@Override
	public PageSource createTitlePage (Rectangle area, Connection con, FieldMap params)
	{	String subtitle = getSubtitle ( );
        // null means neither pending nor served was chosen and leaves the plain subtitle; for
        // example, TRUE gives the subtitle followed by " pendientes".
        Boolean status = (Boolean)params.getValue ("PENDIENTES");
        if (status != null)
            subtitle = subtitle + (status.booleanValue() ? " pendientes" : " servidos"); 
		return	new TitleBlock (area, getTitle ( ), subtitle);
	}



	@Override
	public ReportRows createRows(ReportOutput rop, Connection con, FieldMap params)
	throws IOException
	{	return	new OrderListRows (this, rop, con, params);
	}


	SQLQuery buildQuery (Connection con, FieldMap params)
	{	StringBuilder buf = new StringBuilder();
		// There are sixteen placeholders, plus a seventeenth for sales to carry the
		// representative, and the set calls below must fill them in this exact order. A purchase
		// list binds: table, two dates, series, party, project, status, two service dates, four
		// flags, observations, filter mode and types, which makes sixteen.
		buf.append ("CALL INF_PEDIDOS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		if (orderTable.equals ("VENPEDIDOS")) buf.append (",?");
		buf.append (")");
		SQLQuery rows = new SQLQuery (con, buf.toString());
		int idx = 1;
		rows.set (idx ++, orderTable);
		rows.set (idx ++, params.getValue ("FECHAINI"));
		rows.set (idx ++, params.getValue ("FECHAFIN"));
		rows.set (idx ++, params.getValue ("SERIE"));
		rows.set (idx ++, params.getValue (partyColumn));
		if (orderTable.equals ("VENPEDIDOS"))
		rows.set (idx ++, params.getValue ("REPRESENTANTE"));
		rows.set (idx ++, params.getValue ("PROYECTO"));
		rows.set (idx ++, params.getValue ("PENDIENTES"));
		rows.set (idx ++, params.getValue ("FSERVICIOINI"));
		rows.set (idx ++, params.getValue ("FSERVICIOFIN"));
		rows.set (idx ++, params.getValue ("ORDENFSERV"));
		rows.set (idx ++, params.getValue ("DESGLPDT"));
		rows.set (idx ++, params.getValue ("DESGLSER"));
		rows.set (idx ++, params.getValue ("DETALLAR"));
        rows.set (idx ++, params.getValue ("OBSINT"));
		rows.set (idx ++, typeLookup.getFilterMode ( ));
		rows.set (idx ++, typeLookup.getFilterTypes ( ));
        // The query has already run when it is returned, so callers only read from it.
        rows.run ( );
		return rows;
	}
}
