package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

//	Informe de pedidos con desfase entre la fecha de pedido y la de
//	recepción o servicio

public class DateOffsetReport extends ReportBase
{
	//	Propiedades del informe
	
	ManagementParams filter;
	/**
	 * Must be "Compras" or "Ventas"; any other value throws in titleFor before the constructor
	 * body runs.
	 */
	private final String type; // Compras o Ventas
	final String orderTable, partyTable, partyLabel;


	//	CONSTRUCTOR
	
	public DateOffsetReport(AppContext code, ManagementParams np, String type)
	{
		super(code, titleFor(type));
		filter = np;
		this.type = type;
		if ("Compras".equals(this.type))
		{
			orderTable = "COMPEDSER";
			partyTable = "PROVEEDORES";
			partyLabel = "Proveedor";
		}
		else if ("Ventas".equals(this.type))
		{
			orderTable = "VENPEDSER";
			partyTable = "CLIENTES";
			partyLabel = "Cliente";
		}
		else throw new AssertionError();
		// The dialog is created for its side effects on this report; the reference is not kept.
		new DateOffsetFilter(this);
	}


	//	Construye el título
	
	private static String titleFor(String type)
	{
		if ("Compras".equals(type))
			return "Compras - Desfase de fecha en recepción de pedidos";
		if ("Ventas".equals(type))
			return "Ventas - Desfase de fecha en servicio de pedidos";
		throw new AssertionError();
	}


	//	Crea la consulta de datos para el informe.
	
	@Override
	public SQLQuery createQuery(Connection conn, FieldMap filter)
	{
	// The procedure gets the type followed by filter values 1 to 7, in field-map order.
	XArray arg = new XArray();
		arg.add(type);
		for (int n = 1; n <= 7; n++)
			arg.add(filter.valueAt(n));
		SQLQuery query = new SQLQuery(
			conn, "CALL INF_PEDIDOS_DESFASE_FECHA (?)");
		query.set(1, arg);
		return query;
	}
	SQLQuery createAndRunQuery(Connection conn)
	{
	// Runs the same procedure with only the type, ignoring the filter fields.
	XArray filter = new XArray();
		filter.add(type);
	SQLQuery query = new SQLQuery(
			conn, "CALL INF_PEDIDOS_DESFASE_FECHA (?)");
			query.set(1, filter);
		query.run();
		return query;
	}
	
	
	//	Crea el objeto que formará el informe final
	
	@Override
	public PageSource createReport (Rectangle rect, Connection conn, FieldMap map)
	{
		return new DateOffsetDetail(this, rect, conn, map);
	}
	
		
}
