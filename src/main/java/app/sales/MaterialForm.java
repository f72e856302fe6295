/*
 * Edits the material lines of a job as a searchable list-and-form panel keyed like its master job
 * and linked to the job's client. Changing the article code loads the article's name, VAT type,
 * units per box, costs, price and discount, and a serial field is attached to the article,
 * warehouse, units, boxes and price. lastArticle holds the article whose data was last applied, so
 * the data reaches the form only when the code really changes; an empty code makes a free-text
 * line whose description is required. Header reads bring the material total, status and a canons
 * flag, and a popup menu offers job-wide actions.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class MaterialForm extends BaseAccessPanel {

    final JobWindow context;

    private TextField line = new NumberField(4);
    private TextField date = new DateField();
    private TextField article = new TextField(15);
    private TextField name = new DeferredEnableField(45, article);
    private TextField warehouse = new NumberField(3);
    private SerialField serial = new SerialField();
    private DecimalField units;
    private NumberField boxes;
    private DecimalField price;
    private DecimalField discount;
    private VatRateField vatType;
    /**
     * Article code whose data was last copied into the line, or null when the code is empty or its
     * name was not found.
     */
    private MutableValueHolder lastArticle;
    /**
     * Filled from the article's NOMBRE and TIPOIVA; a null name is taken to mean the code matched
     * no article.
     */
    private MutableValueHolder defaultName;
    private MutableValueHolder defaultNumber;
    /**
     * Units per box of the article; while it is null, boxes stay locked at zero.
     */
    private MutableValueHolder unitsPerBox;
    private MutableValueHolder fixedCost;
    private MutableValueHolder grossCost;
    private MutableValueHolder cost;
    private CheckBox invisible;
    private TextAreaPanel notes;
    private TextAreaPanel internalNotes;
    /**
     * CANONES flag of the header last read, which hasCanons reports.
     */
    private boolean canons;
    private PopupMenu menu;
    private ListingWindow priceDialog;

    protected MaterialForm(JobWindow context) {
        super(context, "TRABAMAT", "Materiales");
        this.context = context;
        units = new ScaledNumberField(6, context.session);
        boxes = new NumberField(6);
        price = new DecimalField(6, false);
        discount = new DecimalField(4, 2, false);
        vatType = new VatRateField(context.form::getTariffPrice);
        lastArticle = new MutableValueHolder();
        defaultName = new MutableValueHolder();
        defaultNumber = new MutableValueHolder();
        unitsPerBox = new MutableValueHolder();
        fixedCost = new MutableValueHolder();
        grossCost = new MutableValueHolder();
        cost = new SumField(grossCost, fixedCost);
        invisible = new CheckBox("Invisible");
        notes = new TextAreaPanel();
        internalNotes = new TextAreaPanel();
        setFormCode("FRM_TRABAMAT");
        setSearchable(true);
        defineListFields();
        defineArticleFields();
        addListeners();
        buildSummary();
    }

    private void defineListFields() {
        FieldMap f = fields();
        f.addField("ANYO");
        f.addField("DEPARTAMENTO");
        f.addField("NUMERO");
        f.addField("ARTICULO", article);
        f.addField("LINEA", line);
        f.addField("CLIENTE");
        f.addField("FECHA", date);
        f.addField("NOMBRE", name);
        f.addField("ALMACEN", warehouse);
        f.addField("ARTSERIE", serial);
        f.addField("UNIDADES", units);
        f.addField("CAJAS", boxes);
        f.addField("PRECIO", price);
        f.addField("DESCUENTO", discount);
        f.addField("PCOSTE", cost);
        f.addField("TIPOIVA", vatType);
        f.addField("CANON");
        f.addField("INVISIBLE", invisible);
        f.addField("OBSERV", notes);
        f.addField("OBSINT", internalNotes);
        setKeyFields("ANYO,DEPARTAMENTO,NUMERO,LINEA");
        setMasterForm(context.form);
        // The line's CLIENTE column follows the job's client field.
        linkColumn("CLIENTE", context.form.client);
    }

    private void defineArticleFields() {
        MutableValueHolder type = new MutableValueHolder();
        MutableValueHolder numberType = new MutableValueHolder();
        MutableValueHolder serialControl = new MutableValueHolder();
        FieldMap f = new FieldMap();
        f.addField("CODIGO", article);
        f.addField("NOMBRE", defaultName);
        f.addField("TIPOIVA", defaultNumber);
        f.addField("UNICAJA", unitsPerBox);
        f.addField("COSTEBRUTO", grossCost);
        f.addField("COSTEFIJO", fixedCost);
        f.addField("PRECIO", price);
        f.addField("DESCUENTO", discount);
        f.addField("SERTIP", type);
        f.addField("NUMERACION", numberType);
        f.addField("VENTADISP", serialControl);
        // ArticleLoader gets the job's client, its CAMBIO field and its rate settings; this map,
        // unlike the lookup below, includes the price and discount fields.
        onChange(article, new ArticleLoader(this, f, "C",
                context.form.client, context.form.fields().getField("CAMBIO"),
                null, context.form.rateType, context.form.rateDiscount, context.form.clientRate));
        FieldMap f2 = new FieldMap();
        f2.addField("CODIGO", article);
        f2.addField("NOMBRE", defaultName);
        f2.addField("TIPOIVA", defaultNumber);
        f2.addField("UNICAJA", unitsPerBox);
        f2.addField("COSTEBRUTO", new DefaultChainedValueHolder(grossCost));
        f2.addField("COSTEFIJO", new DefaultChainedValueHolder(fixedCost));
        f2.addField("SERTIP", type);
        addCodeLookup("CODIGO", f2, "ARTICULOS", "Artículo");
        FieldMap q = new FieldMap();
        q.addField("CODIGO", article);
        q.addField("NOMBRE", defaultName);
        addLookup("CODIGO", q, "ARTICULOS");
        FieldMap f3 = new FieldMap();
        // The series type from the article lookup fetches its numbering, which the serial field
        // reads along with the VENTADISP value.
        f3.addField("CODIGO", type);
        f3.addField("NUMERACION", numberType);
        addCodeLookup("CODIGO", f3, "ARTSERTIP");
        serial.attach(this, article, numberType, serialControl, warehouse, false, units, boxes, price);
        addLookupField(warehouse, "ALMACENES", "Almacén");
        setDefaultValue(units, Numbers.ZERO, "Unidades");
        setDefaultValue(price, Numbers.ZERO, "Precio");
        setDefaultValue(discount, Numbers.ZERO, "Descuento");
        addHidden(lastArticle, null);
        addRequired(warehouse);
        addRequired(vatType);
        addDateField(date, XDate.CURRENT);
        // Non-admins cannot type price or discount, so these come from the article data or the
        // stored line.
        if (!context.isAdmin()) {
            setEditable(price, false);
            setEditable(discount, false);
        }
    }

    private void addListeners() {
        addBeforeChange(article, this::updateEditable);
        addAfterChange(article, this::onArticleChanged);
        // Exit checking is off; the handler only highlights the description when the field is left
        // with no article, and returns true so focus can always leave.
        article.setExitCheck(false);
        article.setExitHandler(b -> {
            if (b)
                if (article.getObject() == null)
                    FormUtils.highlight(name);
                else
                    FormUtils.unhighlight(name);
            return true;
        });
        // A line with no article must carry its own description.
        addValidator(name, () -> {
            if (article.getObject() == null && name.getObject() == null)
                throw new ValidationException("Descripción");
        });
        // Article lines need a non-zero quantity; free-text lines may have zero units. The error
        // is raised as an SQLException carrying the message.
        addValidator(units, () -> {
            BigDecimal u = units.getDecimal();
            if (article.getObject() != null && u.signum() == 0)
                throw new SQLException("El número de unidades no debe ser cero");
        });
        new LineBinder(this, context.session, units, boxes, unitsPerBox);
    }

    private void buildSummary() {
        ColumnSet cs = createColumnSet(7);
        cs.addNumberColumn("LINEA", " Línea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
        cs.addDateColumn("FECHA", "Fecha", "ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA");
        cs.addTextColumn("ARTICULO", "Artículo", 15, "ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA");
        String description = columnName(defaultName);
        // Prefers the name looked up from the article and falls back to the stored NOMBRE, which
        // free-text lines use.
        cs.addComputedColumn("Descripción", 30, c ->
        {
            Object s = c.getValue(description);
            if (s == null)
                s = c.getValue("NOMBRE");
            return s;
        });
        // Shows "i" for invisible lines, otherwise the line's CANON value.
        cs.addMarkColumn("T", 1, r -> r.getBoolean("INVISIBLE") ? "i" : r.getString("CANON"));
        ScaledNumberField.addTableColumn(cs, "UNIDADES", " Unidades ", 6, context.session);
        // The total is computed for each row from units, price and discount.
        cs.addComputedDecimalColumn("Total", 8, 2, r -> ArticlePricing.applyDiscountTotal(r.getDecimal("UNIDADES"), r.getDecimal("PRECIO"), r.getDecimal("DESCUENTO")));
        cs.addNumberColumn("ALMACEN", "Alm.", 3);
    }

    final JComponent buildPanel() {
        FormPanel2 p = new FormPanel2();
        p.setBorder(new FormBorder());
        p.setLabelColumns(2);
        p.addHeader("Artículo:");
        p.addHeader("Descripción:");
        p.addHeader("Serie:");
        p.nextRow();
        p.addColumn("Línea:", line);
        p.addText("");
        p.addColumn(article);
        p.addText("");
        p.addColumn(name);
        p.addText("");
        p.addColumn(serial);
        p.nextRow(2);
        p.addText("Cajas:", FormPanel2.LABEL_STYLE);
        p.addComponent(boxes, 4);
        p.addLabeled("  Unidades:", units);
        p.addLabeled("  Precio:", price);
        p.addLabeled("  Descuento:", discount);
        p.addText("%");
        p.addLabeled("  IVA:", vatType);
        p.addText("%");
        p.nextRow(2);
        FormUtils.chainFocus(units, price, date);
        FormUtils.chainFocus(discount, date);
        p.addText(" Alm:", FormPanel2.LABEL_STYLE);
        p.addComponent(warehouse, 4);
        p.addLabeled("  Fecha:", date);
        // The date always gets the mark and is registered as a marked field, whatever the user's
        // rights.
        p.addIcon(AppIcons.MARK);
        p.addLabeled("  ", invisible);
        context.addMarkedFields(date);
        TabbedPane notesPanel = new TabbedPane();
        notesPanel.addTab("Datos", p);
        notesPanel.addTab("Observaciones", notes);
        notesPanel.addTab("Observaciones Internas", internalNotes);
        setContent(notesPanel, true);
        SplitPane splitPane = new SplitPane(true, listComponent(), notesPanel);
        splitPane.setResizeWeight(1.0);
        return splitPane;
    }

    private void onArticleChanged() {
        // Entering the code already applied does nothing, so a hand-edited description or VAT type
        // is not overwritten.
        if (!ObjectEquality.isEqual(article.getObject(), lastArticle.getObject())) {
            loadArticleData();
            updateTaxType();
        }
    }

    /**
     * Copies the looked-up name into the line and records the article as applied; if the code
     * found no name, null is recorded so the same code is handled again on its next change.
     * Example: code with a found name and 12 units per box records the code and leaves boxes
     * editable; a code with no units per box locks boxes at zero.
     */
    private void loadArticleData() {
        Object a = article.getObject();
        BigDecimal b = (BigDecimal) unitsPerBox.getObject();
        if (a != null) {
            Object n = defaultName.getObject();
            if (n != null)
                name.setObject(n);
            else
                a = null;
        }
        lastArticle.setObject(a);
        setEditable(boxes, b != null);
        if (b == null)
            boxes.setObject(Integer.valueOf(0));
    }

    /**
     * The description is editable only while the article is empty; clearing the article forgets
     * lastArticle and locks boxes at zero.
     */
    private void updateEditable() {
        Object a = article.getObject();
        setEditable(name, a == null);
        if (a == null) {
            lastArticle.setObject(null);
            setEditable(boxes, false);
            boxes.setObject(Integer.valueOf(0));
        }
    }

    /**
     * Almacén por defecto: el del trabajo o, si no tiene, el 1
     */
    @Override
    public void setDefaults() {
        super.setDefaults();
        Object w = context.form.warehouse.getObject();
        if (w == null)
            w = 1;
        warehouse.setObject(w);
    }

    @Override
    public void onRecordLoaded() {
        // Records the loaded article as applied, so only a real change of code reloads article
        // data, and allows editing the description only on free-text lines.
        loadArticleData();
        setEditable(name, article.getObject() == null);
    }

    @Override
    public void prepareNew() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // Runs after the base preparation, so the VAT choice reads the article state that
        // preparation leaves.
        super.prepareNew();
        updateTaxType();
    }

    /**
     * Order of choice: the job's fixed VAT; none when the job does not apply VAT or appliesVat
     * returns null; the article's VAT type when an article is set and its name was found;
     * otherwise the session default, as for free-text lines.
     */
    private void updateTaxType() {
        if (context.form.fixedVat.getObject() != null) {
            vatType.setObject(context.form.fixedVat.getObject());
        } else {
            Boolean vat = context.appliesVat();
            if (vat == null || !vat) {
                vatType.setObject(null);
            } else {
                boolean b = article.getObject() == null || defaultName.getObject() == null;
                Integer v = b ? Integer.valueOf(context.session.defaultVatType()) : (Integer) defaultNumber.getObject();
                vatType.setObject(v);
            }
        }
    }

    @Override
    protected void readHeader(ResultSet r, String prefix) throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        super.readHeader(r, prefix);
        context.form.totalMaterial.setObject(r.getObject("TOTALMAT"));
        String situacion = r.getString("SITUACION");
        context.form.status.setObject(situacion);
        context.form.savedFields().put("SITUACION", situacion);
        context.form.filters().set("SITUACION", situacion);
        canons = r.getBoolean("CANONES");
    }

    @Override
    protected boolean hasCanons() {
        return canons;
    }

    @Override
    @SneakyThrows
    public void showMenu() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // No menu at all while the job has a PREFACTURA value.
        if (context.form.fields().getValue("PREFACTURA") != null)
            return;
        String changeWarehouse = "Cambiar almacén de materiales";
        String recalculatePrices = "Recalcular cánones";
        String showPrices = "Consultar últimas ventas";
        // Built once and reused; items are matched by their label strings, so a null or unknown
        // selection runs none of the branches below.
        if (menu == null) {
            menu = new PopupMenu(getContext(), "Trabajos - Menú");
            menu.addItem(changeWarehouse);
            menu.addItem(recalculatePrices);
            menu.addItem(showPrices);
        }
        // Recent sales need an article.
        menu.setItemEnabled(showPrices, article.getObject() != null);
        String a = (String) menu.select();
        if (changeWarehouse.equals(a)) {
            openWarehouseChange();
        } else if (recalculatePrices.equals(a)) {
            recalculateCanons();
        } else if (showPrices.equals(a)) {
            showPriceDialog();
        }
    }

    public void openWarehouseChange() throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        // The dialog is cached on the job window and prepared again before each opening; the list
        // is reloaded afterwards to re-read the lines.
        if (context.changeWarehouseDialog == null)
            context.changeWarehouseDialog = new ChangeWarehouseDialog(context);
        context.changeWarehouseDialog.prepare();
        context.changeWarehouseDialog.open();
        reload();
    }

    public void recalculateCanons() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // The procedure gets one array parameter holding the job's year, department and number, in
        // that order; the reload then re-reads the lines.
        runWithConnection(() -> {
            try (PreparedStatement q = connection().prepareStatement(
                    "CALL FRM_TRABAMAT('CANONES',?)")) {
                XArray values = new XArray();
                values.add(context.form.year.getObject());
                values.add(context.form.department.getObject());
                values.add(context.form.number.getObject());
                q.setObject(1, values);
                q.executeUpdate();
            }
        });
        reload();
    }

    private void showPriceDialog() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // Created once and reused; it gets the job's client and the article, price and discount
        // fields.
        if (priceDialog == null)
            priceDialog = new ListingWindow(getContext(), context.session, false);
        priceDialog.showSale((Integer) context.form.client.getObject(), article, price, discount);
    }

}
