package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * One run of a report: the options it was started with, the paper, and the page sources that
 * draw it. A subclass makes the main pages, optionally the pages drawn under them (a printed form,
 * a page header) and the rows of an export; each of those hooks has several names among the
 * subclasses, and every name of a group leads to the same place.
 */
public abstract class BaseDocument2 {

   // A4 in points, with a one centimetre margin, where the report gives no paper.
   private static final Dimension A4 = new Dimension(595, 842);
   private static final Insets DEFAULT_MARGINS = new Insets(28, 28, 28, 28);

   private final ReportBase report;
   private final FieldMap options;
   private final Dimension pageSize;
   private final Insets margins;
   private SQLQuery query;
   private File folder;

   protected BaseDocument2(ReportBase report, FieldMap options) {
      this(report, options, A4, DEFAULT_MARGINS);
   }

   protected BaseDocument2(ReportBase report, FieldMap options, Dimension pageSize, Insets margins) {
      this.report = report;
      this.options = options;
      this.pageSize = new Dimension(pageSize);
      this.margins = (Insets) margins.clone();
   }

   //<editor-fold defaultstate="collapsed" desc="Hooks">

   /** The main pages. */
   public PageSource createPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createSection(bounds, conn, params);
   }

   public PageSource createSection(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createTable(bounds, conn, params);
   }

   public PageSource createTable(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createDetailPage(bounds, conn, params);
   }

   public PageSource createDetailPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createDataPage(bounds, conn, params);
   }

   public PageSource createDataPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createPageSource(bounds, conn, params);
   }

   public PageSource createPageSource(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return buildBody(bounds, conn, params);
   }

   public PageSource buildBody(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return null;
   }

   /** The pages drawn under the main ones, or null. */
   public PageSource createBackPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createFrame(bounds, conn, params);
   }

   public PageSource createFrame(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createBodyPage(bounds, conn, params);
   }

   public PageSource createBodyPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createHeader(bounds, conn, params);
   }

   public PageSource createHeader(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createBackgroundPage(bounds, conn, params);
   }

   public PageSource createBackgroundPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createEmptyPage(bounds, conn, params);
   }

   public PageSource createEmptyPage(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return createBackgroundSource(bounds, conn, params);
   }

   public PageSource createBackgroundSource(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return buildFooter(bounds, conn, params);
   }

   public PageSource buildFooter(Rectangle bounds, Connection conn, FieldMap params) throws SQLException {
      return null;
   }

   /** The rows of an export, or null when the report exports nothing. */
   public ReportRows createRows(ReportOutput out, Connection conn, FieldMap params) throws IOException, SQLException {
      return createSheet(out, conn, params);
   }

   public ReportRows createSheet(ReportOutput out, Connection conn, FieldMap params) throws IOException, SQLException {
      return createReader(out, conn, params);
   }

   public ReportRows createReader(ReportOutput out, Connection conn, FieldMap params) throws IOException, SQLException {
      return null;
   }

   /** The query the report runs, or null. */
   public SQLQuery buildQuery(Connection conn, FieldMap params) throws SQLException {
      return createQuery(conn, params);
   }

   public SQLQuery createQuery(Connection conn, FieldMap params) throws SQLException {
      return null;
   }

   //</editor-fold>

   /** The whole sheet of paper. */
   public Dimension getPageSize() { return new Dimension(pageSize); }

   public Dimension getPaperSize() { return getPageSize(); }

   public Insets getMargins() { return (Insets) margins.clone(); }

   /** The part of the sheet inside the margins. */
   public Rectangle getPrintArea() {
      return new Rectangle(margins.left, margins.top,
                           pageSize.width - margins.left - margins.right,
                           pageSize.height - margins.top - margins.bottom);
   }

   public Rectangle getFonts() { return getPrintArea(); }

   public void setQuery(SQLQuery query) { this.query = query; }

   /**
    * The report's query, built on first use from this document's options on the report's
    * connection.
    */
   public SQLQuery getQuery() {
      if (query == null) {
         try {
            SQLQuery built = buildQuery(report.getConnection(), options);
            if (query == null)
               query = built;
         }
         catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
         }
      }
      return query;
   }

   public SQLQuery query() { return getQuery(); }

   /** The folder that the files of openFile go to. */
   public void setFolder(File folder) { this.folder = folder; }

   public DocumentFile openFile(String name) { return new DocumentFile(new File(folder, name), pageSize); }

   public DocumentFile openDocument(String name) { return openFile(name); }

   /**
    * Runs the report with this document's options to the destination chosen in the report
    * (screen, printer or file); a failure is shown to the user.
    */
   public void start() {
      try {
         report.print(options);
      }
      catch (Exception e) {
         JOptionPane.showMessageDialog(null, Dialogs.wrap(e.getMessage() == null ? e.toString() : e.getMessage()),
                                       report.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
   }
}
