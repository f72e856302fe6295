/*
 * Lays out the contract list as paged output. The constructor builds a template table with a
 * contract row, a detail row, a total row and a text group, prepares the filter lines, and runs
 * the procedure once. Each pageAt call copies the template, writes the headings, then consumes
 * query records until the page fills, adding up the annual total. The query cursor, the filter
 * lines and the total are fields shared across calls, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ContractListPage extends PageSource {

  final ContractListReport owner;

  private boolean showDetail;
  private SQLQuery query;
  private ReportTable table;
  private AddressLines footerLines = new AddressLines();
  /**
   * Contract row columns, used both for the headings and for writing records whose CONTRATO is
   * set.
   */
  private ArrayList headerColumns;
  private ArrayList detailColumns;
  /**
   * Set to null once printed, so a later page doesn't repeat the total line.
   */
  private BigDecimal total = Numbers.ZERO;

  ContractListPage(ContractListReport owner, Rectangle size, Connection db,
                   FieldMap params) {
    super(size);
    this.owner = owner;
    showDetail = params.getBoolean("DETALLAR");
    buildColumns(params);
    buildFooter(params);
    query = owner.runQuery(db, params);
  }

  private void buildColumns(FieldMap params) {
    DateFormatter df = new DateFormatter(false);
    table = new ReportTable(getSize(), FontStyle.WIDE_TABLE_TEXT);
    table.addColumn("CLIENTE", "Cliente", new IntegerFormat(owner.options.getCompanyCode()));
    table.addSpace();
    table.addColumn("NOMBRE", "Nombre", -2);
    table.addSpace();
    table.addColumn("CONTRATO", "Contrato", new IntegerFormat(8));
    table.addSpace();
    table.addColumn("REFERENCIA", "Referencia", -1);
    table.addSpace();
    table.addColumn("FECHAINI", "Inicio", df);
    table.addSpace();
    table.addColumn("FECHABAJ", "Baja", df);
    table.addSpace();
    table.addColumn("FACHASTA", "Facturado", df);
    table.addSpace();
    table.addColumn("PERIODO", "Periodo", "123 meses. Anticipado");
    table.addSpace();
    table.addColumn("IMPORTE", "Total anual", new AmountFormatter(10, 2));
    headerColumns = table.getColumns();
    table.addRule();
    // Indents the detail row so its first column lines up with the Nombre column of the contract
    // row.
    table.addSpan(table.getColumn("NOMBRE").x);
    table.addColumn("L.ARTICULO", FontStyle.DETAIL_CODE, "Artículo", new TextFormat(15));
    table.addSpace();
    table.addColumn("L.NOMBRE", FontStyle.DETAIL_TEXT, "Descripción");
    table.addSpace();
    // With a scale of 2 the units format becomes AmountFormatter(8, 2).
    int scale = owner.options.getScaleUnit();
    table.addColumn("L.UNIDADES", FontStyle.DETAIL_TEXT, "Unidades", new AmountFormatter(6+scale, scale));
    table.addSpace();
    table.addColumn("L.PRECIO", FontStyle.DETAIL_TEXT, "Precio", new AmountFormatter(6));
    table.addSpace();
    table.addColumn("L.DESCUENTO", FontStyle.DETAIL_TEXT, "Dto.", new AmountFormatter(4, 2));
    table.addSpace();
    table.addColumn("L.FECHAINI", FontStyle.DETAIL_TEXT, "Inicio", df);
    table.addSpace();
    table.addColumn("L.FECHABAJ", FontStyle.DETAIL_TEXT, "Baja", df);
    table.addSpace();
    table.addColumn("L.FACHASTA", FontStyle.DETAIL_TEXT, "Facturado", df);
    detailColumns = table.getColumns();
    table.addRule();
    table.addColumn("TOTAL", -1, Alignment.RIGHT);
    table.addSpace();
    table.mergeCells(0, table.getColumn("IMPORTE").x);
    table.addGroup("TEXTO", FontStyle.NOTE_TEXT);
    table.addRule();
  }

  private void buildFooter(FieldMap params) {
    footerLines.addLine("Serie albarán", params.getValue("SERIE"));
    footerLines.addLine("Cliente", params.getValue("CLIENTE"), params.getValue("C.NOMBRE"));
    footerLines.addLine("Proyecto", params.getValue("PROYECTO"), params.getValue("P.NOMBRE"));
    footerLines.addRange("Fecha inicio", params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
    footerLines.addRange("Fecha baja", params.getValue("BAJAINI"), params.getValue("BAJAFIN"));
    footerLines.addLine(owner.typeFilter, "cliente");
    footerLines.build();
  }

  private void writeHeader(ReportTable table) {
    // footerLines is a field, so the filter lines are drained on the first page only. Later pages
    // find isDone true and start straight with the column headings.
    while (footerLines.isDone() == false) {
      table.setValue("TEXTO", (Object) footerLines.nextLine());
      table.newLine();
    }
    table.addColumns(headerColumns);
    if (showDetail) table.addColumns(detailColumns);
  }

  @Override
  public PageBox pageAt(int n) {
    PageBox page = toPageBox();
    ReportTable table = new ReportTable(this.table);
    writeHeader(table);
    // Measured after the headings, so a page that receives only headings counts as empty and
    // pageAt returns null.
    int lines = table.availableLines();
    page.addTable(table);
    while (query.hasNext() && table.availableLines() > 0) {
      if (query.get("CONTRATO") != null) {
        if (showDetail) {
          table.newLine();
          // Room is needed for the contract line after the blank separator. Otherwise the loop
          // stops before query.next, and the same contract starts the next page.
          if (table.availableLines() < 2) break;
        }
        ReportBase.writeRecord(query, headerColumns, table);
        total = total.add(query.getBigDecimal("IMPORTE"));
      }
      else ReportBase.writeRecord(query, 2, detailColumns, table);
      query.next();
    }
    // The total is printed only after the last record and only with two lines free, one blank and
    // one for the total. If those lines aren't free, the next call prints it on a page of its own,
    // and the call after that returns null.
    if (query.hasNext() == false && table.availableLines() > 1 &&
                                    total != null) {
      table.newLine();
      table.setValue("TOTAL", (Object) "Total:");
      table.setValue("IMPORTE", total);
      table.addSubtotal("IMPORTE", "IMPORTE");
      total = null;
    }
    if (table.availableLines() < lines) return page;
    else return null;
  }

}
