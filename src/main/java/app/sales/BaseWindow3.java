package app.sales;

/**
 * The options panel of a report, named by the report's code.
 */
public class BaseWindow3 extends BaseWindow2
{
	final String reportName;

	public BaseWindow3(Object report, String name)
	{
		super(report);
		reportName = name;
	}
}
