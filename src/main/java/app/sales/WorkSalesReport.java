/*
 * Creates a JobBenefitReport for work sales, passing the context, the session, false and a title.
 */
package app.sales;

/**
 * Work sales report.
 */
public class WorkSalesReport extends JobBenefitReport {

  public WorkSalesReport(AppContext context, Session session) {
    super(context, session, false, "Informe de ventas de trabajos");
  }
}
