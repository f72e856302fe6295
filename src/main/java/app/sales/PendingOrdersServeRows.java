/*
 * Lays out the pending lines page by page, grouped by article, with a total after each article and
 * a grand total at the end, optionally followed by text describing the selection. The constructor
 * builds the selection text, a column template and the query. Each pageAt call copies the
 * template, resumes from the query cursor and the running totals kept in fields, and stops when
 * the page fills. Pages must be requested in order, since the cursor and the totals carry over
 * between calls.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.ObjectEquality;

/* Paged output of the pending lines, grouped by article with totals. */
class PendingOrdersServeRows extends PageSource
{
	private boolean valued;
	private SQLQuery rows;
	private ReportTable tableModel;
	private AddressLines selectionFilter;

	/**
	 * Article whose lines are being summed; it is null before the first article and again after
	 * that article's total is printed.
	 */
	private String currentArticle;

	private BigDecimal articleUnits=Numbers.ZERO;
	private BigDecimal articleAmount=Numbers.ZERO;
	private BigDecimal totalUnits=Numbers.ZERO;
	/**
	 * totalUnits is set to null once the grand total is drawn, which marks the grand total as
	 * done.
	 */
	private BigDecimal totalAmount=Numbers.ZERO;

	final PendingOrdersReport owner;

	PendingOrdersServeRows(PendingOrdersReport owner, Rectangle pr,
		Connection con, FieldMap prm)
	{
		super(pr);
		this.owner=owner;

		loadSelection(prm);
		buildColumns(prm);
		rows=owner.buildQuery(con,prm);
	}


	private void loadSelection(FieldMap prm)
	{
		if(!prm.getBoolean("SELECCION")) return;

		selectionFilter=new AddressLines();
		selectionFilter.addValue("Artículo inicio",
			prm.getString("ARTINI"),prm.getString("ARTINI_NOM"));
		selectionFilter.addValue("Artículo fin",
			prm.getString("ARTFIN"),prm.getString("ARTFIN_NOM"));
		selectionFilter.addValue("Familia",
			prm.getString("FAMILIA"),prm.getString("FAMILIA_NOM"));
		selectionFilter.addRange("Fecha de pedido",
			prm.getString("FECHAINI"),prm.getString("FECHAFIN"));
		selectionFilter.addRange("Fecha de servicio",
			prm.getString("FSERINI"),prm.getString("FSERFIN"));
		selectionFilter.addValue(owner.partnerLabel,
			prm.getString(owner.partnerColumn),
			prm.getString(owner.partnerColumn+"_NOM"));
		selectionFilter.addTypes(owner.articleTypes.getMode().booleanValue(),
			owner.articleTypes.getSelected(),"artículos");
		selectionFilter.addTypes(owner.clientTypes.getMode().booleanValue(),
			owner.clientTypes.getSelected(),owner.partnerLabelPlural.toLowerCase());
		selectionFilter.finish();
	}


	private void buildColumns(FieldMap prm)
	{
		valued=prm.getBoolean("VALORAR");
		FontStyle fs=valued?FontStyle.COMPACT:FontStyle.REGULAR;

		tableModel=new ReportTable(getSize(),fs);
		tableModel.addColumn("NUMERO","Nº",new IntegerFormat(6));

		tableModel.addGap();
		tableModel.addColumn("FPEDIDO","F. pedido",new DateFormatter());

		tableModel.addGap();
		tableModel.addColumn("X.CODIGO","",new IntegerFormat(owner.source.getCompanyCode()));

		tableModel.addGap();
		tableModel.addColumn("X.NOMBREF",owner.partnerLabel,-1);

		tableModel.addGap();
		tableModel.addColumn("FSERVICIO","F. servicio",new DateFormatter());

		tableModel.addGap();
		tableModel.addColumn("UNIDADES","Unidades",ScaledNumberField.newScaledField(7,owner.source));

		if(valued)
		{
			tableModel.addGap();
			tableModel.addColumn("PRECIO","Precio",new AmountFormatter(6));
			tableModel.addGap();
			tableModel.addColumn("DESCUENTO","Dto.%",new AmountFormatter(4,2));
			tableModel.addGap();
			tableModel.addColumn("IMPORTE","Importe",new AmountFormatter(10,2));
		}

		// The template then gets three more lines: an article header starting under the order
		// date, a total line whose label is right-aligned to the service date column's right edge
		// plus a free text column, and a line repeating the columns read here.
		ArrayList cols=tableModel.getColumns();

		tableModel.newLine();
		tableModel.moveTo(tableModel.getBounds("FPEDIDO").x);
		tableModel.addColumn("ARTICULO",FontStyle.HEADER,-1);

		tableModel.newLine();
		Rectangle r=tableModel.getBounds("FSERVICIO");
		tableModel.addColumn("TOTAL",0,r.x+r.width,Alignment.RIGHT);
		tableModel.addColumn("TEXTO",FontStyle.TEXT);

		tableModel.newLine();
		tableModel.addColumns(cols);
	}


	private void flushArticleTotal(ReportTable ct)
	{
		if(currentArticle==null) return;

		ct.set("TOTAL",(Object)("Total artículo '"+currentArticle+"':"));
		ct.set("UNIDADES",articleUnits);
		if(valued) ct.set("IMPORTE",articleAmount);
		ct.drawTotalLine("UNIDADES",valued?"IMPORTE":"UNIDADES");

		currentArticle=null;
		articleUnits=articleAmount=Numbers.ZERO;
	}


	private void flushGrandTotal(ReportTable ct)
	{
		if(totalUnits==null) return;

		ct.nextLine();
		ct.set("TOTAL",(Object)"Total general:");
		ct.set("UNIDADES",totalUnits);
		if(valued) ct.set("IMPORTE",totalAmount);
		ct.drawTotalLine("UNIDADES",valued?"IMPORTE":"UNIDADES");

		totalUnits=null;
	}


	private void flushSelectionText(ReportTable ct)
	{
		if(selectionFilter==null) return;

		// Writes one selection line per free table line, so long selection text continues on the
		// following pages until isDone.
		while(ct.remainingLines()>0 && !selectionFilter.isDone())
		{
			ct.set("TEXTO",(Object)selectionFilter.nextLine());
			ct.nextLine();
		}
	}


	@Override
	public PageBox pageAt(int pg)
	{
		PageBox pp=toPageBox();
		ReportTable ct=new ReportTable(tableModel);
		pp.add(ct);

		// Lines left before writing; if this count is unchanged at the end, the method returns
		// null to end the report.
		int prevCount=ct.remainingLines();
		while(rows.hasNext() && ct.remainingLines()>=1)
		{
			String article=rows.getString("ARTICULO");

			if(!ObjectEquality.isEqual(currentArticle,article))
			{
				// A new article is started only when at least five lines are left, to cover the
				// previous total and the new header. Otherwise the page ends, and the next call
				// begins with this same row because the cursor was not advanced.
				if(ct.remainingLines()<5) break;
				flushArticleTotal(ct);

				currentArticle=article;

				ct.nextLine();
				ct.setText("ARTICULO",
					"Artículo:   "+article+"   :   "+
					rows.get("A.NOMBRE"));
				ct.nextLine();
				ct.nextLine();
			}

			// Pending units, e.g. 10 ordered minus (3 served + 2 cancelled) = 5, are added to both
			// the article total and the grand total.
			BigDecimal units=rows.getBigDecimal("UNIDADES")
				.subtract(rows.getBigDecimal("UNISERVIDO")
				.add(rows.getBigDecimal("UNIANULADO")));

			totalUnits=totalUnits.add(units);
			articleUnits=articleUnits.add(units);

			ct.set("NUMERO",rows.get("NUMERO"));
			ct.set("FPEDIDO",rows.get("P.FPEDIDO"));
			ct.set("X.CODIGO",rows.get("X.CODIGO"));
			ct.set("X.NOMBREF",rows.get("X.NOMBREF"));
			ct.set("FSERVICIO",owner.readServiceDate(rows));
			ct.set("UNIDADES",units);

			if(valued)
			{
				BigDecimal price=rows.getBigDecimal("PRECIO");
				BigDecimal change=rows.getBigDecimal("P.CAMBIO");
				BigDecimal discount=rows.getBigDecimal("DESCUENTO");

				// Same valuation as the sequential output: price times change, rounded half up to
				// 4 decimals, then the discounted line amount is added to both totals.
				BigDecimal unitPrice=price.multiply(change)
					.setScale(4,RoundingMode.HALF_UP);
				BigDecimal priceTotal=ArticlePricing.applyDiscountTotal(units,unitPrice,discount);

				totalAmount=totalAmount.add(priceTotal);
				articleAmount=articleAmount.add(priceTotal);

				ct.set("PRECIO",unitPrice);
				ct.set("DESCUENTO",discount);
				ct.set("IMPORTE",priceTotal);
			}

			ct.endRow();
			rows.next();
		}

		// Totals are written only once the query is exhausted, and only when room remains.
		// Whatever does not fit is drawn by a later call, which skips the loop and comes straight
		// here.
		if(!rows.hasNext())
		{
			if(ct.remainingLines()>=1) flushArticleTotal(ct);
			if(ct.remainingLines()>=2)
			{
				flushGrandTotal(ct);
				flushSelectionText(ct);
			}
		}

		return prevCount==ct.remainingLines()?null:pp;
	}
}
