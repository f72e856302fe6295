package app.sales;

import data.jdbc.SQLQuery;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import lib.util.XDate;

/**
 * A report of the menus. Its constructor builds its options window (a FilterDialog, bound to a
 * filter FieldMap); open shows it, and "Aceptar" runs the report with those values to the
 * destination chosen: the preview window or the printer, from the pages that the report makes
 * (PageSource subclasses drawing on the print area, under an optional heading such as a
 * TitleBlock), or an Excel, text or PDF file. The report makes its pages, rows or document
 * through one of several hooks, each under the names its subclasses give it; the first that
 * answers is used.
 */
public class ReportBase {

    /** A4 in points. */
    public static final Dimension A4 = new Dimension(595, 842);
    static final Insets MARGINS = new Insets(28, 28, 28, 28);

    static final String SCREEN = "Pantalla", PRINTER = "Impresora", EXCEL = "Excel", TEXT = "Texto", PDF = "PDF", MAIL = "Mail";

    protected AppContext context;
    private String title;
    private FilterDialog filterDialog;
    private ChoiceField destination;
    private ChoiceField printerChoice;
    private String output;
    private String printerName;
    private boolean showDialog = true;
    private boolean portrait = true;
    private FieldMap presetParams;
    private File lastFile;
    private int copies = 1;
    private boolean autoClose;

    public ReportBase(AppContext context, String title) {
        this.context = context;
        this.title = title;
    }

    // ---- identity and context

    AppContext getContext() { return context; }
    AppContext getAppContext() { return context; }
    AppContext context() { return context; }
    AppContext getFrame() { return context; }
    AppContext frame() { return context; }
    AppContext getMainFrame() { return context; }
    AppContext getParentFrame() { return context; }
    AppContext parentFrame() { return context; }

    Connection getConnection() { return context.getConnection(); }
    Connection connection() { return getConnection(); }

    String getTitle() { return title; }
    void setTitle(String title) { this.title = title; }
    void setReportTitle(String title) { setTitle(title); }
    String getReportTitle() { return title; }
    String getReportName() { return title; }
    String getDefaultTitle() { return title; }
    String defaultTitle() { return title; }
    String getCaption() { return title; }

    /** The heading of the pages: the report's title. */
    String getHeader() { return title; }
    String getHeaderText() { return title; }
    String getHeaderData() { return title; }
    String getSubtitle() { return title; }
    String getTitleStyle() { return title; }
    String getCompanyName() { return title; }
    String getPageSetup() { return title; }

    /** The printer of the report, for the formats it builds. */
    String getPrintSettings() { return selectedPrinter(); }

    /** The program's settings, for the formats it builds. */
    Object getSettings() { return context; }

    // ---- the options window

    void setFilterDialog(FilterDialog dialog) { this.filterDialog = dialog; }

    FilterDialog getFilterDialog() { return filterDialog; }
    FilterDialog getParamForm() { return filterDialog; }
    FilterDialog getParameterForm() { return filterDialog; }
    FilterDialog getFilterForm() { return filterDialog; }
    FilterDialog getDetail() { return filterDialog; }

    /** The options window of the reports whose options are a process window (BaseWindow3). */
    private BaseWindow2 optionsWindow;

    void setOptionsWindow(BaseWindow2 window) { optionsWindow = window; }

    /** The options window of the reports whose options are a dialog they make (BaseDialog): its Aceptar runs the report. */
    private BaseDialog optionsDialog;

    void setOptionsDialog(BaseDialog dialog) { optionsDialog = dialog; }

    /** The filter values: those set from outside, or those of the query window, or of the options window or dialog. */
    FieldMap getParameters() {
        if (presetParams != null) return presetParams;
        if (consulta != null) return consulta.getParams();
        if (optionsWindow != null) return optionsWindow.getFieldMap();
        if (optionsDialog != null) return optionsDialog.getFieldMap();
        return filterDialog == null ? new FieldMap() : filterDialog.getFieldMap();
    }

    private Consulta consulta;

    /** The query window of the reports that print the records it selects; its values are the filter values. */
    Consulta consulta() {
        if (consulta == null) consulta = new Consulta(this, title);
        return consulta;
    }

    Consulta getConsulta() { return consulta(); }

    /** Values used in place of the window's, for a run started from outside. */
    void setParams(FieldMap params) { presetParams = params; }

    /** Shows the options window; a report without one runs at once. */
    void open() {
        if (filterDialog != null && showDialog) filterDialog.open();
        else if (optionsWindow != null) {
            // The window shows itself once made; its Aceptar runs the report.
            try { optionsWindow.open(); }
            catch (Exception e) { filterDialogError(e); }
        }
        else if (optionsDialog != null) optionsDialog.open();
        else runNow();
    }

    void setShowDialog(boolean show) { showDialog = show; }
    void setAutoShow(boolean show) { setShowDialog(show); }

    // ---- destination and printer

    /** The destination choice of the options window. */
    ChoiceField getDestinationChoice() {
        if (destination == null) {
            destination = new ChoiceField(false);
            destination.addChoice("Pantalla", SCREEN);
            destination.addChoice("Impresora", PRINTER);
            destination.addChoice("Excel", EXCEL);
            destination.addChoice("PDF", PDF);
            destination.setObject(output != null ? output : SCREEN);
        }
        return destination;
    }

    ChoiceField getDestinationField() { return getDestinationChoice(); }
    ChoiceField getDestinationField(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField createDestinationField() { return getDestinationChoice(); }
    ChoiceField createDestinationField(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField destinationField(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField createDestination(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField createDestinationSelector(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField getDestinationSelector(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField destinationSelector() { return getDestinationChoice(); }
    ChoiceField destinationSelector(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField getDestination(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField getDestinations() { return getDestinationChoice(); }
    ChoiceField getDestinationPanel() { return getDestinationChoice(); }
    ChoiceField getDestinationPanel(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField createDestinationPanel(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField destinationPanel(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField getOutputSelector(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField getOutputChoice(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField outputChoice(boolean withFiles) { return getDestinationChoice(); }
    ChoiceField destination() { return getDestinationChoice(); }

    /** The destination chosen: Pantalla, Impresora, Excel, Texto or PDF. */
    String getDestination() {
        if (destination != null && destination.getObject() != null) return (String) destination.getObject();
        return output != null ? output : SCREEN;
    }

    String getOutputFormat() { return getDestination(); }
    String getOutputType() { return getDestination(); }

    void setDestination(String value) {
        output = value;
        if (destination != null) destination.setObject(value);
    }

    void setOutput(String value) { setDestination(value); }
    void setDefaultDestination(String value) { setDestination(value); }
    void initDestination(String value) { setDestination(value); }
    void selectDestination(String value) { setDestination(value); }
    void setShowPreview(boolean preview) { setDestination(preview ? SCREEN : PRINTER); }
    void setPreview(boolean preview) { setShowPreview(preview); }
    void setAutoPrint(boolean print) { setShowPreview(!print); }
    void setPrintOption(boolean print) { setShowPreview(!print); }
    void setDirectPrinter(String printer) { setPrinter(printer); setDestination(PRINTER); }

    /** The buttons of the options window, with the destination when asked for. */
    JPanel createButtonPanel(boolean withDestination) { return filterDialog.createButtons(withDestination, false); }
    JPanel buttonPanel(boolean withDestination) { return createButtonPanel(withDestination); }
    JPanel createButtons(boolean withDestination, boolean withPreview) { return filterDialog.createButtons(withDestination, withPreview); }
    JPanel getActionPanel(boolean withDestination) { return createButtonPanel(withDestination); }
    JPanel createOutputPanel(boolean withDestination) { return createButtonPanel(withDestination); }
    JPanel outputPanel(boolean withDestination) { return createButtonPanel(withDestination); }

    /** The printer choice: the printers of this machine, empty for the default one. */
    ChoiceField getPrinterField() {
        if (printerChoice == null) {
            printerChoice = createPrinterChoice();
            printerChoice.setObject(printerName);
        }
        return printerChoice;
    }

    public static ChoiceField createPrinterChoice() {
        ChoiceField choice = new ChoiceField(true);
        choice.addChoice("Predeterminada", null);
        for (PrintService service : java.awt.print.PrinterJob.lookupPrintServices())
            choice.addChoice(service.getName(), service.getName());
        return choice;
    }

    ChoiceField getPrinterSelector() { return getPrinterField(); }
    ChoiceField getPrinters() { return getPrinterField(); }
    ChoiceField getPrinterChoice() { return getPrinterField(); }
    ChoiceField printerSelector() { return getPrinterField(); }
    ChoiceField printerName() { return getPrinterField(); }
    ChoiceField getPrinterValue() { return getPrinterField(); }

    void setPrinter(String name) {
        printerName = name;
        if (printerChoice != null) printerChoice.setObject(name);
    }

    void setPrinterName(String name) { setPrinter(name); }
    void usePrinter(String name) { setPrinter(name); }
    /** The destination by its label ("Impresora"), as the point of sale names it beside the printer. */
    void setPrinterLabel(String destination) { setDestination(destination); }
    void setPrinterType(String name) { setPrinter(name); }
    void setDeviceLabel(String name) { setPrinter(name); }
    void addPrinterTitle(String name) { setPrinter(name); }

    String selectedPrinter() {
        Object p = printerChoice == null ? printerName : printerChoice.getObject();
        return p == null || "".equals(p) ? null : p.toString();
    }

    void setPortrait(boolean portrait) { this.portrait = portrait; }

    /** The sheet of paper, turned when the report is landscape. */
    Dimension getPaperSize() { return portrait ? new Dimension(A4) : new Dimension(A4.height, A4.width); }

    /** The part of the sheet inside the margins. */
    Rectangle getPrintArea() {
        Dimension d = getPaperSize();
        return new Rectangle(MARGINS.left, MARGINS.top, d.width - MARGINS.left - MARGINS.right, d.height - MARGINS.top - MARGINS.bottom);
    }

    // ---- the hooks: the pages, the heading drawn over them, the rows, a document, a format

    PageSource createPage(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createPageSource(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createPages(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createPart(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createPreview(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createPrintable(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createReport(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createSection(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createSource(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createView(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createSummaryTable(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createTable(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createDetailSection(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }

    PageSource createTitlePage(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createTitledPage(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createTitleBlock(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createHeader(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createFrame(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createTotalsPage(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createSummaryCursor(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }
    PageSource createDetailPage(Rectangle area, Connection con, FieldMap params) throws SQLException { return null; }

    ReportRows createRows(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createExporter(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createReport(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createExport(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createRowSource(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createTable(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createWriter(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createDataSheet(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createSink(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createTablePage(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createReader(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }
    ReportRows createDataSource(ReportOutput out, Connection con, FieldMap params) throws IOException, SQLException { return null; }

    BaseDocument2 createDocument(FieldMap params) { return null; }
    BaseDocument2 buildPrintJob(FieldMap params) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { return null; }
    BaseDocument2 createDataSet(FieldMap params) { return null; }
    BaseDocument2 createJob(FieldMap params) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { return null; }
    BaseDocument2 newView(FieldMap params) { return null; }
    BaseDocument2 newPage(FieldMap params) { return null; }
    BaseDocument2 createLayout(FieldMap params) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { return null; }
    BaseDocument2 createReport(FieldMap params) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { return null; }

    ExportFormat createListing() { return null; }
    ExportFormat createRenderer() { return null; }
    ExportFormat createSpec() { return null; }
    ExportFormat createReport() { return null; }
    ExportFormat createExport() { return null; }
    ExportFormat createFactory() { return null; }
    ExportFormat createModel() { return null; }
    ExportFormat newDataSource() { return null; }
    ExportFormat createFormat() { return null; }
    ExportFormat createExportFormat() { return null; }
    ExportFormat createDocument() { return null; }
    ExportFormat createView() { return null; }

    /** The query of the report, for the subclasses that make one. */
    SQLQuery buildQuery(Connection con, FieldMap params) throws SQLException { return null; }
    SQLQuery createQuery(Connection con, FieldMap params) { return null; }

    /** The name of the file a document is written to. */
    String getFileName(FieldMap params) { return getDocumentName(params); }
    String getDocumentName(FieldMap params) { return documentName(params); }
    String documentName(FieldMap params) { return buildDocumentName(params); }
    String buildDocumentName(FieldMap params) { return buildFileName(params); }
    String buildFileName(FieldMap params) { return buildJobName(params); }
    String buildJobName(FieldMap params) { return title; }

    // Parts of the SQL and of the rows that some subclasses add.
    protected void appendTitle(StringBuilder sql) { }
    protected void appendSubtitle(StringBuilder sql) { }
    protected void appendDetail(StringBuilder sql) { }
    protected void appendSummary(StringBuilder sql) { }
    protected void appendFooter(StringBuilder sql) { }
    protected String getRemarks(ResultSet rs) throws SQLException { return null; }
    protected String getArticleName(SQLQuery query) { return null; }
    protected void collectColumns(Map map) { }
    protected void addExtraRows(ReportTable table, ArrayList rows) { }

    // ---- running

    private ExportFormat format() {
        ExportFormat f = createListing();
        if (f == null) f = createRenderer();
        if (f == null) f = createSpec();
        if (f == null) f = createReport();
        if (f == null) f = createExport();
        if (f == null) f = createFactory();
        if (f == null) f = createModel();
        if (f == null) f = newDataSource();
        if (f == null) f = createFormat();
        if (f == null) f = createExportFormat();
        if (f == null) f = createDocument();
        if (f == null) f = createView();
        if (f != null) f.attach(this);
        return f;
    }

    private BaseDocument2 document(FieldMap params) throws Exception {
        BaseDocument2 d = createDocument(params);
        if (d == null) d = buildPrintJob(params);
        if (d == null) d = createDataSet(params);
        if (d == null) d = createJob(params);
        if (d == null) d = newView(params);
        if (d == null) d = newPage(params);
        if (d == null) d = createLayout(params);
        if (d == null) d = createReport(params);
        return d;
    }

    /** The main pages and the pages drawn under them, for the given print area. */
    PageSource[] pageSources(Rectangle area, Connection con, FieldMap params) throws Exception {
        ExportFormat f = format();
        if (f != null) return f.pageSources(area, params);
        BaseDocument2 d = document(params);
        if (d != null) {
            // A document is laid on its own paper.
            paper = d.getPageSize();
            firstPass(d.getQuery());
            Rectangle own = d.getPrintArea();
            PageSource back = d.createBackPage(own, con, params);
            // The main pages go below a heading of the page's top.
            Rectangle body = new Rectangle(own);
            if (back instanceof TitleBlock) {
                body.y += TitleBlock.HEIGHT;
                body.height -= TitleBlock.HEIGHT;
            }
            return new PageSource[] { d.createPage(body, con, params), back };
        }
        firstPass(con, params);
        PageSource heading = createTitlePage(area, con, params);
        if (heading == null) heading = createTitledPage(area, con, params);
        if (heading == null) heading = createTitleBlock(area, con, params);
        if (heading == null) heading = createHeader(area, con, params);
        if (heading == null) heading = createFrame(area, con, params);
        if (heading == null) heading = createTotalsPage(area, con, params);
        if (heading == null) heading = createSummaryCursor(area, con, params);
        if (heading == null) heading = createDetailPage(area, con, params);
        // The main pages go below a heading of the page's top.
        Rectangle body = new Rectangle(area);
        if (heading instanceof TitleBlock) {
            body.y += TitleBlock.HEIGHT;
            body.height -= TitleBlock.HEIGHT;
        }
        PageSource main = createPage(body, con, params);
        if (main == null) main = createPageSource(body, con, params);
        if (main == null) main = createPages(body, con, params);
        if (main == null) main = createPart(body, con, params);
        if (main == null) main = createPreview(body, con, params);
        if (main == null) main = createPrintable(body, con, params);
        if (main == null) main = createReport(body, con, params);
        if (main == null) main = createSection(body, con, params);
        if (main == null) main = createSource(body, con, params);
        if (main == null) main = createView(body, con, params);
        if (main == null) main = createSummaryTable(body, con, params);
        if (main == null) main = createTable(body, con, params);
        if (main == null) main = createDetailSection(body, con, params);
        if (main == null) return new PageSource[] { heading, null };
        return new PageSource[] { main, heading };
    }

    /**
     * Runs the query the report makes from its options, when it has not run it itself: for the
     * two-pass reports this is the procedure's first call, with the filters, which fills the
     * temporary tables that their pages and rows read back with a call without them.
     */
    private void firstPass(Connection con, FieldMap params) throws SQLException {
        SQLQuery query = createQuery(con, params);
        if (query == null) query = buildQuery(con, params);
        firstPass(query);
    }

    /** Runs the query once with the options, unless it has run. A document's query is its own (getQuery). */
    private static void firstPass(SQLQuery query) throws SQLException {
        if (query == null) return;
        try {
            query.getColumnCount();
        } catch (RuntimeException notRun) {
            query.run();
        }
    }

    /** The rows of the export into out. */
    ReportRows rows(ReportOutput out, Connection con, FieldMap params) throws Exception {
        ExportFormat f = format();
        if (f != null) {
            lib.util.XMap map = f.buildParameters(params);
            f.runFirstPass(map);
            return f.createRows(out, map);
        }
        BaseDocument2 d = document(params);
        if (d != null) {
            firstPass(d.getQuery());
            ReportRows r = d.createRows(out, con, params);
            if (r != null) return r;
        }
        firstPass(con, params);
        ReportRows r = createRows(out, con, params);
        if (r == null) r = createExporter(out, con, params);
        if (r == null) r = createReport(out, con, params);
        if (r == null) r = createExport(out, con, params);
        if (r == null) r = createRowSource(out, con, params);
        if (r == null) r = createTable(out, con, params);
        if (r == null) r = createWriter(out, con, params);
        if (r == null) r = createDataSheet(out, con, params);
        if (r == null) r = createSink(out, con, params);
        if (r == null) r = createTablePage(out, con, params);
        if (r == null) r = createReader(out, con, params);
        if (r == null) r = createDataSource(out, con, params);
        return r;
    }

    /** The paper of the last pages made: the report's, or that of its document. */
    private Dimension paper;

    /** Every page of the report, each with the page drawn under it, or null. */
    List<PageBox[]> makePages(FieldMap params) throws Exception {
        paper = getPaperSize();
        PageSource[] sources = pageSources(getPrintArea(), getConnection(), params);
        List<PageBox[]> pages = new ArrayList<>();
        if (sources[0] == null) return pages;
        for (int i = 1; ; i++) {
            PageBox page = sources[0].pageAt(i);
            if (page == null) break;
            pages.add(new PageBox[] { page, null });
        }
        if (sources[1] instanceof TitleBlock) ((TitleBlock) sources[1]).setPageCount(pages.size());
        if (sources[1] != null)
            for (int i = 0; i < pages.size(); i++) pages.get(i)[1] = sources[1].pageAt(i + 1);
        return pages;
    }

    /** Writes the rows of the report to a file whose extension gives its kind; returns the rows written. */
    int exportTo(File file, FieldMap params) throws Exception {
        try (ReportOutput out = new ReportOutput(file)) {
            ReportRows rows = rows(out, getConnection(), params);
            if (rows == null) throw new ValidationException("Este informe no se puede exportar");
            rows.writeAll();
            return out.getRowCount();
        }
    }

    /** Writes the pages of the report to a PDF file; returns the pages written. */
    int writePdf(File file, FieldMap params) throws Exception {
        List<PageBox[]> pages = makePages(params);
        if (pages.isEmpty()) throw new ValidationException("No hay datos que listar.");
        writePdf(file, pages);
        return pages.size();
    }

    private void writePdf(File file, List<PageBox[]> pages) throws Exception {
        try (DocumentFile doc = new DocumentFile(file, paper)) {
            for (PageBox[] p : pages) doc.addPage(p[0], p[1]);
        }
    }

    /** Runs the report with the given values to the destination chosen. */
    void print(FieldMap params) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        try {
            // Sent by mail: the page source mails each document as it makes it; nothing is shown.
            if (MAIL.equals(output)) {
                paper = getPaperSize();
                PageSource[] sources = pageSources(getPrintArea(), getConnection(), params);
                if (sources[0] != null) DocumentFile.write(null, sources[0], sources[1]);
                return;
            }
            String dest = getDestination();
            // The rows go to an Excel workbook or, when the file chosen is a .csv or .txt, to a
            // text file: the reports that check for "Excel" make the same rows for both.
            // The pages are made before a PDF file is asked for: with none, nothing is written.
            // A report's own text file (Texto, the VAT returns' file) is written by its exportTo.
            List<PageBox[]> pages = EXCEL.equals(dest) || TEXT.equals(dest) ? null : makePages(params);
            if (pages != null && pages.isEmpty()) {
                JOptionPane.showMessageDialog(null, "No hay datos que listar.", title, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (EXCEL.equals(dest) || PDF.equals(dest) || TEXT.equals(dest)) {
                File file = chooseFile(EXCEL.equals(dest) ? "xlsx" : TEXT.equals(dest) ? "txt" : "pdf", params);
                if (file == null) return;
                if (PDF.equals(dest)) writePdf(file, pages);
                else exportTo(file, params);
                lastFile = file;
                return;
            }
            if (autoClose && filterDialog != null) filterDialog.dispose();
            // A report printed without its options dialog (tickets) goes to its printer unasked.
            if (PRINTER.equals(dest)) printPages(pages, showDialog);
            else new ReportPreview(title, pages, paper, () -> {
                try { printPages(pages, true); }
                catch (Exception e) { filterDialogError(e); }
            }).setVisible(true);
        }
        catch (EOFException | FileNotFoundException | InterruptedIOException | UnsupportedEncodingException | SocketException | SQLException e) {
            throw e;
        }
        catch (PrinterAbortException e) {
            // The print dialog was cancelled.
        }
        catch (Exception e) {
            SQLException s = new SQLException(e.getMessage() == null ? e.toString() : e.getMessage());
            s.initCause(e);
            throw s;
        }
    }

    private void filterDialogError(Exception e) {
        if (filterDialog != null) filterDialog.showError(e);
        else if (optionsWindow != null) JOptionPane.showMessageDialog(optionsWindow, Dialogs.wrap(e.getMessage() != null ? e.getMessage() : e.toString()), title, JOptionPane.ERROR_MESSAGE);
        else {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, Dialogs.wrap(e.getMessage() != null ? e.getMessage() : e.toString()), title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Prints the pages on the printer chosen, asking for it when interactive. */
    void printPages(List<PageBox[]> pages, boolean interactive) throws PrinterException {
        PageSource main = new PageSource(null) {
            @Override public PageBox pageAt(int page) { return page <= pages.size() ? pages.get(page - 1)[0] : null; }
        };
        PageSource under = new PageSource(null) {
            @Override public PageBox pageAt(int page) { return page <= pages.size() ? pages.get(page - 1)[1] : null; }
        };
        new PagePrinter(paper != null ? paper : getPaperSize(), new Insets(0, 0, 0, 0), !portrait, false, main, under, interactive, selectedPrinter(), copies, 1).printAll();
    }

    private File chooseFile(String extension, FieldMap params) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(getFileName(params).replaceAll("[\\\\/:*?\"<>|]", "_") + "." + extension));
        FileNameExtensionFilter type = new FileNameExtensionFilter(extension.toUpperCase() + " (*." + extension + ")", extension);
        chooser.setFileFilter(type);
        if ("xlsx".equals(extension))
            chooser.addChoosableFileFilter(new FileNameExtensionFilter("Texto separado por ';' (*.csv, *.txt)", "csv", "txt"));
        if (chooser.showSaveDialog(filterDialog) != JFileChooser.APPROVE_OPTION) return null;
        File file = chooser.getSelectedFile();
        if (chooser.getFileFilter() instanceof FileNameExtensionFilter) type = (FileNameExtensionFilter) chooser.getFileFilter();
        boolean text = file.getName().toLowerCase().matches(".*\\.(csv|txt)");
        if (!type.accept(file) && !("xlsx".equals(extension) && text)) file = new File(file.getPath() + "." + type.getExtensions()[0]);
        return file;
    }

    /** The file of the last export. */
    File getLastFile() { return lastFile; }

    /** Runs the report with the filter values. */
    void print() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(getParameters()); }

    void run(FieldMap params) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(params); }
    void launch(FieldMap params) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(params); }
    void start(FieldMap params) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(params); }
    void generate() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(); }

    /** Runs the report now, showing any error. */
    void runNow() {
        try { print(); }
        catch (Exception e) { filterDialogError(e); }
    }

    // Runs started from another window with the values of a record: they go into the filter
    // values and the report runs with them.

    private void preset(FieldMap values) {
        if (presetParams == null && consulta == null && optionsWindow == null && optionsDialog == null && filterDialog == null) presetParams = new FieldMap();
        getParameters().copyFrom(values);
    }

    void printRecord(FieldMap values) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { runPrint(values); }
    void runPrint(FieldMap values) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { applyParameters(values); }
    void applyFilters(FieldMap values) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { preset(values); print(); }
    void applyFilter(FieldMap values) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { applyFilters(values); }
    void applyParameters(FieldMap values) { preset(values); runNow(); }
    void executeAction(FieldMap values) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { applyParameters(values); }
    void doPrint(FieldMap values) { applyParameters(values); }

    /**
     * The values of a record handed to the report (AppContext.runReport), for a report that takes
     * them its own way: it overrides one of the names of this chain, which ends in printing the
     * record (printRecord, runPrint, applyParameters). The others show their options with the values.
     */
    void fillData(FieldMap values) { fillParams(values); }
    void fillParams(FieldMap values) { loadFilters(values); }
    void loadFilters(FieldMap values) { selectRecord(values); }
    @lombok.SneakyThrows
    void selectRecord(FieldMap values) { printRecord(values); }

    /** Whether the report takes the values of a record its own way (an override of the fillData chain). */
    boolean fillsOwnWay() {
        for (Class<?> c = getClass(); c != ReportBase.class; c = c.getSuperclass())
            for (String name : new String[] { "fillData", "fillParams", "loadFilters", "selectRecord", "printRecord", "runPrint", "applyParameters" })
                try {
                    c.getDeclaredMethod(name, FieldMap.class);
                    return true;
                } catch (NoSuchMethodException e) {
                    // not this one
                }
        return false;
    }
    /** Runs the report with the values a window hands it (the notes to mail), to the output set. */
    void run(ParamSet values) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { print(values); }

    // ---- filling tables from a query

    private static String nameOf(Object column) {
        return column instanceof ReportTable.Column ? ((ReportTable.Column) column).getName() : String.valueOf(column);
    }

    /** Whether the query has a column of that name: a column of the table that the query lacks is left alone. */
    private static boolean inQuery(SQLQuery query, String name) {
        try {
            query.findColumn(name);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Sets the named columns of the table from the current row of the query. */
    public static void copyRow(SQLQuery query, ArrayList columns, ReportTable table) {
        for (Object c : columns) {
            // Saved layout rows give the columns of each.
            if (c instanceof List) { copyRow(query, new ArrayList((List) c), table); continue; }
            String name = nameOf(c);
            if (name != null && table.hasColumn(name) && inQuery(query, name)) table.overwrite(name, query.get(name));
        }
    }

    /** Sets the named columns from the current row of the query and prints the line. */
    public static void fillRow(SQLQuery query, ArrayList columns, ReportTable table) {
        copyRow(query, columns, table);
        table.emit();
    }

    /** As fillRow, each column from the query column named as it past its first from characters (L.ARTICULO from ARTICULO). */
    public static void fillRow(SQLQuery query, int from, ArrayList columns, ReportTable table) {
        for (Object c : columns) {
            String name = nameOf(c);
            if (name != null && table.hasColumn(name) && inQuery(query, name.substring(from))) table.overwrite(name, query.get(name.substring(from)));
        }
        table.emit();
    }

    public static void printRow(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void printColumns(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void printDetail(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void printRecord(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void writeRecord(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void writeRecord(SQLQuery query, int from, ArrayList columns, ReportTable table) { fillRow(query, from, columns, table); }
    public static void writeRow(SQLQuery query, ArrayList columns, ReportTable table) { fillRow(query, columns, table); }
    public static void copyField(SQLQuery query, ArrayList columns, ReportTable table) { copyRow(query, columns, table); }
    public static void copyRows(SQLQuery query, ArrayList columns, ReportTable table) { copyRow(query, columns, table); }
    /** Sets the columns of saved layout rows (ReportTable.getRows) from the current row of the query and prints them. */
    public static void addRows(SQLQuery query, ArrayList rows, ReportTable table) {
        for (Object r : rows)
            copyRow(query, r instanceof List ? new ArrayList((List) r) : new ArrayList(List.of(r)), table);
        table.emit();
    }

    // ---- laying out documents: cells are the lines of the body (a FieldMap row, a line of text,
    // or null for a blank line), overflow the lines of text that follow them

    private static final java.util.Map<KeyValueTable, FontStyle> textStyles = new java.util.WeakHashMap<>();

    /** The style of the text lines of a table. */
    public static void applyFont(KeyValueTable table, FontStyle style) { textStyles.put(table, style); }
    public static void applyStyle(KeyValueTable table, FontStyle style) { applyFont(table, style); }
    public static void setup(KeyValueTable table, FontStyle style) { applyFont(table, style); }
    public static void setFont(KeyValueTable table, FontStyle style) { applyFont(table, style); }

    private static String textColumn(KeyValueTable table) {
        return table.hasRow("NOMBRE") ? "NOMBRE" : table.hasRow("TEXTO") ? "TEXTO" : null;
    }

    /** Width of the text lines of a table: its NOMBRE or TEXTO column, or the whole table. */
    public static int getTextWidth(KeyValueTable table) {
        String c = textColumn(table);
        return c != null ? table.getCellWidth(c) : table.getBounds().width;
    }

    /** A text split into the lines that fit the text width of the table. */
    public static java.util.LinkedList wrapLines(KeyValueTable table, String text) {
        java.util.LinkedList lines = new java.util.LinkedList();
        if (text == null) return lines;
        String c = textColumn(table);
        FontStyle style = textStyles.getOrDefault(table, c != null ? table.getStyle(c) : FontStyle.DEFAULT);
        int width = Math.max(1, getTextWidth(table));
        for (String para : text.replace("\r", "").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && style.stringWidth(next) > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(next);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public static java.util.LinkedList splitLines(KeyValueTable table, String text) { return wrapLines(table, text); }
    public static java.util.LinkedList splitNotes(KeyValueTable table, String text) { return wrapLines(table, text); }
    public static java.util.LinkedList splitText(KeyValueTable table, String text) { return wrapLines(table, text); }
    public static java.util.LinkedList textLines(KeyValueTable table, String text) { return wrapLines(table, text); }
    public static java.util.LinkedList wrapText(KeyValueTable table, String text) { return wrapLines(table, text); }
    public static java.util.LinkedList buildExtraRows(KeyValueTable table, String text) { return wrapLines(table, text); }

    /** True when a blank line must go before the next block: the last line is not blank and not at a page's top. */
    public static boolean needsSeparator(lib.util.XArray cells, KeyValueTable table) {
        int perPage = Math.max(1, table.getCount());
        return !cells.isEmpty() && cells.get(cells.size() - 1) != null && cells.size() % perPage != 0;
    }

    public static boolean needsSpacer(lib.util.XArray cells, KeyValueTable table) { return needsSeparator(cells, table); }
    public static boolean needsBlankLine(lib.util.XArray cells, KeyValueTable table) { return needsSeparator(cells, table); }

    /** Pages the body lines and text lines take, with room for a footer of the given height on the last. */
    public static int countPages(lib.util.XArray cells, lib.util.XArray overflow, KeyValueTable table, int footerHeight) {
        int perPage = Math.max(1, table.getCount());
        int lineHeight = Math.max(1, table.getRowHeight());
        int footerLines = (footerHeight + lineHeight - 1) / lineHeight;
        int total = cells.size() + overflow.size() + footerLines;
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    /** Adds the summary rows after the body lines, after a blank line when one is needed. */
    public static void appendSummary(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) {
        if (summary.isEmpty()) return;
        if (needsSeparator(cells, table)) cells.add(null);
        cells.addAll(summary);
    }

    public static void appendTotals(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) { appendSummary(cells, summary, overflow, table, footerHeight); }
    public static void addHeaderRows(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) { appendSummary(cells, summary, overflow, table, footerHeight); }
    public static void appendRows(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) { appendSummary(cells, summary, overflow, table, footerHeight); }
    public static void layoutRows(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) { appendSummary(cells, summary, overflow, table, footerHeight); }
    public static void prepareRows(lib.util.XArray cells, lib.util.XArray summary, lib.util.XArray overflow, KeyValueTable table, int footerHeight) { appendSummary(cells, summary, overflow, table, footerHeight); }

    /**
     * Once the body lines are all printed, prints the text lines from overflowIndex in the text
     * column while the table has room; returns the index of the next text line.
     */
    public static int fillOverflow(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) {
        if (cellIndex < cells.size()) return overflowIndex;
        String column = table.hasColumn("NOMBRE") ? "NOMBRE" : table.hasColumn("TEXTO") ? "TEXTO" : null;
        while (overflowIndex < overflow.size() && table.remainingLines() > 0) {
            Object line = overflow.get(overflowIndex++);
            if (line != null && column != null) table.set(column, line);
            table.emit();
        }
        return overflowIndex;
    }

    public static int fillFooter(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }
    public static int fillNotes(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }
    public static int fillTextRows(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }
    public static int fillRowsFrom(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }
    public static int fillPage(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }
    public static int layoutRows(lib.util.XArray cells, int cellIndex, lib.util.XArray overflow, int overflowIndex, ReportTable table) { return fillOverflow(cells, cellIndex, overflow, overflowIndex, table); }

    /** True when the lines left on the table's page are at least the given height. */
    public static boolean hasRoom(ReportTable table, int height) { return table.remainingLines() * table.getLineHeight() >= height; }
    public static boolean hasFooterRoom(ReportTable table, int height) { return hasRoom(table, height); }
    public static boolean hasSpace(ReportTable table, int height) { return hasRoom(table, height); }
    public static boolean hasRoomFor(ReportTable table, int height) { return hasRoom(table, height); }
    public static boolean hasSpaceFor(ReportTable table, int height) { return hasRoom(table, height); }
    public static boolean isComplete(ReportTable table, int height) { return hasRoom(table, height); }

    /** Marks the table's page with a text, such as that of a void invoice. */
    public static void stamp(ReportTable table, String text) { table.addStamp(text); }
    public static void markDraft(ReportTable table) { stamp(table, "BORRADOR"); }

    /** Marks a copy's page with the copy text of its format. */
    public static void stampCopy(ReportTable table, int footerHeight, String text) { if (text != null) stamp(table, text); }
    public static void markCopy(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void markCopies(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void repeatBlock(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void addFooter(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void drawCopyMark(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void drawLabel(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }
    public static void applyStyle(ReportTable table, int footerHeight, String text) { stampCopy(table, footerHeight, text); }

    /** A text centred in the given area, such as the copy label of a format. */
    public static TextBlock createLabel(Rectangle area, String text, FontStyle style) { return new TextBlock(area, text, style); }
    public static TextBlock createCopyLabel(Rectangle area, String text, FontStyle style) { return createLabel(area, text, style); }

    // ---- other steps of the subclasses

    /** A piece of work whose errors are shown to the user. */
    public interface Task { void run() throws Exception; }

    void runTask(Task task) {
        try { task.run(); }
        catch (Exception e) { filterDialogError(e); }
    }

    void runDbTask(Task task) { runTask(task); }
    void execute(Task task) { runTask(task); }

    /**
     * Runs the report with the values handed, in place of those of its options window: a record's
     * print dialog (a delivery note's) hands its key, which the options' range would not take.
     */
    void runReport(FieldMap params) {
        try { print(params); }
        catch (Exception e) { filterDialogError(e); }
    }

    /** Runs the report with the given values away from the event thread. */
    void newReportThread(FieldMap params) { new Thread(() -> runReport(params), title).start(); }

    SQLQuery openQuery(Connection con, FieldMap params) throws SQLException { return buildQuery(con, params); }
    SQLQuery buildDetailQuery(Connection con, FieldMap params) { return createQuery(con, params); }

    /** Enables or disables running the report from its window. */
    void setPrintable(boolean enabled) { if (filterDialog != null) filterDialog.setPrintEnabled(enabled); }

    /** Copies printed of each page. */
    void setCopies(int copies) { this.copies = Math.max(1, copies); }

    /** Closes the options window once the report has run. */
    void setAutoClose(boolean close) { autoClose = close; }

    // Options that the reports set and this framework has no use for.
    void initialize() { }
    void init() { }
    void initLayout() { }
    void createDefaultForm() { }
    void setShowTitle(boolean show) { }
    // ConsumptionOptions flags the combinations without value, detail or reference before every
    // run, and runs the report all the same: nothing here refuses them.
    void setInvalidCombo(boolean invalid) { }
    void setOption(boolean option) { }
    void setDefaultOption(boolean option) { }
    void setByClient(boolean byClient) { }
    void setTruncateTitle(boolean truncate) { }
    void addSection(String name) { }
    void addParameter(String name) { }
    boolean isHighResolution() { return false; }
    void addExtraColumns(ReportTable table) { }
    void addExtraTitleColumns(ReportTable table) { }
    void writeExtraTitles(ReportTable table, SQLQuery query) { }
    void writeExtraValues(ReportTable table, SQLQuery query) { }
}
