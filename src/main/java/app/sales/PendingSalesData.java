/*
 * Feeds pages of the pending-invoicing listing from one query cursor, grouping rows by customer.
 * The constructor builds a template table and runs the query. Each pageAt call copies the template
 * and fills it from the current cursor position, so state carries between calls and pages must be
 * requested in order. Customer headers, customer totals and one grand total are printed as the
 * customer changes and the rows run out. pageAt returns null once a page gets no lines.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class PendingSalesData extends PageSource {

  private SQLQuery rows;
  
  private ReportTable table;
  private Integer currentCustomer;
  /**
   * Set to null once printed, so a customer's total prints only once.
   */
  private BigDecimal customerTotal;
  /**
   * Set to null once printed, so the grand total prints only once.
   */
  private BigDecimal grandTotal = Numbers.ZERO;

  final PendingSalesReport report;
  
  
  PendingSalesData(PendingSalesReport report, Rectangle rect,
      Connection con, FieldMap parms) {
    super(rect);
    this.report = report;
    buildTable(parms);
    rows = report.runReportQuery(con, parms);
  }
  
  
  /**
   * The detail line is defined first and removed with takeLines. The customer line and the
   * total/caption line are defined next, and any end-date caption is printed onto the template.
   * addLines then puts the detail line back.
   */
  private void buildTable(FieldMap parms) {
    ReportTable tbl = this.table = new ReportTable(getArea(), FontStyle.NORMAL);
    
    tbl.addColumn("TAB", FontStyle.HEADING, new TextFormat("Cliente:  "));
    
    tbl.addColumn("TIPO", "Tipo", "Albar\u00e1nW");
    tbl.addGap();
    tbl.addGap();
    tbl.addColumn("DOCUMENTO", "Documento", "1234-WW-123456");
    tbl.addGap();
    tbl.addGap();
    tbl.addColumn("FECHA", "Fecha", new DateFormatter());
    tbl.addGap();
    tbl.addGap();
    tbl.addColumn("REFERENCIA", "Referencia");
    tbl.addGap();
    tbl.addGap();
    tbl.addColumn("IMPORTE", "Importe", new AmountFormatter(12, 2));
    tbl.addGap();
    tbl.addGap();
    tbl.addColumn("NOFACTURAR", "N", "X");
    ArrayList rows = tbl.takeLines();
    
    tbl.newLine();
    tbl.addColumn("CLIENTE", FontStyle.HEADING);
    
    tbl.newLine();
    Rectangle rectangle = tbl.getColumnBounds("REFERENCIA");
    // TOTAL is right-aligned to end at REFERENCIA's right edge, so its label sits just left of the
    // amount column.
    tbl.addColumn("TOTAL", 0, rectangle.x + rectangle.width, Alignment.RIGHT);
    
    tbl.addColumn("TEXTO", FontStyle.CAPTION);
    
    tbl.newLine();
    
    if (!parms.isEmpty("FECHAFIN")) {
      tbl.setValue("TEXTO", (Object) ("Fecha Fin:  " + parms.getDate("FECHAFIN").getDMY()));
      tbl.printLine();
      tbl.printLine();
    }
    
    tbl.addLines(rows);
  }
  
  
  /**
   * True before the first customer or when the cursor row has a different CLIENTE.
   */
  private boolean isNewCustomer() {
    return currentCustomer == null || !currentCustomer.equals(rows.get("CLIENTE"));
  }
  
  
  private boolean printCustomerHeader(ReportTable tbl) {
    // Needs two lines, the header and at least one row. Otherwise it returns false so pageAt
    // breaks, leaving the header for the next page.
    if (tbl.remainingLines() < 2)
      return false;

    currentCustomer = (Integer) rows.get("CLIENTE");
    customerTotal = Numbers.ZERO;
    tbl.setValue("CLIENTE", (Object) ("Cliente:  " + currentCustomer + "  :  " + rows.get("NOMBRE")));

    tbl.printLine();
    return true;
  }
  
  
  /**
   * Prints only when a customer total is pending and the next row, or the end of rows, belongs to
   * another customer.
   */
  private void printCustomerTotal(ReportTable tbl) {
    Integer nextCustomer = null;
    
    if (rows.hasNext())
      nextCustomer = (Integer) rows.get("CLIENTE");
    
    if (currentCustomer != null && customerTotal != null && !currentCustomer.equals(nextCustomer)) {
      tbl.setValue("TOTAL", (Object) "Total Cliente:");
      tbl.setValue("IMPORTE", customerTotal);
      tbl.printRange("IMPORTE", "IMPORTE");
      customerTotal = null;
    }
    
  }
  
  
  private void printGrandTotal(ReportTable tbl) {
    if (grandTotal != null) {
      tbl.printLine();
      tbl.setValue("TOTAL", (Object) "Total General:");
      tbl.setValue("IMPORTE", grandTotal);
      tbl.printRange("IMPORTE", "IMPORTE");
      grandTotal = null;
    }
  }
  
  
  @Override
  public PageBox pageAt(int nr) {
    // tr records the free lines at the start of the page, so the final check can tell whether
    // anything was printed.
    PageBox p = toPageBox();
    ReportTable tbl = new ReportTable(table);
    int tr = tbl.remainingLines();
    p.add(tbl);
    String last = null;
    
    if (rows.hasNext()) {
      // A page that begins with a new customer starts with a blank line.
      if (isNewCustomer()) {
        tbl.printLine();
      }
    }
    
    while (rows.hasNext() && tbl.remainingLines() > 0) {
      printCustomerTotal(tbl);
      
      if (isNewCustomer()) {
        last = null;
        if (!printCustomerHeader(tbl)) break;
      }
      
      BigDecimal amount = rows.getBigDecimal("IMPORTE");
      customerTotal = customerTotal.add(amount);
      grandTotal = grandTotal.add(amount);
      
      // A ditto mark replaces TIPO when it repeats the previous row's type. last is reset at each
      // new customer and on each page.
      if (rows.getString("TIPO").equals(last))
        tbl.setValue("TIPO", (Object) "  \"");
      else {
        last = rows.getString("TIPO");
        tbl.setValue("TIPO", (Object) last);
      }
      
      tbl.setValue("DOCUMENTO", rows.get("DOCUMENTO"));
      tbl.setValue("FECHA", rows.get("FECHA"));
      tbl.setValue("REFERENCIA", rows.get("REFERENCIA"));
      tbl.setValue("IMPORTE", amount);
      
      if (rows.getBoolean("NOFACTURAR"))
        tbl.setValue("NOFACTURAR", (Object) "X");

      tbl.printRange("TIPO", "NOFACTURAR");
      
      rows.next();
    }
    
    // Flushes the last customer's total if a line remains.
    if (tbl.remainingLines() >= 1)
      printCustomerTotal(tbl);
    
    // The grand total needs two lines, a blank and the total, and prints only after the last row.
    if (tbl.remainingLines() >= 2 && !rows.hasNext())
      printGrandTotal(tbl);
    
    // Null ends the paging when this page gained no lines.
    return tbl.remainingLines() < tr ? p : null;
  }


}
