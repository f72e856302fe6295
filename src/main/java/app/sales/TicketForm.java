/*
 * Edits the header of one TICKETS row keyed by CODIGO and lays out its page with tabs. Most fields
 * are read-only, and update stores only a changed bank card or changed notes, inside a
 * transaction, then reloads. supportsNotes chooses between two modes: a selectable
 * Ticket/Factura/Nota type with browsing limited to non-A rows, or a fixed type with a read-only
 * pending amount recomputed on each record change. Joins to CAJASPV, FORTICKETS, CLIENTES,
 * CONTACTOS and TICKETS fill the holders for print formats, printer names, customer data and the
 * linked note. buildLayout must run after the frame has created its lines and advances panels.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lombok.SneakyThrows;

public class TicketForm
extends
	BaseForm
{
	
	protected TextField yearField;
	protected TextField warehouseField;
	protected TextField tillField;
	protected TextField numberField;
	protected TextField dateField;
	protected TextField timeField;
	protected TextField customerField;
	protected TextField customerNameField;
	protected MutableValueHolder customerBlocked;
	protected MutableValueHolder customerValuedNotes;
	protected MutableValueHolder customerNoteCopies;
	protected MutableValueHolder customerInvoiceCopies;
	protected MutableValueHolder customerNotes;
	protected TextField sellerField;
	protected TextField sellerNameField;
	protected TextField paidField;
	protected TextField cardField;
	protected TextField cardNameField;
	protected TextField cardHolderField;
	protected TextField authorizationField;
	protected TextField totalField;
	protected TextField vatSeriesField;
	protected TextField vatNumberField;
	/**
	 * The ticket and invoice format codes come from the till through CAJASPV, and the printer
	 * names are then joined from FORTICKETS by those codes.
	 */
	protected MutableValueHolder ticketPrinter;
	protected MutableValueHolder ticketPrinterName;
	protected MutableValueHolder invoicePrinter;
	protected MutableValueHolder invoicePrinterName;
	/**
	 * This is bound to ACTNOTA, the CODIGO of another ticket, which the TICKETS self-join resolves
	 * into the four note fields below.
	 */
	protected MutableValueHolder advanceNoteFlag;
	private TextField noteYearField;
	private TextField noteWarehouseField;
	private TextField noteTillField;
	private TextField noteNumberField;
	
	/**
	 * It is replaced by a ChoiceField when notes are supported, and the layout only shows it when
	 * it is a component.
	 */
	ObjectHolder documentType;
	private TextAreaPanel notesArea;
	/**
	 * This is only created when notes are not supported; otherwise it stays null, which
	 * buildLayout checks.
	 */
	protected TextField pendingField;
	TabbedPane pages;
	/** The TicketBAI page, for tickets and invoices only; null when TicketBAI is off. */
	JComponent ticketOption;
	final SalesDocumentFrame frame;
	
	TicketForm(
			final SalesDocumentFrame frame,
			final boolean supportsNotes)
	{
		super(frame, "TICKETS", "Documentos TPV");
		this.frame = frame;
		this.yearField = new NumberField(4);
		this.warehouseField = new NumberField(3);
		this.tillField = new NumberField(2);
		this.numberField = new NumberField(6);
		this.dateField = new DateField();
		this.timeField = new TimeField();
		this.customerField = new NumberField(this.frame.session.getContactCodeLength());
		this.customerNameField = new TextField(40);
		this.customerBlocked = new MutableValueHolder();
		this.customerValuedNotes = new MutableValueHolder();
		this.customerNoteCopies = new MutableValueHolder();
		this.customerInvoiceCopies = new MutableValueHolder();
		this.customerNotes = new MutableValueHolder();
		this.sellerField = new NumberField(this.frame.session.getContactCodeLength());
		this.sellerNameField = new TextField(40);
		this.paidField = new DecimalField(8, 2);
		this.cardField = new NumberField(6);
		this.cardNameField = new TextField(40);
		this.cardHolderField = new TextField(30);
		this.authorizationField = new TextField(10);
		this.totalField = new DecimalField(8, 2);
		this.vatSeriesField = new TextField(2);
		this.vatNumberField = new NumberField(6);
		this.ticketPrinter = new MutableValueHolder();
		this.ticketPrinterName = new MutableValueHolder();
		this.invoicePrinter = new MutableValueHolder();
		this.invoicePrinterName = new MutableValueHolder();
		this.advanceNoteFlag = new MutableValueHolder();
		this.noteYearField = new NumberField(4);
		this.noteWarehouseField = new NumberField(3);
		this.noteTillField = new NumberField(2);
		this.noteNumberField = new NumberField(6);
		this.documentType = new MutableValueHolder();
		this.notesArea = new TextAreaPanel();
		this.pendingField = null;
		this.pages = new TabbedPane();
		this.setCanInsert(false);
		this.setCanDelete(false);
		if (supportsNotes) {
			// The choice values are the TIPO codes that printDocument dispatches on.
			final ChoiceField tipoNota = new ChoiceField(false);
			tipoNota.addChoice("Ticket", "T");
			tipoNota.addChoice("Factura", "F");
			tipoNota.addChoice("Nota", "N");
			this.documentType = tipoNota;
		} else {
			this.pendingField = new DecimalField(8, 2);
			this.pendingField.setEnabled(false);
			// After each record change, a pending amount is shown only for type N: TOTAL minus
			// ENTREGADO, for example 120.00 - 50.00 = 70.00. A missing total or paid amount leaves
			// the field empty.
			this.addRecordListener(() -> {
				BigDecimal pending = null;
				final boolean visible = "N".equals(this.documentType.getObject());
				if (visible) {
					final FieldMap r = this.getRecord();
					final BigDecimal total = r.getDecimal("TOTAL");
					final BigDecimal importe = r.getDecimal("ENTREGADO");
					if (total != null && importe != null) {
						pending = total.subtract(importe);
					}
				}
				this.pendingField.setFieldValue(pending);
				// Tab index 2 is "Entregas a cuenta", given the order in which buildLayout adds
				// tabs, so that tab is enabled only for type N.
				this.pages.setEnabledAt(2, visible);
			});
		}
		this.defineFields(supportsNotes);
	}
	
	private
	void
	defineFields(
			final boolean supportsNotes)
	{
		final FieldMap r = this.getRecord();
		r.addField("CODIGO");
		r.bindField("ANYO", this.yearField);
		r.bindField("ALMACEN", this.warehouseField);
		r.bindField("CAJA", this.tillField);
		// TIPO binds to whatever documentType holds at this point, so the constructor must replace
		// it with the ChoiceField before calling defineFields.
		r.bindField("TIPO", this.documentType);
		r.bindField("NUMERO", this.numberField);
		r.bindField("FECHA", this.dateField);
		r.bindField("HORA", this.timeField);
		r.bindField("VENDEDOR", this.sellerField);
		r.bindField("CLIENTE", this.customerField);
		r.bindField("TOTAL", this.totalField);
		r.bindField("ENTREGADO", this.paidField);
		r.bindField("BANTARJETA", this.cardField);
		r.bindField("BANTITULAR", this.cardHolderField);
		r.bindField("BANAUTORIZ", this.authorizationField);
		r.bindField("ACTNOTA", this.advanceNoteFlag);
		r.bindField("IVASERIE", this.vatSeriesField);
		r.bindField("IVANUMERO", this.vatNumberField);
		r.bindField("OBSERV", this.notesArea);
		this.setKeyFields("CODIGO");
		if (supportsNotes) {
			// With notes supported, records can be browsed and type A rows are excluded.
			this.setBrowseFields("ANYO,TIPO,NUMERO,FECHA");
			this.setRecordFilter("TIPO<>'A'");
		} else {
			// Without notes, the document's warehouse, till, number, customer and date are locked.
			this.setFieldEditable(this.warehouseField, false);
			this.setFieldEditable(this.tillField, false);
			this.setFieldEditable(this.numberField, false);
			this.setFieldEditable(this.customerField, false);
			this.setFieldEditable(this.dateField, false);
		}
		FieldMap joinFields = new FieldMap();
		joinFields.bindField("ALMACEN", this.warehouseField);
		// The till field is matched to CAJASPV.NUMERO, so ALMACEN plus CAJA select the till.
		joinFields.bindField("NUMERO", this.tillField);
		joinFields.bindField("FORTICKET", this.ticketPrinter);
		joinFields.bindField("FORVENFAC", this.invoicePrinter);
		this.linkTable("ALMACEN,NUMERO", joinFields, "CAJASPV", "ALMACEN,CAJA", "Caja");
		joinFields = new FieldMap();
		joinFields.bindField("CODIGO", this.ticketPrinter);
		joinFields.bindField("IMPRESORA", this.ticketPrinterName);
		// FORTICKETS is joined twice, once per format code, and each join fills its own printer
		// name.
		this.joinTable("CODIGO", joinFields, "FORTICKETS");
		joinFields = new FieldMap();
		joinFields.bindField("CODIGO", this.invoicePrinter);
		joinFields.bindField("IMPRESORA", this.invoicePrinterName);
		this.joinTable("CODIGO", joinFields, "FORTICKETS");
		// The constant C restricts both customer joins to contacts of customer type.
		final ConstantValueHolder isCustomer = new ConstantValueHolder("C");
		joinFields = new FieldMap();
		joinFields.bindField("CODIGO", this.customerField);
		joinFields.bindField("TIPO", isCustomer);
		joinFields.bindField("BLOQUEADO", this.customerBlocked);
		joinFields.bindField("ALBVALOR", this.customerValuedNotes);
		joinFields.bindField("NCOPIASA", this.customerNoteCopies);
		joinFields.bindField("NCOPIASF", this.customerInvoiceCopies);
		this.joinTable("CODIGO", joinFields, "CLIENTES");
		joinFields = new FieldMap();
		joinFields.bindField("TIPO", isCustomer);
		joinFields.bindField("CODIGO", this.customerField);
		joinFields.bindField("NOMBREF", this.customerNameField);
		joinFields.bindField("OBSERV", this.customerNotes);
		this.joinTable("TIPO,CODIGO", joinFields, "CONTACTOS");
		this.addSearch("CODIGO", joinFields, "CLIENTES", "CLIENTE");
		BindingHelper.linkCodeAndName(this, this.sellerField, this.sellerNameField, "REPRESENTANTES");
		joinFields = new FieldMap();
		joinFields.bindField("CODIGO", this.advanceNoteFlag);
		joinFields.bindField("ANYO", this.noteYearField);
		joinFields.bindField("ALMACEN", this.noteWarehouseField);
		joinFields.bindField("CAJA", this.noteTillField);
		joinFields.bindField("NUMERO", this.noteNumberField);
		// In this self-join on TICKETS, the ACTNOTA value is looked up as another row's CODIGO to
		// show that note's year, warehouse, till and number.
		this.joinTable("CODIGO", joinFields, "TICKETS");
		this.addCodeLookup(this.cardField, this.cardNameField, "BANTARJETAS");
		// Time, total, seller, VAT registry, paid amount and card details are display-only.
		this.setFieldEditable(this.timeField, false);
		this.setFieldEditable(this.totalField, false);
		this.setFieldEditable(this.sellerField, false);
		this.setFieldEditable(this.vatSeriesField, false);
		this.setFieldEditable(this.vatNumberField, false);
		this.setFieldEditable(this.paidField, false);
		this.setFieldEditable(this.cardField, false);
		this.setFieldEditable(this.cardHolderField, false);
		this.setFieldEditable(this.authorizationField, false);
	}
	
	@Override
	public
	void
	update()
	throws
			EOFException,
			FileNotFoundException,
			InterruptedIOException,
			UnsupportedEncodingException,
			SocketException,
			SQLException
	{
		final FieldMap r = this.getRecord();
		final FieldMap original = this.getOriginalRecord();
		// only the bank card and the notes are stored
		if (!(ObjectEquality.isEqual(r.getValue("BANTARJETA"), original.getValue("BANTARJETA"))
				&& ObjectEquality.isEqual(r.getValue("OBSERV"), original.getValue("OBSERV")))) {
			// updateTicket is passed as a ThrowingRunnable, and its checked SQLException gets out
			// through @SneakyThrows.
			this.runInTransaction((ThrowingRunnable) this::updateTicket);
		}
		// Shows the record as stored, which ends the editing.
		this.reloadRecord();
	}
	
	@SneakyThrows
	private
	void
	updateTicket()
	{
		try (
				final PreparedStatement ps = this.getConnection().prepareStatement("UPDATE TICKETS SET BANTARJETA=?,OBSERV=? WHERE CODIGO=?")
			)
		{
			// The parameter order follows the placeholders: card, then notes, then the key.
			int i = 1;
			ps.setObject(i++, this.getRecord().getValue("BANTARJETA"));
			ps.setObject(i++, this.getRecord().getValue("OBSERV"));
			ps.setObject(i++, this.getRecord().getValue("CODIGO"));
			if (ps.executeUpdate() == 0) {
				throw new SQLException("No se ha podido actualizar el ticket.");
			}
		}
	}
	
	/**
	 * Lays out a header strip of identity and totals above a tab pane. The lines and advances tabs
	 * take their components from the frame's panels, so those panels must already exist. The tab
	 * order also fixes the index 2 that the pending listener enables or disables.
	 */
	final
	void
	buildLayout()
	{
		final FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addLabeled("Año:", this.yearField);
		p.addLabel("  Caja:");
		p.addComponent(this.warehouseField);
		p.addComponent(this.tillField);
		// The type selector appears only when documentType is a component, that is, the
		// ChoiceField set when notes are supported.
		if (this.documentType instanceof JComponent) {
			p.addLabel("  Tipo:");
			p.addComponent((JComponent) this.documentType);
		}
		p.addLabel("  Número:");
		p.addComponent(this.numberField);
		p.addLabel("  Total:");
		p.addComponent(this.totalField);
		if (this.pendingField != null) {
			p.addLabel("  Pendiente:");
			p.addComponent(this.pendingField);
		}
		p.newRow(2);
		p.addLabeledPair("Cliente:", this.customerField, this.customerNameField);
		p.addLabel("  Fecha:");
		p.addComponent(this.dateField);
		p.addLabel("  Hora:");
		p.addComponent(this.timeField);
		FormPanel2 formPanel = new FormPanel2();
		formPanel.setBorder(new FormBorder());
		formPanel.addLabeledPair("Vendedor:", this.sellerField, this.sellerNameField);
		formPanel.addLabeledPair("Registro IVA:", this.vatSeriesField, this.vatNumberField);
		formPanel.newRow(4);
		formPanel.addLabeled("Entregado:", this.paidField);
		formPanel.newRow(4);
		formPanel.addLabeledPair("Tarjeta bancaria:", this.cardField, this.cardNameField);
		formPanel.addLabeled("Titular:", this.cardHolderField);
		formPanel.addLabeled("Nº autorización:", this.authorizationField);
		formPanel.newRow(4);
		formPanel.addLabeledPair("A cuenta de nota:", this.noteYearField, this.noteWarehouseField);
		formPanel.addComponent(this.noteTillField);
		formPanel.addComponent(this.noteNumberField);
		this.pages.addTab("Datos", formPanel);
		this.pages.addTab("Líneas", this.frame.linesPanel.getComponent());
		this.pages.addTab("Entregas a cuenta", this.frame.advancesPanel.getComponent());
		this.pages.addTab("Observaciones", this.notesArea);
		// The TicketBAI tab is added last and only when it is enabled; otherwise ticketOption
		// stays null.
		if (this.frame.params.getTaxSettings().isTicketBaiEnabled()) {
			this.ticketOption = new TbaiXmlPanel(this, "TBAITPV");
			this.pages.addTab("TicketBAI", this.ticketOption);
		}
		this.getContentPanel().add(p, BorderLayout.NORTH);
		this.getContentPanel().add(this.pages, BorderLayout.CENTER);
	}
}
