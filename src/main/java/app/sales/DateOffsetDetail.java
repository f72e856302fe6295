/*
 * Lays out the date offset report page by page. The constructor builds a template table with
 * column titles, a subject heading row and a filter text row, then runs the query. Each pageAt
 * call copies the template and fills it from the shared cursor, printing a ruled subject heading
 * whenever SUJETO changes. lastSubject survives between calls, so a subject continued on a new
 * page gets no second heading.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.ObjectEquality;
import lib.util.XDate;

//	Las instancias de esta clase son las que realmente formarán el informe

class DateOffsetDetail extends PageSource
{
	//	Propiedades
	
	private SQLQuery cursor;
	private ReportTable table;
	private ArrayList headerCells;
	private Integer lastSubject;

	
	//	Puntero al informe padre
	
	final DateOffsetReport owner;


	//	CONSTRUCTOR
	
	DateOffsetDetail(DateOffsetReport np, Rectangle size, Connection conn, FieldMap map)
	{
		super(size);
		owner = np;
		// The template is built before the query runs; buildColumns reads owner.filter, so owner
		// must already be set.
		buildColumns(map);
		cursor = np.createAndRunQuery(conn);
	}
	
	
	//	Construye el modelo de tabla
	
	private void buildColumns(FieldMap map)
	{
	DateFormatter date = new DateFormatter();
		table = new ReportTable(getSize(), FontStyle.NORMAL);
		table.addColumn("ANYO", "Año", new IntegerFormat(4));
		table.gap();
		table.addColumn("SERIE", "S", new TextFormat("WW"));
		table.skip(4);
		table.addColumn("NUMERO", "Pedido", new IntegerFormat(6));
		table.gap();
		table.addColumn("FPEDIDO", "Fecha", date);
		table.gap();
		table.addColumn("FSERVICIO", "F. servicio", date);
		table.gap();
		table.addColumn("ALBARAN", "F. albarán", date);
		table.gap();
		table.addColumn("ARTICULO", FontStyle.LINE_TEXT, "Artículo", new TextFormat(15));
		table.gap();
		table.addColumn("DESCRIP", "Descripción");
		table.gap();
		table.addColumn("UNIDADES", "Unidades",
			ScaledNumberField.newScaledField(6, owner.filter));
		// Captured before newRow, so it holds only the order columns used for titles and by
		// printRow.
		headerCells = table.rowCells();
		table.newRow();
		table.addField("SUJETO", FontStyle.TOTAL);
		table.newRow();
		table.addField("TEXTO", FontStyle.FILTER_TEXT);
		table.newRow();

		//	Agrega la línea de condiciones de filtro
		
		int lastLine = table.remainingLines();
		addDateRange(table, "Fecha servicio:", map, "SERV");
		addDateRange(table, "  Fecha pedido:", map, "FECHA");
		// If addDateRange wrote any filter text, two blank lines separate it from the column
		// titles.
		if (table.remainingLines() < lastLine)
			{table.nextLine(); table.nextLine();}
		table.printTitles(headerCells);
	}
	
	
	//	Indica en el formulario el rango de fechas, para dejar claro el filtro.

	private void addDateRange(ReportTable table,
		String title, FieldMap map, String key)
	{
		// With only one end set, just that end is printed; for example, SERVINI alone gives the
		// title followed by desde and its day-month-year.
		if (map.isEmpty(key + "INI") && map.isEmpty(key + "FIN")) return;
		table.appendText("TEXTO", title);
	XDate value = map.getDate(key + "INI");
		if (value != null) table.appendText("TEXTO", "  desde  " + value.getDMY());
		value = map.getDate(key + "FIN");
		if (value != null) table.appendText("TEXTO", "  hasta  " + value.getDMY());
		table.flushText("TEXTO");
	}
	
	
	//	Genera una nueva tabla
	
	@Override
	public PageBox pageAt(int n)
	{
		PageBox result = toPageBox();
	ReportTable report = new ReportTable(table);
		int lastLine = report.remainingLines();
		result.add(report);
		while (cursor.hasNext() && report.remainingLines() > 0)
		{
			if (!ObjectEquality.isEqual(lastSubject, cursor.getInteger("SUJETO")))
			{
				// A new subject needs three lines: a blank, the heading and one row. With fewer
				// lines, the record waits for the next page.
				if (report.remainingLines() < 3) break;
				lastSubject = cursor.getInteger("SUJETO");
				report.nextLine();
				report.setValue("SUJETO", owner.partyLabel + ":  "
						+ lastSubject + "  :  "
						+ cursor.getString("NOMBRE"));
				report.printRuled();
			}
			ReportBase.printRow(cursor, headerCells, report);
			cursor.next();
		}
		// When the page gained no line, the cursor is closed and null is returned to end the
		// paging.
		if (lastLine == report.remainingLines())
		{
			cursor.close();
			return null;
		}
		return result;
	}
}
