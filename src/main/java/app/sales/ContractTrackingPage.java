/*
 * Pages the contract tracking listing grouped by supplier. Rows come from the owner's query.
 * Whenever PROVEEDOR changes, a supplier heading is written, and when VALORAR is set, a supplier
 * subtotal as well. Each row may leave wrapped observation lines in pendingObservations, which
 * later loop passes print before reading more records, possibly on the next page. The cursor,
 * current supplier, totals and pending lines are fields carried between pageAt calls, which must
 * come in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import lib.util.ObjectEquality;

class ContractTrackingPage extends PageSource {

  final PrevisionesCompraReport owner;

  private boolean amountsEnabled;
  private SQLQuery query;
  private ReportTable table;
  /**
   * This starting value makes the very first record count as a supplier change, so it gets a
   * heading.
   */
  private Integer supplierId = Integer.MAX_VALUE;
  /**
   * Null until the first heading, which keeps writeSupplierTotal from printing a total before any
   * supplier.
   */
  private BigDecimal supplierTotal;
  private BigDecimal grandTotal = Numbers.ZERO;
  private LinkedList pendingObservations = new LinkedList();

  ContractTrackingPage(PrevisionesCompraReport owner, Rectangle size,
                       Connection db, FieldMap params) {
    super(size);
    this.owner = owner;
    amountsEnabled = params.getBoolean("VALORAR");
    buildColumns();
    query = owner.buildQuery(db, params);
  }

  private void buildColumns() {
    DateFormatter df = new DateFormatter();
    table = new ReportTable(getSize(), FontStyle.TABLE_TEXT);
    table.addGroup("PROVEEDOR", FontStyle.GROUP_HEADER);
    table.addRule();
    table.addColumn("FENTREGA", "F.entrega", df);
    table.addSpace();
    table.addColumn("ARTICULO", FontStyle.CODE_TEXT, "Código / Ref.", new TextFormat(15));
    table.addSpace();
    table.addColumn("NOMBRE", "Artículo / Cliente", -45);
    table.addSpace();
    table.addColumn("UNIDADES", "Unidades", ScaledNumberField.newScaledField(6, owner.options));
    table.addSpace();
    if (amountsEnabled) {
      table.addColumn("IMPORTE", "Importe", new AmountFormatter(9,2));
      table.addSpace();
    }
    table.addColumn("FECHA", "Fecha", df);
    table.addSpace();
    table.addColumn("USUARIO", "Usuario", -15);
    ArrayList columns = table.getColumns();
    table.addRule();
    // Starts the observation group under the Código column.
    table.addSpan(table.getColumn("ARTICULO").x);
    table.addGroup("OBSERV", FontStyle.NOTE_TEXT);
    table.addRule();
    if (amountsEnabled) {
      table.addColumn("TOTAL", -1, Alignment.RIGHT);
      table.addSpace();
      table.mergeCells(0, table.getColumn("IMPORTE").x);
    }
    table.addColumns(columns);
  }

  private boolean supplierChanged() {
    return ObjectEquality.isEqual((Integer) query.get("PROVEEDOR"), supplierId) == false;
  }

  private boolean writeSupplierHeader(ReportTable table) {
    // With fewer than 4 lines left, no heading is written and supplierId keeps its old value.
    // pageAt then breaks, and the same record triggers the heading again on the next page.
    if (table.availableLines() < 4) return false;
    supplierId = (Integer) query.get("PROVEEDOR");
    table.newLine();
    if (supplierId == null) {
      table.setValue("PROVEEDOR", (Object) "Sin proveedor");
    }
    else table.setValue("PROVEEDOR", (Object) ("Proveedor:    " + supplierId + "  :  " +
                                     query.get("P.NOMBREF")));
    supplierTotal = Numbers.ZERO;
    return true;
  }

  // items: the row starts a new block and needs a separating line first
  private boolean writeRow(ReportTable table, boolean items) {
    // A block's first row needs a third line for the separating endRow.
    int lines = items ? 3 : 2;
    if (table.availableLines() < lines) return false;
    if (items) table.endRow();
    table.setValue("FENTREGA", query.get("FENTREGA"));
    table.setValue("ARTICULO", query.get("ARTICULO"));
    table.setValue("NOMBRE", query.get("A.NOMBRE"));
    table.setValue("UNIDADES", query.get("UNIDADES"));
    table.setValue("FECHA", query.get("FECHA"));
    table.setValue("USUARIO", query.get("USUARIO"));
    if (amountsEnabled) {
      // The amount comes from the owner's calculateImporte and is added to both the supplier total
      // and the grand total.
      BigDecimal amount = owner.calculateImporte(query);
      table.setValue("IMPORTE", amount);
      supplierTotal = supplierTotal.add(amount);
      grandTotal = grandTotal.add(amount);
    }
    String ref = query.getString("T.REFERENCIA");
    // A T.REFERENCIA value replaces the article code, and a customer replaces the article name.
    // For example, customer 15 shows as "15  :  " followed by its C.NOMBREF.
    if (ref != null) table.setValue("ARTICULO", (Object) ref);
    Integer cust = (Integer) query.get("CLIENTE");
    if (cust != null) table.setValue("NOMBRE", (Object) (cust + "  :  " + query.get("C.NOMBREF")));
    table.endRow();
    // The observation text is wrapped now, but pageAt prints it one line per pass before the next
    // record.
    pendingObservations = table.wrapText("OBSERV", query.getString("OBSERV"));
    query.next();
    return true;
  }

  private void writeSupplierTotal(ReportTable table) {
    if (amountsEnabled == false || supplierTotal == null) return;
    // Without a free line the total stays set, so the retry on the next page still prints it.
    if (table.availableLines() < 1) return;
    if (supplierId == null) {
      table.setValue("TOTAL", (Object) "Total sin proveedor:");
    }
    else table.setValue("TOTAL", (Object) ("Total proveedor " + supplierId + ":"));
    table.setValue("IMPORTE", supplierTotal);
    table.addSubtotal("IMPORTE", "IMPORTE");
    supplierTotal = null;
  }

  private void writeGrandTotal(ReportTable table) {
    if (amountsEnabled == false || grandTotal == null) return;
    // One blank line plus the total line are needed. If they don't fit, the next pageAt call
    // prints it, because the supplier total is already cleared.
    if (table.availableLines() < 2) return;
    table.newLine();
    table.setValue("TOTAL", (Object) "Total general:");
    table.setValue("IMPORTE", grandTotal);
    table.addSubtotal("IMPORTE", "IMPORTE");
    grandTotal = null;
  }

  @Override
  public PageBox pageAt(int n) {
    PageBox page = toPageBox();
    ReportTable table = new ReportTable(this.table);
    int lines = table.availableLines();
    int records = 0;
    page.addTable(table);
    while (table.availableLines() > 0) {
      if (pendingObservations.isEmpty() == false) {
        table.setValue("OBSERV", pendingObservations.removeFirst());
        table.newLine();
        // Resetting records makes the next row start a new block with a separating line.
        records = 0;
      }
      else if (query.hasNext()) {
        if (supplierChanged()) {
          writeSupplierTotal(table);
          if (writeSupplierHeader(table)) records = 0;
          else break;
        }
        if (writeRow(table, records == 0)) records += 1;
        else break;
      }
      else break;
    }
    // Totals are written only once every record and observation line is out. Each total clears its
    // value, so it is written once.
    if (pendingObservations.isEmpty() && query.hasNext() == false) {
      writeSupplierTotal(table);
      writeGrandTotal(table);
    }
    // Returns null when nothing was written, which ends the report.
    if (lines > table.availableLines()) return page;
    else return null;
  }

}
