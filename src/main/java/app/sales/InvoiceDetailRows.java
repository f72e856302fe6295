/*
 * Writes the VAT listing as a flat table of rows. The constructor writes the header row, and
 * nextRecord writes one invoice per call from a query in which series marker rows come before the
 * invoice rows. Which columns appear depends on tableName (IVASOP adds subject type and document)
 * and on the DOMICILIO flag. The cells in nextRecord must follow the same order as the
 * constructor's headers. Each VAT rate line becomes its own row, and continuation rows leave the
 * invoice columns blank.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class InvoiceDetailRows extends ReportRows {
  
  private SQLQuery query;
  private String serie;
  private boolean includeAddress;
  final VatListingReport owner;
  
  InvoiceDetailRows(VatListingReport report, ReportOutput output, Connection connection, FieldMap params) throws IOException {
    super(output);
    owner = report;
    includeAddress = params.getBoolean("DOMICILIO");
    query = report.buildQuery(connection, params);
    // Purchases (IVASOP) without the surcharge setting relabel the three surcharge columns as
    // non-deductible VAT.
    boolean surchargeIsNonDeductible = (report.tableName.equals("IVASOP") && !report.session.getSettings().taxes().usesSurcharge());
    String surchargeLabel = surchargeIsNonDeductible?"IVA no deducible":"recargo";
    addCell("Serie");
    addCell("Número");
    addCell("Fecha");
    addCell("Fecha operación");
    if (report.tableName.equals("IVASOP")) {
      addCell("Tipo sujeto");
      addCell("Sujeto");
      addCell("Nombre sujeto");
    }
    else {
      addCell("Cliente");
      addCell("Nombre cliente");
    }
    addCell("NIF");
    if (includeAddress) {
      addCell("Domicilio");
      addCell("Domicilio 2");
      addCell("C. postal");
      addCell("Población");
      addCell("Provincia");
      addCell("País");
    }
    if (report.tableName.equals("IVASOP"))
      addCell("Documento");
    addCell("Referencia");
    addCell("Base imponible IVA");
    addCell("% IVA");
    addCell("Importe IVA");
    addCell("Base imponible " + surchargeLabel);
    addCell("% " + surchargeLabel);
    addCell("Importe " + surchargeLabel);
    addCell("Total");
    endRow();
  }
  
  @Override
  public boolean nextRecord() throws IOException {
    Integer number = null;
    // A row with SERIE set only records the current series and is skipped. A row with neither
    // SERIE nor NUMERO is skipped too. The method returns false when the query runs out before an
    // invoice row appears.
    while (number == null) {
      if (!query.hasNext())
        return false;
      String serieValue = query.getString("SERIE");
      if (serieValue != null) {
        serie = serieValue;
        query.next();
        continue;
      }
      number = query.getInteger("NUMERO");
      if (number == null)
        query.next();
    }
    // A series marker row must come before any numbered invoice row.
    assert serie != null;
    
    // RESTO counts this invoice's rows starting at the current one, so the loop below moves the
    // cursor forward exactly that many times.
    int restCount = query.getInt("RESTO");
    assert restCount >= 1;
    
    addCell(serie);
    addCell(number);
    addCell(query.get("FECHAREG"));
    addCell(query.get("FECHAOPE"));
    if (owner.tableName.equals("IVASOP"))
      addCell(query.get("CONTIP"));
    addCell(query.get("CONCOD"));
    addCell(query.get("NOMBRE"));
    addCell(query.get("DNICIF"));
    if (includeAddress) {
      addCell(query.get("DOMICILIO"));
      addCell(query.get("DOMICILIO2"));
      addCell(query.get("CPOSTAL"));
      addCell(query.get("POBLACION"));
      addCell(query.get("PROVINCIA"));
      addCell(query.get("PAIS"));
    }
    if (owner.tableName.equals("IVASOP"))
      addCell(query.get("DOCUMENTO"));
    addCell(query.get("REFERENCIA"));
          
    // The cell count so far is the width of the invoice block. For IVAREP without addresses it is
    // 8 cells, from Serie to Referencia, and each continuation row skips 8 cells so the rate
    // columns line up.
    int detailCount = columnIndex();
    for (int row = 0; row < restCount; row++) {
      if (row > 0)
        for (int k = 0; k < detailCount; k += 1)
          skipCell();
      assert detailCount == columnIndex();
      addCell(query.get("IVABIM"));
      addCell(query.get("IVAPOR"));
      addCell(query.get("IVAIMP"));
      addCell(query.get("RECBIM"));
      addCell(query.get("RECPOR"));
      addCell(query.get("RECIMP"));
      // For an annulled record the Total column holds a text note instead of the amount.
      if (query.getBoolean("IVANUL"))
        addCell("Registro anulado");
      else
        addCell(query.get("TOTAL"));
      endRow();
      // Advancing after every detail row leaves the cursor on the first row after this invoice.
      query.next();
    }
    return true;
  }
}
