/*
 * Builds a page of the order summary listing. The owner's query supplies the rows, layout sets the
 * columns and selection the filter lines printed with them.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/** Pages of the order summary: what was ordered, served, cancelled and is pending, by client or article. */
class SalesBreakdownPage extends ListingPage {

	SalesBreakdownPage(OrderSummaryReport owner, Rectangle area, Connection connection, FieldMap params) {
		super(area, layout(area, params), owner.runQuery(connection, params), selection(params));
	}

	private static ReportTable layout(Rectangle area, FieldMap params) {
		String type = params.getString("TIPO");
		// Any TIPO other than ARTICULO lays the page out by client, with a six-digit integer code
		// column and the normal font.
		boolean byArticle = "ARTICULO".equals(type);
		ReportTable t = table(area, byArticle ? FontStyle.SMALL : FontStyle.NORMAL);
		t.addColumn(type, byArticle ? "Artículo" : "Cliente", byArticle ? new TextFormat(15) : new IntegerFormat(6));
		t.addGap();
		t.addColumn("NOMBRE", "Nombre", -1);
		// By article, each group gets a units column and then an amount column named with the
		// suffix I, e.g. PEDIDO and PEDIDOI. By client, only the amount columns appear.
		String[][] groups = { { "PEDIDO", "pedido" }, { "SERVIDO", "servido" }, { "ANULADO", "anulado" }, { "PENDIENTE", "pendiente" } };
		for (String[] g : groups) {
			if (byArticle) {
				t.addGap();
				t.addColumn(g[0], "Uds. " + g[1], new AmountFormatter(7, 2));
			}
			t.addGap();
			t.addColumn(g[0] + "I", "Imp. " + g[1], new AmountFormatter(9, 2));
		}
		return t;
	}

	private static AddressLines selection(FieldMap p) {
		AddressLines l = new AddressLines();
		l.addRange("Fecha de pedido", p.getValue("PEDIDOINI"), p.getValue("PEDIDOFIN"));
		l.addRange("Fecha de servicio", p.getValue("SERVICIOINI"), p.getValue("SERVICIOFIN"));
		l.addLine("Serie", p.getValue("SERIE"));
		l.addLine("Cliente", p.getValue("CLIENTE"));
		l.addLine("Familia", p.getValue("FAMILIA"));
		l.addLine("Artículo", p.getValue("ARTICULO"));
		return l;
	}
}
