package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Informe de desfase de unidades en recepción de pedidos.
 */
public class DiscrepancyReport extends ReportBase {
	/** Sesión de trabajo */
	Session userContext;

	/** Crear el informe */
	public DiscrepancyReport(AppContext root, Session u) {
		super(root, "Compras - Desfase de unidades en recepción de pedidos");
		userContext = u;
		new DiscrepancyFilterPanel(this);
	}

	/**
	 * Each page set is produced by the order lines section using the filter values.
	 */
	@Override
	public PageSource createPage(final Rectangle rTable, Connection conn,
			final FieldMap filter) {
		return new PedidoLineasSection(this,rTable,conn,filter);
	}

	@Override
	/** Cargar líneas de pedidos a proveedor */
	public SQLQuery buildQuery(Connection c, FieldMap p) {
		XArray a = new XArray();
		a.add(p.get("SERIE"));
		a.add(p.get("PROVEEDOR"));
		a.add(p.get("FECHAINI"));
		a.add(p.get("FECHAFIN"));
		a.add(p.get("DESFASE"));
		SQLQuery q = new SQLQuery (c,"CALL INF_COMPEDIDOS_DESFASE_UNIDADES (?)");
		q.set (1,a);
		return q;
	}

	/** Obtener un conjunto de datos vacío */
	SQLQuery buildEmptyQuery(Connection c) {
		SQLQuery q = new SQLQuery (c,"CALL INF_COMPEDIDOS_DESFASE_UNIDADES (?)");
		XArray a = new XArray();
		q.set(1,a);
		q.run();
		return q;
	}
}
