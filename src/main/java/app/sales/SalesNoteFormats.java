/*
 * Window listing sales delivery note formats; createDescriptor describes it under the code
 * FORVENALB.
 */
package app.sales;

public class SalesNoteFormats extends BaseForm2
{
	public SalesNoteFormats(AppContext r)
	{
		this(r, true);
	}

	public SalesNoteFormats(AppContext r, boolean addDefaultForm)
	{
		super(r, "Ventas - Formatos de albaranes");
		// With false, the window opens without an initial DeliveryNoteForm2.
		if (addDefaultForm)
			new DeliveryNoteForm2(this, true);
	}

	public static FormDescriptor createDescriptor(AppContext r)
	{
		return new FormDescriptor(r,
			"Ventas - Formatos de albaranes", "FORVENALB",
			2, 40);
	}
}
