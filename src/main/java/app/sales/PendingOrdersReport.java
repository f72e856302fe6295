/*
 * Defines the pending orders report for one of two directions, receiving purchases or serving
 * sales. The constructor chooses the direction, fixes the table names, partner column and labels,
 * then creates the type filters and the parameter dialog. buildQuery turns the dialog's parameters
 * and the filter selections into one query that both output paths share. createPageSource gives
 * paged output with article totals, and createRows gives plain rows; readServiceDate supplies the
 * date both paths print.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Report of pending orders (either to receive from suppliers or to serve to
 * clients). Lines are listed per article with pending units and optional
 * monetary valuation using the net price, currency change and discount.
 */
public class PendingOrdersReport extends ReportBase
{
	ManagementParams source;
	TypeFilter articleTypes;
	TypeFilter clientTypes;

	private String orderTable;
	private String lineTable;
	String partnerColumn;
	private String partnerPrefix;
	String partnerTable;
	String partnerLabel;
	String partnerLabelPlural;

	/**
	 * @param direction "recibir" for pending purchases, "servir" for pending
	 * sales orders.
	 */
	public PendingOrdersReport(AppContext ctx, ManagementParams usr,
		String direction)
	{
		super(ctx, "Listado de artículos pendientes de "+direction);

		source=usr;

		// Only "recibir" and "servir" are accepted; any other direction throws AssertionError
		// before any filter or dialog exists.
		if(direction.equals("recibir"))
			config("PRO","COMPEDIDOS","COMPEDLIN",
				"PROVEEDOR","PROVEEDORES","Proveedor","Proveedores");
		else if(direction.equals("servir"))
			config("CLI","VENPEDIDOS","VENPEDLIN",
				"CLIENTE","CLIENTES","Cliente","Clientes");
		else
			throw new AssertionError();

		articleTypes=new TypeFilter(ctx);
		articleTypes.setRows(10);
		articleTypes.setTable("TIPOSART");

		clientTypes=new TypeFilter(ctx);
		clientTypes.setRows(10);
		// The prefix set by config picks the partner type table, TIPOSPRO or TIPOSCLI.
		clientTypes.setTable("TIPOS"+partnerPrefix);

		// The dialog is created last because it reads partnerColumn, the labels and both
		// TypeFilters from this report.
		new PendingOrdersParamsDialog(this);
	}


	private void config(String partnerPrefix,
		String orderTable, String lineTable,
		String partnerColumn, String partnerTable,
		String labelSingular, String labelPlural)
	{
		this.partnerPrefix=partnerPrefix;

		this.orderTable=orderTable;
		this.lineTable=lineTable;

		this.partnerColumn=partnerColumn;
		this.partnerTable=partnerTable;

		this.partnerLabel=labelSingular;
		this.partnerLabelPlural=labelPlural;
	}


	/* Paged output. */
	@Override
	public PageSource createPageSource(Rectangle pr, Connection con, FieldMap prm)
		{ return new PendingOrdersServeRows(this,pr,con,prm); }

	/* Sequential row output. */
	@Override
	public ReportRows createRows(ReportOutput cr, Connection con, FieldMap prm)
		throws IOException
		{ return new PendingOrdersReceiveRows(this,cr,con,prm); }


	/** Doubles single quotes so a value can be placed inside an SQL literal. */
	private static String quote(String value)
	{
		// Example: O'Brien becomes O''Brien; null passes through unchanged.
		return value==null?null:value.replace("'","''");
	}


	/* Builds the pending lines query from the parameters and runs it. */
	SQLQuery buildQuery(Connection con, FieldMap prm)
	{
		// When getSelected returns null, the matching TIPOS_COMPROBAR source, its AND condition
		// and its two bound values are all left out.
		XArray tipart=articleTypes.getSelected();
		XArray tipcli=clientTypes.getSelected();

		StringBuilder sql=new StringBuilder();
		sql.append("SELECT ARTICULO,A.NOMBRE,NUMERO,FSERVICIO,");
		sql.append("X.CODIGO,X.NOMBREF,P.FPEDIDO,P.FSERVICIO,P.CAMBIO,");
		sql.append("UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO ");
		sql.append("FROM "+lineTable+","+orderTable+" P,");
		sql.append("ARTICULOS A,"+partnerTable+" S,CONTACTOS X");

		if(tipart!=null)
		{
			sql.append(",TIPOS_COMPROBAR (");
			sql.append("'ARTTIPOS','ARTICULO',ARTICULO,?,?) TA");
		}

		if(tipcli!=null)
		{
			sql.append(",TIPOS_COMPROBAR ('"+partnerPrefix+"TIPOS','");
			sql.append(partnerColumn+"',P."+partnerColumn+",?,?) TS");
		}

		sql.append(" WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO");
		sql.append(" AND ARTICULO=A.CODIGO");
		sql.append(" AND P."+partnerColumn+"=S.CODIGO");
		sql.append(" AND S.TIPO=X.TIPO AND S.CODIGO=X.CODIGO");

		// Values for the WHERE placeholders are collected here in the order their conditions are
		// appended. They are bound after the type-filter placeholders, which come earlier, in the
		// FROM clause.
		ArrayList<Object> args=new ArrayList<Object>();

		if(!prm.isEmpty("FAMILIA"))
		{
			sql.append(" AND A.FAMILIA=?");
			args.add(prm.getString("FAMILIA"));
		}

		if(!prm.isEmpty(partnerColumn))
		{
			sql.append(" AND P."+partnerColumn+"=?");
			// The partner code is trimmed and parsed, so text that is not a number throws
			// NumberFormatException.
			args.add(new BigDecimal(prm.getString(partnerColumn).trim()));
		}

		if(!prm.isEmpty("FECHAINI"))
		{
			sql.append(" AND P.FPEDIDO>=?");
			args.add(prm.getString("FECHAINI"));
		}
		if(!prm.isEmpty("FECHAFIN"))
		{
			sql.append(" AND P.FPEDIDO<=?");
			args.add(prm.getString("FECHAFIN"));
		}

		ServiceDateFilter.append(sql,">=",prm.getDate("FSERINI"));
		ServiceDateFilter.append(sql,"<=",prm.getDate("FSERFIN"));

		if(tipart!=null) sql.append(" AND TA");
		if(tipcli!=null) sql.append(" AND TS");

		sql.append(" ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA");
		sql.append(" INDEX SERVIDO=FALSE");

		// The article range is inlined as quoted literals in the INDEX clause rather than bound. A
		// lower bound is always written, and an upper bound only when ARTFIN is set.
		if(prm.isEmpty("ARTINI"))
			sql.append(",ARTICULO>''");
		else
			sql.append(",ARTICULO>'"+quote(prm.getString("ARTINI"))+"'");

		if(!prm.isEmpty("ARTFIN"))
			sql.append(",ARTICULO<'"+quote(prm.getString("ARTFIN"))+"'");

		SQLQuery qq=new SQLQuery(con,sql.toString());

		// Binding order must match placeholder order in the text: article type mode and selection
		// first, then partner type mode and selection, then args.
		int n=1;
		if(tipart!=null)
		{
			qq.set(n++,articleTypes.getMode());
			qq.set(n++,tipart);
		}
		if(tipcli!=null)
		{
			qq.set(n++,clientTypes.getMode());
			qq.set(n++,tipcli);
		}
		for(Object arg : args)
			qq.set(n++,arg);

		qq.run();

		return qq;
	}


	/** Returns the service date of the line, falling back to the order's
	 service date when the line carries none. */
	XDate readServiceDate(SQLQuery qq)
	{
		XDate fservicio=qq.getDate("FSERVICIO");
		if(fservicio!=null) return fservicio;
		return qq.getDate("P.FSERVICIO");
	}
}
