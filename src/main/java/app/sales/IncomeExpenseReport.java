/*
 * Builds the income and expense report from the session's accounts and exports it with the
 * report's current settings. The constructor creates the two account filters and then the dialog,
 * which reads them.
 */
package app.sales;

public class IncomeExpenseReport extends ReportBase {
  
  Session session;
  TypeFilter incomeAccounts;
  TypeFilter expenseAccounts;

  public IncomeExpenseReport(AppContext context, Session session) {
    super(context, "Ingresos y gastos");
    this.session = session;
    this.incomeAccounts = new TypeFilter(context, "Cuentas de ingresos\n", this.session.getAccounts(), 25, "Incluir", "Excluir");
    this.incomeAccounts.setSourceTable("CUENTAS");
    this.expenseAccounts = new TypeFilter(context, "Cuentas de gastos\n", this.session.getAccounts(), 25, "Incluir", "Excluir");
    this.expenseAccounts.setSourceTable("CUENTAS");    
    // Must stay last, because the dialog constructor reads session, incomeAccounts and
    // expenseAccounts; the instance is not kept here.
    new IncomeExpenseDialog(this);
  }
  
  @Override
  public ExportFormat createExport() {
    ExportFormat format = new IncomeExpenseExport(this);
    format.setSettings(this.getSettings());
    return format; 
  }  
}
