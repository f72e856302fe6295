/*
 * Edits rows of the FAMILIAS table. Each editor field is mapped to a column, and setupFields then
 * adds keys, search columns, defaults, validators and lookups on top of that map. The constructor
 * builds the fields that depend on the owning window, and it only calls setupFields when
 * personArticle is true. buildSearchPanel and buildFullPanel lay out the same field objects for
 * searching and for full editing; the accounting block appears only when Session.hasAccounting()
 * holds. runExtraAction asks for a yes/no confirmation and then calls the FAMILIAS_MARGENES
 * procedure for the current family code inside a transaction.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ObjectHolder;
import lombok.SneakyThrows;

public class FamilyPanel2 extends BaseForm {
    protected TextField code = new TextField(10);
    protected TextField name = new TextField(30);
    protected TextField costDecimals = new NumberField(1, false);

    protected TextField priceDecimals = new NumberField(1, false);
    protected TextField taxType = new NumberField(2);
    /**
     * Not mapped to any FAMILIAS column in addFields; its only link to data is the IVATIPOS
     * multi-lookup in setupFields, where it is paired with PORCENT.
     */
    protected TextField taxPercent = new DecimalField(3, 1);
    protected TextField marginOne = new DecimalField(5, 2, false);
    protected TextField marginTwo = new DecimalField(5, 2, false);
    protected TextField marginThree = new DecimalField(5, 2, false);
    protected TextField marginFour = new DecimalField(5, 2, false);
    protected TextField marginFive = new DecimalField(5, 2, false);
    protected TextField discountOne = new DecimalField(4, 2, false);
    protected TextField discountTwo = new DecimalField(4, 2, false);
    protected TextField discountThree = new DecimalField(4, 2, false);
    protected TextField discountFour = new DecimalField(4, 2, false);
    protected TextField discountFive = new DecimalField(4, 2, false);
    /**
     * These fields are declared without initializers and built in the constructor, because
     * unitMeasure and the four account code fields need the window parameter, which field
     * initializers cannot reach.
     */
    protected TextField unitMeasure;
    protected TextField seriesType;
    protected TextField seriesName;
    protected TextField expiryMonths;
    protected TextField labelFormat;
    protected TextField labelCount;
    protected TextField articleCount;
    protected TextField salesAccount;
    protected TextField salesAccountName;
    protected TextField salesCreditAccount;
    protected TextField salesCreditAccountName;
    protected TextField purchaseAccount;
    protected TextField purchaseAccountName;
    protected TextField purchaseCreditAccount;
    protected TextField purchaseCreditAccountName;
    protected CheckBox marginOnSalesBox = new CheckBox("Márgenes sobre venta");
    protected CheckBox taxEquivalenceBox = new CheckBox("Recargo de equivalencia");
    protected CheckBox manualCostBox = new CheckBox("Actualización manual de coste");
    protected ChoiceField labelStockSwitch = new ChoiceField(false);
    protected ChoiceField stockControlSwitch = new ChoiceField(false);

    /**
     * Supplies the owner settings, the account field construction, the focus registration and the
     * parent component for the confirmation dialog.
     */
    final FamilyWindow window;

    /**
     * When personArticle is false, setupFields is not run here, so this constructor registers no
     * column mapping, keys, validators or lookups.
     */
    protected FamilyPanel2(FamilyWindow window, boolean personArticle) {
        super(window, "FAMILIAS", "Familias");
        this.window = window;

        unitMeasure = new TextField(window.owner.getMeasureWeight());
        seriesType = new NumberField(2);
        seriesName = new TextField(25);
        expiryMonths = new NumberField(3);
        labelFormat = new NumberField(2);
        labelCount = new NumberField(3, false);
        articleCount = new NumberField(3, false);
        salesAccount = window.createData();
        salesAccountName = new TextField(36);
        salesCreditAccount = window.createData();
        salesCreditAccountName = new TextField(36);
        purchaseAccount = window.createData();
        purchaseAccountName = new TextField(36);
        purchaseCreditAccount = window.createData();
        purchaseCreditAccountName = new TextField(36);

        setAllowInsert(true);
        setAllowDelete(true);

        // The two options carry the values U and C, which is what the FETIQT column gets through
        // this switch.
        labelStockSwitch.setHorizontal();
        labelStockSwitch.addOption("Unidades", "U");
        labelStockSwitch.addOption("Cajas", "C");

        // The three options carry false, true and null in that order, so PSTOCKN can hold any of
        // the three.
        stockControlSwitch.addOption("Sí", Boolean.valueOf(false));
        stockControlSwitch.addOption("Permitir negativo", Boolean.valueOf(true));
        stockControlSwitch.add("No", null);

        if (personArticle) {
            setupFields();
        }
    }
    /**
     * The four account columns are mapped only when Session.hasAccounting() is true, and
     * setupFields and buildFullPanel test the same flag. All three checks have to agree, or a
     * field would be bound or shown without a column, or the reverse.
     */
    protected void addFields(FieldMap l) {
        l.put("CODIGO", code);
        l.put("NOMBRE", name);
        l.put("TIPOIVA", taxType);
        l.put("COSTEMANUAL", manualCostBox);
        l.put("ESCALAC", costDecimals);
        l.put("ESCALAV", priceDecimals);
        l.put("MARGENV", marginOnSalesBox);
        l.put("MARGEN1", marginOne);
        l.put("MARGEN2", marginTwo);
        l.put("MARGEN3", marginThree);
        l.put("MARGEN4", marginFour);
        l.put("MARGEN5", marginFive);
        l.put("DESCUENTO1", discountOne);
        l.put("DESCUENTO2", discountTwo);
        l.put("DESCUENTO3", discountThree);
        l.put("DESCUENTO4", discountFour);
        l.put("DESCUENTO5", discountFive);
        l.put("MEDIDA", unitMeasure);
        l.put("SERTIP", seriesType);
        l.put("CADUCIDAD", expiryMonths);
        l.put("FORARTICETIQ", labelFormat);
        l.put("FETIQN", labelCount);
        l.put("FETIQD", articleCount);
        l.put("FETIQT", labelStockSwitch);
        l.put("REQUIV", taxEquivalenceBox);
        l.put("PSTOCKN", stockControlSwitch);
        if (Session.hasAccounting()) {
            l.put("VENTAS", salesAccount);
            l.put("ABVENTAS", salesCreditAccount);
            l.put("COMPRAS", purchaseAccount);
            l.put("ABCOMPRAS", purchaseCreditAccount);
        }
    }

    protected void setupFields() {
        // The mapping must come first, because the later calls name columns such as CODIGO,
        // MARGENn and DESCUENTOn and look up fields from this map.
        addFields(getFieldMap());

        setKeyColumns("CODIGO");

        addSearchColumns("CODIGO,NOMBRE");

        setRequired(name, "Nombre");

        // The tax type starts from the owner's IVA type id, and the two decimal counts default to
        // the owner's cost and sale scales.
        setInitialValue(taxType, Integer.valueOf(window.owner.getIvaTypeId()));
        setDefaultValue(costDecimals, Integer.valueOf(window.owner.getScaleCost()));
        setDefaultValue(priceDecimals, Integer.valueOf(window.owner.getScaleSale()));
        setInitialValue(taxEquivalenceBox, Boolean.valueOf(true));
        // true matches the Permitir negativo option added in the constructor, so new families
        // start on that choice.
        setInitialValue(stockControlSwitch, Boolean.valueOf(true));

        FieldMap l = getFieldMap();
        // For i = 3 the loop builds MARGEN3 and DESCUENTO3. The holder is a fresh final local on
        // each pass, so each lambda checks its own margin field rather than the last one. Each
        // discount column also gets a range bound by Numbers.ZERO.
        for (int i = 1; i <= 5; i++) {
            final ObjectHolder percent = l.getField("MARGEN" + i);
            addValidator(percent, () -> validateMargins(percent));
            setColumnRange("DESCUENTO" + i, Numbers.ZERO);
        }

        // seriesType looks up ARTSERTIP and shows its name in seriesName. labelFormat looks up
        // FORARTICETIQ, the table that LabelFormatPanel edits.
        addLookup(seriesType, seriesName, "ARTSERTIP", "Control por series");
        addLookup(labelFormat, "FORARTICETIQ", "Formato de etiquetas");
        setDefaultValue(labelCount, Integer.valueOf(0));
        setDefaultValue(articleCount, Integer.valueOf(0));

        // This lookup pairs taxType with CODIGO and taxPercent with PORCENT of IVATIPOS, keyed on
        // CODIGO.
        FieldMap taxMap = new FieldMap();
        taxMap.put("CODIGO", taxType);
        taxMap.put("PORCENT", taxPercent);
        addMultiLookup("CODIGO", taxMap, "IVATIPOS", "Tipo de IVA");

        if (Session.hasAccounting()) {
            // Each account code field is bound to the name field beside it, under the caption
            // given.
            AccountSelector.bind(this, salesAccount, salesAccountName, "Cuenta de ventas");
            AccountSelector.bind(this, salesCreditAccount, salesCreditAccountName, "Cuenta de abonos de ventas");
            AccountSelector.bind(this, purchaseAccount, purchaseAccountName, "Cuenta de compras");
            AccountSelector.bind(this, purchaseCreditAccount, purchaseCreditAccountName, "Cuenta de abonos de compras");
        }
    }

    // Margins calculated on the sale price must stay below 100%.
    @SneakyThrows
    private void validateMargins(ObjectHolder margin) {
        // The check applies only while marginOnSalesBox is ticked. With it unticked, any margin
        // passes, and a null margin always passes. compareTo ignores scale, so 100 and 100.00 are
        // both rejected and 99.99 passes. SneakyThrows lets the SQLException leave a method that
        // declares none.
        if (marginOnSalesBox.isSelected()) {
            BigDecimal percent = (BigDecimal) margin.getObject();
            if (percent != null && percent.compareTo(BigDecimal.valueOf(100L)) >= 0) {
                throw new SQLException("Los márgenes sobre venta deben ser inferiores al 100%.");
            }
        }
    }

    /**
     * Only code and name are offered here, the same two columns passed to addSearchColumns.
     */
    public JComponent buildSearchPanel() {
        FormPanel2 f = new FormPanel2();
        f.setBorder(new FormBorder());
        f.addInline("Código:", code);
        f.addInline("  Nombre:", name);
        return f;
    }

    /**
     * The tariff grid sits west of the tax panel along the top. Below it, the prices panel and the
     * labels panel share a split panel. The accounts block is added under everything only when
     * accounting is enabled.
     */
    public JComponent buildFullPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(new EmptyBorder(2, 3, 2, 2));
        topPanel.add(marginOnSalesBox, "North");
        topPanel.add(manualCostBox, "Center");

        FormPanel2 tariffsPanel = new FormPanel2();
        tariffsPanel.startGrid();
        // The first row holds the two checkboxes. Next come a header row for tariffs 1 to 5, then
        // a row of margins and a row of discounts in the same column order.
        tariffsPanel.addCell(topPanel, 6, 2, 2);
        tariffsPanel.newRow();

        tariffsPanel.addCell("Tarifa:", 2, 2);
        tariffsPanel.addCell("1", 2, 2);
        tariffsPanel.addCell("2", 2, 2);
        tariffsPanel.addCell("3", 2, 2);
        tariffsPanel.addCell("4", 2, 2);
        tariffsPanel.addCell("5", 2, 2);
        tariffsPanel.newRow();
        tariffsPanel.addCell(" % Margen: ", 2, 2);
        tariffsPanel.addCell(marginOne, 1, 1);
        tariffsPanel.addCell(marginTwo, 1, 1);
        tariffsPanel.addCell(marginThree, 1, 1);
        tariffsPanel.addCell(marginFour, 1, 1);
        tariffsPanel.addCell(marginFive, 2, 1);
        tariffsPanel.newRow();
        tariffsPanel.addCell(" % Descuento: ", 2, 2);
        tariffsPanel.addCell(discountOne, 1, 2);
        tariffsPanel.addCell(discountTwo, 1, 2);
        tariffsPanel.addCell(discountThree, 1, 2);
        tariffsPanel.addCell(discountFour, 1, 2);
        tariffsPanel.addCell(discountFive, 2, 2);

        FormPanel2 pricesPanel = new FormPanel2();
        pricesPanel.setBorder(new FormBorder());
        pricesPanel.addRow("Nº decimales:", costDecimals, "en precios de coste");
        pricesPanel.addRow("''  :", priceDecimals, "en precios de venta");
        pricesPanel.addGap(4);
        pricesPanel.addRow("Unidad de medida:", unitMeasure, "(nombre)");
        pricesPanel.addGap(4);
        pricesPanel.addLabeled("Gestión de stock:", stockControlSwitch);
        pricesPanel.addRow("Control por series:", seriesType, seriesName);
        pricesPanel.addRow("Caducidad series:", expiryMonths, "meses");

        FormPanel2 labelsPanel = new FormPanel2();
        labelsPanel.setBorder(new FormBorder("Listado de etiquetas"));
        labelsPanel.addLabeled("Formato:", labelFormat);
        labelsPanel.addLabeled("Nº de etiquetas:", labelCount);
        labelsPanel.addLabeled("Nº de artículos:", articleCount);
        labelsPanel.addGap(4);
        labelsPanel.addLabel("Tipo:", 2);
        labelsPanel.addComponent(labelStockSwitch);

        JPanel taxAndTariffsPanel = new JPanel(new BorderLayout());
        taxAndTariffsPanel.add(tariffsPanel, "West");
        taxAndTariffsPanel.add(buildTaxPanel(), "Center");

        SplitPanel splitPanel = new SplitPanel(false);
        splitPanel.add(new LinkedField(pricesPanel, tariffsPanel, true));
        splitPanel.add(labelsPanel, 1);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(taxAndTariffsPanel, "North");
        mainPanel.add(splitPanel, "Center");

        // Without accounting, the panel returns here, before building the account rows or
        // registering any focus field.
        if (!Session.hasAccounting()) {
            return mainPanel;
        }

        FormPanel2 accountsPanel = new FormPanel2();
        accountsPanel.setBorder(new FormBorder("Cuentas"));
        accountsPanel.addRow("Ventas:", salesAccount, salesAccountName);
        accountsPanel.addRow("Abonos de ventas:", salesCreditAccount, salesCreditAccountName);
        accountsPanel.addRow("Compras:", purchaseAccount, purchaseAccountName);
        accountsPanel.addRow("Abonos de compras:", purchaseCreditAccount, purchaseCreditAccountName);
        accountsPanel.addIcon(AppIcons.SPACER);

        // Only the last account field is registered for focus, and only on the accounting path.
        window.registerFocusFields(new JComponent[] { purchaseCreditAccount });

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(mainPanel, "North");
        bottomPanel.add(accountsPanel, "Center");
        return bottomPanel;
    }

    /**
     * Groups the tax type, its looked-up percentage and the equivalence surcharge checkbox.
     */
    protected FormPanel2 buildTaxPanel() {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addLabeled("Tipo de IVA:", taxType);
        panel.addLabeled("% IVA:", taxPercent);
        panel.addGap(4);
        panel.addComponent(taxEquivalenceBox, 2);
        panel.newRow();
        return panel;
    }

    // Offers to recalculate the margins and sale prices of the family's articles.
    @Override
    public void runExtraAction()
            throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // Nothing is run unless the user answers Sí.
        if (Dialogs.confirm(window, "Familias",
                "¿Desea actualizar los márgenes y los precios de venta de los artículos de esta familia?", "Sí", "No",
                Dialogs.QUESTION)) {
            // The procedure call goes through runInTransaction instead of being executed directly.
            runInTransaction(this::updateMarginsAndPrices);
        }
    }

    @SneakyThrows
    private void updateMarginsAndPrices() {
        // Try-with-resources closes the statement even when the call fails. The single parameter
        // is the value currently in the code field.
        try (PreparedStatement st = getConnection().prepareStatement("CALL FAMILIAS_MARGENES (?)")) {
            st.setObject(1, code.getObject());
            st.executeUpdate();
        }
    }
}
