/*
 * Exports the article listing as rows of cells. The constructor runs the shared query and writes a
 * header row. Each nextRow call writes one article and advances the cursor, returning false once
 * no rows remain. Header and data cells are written in the same order, including the optional
 * price, the subclass hook cells, the description and the notes, so the columns stay aligned.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;

import lib.util.XMap;

class ArticleReportRows extends ReportRows {
  private SQLQuery query;
	private String valuation;
	private boolean includeVat;
	private boolean includeDescription;
	private boolean includeNotes;
	final ArticleReport report;

  ArticleReportRows(ArticleReport report, ReportOutput output, XMap filterMap) throws IOException {
    super(output);
    this.report = report;
    valuation = filterMap.getString("VALORAR");
    includeVat = filterMap.getBoolean("IVAINCL");
    includeDescription = filterMap.getBoolean("DESCRIP");
    includeNotes = filterMap.getBoolean("OBSERV");
    query = report.buildQuery(filterMap);
    addCell("Familia");
    addCell("Nombre familia");
    addCell("Artículo");
    addCell("Nombre artículo");
    addCell("% IVA");
    addCell("Unidade medida");
    addCell("Última venta");
    addCell("Última compra");
    addCell("Stock");
    if (valuation != null)
      addCell(report.valuationLabel(valuation));
    // Placed between the price and the description, matching the addRowDetails call in nextRow.
    report.addHeaders(output);
    if (includeDescription)
      addCell("Descripción");
    if (includeNotes)
      addCell("Observaciones");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;
    addCell(query.get("FAMILIA"));
    addCell(query.get("F.NOMBRE"));
    addCell(query.get("CODIGO"));
    addCell(query.get("NOMBRE"));
    addCell(query.get("IVA.PORCENT"));
    addCell(query.get("MEDIDA"));
    addCell(query.get("A.UVFECHA"));
    addCell(query.get("A.UCFECHA"));
    addCell(query.get("A.STOCKUNI"));
    if (valuation != null)
      addCell(report.valueOf(query, valuation, includeVat));
    report.addRowDetails(getOutput(), query);
    if (includeDescription)
      addCell(query.get("DESCRIP"));
    if (includeNotes)
      addCell(query.get("OBSERV"));
    endRow();
    // Advances only after the row is ended, so the next call reads the next article.
    query.next();
    return true;
  }
}
