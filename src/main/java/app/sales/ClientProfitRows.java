/*
 * Writes the client profit listing as export rows. The constructor runs the detail query and
 * writes a header row, and each nextRow call writes one data row until the results run out, then
 * closes the query. With a detail level, client rows and detail rows alternate in the results, and
 * the current client is carried onto each detail line.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ClientProfitRows extends ReportRows {
	ClientProfitRows(ClientProfitReport report,
			ReportOutput out, Connection connection,
			FieldMap params) throws IOException {
		super(out);
		this.owner = report;
		// A null level gives nine columns; articles or families add two more, for eleven.
		detailMode = params.getNullableString("DETALLAR");
		query = report.runDetailQuery(connection, params);
		addValue("Cliente");
		addValue("Nombre cliente");
		if (detailMode != null) {
			if (detailMode.equals("ARTICULOS")) {
				addValue("Artículo");
				addValue("Nombre artículo");
			} else if (detailMode.equals("FAMILIAS")) {
				addValue("Familia");
				addValue("Nombre familia");
			} else {
				throw new AssertionError();
			}
		}
		addValue("Unidades");
		addValue("Coste actual");
		addValue("Coste");
		addValue("Aviso");
		addValue("Venta");
		addValue("Beneficio");
		addValue("% Beneficio");
		endRow();
	}
	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) {
			query.close();
			return false;
		}
		if (detailMode == null) {
			addValue(query.get("CLIENTE"));
			addValue(query.get("NOMBRE"));
		} else {
			// A row carrying CLIENTE is a client header; remember it and move to the detail row
			Integer client = (Integer) query
					.get("CLIENTE");
			if (client != null) {
				currentClient = client;
				currentClientName = query.getString("NOMBRE");
				query.next();
			}
			addValue(currentClient);
			addValue(currentClientName);
			addValue(query.get("CODIGO"));
			addValue(query.get("NOMBRE"));
		}
		addValue(query.get("UNIDADES"));
		addValue(query.get("COSTEACT"));
		addValue(query.get("COSTE"));
		addValue(query.get("AVISO"));
		addValue(query.get("VENTA"));
		addValue(query.get("BENEFICIO"));
		addValue(query.get("PORCENT"));
		endRow();
		query.next();
		return true;
	}
	private SQLQuery query;
	private String detailMode;
	private Integer currentClient;
	private String currentClientName;
	private final ClientProfitReport owner;
}
