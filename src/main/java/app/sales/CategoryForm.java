/*
 * Edits categories with an auto-numbered code, a name, and normal and holiday sale and hourly
 * prices. The constructor binds the columns, gives each price a zero default and builds the panel
 * in a single pass.
 */
package app.sales;

import javax.swing.JComponent;

class CategoryForm extends BaseForm {
    private TextField code;
    private TextField name;
    private TextField salePrice;
    private TextField salePriceHoliday;
    private TextField hourPrice;
    private TextField hourPriceExtra;
    final CategoryWindow owner;

    CategoryForm(final CategoryWindow owner) {
        super(owner, "CATEGORIAS", "Categor\u00edas");
        this.code = new NumberField(2);
        this.name = new TextField(30);
        this.salePrice = new DecimalField(6, 2, false);
        this.salePriceHoliday = new DecimalField(6, 2, false);
        this.hourPrice = new DecimalField(6, 2, false);
        this.hourPriceExtra = new DecimalField(6, 2, false);
        // owner must be assigned before buildPanel runs below, since buildPanel reports the last
        // field to it.
        this.owner = owner;
        this.setAutoCode(true);
        this.setupColumns();
        this.buildPanel();
    }

    private void setupColumns() {
        final FieldMap fm = this.getFieldMap();
        fm.bind("CODIGO", this.code);
        fm.bind("NOMBRE", this.name);
        fm.bind("PVENTA", this.salePrice);
        fm.bind("PVENTAFEST", this.salePriceHoliday);
        fm.bind("PHORA", this.hourPrice);
        fm.bind("PHORAEXTRA", this.hourPriceExtra);
        // CODIGO alone identifies a category, while listings sort by code and then name.
        this.setKeyFields("CODIGO");
        this.setOrderFields("CODIGO,NOMBRE");
        this.setFieldLabel(this.name, "Nombre");
        // New records start every price at Numbers.ZERO instead of empty.
        this.setDefaultValue(this.salePrice, Numbers.ZERO);
        this.setDefaultValue(this.salePriceHoliday, Numbers.ZERO);
        this.setDefaultValue(this.hourPrice, Numbers.ZERO);
        this.setDefaultValue(this.hourPriceExtra, Numbers.ZERO);
    }

    /**
     * Places code and name across the top, sale prices on the left and hourly prices in the
     * center. The extra hourly price is reported to the owner as the last field.
     */
    private void buildPanel() {
        final FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new FormBorder());
        formPanel2.addField("C\u00f3digo:", this.code);
        formPanel2.addField("Nombre:", this.name);
        final FormPanel2 formPanel3 = new FormPanel2();
        formPanel3.setBorder(new FormBorder("Precio de venta"));
        formPanel3.addField("Normal:", this.salePrice);
        formPanel3.addField("Festivo:", this.salePriceHoliday);
        final FormPanel2 formPanel4 = new FormPanel2();
        formPanel4.setBorder(new FormBorder("Precio por hora"));
        formPanel4.addField("Normal:", this.hourPrice);
        formPanel4.addFields("Extra:", this.hourPriceExtra, AppIcons.FILLER);
        this.owner.setLastFields(new JComponent[]{this.hourPriceExtra});
        this.getContentArea().add(formPanel2, "North");
        this.getContentArea().add(formPanel3, "West");
        this.getContentArea().add(formPanel4, "Center");
    }
}
