/*
 * Exports the tariff listing as rows of cells. The constructor runs the report's query and writes
 * a header whose optional cells follow the checked parameters. Each nextRow writes one article in
 * the same column order, advances the cursor, and returns false once no row is left. Header and
 * data checks must stay in the same order, or cells fall under the wrong titles.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class TariffListExporter extends ReportRows {
	private SQLQuery query;
	private FieldMap params;
	final TariffListReport owner;

	TariffListExporter(TariffListReport report, ReportOutput out, Connection connection, FieldMap params) throws IOException {
		super(out);
		this.owner = report;
		this.params = params;
		this.query = owner.buildQuery(connection, params);
		addCell("Familia");
		addCell("Nombre familia");
		addCell("Artículo");
		addCell("Nombre artículo");
		if (params.getBoolean("CBARRAS")) addCell("Cód. barras");
		addCell("Medida");
		if (params.getBoolean("COSTEBRUTO")) addCell("Coste bruto");
		if (params.getBoolean("COSTEFIJO")) addCell("Coste fijo");
		if (params.getBoolean("PCOSTE")) addCell("Precio coste");
		if (params.getBoolean("PVENTA1")) addCell("Tarifa 1");
		if (params.getBoolean("PVENTAIVA")) addCell("Iva incluido");
		// Rates 2 to 5 come after rate 1 and VAT-included, in the same order as the data cells in
		// nextRow.
		for (int i = 2; i <= 5; i++) if (params.getBoolean("PVENTA" + i)) addCell("Tarifa " + i);
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (query.hasNext()) {
			addCell(query.get("FAMILIA"));
			addCell(query.get("F.NOMBRE"));
			addCell(query.get("CODIGO"));
			addCell(query.get("NOMBRE"));
			if (params.getBoolean("CBARRAS")) addCell(query.get("CBARRAS"));
			addCell(query.get("MEDIDA"));
			if (params.getBoolean("COSTEBRUTO")) addCell(query.get("COSTEBRUTO"));
			if (params.getBoolean("COSTEFIJO")) addCell(query.get("COSTEFIJO"));
			// Purchase price is gross cost plus fixed cost, e.g. 4.10 + 0.40 = 4.50. Both costs
			// are always selected by the query, even when their own columns are not exported.
			if (params.getBoolean("PCOSTE")) addCell(query.getBigDecimal("COSTEBRUTO").add(query.getBigDecimal("COSTEFIJO")));
			if (params.getBoolean("PVENTA1")) addCell(query.get("PVENTA1"));
			if (params.getBoolean("PVENTAIVA")) addCell(query.get("PVENTAIVA"));
			for (int i = 2; i <= 5; i++) {
				if (params.getBoolean("PVENTA" + i)) addCell(query.get("PVENTA" + i));
			}
			endRow();
			query.next();
			return true;
		}
		else return false;
	}
}
