/*
 * Lays out pages of a budget deviation table. Each article row shows budget, purchase and sales
 * blocks, each with units, average price and amount. The constructor builds a template table once
 * and runs the owner's query. Each pageAt call then copies the template, writes the headers and
 * consumes query rows while room remains. Per-budget subtotals and one project total are kept
 * across calls, so pages must be requested in order. Heading and total lines are written only when
 * enough lines are left; otherwise they carry over to the next page.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class BudgetSummaryPage extends PageSource
{
  final BudgetDeviationReport owner;
  
  private SQLQuery query;
  private ReportTable table;
  
  private String projectTitle;
  private String budgetKey;
  private ArrayList rows;
  
  /**
   * Running amounts for the current budget group (budget, purchases, sales); closeBudget prints
   * them and resets them to zero.
   */
  private BigDecimal budgetTotalP=Numbers.ZERO;
  private BigDecimal budgetTotalC=Numbers.ZERO;
  private BigDecimal budgetTotalV=Numbers.ZERO;
  
  /**
   * Project totals accumulate over every row and are never reset, since the project total is
   * printed only once.
   */
  private BigDecimal projectTotalP=Numbers.ZERO;
  private BigDecimal projectTotalC=Numbers.ZERO;
  private BigDecimal projectTotalV=Numbers.ZERO;

  BudgetSummaryPage(BudgetDeviationReport owner, Rectangle bounds, Connection conn, FieldMap p)
  {
    super(bounds);
    this.owner=owner;
    
    // The title is set only when the parameters hold a PROYECTO; a null title disables both
    // the title line and the project total.
    if (!p.isNull("PROYECTO"))
    { projectTitle = "Proyecto "+p.getString("PROYECTO")+" : "+p.getString("NOMBRE"); }
    
    // The template must exist before pages are requested; the query is run afterwards and read
    // forward one row at a time by pageAt.
    buildTable();
    query=owner.createAndRunQuery(conn);
  }
  
  private void buildTable()
  {
    AmountFormatter amount=new AmountFormatter(9, 2);
    table=new ReportTable(getSize(), FontStyle.TABLE_BODY);
    
    table.addColumn("ARTICULO", FontStyle.CODE_COLUMN, "Artículo", new TextFormat(15)); table.endColumn();
    table.addColumn("NOMBRE", "Descripción"); table.endColumn();
    
    table.addColumn("P_UDS", "Unidades", amount); table.endColumn();
    table.addColumn("P_MED", "Precio medio", amount); table.endColumn();
    table.addColumn("P_IMP", "Importe", amount); table.endColumn();
    
    table.addColumn("C_UDS", "Unidades", amount); table.endColumn();
    table.addColumn("C_MED", "Precio medio", amount); table.endColumn();
    table.addColumn("C_IMP", "Importe", amount); table.endColumn();
    
    table.addColumn("V_UDS", "Unidades", amount); table.endColumn();
    table.addColumn("V_MED", "Precio medio", amount); table.endColumn();
    // rows holds the column list used both for the per-page field header and by fillRow for each
    // data line.
    table.addColumn("V_IMP", "Importe", amount); rows=table.getColumns();
    table.finish();
    
    // group titles span the units..amount columns of each block
    Rectangle bPU=table.getBounds("P_UDS");
    Rectangle bPI=table.getBounds("P_IMP");
    // The span runs from the left edge of the units column to the right edge of the amount column;
    // for example, units at x=200 and amount at x=320 with width 60 give a width of 180.
    table.addHeader("P_TIT", bPU.x, bPI.x-bPU.x+bPI.width, Alignment.CENTER);
    
    Rectangle bCU=table.getBounds("C_UDS");
    Rectangle bCI=table.getBounds("C_IMP");
    table.addHeader("C_TIT", bCU.x, bCI.x-bCU.x+bCI.width, Alignment.CENTER);
    
    Rectangle bVU=table.getBounds("V_UDS");
    Rectangle bVI=table.getBounds("V_IMP");
    table.addHeader("V_TIT", bVU.x, bVI.x-bVU.x+bVI.width, Alignment.CENTER);
    
    Rectangle bPM=table.getBounds("P_MED");
    // TOTAL spans from the left margin to the right edge of the average-price column, so its
    // right-aligned label ends just before the budget amount.
    table.addHeader("TOTAL", 0, bPM.x+bPM.width, Alignment.RIGHT);
    table.setStyle("TEXTO", FontStyle.HEADING);
    table.finish();
  }
  
  private void fillHeader(ReportTable table, int line)
  {
    // The project title is written only when called with index 1, and only while a project title
    // is set.
    if (line==1 && projectTitle!=null)
    { table.setValue("TEXTO", projectTitle); table.newLine(); }
    
    table.setValue("P_TIT", "Presupuesto"); table.mergeCells("P_TIT", "P_TIT");
    table.setValue("C_TIT", "Compras"); table.mergeCells("C_TIT", "C_TIT");
    table.setValue("V_TIT", "Ventas"); table.mergeCells("V_TIT", "V_TIT");
    
    table.newLine();
    table.addFields(rows);
  }
  
  private boolean closeProject(ReportTable table)
  {
    // Without a project there is nothing to close, which counts as success.
    if (projectTitle==null)
    return true;
    
    // A blank line plus the total line need two free lines; if fewer are left, projectTitle stays
    // set so a later page can try again.
    if (table.lineCount()<2)
    return false;
    
    table.newLine();
    table.setValue("TOTAL", "Total proyecto:");
    table.setValue("P_IMP", projectTotalP);
    table.setValue("C_IMP", projectTotalC);
    table.setValue("V_IMP", projectTotalV);
    table.addSums("P_IMP", "V_IMP");
    projectTitle=null;
    return true;
  }
  
  private boolean closeBudget(ReportTable table)
  {
    // A false return leaves budgetKey and the totals untouched, so the subtotal is retried on the
    // next page.
    if (budgetKey==null)
    return true;
    else if (table.lineCount()<1)
    return false;
    
    table.setValue("TOTAL", "Total presupuesto:");
    table.setValue("P_IMP", budgetTotalP);
    table.setValue("C_IMP", budgetTotalC);
    table.setValue("V_IMP", budgetTotalV);
    table.addSums("P_IMP", "V_IMP");
    budgetKey=null;
    budgetTotalV=Numbers.ZERO;
    budgetTotalC=Numbers.ZERO;
    budgetTotalP=Numbers.ZERO;
    return true;
  }
  
  private boolean openBudget(ReportTable table)
  {
    String p=query.getString("PRESUP");
    
    // A new PRESUP value first closes the previous group, then needs two lines for the group
    // heading and at least one row.
    if (budgetKey==null || !budgetKey.equals(p))
    {
      // If the subtotal fits but the heading does not, budgetKey is already null, so on the next
      // page closeBudget returns true at once and only the heading is written.
      if (!closeBudget(table))
      return false;
      else if (table.lineCount()<2)
      return false;
      
      table.setValue("TEXTO", "Presupuesto  "+p);
      table.newLine();
      budgetKey=p;
    }
    
    return true;
  }
  
  @Override
  public PageBox pageAt(int pageIndex)
  {
    PageBox target=toPageBox();
    // Each page gets its own copy so that lines written here never alter the template.
    ReportTable src=new ReportTable(table);
    
    fillHeader(src, pageIndex);
    
    // lineCount is used throughout as the room left on the page; start records it after the
    // headers are written.
    int start=src.lineCount();
    target.addTable(src);
    
    // Rows are consumed until the query ends, the page fills or a group heading no longer fits;
    // the amounts are added before the row is printed.
    while (query.hasNext() && src.lineCount()>0 && openBudget(src))
    {
      BigDecimal P=query.getBigDecimal("P_IMP");
      BigDecimal C=query.getBigDecimal("C_IMP");
      BigDecimal V=query.getBigDecimal("V_IMP");
      
      budgetTotalP=budgetTotalP.add(P);
      budgetTotalC=budgetTotalC.add(C);
      budgetTotalV=budgetTotalV.add(V);
      
      projectTotalP=projectTotalP.add(P);
      projectTotalC=projectTotalC.add(C);
      projectTotalV=projectTotalV.add(V);
    
      ReportBase.fillRow(query, rows, src);
      query.next();
    }
    
    // Closing totals are written only after the last row; closeProject's result is ignored here,
    // and a failed attempt is repeated on the next call.
    if (!query.hasNext())
    { closeBudget(src); closeProject(src); }
    
    // A page is returned only if lines were used after the headers; a page that would hold only
    // headers returns null.
    return src.lineCount()<start?target:null;
  }
}
