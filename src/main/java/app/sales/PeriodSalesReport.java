package app.sales;

/**
 * Informe de las ventas realizadas por un TPV en un rango de fechas, detallado por franja
 * horaria o por días de la semana.
 */
public class PeriodSalesReport extends ReportBase {

  /**
   * Inicializa un nuevo objeto con los parámetros del informe.
   * 
   * @param context El contexto de la aplicación.
   */
  public PeriodSalesReport(AppContext context) {
    // Builds the parameter dialog for this report.
    super(context, "TPV - Ventas por periodo");
    new PeriodSalesParams(this);
  }

  @Override
  public ExportFormat createExportFormat() {
    // The export format receives the report title.
    ExportFormat format = new PeriodSalesReport2();
    format.setTitle(getReportTitle());
    return format;
  }

}
