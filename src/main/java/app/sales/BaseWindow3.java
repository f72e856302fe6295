package app.sales;

/**
 * The options panel of a report, named by the report's code. It is the report's options window:
 * the report's values are this window's fields, and Aceptar runs the report with them.
 */
public class BaseWindow3 extends BaseWindow2
{
	final String reportName;

	public BaseWindow3(Object report, String name)
	{
		super(report);
		reportName = name;
		if (report instanceof ReportBase)
		{
			setTitle(((ReportBase) report).getTitle());
			((ReportBase) report).setOptionsWindow(this);
		}
	}

	/** Aceptar: the report runs with the values of the window, to the destination chosen. */
	@Override
	public void execute() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException, ValidationException
	{
		if (!(ownerWindow instanceof ReportBase))
		{
			super.execute();
			return;
		}
		prepareRun();
		((ReportBase) ownerWindow).print(getFieldMap());
	}
}
