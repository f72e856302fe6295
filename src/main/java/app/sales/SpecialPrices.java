/*
 * Master form of the price update window, browsing ARTICULOS by code and name with insert and
 * delete turned off. It loads the article's sale price, discount, costs, scale and margin flag
 * into holders that PriceList, DiscountList and PriceFallback read, joins FAMILIAS for the family
 * discount, and after each load sets total to gross plus fixed cost. buildView lays out the
 * article header and embeds the two tabs, so the dialog's priceList and discountList must be built
 * before it runs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.MutableValueHolder;

public class SpecialPrices extends BaseForm {

    TextField article = new TextField(15);
    private TextField articleName = new TextField(45);

    /**
     * Package-visible holders are read by the detail panels: price seeds new PriceList rows, scale
     * and margin drive applyPrice, and discount with familyDiscount feed PriceFallback.
     */
    MutableValueHolder price = new MutableValueHolder();

    MutableValueHolder discount = new MutableValueHolder();
    MutableValueHolder familyDiscount = new MutableValueHolder();
    private MutableValueHolder cost = new MutableValueHolder();
    private MutableValueHolder fixedCost = new MutableValueHolder();
    MutableValueHolder scale = new MutableValueHolder();
    MutableValueHolder margin = new MutableValueHolder();
    /**
     * Disabled in the constructor and not bound to any column; it only shows the cost computed
     * after each load.
     */
    DecimalField total = new DecimalField(6);
    final PriceUpdateDialog owner;

    protected SpecialPrices(PriceUpdateDialog owner, boolean init) {
        super(owner, "ARTICULOS", "Tarifas especiales por artículo");
        this.owner = owner;
        setInsertable(false);
        setDeletable(false);
        total.setEnabled(false);
        if (init) {
            init();
        }
    }

    protected void init() {
        // Holds FAMILIA from ARTICULOS and is the key for the FAMILIAS join, which fills
        // familyDiscount.
        final MutableValueHolder family = new MutableValueHolder();

        FieldMap map = getFields();

        map.bind("CODIGO", article);
        map.bind("NOMBRE", articleName);
        map.bind("PVENTA1", price);
        map.bind("DESCUENTO1", discount);
        map.bind("FAMILIA", family);
        map.bind("COSTEBRUTO", cost);
        map.bind("COSTEFIJO", fixedCost);
        map.bind("ESCALAV", scale);
        map.bind("MARGENV", margin);
        addColumns(map);

        setKeyColumns("CODIGO");
        setSearchFields("NOMBRE");
        setOrderColumns("CODIGO,NOMBRE");

        FieldMap fieldsFam = new FieldMap();
        fieldsFam.bind("CODIGO", family);
        fieldsFam.bind("DESCUENTO1", familyDiscount);
        addJoin("CODIGO", fieldsFam, "FAMILIAS");

        onRecordLoaded(() -> {
            BigDecimal costeBruto = (BigDecimal) cost.getObject();
            BigDecimal costeFijo = (BigDecimal) fixedCost.getObject();
            // Missing costs count as zero, so a gross cost of 10.50 with no fixed cost gives a
            // total of 10.50.
            if (costeBruto == null) {
                costeBruto = Numbers.ZERO;
            }
            if (costeFijo == null) {
                costeFijo = Numbers.ZERO;
            }
            total.setValue((Object) costeBruto.add(costeFijo));
        });
    }

    /**
     * Empty hook called after the base bindings; subclasses may bind further columns here.
     */
    protected void addColumns(FieldMap fields) {
    }

    final void buildView() {
        FormPanel panelTop = new FormPanel();
        panelTop.setBorder(new FormBorder());
        panelTop.addLabeledField("Artículo:", article);
        panelTop.addRow("  Nombre:", articleName, new JLabel(AppIcons.INFO));
        owner.registerComponents(new JComponent[]{articleName});

        TabbedPane tabsBottom = new TabbedPane();
        tabsBottom.addTab("Precios", owner.priceList.buildView());
        tabsBottom.addTab("Descuentos", owner.discountList.buildView());

        getContentArea().add(panelTop, BorderLayout.NORTH);
        getContentArea().add(tabsBottom, BorderLayout.CENTER);
    }
}
