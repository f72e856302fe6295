/*
 * Edits the proforma's material lines in PREFACMAT through FRM_PREFACMAT, as a detail panel of the
 * frame's linesPanel keyed by ANYO, DEPARTAMENTO, NUMERO and LINEA. Most of the work is driven by
 * the article code. ArticleLoader and the ARTICULOS lookup fill the name, VAT type, units per box
 * and serial type, and a join turns the serial type into the numbering used by serialField. The
 * commit listener then copies the name into the description, sets the boxes field and reloads the
 * VAT. loadDefaultVat takes the header's fixed VAT if set, else uses the client flag, and
 * prepareSave calls it again.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;

class ProformaLinesPanel extends BaseAccessPanel {
    private TextField lineNumber;
    private TextField article;
    private TextField description;
    private SerialField serialField;
    private DecimalField quantityField;
    private NumberField boxesField;
    private DecimalField price;
    private DecimalField discount;
    private TextField ivaNumber;
    private TextField percent;
    /**
     * Holds the article for which updateBoxesState last ran; onArticleChanged compares against it
     * so that recommitting the same code does nothing.
     */
    private MutableValueHolder previousArticle;
    /**
     * The following three holders are filled by the loader and lookup with the article's name, VAT
     * type and units per box.
     */
    private MutableValueHolder articleNameHolder;
    private MutableValueHolder vatNumberHolder;
    private MutableValueHolder unitsBoxHolder;
    private TextAreaPanel notesField;
    final ProformaInvoiceFrame owner;

    /**
     * The fields must exist before the build methods run, because those methods bind them;
     * buildList comes last since it reads articleNameHolder's column name.
     */
    ProformaLinesPanel(ProformaInvoiceFrame frame) {
        super(frame, "PREFACMAT", "Materiales");
        owner = frame;

        lineNumber = new NumberField(4);
        article = new TextField(15);
        description = new DeferredEnableField(45, article);
        serialField = new SerialField();
        quantityField = new ScaledNumberField(6, owner.sourceOrder);
        boxesField = new NumberField(6);
        price = new DecimalField(6, false);
        discount = new DecimalField(4, 2, false);
        ivaNumber = new NumberField(1);
        percent = new DecimalField(4, 2, false);
        previousArticle = new MutableValueHolder();
        articleNameHolder = new MutableValueHolder();
        vatNumberHolder = new MutableValueHolder();
        unitsBoxHolder = new MutableValueHolder();
        notesField = new TextAreaPanel();

        setProcedure("FRM_PREFACMAT");
        buildHeaderFields();
        buildLineFields();
        setupListeners();
        buildList();
    }

    private void buildHeaderFields() {
        FieldMap fields = getFieldMap();
        fields.bindColumn("ANYO");
        fields.bindColumn("DEPARTAMENTO");
        fields.bindColumn("NUMERO");
        fields.bind("ARTICULO", article);
        fields.bind("LINEA", lineNumber);
        fields.bind("NOMBRE", description);
        fields.bind("ARTSERIE", serialField);
        fields.bind("UNIDADES", quantityField);
        fields.bind("CAJAS", boxesField);
        fields.bind("PRECIO", price);
        fields.bind("DESCUENTO", discount);
        fields.bind("TIPOIVA", ivaNumber);
        fields.bind("OBSERV", notesField);
        // ANYO, DEPARTAMENTO and NUMERO have no widget here; the panel is attached as a detail of
        // owner.linesPanel.
        setKeyFields("ANYO,DEPARTAMENTO,NUMERO,LINEA");
        setMasterPanel(owner.linesPanel);
    }

    private void buildLineFields() {

        MutableValueHolder serType = new MutableValueHolder();
        MutableValueHolder articlePath = new MutableValueHolder();

        FieldMap specs = new FieldMap();
        specs.bind("CODIGO", article);
        specs.bind("NOMBRE", articleNameHolder);
        specs.bind("TIPOIVA", vatNumberHolder);
        specs.bind("UNICAJA", unitsBoxHolder);
        specs.bind("PRECIO", price);
        specs.bind("DESCUENTO", discount);
        specs.bind("SERTIP", serType);
        specs.bind("NUMERACION", articlePath);
        // On an article change, the loader fills the spec bindings, including price and discount,
        // and is given the header's cliente and cambio holders.
        addChangeListener(article,
                new ArticleLoader(
                        this,
                        specs,
                        "C",
                        owner.linesPanel.cliente,
                        owner.linesPanel.cambio));

        // This lookup fills the same holders but does not bind price or discount.
        specs = new FieldMap();
        specs.bind("CODIGO", article);
        specs.bind("NOMBRE", articleNameHolder);
        specs.bind("TIPOIVA", vatNumberHolder);
        specs.bind("UNICAJA", unitsBoxHolder);
        specs.bind("SERTIP", serType);
        addLookup("CODIGO", specs, "ARTICULOS", "Art\u00edculo");

        // Resolves the serial type into its NUMERACION, which reaches serialField through
        // articlePath.
        specs = new FieldMap();
        specs.bind("CODIGO", serType);
        specs.bind("NUMERACION", articlePath);
        addJoin("CODIGO", specs, "ARTSERTIP");

        serialField.attach(this, article, articlePath, false);

        // Keeps percent in step with ivaNumber through IVATIPOS.
        specs = new FieldMap();
        specs.bind("CODIGO", ivaNumber);
        specs.bind("PORCENT", percent);
        addLookup("CODIGO", specs, "IVATIPOS", "Tipo IVA");

        setDefaultValue(quantityField, Numbers.ZERO, "Unidades");
        setDefaultValue(price, Numbers.ZERO, "Precio");
        setDefaultValue(discount, Numbers.ZERO, "Descuento");

        setDefaultValue((ObjectHolder) previousArticle, (Object) null);
        setTaxTypeField(ivaNumber);

        // Without the permission, price and discount are read-only.
        if (!owner.canChangeSalesConditions()) {
            setEditable(price, false);
            setEditable(discount, false);
        }
    }

    private void setupListeners() {
        // The change listener reacts to every edit of the article field; the commit listener runs
        // only when the value is committed.
        addChangeListener(article, this::onArticleCleared);
        addCommitListener(article, this::onArticleChanged);
        article.setSelectOnFocus(false);
        // When called with true, the description is made focusable only for a line without an
        // article, so focus skips it once an article supplies the name. The handler always returns
        // true.
        article.setFocusHandler((Function<Boolean, Boolean>) enable -> {
            if (enable) {
                if (article.getObject() == null) {
                    FormUtils.enableFocus(description);
                } else {
                    FormUtils.disableFocus(description);
                }
            }
            return true;
        });
        // A free-text line needs a description. For example, a line with no article and no
        // description fails with the Descripción error.
        addValidator(description, () -> {
            if (article.getObject() == null && description.getObject() == null) {
                throw new ValidationException("Descripci\u00f3n");
            }
        });
        // A line with an article must not have zero units, while a line without an article may.
        // The SQLException is rethrown unchecked.
        addValidator(quantityField, () -> {
            try {
                BigDecimal unitsValue = quantityField.getDecimal();
                if (article.getObject() != null && unitsValue.signum() == 0) {
                    throw new SQLException("El n\u00famero de unidades no debe ser cero");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        });
        // LineBinder is created for its effect on these fields; the instance is not kept.
        new LineBinder(
                this,
                owner.sourceOrder,
                quantityField,
                boxesField,
                unitsBoxHolder);
    }

    private void buildList() {
        ColumnSet cols = createColumns(7);
        cols.addNumberColumn("LINEA", " L\u00ednea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
        cols.addTextColumn("ARTICULO", "Art\u00edculo", 15, "ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA");
        String nameKey = this.getColumnName(articleNameHolder);
        // Shows the article's name when the row has one, and otherwise falls back to the stored
        // NOMBRE, so free-text lines still show their description.
        cols.addComputedColumn("Descripci\u00f3n", 30, (Function<FieldMap, Object>) row -> {
            Object value = row.get(nameKey);
            if (value == null) {
                value = row.get("NOMBRE");
            }
            return value;
        });
        ScaledNumberField.addTableColumn(cols, "UNIDADES", " Unidades ", 6, owner.sourceOrder);
        // The total is computed from UNIDADES, PRECIO and DESCUENTO by
        // ArticlePricing.applyDiscountTotal.
        cols.addComputedDecimalColumn("Total", 9, 2, (Function<FieldMap, Object>) row ->
                ArticlePricing.applyDiscountTotal(row.getDecimal("UNIDADES"), row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
    }

    final JComponent buildPanel() {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addField("L\u00ednea:", lineNumber);
        form.addLabel("  Art\u00edculo:");
        form.addComponent(article);
        form.addComponent(description);
        form.nextRow(2);
        form.addField("Serie:", serialField);
        form.addLabel(" Cajas:");
        form.addComponent(boxesField);
        form.addLabel(" Unidades:");
        form.addComponent(quantityField);
        if (!owner.canChangeSalesConditions()) {
            form.addComponent(new JLabel(AppIcons.LOCKED));
            owner.markRestricted(new JComponent[]{quantityField});
        }
        form.addLabel(" Precio:");
        form.addComponent(price);
        form.addLabel(" Dto:");
        form.addComponent(discount);
        form.addLabel("%");
        if (owner.canChangeSalesConditions()) {
            form.addComponent(new JLabel(AppIcons.LOCKED));
            owner.markRestricted(new JComponent[]{discount});
        }
        form.nextRow(2);
        form.addFieldPair("IVA:", ivaNumber, percent);
        form.addLabel("%");

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", form);
        tabs.addTab("Observaciones", notesField);
        setDetailTabs(tabs, true);

        SplitPane split = new SplitPane(true, getListComponent(), tabs);
        split.setResizeWeight(1);
        return split;
    }

    private void onArticleChanged() {
        // The update runs only when the code differs from previousArticle. For example, going from
        // article A to B runs it, while committing B again does not.
        if (!ObjectEquality.isEqual(article.getObject(), previousArticle.getObject())) {
            updateBoxesState();
            loadDefaultVat();
        }
    }

    private void updateBoxesState() {
        Object articleValue = article.getObject();
        BigDecimal unitsPerBox = (BigDecimal) unitsBoxHolder.getObject();
        if (articleValue != null) {
            description.setObject(articleNameHolder.getObject());
        }
        previousArticle.setObject(articleValue);
        // Boxes can be entered only when the article has units per box; otherwise the field is
        // locked and set to 0.
        setEditable(boxesField, unitsPerBox != null);
        if (unitsPerBox == null) {
            boxesField.setObject((Object) Integer.valueOf(0));
        }
    }

    /**
     * Clearing the article unlocks the description and resets previousArticle, so entering the
     * same code again counts as a change.
     */
    private void onArticleCleared() {
        Object value = article.getObject();
        setEditable(description, value == null);
        if (value == null) {
            previousArticle.setObject(null);
            setEditable(boxesField, false);
            boxesField.setObject((Object) Integer.valueOf(0));
        }
    }

    @Override
    public void refreshFields() {
        // When a row is shown, this also records its article in previousArticle, so reloading the
        // same code causes no VAT reload.
        updateBoxesState();
        setEditable(description, article.getObject() == null);
    }

    @Override
    public void prepareSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The VAT is recomputed before every save, so it follows the header's current settings
        // even if the article did not change.
        loadDefaultVat();
        super.prepareSave();
    }

    private void loadDefaultVat() {
        // The header's fixed VAT wins, with ivaFijo as the type and importe as the percent. If
        // there is no fixed VAT and the client flag is true, the article's VAT type is used,
        // falling back to sourceOrder's default, with the percent taken from the company's tax
        // rates. In all other cases both fields are cleared.
        if (owner.linesPanel.ivaFijo.getObject() != null) {
            ivaNumber.setObject(owner.linesPanel.ivaFijo.getObject());
            percent.setObject(owner.linesPanel.importe.getObject());
        } else {
            Boolean checked = owner.getCheckedFlag();
            if (checked != null && checked) {
                Integer vatNumber = (Integer) vatNumberHolder.getObject();
                if (vatNumber == null) {
                    vatNumber = owner.sourceOrder.getDefaultVatType();
                }
                ivaNumber.setObject(vatNumber);
                TaxRate taxes = owner.companyData.getTaxRates().getRate(vatNumber);
                percent.setObject(taxes.getRate());
            } else {
                ivaNumber.setObject((Object) null);
                percent.setObject((Object) null);
            }
        }
    }

    @Override
    protected void onRowLoaded(ResultSet resultSet, String articlePath) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.onRowLoaded(resultSet, articlePath);
        // After the base handling, the row's PREFACMAT value is copied into the header's
        // materiales field.
        owner.linesPanel.materiales.setObject(resultSet.getObject("PREFACMAT"));
    }

    // Rethrows a checked exception from a lambda without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
