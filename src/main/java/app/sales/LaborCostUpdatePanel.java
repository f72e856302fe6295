package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;

/**
 * Two-step panel: pick an operator and a date range on tab 0, then edit costs on tab 1.
 */
class LaborCostUpdatePanel extends BaseWindow2 {

    TextField laborCodeCombo;           // labor code combo field
    private TextField nameText;         // labor name text
    private TextField costField;        // labor actual cost field
    TextField startDateField;           // start date field
    TextField endDateField;             // end date field
    private TabbedPane tabbedPane;      // tabs control
    BrowsePanel updateTable;            // update table panel
    private LaborCostUpdate updateDialog;    // cost update dialog

    final LaborCostUpdateWindow owner;

    LaborCostUpdatePanel(LaborCostUpdateWindow owner) {
        super(owner);
        this.owner = owner;
        laborCodeCombo = new NumberField(owner.session.getCodeLength());
        nameText = new TextField(40);
        costField = new DecimalField(7, 2);
        startDateField = new DateField();
        endDateField = new DateField();
        tabbedPane = new TabbedPane();

        // panel properties
        setResizable(true);
        setBackEnabled(true);

        // bind controls
        bindFields();

        // add panel controls
        buildLayout();
    }

    /** Binds controls to fields. */
    private void bindFields() {

        // bind controls
        FieldMap map = getFieldMap();
        map.put("OPERARIO", laborCodeCombo);
        map.put("FECHAINI", startDateField);
        map.put("FECHAFIN", endDateField);
        // Both lookups share this constant TIPO with the operator code.
        ConstantValueHolder typeValue = new ConstantValueHolder("O");
        FieldMap lookupMap = new FieldMap();
        lookupMap.put("CODIGO", laborCodeCombo);
        lookupMap.put("TIPO", typeValue);
        lookupMap.put("COSTEHORA", costField);
        // The operator lookup also fills the current hourly cost shown beside the name.
        addLookup("CODIGO", lookupMap, "OPERARIOS", "Operario");
        lookupMap = new FieldMap();
        lookupMap.put("TIPO", typeValue);
        lookupMap.put("CODIGO", laborCodeCombo);
        lookupMap.put("NOMBREF", nameText);
        // The contact name is looked up by TIPO plus CODIGO.
        addSecondaryLookup("TIPO,CODIGO", lookupMap, "CONTACTOS");
        linkLookup("CODIGO", lookupMap, "OPERARIOS");
        setRequired(laborCodeCombo, "Operario");

        // create update table
        updateTable = owner.buildLaborTable();
    }

    /** Builds panel layout. */
    private void buildLayout() {

        // create upper panel
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addField("Operario:", laborCodeCombo);
        panel.addComponent(nameText);
        panel.addField(" Coste actual:", costField);

        // create select panel
        FormUtils.setNextFocus(laborCodeCombo, new JComponent[] { startDateField });
        FormPanel2 detailPanel = new FormPanel2();
        detailPanel.setBorder(new FormBorder());
        detailPanel.addRow("Fecha inicio:", startDateField);
        detailPanel.addRow("Fin:", endDateField);
        tabbedPane.addTab("Selección", detailPanel);

        // create update panel
        tabbedPane.addTab("Actualizacion", updateTable);
        // Tab clicks are disabled, so tabs change only through accept and confirmBack, which also
        // lock and unlock the operator field.
        tabbedPane.setEnabled(false);

        // add panels to main panel
        getContentPane().add(panel, BorderLayout.NORTH);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    /** Runs data updating. */
    @Override
    public void accept() {

        // check selected pane
        if (tabbedPane.getSelectedIndex() == 0) {

            // set controls state
            laborCodeCombo.setEnabled(false);
            tabbedPane.setSelectedIndex(1);

            // initialize key map
            FieldMap srcMap = new FieldMap("OPERARIO");
            FieldMap keyMap = owner.buildKeyRecord();
            FieldMap startKeyMap = null;
            FieldMap endKeyMap = null;

            // set selected labor code
            srcMap.put("OPERARIO", laborCodeCombo.getObject());

            // set filtering
            assert(keyMap.getKey(1).equals("FECHA"));
            // An empty start date leaves the table with no lower bound. An empty end date leaves
            // it with no upper bound.
            if (startDateField.getObject() != null) {
                startKeyMap = new FieldMap(keyMap);
                startKeyMap.put("FECHA", startDateField.getObject());
            }
            if (endDateField.getObject() != null) {
                endKeyMap = new FieldMap(keyMap);
                endKeyMap.put("FECHA", endDateField.getObject());
                // With keys ordered FECHA then ANYO, the largest ANYO places the end key after
                // every row of the end date, so that day is included.
                endKeyMap.put("ANYO", Integer.MAX_VALUE);
            }
            updateTable.setAnchorRow(startKeyMap);
            updateTable.setEndRow(endKeyMap);

            // go to specified record
            updateTable.goToRow(srcMap);

            // focus table
            updateTable.focusCurrent();
        }
    }

    /** Returns whether can move back to the previous tab. */
    @Override
    public boolean confirmBack() {

        // confirm
        if (tabbedPane.getSelectedIndex() == 1) {

            // set controls state
            laborCodeCombo.setEnabled(true);
            FormUtils.focus(laborCodeCombo);
            tabbedPane.setSelectedIndex(0);
            return false;
        }
        return true;
    }

    /** Shows cost changes confirmation dialog. */
    @Override
    public void showPreview() {

        // check selected pane
        if (tabbedPane.getSelectedIndex() != 1) {
            return;
        }

        // create dialog on first use
        if (updateDialog == null) {
            updateDialog = new LaborCostUpdate(this);
        }

        // set dialog values
        Object newPrice = costField.getObject();
        updateDialog.cost.setObject(newPrice);
        // Marking the current cost as initial lets the dialog tell whether the user changed it.
        updateDialog.setInitialValue(updateDialog.cost, newPrice);
        updateDialog.showDialog();
    }
}
