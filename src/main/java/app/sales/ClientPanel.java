/*
 * Main client panel over CLIENTES, with a detail binding on CLICUBAN. That binding loads the row
 * whose code is the client's default account (CUEBAN) into copy fields, which ClientBankPanel also
 * writes and saves. The constructor creates the session-dependent fields and wires the tax ID and
 * VAT listeners; init then binds tables and checks, either at once or when a subclass calls it.
 * Tab building later pulls in layouts from the owner's bank and admin centers panels, so those
 * must exist by then.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;

/** Client details.
* It uses the tables CLIENTES and CLICUBAN.
*/
public class ClientPanel extends ClientBasePanel
{
	protected CheckBox recargoEquivalence = new CheckBox(" Recargo de equivalencia");
	private DecimalField retentionPercent = new DecimalField(4, 2);
	protected NumberField vacation1StartDay = new NumberField(2);
	protected NumberField vacation1StartMonth = new NumberField(2);
	protected NumberField vacation1EndDay = new NumberField(2);
	protected NumberField vacation1EndMonth = new NumberField(2);
	protected NumberField vacation2StartDay = new NumberField(2);
	protected NumberField vacation2StartMonth = new NumberField(2);
	protected NumberField vacation2EndDay = new NumberField(2);
	protected NumberField vacation2EndMonth = new NumberField(2);
	/**
	 * Bound twice: to CUEBAN in CLIENTES and to CODIGO in the CLICUBAN detail. The saved default
	 * account therefore selects which bank row fills the copy fields.
	 */
	protected MutableValueHolder defaultBankAccount = new MutableValueHolder();
	protected TextField iban = new TextField(34, true);
	protected TextField bankEntity = new NumericField(4, true);
	protected TextField branch = new NumericField(4, true);
	protected TextField checkDigits = new NumericField(2);
	protected TextField account = new NumericField(10, true);
	protected TextField bic = new TextField(11, true);
	protected TextField mandateId = new TextField(11);
	protected TextField signDate = new DateField();
	protected TextField bankName = new TextField(40);
	protected TextField representativeCode;
	protected TextField representativeName;
	protected CheckBox assignCollections;
	protected TextField withholdingAccount,
		discountAccount, financeAccount;
	protected TextField withholdingAccountName,
		discountAccountName, financeAccountName;
	ChoiceField invoiceType;
	TextField facturaeBank;
	TextField facturaeBankName;
	final ClientForm3 owner;

	/** When {@code initiate} is set, the tables are bound at once;
	* otherwise a subclass calls {@link #init()} itself.
	*/
	protected ClientPanel(ClientForm3 parent, boolean initiate)
	{	super(parent, "CLIENTES", "CLIENTE", "Clientes");
		this.owner = parent;
		// Field sizes for the representative and Facturae bank codes come from the session's
		// client code length, so owner must be assigned first.
		this.representativeCode = new NumberField(owner.session.clientCodeLength());
		this.representativeName = new TextField(34);
		this.assignCollections = new CheckBox("Asignar cobros al representante");
		this.withholdingAccount = new AccountField(owner.session);
		this.withholdingAccountName = new TextField(40);
		this.discountAccount = new AccountField(owner.session);
		this.discountAccountName = new TextField(40);
		this.financeAccount = new AccountField(owner.session);
		this.financeAccountName = new TextField(40);
		this.invoiceType = new ChoiceField(false);
		this.facturaeBank = new NumberField(owner.session.clientCodeLength());
		this.facturaeBankName = new TextField(40);
		// When a tax ID change is accepted and hasCompanyTaxId holds, the invoice type becomes F
		// for a natural person and J otherwise. The listener always returns true.
		this.taxId.onChange((Boolean checked) ->
		{	if (checked && hasCompanyTaxId())
				invoiceType .setObject
				(	!TaxIdChecker.isNaturalPerson(this.taxId.getString()) ? "J" : "F"
				);
			return true;
		});
		// Recargo de equivalencia is editable only while VAT is included, and unchecking VAT also
		// unchecks it.
		this.vatIncluded.addItemListener((ev) ->
		{	boolean vatled = vatIncluded.isSelected();
			setFieldEnabled(recargoEquivalence, vatled);
			if (!vatled) recargoEquivalence.setSelected(false);
		});
		// Existing choices are cleared so the list holds just J and F.
		this.invoiceType.clearChoices();
		this.invoiceType.addChoice("Persona jurídica",	"J");
		this.invoiceType.addChoice("Persona física",	"F");
		// Called last because binding uses every field created above.
		if (initiate) init();
	}

	/** Binds the client tables and their fields. */
	@Override
	protected void init()
	{	super.init();
		setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF",	"CLIENTES");
		/** main table */
		FieldMap dr = new FieldMap();
		mapFields(dr);
		// CODIGO is the main table's key; mapFields is protected, so a subclass can bind further
		// columns.
		setMainTable("CODIGO",		dr, "CLIENTES");
		BindingHelper.bindLookup(this, representativeCode, representativeName, "REPRESENTANTES", "Representante");

		// The three ledger accounts are bound only with accounting enabled, matching the Cuentas
		// tab that buildSecondaryTabs adds under the same test.
		if (Session.accountingEnabled())
		{	AccountSelector.bindAccount(this, withholdingAccount, withholdingAccountName, "Cuenta de retención fiscal");
			AccountSelector.bindAccount(this, discountAccount, discountAccountName, "Cuenta de descuento por pronto pago");
			AccountSelector.bindAccount(this, financeAccount, financeAccountName, "Cuenta de gastos financieros");
		}
		/** derived table */
		FieldMap dr0 = new FieldMap();
		// The detail row is found by the client code and the default account code, so it follows
		// whatever CUEBAN holds.
		dr0.add("CLIENTE",	this.code);
		dr0.add("CODIGO",		this.defaultBankAccount);
		dr0.add("IBAN",		this.iban);
		dr0.add("ENTIDAD",	this.bankEntity);
		dr0.add("SUCURSAL",	this.branch);
		dr0.add("DCONTROL",	this.checkDigits);
		dr0.add("CUENTA",		this.account);
		dr0.add("BIC",		this.bic);
		dr0.add("IDMANDATO",	this.mandateId);
		dr0.add("FECHAFIRMA",	this.signDate);
		dr0.add("NOMBRE",		this.bankName);
		addDetailTable("CLIENTE,CODIGO", dr0, "CLICUBAN");
		BindingHelper.bindLookup(this, facturaeBank, facturaeBankName, "BANCOS", "Banco Facturae");

		// After binding, the four CCC parts are disabled here, since ClientBankPanel maintains
		// them. Recargo also starts disabled until the VAT listener enables it.
		completeBinding();
		setFieldEnabled(bankEntity, false);
		setFieldEnabled(branch, false);
		setFieldEnabled(checkDigits, false);
		setFieldEnabled(account, false);
		setFieldEnabled(recargoEquivalence, false);
		// Each vacation period gets its own VacationRange check over its day and month fields; the
		// callback moves focus to that period's start day.
		addCheck(new VacationRange
		(	vacation1StartDay, vacation1StartMonth, vacation1EndDay, vacation1EndMonth,
				() -> { FormUtils.focus(vacation1StartDay); }
		));
		addCheck(new VacationRange
		(	vacation2StartDay, vacation2StartMonth, vacation2EndDay, vacation2EndMonth,
				() -> FormUtils.focus(vacation2StartDay)
		));
	}

	/**
	 * type, code, vatIncluded, currency, paymentMethod, fixedDay1, fixedDay2 and paymentsPending
	 * are inherited fields.
	 */
	protected void mapFields(FieldMap dr)
	{	dr.add("TIPO",		type);
		dr.add("CODIGO",		code);
		dr.add("IVA",			vatIncluded);
		dr.add("REQUIV",		recargoEquivalence);
		dr.add("PORRET",		retentionPercent);
		dr.add("MONEDA",		currency);
		dr.add("FORMAPAGO",	paymentMethod);
		dr.add("DFPAGO1",		fixedDay1);
		dr.add("DFPAGO2",		fixedDay2);
		dr.add("PAGOSPDT",	paymentsPending);
		dr.add("VACINID1",	vacation1StartDay);
		dr.add("VACINIM1",	vacation1StartMonth);
		dr.add("VACFIND1",	vacation1EndDay);
		dr.add("VACFINM1",	vacation1EndMonth);
		dr.add("VACINID2",	vacation2StartDay);
		dr.add("VACINIM2",	vacation2StartMonth);
		dr.add("VACFIND2",	vacation2EndDay);
		dr.add("VACFINM2",	vacation2EndMonth);
		dr.add("CUEBAN",		defaultBankAccount);
		dr.add("REPRESENTANTE", representativeCode);
		dr.add("REPASIGCOBROS", assignCollections);
		dr.add("CURETFIS",	withholdingAccount);
		dr.add("CUDPPAGO",	discountAccount);
		dr.add("CUGASFIN",	financeAccount);
		dr.add("FACETIPO",	invoiceType);
		dr.add("FACEBANCO",	facturaeBank);
	}

	/** Build the economic data panel: payment terms, vacation periods
	* and the default bank account.
	*/
	protected JComponent buildEconomicPanel(boolean with_collections)
	{	FormPanel panel2 = new FormPanel();
		panel2 .setBorder(new FormBorder());
		panel2 .addLabeledFields("Moneda:", currency, currencyName);
		panel2 .addLabeledFields("Forma de pago:", paymentMethod, paymentMethodName);
		panel2 .addLabeledFields("Días fijos de pago:", fixedDay1, fixedDay2);
		if (with_collections)
		{	panel2 .addLabel("  Pagos pdtes:");
			panel2 .addField(paymentsPending);
			panel2 .addRow("", assignCollections);
			panel2 .addLabeledFields("Representante:", representativeCode, representativeName);
		}
		FormPanel panel3 = new FormPanel();
		panel3 .setBorder(new FormBorder());
		panel3 .addRow("Periodo vacacional  1.  Inicio:", vacation1StartDay);
		panel3 .addField(vacation1StartMonth);
		panel3 .addLabel("Fin:");
		panel3 .addField(vacation1EndDay);
		panel3 .addField(vacation1EndMonth);
		panel3 .addLabel("(día y mes)");
		panel3 .addRow("''        2.  Inicio:", vacation2StartDay);
		panel3 .addField(vacation2StartMonth);
		panel3 .addLabel("Fin:");
		panel3 .addField(vacation2EndDay);
		panel3 .addField(vacation2EndMonth);
		panel3 .addLabel("    ''    ");
		if (with_collections)
		{	panel3 .addField(AppIcons.FILLER);
			owner.markLastFields(vacation2EndMonth);
		}

		// Shows the default account copy fields filled from the CLICUBAN detail row.
		FormPanel panel4 = new FormPanel();
		panel4 .setBorder(new FormBorder("Cuenta bancaria por defecto:"));
		panel4 .addRow("CCC - Entidad:", bankEntity);
		panel4 .addLabel("Sucursal:");
		panel4 .addField(branch);
		panel4 .addLabel("DC:");
		panel4 .addField(checkDigits);
		panel4 .addLabel("Cuenta:");
		panel4 .addField(account);
		panel4 .addRow("IBAN:", iban);
		panel4 .addRow("  BIC:", bic);
		panel4 .addRow("ID mandato:", mandateId);
		panel4 .addLabeledField(" Fecha firma:", signDate);
		panel4 .addRow("Banco:", bankName);

		/** Create the split-panes. */
		SplitPanel sp1 = new SplitPanel(true);
		sp1.add(buildTaxPanel());
		sp1.add(panel2);
		sp1.add(panel3);
		sp1.add(panel4, 1);
		return sp1;
	}

	private FormPanel buildTaxPanel()
	{	FormPanel panel = new FormPanel();
		panel .setBorder(new FormBorder());
		panel .addComponent(vatIncluded);
		panel .addText("    ");
		panel .addComponent(recargoEquivalence);
		panel .addLabeledFieldWithUnit("    Retención fiscal:", retentionPercent, "%");
		return panel;
	}

	protected FormPanel buildWithholdingPanel()
	{	FormPanel panel = new FormPanel();
		panel .setBorder(new FormBorder());
		panel .addRowLabel("Retención fiscal:");
		panel .addComponent(withholdingAccount);
		panel .addField(withholdingAccountName);
		panel .newLine();
		panel .addRowLabel("Descuento pronto pago:");
		panel .addComponent(discountAccount);
		panel .addField(discountAccountName);
		panel .newLine();
		panel .addRowLabel("Gastos financieros:");
		panel .addComponent(financeAccount);
		panel .addField(financeAccountName);
		panel .newLine();
		return panel;
	}

	/** Build the secondary tabs or panel.
	*/
	protected JComponent buildSecondaryTabs()
	{	TabbedPane tabs = new TabbedPane();
		// Embeds the layout built by the owner's bank panel, so that panel must be created before
		// the tabs are built.
		tabs.addTab("Bancos",			owner.bankPanel.buildPanel());
		tabs.addTab("Clasificación",	owner.buildClassificationPanel());
		if (Session.accountingEnabled())
			tabs.addTab("Cuentas",	buildWithholdingPanel());
		tabs.addTab("Documentos",		buildDocumentsPanel());
		return tabs;
	}

	/* Tabs
	*/
	@Override
	protected void buildTabs()
	{	FormUtils.linkFocus(dependentField, vatIncluded);
		tabs.addTab("General",			buildGeneralPanel());
		tabs.addTab("Económicos",		buildEconomicPanel(true));
		tabs.addTab("Otros",			buildSecondaryTabs());
		// Subclasses can insert tabs here, between Otros and Observaciones; the default adds the
		// Facturae tab.
		addExtraTabs(tabs);
		tabs.addTab("Observaciones",	notes);
		JPanel panel = new JPanel(new BorderLayout());
		panel .add(buildHeader(), BorderLayout.NORTH);
		panel .add(tabs, BorderLayout.CENTER);
		getContentPanel().add(panel);
	}

	protected void addExtraTabs(TabbedPane tabs)
	{	tabs.addTab("Facturae",	owner.adminCentersPanel.buildPanel());
	}

}
