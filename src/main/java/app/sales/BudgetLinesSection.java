package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Page source listing the lines of one budget with cost, sale, profit and margin per line, plus a
 * closing total row.
 */
class BudgetLinesSection extends PageSource
{
	final BudgetProfitReport owner;
	private SQLQuery query;
	private ReportTable table;

	/**
	 * Column layout of the line table, kept so the header can use its own columns and then restore
	 * these.
	 */
	private ArrayList savedState;
	/**
	 * Running totals over printed lines; null means no line has been printed yet, so no total row
	 * is due.
	 */
	private BigDecimal totalCost;
	private BigDecimal totalSale;

	BudgetLinesSection(BudgetProfitReport owner, Rectangle bounds, Connection con, FieldMap p)
	{
		super (bounds);
		this.owner=owner;

		buildHeader (p);
		query=new SQLQuery(con,"SELECT LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO, "+
				"A.NOMBRE,A.COSTEBRUTO,A.COSTEFIJO,"+
				"P.DTOCOM,P.DTOESP,P.DTOPPAG "+
				"FROM PRESUPLIN,PRESUPUESTOS P,ARTICULOS A "+
				"WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND "+
				"ARTICULO=A.CODIGO AND UNIDADES<>0 "+
				"ORDER BY ANYO,SERIE,NUMERO,LINEA "+
				"INDEX ANYO=?,SERIE=?,NUMERO=?");
		// Parameters fill the INDEX key in order: year, series, number of the budget.
		query.set(1,p.get("ANYO"));
		query.set(2,p.get("SERIE"));
		query.set(3,p.get("NUMERO"));
		query.run();
	}

	private void buildHeader(FieldMap p)
	{
		FontStyle fuente= FontStyle.TABLE_BODY;
		FontStyle fc= FontStyle.CODE_COLUMN;
		AmountFormatter fu=ColumnFactory.newScaledField(6,owner.budget);
		AmountFormatter fi=new AmountFormatter(10,2);

		table=new ReportTable(getSize(),fuente);

		table.addColumn("ARTICULO",fc,"Código",new TextFormat(15));
		table.addSeparator();
		table.addColumn("NOMBRE",fuente,"Nombre",-1);
		table.addSeparator();
		table.addColumn("UNIDADES","Unidades",fu);
		table.addSeparator();
		table.addColumn("COSTE","Imp. coste",fi);
		table.addSeparator();
		table.addColumn("VENTA","Imp. venta",fi);
		table.addSeparator();
		table.addColumn("BENEFICIO","Beneficio",fi);
		table.addSeparator();
		table.addColumn("PORCENT"," % ",new AmountFormatter(4,2));

		// The header row prints with different columns, so the line columns are saved here and put
		// back after it.
		savedState=table.getColumns();

		table.clearColumns();
		// TOTAL ends at the left edge of COSTE so the "Total:" label sits right before the cost
		// figure.
		table.addColumn("TOTAL",0,table.getColumn("COSTE").x,Alignment.RIGHT);
		table.addColumn("TEXTO",FontStyle.ITALIC_TEXT,-1);
		table.clearColumns();
		table.setValue("TEXTO"," Presupuesto: "+p.get("ANYO")+"."+
			p.get("SERIE")+"."+p.get("NUMERO")+"   Fecha: "+p.getDate("FECHA")
			.getDMY()+"   Cliente: "+p.getFormatted("CLIENTE")+" "+p.get("NOMBRE"));
		table.newLine();
		table.newLine();
		table.setColumns(savedState);
	}

	/**
	 * Prints the total row once, then clears both totals so a later call prints nothing.
	 */
	private void addTotals(ReportTable table)
	{
		if(totalCost!=null)
		{
			table.newLine();
			table.setValue("TOTAL","Total:  ");
			table.setValue("COSTE",totalCost);
			table.setValue("VENTA",totalSale);
			table.setValue("BENEFICIO",totalSale.subtract(totalCost));
			table.setValue("PORCENT",ArticlePricing.computeMargin(true,totalCost,totalSale));
			table.printLine("COSTE","PORCENT");
			totalSale=totalCost=null;
		}
	}

	@Override
	public PageBox pageAt(int pageno)
	{
		PageBox result=toPageBox();
		// Each page works on a copy so the template table keeps its full line count for the next
		// page.
		ReportTable table=new ReportTable(this.table);
		int nlin=table.linesLeft();

		result.add(table);

		while( query.hasNext() && table.linesLeft()>=1)
		{
			String art=query.getString("ARTICULO");
			BigDecimal f=query.getBigDecimal("UNIDADES");
			// Lines without an article have no article cost, so their cost counts as zero.
			BigDecimal cost=art==null ? Numbers.ZERO :
				query.getBigDecimal("A.COSTEBRUTO").add(query.getBigDecimal("A.COSTEFIJO"));
			cost=ArticlePricing.applyDiscountTotal(f,cost,Numbers.ZERO);
			BigDecimal sale=ArticlePricing.applyDiscountTotal(
				f,query.getBigDecimal("PRECIO"),query.getBigDecimal("DESCUENTO"));
			// Sale is the line amount after the line discount, then after the budget's commercial,
			// special and prompt-payment discounts in turn.
			sale=ArticlePricing.applyDiscountChain(sale,query.getBigDecimal("P.DTOCOM"),
				query.getBigDecimal("P.DTOESP"),query.getBigDecimal("P.DTOPPAG"));
			table.setValue("ARTICULO",art);
			table.setValue("NOMBRE",query.getString(art!=null ? "A.NOMBRE" : "NOMBRE"));
			table.setValue("UNIDADES",f);
			table.setValue("COSTE",cost);
			table.setValue("VENTA",sale);
			table.setValue("BENEFICIO",sale.subtract(cost));
			table.setValue("PORCENT",ArticlePricing.computeMargin(true,cost,sale));
			table.printLine("ARTICULO","PORCENT");
			// Totals grow only from lines that were printed, so they match the figures on the
			// pages.
			totalCost= totalCost==null ? cost : totalCost.add(cost);
			totalSale = totalSale==null ? sale : totalSale.add(sale);
			query.next();
		}
		// The total row is printed only after the last line and when at least four lines are left;
		// otherwise it waits for a page with room.
		if(!query.hasNext() && totalCost!=null && table.linesLeft()>=4)
			addTotals(table);
		// Null when nothing was added to the page, which ends the page sequence.
		return table.linesLeft() < nlin ? result : null;
	}
}
