/*
 * Builds the manufacturing-order listing sheet. The constructor runs the owner's query, reads the
 * option flags once and writes a header row whose columns depend on those flags. Each nextRow call
 * then writes one data row in the same column order and advances the cursor. Header and row code
 * must stay in step, because a column added to one but not the other shifts every later value.
 * When serials are shown, owner.owner adds extra columns at the same position in both.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

class ManufactureListingRows extends ReportRows
{
	private SQLQuery rows;
	private boolean showPrice,showDetail,showSerials,showLocations,summaryOnly,showStudyUnits;
	final ManufactureReportType owner;

	ManufactureListingRows(ManufactureReportType owner,ReportOutput out,Connection con,FieldMap params) throws IOException
	{	super(out);
		this.owner=owner;
		rows=owner.owner.runQuery(con,params);
		showPrice=params.getBoolean("VALORADO");
		// Detail columns appear when either finished articles or raw materials detail is
		// requested.
		showDetail=params.getBoolean("DETENT") || params.getBoolean("DETSAL");
		showSerials=params.getBoolean("ARTSERIES");
		showLocations=params.getBoolean("UBICACION");
		summaryOnly=params.getBoolean("RESUMIDO");
		showStudyUnits=params.getBoolean("UNIESTUDIO");

		// Summary mode drops the seven order columns, so only detail columns remain.
		if(!summaryOnly)
		{	addHeader("Año");
			addHeader("Serie");
			addHeader("Nº fabricación");
			addHeader("Fecha");
			addHeader("Situación");
			addHeader("Fecha fin");
			addHeader("Observaciones");
		}
		if(showDetail)
		{	addHeader("Acabado");
			addHeader("Materia prima");
			addHeader("Descripción");
			if(showSerials)
				addHeader("Nº serie");
			if(showLocations)
				addHeader("Ubicación");
			if(showSerials)
			{	addHeader("Fecha movimiento");
				owner.owner.addExtras(this);
			}
			addHeader("Unidades");
			// The price pair takes precedence over study units, so at most one of these column
			// sets is written.
			if(showPrice)
			{	addHeader("Precio");
				addHeader("Importe");
			}
			else if(showStudyUnits)
				addHeader("En estudio");
		}
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException
	{	if(!rows.hasNext())
			return false;
		if(!summaryOnly)
		{	addValue(rows.get("ANYO"));
			addValue(rows.get("SERIE"));
			addValue(rows.get("NUMERO"));
			addValue(rows.get("FECHA"));
			addValue(rows.get("SITUACION"));
			addValue(rows.get("FECHAFIN"));
			addValue(rows.get("OBSERV"));
		}
		if(showDetail)
		{	addValue(rows.get("FABRICENT"));
			addValue(rows.get("FABRICSAL"));
			addValue(rows.get("NOMBRE"));
			if(showSerials)
				addValue(rows.get("ARTSERIE"));
			if(showLocations)
				addValue(rows.get("UBICACION"));
			if(showSerials)
			{	addValue(rows.get("FECHALIN"));
				owner.owner.addExtraRows(this,rows);
			}
			BigDecimal units=rows.getBigDecimal("UNIDADES");
			addValue(units);
			if(showPrice)
			{	BigDecimal importe=rows.getBigDecimal("IMPORTE");
				BigDecimal precio=null;
				// Price is amount divided by units, to 2 places with HALF_UP rounding: an amount
				// of 10.00 over 3 units gives 3.33. Null amount or units, or zero units, leave the
				// cell null instead of dividing by zero.
				if(importe!=null && units!=null && units.signum()!=0)
					precio=importe.divide(units,2,RoundingMode.HALF_UP);
				addValue(precio);
				addValue(importe);
			}
			else if(showStudyUnits)
				addValue(rows.get("UNIESTUDIO"));
		}
		endRow();
		rows.next();
		return true;
	}
}
