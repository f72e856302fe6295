package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Pages of the warehouse check: for each article, the units moved in the year by purchases,
 * sales, adjustments, manufacturing and transfers, and the stock that results.
 */
class InventoryPage extends ListingPage {

	InventoryPage(WarehouseCheckReport owner, Rectangle area, Connection connection, FieldMap params) {
		super(area, layout(area), owner.buildQuery(connection, params), selection(params));
	}

	private static ReportTable layout(Rectangle area) {
		ReportTable t = table(area, FontStyle.SMALL);
		t.addColumn("CODIGO", "Artículo", new TextFormat(15));
		t.addGap();
		t.addColumn("NOMBRE", "Nombre", -1);
		String[][] moves = { { "COMPRAS", "Compras" }, { "VENTAS", "Ventas" }, { "AJUSTES", "Ajustes" }, { "FABENT", "Fab. ent." },
			{ "FABSAL", "Fab. sal." }, { "TRASPENT", "Trasp. ent." }, { "TRASPSAL", "Trasp. sal." } };
		for (String[] m : moves) {
			t.addGap();
			t.addColumn(m[0] + "U", m[1], new AmountFormatter(7, 2));
		}
		t.addGap();
		t.addColumn("STOCKUNI", "Stock", new AmountFormatter(7, 2));
		t.addGap();
		t.addColumn("STOCKCAJ", "Cajas", new IntegerFormat(6));
		return t;
	}

	private static AddressLines selection(FieldMap p) {
		AddressLines l = new AddressLines();
		l.addLine("Ejercicio", p.getValue("ANYO"));
		l.addLine("Almacén", p.getValue("ALMACEN"));
		return l;
	}
}
