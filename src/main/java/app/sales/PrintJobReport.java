/*
 * Report that prints one job through a JobReport renderer built from a ManagementParams template.
 * runPrint goes straight to printing only when the filter carries a positive format and a positive
 * copy count. Otherwise it hands the filter to the criteria dialog, which collects the missing
 * values. The print job name is built from the job's year, department and number.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public class PrintJobReport extends ReportBase {

	protected ManagementParams reportTemplate;

  private PrintJobCriteria criteriaPage;

  private static String title = "Trabajos - Imprimir";
  static String jobPrefix = "C.";
  static String formatPrefix = "F.";
  static String linePrefix = "L.";
  static String machinePrefix = "M.";
  
  public PrintJobReport(final AppContext actx, final ManagementParams abr)	{
   this(actx, abr, true);
  }

  public PrintJobReport(final AppContext actx, final ManagementParams abr,
      									final boolean createCriteriaPage) {
    super(actx, title);
    reportTemplate = abr;
    if (createCriteriaPage) {
      criteriaPage = new PrintJobCriteria(this);
    }
  }

  @Override
  public void runPrint(final FieldMap filter) throws EOFException,
  	FileNotFoundException, InterruptedIOException,
  	UnsupportedEncodingException, SocketException, SQLException	{
    // Both values must be above zero. For example, FORMATO=1 with NUMCOPIAS=0 opens the dialog
    // instead of printing.
    if (filter.getInt("FORMATO") > 0 && filter.getInt("NUMCOPIAS") > 0)	{
    	assert !filter.isEmpty("FORMATO");
    	assert !filter.isEmpty("NUMCOPIAS");
      super.runPrint(filter);
    }
    else	{
      // The dialog is created here when the constructor was told not to create it.
      if (criteriaPage == null) {
        criteriaPage = new PrintJobCriteria(this);
      }
      criteriaPage.loadFilters(filter);
    }
  }

  @Override
  public ExportFormat createRenderer() {
  	return new JobReport(reportTemplate);
  }

  /**
   * @return String
   */
  @Override
  public String buildJobName(final FieldMap filter) {
  	final Integer anyo = filter.getInteger("ANYO");
  	final String departamento = filter.getString("DEPARTAMENTO");
  	final Integer numero = filter.getInteger("NUMERO");
  	// Java concatenation writes a null value as "null". For example, DEPARTAMENTO "A" and NUMERO 7
  	// give a name ending "-A-7".
  	return "Trabajo_" + anyo + "-" + departamento + "-" + numero;
  }

}
