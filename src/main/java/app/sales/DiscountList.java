/*
 * Builds the discounts tab of the price update window: a detail panel over TARIFASDTO, keyed by
 * ARTICULO and TARIFA and mastered by the dialog's SpecialPrices form. The constructor calls init,
 * which binds columns, the TARIFAS reference and the MONEDAS join in buildForm before buildGrid
 * creates the grid columns. SpecialPrices.buildView later asks buildView for the finished panel.
 * New rows take their first discount from PriceFallback.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

public class DiscountList extends BaseAccessPanel {

    private TextField tariff = new TextField(10);
    private TextField tariffName = new TextField(30);
    private TextField currency = new TextField(3);
    private TextField date = new DateField();
    private DecimalField dto1 = new DecimalField(4, 2, false);
    private DecimalField dto2 = new DecimalField(4, 2, false);
    private DecimalField dto3 = new DecimalField(4, 2, false);

    /**
     * DESCUENTO is bound to a DiscountGroup built over dto1, dto2 and dto3 rather than to a field
     * of its own.
     */
    private ObjectHolder discount = new DiscountGroup(dto1, dto2, dto3);
    final PriceUpdateDialog owner;

    protected DiscountList(PriceUpdateDialog owner) {
        super(owner, "TARIFASDTO", "Descuentos");
        this.owner = owner;
        init();
    }

    private void init() {
        buildForm();
        buildGrid();
    }

    private void addColumns(FieldMap map) {
        map.addColumn("ARTICULO");
        map.bind("TARIFA", tariff);
        map.bind("DESCUENTO", discount);
        map.bind("DTO1", dto1);
        map.bind("DTO2", dto2);
        map.bind("DTO3", dto3);
        map.bind("FECHA", date);
    }

    private void buildForm() {
        addColumns(getFields());

        // Receives the tariff's MONEDA from the TARIFAS reference and then serves as the join key
        // into MONEDAS, so both maps below share this one holder.
        final MutableValueHolder currencyCode = new MutableValueHolder();
        
        FieldMap fields = new FieldMap();
        fields.bind("CODIGO", tariff);
        fields.bind("NOMBRE", tariffName);
        fields.bind("MONEDA", currencyCode);
        addReference("CODIGO", fields, "TARIFAS", "Tarifa");

        setKeyColumns("ARTICULO,TARIFA");
        // owner.specialPrices must already exist here, which PriceUpdateDialog.init ensures by
        // creating it before this panel.
        setMaster(owner.specialPrices);

        FieldMap fCurrency = new FieldMap();
        fCurrency.bind("CODIGO", currencyCode);
        fCurrency.bind("SIMBOLO", this.currency);
        addJoin("CODIGO", fCurrency, "MONEDAS");

        // dto1 on a new row comes from PriceFallback, while dto2 and dto3 default to zero.
        setNewRecordValue(dto1, new PriceFallback(this));
        setDefaultValue(dto2, Numbers.ZERO);
        setDefaultValue(dto3, Numbers.ZERO);
    }

    private void buildGrid() {
        ColumnSet cs = createColumnSet(9);
        cs.addTextColumn("TARIFA", "Tarifa", 10, "ARTICULO,TARIFA");
        cs.addColumn(columnOf(tariffName), "Nombre", 20);
        cs.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
        cs.addDateColumn("FECHA", "Fecha");
    }

    final JComponent buildView() {

        FormPanel2 panelForm = new FormPanel2();
        panelForm.setBorder(new FormBorder());
        panelForm.addRow("Tarifa:", tariff, tariffName);
        panelForm.addRow("Descuentos:", dto1, dto2);
        panelForm.addField(dto3);
        panelForm.addText("%    Fecha:");
        panelForm.addField(date);
        panelForm.addIcon(AppIcons.INFO);
        owner.registerComponents(new JComponent[]{date});

        JPanel view = new JPanel(new BorderLayout());
        view.add(getGrid(), BorderLayout.CENTER);
        view.add(panelForm, BorderLayout.SOUTH);
        return view;
    }
}
