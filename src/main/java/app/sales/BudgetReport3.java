/*
 * Defines a budget report that uses the budget print dialog to fill its filters, exports through a
 * document report module built from the management parameters, and names its output file from the
 * budget's year, series and number.
 */
package app.sales;

public class BudgetReport3 extends ReportBase
{
  private ManagementParams source;
  private BudgetPrintDialog loader;

  public BudgetReport3(AppContext context, ManagementParams params)
  {
    super(context, "Presupuestos");
    source=params;
    loader=new BudgetPrintDialog(this);
  }
  
  @Override
  public void loadFilters(FieldMap p)
  { loader.loadValues(p); }
  
  @Override
  public ExportFormat createModel()
  { return new DocumentReportModule(source); }
  
  @Override
  public String buildFileName(FieldMap p)
  {
    Integer year=p.getInteger("ANYO");
    String letter=p.getText("SERIE");
    Integer number=p.getInteger("NUMERO");
    // For ANYO 24, SERIE "A" and NUMERO 15 this gives "Presupuesto_24-A-15"; a missing value
    // appears as "null" in the name.
    return "Presupuesto_"+year+"-"+letter+"-"+number;
  }
}
