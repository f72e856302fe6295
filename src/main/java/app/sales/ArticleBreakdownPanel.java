/*
 * Editable grid-and-form panel over ARTICDESGL lines, each keyed by ARTICULO and MATPRIMA and tied
 * to the article in the window's dataPanel as master. Typing a component code runs a loader and a
 * lookup against ARTICULOS that fill the name and three cost holders, and the holders feed the
 * computed cost and amount grid columns and the read-only cost field. Saves and deletes make the
 * window refetch its cost, and inserts and deletes also reload the visible cost dialog. Units must
 * be greater than zero before a line is accepted.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lombok.SneakyThrows;

public class ArticleBreakdownPanel extends BaseAccessPanel {
    /**
     * The MutableValueHolder fields below have no on-screen control; they only receive UNICAJA,
     * COSTEBRUTO and COSTEFIJO from the ARTICULOS lookup.
     */
    protected TextField articleField = new TextField(15);
    protected TextField nameField = new TextField(45);
    /**
     * Read-only; always holds the gross plus fixed cost computed by updateCostTotal.
     */
    protected DecimalField costField = new DecimalField(6, false);
    protected DecimalField unitsField = new DecimalField(11, 4, false);
    protected NumberField boxesField = new NumberField(6, false);
    protected MutableValueHolder boxCostField = new MutableValueHolder();
    protected MutableValueHolder grossCostField = new MutableValueHolder();
    protected MutableValueHolder fixedCostField = new MutableValueHolder();
    final ArticleCostList mainWindow;

    ArticleBreakdownPanel(ArticleCostList window) {
        this(window, true);
    }

    /**
     * With initData false, a subclass must call initialize itself after setting up its own state.
     */
    protected ArticleBreakdownPanel(ArticleCostList window, boolean initData) {
        super(window, "ARTICDESGL", null);
        mainWindow = window;
        setNavigable(true);
        if (initData)
            initialize();
    }

    protected void setRecordValues(FieldMap record) {
        // ARTICULO is part of the key but has no control on this panel.
        record.addField("ARTICULO");
        record.bindField("MATPRIMA", articleField);
        record.bindField("UNIDADES", unitsField);
        record.bindField("CAJAS", boxesField);
    }

    protected void initialize() {
        setRecordValues(getRecord());
        // The composite key allows one line per article and component pair, so the same component
        // cannot be listed twice under one article.
        setKeyFields("ARTICULO,MATPRIMA");
        // The lines belong to the article shown in the header form
        setMaster(mainWindow.dataPanel);

        // Maps ARTICULOS columns to this panel's fields; the same map is shared by the change
        // loader and the lookup.
        FieldMap linkFields = new FieldMap();
        linkFields.bindField("CODIGO", articleField);
        linkFields.bindField("NOMBRE", nameField);
        linkFields.bindField("UNICAJA", boxCostField);
        linkFields.bindField("COSTEBRUTO", grossCostField);
        linkFields.bindField("COSTEFIJO", fixedCostField);

        onChange(articleField, new ArticleLoader(this, linkFields));
        addLookup("CODIGO", linkFields, "ARTICULOS", "Artículo");
        // The binder is not kept in a field; its constructor receives the window's parent and the
        // article, units, boxes and box-cost fields.
        new LineBinder(this, mainWindow.parent, articleField, unitsField, boxesField, boxCostField);

        // Runs on each record change, so the cost field always follows the current line.
        addRecordListener(this::updateCostTotal);

        // Rejects zero and negatives: 0 or -1.5 raise an SQLException with the message shown, and
        // 0.0001 passes.
        addValidator(unitsField, () -> {
            try {
                if (((BigDecimal)unitsField.getObject()).signum() <= 0) {
                    throw new SQLException("Las unidades deben ser mayor que 0");
                }
            } catch (Throwable throwable) {
                // The validator lambda cannot declare checked exceptions, so sneakyThrow rethrows
                // the SQLException unchanged.
                throw sneakyThrow(throwable);
            }
        });

        setEditable(costField, false);

        buildGrid();
    }

    protected void buildGrid() {
        ColumnSet columns = createColumns(7);
        columns.addSortableColumn("MATPRIMA", "Artículo", 15, "ARTICULO,MATPRIMA");
        columns.addColumn(columnOf(nameField), "Nombre", 30);
        addUnitsColumn(columns);
        // Column names are resolved once here and captured by both computed-column lambdas.
        String grossCostFieldName = columnOf(grossCostField);
        String fixedCostFieldName = columnOf(fixedCostField);
        // Unit cost is gross plus fixed, or empty if either is missing; for example 4.00 plus 1.50
        // gives 5.50.
        columns.addComputedColumn("Precio coste", 6, (Function<FieldMap, Object>) row -> {
            BigDecimal gross = row.getDecimal(grossCostFieldName);
            BigDecimal fixed = row.getDecimal(fixedCostFieldName);
            BigDecimal total = null;
            if (gross != null && fixed != null)
                total = gross.add(fixed);
            return total;
        });
        // Amount is unit cost times units; for example (4.00 + 1.50) × 2.5 gives 13.750, and it
        // stays empty when either cost part is missing.
        columns.addComputedColumn("Importe", 6, (Function<FieldMap, Object>) row -> {
            BigDecimal gross = row.getDecimal(grossCostFieldName);
            BigDecimal fixed = row.getDecimal(fixedCostFieldName);
            BigDecimal units = row.getDecimal("UNIDADES");
            BigDecimal total = null;
            if (gross != null && fixed != null) {
                total = gross.add(fixed).multiply(units);
            }
            return total;
        });
    }

    /**
     * Kept as a separate protected method so a subclass can replace the units column.
     */
    protected void addUnitsColumn(ColumnSet columns) {
        columns.addDecimalColumn("UNIDADES", "Unidades", 11, 4);
    }

    /**
     * The cost field is cleared when either part is missing.
     */
    private void updateCostTotal() {
        BigDecimal costBrutoValue = (BigDecimal)grossCostField.getObject();
        BigDecimal costFijoValue = (BigDecimal)fixedCostField.getObject();
        // Same sum as the Precio coste grid column, but for the current record only.
        if (costBrutoValue != null && costFijoValue != null)
            costField.setObject(costBrutoValue.add(costFijoValue));
        else
            costField.setObject(null);
    }

    protected JComponent createMainPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getGrid(), "Center");
        // Grid on top, editing form along the bottom edge.
        mainPanel.add(createFormPanel(), "South");
        return mainPanel;
    }

    protected JComponent createFormPanel() {
        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new FormBorder());
        formPanel.addLabeledField("Artículo:", articleField);
        // The boxes control goes through an overridable method so a subclass can move or drop it.
        addBoxesField(formPanel);
        formPanel.addLabel("  Unidades:");
        formPanel.addField(unitsField);
        formPanel.addIcon(AppIcons.EXTRA_ACTION);
        formPanel.newRow();
        formPanel.newRowField("Nombre:", nameField);
        formPanel.addLabel("  Precio coste:");
        formPanel.addField(costField);
        // Only the units field is handed to the window's registerFields.
        mainWindow.registerFields(new JComponent[]{unitsField});
        return formPanel;
    }

    protected void addBoxesField(FormPanel2 formPanel) {
        formPanel.addLabel("  Cajas:");
        formPanel.addField(boxesField);
    }

    @Override
    @SneakyThrows
    public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Read before super.save() because the insert state is needed after the save has run; only
        // inserts refresh the cost dialog, plain edits do not.
        boolean wasInInsertMode = isInserting();
        super.save();
        if (wasInInsertMode)
            refreshMainWindow();
    }

    @Override
    @SneakyThrows
    public void afterSave() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.afterSave();
        // Every completed save makes the window refetch its cost.
        mainWindow.fetchCost();
    }

    @Override
    @SneakyThrows
    public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.delete();
        // Unlike save, every delete refreshes the cost dialog.
        refreshMainWindow();
    }

    @Override
    @SneakyThrows
    public void afterDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.afterDelete();
        mainWindow.fetchCost();
    }

    /**
     * Reloads only when the cost dialog exists and is visible, and uses the code and name it
     * currently shows.
     */
    private void refreshMainWindow() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        if (mainWindow.costDialog != null && mainWindow.costDialog.isVisible())
            mainWindow.costDialog.loadBreakdown(mainWindow.costDialog.code, mainWindow.costDialog.name);
    }

    @Override
    public void customAction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // Uses the component on the current line, not the header article, so the dialog opens for
        // that component.
        String articleCode = articleField.getString();
        String articleName = nameField.getString();
        if (articleCode != null)
            mainWindow.showCostDialog(articleCode, articleName);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked, so the original throwable passes through
        // unchanged.
        throw (T) thrown;
    }
}
