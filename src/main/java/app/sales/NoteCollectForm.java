/*
 * Collects payment of a client's pending notes at the point of sale. The user picks seller and
 * client, the pending amount is looked up, and the amount paid and a cash or card payment are
 * entered. collectNotes passes these, with the terminal, device and work date held by the owning
 * PendingNotesWindow, to the NOTAS_COBRAR procedure and gathers the ticket codes it returns. It
 * then prints a receipt and the tickets on the event thread, as the check boxes ask. The owner's
 * settings must be loaded first, since they are read straight from the owner.
 */
package app.sales;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.RingDeque;

class NoteCollectForm extends BaseWindow2 {

	final PendingNotesWindow owner;
	
	NoteCollectForm(PendingNotesWindow owner) {
		super(owner);
		this.owner = owner;
		// Every field is created here, before the setup calls below that use them, because the
		// declarations at the end have no initializers.
		sellerField = new NumberField(
			owner.session.getCodeLength());
		sellerNameField = new TextField(40);
		clientField = new NumberField(
			owner.session.getCodeLength());
		clientNameField = new TextField(40);
		pendingAmountField = new DecimalField(9, 2);
		paidAmountField = new DecimalField(9, 2);
		printReceiptCheck = new CheckBox(
			"Imprimir recibo");
		printTicketCheck = new CheckBox(
			"Imprimir ticket");
		paymentChoice = new ChoiceField(false);
		cardField = new NumberField(
			owner.session.getCodeLength());
		cardNameField = new TextField(40);
		cardHolderField = new TextField(30);
		authCodeField = new TextField(10, true);
		setResizable(false);
		setCloseable(true);
		setCentered(true);
		setupDefaults();
		setupValidation();
		buildLayout();
	}
	
	private void setupDefaults() {
		printTicketCheck.setSelected(true);
		paymentChoice.clear();
		// Cash is stored as true and card as false; the listener, the card validation and
		// collectNotes read the choice as a Boolean.
		paymentChoice.addChoice("Efectivo", true);
		paymentChoice.addChoice("Tarjeta bancaria", false);
		paymentChoice.setObject(false);
		// Card code, holder and authorization are editable only when card is chosen.
		paymentChoice.addChangeListener(e -> {
			boolean cash = (Boolean) paymentChoice.getObject();
			cardField.setEnabled(!cash);
			cardHolderField.setEnabled(!cash);
			authCodeField.setEnabled(!cash);
		});
	}
	
	private void setupValidation() {
		FieldMap g = getParams();
		g.put("CLIENTE", clientField);
		g.put("VENDEDOR", sellerField);
		g.put("ENTREGADO", paidAmountField);
		BindingHelper.bindLookup(this,
			sellerField, sellerNameField,
			"REPRESENTANTES", "Vendedor");
		BindingHelper.bindLookup(this,
			clientField, clientNameField,
			"CLIENTES", "Cliente");
		addLookupWithLabel(cardField, cardNameField,
			"BANTARJETAS", "Tarjeta");
		g = new FieldMap();
		g.put("CLIENTE", clientField);
		g.put("PENDIENTE", pendingAmountField);
		// Looking up NOTAS_PDTES by client fills the read-only pending amount that the paid-amount
		// check compares against.
		addPlainLookup("CLIENTE", g, "NOTAS_PDTES");
		setMandatory(sellerField);
		setLabel(sellerField, "Vendedor");
		setLabel(clientField, "Cliente");
		setMandatory(cardField);
		pendingAmountField.setEnabled(false);
		addValidation(paidAmountField, () -> {
			BigDecimal paid = paidAmountField.getValue();
			BigDecimal pending = pendingAmountField.getValue();
			// E.g. with 50.00 pending, a blank amount becomes 50.00, 60.00 is rejected and 30.00
			// is kept; a zero or missing pending amount rejects any entry.
			if (pending == null || pending.signum() == 0) {
				throw new SQLException(
					"No hay importe pendiente.");
			}
			if (paid == null) {
				paidAmountField.setValue(pending);
			} else if (paid.compareTo(pending) > 0) {
				throw new SQLException(
					"El importe entregado no debe superar el pendiente.");
			}
		});
		addValidation(cardField, () -> {
			boolean cash = (Boolean) paymentChoice.getObject();
			// A card is demanded only for card payment; with cash an empty card field passes.
			if (!cash && cardField.getObject() == null) {
				throw new ValidationException("Tarjeta");
			}
		});
	}
	
	private void buildLayout() {
		FormPanel2 form = new FormPanel2();
		form.addRow("Vendedor:", sellerField, sellerNameField);
		form.addRow("Cliente:", clientField, clientNameField);
		form.addField("Pendiente:", pendingAmountField);
		form.addRow("  Importe entregado:");
		form.addComponent(paidAmountField);
		form.addSpacing(4);
		form.addField("", printReceiptCheck);
		form.addField("", printTicketCheck);
		form.addSpacing(4);
		form.addField("Forma de pago:", paymentChoice);
		form.addRow("Tarjeta:", cardField, cardNameField);
		form.addField("Titular:", cardHolderField);
		form.addField("Nº autorización:", authCodeField);
		getContentPane().add(form);
	}
	
	@Override
	public void clearForm() {
		// Seller code and name are reset from the owner's documentType and companyName, loaded by
		// loadSettings.
		sellerField.setObject(owner.documentType);
		sellerNameField.setText(owner.companyName);
		clientField.setObject(null);
		paidAmountField.setObject(null);
		printReceiptCheck.setSelected(true);
		paymentChoice.setObject(true);
		cardHolderField.setObject(null);
		authCodeField.setObject(null);
		super.clearForm();
		FormUtils.setMaxLength(2, clientField);
	}
	
	@Override
	public void collectNotes() throws SQLException {
		RingDeque tickets = new RingDeque();
		// Nine parameters in order: client, terminal, device, work date, seller, amount paid, then
		// card code, holder and authorization.
		String sql = "CALL NOTAS_COBRAR (?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement stm = getConnection()
			.prepareStatement(sql)) {
			int col = 1;
			stm.setObject(col++, clientField.getObject());
			stm.setObject(col++, owner.terminalId);
			stm.setObject(col++, owner.deviceId);
			stm.setObject(col++, owner.workDate);
			stm.setObject(col++, sellerField.getObject());
			stm.setObject(col++, paidAmountField.getObject());
			Object cardCode = null;
			Object cardHolder = null;
			Object authCode = null;
			// With cash the three card parameters stay null, even if the card fields still hold
			// values.
			if (!(Boolean) paymentChoice.getObject()) {
				cardCode = cardField.getObject();
				cardHolder = cardHolderField.getObject();
				authCode = authCodeField.getObject();
			}
			stm.setObject(col++, cardCode);
			stm.setObject(col++, cardHolder);
			stm.setObject(col++, authCode);
			ResultSet rs = stm.executeQuery();
			while (rs.next()) {
				tickets.add((Integer)
					rs.getObject("TICKET"));
			}
		}
		// Printing is queued on the event thread and is reached only after the call has returned
		// without error.
		EventQueue.invokeLater(() -> {
			if (printReceiptCheck.isSelected()) {
				printReceipt();
			}
			if (printTicketCheck.isSelected()) {
				printTickets(tickets);
			}
		});
	}
	
	/**
	 * Prints the notes report to the printer for the current client and the work date, with the
	 * owner's cashier value as format.
	 */
	private void printReceipt() {
		FieldMap g = new FieldMap(
			"CLIENTE", "NOMBRE", "FECHA", "FORMATO");
		g.put("CLIENTE", clientField.getObject());
		g.put("NOMBRE", clientNameField.getObject());
		g.put("FECHA", owner.workDate);
		g.put("FORMATO", owner.cashierId);
		owner.printNote(g, false);
	}
	
	private void printTickets(RingDeque tickets) {
		// The loop is inside the try, so one failing ticket shows the error and skips the tickets
		// after it.
		try {
			ReportBase report = getMainWindow().newReport("TpvTickets");
			report.setDestination("Impresora");
			for (Integer code : (Iterable<Integer>) tickets) {
				FieldMap g = new FieldMap("CODIGO", "FORMATO");
				g.put("CODIGO", code);
				g.put("FORMATO", owner.cashierId);
				report.print(g);
			}
		} catch (Exception e) {
			showError(e);
		}
	}
	
	@Override
	public void openReceiptDialog() {
		// Created once and kept on the owner; every call reloads its fields from this form.
		if (owner.receiptDialog == null) {
			owner.receiptDialog = new NoteReceiptDialog(owner);
		}
		owner.receiptDialog.loadFields();
	}
	
	private TextField sellerField;
	private TextField sellerNameField;
	/**
	 * Package-private so NoteReceiptDialog can copy the client code and name.
	 */
	TextField clientField;
	TextField clientNameField;
	private DecimalField pendingAmountField;
	private DecimalField paidAmountField;
	private CheckBox printReceiptCheck;
	private CheckBox printTicketCheck;
	private ChoiceField paymentChoice;
	private TextField cardField;
	private TextField cardNameField;
	private TextField cardHolderField;
	private TextField authCodeField;

}
