/*
 * Opens a delivery note for splitting. The constructor builds the editor window and the line
 * splitter dialog. fillFromLine then loads the chosen note's key and lines into the editor.
 */
package app.sales;

public class SplitDeliveryNote extends BaseDialog3
{	Session company;
	ManagementParams deliveryNote;
	SplitDeliveryNoteEditor editor;
	SplitNoteDialog lineSplitter;

	public SplitDeliveryNote(AppContext parent, ManagementParams deliveryNote)
	{	super(parent,"Ventas - Fraccionar Albarán");
		this.company=deliveryNote.getGeneralParams();
		this.deliveryNote=deliveryNote;
		// The new instance is not kept here, because the editor's constructor stores itself in the
		// editor field, which fillFromLine relies on.
		new SplitDeliveryNoteEditor(this);
		new SplitNoteDialog(this,parent);
	}

	@Override
	public void fillFromLine(FieldMap note)
	{	editor.year.setValue(note.get("ANYO"));
		editor.series.setValue(note.get("SERIE"));
		editor.number.setValue(note.get("NUMERO"));
		editor.lines.queryByKey("LINEA",note);
		// An empty note shows a message instead of an empty window.
		if (editor.lines.hasRows())
		{	editor.showWindow();
			editor.lines.focusTable();
		}
		else
			Dialogs.showMessage(getAppContext(),"Ventas - Fraccionar Albarán","El albarán está vacío","Aceptar",Dialogs.INFORMATION);
	}
}
