/*
 * Exports purchase notes as flat rows. Each output row starts with the current note header's
 * values (the six basic columns, plus seven detail columns when DETALLAR is set) and, with
 * breakdown, continues with one line row of that note. The header values are cached in row, whose
 * column list rowType matches the header titles written in the constructor.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.io.IOException;
import java.sql.Connection;

 
class PurchaseNoteRows extends ReportRows {
	private SQLQuery query;
	private boolean breakdown, serial, expiry;
	private SQLRowType rowType=new SQLRowType();
	private SQLRow row;
	final PurchaseNoteReport report;

 	PurchaseNoteRows(PurchaseNoteReport report, ReportOutput area, Connection connection, FieldMap params) throws IOException {
		super(area);
		this.report=report;
		breakdown=params.getBoolean ("DESGLOSAR");
		serial=params.getBoolean ("ARTSERIE");
		expiry=params.getBoolean ("CADUCIDAD");
		
		query=report.createQuery (connection, params);
		
		rowType.add("PROVEEDOR");
		rowType.add("P.NOMBRE");
		rowType.add("FECHA");
		rowType.add("NUMERO");
		rowType.add("SITUACION");
		rowType.add("TOTALBARAN");
		
		addHeader("Proveedor");
		addHeader("Nombre proveedor");
		addHeader("Fecha");
		addHeader("N\u00famero");
		addHeader("Situaci\u00f3n");
		addHeader("Total bruto");
		
		if (params.getBoolean ("DETALLAR")) {
			rowType.add("FORMAPAGO");
			rowType.add("DTOCOM");
			rowType.add("DTOESP");
			rowType.add("DTOPPAG");
			rowType.add("TPORTES");
			rowType.add("PORTES");
			rowType.add("EMBALAJES");
			addHeader("Forma de pago:");
			addHeader("Dto. comercial");
			addHeader("Dto. especial");
			addHeader("Dto. pronto pago");
			addHeader("Tipo de portes:");
			addHeader("Portes:");
			addHeader("Embalajes:");
		}
	
		if (breakdown) {
			addHeader("Art\u00edculo");
			addHeader("Descripci\u00f3n");

			if (serial) {
				addHeader ("Serie art\u00edculo");
				if (expiry) addHeader ("Caducidad");
			}
			
			addHeader("Cajas");
			addHeader("Unidades");
			addHeader("Precio");
			addHeader("Descuento");
			addHeader("Importe");
		}
		
		endRow();
		// Created only after rowType is complete, so it has a slot for every header column.
		row=new SQLRow(rowType);
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) return false;
		
		// a row with a supplier starts a new note; its header values repeat on the following line rows
		if (query.get("PROVEEDOR")!=null) {
			// After caching, the cursor moves to the row after the header: either the note's first
			// line or the next header.
			row.set (query);
			query.next();
		}
		
		for (int i=1; i<=rowType.getColumnCount(); ++i)
			addValue (row.get(i));
			
		// Example: a note with lines L1 and L2 gives two rows, the header with L1 and then the
		// cached header with L2; a note without lines gives one row of header values only, since
		// the following row is a header.
		if (breakdown && query.hasNext() && query.get("PROVEEDOR")==null) {
			addValue (query.get ("ARTICULO"));
			addValue (query.get ("A.NOMBRE"));
			if (serial) {
				addValue (query.get ("ARTSERIE"));
				if (expiry)
					addValue (query.get ("CADUCIDAD"));
			}
			addValue (query.get ("CAJAS"));
			addValue (query.get ("UNIDADES"));
			addValue (query.get ("PRECIO"));
			addValue (query.get ("DESCUENTO"));
			addValue (query.get ("IMPORTE"));
			query.next();
		}
			
		endRow();
		return true;
	}
}
