package app.sales;

/**
 * A row of a list as the computed columns see it.
 */
public interface FormRow
{
	/** True when the column's value is null or blank. */
	boolean isEmpty(String column);
}
