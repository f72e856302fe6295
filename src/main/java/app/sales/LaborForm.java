/*
 * Edits the labor lines of a job as a list-and-form panel tied to the master job form in
 * context.form. Picking an operator brings in its category and its normal and holiday hour costs,
 * and the category brings in normal and holiday sale prices. Validating the operator or the date
 * asks the database whether the date is a holiday, sets the Festivo box, and reprices the line;
 * ticking the box reprices it too. lastOperator and lastDate record what the price was last worked
 * out for: prepareNew clears them and onRecordLoaded sets them from the loaded line.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ThrowingRunnable;
import lib.util.XDate;
import lombok.SneakyThrows;

class LaborForm extends BaseAccessPanel {

    /**
     * Owning job window; its form supplies the master key, hourly price, exchange rate and VAT
     * settings, and receives the header totals.
     */
    final JobWindow context;

    private TextField line = new NumberField(4);
    private TextField operator;
    private TextField operatorName;
    /**
     * Operator hour costs from OPERARIOS; cost takes the holiday one or the normal one depending
     * on the Festivo box.
     */
    private MutableValueHolder hourCost;
    private MutableValueHolder holidayHourCost;
    private DateField serialDate;
    private DecimalField hours;
    private DecimalField price;
    private DecimalField discount;
    private MutableValueHolder cost;
    private VatRateField vatType;
    private CheckBox holiday;
    private TextAreaPanel notes;
    private TextAreaPanel internalNotes;
    /**
     * Sale prices of the operator's category, used when the job has no hourly price or the line
     * price differs from it.
     */
    private MutableValueHolder salePrice;
    private MutableValueHolder holidaySalePrice;
    /**
     * Null means nothing recorded yet, so the next validation treats the operator or date as
     * changed.
     */
    private Object lastOperator;
    private XDate lastDate;

    LaborForm(JobWindow context) {
        super(context, "TRABAMOB", "Mano de obra");
        this.context = context;
        operator = new NumberField(context.source.operatorCodeLength());
        operatorName = new TextField(40);
        hourCost = new MutableValueHolder();
        holidayHourCost = new MutableValueHolder();
        serialDate = new DateField();
        hours = new DecimalField(5, 2);
        price = new DecimalField(5, 2, false);
        discount = new DecimalField(4, 2, false);
        cost = new MutableValueHolder();
        vatType = new VatRateField(context.form::getTariffPrice);
        holiday = new CheckBox("Festivo");
        notes = new TextAreaPanel();
        internalNotes = new TextAreaPanel();
        salePrice = new MutableValueHolder();
        holidaySalePrice = new MutableValueHolder();
        this.setFormCode("FRM_TRABAMOB");
        defineListFields();
        defineLookups();
        buildSummary();
    }

    private void defineListFields() {
        FieldMap f = fields();
        f.addField("ANYO");
        f.addField("DEPARTAMENTO");
        f.addField("NUMERO");
        f.addField("OPERARIO", operator);
        f.addField("LINEA", line);
        f.addField("FECHA", serialDate);
        f.addField("FESTIVO", holiday);
        f.addField("HORAS", hours);
        f.addField("PRECIO", price);
        f.addField("DESCUENTO", discount);
        f.addField("PCOSTE", cost);
        f.addField("TIPOIVA", vatType);
        f.addField("OBSERV", notes);
        f.addField("OBSINT", internalNotes);
        setKeyFields("ANYO,DEPARTAMENTO,NUMERO,LINEA");
        setMasterForm(context.form);
    }

    private void defineLookups() {
        ConstantValueHolder type = new ConstantValueHolder("O");
        // Filled by the OPERARIOS lookup and then used as the code for the CATEGORIAS lookup
        // below, which chains operator to sale prices.
        MutableValueHolder category = new MutableValueHolder();
        FieldMap f = new FieldMap();
        f.addField("CODIGO", operator);
        f.addField("TIPO", type);
        f.addField("CATEGORIA", category);
        f.addField("COSTEHORA", hourCost);
        f.addField("COSTEHORAF", holidayHourCost);
        addCodeLookup("CODIGO", f, "OPERARIOS", "Operario");
        FieldMap q = new FieldMap();
        q.addField("TIPO", type);
        q.addField("CODIGO", operator);
        q.addField("NOMBREF", operatorName);
        addCodeLookup("TIPO,CODIGO", q, "CONTACTOS");
        addLookup("CODIGO", q, "OPERARIOS");
        FieldMap f2 = new FieldMap();
        f2.addField("CODIGO", category);
        f2.addField("PVENTA", salePrice);
        f2.addField("PVENTAFEST", holidaySalePrice);
        addCodeLookup("CODIGO", f2, "CATEGORIAS");
        addDateField(serialDate, XDate.CURRENT);
        setLabel(operator, "Operario");
        setDefaultValue(hours, Numbers.ZERO);
        setDefaultValue(price, Numbers.ZERO);
        setDefaultValue(discount, Numbers.ZERO);
        // One runnable serves both validators, so a change of either operator or date re-runs the
        // holiday check and the repricing.
        ThrowingRunnable updateCost = this::updateHourCost;
        addValidator(operator, updateCost);
        addValidator(serialDate, updateCost);
        holiday.addActionListener(e -> recalculatePrice());
        addRequired(vatType);
        if (!context.isAdmin()) {
            setEditable(price, false);
            setEditable(discount, false);
        }
    }

    // Consulta si la fecha es festiva al cambiar de operario o de fecha
    @SneakyThrows
    private void updateHourCost() {
        XDate d = serialDate.getDate();
        boolean b = !ObjectEquality.isEqual(operator.getObject(), lastOperator);
        // The database is queried only when the operator or date changed since the last check, so
        // re-validating an unchanged line keeps a Festivo box set by hand.
        if (b || lastDate == null || !lastDate.equals(d)) {
            try (PreparedStatement q = connection().prepareStatement("CALL FESTIVO (?)")) {
                q.setObject(1, serialDate.getObject());
                ResultSet r = q.executeQuery();
                // The first column of the first row returned by FESTIVO gives the holiday flag for
                // the date.
                r.next();
                holiday.setSelected(r.getBoolean(1));
                // Only the date is recorded here; lastOperator is left for recalculatePrice, which
                // uses it to tell whether the operator changed.
                lastDate = d;
                recalculatePrice();
            }
        }
    }

    /**
     * Replaces the price only when it still equals a derived value or the operator changed, so a
     * price typed by hand is kept. A job hourly price, converted by the exchange rate, takes
     * priority; otherwise the category prices are used, the holiday one when Festivo is ticked.
     * Example: category prices 25 and 37.5 at rate 1 give 25.00 and 37.50; with price 25.00,
     * ticking Festivo sets 37.50 and unticking it restores 25.00.
     */
    private void recalculatePrice() {
        boolean b = !ObjectEquality.isEqual(operator.getObject(), lastOperator);
        BigDecimal current = price.getDecimal();
        BigDecimal t = context.form.hourlyPrice.getDecimal();
        BigDecimal x = context.form.exchangeRate.getDecimal();
        if (t != null) {
            // Example: hourly price 30 at exchange rate 1.5 gives 20.00, rounded half up to two
            // decimals.
            BigDecimal a = t.divide(x, 2, RoundingMode.HALF_UP);
            if (b) {
                price.setObject(a);
                lastOperator = operator.getObject();
                cost.setObject(holiday.isSelected() ? holidayHourCost.getObject() : hourCost.getObject());
                return;
            }
            // A price already equal to the job's hourly price is kept and the category prices are
            // not consulted.
            if (current.compareTo(a) == 0) {
                cost.setObject(holiday.isSelected() ? holidayHourCost.getObject() : hourCost.getObject());
                return;
            }
        }
        // Reached when the job has no hourly price or the price differs from it; if either
        // category price is missing, nothing changes.
        BigDecimal p = (BigDecimal) salePrice.getObject();
        BigDecimal f = (BigDecimal) holidaySalePrice.getObject();
        if (p != null && f != null) {
            BigDecimal a = p.divide(x, 2, RoundingMode.HALF_UP);
            BigDecimal b2 = f.divide(x, 2, RoundingMode.HALF_UP);
            if (b || current.compareTo(a) == 0 || current.compareTo(b2) == 0) {
                BigDecimal n = holiday.isSelected() ? b2 : a;
                price.setObject(n);
                lastOperator = operator.getObject();
                cost.setObject(holiday.isSelected() ? holidayHourCost.getObject() : hourCost.getObject());
            }
        }
    }

    private void buildSummary() {
        ColumnSet s = createColumnSet(8);
        s.addNumberColumn("LINEA", " Línea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
        s.addDateColumn("FECHA", "Fecha", "ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA");
        s.addNumberColumn("OPERARIO", "", context.source.operatorCodeLength());
        s.addLookupColumn(columnName(operatorName), "Operario", 30);
        s.addHiddenColumn("OBSERV");
        s.addMarkColumn("", 1, c -> c.isEmpty("OBSERV") ? null : "X");
        s.addDecimalColumn("HORAS", "  Horas  ", 5, 2);
        // The total is computed for each row from hours, price and discount.
        s.addComputedDecimalColumn("Total", 9, 2, r -> ArticlePricing.applyDiscountTotal(r.getDecimal("HORAS"), r.getDecimal("PRECIO"), r.getDecimal("DESCUENTO")));
    }

    final JComponent buildPanel() {
        FormPanel2 p = new FormPanel2();
        p.setBorder(new FormBorder());
        p.addRowStart("Línea:", line);
        p.addLabeled("  Operario:", operator);
        p.addComponent(operatorName);
        p.nextRow(2);
        p.addRowStart("Fecha:", serialDate);
        p.addLabeled(" ", holiday);
        p.addLabeled("  Horas:", hours);
        // Non-admins get the mark beside hours, admins beside discount.
        if (!context.isAdmin()) {
            p.addIcon(AppIcons.MARK);
            context.addMarkedFields(hours);
        }
        p.addLabeled("  Precio:", price);
        p.addLabeled("  Descuento:", discount);
        p.addText("%");
        if (context.isAdmin()) {
            p.addIcon(AppIcons.MARK);
            context.addMarkedFields(discount);
        }
        p.addLabeled("  IVA:", vatType);
        p.addText("%");
        TabbedPane n = new TabbedPane();
        n.addTab("Datos", p);
        n.addTab("Observaciones", notes);
        n.addTab("Observaciones Internas", internalNotes);
        setContent(n, true);
        SplitPane split = new SplitPane(true, listComponent(), n);
        split.setResizeWeight(1.0);
        return split;
    }

    @Override
    public void prepareNew() throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // Clearing the recorded operator and date makes the first operator or date entered run the
        // holiday query and set the price from scratch.
        updateTaxType();
        lastDate = null;
        lastOperator = null;
        super.prepareNew();
    }

    @Override
    public void onRecordLoaded() {
        // Seeding these from the loaded line stops validation of its unchanged operator or date
        // from re-querying the holiday flag or repricing.
        lastDate = serialDate.getDate();
        lastOperator = operator.getObject();
    }

    /**
     * A fixed VAT on the job wins; otherwise there is no VAT type when the job does not apply VAT
     * or appliesVat returns null, and the session default when it does.
     */
    private void updateTaxType() {
        if (context.form.fixedVat.getObject() != null) {
            vatType.setObject(context.form.fixedVat.getObject());
        } else {
            Boolean vat = context.appliesVat();
            if (vat == null || !vat)
                vatType.setObject(null);
            else
                vatType.setObject(Integer.valueOf(context.session.defaultVatType()));
        }
    }

    @Override
    protected void readHeader(ResultSet r, String prefix) throws EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        super.readHeader(r, prefix);
        // Each header read refreshes the job's labor total and status; the status also goes into
        // the master's saved fields and filters under SITUACION.
        context.form.totalLabor.setObject(r.getObject("TOTALMOB"));
        String situacion = r.getString("SITUACION");
        context.form.status.setObject(situacion);
        context.form.savedFields().put("SITUACION", situacion);
        context.form.filters().set("SITUACION", situacion);
    }

}
