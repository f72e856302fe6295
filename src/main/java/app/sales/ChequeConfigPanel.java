/*
 * Builds a single-record dialog that edits four columns of the PARCYP record keyed by CODIGO: two
 * account numbers and two concept numbers. The constructor creates each input and its companion
 * description field. Then bindFields maps the inputs to columns and attaches lookups and
 * selectors, and buildLayout puts each input with its description on one labelled row. Account
 * inputs take their width from the owner window's code value, which ChequeConfigWindow sets from
 * the session's account length.
 */
package app.sales;

/**
 * Configuration dialog for cheques and promissory notes.
 *
 * It maintains the supplier and lender accounts and the accounting concepts
 * for cheques and promissory notes.
 */
class ChequeConfigPanel extends BaseConfigDialog {

  private TextField proveedorAccount;
  private TextField proveedorAccountDesc;
  private TextField acreedorAccount;
  private TextField acreedorAccountDesc;
  private TextField chequeConcept;
  private TextField chequeConceptDesc;
  private TextField promissoryConcept;
  private TextField promissoryConceptDesc;
  
  final ChequeConfigWindow owner;
  
  /**
   * owner.code must already hold the account length here, since both account inputs are sized from
   * it.
   */
  ChequeConfigPanel(ChequeConfigWindow owner) {
    super(owner, "PARCYP", "Configuración de cheques y pagarés");
    this.owner = owner;

    // create fields
    proveedorAccount = new NumericField(owner.code);
    proveedorAccountDesc  = new TextField(40);
    acreedorAccount = new NumericField(owner.code);
    acreedorAccountDesc = new TextField(40);
    chequeConcept   = new NumberField(3);
    chequeConceptDesc  = new TextField(15);
    promissoryConcept   = new NumberField(3);
    promissoryConceptDesc   = new TextField(15);

    // initialise the layout
    setSingleRecord(true);
    // The fields are created above before these calls, because bindFields hands the field
    // references to the field map and lookups, and buildLayout places those same references.
    bindFields();
    buildLayout();
  }
  
  private void bindFields() {
    // get the fieldmap 
    FieldMap fieldMap = getFieldMap();

    // bind the fields to the fieldmap
    fieldMap.addKeyColumn("CODIGO");
    // Only the four inputs are bound to columns; the description fields are only paired with them
    // through setLookup.
    fieldMap.bind("TCUEPRO", proveedorAccount);
    fieldMap.bind("TCUEACR", acreedorAccount);
    fieldMap.bind("PCONCHE", chequeConcept);
    fieldMap.bind("PCONPAG", promissoryConcept);

    // set key column
    setKeyColumns("CODIGO");

    String desc;

    // set account selectors
    desc = "efectos a pagar a proveedor";
    // Account lookups use the CUENTAS table with the text prefixed by "cuenta ", while the
    // AccountDialog gets the bare desc and owner.code.
    setLookup(proveedorAccount, proveedorAccountDesc, 
"CUENTAS", "cuenta " + desc);
    setSelectorDialog(proveedorAccount, new AccountDialog(proveedorAccount, owner.code, desc));

    desc = "efectos a pagar a acreedor";
    setLookup(acreedorAccount, acreedorAccountDesc, 
"CUENTAS", "cuenta " + desc);
    setSelectorDialog(acreedorAccount, new AccountDialog(acreedorAccount, owner.code, desc));
    
    // set concept selectors
    desc = "concepto de cheque";
    // Concepts are looked up in CONCONT and use the plain setSelector, with the same desc text for
    // both calls.
    setLookup(chequeConcept, chequeConceptDesc, "CONCONT", desc);
    setSelector(chequeConcept, desc);

    desc = "concepto de pagaré";
    setLookup(promissoryConcept, promissoryConceptDesc, "CONCONT", desc);
    setSelector(promissoryConcept, desc);
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    
    panel.addRow("Cuenta de efectos a pagar a proveedor:", proveedorAccount, proveedorAccountDesc);
    panel.addRow("Cuenta de efectos a pagar a acreedor:", acreedorAccount, acreedorAccountDesc);
    panel.addRow("Concepto de cheque:", chequeConcept, chequeConceptDesc);
    panel.addRow("Concepto de pagaré:", promissoryConcept, promissoryConceptDesc);
    
    getContentPanel().add(panel);
  }
}
