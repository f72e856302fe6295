package app.sales;

/**
 * A list of the rows of a table (the lines of a document, the records of a master) with the
 * form that edits the selected one. Callers give the table and the title in either order:
 * the table is the one written as a table name (upper case, no spaces).
 */
public class BaseAccessPanel extends BaseForm
{
	public BaseAccessPanel(Object owner, String first, String second)
	{
		super(owner, isTableName(first) ? first : second, isTableName(first) ? second : first);
	}

	/** The list follows the current record of that page. */
	public void setMasterPage(BaseForm page) { setMaster(page); }

	/** The code the procedures know this list by: the procedure set for it, else its table. */
	public String getCode()
	{
		Object procedure = formSupport.params.get("procedure");
		return procedure != null ? (String) procedure : getTableName();
	}

	static boolean isTableName(String s)
	{
		return s != null && s.matches("[A-Z0-9_#.]+");
	}
}
