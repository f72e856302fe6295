package app.sales;

/**
 * The form of a document header (budgets, orders, invoices), with its lines in other forms.
 */
public class BaseForm3 extends BaseForm
{
	public BaseForm3(Object owner, String table, String title)
	{
		super(owner, table, title);
	}

	public BaseForm3(Object owner, String table, String title, int unused, boolean unused2)
	{
		super(owner, table, title);
	}

	/** The header columns that hold the document's totals, read with the record into their fields. */
	public final class Totals
	{
		public Totals addTotal(String column, DecimalField field) { getFieldMap().bind(column, field); return this; }
		public Totals bind(String column, DecimalField field) { return addTotal(column, field); }
	}

	final Totals totals = new Totals();

	public Totals getTotals() { return totals; }
	/** The totals that sum the lines (the same header columns). */
	public Totals getDetailTotals() { return totals; }
}
