/*
 * Collects contract, customer and delivery note serial filters, plus an update date, a required
 * percentage and an update-or-undo choice. After a yes/no confirmation it starts a
 * ContractPriceUpdateTask with the panel's field map. The choice field yields a Boolean that sets
 * the wording of the confirmation and is also the OPERACION value that the task passes last.
 */
package app.sales;

import lib.util.XDate;

class ContractPricePanel extends BaseWindow2 {

    private NumberField contractCode;   // contract code combo field
    private NumberField clientCombo;    // customer combo field
    private TextField clientText;       // customer text
    private TextField serialField;      // delivery note serial field
    private TextField serialText;       // delivery note serial text
    private DateField dateField;        // date field
    private DecimalField percentField;  // percentage field
    private ChoiceField actionField;    // action choice field

    final ContractPriceWindow owner;

    ContractPricePanel(ContractPriceWindow owner) {
        super(owner);
        this.owner = owner;
        contractCode = new NumberField(8);
        clientCombo = new NumberField(owner.session.getCodeLength());
        clientText = new TextField(40);
        serialField = new TextField(2);
        serialText = new TextField(30);
        dateField = new DateField();
        percentField = new DecimalField(5, 2);
        actionField = new ChoiceField(false);

        // add action choice items
        actionField.clearItems();
        // Actualizar carries true and Deshacer false; accept casts the selected value to Boolean,
        // so the items must keep Boolean values.
        actionField.addItem("Actualizar", true);
        actionField.addItem("Deshacer", false);

        // bind controls
        bindFields();

        // add panel controls
        buildLayout();
    }

    /** Binds controls to fields. */
    private void bindFields() {
        FieldMap map = getFieldMap();
        map.put("CONTRATO", contractCode);
        map.put("CLIENTE", clientCombo);
        // Only the six keys put here reach the task, which reads all of them; the customer and
        // serial descriptions are not mapped in this panel.
        map.put("VENSERIE", serialField);
        map.put("FECHA", dateField);
        map.put("PORCENT", percentField);
        map.put("OPERACION", actionField);
        bindCodeLookup(contractCode, "CONTRATOS", "Contrato");
        BindingHelper.bindLookup(this, clientCombo, clientText, "CLIENTES", "Cliente");
        bindLookup(serialField, serialText, "VENSERIES", "Serie de albarán");
        setDefault(dateField, XDate.CURRENT);
        setRequired(percentField, "Incremento");
    }

    /** Builds panel layout. */
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        panel.addRow("Contrato:", contractCode);
        panel.addCodeRow("Cliente:", clientCombo, clientText);
        panel.addCodeRow("Serie de albarán:", serialField, serialText);
        panel.addGap(4);
        panel.addRow("Fecha de actualización:", dateField);
        panel.addUnitRow("Incremento:", percentField, "%");
        panel.addGap(4);
        panel.addRow("Acción:", actionField);
        getContentPane().add(panel);
    }

    /** Updates contracts prices. */
    @Override
    public void accept() {

        // show confirmation message before updating
        StringBuilder sb = new StringBuilder();
        sb.append("¿Desea ");
        // true gives 'realizar' and false 'deshacer'; the cast and unboxing require a non-null
        // Boolean selection.
        sb.append(((Boolean)actionField.getObject()).booleanValue() ? "realizar" : "deshacer");
        sb.append(" la actualización de los contratos?");
        // Only a yes answer starts the task; unlike the billing and parts panels, the window is
        // not hidden first.
        if (Dialogs.confirm(this, "Contratos - Actualización de precios", sb.toString(),
                "Sí", "No", Dialogs.QUESTION)) {

            // start price update
            new ContractPriceUpdateTask(owner, getFieldMap());
        }
    }
}
