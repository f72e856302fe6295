/*
 * Builds the edit form for BANTARJETAS records: a code, a name, three account fields, two
 * commission amounts and a grouping flag. The constructor creates the widgets, registers the
 * record columns in the base form's field map, sets the key, list, required fields and defaults,
 * then lays everything out. Whether the Session has accounting enabled decides which fields get
 * account selectors, which rows appear and where focus goes.
 */
package app.sales;

import javax.swing.JComponent;

    class BankCardPanel extends BaseForm  {

	private TextField         codeField;
	private TextField         nameField;
	private TextField         accountField, bankAccountField, commissionAccountField;
	/**
	 * Each code field sits beside the account field of its row and is filled through
	 * AccountSelector. None of the three is put in the field map, so they are not mapped to record
	 * columns here.
	 */
	private TextField         accountCodeField, bankAccountCodeField, commissionAccountCodeField;
	private DecimalField      commissionPercentField, fixedCommissionField;
	private CheckBox          groupCheckBox;

	final BankCardsWindow owner;

	BankCardPanel (BankCardsWindow window)  {
	    super (window, "BANTARJETAS", "Tarjetas bancarias");
	    owner = window;

	    // Code width comes from the session held by BankCardsWindow, the same length its form
	    // descriptor uses.
	    codeField       = new NumberField (owner.owner.getCodeLength ());
	    nameField       = new TextField (40);
	    accountField    = new AccountField (owner.owner);
	    accountCodeField= new TextField (40);
	    bankAccountField = new AccountField (owner.owner);
	    bankAccountCodeField = new TextField (40);
	    commissionAccountField = new AccountField (owner.owner);
	    commissionAccountCodeField = new TextField (40);
	    commissionPercentField = new DecimalField (2, false);
	    fixedCommissionField = new DecimalField (2, false);
	    groupCheckBox       = new CheckBox ("Agrupar apuntes en el cierre de caja");
	    // Columns are registered first, so the key, list and required settings below name columns
	    // already in the map.
	    addFields (getFields ());
	    setupFields ();

	    getContentPanel ().add (buildPanel ());
	}

	private void addFields (FieldMap fields)  {
	    fields.put ("CODIGO", codeField);
	    fields.put ("NOMBRE", nameField);
	    fields.put ("CUENTA", accountField);
	    fields.put ("CTABANCO", bankAccountField);
	    fields.put ("CTACOMIS", commissionAccountField);
	    fields.put ("COMISPOR", commissionPercentField);
	    fields.put ("COMISFIX", fixedCommissionField);
	    fields.put ("AGRUPAR", groupCheckBox);
	}

	private void setupFields ()  {
	    setKeyColumns ("CODIGO");
	    setListColumns ("CODIGO,NOMBRE");
	    setRequired (nameField, "Nombre");
	    setDefault (commissionPercentField, Numbers.ZERO);
	    setDefault (fixedCommissionField, Numbers.ZERO);
	    // Without accounting, the account fields stay in the map but get no selector, and the card
	    // account is not required.
	    if (Session.isAccountingEnabled ()) {
		AccountSelector.bind (this, accountField, accountCodeField, "Cuenta de la tarjeta");
		AccountSelector.bind (this, bankAccountField, bankAccountCodeField, "Cuenta del banco");
		AccountSelector.bind (this, commissionAccountField, commissionAccountCodeField, "Cuenta de comisiones");
		setRequired (accountField, "Cuenta");
	    }
	}

	private JComponent buildPanel ()  {
	    FormPanel2 panel = new FormPanel2 ();
	    panel.addRow ("C\u00f3digo:", codeField);
	    panel.addRow ("Nombre:", nameField);
	    // Commission and grouping rows, like the account rows, appear only with accounting
	    // enabled; otherwise only code and name are shown.
	    if (Session.isAccountingEnabled ()) {
		panel.addPairRow ("Cuenta de la tarjeta:", accountField, accountCodeField);
		panel.addPairRow ("Cuenta del banco:", bankAccountField, bankAccountCodeField);
		panel.addPairRow ("Cuenta de comisiones:", commissionAccountField, commissionAccountCodeField);
		panel.addRowWithNote ("% comisi\u00f3n:", commissionPercentField, "por operaci\u00f3n");
		panel.addRowWithNote ("Comisi\u00f3n fija:", fixedCommissionField, " ''");
		panel.addGap (4);
		panel.addRow ("", groupCheckBox);
		// The focus list is set on the owning window: the grouping box when accounting is on, the
		// name field otherwise.
		owner.setFocusComponents (new JComponent[] {groupCheckBox});
	    } else {
		owner.setFocusComponents (new JComponent[] {nameField});
	    }
	    panel.setIcon (AppIcons.BANK_CARDS);
	    return panel;
	}
    }
