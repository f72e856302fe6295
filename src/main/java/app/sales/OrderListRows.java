/*
 * Writes the order listing as a table. The constructor emits the header row and runs the report's
 * query, and each nextRow call emits one data row until the result runs out. The column set
 * depends on the detailed flag, on whether either breakdown box was ticked, and on purchase versus
 * sales tables. The same tests guard both header and data, so the cells line up. Order values are
 * cached in instance fields whenever a row carries a year, so they repeat on each line row written
 * after it.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class OrderListRows extends ReportRows
{
	final OrderListReport report;

    private boolean			detailed;   // TRUE if the report is detailed.
    private boolean			breakdown;  // TRUE if the report breaks down article lines
    private SQLQuery	  	rows;
    /**
     * These hold the values of the last order header read. They persist across nextRow calls and
     * are reused until the next row with a non-null ANYO.
     */
    private Object		  	year, series, number, orderDate, serviceDate, subjectCode, subjectName,
                            reference, orderTotal, pendingTotal,paymentForm, discountCom, discountSpec,
                            discountPayment, carriage, repCode, commission,shipFiscalName, shipTradeName,
                            shipAddress, shipAddress2, shipPostal, shipCity, shipProvince,shipCountry;


	OrderListRows (OrderListReport r,
	               ReportOutput rop,
	               Connection con,
	               FieldMap params)
	throws java.io.IOException
	{	super (rop);
		report = r;

        detailed	= params.getBoolean ("DETALLAR");
		// Ticking either breakdown box turns on the article columns.
		breakdown	= params.getBoolean ("DESGLPDT") || params.getBoolean ("DESGLSER");
		// The query is built and run before the header row is written.
		rows		= report.buildQuery (con, params);

		addCell (  "Año");
		addCell (  "Serie");
		addCell (  "Número");
		addCell (  "Fecha");
		addCell (  "Fecha servicio");
		addCell (  "Código " + report.partyLabel.toLowerCase());
		addCell (  "Nombre " + report.partyLabel.toLowerCase());
		addCell (  "Referencia");
		addCell (  "Total bruto");
		addCell (  "Total pendiente");
		// Each conditional block here must match one in nextRow exactly, or data cells shift under
		// the wrong headings.
		if (detailed)
        {   addCell (  "Forma pago");
			addCell (  "Dto. com.");
			addCell (  "Dto. esp.");
            addCell (  "Dto. p. pag.");
			addCell (  "Tipo portes");
            if (report.orderTable.equals ("VENPEDIDOS"))
			{	addCell (  "Representante");
				addCell (  "Comision");
			}
			addCell (  "Envio - nombre fiscal");
			addCell (  "Envio - nombre comercial");
			addCell (  "Envio - domicilio");
			addCell (  "Envio - domicilio 2");
			addCell (  "Envio - código postal");
			addCell (  "Envio - población");
			addCell (  "Envio - provincia");
			addCell (  "Envio - país");
		}
		if (breakdown)
		{	addCell (  "Código artículo");
            addCell (  "Nombre artículo");
            // Only purchase orders get the supplier reference column.
            if (report.orderTable.equals ("COMPEDIDOS"))
			addCell (  "Referencia proveedor");
			addCell (  "Precio");
			addCell (  "Descuento");
            addCell (  "Unidades");
			addCell (  "Importe");
			addCell (  "Unidades pdtes.");
			addCell (  "Importe pdte.");
		}
		endRow ( );
	}


	@Override
	public boolean nextRow()
    throws IOException
	{	if (!rows.hasNext ( ))
		    return false;

		Object val;
		// A non-null ANYO marks an order header row: its values are cached and the cursor moves
		// on. With a breakdown, rows H1, L1, L2, H2 (where L2 has a null ANYO) take two calls. The
		// first caches H1, steps to L1, writes H1 with L1 and steps to L2. The second writes H1
		// again with L2 and steps to H2.
		if ((val = rows.get ("ANYO")) != null)
		{	year			= val;
			series			= rows.get ("SERIE");
			number			= rows.get ("NUMERO");
			orderDate		= rows.get ("FPEDIDO");
			serviceDate		= rows.get ("FSERVICIO");
			subjectCode		= rows.get (report.partyColumn);
			subjectName		= rows.get ("S.NOMBRE");
			reference		= rows.get ("REFERENCIA");
			orderTotal		= rows.get ("TOTPEDIDO");
			pendingTotal	= rows.get ("PENDIENTE");
			if (detailed)
			{	paymentForm		= rows.get ("FORMAPAGO");
                discountCom		= rows.get ("DTOCOM");
				discountSpec	= rows.get ("DTOESP");
                discountPayment = rows.get ("DTOPPAG");
                carriage		= rows.get ("TPORTES");
				// Representative and commission are read only for sales; for purchases those
				// fields stay null and are never written.
				if (report.orderTable.equals ("VENPEDIDOS"))
				{	repCode		= rows.get ("REPRESENTANTE");
					commission	= rows.get ("COMISION");
				}
				shipFiscalName	= rows.get ("ENOMBREF");
				shipTradeName	= rows.get ("ENOMBREC");
				shipAddress		= rows.get ("EDOMICILIO");
				shipAddress2	= rows.get ("EDOMICILIO2");
				shipPostal		= rows.get ("ECPOSTAL");
				shipCity		= rows.get ("EPOBLACION");
				shipProvince	= rows.get ("EPROVINCIA");
				shipCountry		= rows.get ("EPAIS");
			}
			rows.next ( );
		}
		addCell (  year);
		addCell (  series);
		addCell (  number);
		addCell (  orderDate);
		addCell (  serviceDate);
		addCell (  subjectCode);
		addCell (  subjectName);
		addCell (  reference);
		addCell (  orderTotal);
		addCell (  pendingTotal);
        if (detailed)
		{	addCell (  paymentForm);
			addCell (  this.discountCom);
			addCell (  this.discountSpec);
            addCell (  this.discountPayment);
			addCell (  this.carriage);
            if (report.orderTable.equals ("VENPEDIDOS"))
			{	addCell (  this.repCode);
				addCell (  this.commission);
			}
			addCell (  this.shipFiscalName);
			addCell (  this.shipTradeName);
			addCell (  this.shipAddress);
			addCell (  this.shipAddress2);
			addCell (  this.shipPostal);
			addCell (  this.shipCity);
			addCell (  this.shipProvince);
			addCell (  this.shipCountry);
		}
		// Line values are read from the current row rather than cached, and the cursor advances a
		// second time, so one call can consume both a header row and a line row.
		if (breakdown)
		{	addCell (  rows.get ("ARTICULO"));
			addCell (  rows.get ("A.NOMBRE"));
			if (report.orderTable.equals ("COMPEDIDOS"))
			addCell (  rows.get ("P.REFERENCIA"));
			addCell (  rows.get ("PRECIO"));
			addCell (  rows.get ("DESCUENTO"));
			addCell (  rows.get ("UNIDADES"));
			addCell (  rows.get ("IMPORTE"));
			addCell (  rows.get ("PDTUNI"));
			addCell (  rows.get ("PDTIMP"));
			rows.next ( );
		}
		endRow ( );
		return	true;
	}
}
