/*
 * Lays out the VAT book, for sales (IVAREP) or purchases (IVASOP), one page per pageAt call. The
 * constructor builds a ReportTable template with the invoice columns, the heading columns and the
 * rate summary columns, and then opens the query. Each pageAt call copies the template, reads a
 * series header row if the cursor is on one, and writes the headings. It then writes the
 * carried-forward sums, the invoice rows that fit, a running or final sum line, and the rate
 * summary rows if room is left. The query cursor, the current series, its description and the five
 * subtotals carry over between calls, and pageIndex is not used, so pages must be asked for in
 * order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class VatBookReport extends PageSource {
  
  private SQLQuery query;
  private ReportTable table;
  private XDate startDate;
  private XDate endDate;
  private ArrayList rowKeys;
  private String serie;
  private String description;
  private boolean surchargeApplies;
  private BigDecimal baseSubtotal;
  private BigDecimal surchargeBaseSubtotal;
  private BigDecimal ivaSubtotal;
  private BigDecimal surchargeSubtotal;
  private BigDecimal totalSubtotal;
  final VatListingReport owner;

  VatBookReport(VatListingReport report, Rectangle rectangle, Connection connection, FieldMap params) {
    super(rectangle);
    owner = report;
    startDate = params.getDate("FECHAINI");
    endDate = params.getDate("FECHAFIN");
    // When true, the second tax group is headed "IVA no deducible" instead of the equivalence
    // surcharge.
    surchargeApplies = (report.tableName.equals("IVASOP") && !report.session.getSettings().isSurchargeEnabled());
    buildColumns();
    // The query is built only after the columns are laid out.
    query = report.buildQuery(connection, params);
  }
  
  private void buildColumns() {
    boolean isIvaSop = owner.tableName.equals("IVASOP");
    FontStyle headerStyle = isIvaSop?FontStyle.PURCHASE_BOOK:FontStyle.SALES_BOOK;
    FontStyle dataStyle = isIvaSop?FontStyle.PURCHASE_TAX_ID:FontStyle.SALES_TAX_ID;
    DateFormatter dateFormat = new DateFormatter(false);
    AmountFormatter subtotalFormat = new AmountFormatter(12, 2);
    AmountFormatter baseFormat = new AmountFormatter(9, 2);
    AmountFormatter amountFormat = new AmountFormatter(8, 2);
    AmountFormatter percentFormat = new AmountFormatter(2, -1);
    
    // The template is stored in the field and then shadowed by a local variable of the same name
    // for the rest of the layout.
    table = new ReportTable(this.getSize(), headerStyle);
    ReportTable table = this.table;
    
    table.addColumn("NUMERO", new IntegerFormat(6));
    table.addGap();
    table.addColumn("FECHAREG", dateFormat); // Fecha registro.
    table.addGap();
    table.addColumn("FECHAOPE", "Operación", dateFormat); // Fecha operación.
    table.addGap();
    if (owner.tableName.equals("IVASOP"))
      table.addColumn("CONTIP", new TextFormat("W"));
    table.addColumn("CONCOD", new IntegerFormat(owner.session.codeDigits()));
    table.addGap();
    table.addColumn("NOMBRE");
    table.addGap();
    table.addColumn("DNICIF", dataStyle, new TextFormat(17));
    table.addGap();
    if (isIvaSop) {
      table.addColumn("DOCUMENTO", FontStyle.DOCUMENT, new TextFormat(20));
      table.addGap();
    }
    table.addColumn("IVABIM", baseFormat);
    table.addGap();
    table.addColumn("IVAPOR", percentFormat);
    table.addGap();
    table.addColumn("IVAIMP", amountFormat);
    table.addGap();
    table.addColumn("RECBIM", baseFormat);
    table.addGap();
    table.addColumn("RECPOR", percentFormat);
    table.addGap();
    table.addColumn("RECIMP", amountFormat);
    table.addGap();
    table.addColumn("TOTAL", baseFormat);
    
    // The first line's column keys, plus REFERENCIA added below, are the keys that fillRow copies
    // from each query row.
    rowKeys = table.columnKeys();
    table.newLine();
    
    // The second line starts under NOMBRE, so the reference prints below the subject name. It ends
    // at the x position of the VAT base column.
    table.setLeft(table.getBounds("NOMBRE").x);
    table.addGap();
    table.addGap();
    table.addColumn("REFERENCIA");
    table.addGap();
    table.setLimits(0, table.getBounds("IVABIM").x);
    rowKeys.add("REFERENCIA");
    table.addColumn("TEXTO", FontStyle.HEADING, -1);
    table.newLine();
    table.addColumn("TIPOFAC", FontStyle.SUBHEADING, -1, Alignment.RIGHT);
    table.newLine();
    
    // Group titles are placed over existing data columns. TTOTAL sits over TOTAL, IVA spans IVABIM
    // to IVAIMP and RECARGO spans RECBIM to RECIMP.
    Rectangle totalBounds = table.getBounds("TOTAL");
    table.addColumn("TTOTAL", totalBounds.x, totalBounds.width, Alignment.CENTER);
    Rectangle ivaBounds = table.getBounds("IVABIM", "IVAIMP");
    table.addColumn("IVA", ivaBounds.x, ivaBounds.width, Alignment.CENTER);
    Rectangle surchargeBounds = table.getBounds("RECBIM", "RECIMP");
    table.addColumn("RECARGO", surchargeBounds.x, surchargeBounds.width, Alignment.CENTER);
    // The sum label sits over the last text column before the amounts: DOCUMENTO for purchases,
    // DNICIF for sales.
    Rectangle sumBounds = table.getBounds(owner.tableName.equals("IVASOP")?"DOCUMENTO":"DNICIF");
    table.addColumn("SUMA", sumBounds.x, sumBounds.width, Alignment.RIGHT);
    
    table.newLine();
    table.addColumn("IVANUL", -1, Alignment.RIGHT);
    table.newLine();

    // This line holds the rate summary rows: base, "al", percent, name and amount.
    table.setLeft(-1);
    table.addColumn("RESUMEN_BIM", subtotalFormat);
    table.addGap();
    table.addColumn("RESUMEN_AL", new TextFormat("al"));
    table.addGap();
    table.addColumn("RESUMEN_POR", percentFormat);
    table.addGap();
    table.addColumn("RESUMEN_NOM", new TextFormat(" % de Recargo de equivalencia "));
    table.addGap();
    table.addColumn("RESUMEN_IMP", subtotalFormat);
    table.setLeft(-1);
    table.newLine();    
  }
  
  /**
   * A null amount counts as zero, so the subtotal additions never receive null.
   */
  private BigDecimal readAmount(String column) {
    BigDecimal amount = query.getBigDecimal(column);
    return ((amount == null)?Numbers.ZERO:amount);
  }

  /**
   * Consumes a series header row. It reads the row's fields, advances the cursor, builds the
   * description line and resets the subtotals.
   */
  private void readHeader() {
    String type = query.getString("TIPOFAC");
    String regType = query.getString("TIPOREG");
    String operType = query.getString("TIPOPER");
    Boolean usedGoods = (Boolean)query.get("REBU");
    Boolean reverseCharge = (Boolean)query.get("ISP");
    String property = query.getString("INMUEBLE");
    Boolean customsDua = (Boolean)query.get("DUA");
    serie = query.getString("SERIE");
    // Every value above is read before this advance, which leaves the cursor on the first row
    // after the header.
    query.next();
    StringBuilder text = new StringBuilder();
    // Unknown register codes raise AssertionError. For example, IVAREP with V, N and R gives
    // "Facturas expedidas nacionales - Rectificativas".
    if (regType.equals("V"))
      text.append("Facturas expedidas");
    else if (regType.equals("C"))
      text.append("Facturas recibidas");
    else if (regType.equals("B"))
      text.append("Bienes de inversión");
    else if (regType.equals("I"))
      text.append("Determinadas operaciones intracomunitarias");
    else
      throw new AssertionError(regType);
    // For sales an unknown operation code raises AssertionError. For purchases below, an unknown
    // code adds no text.
    if (owner.tableName.equals("IVAREP")) {
      if (operType.equals("N"))
        text.append(" nacionales");
      else if (operType.equals("X"))
        text.append(" de exportación");
      else if (operType.equals("I"))
        text.append(" de entregas intracomunitarias");
      else
        throw new AssertionError(operType);
      if (usedGoods)
        text.append(" - Régimen especial de bienes usados");
    }
    else {
      assert owner.tableName.equals("IVASOP");
      if (operType.equals("N"))
        text.append(" nacionales");
      else if (operType.equals("X")) {
        text.append(" de importación");
        if (!customsDua)
          text.append(" sin DUA");
      }
      else if (operType.equals("I")) {
        assert operType.equals("I");
        text.append(" de adquisiciones intracomunitarias");
      }
      if (reverseCharge)
        text.append(" - Inversión del sujeto pasivo");
    }
    if ("A".equals(property))
      text.append(" - Arrendamiento de inmuebles");
    else if ("T".equals(property))
      text.append(" - Transmisión de inmuebles");
    // Type N adds nothing. Other unknown types fail only the assertion, when assertions are
    // enabled.
    if (type.equals("R"))
      text.append(" - Rectificativas");
    else if (type.equals("X"))
      text.append(" - Rectificadas");
    else if (type.equals("D"))
      text.append(" - Diferidas");
    else if (type.equals("T"))
      text.append(" - Tickets");
    else
      assert type.equals("N");
    description = text.toString();
    // The subtotals restart for each series, so the carried-forward sums never mix series.
    this.baseSubtotal = this.ivaSubtotal = Numbers.ZERO;
    this.surchargeBaseSubtotal = this.surchargeSubtotal = Numbers.ZERO;
    this.totalSubtotal = Numbers.ZERO;
  }
  
  @Override
  public PageBox pageAt(int pageIndex) {
    PageBox page = toPageBox();
    boolean writeDetails = false;
    boolean writeSummaries = false;
    // Each page draws on a fresh copy of the template, so values set on one page do not leak into
    // the next.
    ReportTable rows = new ReportTable(table); // Plantilla.
    page.addTable(rows);
    // Once the query is exhausted no page is returned.
    if (!query.hasNext())
      return null;
    // A NUMERO on the first row means the page continues a series, so the sums so far are carried
    // forward. A SERIE row starts a new series. Any other row keeps the previous series and
    // description.
    if (query.get("NUMERO") != null) {
      writeDetails = true;
    }
    else if (query.get("SERIE") != null) {
      readHeader();
    }
    rows.setValue("TEXTO", (Object)("Serie  " + serie));
    rows.nextLine();
    rows.appendText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
    rows.appendText("TEXTO", "Hasta  " + endDate.getDMY());
    rows.setValue("TIPOFAC", (Object)description);
    rows.nextLine();
    rows.nextLine();
    rows.drawRule("NUMERO", "TOTAL");
    rows.setValue("IVA", (Object)"IVA");
    if (surchargeApplies)
      rows.setValue("RECARGO", (Object)"IVA no deducible");
    else
      rows.setValue("RECARGO", (Object)"Recargo de equivalencia");
    rows.underline("IVA", "IVA");
    rows.underline("RECARGO", "RECARGO");
    rows.appendText("NUMERO", "\nNº"); // Columna número.
    rows.appendText("FECHAREG", "\nFecha"); // Fecha registro. 
    rows.appendText("FECHAOPE", "\nOperación"); // Fecha operación.
    if (owner.tableName.equals("IVASOP"))
      rows.appendText("CONTIP", "\nT");
    rows.appendText("CONCOD", "\nCód.");
    rows.appendText("NOMBRE", "\nSujeto pasivo");
    rows.appendText("DNICIF", "\nNIF");
    if (owner.tableName.equals("IVASOP"))
      rows.appendText("DOCUMENTO", "\nDocumento");
    rows.appendText("IVABIM", "\nB.imponible");
    rows.appendText("IVAPOR", "\n%");
    rows.appendText("IVAIMP", "\nImporte");
    rows.appendText("RECBIM", "\nB.imponible");
    rows.appendText("RECPOR", "\n%");
    rows.appendText("RECIMP", "\nImporte");
    rows.appendText("TTOTAL", "Total\nfactura");
    rows.drawRule("NUMERO", "TOTAL");
    if (writeDetails) {
      rows.setValue("SUMA", (Object)"Suma anterior:");
      rows.setValue("IVABIM", this.baseSubtotal);
      rows.setValue("IVAIMP", this.ivaSubtotal);
      rows.setValue("RECBIM", this.surchargeBaseSubtotal);
      rows.setValue("RECIMP", this.surchargeSubtotal);
      rows.setValue("TOTAL", this.totalSubtotal);
      rows.nextLine();
      rows.nextLine();
    }
    // The loop takes invoice rows only. It stops at the next series header, at a rate summary row,
    // at the end of the query, or when space runs out.
    while (query.hasNext() && query.get("SERIE") == null && query.get("BIM") == null) {
      int restCount = query.getInt("RESTO");
      // The row's RESTO plus 3 lines must still fit. With RESTO 2 and 4 lines left, 4 < 5, so the
      // row moves to the next page.
      if (rows.remainingLines() < restCount + 3)
        break;
      // The amounts are added before the row is written, so the carried-forward sums include
      // exactly the rows already printed.
      this.baseSubtotal = this.baseSubtotal.add(this.readAmount("IVABIM"));
      this.ivaSubtotal = this.ivaSubtotal.add(this.readAmount("IVAIMP"));
      this.surchargeBaseSubtotal = this.surchargeBaseSubtotal.add(this.readAmount("RECBIM"));
      this.surchargeSubtotal = this.surchargeSubtotal.add(this.readAmount("RECIMP"));
      this.totalSubtotal = this.totalSubtotal.add(this.readAmount("TOTAL"));
      if (query.getBoolean("IVANUL"))
        rows.setValue("IVANUL", (Object)"Registro anulado");
      // fillRow receives the query, the row keys captured in buildColumns and this page's table.
      ReportBase.fillRow(query, rowKeys, rows);
      writeSummaries = true;
      query.next();
    }
    // If the next row is another invoice row, the series goes on over the page and gets "Suma y
    // sigue". Otherwise the series is closed with "Total" between two rules.
    if (writeSummaries) {
      rows.nextLine();
      boolean isTotal = false;
      if (query.hasNext() && query.get("NUMERO") != null)
        rows.setValue("SUMA", (Object)"Suma y sigue:");
      else {
        isTotal = true;
        rows.drawRule("NUMERO", "TOTAL");
        rows.setValue("SUMA", (Object)"Total:");
      }
      rows.setValue("IVABIM", this.baseSubtotal);
      rows.setValue("IVAIMP", this.ivaSubtotal);
      rows.setValue("RECBIM", this.surchargeBaseSubtotal);
      rows.setValue("RECIMP", this.surchargeSubtotal);
      rows.setValue("TOTAL", this.totalSubtotal);
      if (isTotal)
        rows.drawRule("NUMERO", "TOTAL");
    }
    // Summary rows start only if the first one's RESTO plus 2 lines fit, so a RESTO of 3 needs at
    // least 6 lines left. After that, each row needs more lines left than its own RESTO.
    if (query.hasNext() && query.get("BIM") != null) {
      int pageRows = query.getInt("RESTO");
      if (rows.remainingLines() > pageRows + 2) {
        rows.nextLine();
        rows.nextLine();
        while (query.hasNext() && query.get("BIM") != null) {
          int restCount = query.getInt("RESTO");
          if (rows.remainingLines() <= restCount)
            break;
          rows.setValue("RESUMEN_BIM", query.get("BIM"));
          rows.setValue("RESUMEN_AL", (Object)"al");
          rows.setValue("RESUMEN_POR", query.get("POR"));
          rows.setValue("RESUMEN_NOM", query.get("NOMBRE"));
          rows.setValue("RESUMEN_IMP", query.get("IMP"));
          rows.underline("RESUMEN_BIM", "RESUMEN_IMP");
          rows.nextLine();
          writeSummaries = true;
          query.next();
        }
      }
    }
    // A page that holds only headings, with no invoice or summary rows, yields null.
    return (writeSummaries?page:null);
  }
}
