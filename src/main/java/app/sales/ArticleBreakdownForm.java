/*
 * Browse-only header form over the ARTICULOS table that shows one article at a time, binding its
 * code, name and two cost columns to fields owned by the ArticleCostList window. After each load
 * it adds the two cost columns into the window's quantity field and asks the window to fetch the
 * cost. The window's lines panel fills the centre below the header. Printing runs the ARTICDESGL
 * report for the current article, and the custom action opens the window's cost dialog. Passing
 * initData as false skips initialize, so bindings, keys and ordering wait until a caller runs it.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

public class ArticleBreakdownForm extends BaseForm {
    /**
     * Window whose fields this form binds and lays out; the form declares no input controls of its
     * own.
     */
    final ArticleCostList mainWindow;

    ArticleBreakdownForm(ArticleCostList modal) {
        this(modal, true);
    }

    /**
     * With initData false nothing is bound yet, so a subclass must call initialize itself before
     * the form is used.
     */
    protected ArticleBreakdownForm(ArticleCostList modal, boolean initData) {
        super(modal, "ARTICULOS", "Desgloses de artículos");
        mainWindow = modal;
        // Records can be stepped through but not inserted, deleted or edited from this form.
        setNavigable(true);
        setInsertEnabled(false);
        setDeleteEnabled(false);
        setBrowseOnly(true);
        if (initData)
            initialize();
    }

    protected void initialize() {
        // Bindings go through the overridable setRecordValues, so a subclass can change which
        // columns feed which fields.
        setRecordValues(getRecord());
        setKeyFields("CODIGO");
        setOrderBy("CODIGO");
        // Description, quantity and cost are display only; quantity is filled by afterLoad rather
        // than typed.
        setEditable(mainWindow.description, false);
        setEditable(mainWindow.quantity, false);
        setEditable(mainWindow.cost, false);
        setInitialValue((ObjectHolder)mainWindow.cost, (Object) null);
    }

    protected void setRecordValues(FieldMap record) {
        record.bindField("CODIGO", mainWindow.code);
        record.bindField("NOMBRE", mainWindow.description);
        // COSTEBRUTO lands in dateTo and COSTEFIJO in dateFrom; afterLoad reads these two fields
        // back to build the total.
        record.bindField("COSTEBRUTO", mainWindow.dateTo);
        record.bindField("COSTEFIJO", mainWindow.dateFrom);
    }

    final void createPanels() {
        getContentPanel().add(createHeaderPanel(), "North");
        getContentPanel().add(mainWindow.linesPanel.createMainPanel(), "Center");
    }

    protected JPanel createHeaderPanel() {
        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new FormBorder());
        formPanel.addLabeledField("Artículo:", mainWindow.code);
        // The icon marks the extra action, which customAction turns into opening the cost dialog.
        formPanel.addIcon(AppIcons.EXTRA_ACTION);
        formPanel.addLabel(" Precio coste:");
        formPanel.addField(mainWindow.quantity);
        formPanel.newRowLabel("Coste desglose:");
        formPanel.addLabeledField("Nombre:", mainWindow.description);
        formPanel.addLabel(" ");
        formPanel.addWideField(mainWindow.cost);
        // Only the code field is handed to the window's registerFields.
        mainWindow.registerFields(new JComponent[]{mainWindow.code});
        return formPanel;
    }

    @Override
    public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // A missing part clears quantity instead of showing a partial sum; for example 10.50 and
        // 2.25 give 12.75. fetchCost runs in both cases.
        runGuarded(() -> {
            BigDecimal grossCost = (BigDecimal)mainWindow.dateTo.getObject();
            BigDecimal fixedCost = (BigDecimal)mainWindow.dateFrom.getObject();
            if (grossCost != null && fixedCost != null) {
                mainWindow.quantity.setObject(grossCost.add(fixedCost));
            } else {
                mainWindow.quantity.setObject((Object) null);
            }
            mainWindow.fetchCost();
        });
    }

    @Override
    public void print() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Nothing is printed while no article is current.
        if (hasNoRecord())
            return;
        ReportBase report = getContext().getReport("ARTICDESGL");
        // Parameters already on the report are dropped before the new set is passed.
        report.getParameters().clear();
        FieldMap params = new FieldMap("ARTICULO", "ARTICULO_NOM", "FAMILIA", "FAMILIA_NOM", "MATPRIMA", "MATPRIMA_NOM", "MULTINIVEL", "VALORAR");
        // Of the eight declared parameters, only the article code and name and the two flags below
        // are filled in.
        params.setValue("ARTICULO", mainWindow.code.getObject());
        params.setValue("ARTICULO_NOM", mainWindow.description.getObject());
        params.setValue("MULTINIVEL", true);
        params.setValue("VALORAR", false);
        report.print(params);
    }

    @Override
    public void customAction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        String articleCode = mainWindow.code.getString();
        String articleName = mainWindow.description.getString();
        // A null code skips the dialog; a null name is passed through.
        if (articleCode != null)
            mainWindow.showCostDialog(articleCode, articleName);
    }
}
