package app.sales;

import data.jdbc.SQLQuery;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Connection;

import javax.swing.JPanel;

import lib.util.XArray;

/**
 * A follow-up report ("seguimiento") read from a stored procedure: the procedure takes one array,
 * the common arguments (dates, operator, observation text, whether observations print, the
 * concepts included and excluded, and which follow-ups are listed) and then those of the
 * subclass. The options window has the common fields; a subclass adds its own, its tabs, its
 * columns (processRow) and its export titles (writeOutput). Pages are SegmentReport, rows
 * SegmentRowWriter.
 */
public class ProcedureReport extends ReportBase {

    protected final Session session;
    protected final Session context;
    private final String procedure;
    final CodeTable includeConcepts;
    final CodeTable excludeConcepts;
    private FilterDialog dialog;

    private final DateField dateFrom = new DateField();
    private final DateField dateTo = new DateField();
    private final TextField operator = new NumberField(6);
    private final TextField operatorName = new TextField(40);
    private final TextField keys = new TextField(40);
    private final CheckBox notes = new CheckBox("Imprimir observaciones");
    private final ChoiceField followUps = new ChoiceField(false);

    public ProcedureReport(AppContext app, Session session, String procedure, String title) {
        super(app, title);
        this.session = session;
        this.context = session;
        this.procedure = procedure;
        includeConcepts = new CodeTable(app);
        excludeConcepts = new CodeTable(app);
        followUps.addOption("Todos", "T");
        followUps.addOption("Incluidos", "I");
        followUps.addOption("Ninguno", "N");
    }

    /** Builds the options window from the hooks; open shows it. */
    void openDialog() {
        if (dialog == null) {
            dialog = new FilterDialog(this);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) { afterClose(); }
            });
            FieldMap fields = dialog.getFieldMap();
            fields.bind("FECHAINI", dateFrom);
            fields.bind("FECHAFIN", dateTo);
            fields.bind("OPERARIO", operator);
            fields.bind("OPERARIO_NOM", operatorName);
            fields.bind("CLAVES", keys);
            fields.bind("OBSERV", notes);
            fields.bind("SEGUIM", followUps);
            dialog.bindLookup(operator, operatorName, "OPERARIOS", "Operario");
            dialog.addValidator(() -> FilterDialog.checkRange(dateFrom.getObject(), dateTo.getObject(), "Fecha"));
            dialog.setDefault(followUps, "T");
            FormPanel2 data = new FormPanel2();
            addFilterFields(data);
            TabbedPane tabs = new TabbedPane();
            addFilterTab(tabs, data);
            JPanel concepts = new JPanel(new GridLayout(1, 2));
            concepts.add(includeConcepts);
            concepts.add(excludeConcepts);
            tabs.addTab("Conceptos", concepts);
            loadFields(fields);
            beforeOpen();
            JPanel root = new JPanel(new BorderLayout());
            root.add(tabs, BorderLayout.CENTER);
            root.add(createButtonPanel(true), BorderLayout.SOUTH);
            dialog.getContentPane().add(root);
        }
    }

    void showParamDialog() { openDialog(); }

    FilterDialog getDialog() { return dialog != null ? dialog : getFilterDialog(); }

    /** The options window, where the subclass adds its code lookups. */
    FilterDialog getLookups() { return getDialog(); }

    // ---- the hooks of the subclasses

    /** The common fields; a subclass adds its own before or after them. */
    protected void addFilterFields(FormPanel2 form) {
        form.addRow("Fechas:", dateFrom, dateTo);
        form.addRow("Operario:", operator, operatorName);
        form.addRow("Observaciones con:", keys);
        form.addRow("", notes);
        form.addField("Seguimientos:", followUps);
    }

    protected void addFilterTab(TabbedPane tabs, FormPanel2 data) { tabs.addTab("Selección", data); }

    protected void loadFields(FieldMap fields) { }

    protected void beforeOpen() { }

    protected void afterClose() { }

    protected void processRow(ReportTable table, FieldMap params) { }

    protected void applyRow(AddressLines lines) { }

    protected boolean validateQuery(SQLQuery query) { return true; }

    protected void writeOutput(ReportRows rows) throws IOException { }

    /** The common arguments of the procedure, in its order. */
    XArray buildBaseArgs(FieldMap params) {
        XArray args = new XArray();
        args.add(params.getValue("FECHAINI"));
        args.add(params.getValue("FECHAFIN"));
        args.add(params.getValue("OPERARIO"));
        args.add(params.getValue("CLAVES"));
        args.add(params.getBoolean("OBSERV"));
        args.add(listCodes(includeConcepts));
        args.add(listCodes(excludeConcepts));
        args.add(params.isNull("SEGUIM") ? "T" : params.getString("SEGUIM"));
        return args;
    }

    protected XArray buildExtraArgs(FieldMap params) { return buildBaseArgs(params); }

    protected XArray buildArguments(FieldMap params) { return buildExtraArgs(params); }

    /** The codes of a concept list, or null when it has none. */
    XArray listCodes(CodeTable table) {
        XArray codes = new XArray();
        for (FieldMap row : table.getRows()) {
            Object code = row.containsKey("CODIGO") ? row.get("CODIGO") : row.size() > 0 ? row.getValue(0) : null;
            if (code != null) codes.add(code);
        }
        return codes.isEmpty() ? null : codes;
    }

    /** Runs the procedure with the arguments of the options. */
    SQLQuery runQuery(Connection con, FieldMap params) {
        SQLQuery query = new SQLQuery(con, "CALL " + procedure + " (?)");
        query.set(1, buildArguments(params));
        query.run();
        return query;
    }

    @Override
    PageSource createPage(Rectangle area, Connection con, FieldMap params) { return new SegmentReport(this, area, con, params); }

    @Override
    PageSource createTitledPage(Rectangle area, Connection con, FieldMap params) { return new TitleBlock(area, getHeader(), getTitle()); }

    @Override
    ReportRows createRows(ReportOutput out, Connection con, FieldMap params) throws IOException { return new SegmentRowWriter(this, out, con, params); }
}
