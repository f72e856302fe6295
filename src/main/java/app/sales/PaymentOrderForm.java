/*
 * Dialog that collects the header of a payment order: dates, the paying bank and, with accounting,
 * the concept and counterpart for an entry. The constructor creates the fields, adds the listener,
 * binds the record columns and lookups, and then builds the layout. The bank lookup maps the
 * contact's CUENTA column into the payee holder, which copies it into the counterpart field. The
 * total is read-only and is copied from the orders panel on each load, and openSummary starts the
 * payment order task.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XDate;

class PaymentOrderForm extends BaseDialog {
	
	DateField issueDate = new DateField();
	DateField chargeDate = new DateField();
	
	TextField bankField;
	private TextField bankNameField;
	private MutableValueHolder payeeField;
	private DecimalField totalField;
	
	CheckBox generateEntryCheck;
	CheckBox saveToDiskCheck;
	TextField conceptField;
	private TextField conceptDescriptionField;
	TextField counterpartField;
	private TextField counterpartDescriptionField;
	
	final PaymentOrdersWindow owner;
	
	PaymentOrderForm(PaymentOrdersWindow owner) {
		super(owner, owner.getTitle());
		
		this.owner = owner;
		
		// The bank code length follows the company's code length setting.
		bankField = new NumberField(owner.company.getCodeLength());
		bankNameField = new TextField(40);
		payeeField = new PayeeField(this);
		totalField = new DecimalField(10, 2);
		
		generateEntryCheck = new CheckBox("Generar asiento");
		saveToDiskCheck = new CheckBox("Guardar orden de pago en disco");
		
		conceptField = new NumberField(3);
		conceptDescriptionField = new TextField(15);		
		counterpartField = new AccountField(owner.company);
		counterpartDescriptionField = new TextField(36);
		
		// Every call below uses the fields created above.
		setupListeners();
		fillRecord();
		buildLayout();
	}
	
	private void setupListeners() {
		
		// Display only; loadAndRefresh fills it from the orders panel.
		totalField.setEnabled(false);
		
		// Without accounting, the checkbox gets no listener and is left off the layout, and its
		// default becomes false.
		if (Session.hasAccounting())
			generateEntryCheck.addItemListener(ev -> {
				try {
					onEntryToggled();
				} catch (Exception ex) {
					showError(ex);
				}
			});
	}

	private void fillRecord() {
		
		FieldMap rv = getRecord();
		rv.bind("FECHA", issueDate);
		rv.bind("FCARGO", chargeDate);
		rv.bind("BANCO", bankField);
		rv.bind("GENASIENTO", generateEntryCheck);
		rv.bind("CONCEP", conceptField);
		rv.bind("CONTRAP", counterpartField);
		rv.bind("GENFICHDISCO", saveToDiskCheck);
		
		/* Datos del banco: contacto de tipo B */
		FieldMap pr = new FieldMap();
		// The constant TIPO "B" together with the typed code keys the contact lookup, so only bank
		// contacts match.
		pr.bind("TIPO", new ConstantValueHolder("B"));
		pr.bind("CODIGO", bankField);
		pr.bind("NOMBREF", bankNameField);
		pr.bind("CUENTA", payeeField);
		
		addLookup("TIPO,CODIGO", pr, "CONTACTOS", "Gestión");
		addSearch("CODIGO", pr, "ContactosPorTipo");

		if (Session.hasAccounting()) {
			addCodeLookup(conceptField, conceptDescriptionField, "CONCONT", 
					"Concepto");
			
			AccountSelector.attach(this, counterpartField, 
					counterpartDescriptionField, "Contrapartida");
		}
		
		// Issue date defaults to the current date. Charge date and bank must be filled before the
		// form validates.
		setDefault(issueDate, XDate.CURRENT);
		setRequired(chargeDate, "Fecha de cargo");
		setRequired(bankField, "Banco");
		
		setDefault(generateEntryCheck, Boolean.valueOf(Session.hasAccounting()));
		
		// Concept and counterpart are required only while the entry checkbox is ticked; when it is
		// cleared, nulls pass.
		addValidator(conceptField, () -> {
			if (generateEntryCheck.isSelected() && conceptField.getObject() == null)
				throw new ValidationException("Concepto");
		});
		
		addValidator(counterpartField, () -> {
			if (generateEntryCheck.isSelected() && counterpartField.getObject() == null)
				throw new ValidationException("Contrapartida");
		});
	}
	
	private void onEntryToggled() throws ValidationException, EOFException, 
			FileNotFoundException, InterruptedIOException, 
			UnsupportedEncodingException, SocketException {
		
		// Ticking fills the concept from the company parameters and the counterpart from the
		// current payee account. Clearing disables and empties both fields.
		if (generateEntryCheck.isSelected()) {
			conceptField.setEnabled(true);
			counterpartField.setEnabled(true);
			conceptField.setValue(owner.company.getParameters().getPaymentConcept());
			counterpartField.setValue(payeeField.getObject());
		}
		
		else {
			conceptField.setEnabled(false);
			counterpartField.setEnabled(false);
			conceptField.setValue((Object) null);
			counterpartField.setValue((Object) null);
		}
		
		// Revalidates so that the conditional validators rerun with the new checkbox state.
		revalidateForm();
	}
	
	private void buildLayout() {
		
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		
		p.addRow("Fecha de emisión:", issueDate);
		p.addRow("Fecha de cargo:", chargeDate);
		p.addFieldPair("Banco:", bankField, bankNameField);
		p.addRow("Total emisión:", totalField);
		p.addGap(4);
		
		if (Session.hasAccounting()) {
			p.addRow("", generateEntryCheck);
			p.addFieldPair("Concepto:", conceptField, 
					conceptDescriptionField);
			p.addFieldPair("Contrapartida:", counterpartField, 
					counterpartDescriptionField);
			p.addGap(4);
		}
		
		p.addRow("", saveToDiskCheck);
		
		getContentPane().add(p);
	}
	
	@Override
	public void loadAndRefresh() {
		try {
			// A load failure is shown, but the total is still copied and the refresh still runs.
			load();
		} catch (Exception ex) {
			showError(ex);
		}
		
		// The amount comes from the orders panel, whether it was summed from the selected rows or
		// returned by the procedure.
		totalField.setAmount(owner.orderPanel.totalField.getAmount());
		super.loadAndRefresh();
	}

	@Override
	public void openSummary() {
		// Clears the panel's contact type filter before the task starts.
		FormUtils.reset(owner.orderPanel.contactTypeFilter);
		new PaymentOrderTask(this);
	}
}
