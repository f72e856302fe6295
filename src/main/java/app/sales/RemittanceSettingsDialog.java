/*
 * Builds a single-record dialog that edits the remittance settings of the PARCYP record keyed by
 * CODIGO, using the same record name as the cheque dialog. The record holds six account columns
 * and twelve concept columns. The constructor creates each input with a companion description
 * field. bindFields maps the eighteen inputs to columns and attaches lookups and selectors.
 * buildLayout then groups them into bordered panels that are added to one split panel. All
 * accounts are sized from the owner's code value. Three of them are NumericField inputs with an
 * AccountDialog selector, and three are AccountField inputs set up through AccountSelector.setup.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Configuration dialog for remittance defaults.
 *
 * It maintains the accounts and accounting concepts used for remittances.
 */

class RemittanceSettingsDialog extends BaseConfigDialog {

  /**
   * Account inputs, each with a 40-column description field; they are bound to RCUEFIMP, RCUEFDES
   * and RCUDEFDES.
   */
  private TextField unpaidAccount;
  private TextField unpaidAccountDesc;
  private TextField discountedAccount;
  private TextField discountedAccountDesc;
  private TextField unpaidDebtAccount;
  private TextField unpaidDebtAccountDesc;

  /**
   * Concept inputs are 3-digit numbers, each with a 15-column description filled through a CONCONT
   * lookup.
   */
  private TextField effectsConcept;
  private TextField effectsConceptDesc;
  private TextField totalsConcept;
  private TextField totalsConceptDesc;
  private TextField paidEffectsConcept;
  private TextField paidEffectsConceptDesc;
  private TextField unpaidEffectsConcept;
  private TextField unpaidEffectsConceptDesc;
  private TextField claimedEffectsConcept;
  private TextField claimedEffectsConceptDesc;
  private TextField unpaidExpensesConcept;
  private TextField unpaidExpensesConceptDesc;
  private TextField claimedExpensesConcept;
  private TextField claimedExpensesConceptDesc;

  /**
   * The interest reversal account and its concept are bound to RCUENTARET and RCONRETINT and are
   * shown together in one panel.
   */
  private TextField interestReversalAccount;
  private TextField interestReversalAccountDesc;
  private TextField interestReversalConcept;
  private TextField interestReversalConceptDesc;

  /**
   * The commission and mail blocks each pair one account with an unpaid concept and a claimed
   * concept.
   */
  private TextField commissionsAccount;
  private TextField commissionsAccountDesc;
  private TextField unpaidCommissionsConcept;
  private TextField unpaidCommissionsConceptDesc;
  private TextField claimedCommissionsConcept;
  private TextField claimedCommissionsConceptDesc;
  private TextField mailAccount;
  private TextField mailAccountDesc;
  private TextField unpaidMailConcept;
  private TextField unpaidMailConceptDesc;
  private TextField claimedMailConcept;
  private TextField claimedMailConceptDesc;

  /**
   * The owner supplies code, the width used for all six account inputs and the AccountDialog
   * selectors.
   */
  final RemittanceSettings owner;

  /**
   * owner.code is read while the fields are created below, so it must be set before this
   * constructor is called.
   */
  RemittanceSettingsDialog(RemittanceSettings owner) {
    super(owner, "PARCYP", "Configuración de remesas");
    this.owner = owner;
    // create fields
    unpaidAccount = new NumericField(owner.code);
    unpaidAccountDesc  = new TextField(40);
    discountedAccount = new NumericField(owner.code);
    discountedAccountDesc = new TextField(40);
    unpaidDebtAccount = new NumericField(owner.code);
    unpaidDebtAccountDesc = new TextField(40);
    effectsConcept   = new NumberField(3);
    effectsConceptDesc  = new TextField(15);
    totalsConcept   = new NumberField(3);
    totalsConceptDesc   = new TextField(15);
    paidEffectsConcept   = new NumberField(3);
    paidEffectsConceptDesc   = new TextField(15);
    unpaidEffectsConcept   = new NumberField(3);
    unpaidEffectsConceptDesc   = new TextField(15);
    claimedEffectsConcept = new NumberField(3);
    claimedEffectsConceptDesc = new TextField(15);
    unpaidExpensesConcept   = new NumberField(3);
    unpaidExpensesConceptDesc   = new TextField(15);
    claimedExpensesConcept   = new NumberField(3);
    claimedExpensesConceptDesc   = new TextField(15);
    // From here on, the accounts are AccountField rather than NumericField, and bindFields
    // configures them with AccountSelector.setup instead of setLookup plus an AccountDialog.
    interestReversalAccount = new AccountField(owner.code);
    interestReversalAccountDesc = new TextField(40);
    interestReversalConcept = new NumberField(3);
    interestReversalConceptDesc = new TextField(15);
    commissionsAccount = new AccountField(owner.code);
    commissionsAccountDesc = new TextField(40);
    unpaidCommissionsConcept = new NumberField(3);
    unpaidCommissionsConceptDesc = new TextField(15);
    claimedCommissionsConcept = new NumberField(3);
    claimedCommissionsConceptDesc = new TextField(15);
    mailAccount = new AccountField(owner.code);
    mailAccountDesc = new TextField(40);
    unpaidMailConcept = new NumberField(3);
    unpaidMailConceptDesc = new TextField(15);
    claimedMailConcept = new NumberField(3);
    claimedMailConceptDesc = new TextField(15);
    // initialise the layout
    setSingleRecord(true);
    // The fields must exist before bindFields and buildLayout run. If they did not, those methods
    // would pass null references to the field map and the panels.
    bindFields();
    buildLayout();
  }

  /**
   * Binds the eighteen inputs to their PARCYP columns. CODIGO is registered both as a field-map
   * key column and through setKeyColumns. Each input then gets a lookup for its description and a
   * selector.
   */
  private void bindFields() {
    // get the fieldmap 
    FieldMap fieldMap = getFieldMap();

    // bind the fields to the fieldmap
    fieldMap.addKeyColumn("CODIGO");
    // Only inputs are bound. Description fields never reach the field map; they are passed only to
    // setLookup or AccountSelector.setup.
    fieldMap.bind("RCUEFIMP", unpaidAccount);
    fieldMap.bind("RCUEFDES", discountedAccount);
    fieldMap.bind("RCUDEFDES", unpaidDebtAccount);
    fieldMap.bind("RCONEFE", effectsConcept);
    fieldMap.bind("RCONTOT", totalsConcept);
    fieldMap.bind("RCONEFPAG", paidEffectsConcept);
    fieldMap.bind("RCONEFIMP", unpaidEffectsConcept);
    fieldMap.bind("RCONEFREC", claimedEffectsConcept);
    fieldMap.bind("RCONGASIMP", unpaidExpensesConcept);
    fieldMap.bind("RCONGASREC", claimedExpensesConcept);
    fieldMap.bind("RCUENTARET", interestReversalAccount);
    fieldMap.bind("RCONRETINT", interestReversalConcept);
    fieldMap.bind("RCUENTACOM", commissionsAccount);
    fieldMap.bind("RCONCOMIMP", unpaidCommissionsConcept);
    fieldMap.bind("RCONCOMREC", claimedCommissionsConcept);
    fieldMap.bind("RCUENTACOR", mailAccount);
    fieldMap.bind("RCONCORIMP", unpaidMailConcept);
    fieldMap.bind("RCONCORREC", claimedMailConcept);

    // set key column
    setKeyColumns("CODIGO");

    // desc is reassigned before each group of calls, so the lookup and the selector for one input
    // always receive the same text.
    String desc;

    // set account selectors
    desc = "Efectos impagados";
    // For NumericField accounts, the lookup reads CUENTAS and prefixes "Cuenta " to the text. The
    // AccountDialog receives the unprefixed desc plus owner.code for the account length.
    setLookup(unpaidAccount, unpaidAccountDesc, "CUENTAS",
              "Cuenta " + desc);
    setSelectorDialog(unpaidAccount, new AccountDialog(unpaidAccount, owner.code, desc));

    desc = "Efectos descontados";
    setLookup(discountedAccount, discountedAccountDesc, "CUENTAS",
              "Cuenta " + desc);
    setSelectorDialog(discountedAccount, new AccountDialog(discountedAccount, owner.code, desc));

    desc = "Deuda por efectos impagados";
    setLookup(unpaidDebtAccount, unpaidDebtAccountDesc, "CUENTAS",
              "Cuenta " + desc);
    setSelectorDialog(unpaidDebtAccount, new AccountDialog(unpaidDebtAccount, owner.code, desc));

    // set concept selectors
    desc = "Concepto de efectos";
    // Concept lookups read CONCONT with no prefix, and setSelector reuses the same desc as its
    // title.
    setLookup(effectsConcept, effectsConceptDesc, "CONCONT", desc);
    setSelector(effectsConcept, desc);

    desc = "Concepto de totales";
    setLookup(totalsConcept, totalsConceptDesc, "CONCONT", desc);
    setSelector(totalsConcept, desc);
    
    desc = "Concepto de efectos pagados";
    setLookup(paidEffectsConcept, paidEffectsConceptDesc, "CONCONT", desc);
    setSelector(paidEffectsConcept, desc);

    desc = "Concepto de efectos impagados";
    setLookup(unpaidEffectsConcept, unpaidEffectsConceptDesc, "CONCONT", desc);
    setSelector(unpaidEffectsConcept, desc);

    desc = "Concepto de efectos reclamados";
    setLookup(claimedEffectsConcept, claimedEffectsConceptDesc, "CONCONT", desc);
    setSelector(claimedEffectsConcept, desc);

    desc = "Concepto de gastos impagado";
    setLookup(unpaidExpensesConcept, unpaidExpensesConceptDesc, "CONCONT", desc);
    setSelector(unpaidExpensesConcept, desc);

    desc = "Concepto de gastos reclamado";
    setLookup(claimedExpensesConcept, claimedExpensesConceptDesc, "CONCONT", desc);
    setSelector(claimedExpensesConcept, desc);

    // A single AccountSelector.setup call, given this dialog, handles both the input and its
    // description. desc already begins with "Cuenta", so no prefix is added here.
    desc = "Cuenta de retrocesión de intereses";
    AccountSelector.setup(this, interestReversalAccount,
        interestReversalAccountDesc, desc);

    // Each AccountField account is followed by its concept or concepts, which use the same CONCONT
    // lookup and selector pattern as the earlier concepts.
    desc = "Concepto de retrocesión de intereses";
    setLookup(interestReversalConcept, interestReversalConceptDesc, "CONCONT", desc);
    setSelector(interestReversalConcept, desc);

    desc = "Cuenta Gastos Comisiones";
    AccountSelector.setup(this, commissionsAccount,
         commissionsAccountDesc, desc);

    desc = "Concepto de comisiones de impagado";
    setLookup(unpaidCommissionsConcept, unpaidCommissionsConceptDesc, "CONCONT", desc);
    setSelector(unpaidCommissionsConcept, desc); 
       
    desc = "Concepto de comisiones de reclamado";
    setLookup(claimedCommissionsConcept, claimedCommissionsConceptDesc, "CONCONT", desc);
    setSelector(claimedCommissionsConcept, desc); 
    

    // The mail account is configured the same way as the interest reversal and commission
    // accounts.
    desc = "Cuenta de gastos de correo";
    AccountSelector.setup(this, mailAccount, mailAccountDesc, desc);

    desc = "Concepto de correo impagado";
    setLookup(unpaidMailConcept, unpaidMailConceptDesc, "CONCONT", desc);
    setSelector(unpaidMailConcept, desc);
         
   desc = "Concepto de correo reclamado";
   setLookup(claimedMailConcept, claimedMailConceptDesc, "CONCONT", desc);
   setSelector(claimedMailConcept, desc); 
    
  }

  /**
   * Lays out five blocks and adds them to one split panel: the three NumericField accounts, the
   * effects and claims concepts side by side, interest reversal, commissions, and mail.
   */
  private void buildLayout() {
    
    // create account panels
    FormPanel2 unpaidPanel = new FormPanel2(FormPanel2.WIDE);
    // Every block gets its own FormBorder, so each group is framed separately. The account blocks
    // use FormPanel2.WIDE to fit the 40-column descriptions.
    unpaidPanel.setBorder(new FormBorder());
    unpaidPanel.addRow("Cuenta de efectos impagados:", unpaidAccount, unpaidAccountDesc);
    unpaidPanel.addRow("Efectos descontados:", discountedAccount, discountedAccountDesc);
    unpaidPanel.addRow("Deuda por efectos descontados:", unpaidDebtAccount, unpaidDebtAccountDesc);

    // create concept panels
    FormPanel2 effectsPanel = new FormPanel2();
    effectsPanel.setBorder(new FormBorder());
    effectsPanel.addRow("Concepto de efectos:", effectsConcept, effectsConceptDesc);
    effectsPanel.addRow("Concepto de totales:", totalsConcept, totalsConceptDesc);
    effectsPanel.addRow("Efectos pagados:", paidEffectsConcept, paidEffectsConceptDesc);
    

    // Unpaid and claimed effect and expense concepts form the right-hand column next to
    // effectsPanel.
    FormPanel2 claimsPanel = new FormPanel2();
    claimsPanel.setBorder(new FormBorder());
    claimsPanel.addRow("Efectos impagados:", unpaidEffectsConcept, unpaidEffectsConceptDesc);
    claimsPanel.addRow("Efectos reclamados:", claimedEffectsConcept, claimedEffectsConceptDesc);
    claimsPanel.addRow("Gastos impagado:", unpaidExpensesConcept, unpaidExpensesConceptDesc);
    claimsPanel.addRow("Gastos reclamado:", claimedExpensesConcept, claimedExpensesConceptDesc);

    // Under BorderLayout, effectsPanel in WEST keeps its preferred width, and claimsPanel in
    // CENTER takes whatever width is left.
    JPanel sideBySidePanel = new JPanel(new BorderLayout());
    sideBySidePanel.add(effectsPanel, BorderLayout.WEST);
    sideBySidePanel.add(claimsPanel, BorderLayout.CENTER);

    // create account panel
    FormPanel2 interestReversalPanel = new FormPanel2(FormPanel2.WIDE);
    interestReversalPanel.setBorder(new FormBorder());
    interestReversalPanel.addRow("Cuenta de retrocesión de intereses:",
        interestReversalAccount, interestReversalAccountDesc);
    interestReversalPanel.addRow("Concepto:", interestReversalConcept,
        interestReversalConceptDesc);
    
    // create account & concept panel for commissions
    FormPanel2 commissionsPanel = new FormPanel2(FormPanel2.WIDE);
    commissionsPanel.setBorder(new FormBorder());
    commissionsPanel.addRow("Cuenta de gastos de comisiones:",
         commissionsAccount, commissionsAccountDesc);
    // This row is built piece by piece instead of with addRow, so that the claimed concept and its
    // description follow the unpaid pair on the same row after the " Reclamado:" label.
    commissionsPanel.addRowStart("Concepto de impagado:",unpaidCommissionsConcept);
    commissionsPanel.addField(unpaidCommissionsConceptDesc);
    commissionsPanel.addLabel(" Reclamado:");
    commissionsPanel.addField(claimedCommissionsConcept);
    commissionsPanel.addField(claimedCommissionsConceptDesc);
    
    // create account & concept panel for mail
    FormPanel2 mailPanel = new FormPanel2(FormPanel2.WIDE);
    mailPanel.setBorder(new FormBorder());
    mailPanel.addRow("Cuenta de gastos de correo:",
        mailAccount, mailAccountDesc);
    // The mail row repeats the commissions pattern, with unpaid and claimed concepts sharing one
    // row.
    mailPanel.addRowStart("Concepto de impagado:",unpaidMailConcept);
    mailPanel.addField(unpaidMailConceptDesc);
    mailPanel.addLabel(" Reclamado:");
    mailPanel.addField(claimedMailConcept);
    mailPanel.addField(claimedMailConceptDesc);
    
    // combine everything into the top panel
    SplitPanel splitPanel = new SplitPanel(true);
    splitPanel.add(unpaidPanel);
    splitPanel.add(sideBySidePanel);
    splitPanel.add(interestReversalPanel);
    splitPanel.add(commissionsPanel);
    // The mail panel is the only block added with the extra argument 1; the other four use the
    // one-argument add.
    splitPanel.add(mailPanel, 1);

    // The split panel is the dialog's only child in the content panel, so all five blocks appear
    // inside it.
    getContentPanel().add(splitPanel);
  }

}
