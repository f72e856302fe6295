package app.sales;

/**
 * A module window of the main frame with a title, for the print-format forms and the like.
 */
public class BaseForm2 extends BaseWindow
{
	public BaseForm2(AppContext context, String title)
	{
		super(context);
		setTitle(title);
	}

	/** The font style that a page format names (its FONTOBSERV column). */
	public static FontStyle parseFont(String name) { return FontResolver.resolveFont(name); }
	public static FontStyle fontFrom(String name) { return parseFont(name); }
}
