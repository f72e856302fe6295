/*
 * Produces the sales report as plain rows. The constructor runs the owner's query and writes a
 * ten-cell header. Each nextRow call writes one record in the same cell order and advances the
 * query, returning false once no record is left. No register or overall totals are written.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class SalesRowSource extends ReportRows {
	private SQLQuery query;
	
	final SalesReport owner;

	/**
	 * Constructor.
	 * @param ownerp Informe.
	 * @param output Salida.
	 * @param con Conexión.
	 * @param filter Filtro.
	 * @throws IOException Si ocurre un error de E/S.
	 */
	SalesRowSource(final SalesReport ownerp, final ReportOutput output,
			final Connection con, final FieldMap filter) throws IOException {
		super(output);
		owner = ownerp;
		query = owner.buildQuery(con, filter);
		addCell("Almacén");
		addCell("Caja");
		addCell("Fecha");
		addCell("Tickets");
		addCell("Facturas");
		addCell("Albaranes");
		addCell("Efectivo");
		addCell("Tarjeta");
		addCell("Varios");
		addCell("Cobros");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) {
			return false;
		}
		// Cash is cash collected minus cash paid out. For example, 150.00 collected and 20.00 paid
		// gives 130.00.
		final BigDecimal efectivo =
				query.getBigDecimal("S.COBROSEFECTIVO").subtract(
						query.getBigDecimal("S.PAGOSEFECTIVO"));
		addCell(query.get("ALMACEN"));
		addCell(query.get("NUMERO"));
		addCell(query.get("FECHA"));
		addCell(query.getBigDecimal("S.TICKETTOT"));
		addCell(query.getBigDecimal("S.FACTURATOT"));
		addCell(query.getBigDecimal("S.ALBTOT"));
		addCell(efectivo);
		addCell(query.getBigDecimal("S.COBROSTARJETA"));
		// Boolean flags appear as "X" when true and as an empty cell otherwise.
		addCell(query.getBoolean("S.CAJASCPV") ? "X" : null);
		addCell(query.getBoolean("S.CAJASCOB") ? "X" : null);
		endRow();
		// The query advances only after all cells are read, so the next call sees the following
		// record.
		query.next();
		return true;
	}
}
