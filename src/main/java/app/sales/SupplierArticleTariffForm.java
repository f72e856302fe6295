package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;

/**
 * Article view for supplier tariffs: it cannot insert or delete, and it shows the article's gross
 * cost, which the tariff panel uses as its starting price.
 */
class SupplierArticleTariffForm extends BaseForm {

    final SupplierRefForm parent;
    private TextField articleCode = new TextField(15);
    private TextField articleName = new TextField(45);
    MutableValueHolder costPrice = new MutableValueHolder();

    SupplierArticleTariffForm(SupplierRefForm parent) {
        super(parent, "ARTICULOS", "Tarifas de proveedores por artículo");
        this.parent = parent;
        setDeletable(false);
        setInsertable(false);
        FieldMap f = getFields();
        f.put("CODIGO", articleCode);
        f.put("NOMBRE", articleName);
        f.put("COSTEBRUTO", costPrice);
        setKeyFields("CODIGO");
        // The name is also kept in the original fields so that it is not reported as a change.
        getOriginalFields().putComponent("NOMBRE", articleName);
        setSearchFields("CODIGO,NOMBRE");
    }

    final void buildPanel() {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addLabelledFirst("Artículo:", articleCode);
        form.addLabelledFirst("  Nombre:", articleName);
        form.addField(AppIcons.ROW_END);
        parent.registerEditors(articleName);
        getContent().add(form, BorderLayout.NORTH);
        // The tariff editing panel is built by the parent and placed under the article header.
        JComponent content = parent.editPanel.buildPanel();
        getContent().add(content, BorderLayout.CENTER);
    }
}
