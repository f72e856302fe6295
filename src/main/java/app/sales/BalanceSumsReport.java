/*
 * Creates the options dialog for the balance of sums. Each export gets a new BalanceSumsDefinition
 * that carries this report's page setup.
 */
package app.sales;

public class BalanceSumsReport extends ReportBase {
  Session session;

  public BalanceSumsReport(AppContext app, Session session) {
    super(app, "Balance de sumas y saldos");
    this.session = session;
    new BalanceSumsOptions(this);
  }

  @Override public ExportFormat createExportFormat() {
    ExportFormat exp = new BalanceSumsDefinition();
    exp.setPageSetup(getPageSetup());
    return exp;
  }
} // BalanceSumsReport
