/*
 * Builds the prices tab of the price update window: a detail panel over TARIFASPRE keyed by
 * ARTICULO and TARIFA and mastered by SpecialPrices. When a row loads it may record the margin in
 * previousPrice; when the margin changes, applyPrice recomputes the price from the article's cost,
 * scale and margin flag held by SpecialPrices. The init flag and the protected build methods let a
 * subclass defer setup and add grid columns through configureGrid.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;

public class PriceList extends BaseAccessPanel {

    private TextField tariff = new TextField(10);
    private TextField tariffName = new TextField(30);
    private TextField currency = new TextField(3);
    private TextField date = new DateField();
    private DecimalField margin = new DecimalField(5, 2, false);
    protected DecimalField price = new DecimalField(6, false);
    /**
     * Margin last used to compute the price; applyPrice recomputes only when the current margin
     * differs from it.
     */
    private BigDecimal previousPrice;
    final PriceUpdateDialog owner;

    protected PriceList(PriceUpdateDialog owner, boolean init) {
        super(owner, "TARIFASPRE", "Precios");
        this.owner = owner;
        if (init) {
            init();
        }
    }

    protected void init() {
        buildForm();
        buildGrid();
    }

    protected void addColumns(FieldMap map) {
        map.addColumn("ARTICULO");
        map.bind("TARIFA", tariff);
        map.bind("MARGEN", margin);
        map.bind("PRECIO", price);
        map.bind("FECHA", date);
    }

    protected void buildForm() {
        addColumns(getFields());
        final MutableValueHolder currencyCode = new MutableValueHolder();

        FieldMap fields = new FieldMap();
        fields.bind("CODIGO", tariff);
        fields.bind("NOMBRE", tariffName);
        fields.bind("MONEDA", currencyCode);
        addReference("CODIGO", fields, "TARIFAS", "Tarifa");

        setKeyColumns("ARTICULO,TARIFA");
        setMaster(owner.specialPrices);

        FieldMap fCurrency = new FieldMap();
        fCurrency.bind("CODIGO", currencyCode);
        fCurrency.bind("SIMBOLO", this.currency);
        addJoin("CODIGO", fCurrency, "MONEDAS");
        // Runs after each record load; previousPrice is set only when getFields() equals
        // getSearchFields(), and currencyCode holds the MONEDA read through the TARIFAS reference.
        onRecordLoaded(() -> {
            if (getFields().equals(getSearchFields())) {
                previousPrice = margin.getDecimal();
            }
            Integer currencyValue = (Integer) currencyCode.getObject();
            // The margin is only editable for currency 1.
            setFieldEnabled(margin, currencyValue != null && currencyValue == 1);
        });
        // A new row's price starts from the article's PVENTA1 held by SpecialPrices.
        setNewRecordValue(price, owner.specialPrices.price);
        onFieldChange(margin, this::applyPrice);
    }

    private void buildGrid() {
        ColumnSet cs = createColumnSet(9);
        cs.addTextColumn("TARIFA", "Tarifa", 10, "ARTICULO,TARIFA");
        cs.addColumn(columnOf(tariffName), "Nombre", 20);
        cs.addDecimalColumn("MARGEN", "% M.", 5, 2);
        cs.addAmountColumn("PRECIO", "Precio", 6);
        // configureGrid runs before the date column is added, so subclass columns appear between
        // Precio and Fecha.
        configureGrid(cs);
        cs.addDateColumn("FECHA", "Fecha");
    }

    /**
     * Empty hook; subclasses override it to add grid columns.
     */
    protected void configureGrid(ColumnSet cs) {

    }

    /**
     * With addIcon the form also shows the info icon and registers the date field with the dialog;
     * buildView passes true.
     */
    protected FormPanel2 buildHeader(boolean addIcon) {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addRow("Tarifa:", tariff, tariffName);
        form.addRowWithUnit("Precio coste:", owner.specialPrices.total, owner.code);
        form.addLabeledField("  % Margen:", margin);
        form.addLabeledField(" Precio:", price);
        form.addField(currency);
        form.addLabeledField(" Fecha:", date);
        if (addIcon) {
            form.addIcon(AppIcons.INFO);
            owner.registerComponents(new JComponent[]{date});
        }
        return form;
    }

    final JComponent buildView() {
        JPanel view = new JPanel(new BorderLayout());
        view.add(getGrid(), BorderLayout.CENTER);
        view.add(buildHeader(true), BorderLayout.SOUTH);
        return view;
    }

    private void applyPrice() {
        Integer scale = (Integer) owner.specialPrices.scale.getObject();
        // Without a scale on the article no price is computed and the price field keeps its value.
        if (scale == null) {
            return;
        }

        boolean useMargin = (boolean) owner.specialPrices.margin.getObject();
        BigDecimal costePrecio = owner.specialPrices.total.getDecimal();
        BigDecimal margin = this.margin.getDecimal();
        BigDecimal precio = this.price.getDecimal();
        // Stops an unchanged margin from overwriting the current price: margin 20 after
        // previousPrice 20 does nothing, while 25 computes a new price and stores 25 as
        // previousPrice.
        if (!ObjectEquality.isEqual(margin, previousPrice)) {
            precio = ArticlePricing.computePrice(useMargin, scale, costePrecio, margin, precio);
            price.setValue(precio);
            previousPrice = margin;
        }
    }
}
