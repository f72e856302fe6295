package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

/**
 * Listing of the purchase forecast ("Compras > Previsión"): the units to order of each article
 * by supplier, with the supplier's reference and, valued, the amount at the supplier's price
 * less its discount.
 */
public class PrevisionesCompraReport extends ReportBase {

	final ManagementParams options;

	public PrevisionesCompraReport(AppContext app, ManagementParams options) {
		super(app, "Listado de previsión de compras");
		this.options = options;
		new Options();
	}

	@Override
	PageSource createPage(Rectangle area, Connection con, FieldMap params) {
		return new ContractTrackingPage(this, area, con, params);
	}

	/** The forecast lines of the selection, by supplier and delivery date. */
	@Override
	SQLQuery buildQuery(Connection con, FieldMap params) {
		StringBuilder sql = new StringBuilder("SELECT PROVEEDOR,P.NOMBREF,FENTREGA,ARTICULO,A.NOMBRE,UNIDADES,FECHA,USUARIO,"
			+ "T.REFERENCIA,T.PRECIO,T.DESCUENTO,CLIENTE,C.NOMBREF,OBSERV"
			+ " FROM COMPREVISION,ARTICULOS A,CONTACTOS P,TARIFASPRO T,CONTACTOS C"
			+ " WHERE ARTICULO=A.CODIGO AND 'P'*=P.TIPO AND PROVEEDOR*=P.CODIGO"
			+ " AND PROVEEDOR*=T.PROVEEDOR AND ARTICULO*=T.ARTICULO AND 'C'*=C.TIPO AND CLIENTE*=C.CODIGO");
		if (!params.isNull("PROVEEDOR")) sql.append(" AND PROVEEDOR=?");
		if (!params.isNull("FECHAINI")) sql.append(" AND FENTREGA>=?");
		if (!params.isNull("FECHAFIN")) sql.append(" AND FENTREGA<=?");
		sql.append(" ORDER BY PROVEEDOR,FENTREGA,ARTICULO");
		SQLQuery query = new SQLQuery(con, sql.toString());
		int i = 1;
		for (String name : new String[] { "PROVEEDOR", "FECHAINI", "FECHAFIN" })
			if (!params.isNull(name)) query.set(i++, params.getValue(name));
		query.run();
		return query;
	}

	/**
	 * Units by the supplier's price less its discount, to two decimals; zero when the line has no
	 * price of its supplier (none in TARIFASPRO, or no supplier), so the totals add the priced lines.
	 */
	BigDecimal calculateImporte(SQLQuery query) {
		BigDecimal units = query.getBigDecimal("UNIDADES");
		BigDecimal price = query.getBigDecimal("T.PRECIO");
		if (units == null || price == null) return Numbers.ZERO;
		BigDecimal discount = query.getBigDecimal("T.DESCUENTO");
		BigDecimal amount = units.multiply(price);
		if (discount != null) amount = amount.subtract(amount.multiply(discount).divide(BigDecimal.valueOf(100)));
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	/** The options: supplier, delivery dates and valuation. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		private final TextField supplier;
		private final TextField supplierName = new TextField(40);
		private final DateField from = new DateField();
		private final DateField to = new DateField();
		private final CheckBox valued = new CheckBox("Valorar a precio de proveedor");

		Options() {
			super(PrevisionesCompraReport.this);
			supplier = new NumberField(6);
			FieldMap p = getParams();
			p.bind("PROVEEDOR", supplier);
			p.bind("FECHAINI", from);
			p.bind("FECHAFIN", to);
			p.bind("VALORAR", valued);
			bindLookup(supplier, supplierName, "PROVEEDORES", "Proveedor");
			addValidator(() -> checkRange(from.getObject(), to.getObject(), "Fecha de entrega"));
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addRow("Proveedor:", supplier, supplierName);
			panel.addRow("Fechas de entrega:", from, to);
			panel.addField("", valued);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			getContentPane().add(panel);
		}
	}
}
