package app.sales;

/**
 * The form of a parameter table (one settings record, such as PARGEST or PARWEB).
 */
public class BaseConfigDialog extends BaseForm
{
	public BaseConfigDialog(Object owner, String table, String title)
	{
		super(owner, table, title);
		setSingleRecord(true);
	}
}
