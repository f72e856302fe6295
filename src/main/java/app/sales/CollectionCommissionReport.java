/*
 * Defines the collection-commission listing. It passes the shared series report base its "pago"
 * key, the INF_COMISIONES_COBROS name and a title, then lays out the printed table's detail, group
 * and total rows. CSV-style output goes to CollectionCommissionRows.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

public class CollectionCommissionReport extends SeriesReportBase {
	
	
	public CollectionCommissionReport(AppContext model, Session session) {
		super(model, session, "pago", "INF_COMISIONES_COBROS", "Listado de comisiones de cobros");
	}

	
	/**
	 * Builds three row layouts in order: the detail row, a REPRESENTANTE group line, and a line
	 * holding the TOTAL label and the TEXTO summary field. groupColumns must arrive empty, and it
	 * is filled before the first endRowLayout, so it holds only the detail columns that get
	 * headers and are written per record.
	 */
	@Override
	protected void addExtraRows(ReportTable table, ArrayList groupColumns) {
		
		DateFormatter d = new DateFormatter(false);
		table.addColumn("DOCUMENTO", FontStyle.DETAIL, "Documento", "WW.123456/12");
		table.addGap(4);
		table.addColumn("FECHA", FontStyle.DETAIL, "Fecha", d);
		table.addGap();

		table.addColumn("CLIENTE", FontStyle.DETAIL, "", new IntegerFormat(owner.clientDigits()));
		table.addGap();
		table.addColumn("NOMBRE", FontStyle.DETAIL, "Cliente", -1);
		table.addGap();

		table.addColumn("FECHAPAG", FontStyle.DETAIL, "F. pago", d);
		table.addGap();
		table.addColumn("IMPORTE", FontStyle.DETAIL, "Importe", new AmountFormatter(8, 2));
		table.addGap();
		
		table.addColumn("BASE", "Base", new AmountFormatter(9, 2));
		table.addGap();
		table.addColumn("PORCENT", "%", new AmountFormatter(4, 2));
		table.addGap();
		table.addColumn("COMISION", "Comisión", new AmountFormatter(8, 2));

		assert groupColumns.isEmpty();
		groupColumns.addAll(table.getColumns());
		
		table.endRowLayout();
		table.addField("REPRESENTANTE", FontStyle.GROUP, -1);
		table.endRowLayout();
		// TOTAL runs from x 0 to the right edge of IMPORTE. For example, bounds x=300 and width=60
		// give width 360, so the right-aligned "Total:" label ends just before the BASE column.
		Rectangle width = table.getBounds("IMPORTE");
		table.addField("TOTAL", 0, width.x + width.width, Alignment.RIGHT);
		table.addField("TEXTO", FontStyle.SUMMARY, -1);
		table.endRowLayout();
	}


	@Override
	public ReportRows createReader(ReportOutput output,
			Connection conn, FieldMap params) throws IOException {
		return new CollectionCommissionRows(this, output, conn, params);
	}
}
