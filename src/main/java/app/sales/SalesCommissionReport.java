/*
 * Defines the sales-commission listing on the shared series report base with the "factura" key,
 * the INF_COMISIONES_VENTAS name and a title. It lays out invoice-level detail, group and total
 * rows, and hands row output to SalesCommissionRows.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

public class SalesCommissionReport extends SeriesReportBase {

	public SalesCommissionReport(AppContext model, Session session) {
		super(model, session, "factura", "INF_COMISIONES_VENTAS", "Listado de comisiones de ventas");
	}

	
	/**
	 * Detail columns identify an invoice by year, series and number. groupColumns must be empty
	 * and takes exactly these columns before the first endRowLayout. The group layout holds
	 * REPRESENTANTE, and the last layout holds TOTAL and TEXTO.
	 */
	@Override
	protected void addExtraRows(ReportTable table, ArrayList groupColumns) {

		table.addColumn("ANYO", "Año", "1234");
		table.addGap();
		table.addColumn("SERIE", "S", "WW");
		table.addGap();
		table.addColumn("NUMERO", "Número", new IntegerFormat(6));
		table.addGap();
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addGap();
		
		table.addColumn("CLIENTE", "", new IntegerFormat(owner.clientDigits()));
		table.addGap();
		
		table.addColumn("NOMBRE", FontStyle.DETAIL, "Cliente");
		table.addGap();
		table.addColumn("BASE", "Base", new AmountFormatter(10, 2));
		table.addGap();
		table.addColumn("PORCENT", "%", new AmountFormatter(6, 2));
		table.addGap();
		table.addColumn("COMISION", "Comisión", new AmountFormatter(9, 2));
		

		assert groupColumns.isEmpty();
		groupColumns.addAll(table.getColumns());
		
		table.endRowLayout();
		table.addField("REPRESENTANTE", FontStyle.GROUP);
		table.endRowLayout();
		// TOTAL takes the client-name column's exact x and width. The right-aligned "Total:"
		// therefore ends where NOMBRE ends, just before the BASE total.
		Rectangle width = table.getBounds("NOMBRE");
		table.addField("TOTAL", width.x, width.width, Alignment.RIGHT);
		table.addField("TEXTO", FontStyle.SUMMARY, -1);
		table.endRowLayout();
	}


	@Override
	public ReportRows createReader(ReportOutput output,
			Connection conn, FieldMap params) throws IOException {
		return new SalesCommissionRows(this, output, conn, params);
	}
}
