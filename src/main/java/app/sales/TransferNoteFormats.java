/*
 * Window for transfer note formats; its constructor always adds one TransferNoteForm, and
 * createDescriptor uses the same code, FORTRASPASOS.
 */
package app.sales;

public class TransferNoteFormats extends BaseForm2
{
	public TransferNoteFormats(AppContext r)
	{
		super(r, "Formatos de albaranes de traspaso");
		new TransferNoteForm(this);
	}

	public static FormDescriptor createDescriptor(AppContext r)
	{
		return new FormDescriptor(r,
			"Formatos de albaranes de traspaso", "FORTRASPASOS",
			2, 40);
	}
}
