/*
 * Streams the budget deviation results as tabular rows. The constructor runs the owner's query and
 * writes a twelve-cell title row. Each nextRow call copies one record's twelve columns and
 * advances, and returns false once the cursor has no record.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

//	Generador del cuerpo de datos del Informe de Desviaciones Presupuestarias

class BudgetDeviationSource extends ReportRows
{
	//	Propiedades
	
	private SQLQuery cursor;


	//	Puntero al informe principal
	
	final BudgetDeviationReport owner;
	
	
	//	CONSTRUCTOR
	
	BudgetDeviationSource(BudgetDeviationReport nt,
		ReportOutput out, Connection conn) throws IOException
	{
		super(out);
		owner = nt;
		cursor = nt.createAndRunQuery(conn);

		// These titles must stay in the same order as the cells that nextRow writes.
		addCell("Presupuesto");
		addCell("Artículo");
		addCell("Descripción");
		addCell("Unidades presupuesto");
		addCell("Precio medio presupuesto");
		addCell("Importe presupuesto");
		addCell("Unidades compras");
		addCell("Precio medio compras");
		addCell("Importe compras");
		addCell("Unidades ventas");
		addCell("Precio medio ventas");
		addCell("Importe ventas");
		endRow();
	}
	
		
	//	Vuelca los datos
	
	@Override
	public boolean nextRow() throws IOException
	{
		//	No hay más datos...
		
		if (!cursor.hasNext()) return false;

	    addCell(cursor.get("PRESUP"));
		addCell(cursor.get("ARTICULO"));
		addCell(cursor.get("NOMBRE"));
		addCell(cursor.get("P_UDS"));
		addCell(cursor.get("P_MED"));
		addCell(cursor.get("P_IMP"));
		addCell(cursor.get("C_UDS"));
		addCell(cursor.get("C_MED"));
		addCell(cursor.get("C_IMP"));
		addCell(cursor.get("V_UDS"));
		addCell(cursor.get("V_MED"));
		addCell(cursor.get("V_IMP"));
		endRow();
		// The cursor moves only after the row is complete, so hasNext at the start of the next
		// call checks the record that follows.
		cursor.next();
		return true;
	}

}
