/*
 * Writes the pending lines as plain sequential rows. The constructor runs the report query and
 * emits a header row whose columns depend on VALORAR, and each nextRow call emits one data row
 * with the same column count, then advances the cursor.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

/* Rows for sequential (non-paged) output. */
class PendingOrdersReceiveRows extends ReportRows
{
	private boolean valuate;
	private SQLQuery rows;

	final PendingOrdersReport owner;

	PendingOrdersReceiveRows(PendingOrdersReport owner, ReportOutput cr,
		Connection con, FieldMap prm) throws IOException
	{
		super(cr);
		this.owner=owner;

		valuate=prm.getBoolean("VALORAR");
		rows=owner.buildQuery(con,prm);

		addCell("Artículo");
		addCell("Descripción");
		addCell("Número");
		addCell("Fecha pedido");
		addCell(owner.partnerLabel);
		addCell("Nombre "+owner.partnerLabel.toLowerCase());
		addCell("Fecha servicio");
		addCell("Unidades");
		if(valuate)
		{
			addCell("Precio");
			addCell("% Descuento");
			addCell("Importe");
		}

		endRow();
	}


	@Override
	public boolean nextRow() throws IOException
	{
		if(!rows.hasNext()) return false;

		// Pending units are the ordered units minus the served and cancelled units: 10 ordered, 3
		// served and 2 cancelled give 10-(3+2)=5.
		BigDecimal units=rows.getBigDecimal("UNIDADES")
			.subtract(rows.getBigDecimal("UNISERVIDO")
			.add(rows.getBigDecimal("UNIANULADO")));

		addCell(rows.get("ARTICULO"));
		addCell(rows.get("A.NOMBRE"));
		addCell(rows.get("NUMERO"));
		addCell(rows.get("P.FPEDIDO"));
		addCell(rows.get("X.CODIGO"));
		addCell(rows.get("X.NOMBREF"));
		addCell(owner.readServiceDate(rows));
		addCell(units);

		if(valuate)
		{
			BigDecimal price=rows.getBigDecimal("PRECIO");
			BigDecimal change=rows.getBigDecimal("P.CAMBIO");
			BigDecimal discount=rows.getBigDecimal("DESCUENTO");

			// The price is converted with the order's change rate and rounded half up to four
			// decimals, e.g. 2.5 × 1.12345 = 2.808625 becomes 2.8086.
			BigDecimal unitPrice=price.multiply(change)
				.setScale(4,RoundingMode.HALF_UP);
			BigDecimal priceTotal=ArticlePricing.applyDiscountTotal(units,unitPrice,discount);

			addCell(unitPrice);
			addCell(discount);
			addCell(priceTotal);
		}

		endRow();

		rows.next();
		return true;
	}
}
