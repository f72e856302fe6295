package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Row-based output of the article rate listing, one cell per column.
 */
class ArticleListSection extends ReportRows
{
	final ArticleRatesReport owner;
	private boolean ivaIncluded;

	private boolean barcodes;

	private SQLQuery query;

	ArticleListSection(ArticleRatesReport owner, ReportOutput s, Connection con, FieldMap p)
		throws IOException
	{
		super(s);
		this.owner=owner;
		ivaIncluded=p.getBoolean("IVAINCL");
		barcodes=p.getBoolean("CBARRAS");
		query=owner.buildQuery(con,p);

		// A client line comes first, then the header row; optional headers follow the same flags
		// as the data cells.
		addCell("Cliente:   "+p.get("CLIENTE")+"  :  "+p.getString("CLIENTE_NOM"));
		endRow();
		addCell("Familia");
		addCell("Nombre familia");
		addCell("Artículo");
		addCell("Nombre artículo");
		if(barcodes)
			addCell("Cód. barras");
		addCell("Precio");
		addCell("Descuento");
		addCell("Neto");
		if(ivaIncluded)
			addCell("Iva incluido");
		addCell("Tarifa especial");
		endRow();
	}

	@Override
	public boolean printNextRow() throws IOException
	{
		// Returns false once the query is exhausted, ending the output.
		if(!query.hasNext())
			return false;
		addCell(query.get("FAMILIA"));
		addCell(query.get("F.NOMBRE"));
		addCell(query.get("ARTICULO"));
		addCell(query.get("A.NOMBRE"));
		// The barcode and VAT cells appear only when their header cells were added, keeping
		// columns aligned.
		if(barcodes)
			addCell(query.get("CBARRAS"));
		addCell(query.get("PRECIO"));
		addCell(query.get("DESCUENTO"));
		addCell(query.get("NETO"));
		if(ivaIncluded)
			addCell(query.get("IVAINCL"));
		addCell(query.get("TARIFA"));

		endRow();
		query.next();
		return true;
	}
}
