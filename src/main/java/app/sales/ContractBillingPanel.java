/*
 * Collects the filters for billing contracts: contract, customer, an 'until' date, a delivery note
 * serial and a delivery note date. After the user confirms, it either starts a ContractBillingTask
 * or runs the ContratosFacturar pre-report, both with the same field map. The constructor creates
 * every control before bindFields and buildLayout, since both use them. The map filled in
 * bindFields is the one set of values handed to the task and to the report, keyed by column names
 * such as CONTRATO and FECHADOC.
 */
package app.sales;

import lib.util.XDate;

class ContractBillingPanel extends BaseWindow2 {

    private NumberField contractCode;   // contract code combo field
    private NumberField clientCombo;    // customer combo field
    private TextField clientText;       // customer text
    private DateField untilDateField;   // 'until' date field
    private DateField documentDateField;// delivery note's date field
    private TextField serialField;      // delivery note's serial field
    private TextField serialText;       // delivery note's serial text

    /**
     * Parent dialog whose session gives the customer code width; it is also passed on to the
     * billing task.
     */
    final ContractBillingWindow owner;

    ContractBillingPanel(ContractBillingWindow owner) {
        super(owner);
        this.owner = owner;
        contractCode = new NumberField(8);
        // Width follows the session's code length, so the owner's session must already be set when
        // this panel is built.
        clientCombo = new NumberField(owner.session.getCodeLength());
        clientText = new TextField(40);
        untilDateField = new DateField();
        documentDateField = new DateField();
        serialField = new TextField(2);
        serialText = new TextField(30);

        // bind controls
        bindFields();

        // add panel controls
        buildLayout();
    }

    /** Binds controls to fields. */
    private void bindFields() {
        // ContractBillingTask reads CONTRATO, CLIENTE, VENSERIE, FECHA and FECHADOC by these exact
        // keys, so a renamed key must change there too; C.NOMBRE and S.NOMBRE hold descriptions
        // that the task does not read.
        FieldMap map = getFieldMap();
        map.put("CONTRATO", contractCode);
        map.put("CLIENTE", clientCombo);
        map.put("C.NOMBRE", clientText);
        map.put("VENSERIE", serialField);
        map.put("S.NOMBRE", serialText);
        map.put("FECHA", untilDateField);
        map.put("FECHADOC", documentDateField);
        bindCodeLookup(contractCode, "CONTRATOS", "Contrato");
        BindingHelper.bindLookup(this, clientCombo, clientText, "CLIENTES", "Cliente");
        bindLookup(serialField, serialText,
            "VENSERIES", "Serie de albarán");
        // Both dates start at the current date, so billing can run without the user typing any
        // date.
        setDefault(untilDateField, XDate.CURRENT);
        setDefault(documentDateField, XDate.CURRENT);
    }

    /** Builds panel layout. */
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        panel.addRow("Contrato:", contractCode);
        panel.addCodeRow("Cliente:", clientCombo, clientText);
        panel.addRow("Hasta fecha:", untilDateField);
        panel.addCodeRow("Serie de albarán:", serialField, serialText);
        panel.addRow("Fecha de albarán:", documentDateField);
        getContentPane().add(panel);
    }

    /** Processes billing. */
    @Override
    public void accept() {

        // ask for billing confirmation
        String billingText = "Facturar";
        String reportText = "Informe previo";
        String cancelText = "Cancelar";
        // The chosen button label comes back as text and is matched by equality against the labels
        // above; cancel or any other result matches neither branch and nothing happens.
        String text = Dialogs.choose(this, "Contratos - Facturación", "Este proceso crea los " +
            "albaranes necesarios para facturar los contratos que cumplan las condiciones " +
            "indicadas.\n\nEs aconsejable realizar un informe previo para asegurarse de que " +
            "la selección es correcta.\n\nPara que sea posible deshacer este proceso será " +
            "necesario realizar antes una copia de seguridad, porque si no, se tendrán que " +
            "borrar manualmente los albaranes generados.", new String[] {
            billingText, reportText, cancelText }, Dialogs.WARNING);
        if (billingText.equals(text)) {

            // process billing
            hideWindow();
            // The window is hidden before the task is created with the panel's field map; the
            // reference to the new task is not kept.
            new ContractBillingTask(owner, getFieldMap());

        } else if (reportText.equals(text)) {

            // show pre-report
            getAppContext().runReport("ContratosFacturar", getFieldMap());
        }
    }
}
