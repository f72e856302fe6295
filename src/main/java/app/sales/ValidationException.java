package app.sales;

/**
 * A field or entry that does not pass its check; the message names the field or tells what is
 * missing, for the form to show and to put the focus back on it.
 */
public class ValidationException extends Exception
{
	public ValidationException(String message)
	{
		super(message);
	}
}
