/*
 * Form for ARTICETIQ label records holding a warehouse, article, series and number, keyed by
 * CODIGO with setAutoCode enabled. Name lookups fill the warehouse and article names, and a
 * combined lookup on ARTSERIES fills article and series together. Warehouse, article and number
 * are required, while series is optional. The custom action opens the module's price-change label
 * dialog, which is created on first use.
 */
package app.sales;

import javax.swing.JComponent;

class LabelForm extends BaseForm {
    private TextField warehouseField = new NumberField(3);
    private TextField warehouseNameField = new TextField(40);
    private TextField articleField = new TextField(15);
    private TextField articleNameField = new TextField(45);
    private TextField serieField = new TextField(15);
    private TextField numberField = new NumberField(6, false);
    final LabelModule module;

    LabelForm(LabelModule parentModule) {
        super(parentModule, "ARTICETIQ", "Etiquetas de artículos");
        module = parentModule;
        setAutoCode(true);
        setNavigable(true);

        FieldMap fields = getRecord();
        // CODIGO is the key but has no control bound to it.
        fields.addField("CODIGO");
        fields.bindField("ALMACEN", warehouseField);
        fields.bindField("ARTICULO", articleField);
        fields.bindField("SERIE", serieField);
        fields.bindField("NUMERO", numberField);
        setKeyFields("CODIGO");

        addNameLookup("ALMACEN", warehouseNameField, "ALMACENES", "Almacén");
        addNameLookup("ARTICULO", articleNameField, "ARTICULOS", "Artículo");

        FieldMap linkFields = new FieldMap();
        linkFields.bindField("ARTICULO", articleField);
        linkFields.bindField("SERIE", serieField);
        // The series lookup uses article and series together as its key, and the map writes both
        // values back into their fields.
        addKeyLookup("ARTICULO,SERIE", linkFields, "ARTSERIES", "Serie");

        setLookupTable("SERIE", "ARTSERIES");
        setRequired(warehouseField, "Almacén");
        setRequired(articleField, "Artículo");
        setRequired(numberField, "Número");
    }

    final void createPanel() {
        FormPanel2 formPanel = new FormPanel2();
        formPanel.addLabeledPair("Almacén:", warehouseField, warehouseNameField);
        formPanel.newRowField("Artículo:", articleField);
        formPanel.addLabel("  Serie:");
        formPanel.addField(serieField);
        formPanel.newRowField("Nombre:", articleNameField);
        formPanel.newRowField("Número:", numberField);
        formPanel.addIcon(AppIcons.EXTRA_ACTION);
        // Only the number field is handed to the module's registerFields.
        module.registerFields(new JComponent[]{numberField});
        getContentPanel().add(formPanel);
    }

    @Override
    public void customAction() {
        // Built once and kept on the module, so later actions reopen the same dialog instance.
        if (module.labelDialog == null) {
            module.labelDialog = new PriceChangeLabelDialog(module);
        }

        module.labelDialog.open();
    }
}
