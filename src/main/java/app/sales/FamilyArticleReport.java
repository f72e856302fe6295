package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Page source for the article rate listing grouped by family, printing a heading at each family
 * change.
 */
class FamilyArticleReport extends PageSource
{
	final ArticleRatesReport owner;

	private SQLQuery query;
	private ReportTable table;

	private ArrayList savedState;
	private boolean ivaIncluded;
	private boolean barcodes;
	private boolean specialRates;
	private String currentFamily;

	FamilyArticleReport(ArticleRatesReport owner, Rectangle bounds, Connection con, FieldMap p)
	{
		super (bounds);
		this.owner=owner;
		ivaIncluded=p.getBoolean("IVAINCL");
		barcodes=p.getBoolean("CBARRAS");
		specialRates=p.getBoolean("TARIFAS");
		query=owner.buildQuery(con,p);
		buildBody(p);
	}

	private void buildBody(FieldMap p)
	{
		FontStyle fuente=FontStyle.TABLE_BODY;
		FontStyle fc=FontStyle.CODE_COLUMN;
		// With both optional columns the smallest fonts are used, with one a middle size, so the
		// wider table still fits.
		if(barcodes && ivaIncluded) {
			fuente=FontStyle.PRICE_LIST_WIDER_BODY;
			fc=FontStyle.PRICE_LIST_WIDER_CODE;
		} else if(barcodes || ivaIncluded) {
			fuente= FontStyle.PRICE_LIST_WIDE_BODY;
			fc=FontStyle.PRICE_LIST_WIDE_CODE;
		}

		AmountFormatter fu = new AmountFormatter(9, 2);

		table=new ReportTable(getSize(),fuente);

		table.addColumn("ARTICULO",fc,"Artículo",new TextFormat(15));
		table.addSeparator();
		table.addColumn("A.NOMBRE","Descripción");
		table.addSeparator();
		if(barcodes) {
			table.addColumn("CBARRAS",fc,"Cód. barras",new TextFormat(15));
			table.addSeparator();
		}
		table.addColumn("PRECIO","Precio",new AmountFormatter(6));
		table.addSeparator();
		// The pattern only sets the column width for up to four chained discounts.
		table.addColumn("DESCUENTO",fuente,"% Descuentos",new TextFormat("44,44 + 44,44 + 44,44 + 44,44"));
		table.addSeparator();
		table.addColumn("NETO","Neto",fu);
		table.addSeparator();
		if(ivaIncluded) {
			table.addColumn("IVAINCL","IVA incluido",fu);
			table.addSeparator();
		}
		// The rate column appears only when the listing is not limited to special rates.
		if(!specialRates)
			table.addColumn("TARIFA","E","X");

		savedState=table.getColumns();

		table.clearColumns();
		table.addColumn("TEXTO",FontStyle.ITALIC_TEXT);
		table.clearColumns();
		table.addColumn("FAMILIA",FontStyle.FAMILY_HEADING);
		table.clearColumns();
		table.setValue("TEXTO","Cliente:   "+p.get("CLIENTE")+"  :  "+p.get("CLIENTE_NOM"));
		// When a family filter is given, the header names that family and no heading repeats until
		// the family changes.
		currentFamily=p.getString("FAMILIA");
		if(currentFamily!=null)
			table.setValue("TEXTO","Familia:   "+currentFamily+"  :  "+p.get("FAMILIA_NOM"));
		table.newLine();
		table.newLine();
		table.setColumns(savedState);
	}

	// Prints a family heading when the family changes; false when the page has no room for it.
	private boolean checkFamilyBreak(ReportTable table)
	{
		String family=query.getString("FAMILIA");
		// Assumes FAMILIA is never null on a row.
		if(family.equals(currentFamily))
			return true;
		// A heading with its blank lines takes about four lines, so it moves to the next page
		// rather than splitting.
		if(table.linesLeft()<4)
			return false;
		table.newLine();
		currentFamily=family;
		table.setValue("FAMILIA","Familia:   "+family
			+"  :  "+query.get("F.NOMBRE"));
		table.newLine();
		table.newLine();
		return true;
	}

	@Override
	public PageBox pageAt(int pageno)
	{
		PageBox result=toPageBox();
		ReportTable table=new ReportTable(this.table);
		int nlin=table.linesLeft();

		result.add(table);

		// The loop stops when checkFamilyBreak refuses, leaving the row for the next page.
		while(query.hasNext() && table.linesLeft()>0 && checkFamilyBreak(table)) {
			ReportBase.printRow(query,savedState,table);
			query.next();
		}
		return table.linesLeft() < nlin ? result : null;
	}
}
