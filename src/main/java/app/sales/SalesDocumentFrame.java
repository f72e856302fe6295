/*
 * Hosts a point-of-sale document: a TicketForm header with tabs for its lines and its advance
 * payments, plus printing of the shown record. The constructor stores session and params before
 * creating the form and panels, because they read both. It builds the form layout last, since that
 * layout embeds the two panels' components. buildDocumentsTable describes the browse list over
 * TICKETS with type A rows filtered out. printDocument picks the report, format and printer by
 * document type, asking about ticket valuation through a popup menu that is created on first use.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public class SalesDocumentFrame
extends
	BaseWindow
{

	protected Session session;
	protected ManagementParams params;
	
	protected TicketForm form;
	TicketLinesPanel linesPanel;
	AdvancePaymentPanel advancesPanel;
	
	public
	SalesDocumentFrame(
			final AppContext context,
			final ManagementParams params)
	{
		// The public constructor always enables the Ticket/Factura/Nota type selector.
		this(context, params, true);
	}
	
	protected
	SalesDocumentFrame(
			final AppContext context,
			final ManagementParams params,
			final boolean supportsNotes)
	{
		super(context);
		this.setResizable(true);
		this.setAutoFit(true);
		this.session = params.getSession();
		this.params = params;
		this.form = new TicketForm(this, supportsNotes);
		this.linesPanel = new TicketLinesPanel(this);
		this.advancesPanel = new AdvancePaymentPanel(this);
		this.form.buildLayout();
	}
	
	public static
	FormDescriptor
	buildDocumentsTable(
			final AppContext context,
			final Session session)
	{
		// This five-field key is the sort order for the first columns; the descriptor itself
		// receives it with CODIGO appended.
		final String uicKey = "ANYO,ALMACEN,CAJA,TIPO,NUMERO";
		final FormDescriptor descriptor = new FormDescriptor(context, "Documentos TPV",
				"TICKETS", uicKey+",CODIGO");
		descriptor.sortableColumn("ANYO", "Año", 4, uicKey);
		descriptor.sortableColumn("ALMACEN", " Alm. ", 3, uicKey);
		descriptor.sortableColumn("CAJA", " Caj. ", 2, uicKey);
		descriptor.sortableCharColumn("TIPO", "", 1, uicKey);
		descriptor.sortableColumn("NUMERO", "Nº", 6, uicKey);
		descriptor.sortableDateColumn("FECHA", "Fecha", "FECHA,ALMACEN,CAJA,TIPO,NUMERO");
		descriptor.sortableColumn("CLIENTE", "", session.getContactCodeLength(), "CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO");
		descriptor.join("CLIENTE", "CODIGO", "CLIENTES C");
		descriptor.join("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
		descriptor.textColumn("CX.NOMBREF", "Cliente", 30);
		descriptor.decimalColumn("TOTAL", "Total", 8, 2);
		descriptor.lookup("ALMACEN,CAJA", "ALMACEN,NUMERO", context.getLookupForm("CAJASPV"), new Object[0]);
		descriptor.hiddenColumn("C.TIPO");
		descriptor.lookup("C.TIPO,CLIENTE,CX.NOMBREF", "TIPO,CODIGO,NOMBREF", context.getLookupForm("CLIENTES"), new Object[0]);
		// This matches the record filter that TicketForm sets when notes are supported.
		descriptor.filter("TIPO<>'A'");
		return descriptor;
	}
	
	@Override
	public
	void
	printDocument()
	throws
			EOFException,
			FileNotFoundException,
			InterruptedIOException,
			UnsupportedEncodingException,
			SocketException,
			SQLException
	{
		final String tipo = (String) this.form.documentType.getObject();
		if (this.form.isInserting() || this.form.isEmpty() || "A".equals(tipo)) {
			return;
		}
		
		final FieldMap p = new FieldMap("CODIGO", "FORMATO", "VALORAR");
		p.setValue("CODIGO", this.form.getRecord().getValue("CODIGO"));
		p.setValue("FORMATO", this.numberFor(tipo));
		p.setValue("VALORAR", this.valuationFor(tipo));
		// Printing continues for invoices, whose valuation is deliberately null, or when a
		// valuation exists. A ticket whose popup returns null stops here.
		if (!(tipo.equals("F") || !p.isNull("VALORAR"))) {
			return;
		}
		
		final ReportBase r = this.reportFor(tipo);
		r.setOutput("Pantalla");
		r.setShowDialog(true);
		r.setPrinterName(this.printerNameFor(tipo));
		r.print(p);
	}
	
	private
	Boolean
	valuationFor(
			final String type)
	{
		if (type.equals("F")) {
			// invoices are printed without a valuation choice
			return null;
		}
		// Delivery notes are always valued.
		if (type.equals("N")) {
			return Boolean.TRUE;
		}
		// Any other type is treated as a ticket, and the user chooses between a valued ticket and
		// an unvalued gift ticket.
		assert type.equals("T");
		
		// The menu is built once and reused for later prints.
		if (this.printChoice == null) {
			this.printChoice = new PopupMenu(this.getContext(), this.form);
			PopupMenu m = this.printChoice;
			m.addOption("Imprimir ticket", Boolean.valueOf(true));
			m.addOption("Imprimir ticket regalo (no valorado)", Boolean.valueOf(false));
		}
		return (Boolean) this.printChoice.choose();
	}
	
	private
	Integer
	numberFor(
			final String type)
	{
		// Invoices use the till's invoice format and other types use its ticket format; both come
		// from the CAJASPV link in TicketForm.
		return type.equals("F") ? (Integer) this.form.invoicePrinter.getObject(): (Integer) this.form.ticketPrinter.getObject();
	}
	
	private
	ReportBase
	reportFor(
			final String type)
	{
		return this.getContext().getReport(type.equals("F") ? "TpvFactura": "TpvTickets");
	}
	
	private
	String
	printerNameFor(
			final String type)
	{
		return type.equals("F") ? (String) this.form.invoicePrinterName.getObject(): (String) this.form.ticketPrinterName.getObject();
	}
	
	private PopupMenu printChoice;
	
	@Override
	public
	void
	applyRecord(
			final FieldMap r)
	{
		// A new record sends the tab pane back to its first page before the base class applies it,
		// while null leaves the selected tab as it is.
		if (r != null) {
			this.form.pages.setSelectedIndex(0);
		}
		super.applyRecord(r);
	}
}
