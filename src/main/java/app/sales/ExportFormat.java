package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * What a report prints, apart from its options window: the report builds it, and it makes the
 * pages (and the pages drawn under them) and the export rows from the filter values turned into
 * an XMap. Like the report, it has each hook under several names; the first that answers is used.
 * It also holds the query that its pages read.
 */
public class ExportFormat implements AutoCloseable {

    private ReportBase report;
    private Connection connection;
    private String title;
    private Object settings;
    private String pageSetup;
    private String printSettings;
    private SQLQuery query;

    public ExportFormat() { }

    /** Joins the format to the report that runs it. */
    void attach(ReportBase report) {
        this.report = report;
        if (title == null) title = report.getTitle();
    }

    ReportBase getReport() { return report; }

    void setConnection(Connection connection) { this.connection = connection; }

    Connection getConnection() { return connection != null ? connection : report.getConnection(); }
    Connection getDatabase() { return getConnection(); }
    Connection getSource() { return getConnection(); }
    Connection connection() { return getConnection(); }

    AppContext context() { return report.getContext(); }
    AppContext getAppContext() { return report.getContext(); }

    String getTitle() { return title; }
    void setTitle(String title) { this.title = title; }
    void setReportTitle(String title) { setTitle(title); }
    void setHeader(String title) { setTitle(title); }

    void setSettings(Object settings) { this.settings = settings; }
    Object getSettings() { return settings; }
    void setPageSetup(String pageSetup) { this.pageSetup = pageSetup; }
    String getPageSetup() { return pageSetup != null ? pageSetup : title; }
    void setPrintSettings(String printSettings) { this.printSettings = printSettings; }

    // ---- the query its pages read

    /** A query on the report's connection, kept as the current one. */
    SQLQuery createQuery(String sql) { query = new SQLQuery(getConnection(), sql); return query; }
    SQLQuery newQuery(String sql) { return createQuery(sql); }
    SQLQuery query(String sql) { return createQuery(sql); }
    SQLQuery prepareQuery(String sql) { return createQuery(sql); }

    PreparedStatement prepare(String sql) throws SQLException { return getConnection().prepareStatement(sql); }
    PreparedStatement prepareStatement(String sql) throws SQLException { return prepare(sql); }

    SQLQuery getQuery() { return query; }
    SQLQuery query() { return query; }
    SQLQuery dataQuery() { return query; }
    void setQuery(SQLQuery query) { this.query = query; }
    void addQuery(SQLQuery query) { setQuery(query); }
    void bindQuery(SQLQuery query) { setQuery(query); }

    /** Keeps the query as the one its pages read; it runs once given its values (runFirstPass). */
    void prepare(SQLQuery query) { setQuery(query); }
    void prepareQuery(SQLQuery query) { prepare(query); }

    /** Closes the query its pages read. */
    @Override
    public void close() {
        if (query != null) query.close();
        query = null;
    }

    // Steps some subclasses run while they are built.
    void initialize() { }
    void init() { }
    void setUp() { }
    void initFormat() { }
    void initFields() { }

    Map newTotals() { return new LinkedHashMap(); }

    /** A PDF document file, for the formats that write their pages to one. */
    DocumentFile openDocument(File file) { return new DocumentFile(file); }
    DocumentFile createDocument(File file) { return openDocument(file); }

    // ---- the hooks

    /** The filter values of the options window as an XMap. */
    XMap buildParameters(FieldMap params) {
        XMap map = new XMap();
        for (String name : params.getColumnNames()) map.put(name, params.get(name));
        return map;
    }

    PageSource createPage(Rectangle area, XMap map) throws SQLException { return null; }
    PageSource createPageSource(Rectangle area, XMap map) throws SQLException { return null; }
    PageSource createPageView(Rectangle area, XMap map) throws SQLException { return null; }
    PageSource createPrintView(Rectangle area, XMap map) { return null; }
    PageSource createFirstPage(Rectangle area, XMap map) throws SQLException { return null; }
    PageSource createMainSource(Rectangle area, XMap map) throws SQLException { return null; }
    PageSource createSection(Rectangle area, XMap map) throws SQLException { return null; }

    /** The main pages: the first hook that gives them. */
    PageSource openPreview(Rectangle area, XMap map) {
        try {
            PageSource p = createPage(area, map);
            if (p == null) p = createPageSource(area, map);
            if (p == null) p = createPageView(area, map);
            if (p == null) p = createFirstPage(area, map);
            if (p == null) p = createMainSource(area, map);
            if (p == null) p = createSection(area, map);
            return p;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    PageSource createAlternatePageSource(Rectangle area, XMap map) { return null; }
    PageSource createAltPageView(Rectangle area, XMap map) { return null; }
    PageSource createBackSource(Rectangle area, XMap map) { return null; }
    PageSource createSubPage(Rectangle area, XMap map) { return null; }
    PageSource createDetail(Rectangle area, XMap map) { return null; }
    PageSource createNextPage(Rectangle area, XMap map) { return null; }
    PageSource createTitledPage(Rectangle area, XMap map) { return null; }
    PageSource createTitleBlock(Rectangle area, XMap map) { return null; }

    /** The pages drawn under the main ones (the frame of a form), or null. */
    PageSource underPages(Rectangle area, XMap map) {
        PageSource p = createAlternatePageSource(area, map);
        if (p == null) p = createPrintView(area, map);
        if (p == null) p = createAltPageView(area, map);
        if (p == null) p = createBackSource(area, map);
        if (p == null) p = createSubPage(area, map);
        if (p == null) p = createDetail(area, map);
        if (p == null) p = createNextPage(area, map);
        if (p == null) p = createTitledPage(area, map);
        if (p == null) p = createTitleBlock(area, map);
        return p;
    }

    PageSource[] pageSources(Rectangle area, FieldMap params) {
        XMap map = buildParameters(params);
        PageSource under = underPages(area, map);
        Rectangle body = new Rectangle(area);
        if (under instanceof TitleBlock) {
            body.y += TitleBlock.HEIGHT;
            body.height -= TitleBlock.HEIGHT;
        }
        runFirstPass(map);
        return new PageSource[] { openPreview(body, map), under };
    }

    /** Runs the query that the format makes from its options, if any: a two-pass procedure's first call. */
    void runFirstPass(XMap map) {
        SQLQuery q = createQuery(report == null ? connection : getConnection(), map);
        if (q != null) q.run();
    }

    ReportRows createRows(ReportOutput output, XMap map) throws IOException { return null; }

    SQLQuery createQuery(Connection connection, XMap map) { return null; }
    SQLQuery buildQuery(XMap map) { return null; }
    SQLQuery runQuery(XMap map) { return null; }

    // The mail account a document is sent with, under the names of the subclasses.
    SmtpMailer getPrinter() { return null; }
    SmtpMailer getCatalog() { return null; }
    SmtpMailer getPrintSettings() { return null; }
    SmtpMailer getSheet() { return null; }
    SmtpMailer mailer() { return null; }
    SmtpMailer getPrinterSetup() { return null; }

    /** The first mail account that the subclass gives. */
    SmtpMailer getMailer() {
        SmtpMailer m = getPrinter();
        if (m == null) m = getCatalog();
        if (m == null) m = getPrintSettings();
        if (m == null) m = getSheet();
        if (m == null) m = mailer();
        if (m == null) m = getPrinterSetup();
        return m;
    }

    // Electronic invoices: the XML of an invoice and its filing, for the formats that make them.
    File fetchInvoiceXml(XMap fields, byte[] alteration) throws IOException, SQLException { return null; }
    void archive(File xml, File signature) throws IOException, SQLException { }
}
