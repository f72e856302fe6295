package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * Tariff rows for one article by supplier; each row is keyed by ARTICULO and PROVEEDOR, with a net
 * price worked out from the price and three discounts.
 */
class SupplierTariffForm extends BaseAccessPanel {

    final SupplierRefForm parent;
    private TextField supplierCode, supplierName, reference, date, currencySymbol;
    private DecimalField price, netPrice, minUnits;
    private DecimalField discount1, discount2, discount3;
    private MutableValueHolder currency, previousArticle;
    private ObjectHolder discountGroup;
    private CheckBox netLabel;

    SupplierTariffForm(SupplierRefForm parent) {
        super(parent, "TARIFASPRO", null);
        this.parent = parent;

        supplierCode = new NumberField(parent.config.getLength());
        supplierName = new TextField(40);
        reference = new TextField(15);
        date = new DateField();
        currency = new MutableValueHolder();
        currencySymbol = new TextField(3);
        price = new DecimalField(6, false);
        netPrice = new DecimalField(8, 2, false);
        minUnits = new ScaledNumberField(6, parent.config, false);
        discount1 = new DecimalField(4, 2, false);
        discount2 = new DecimalField(4, 2, false);
        discount3 = new DecimalField(4, 2, false);
        discountGroup = new DiscountGroup(discount1, discount2, discount3);
        netLabel = new CheckBox("Neto:");
        previousArticle = new MutableValueHolder();
        // The net price is only computed, never typed, so the field stays disabled.
        netPrice.setEnabled(false);

        FieldMap f = getFields();
        f.add("ARTICULO");
        f.put("PROVEEDOR", supplierCode);
        f.put("PRECIO", price);
        f.put("DESCUENTO", discountGroup);
        f.put("DTO1", discount1);
        f.put("DTO2", discount2);
        f.put("DTO3", discount3);
        f.put("FECHA", date);
        f.put("NETO", netLabel);
        f.put("REFERENCIA", reference);
        f.put("COMPEDMINIMO", minUnits);
        setKeyFields("ARTICULO,PROVEEDOR");
        setSource(parent.listPanel);
        setEditable(false);
        setDefault(price, Numbers.ZERO);
        setDefault(discount1, Numbers.ZERO);
        setDefault(discount2, Numbers.ZERO);
        setDefault(discount3, Numbers.ZERO);
        // previousArticle holds the last supplier seen, despite its name, and starts empty so the
        // first supplier entered triggers a reset.
        setInitialValue((ObjectHolder) previousArticle, (Object) null);
        setInitialValue(netLabel, true);
        // What the links and the net price showed goes with the record, so an article without a
        // tariff shows an empty panel.
        setInitialValue(supplierName, null);
        setInitialValue(currency, null);
        setInitialValue(currencySymbol, null);
        setInitialValue(netPrice, null);

        // enlazar con la información del proveedor
        ConstantValueHolder providerType = new ConstantValueHolder("P");
        FieldMap keyFields = new FieldMap();
        keyFields.put("CODIGO", supplierCode);
        keyFields.put("TIPO", providerType);
        // The link also fills the supplier currency, which the MONEDAS link below uses to find its
        // symbol.
        keyFields.put("MONEDA", currency);
        addLink("CODIGO", keyFields, "PROVEEDORES", "Proveedor");
        keyFields = new FieldMap();
        keyFields.put("TIPO", providerType);
        keyFields.put("CODIGO", supplierCode);
        keyFields.put("NOMBREF", supplierName);
        addLink("TIPO,CODIGO", keyFields, "CONTACTOS");
        addDetailLink("CODIGO", keyFields, "PROVEEDORES");

        // obtener el símbolo de la moneda
        keyFields = new FieldMap();
        keyFields.put("CODIGO", currency);
        keyFields.put("SIMBOLO", currencySymbol);
        addLink("CODIGO", keyFields, "MONEDAS");

        // definir los triggers para calcular el precio neto
        ThrowingRunnable refresh = this::updateNetPrice;
        // The net price is recomputed on load and whenever the price or any discount changes.
        setLoadAction(refresh);
        setRefreshAction(price, refresh);
        setRefreshAction(discount1, refresh);
        setRefreshAction(discount2, refresh);
        setRefreshAction(discount3, refresh);

        buildGrid();
        // al cambiar de proveedor, reiniciar el precio y los descuentos
        supplierCode.setFocusHandler( enter -> {
            // Only a real change of supplier while editing resets the price to the article cost
            // and zeroes the discounts; coming back to the same supplier keeps what was entered.
            if (enter && isEditing() && !ObjectEquality.isEqual(supplierCode.getObject(), previousArticle.getObject())) {
                previousArticle.setObject(supplierCode.getObject());
                price.setObject(parent.listPanel.costPrice.getObject());
                discount1.setObject((Object) Numbers.ZERO);
                discount2.setObject((Object) Numbers.ZERO);
                discount3.setObject((Object) Numbers.ZERO);
                updateNetPrice();
            }
            return true;
        });
    }

    private void updateNetPrice() {
        BigDecimal costPrice = price.getValue();
        // The discount group combines the three discounts into one value; the net price is the
        // price with that discount applied.
        BigDecimal discount = (BigDecimal) discountGroup.getObject();
        netPrice.setObject(ArticlePricing.applyDiscount(costPrice, discount));
    }

    private void buildGrid() {
        // definir la tabla
        ColumnSet col = createColumnSet(7);
        col.addColumn("PROVEEDOR", "", parent.config.getLength(), "ARTICULO,PROVEEDOR");
        col.addTextColumn(keyOf(supplierName), "Proveedor", 15);
        col.addNumberColumn("PRECIO", "Precio", 6);
        col.addLabelColumn(keyOf(currencySymbol), "", 3);
        col.addDecimalColumn("DESCUENTO", "% Dto", 4, 2);
        col.addComputed("N", f -> f.read("NETO"));
        col.addSimpleColumn("FECHA", "Fecha");
        col.addLabelColumn("REFERENCIA", "Referencia", 15);
        // Flags rows that have no minimum order quantity.
        col.addComputed("m", f -> !f.hasValue("COMPEDMINIMO"));
    }

    final JComponent buildPanel() {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addLabelledFirst("Proveedor:", supplierCode);
        form.addField(supplierName);
        form.addLabel("  Fecha:");
        form.addField(date);
        form.setColumns(2);
        form.addLabelledFirst("Precio:", price);
        form.addField(currencySymbol);
        form.addLabel("  Descuentos:");
        form.addField(discount1);
        form.addField(discount2);
        form.addField(discount3);
        form.addLabel("%  ");
        form.addField(netLabel);
        form.addField(netPrice);
        form.setColumns(2);
        form.addLabelledFirst("Referencia:", reference);
        form.addLabel("  Unidades pedido mínimo:");
        form.addField(minUnits);
        form.addField(AppIcons.ROW_END);
        parent.registerEditors(minUnits);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getGrid(), BorderLayout.CENTER);
        panel.add(form, BorderLayout.SOUTH);
        return panel;
    }
}
