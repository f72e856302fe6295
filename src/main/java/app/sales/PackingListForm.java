/*
 * Window for packing lists of sales delivery notes: a list panel of notes sits beside a bultos
 * detail panel, and two static descriptors browse notes with and without a packing date.
 * openPackingList opens a reusable bultos dialog for a given number on a deferred run, then copies
 * the first bultos row into the detail panel's current and saved fields. printPackingList sends
 * the key and format of the current note to the "PackingList" report.
 */
package app.sales;

import lib.util.ThrowingRunnable;

public class PackingListForm extends BaseWindow {

Session db;
ManagementParams config;
PackingListPanel listPanel;
BultosPanel detailPanel;
private BultoLinesDialog packingForm;
ChangeBultoDialog printer;

public PackingListForm(AppContext context, ManagementParams config)
{
	super(context);
	setResizable(true);
	setPrintEnabled(true);

	// config must be non-null here, since db is read from it before the panels are built.
	db = config.getGeneralParams();
	this.config = config;

	listPanel = new PackingListPanel(this);
	detailPanel = new BultosPanel(this);

	// The cast gives the null a ThrowingRunnable type; the callback is set before buildPanel
	// builds the list.
	listPanel.setCallback((ThrowingRunnable)null);
	listPanel.buildPanel();
}

public static FormDescriptor createUnpackedGrid(AppContext context, Session db)
{
	String order = "FECHAPACK,ANYO,SERIE,NUMERO";
	FormDescriptor p = new FormDescriptor(context, "Albaranes sin Packing list", "VENALBARANES", order, 1);

	p.addSortableNumber("ANYO", "Año", 4, order);
	p.addSortableText("SERIE", "S", 2, order);
	p.addSortableNumber("NUMERO", "Nº", 6, order);
	p.addSortableNumber("CLIENTE", "", db.getClientCodeLength(), "CLIENTE,ANYO,SERIE,NUMERO");
	p.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
	p.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
	p.addText("X.NOMBREF", "Cliente", 40);
	p.addDate("FECHA", "Fecha");
	// Only delivery notes with no packing date are listed, so each row is a note still to be
	// packed.
	p.setFilter("FECHAPACK=NULL");
	// C.TIPO stays hidden but must be present, because the link below passes TIPO, CODIGO and
	// NOMBREF to the CLIENTES form.
	p.addHiddenColumn("C.TIPO");
	p.addLink("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", context.findForm("CLIENTES"), new Object[0]);
	return p;
}

public static FormDescriptor createPackingGrid(AppContext context, Session db)
{
	String order = "ANYO,SERIE,NUMERO";
	FormDescriptor p = new FormDescriptor(context, "Packing list", "VENALBARANES", order);

	// The packing date column sorts by FECHAPACK first and then by year, series and number.
	p.addSortableDate("FECHAPACK", " Packing List ", "FECHAPACK," + order);
	p.addSortableNumber("ANYO", "Año", 4, order);
	p.addSortableText("SERIE", "S", 2, order);
	p.addSortableNumber("NUMERO", "Nº", 6, order);
	p.addSortableNumber("CLIENTE", "", db.getClientCodeLength(), "CLIENTE,ANYO,SERIE,NUMERO");
	p.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
	p.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
	p.addText("X.NOMBREF", "Cliente", 30);
	p.addDate("FECHA", "Fecha");
	return p;
}

void openPackingList(Integer alb)
{
	FormUtils.runLater(2, () ->
	{
		// The dialog is built on first use and reused by later calls.
		if (packingForm == null)
			packingForm = new BultoLinesDialog(this);

		FormUtils.resetStatus();
		// The number is set before open, so the dialog works on the requested bultos.
		packingForm.bultoNumber = alb;
		packingForm.open();
		// Once open returns, the first bultos row, if the grid has any, goes into both the current
		// and saved fields, so the two copies hold the same values.
		FieldMap p = detailPanel.getGrid().hasRows() ? detailPanel.getGrid().getRow(0) : null;
		if (p != null)
		{
			detailPanel.getFields().copyFrom(p);
			detailPanel.getSavedFields().copyFrom(p);
		}
	});
}

/** Moves the input to a form of the window; the bultos grid stands in the list panel. */
void showPanel(BaseForm panel)
{
	// For the detail panel, focus goes to its grid rather than the panel itself.
	if (panel == detailPanel)
		detailPanel.getGrid().requestFocusInWindow();
	else
		panel.requestFocusInWindow();
}

@Override
public void printPackingList()
{
	// Nothing is printed when the list is empty or the list panel has no packing date field.
	if (listPanel.isEmpty() || listPanel.packDateField == null)
		return;

	FieldMap cf = listPanel.getFields();
	FieldMap params = new FieldMap("ANYO", "SERIE", "NUMERO", "FORMATO");

	params.put("ANYO", cf.getValue("ANYO"));
	params.put("SERIE", cf.getValue("SERIE"));
	params.put("NUMERO", cf.getValue("NUMERO"));

	// When the forwarding tag holds null, format 1 is sent.
	Object format = listPanel.forwardingTag.getObject();
	if (format == null)
		format = Integer.valueOf(1);
	params.put("FORMATO", format);

	getContext().runReport("PackingList", params);
}
}
