/*
 * Builds the collection letter selection dialog. It covers letter date and format, client, due and
 * document date ranges, status and payment type checkboxes, payment method and collection
 * management. These fields sit on a selection tab beside the owner's client classification panel.
 * They are registered as parameters once all of them exist, and running the dialog also refreshes
 * that client panel.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.XDate;

class CollectionLetterWindow2 extends FilterDialog {
	final CollectionLetterModule owner;
	private TextField letterDate = new DateField();
	private TextField letterFormat = new NumberField(2);
	private TextField letterFormatName = new TextField(40);
	private TextField client;
	private TextField clientName;
	private DateField dueFrom, dueTo, docFrom, docTo;
	/**
	 * Each status and type checkbox is registered as its own parameter, so any combination can be
	 * sent.
	 */
	private CheckBox pendingStatus = new CheckBox("Pendiente");
	private CheckBox unpaidStatus = new CheckBox("Impagado");
	private CheckBox remittedStatus = new CheckBox("Remesado");
	private TextField paymentMethod = new NumberField(2);
	private TextField paymentMethodName = new TextField(30);
	private CheckBox giroType = new CheckBox("Giro");
	private CheckBox receiptType = new CheckBox("Recibo");
	private CheckBox replacementType = new CheckBox("Reposición");
	private CheckBox promissoryType = new CheckBox("Pagaré");
	private CheckBox cashType = new CheckBox("Contado");
	/**
	 * Its four options are added in the constructor, each mapping a label to a one-character
	 * value.
	 */
	private ChoiceField managementType = new ChoiceField(false);
	private TextField managementCode;
	private TextField managementName = new TextField(40);
	CollectionLetterWindow2(CollectionLetterModule owner) {
		super(owner);
		this.owner = owner;
		// Client and management code field widths come from the session's code length rather than
		// a fixed size.
		client = new NumberField(owner.context.getCodeLength());
		clientName = new TextField(40);
		dueFrom = new DateField();
		dueTo = new DateField();
		docFrom = new DateField();
		docTo = new DateField();
		managementCode = new NumberField(owner.context.getCodeLength());
		setResizable(true);
		
		managementType.addOption("Caja", "#");
		managementType.addOption("Banco", "B");
		managementType.addOption("Cobrador", "R");
		managementType.addOption("Reembolso", "A");
		// The management code only applies to a selected type other than the first one
		managementType.addChangeListener(e->{
			// Choosing Caja, which is index 0, or leaving no value clears the code and name and
			// disables the code field. Choosing Banco, at index 1, enables the field again.
			if (managementType.getSelectedIndex() == 0 || managementType.getObject() == null) {
				managementCode.setValue(null);
				managementName.setValue(null);
				managementCode.setEnabled(false);
			} else
				managementCode.setEnabled(true);
		});
		// The code field stays disabled until a change event selects a type past the first.
		managementCode.setEnabled(false);
		
		FormPanel2 sel = new FormPanel2();
		sel.setBorder(new FormBorder());
		sel.addLabeled("Fecha de la carta:", letterDate);
		sel.addPair("Formato de la carta:", letterFormat, letterFormatName);
		sel.addPair("Cliente:", client, clientName);
		sel.addGap(4);
		sel.addPairWithSuffix("Fecha de vencimiento inicio:", dueFrom, " Fin:");
		sel.append(dueTo);
		sel.addPairWithSuffix("Fecha de documento inicio:", docFrom, " Fin:");
		sel.append(docTo);
		sel.addLabeled("Situación:", pendingStatus);
		sel.append(unpaidStatus);
		sel.append(remittedStatus);
		sel.addGap(4);
		sel.addPair("Forma de pago:", paymentMethod, paymentMethodName);
		sel.addLabeled("Tipos:", giroType);
		sel.append(receiptType);
		sel.append(replacementType);
		sel.append(promissoryType);
		sel.append(cashType);
		sel.addGap(4);
		sel.addLabeled("Tipo de gestión:", managementType);
		sel.addPair("Gestión:", managementCode, managementName);
		sel.addGap(4);
		sel.addLabeled("Destino:", owner.createDestinationField(true));
		
		// The client classification panel is the owner module's own object, and execute refreshes
		// it.
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Selección", sel);
		tabs.addTab("Clasificación de clientes", owner.clientPanel);
		getContentPane().add(tabs);
		// Called last because the parameter map and the lookups reference client and
		// managementCode, which are only created above.
		registerParameters();
	}
	private void registerParameters() {
		FieldMap params = createParams();
		params.put("FECHA", letterDate);
		params.put("FORMATO", letterFormat);
		params.put("CLIENTE", client);
		params.put("FVENINI", dueFrom);
		params.put("FVENFIN", dueTo);
		params.put("FDOCINI", docFrom);
		params.put("FDOCFIN", docTo);
		params.put("PENDIENTE", pendingStatus);
		params.put("IMPAGADO", unpaidStatus);
		params.put("REMESADO", remittedStatus);
		params.put("FORMAPAGO", paymentMethod);
		// FPAGT1 to FPAGT5 follow the checkbox order Giro, Recibo, Reposición, Pagaré, Contado.
		params.put("FPAGT1", giroType);
		params.put("FPAGT2", receiptType);
		params.put("FPAGT3", replacementType);
		params.put("FPAGT4", promissoryType);
		params.put("FPAGT5", cashType);
		params.put("GESTIPO", managementType);
		params.put("GESCODIGO", managementCode);

		// The format search also carries the owner's printer name under IMPRESORA.
		FieldMap fmtParams = new FieldMap();
		fmtParams.put("CODIGO", letterFormat);
		fmtParams.put("NOMBRE", letterFormatName);
		fmtParams.put("IMPRESORA", owner.getPrinterName());
		addCodeSearch("CODIGO", fmtParams, "FORCOBROSCARTA", "Formato");

		BindingHelper.bindLookup(this, client, clientName, "CLIENTES", "Cliente");
		addLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de Pago");

		// The contact search keys on type and code together. It shares managementType,
		// managementCode and managementName with the dialog.
		FieldMap contactParams = new FieldMap();
		contactParams.put("TIPO", managementType);
		contactParams.put("CODIGO", managementCode);
		contactParams.put("NOMBREF", managementName);
		addSearch("TIPO,CODIGO", contactParams, "CONTACTOS", "Gestión");
		addGrid("CODIGO", contactParams, "ContactosPorTipo");
		
		// The letter date defaults to today and the letter format to 1.
		setDefault(letterDate, XDate.CURRENT);
		setDefault(letterFormat, 1);
	}
	@Override
	public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The base execution runs first, so an exception thrown there skips the client panel
		// refresh.
		super.execute();
		owner.clientPanel.refresh();
	}
}
