package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

import lombok.SneakyThrows;

/**
 * Generates delivery note pages from a query whose rows alternate between a document record,
 * marked by a non-null DEPARTAMENTO, and its line records, which have a null DEPARTAMENTO.
 */
public class DeliveryNotePage extends PageSource {

  protected FieldMap row = new FieldMap();
  private ReportTable layout;
  private ArrayList layoutRows;
  private XArray lines = new XArray();

  private BigDecimal totalLabour = Numbers.ZERO;
  private BigDecimal totalMaterials = Numbers.ZERO;

  /**
   * Starting above any copy count makes hasMoreCopies false, so the first pageAt call goes
   * straight to startNextRecord.
   */
  private int copyIndex = Integer.MAX_VALUE;
  private int copyCount;
  private int lineIndex;
  private int pageNumber;
  private int pageCount;

  // VAT bases
  private BigDecimal[] vatBases = { null, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO };
  private BigDecimal[] surchargeBases =   { null, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO };

  private SQLQuery query;
  final JobReport report;

  protected DeliveryNotePage(JobReport report, Rectangle bounds, XMap parameters) {
    super(bounds);
    this.report = report;

    // Copy count taken from NUMCOPIAS; with zero copies only the original of each document is
    // printed.
    copyCount = parameters.getInteger("NUMCOPIAS");
    query = report.buildQuery(parameters);
    report.prepareQuery(query);

    // Populate initial layout
    if (query.hasNext()) {
      loadColumns();
      buildLayout();
    }
  }

  /**
   * Loads query columns into internal structures.
   */
  private void loadColumns() {
    // Load setup fields
    for (int i = 1; i <= query.getColumnCount(); i++) {
      String name = query.getColumnName(i);

      // Format, machine and line prefixed columns are left out of the document row map; the row
      // only keeps document-level fields.
      if (! name.startsWith(PrintJobReport.formatPrefix) &&
          ! name.startsWith(PrintJobReport.machinePrefix) &&
          ! name.startsWith(PrintJobReport.linePrefix))
        row.addField(name);
    }

    // Initialize page layout
    report.layout = new JobPageLayout(report, getBounds(), query);
  }

  /**
   * Creates a table layout according to current report configuration.
   */
  private void buildLayout() {
    layout = new ReportTable(report.layout.bodyRect.x,
        report.layout.bodyRect.y + 4,
        report.layout.bodyRect.width,
        report.layout.bodyRect.height, FontStyle.TABLE);

    layout.setRuled(query.getBoolean(PrintJobReport.formatPrefix + "PAUTADO"));
    layout.setBordered(false);

    layout.addGap();

    // Optional columns
    if (query.getBoolean(PrintJobReport.formatPrefix + "XCLAVE")) {
      layout.addColumn("ARTICULO", FontStyle.CODE,
          query.getString(PrintJobReport.formatPrefix + "CLAVE"),
          new TextFormat(15));

      layout.addGap();
    }

    layout.addColumn("CONCEPTO", query.getString(PrintJobReport.formatPrefix + "CONCEPTO"));
    if (query.getBoolean(PrintJobReport.formatPrefix + "XFECHALIN")) {
      layout.addGap();
      layout.addColumn("FECHA", query.getString(PrintJobReport.formatPrefix + "FECHALIN"), report.layout.dateFormat);
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XUNIDADES")) {
      layout.addGap();
      layout.addColumn("UNIDADES", query.getString(PrintJobReport.formatPrefix + "UNIDADES"), report.layout.boxFormat);
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XMEDIDA")) {
      layout.addGap();
      layout.addColumn("MEDIDA", FontStyle.CODE,
          query.getString(PrintJobReport.formatPrefix + "MEDIDA"),
          new TextFormat(report.database.getMeasureWeight()));
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XPRECIO")) {
      layout.addGap();
      layout.addColumn("PRECIO", query.getString(PrintJobReport.formatPrefix + "PRECIO"), report.layout.unitFormat);
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XDESCUENTO")) {
      layout.addGap();
      layout.addColumn("DESCUENTO", query.getString(PrintJobReport.formatPrefix + "DESCUENTO"), report.layout.smallAmountFormat);
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XIMPORTE")) {
      layout.addGap();
      layout.addColumn("IMPORTE", query.getString(PrintJobReport.formatPrefix + "IMPORTE"), report.layout.amountFormat);
    }

    layout.addGap();
    // Captures the header rows before the secondary row is started, so later header copies only
    // show the primary columns.
    layoutRows = layout.getRows();
    layout.newRow();

    // Secondary fields
    if (query.getBoolean(PrintJobReport.formatPrefix + "XCLAVE")) {
      // Secondary columns reuse the bounds of ARTICULO and UNIDADES, so OPERARIO and HORAS print
      // below them on a second row.
      Rectangle r = layout.getColumnBounds("ARTICULO");
      layout.addColumn("OPERARIO", r.x, r.width, Alignment.RIGHT);
    }

    if (query.getBoolean(PrintJobReport.formatPrefix + "XUNIDADES")) {
      Rectangle r = layout.getColumnBounds("UNIDADES");
      layout.addColumn("HORAS", r.x, r.width, Alignment.RIGHT);
      layout.setFormat("HORAS", report.layout.vatFormat);
    }

    layout.addGap();

    // Texts
    layout.addColumn("TEXTO", FontStyle.TEXT);
    layout.addGap();

    layout.newRow();
  }

  /**
   * Starts generating lines from next record.
   */
  @SneakyThrows
  private void startNextRecord() {
    // The query must sit on a document record here, since its lines are read until the next
    // non-null DEPARTAMENTO.
    assert query.get("DEPARTAMENTO") != null;

    // Load document data
    row.load(query);
    query.next();

    // Reset line, copy & VAT totals
    lineIndex = 0;
    copyIndex = 0;
    // Totals are reset per document; otherwise amounts would carry over into the next delivery
    // note.
    totalMaterials = totalLabour = Numbers.ZERO;
    for (int i = 1; i <= 4; i++)
      vatBases[i] = surchargeBases[i] = Numbers.ZERO;

    buildLines();
    computePages();

    // If not printing, configure mailer output
    if (report.printer == null)
      configureMail();
  }

  /**
   * Configure report output to SMTP internal engine, if necessay.
   */
  private void configureMail() {
    // Check SMTP configuration
    String emailFrom = row.getString("RX.EMAIL"),
        emailBcc = row.getString("R.MAILBCC"),

        smtpHost = row.getString("R.MAILSMTP");
    Integer smtpPort = row.getInteger("R.MAILPORT");
    String smtpSecurity = row.getString("R.MAILSECUR");
    boolean smtpCert = row.getBoolean("R.MAILTRUST");
    String smtpUser = row.getString("R.MAILUSER");
    byte[] smtpPassword = row.getBytes("R.MAILPASS");

    // Enable SMTP output, if configured
    if (emailFrom != null && smtpHost != null && !emailFrom.trim().isEmpty() && !smtpHost.trim().isEmpty())
      report.printer = new SmtpMailer(smtpHost, smtpPort, smtpUser, smtpPassword,
          smtpSecurity, smtpCert, emailFrom, emailBcc);
  }

  /**
   * Builds line list for current record.
   */
  @SneakyThrows
  private void buildLines() {
    // Calculate max line count and build empty row
    int lineLimit = layout.getLineCount() - 2;
    FieldMap empty = row.createEmpty();

    // Check document state
    String state = row.getString("SITUACION");
    boolean isAproved;
    // Only states "0" and "1" count as approved; null or any other value is treated as not
    // approved.
    if (!"0".equals(state) && !"1".equals(state))
      isAproved = false;
    else
      isAproved = true;

    // Build headers, footers and general text
    LinkedList top = layout.wrap("TEXTO", row.getString("OBSERV"));
    LinkedList bottom = layout.wrap("TEXTO", report.layout.notes);

    if (report.layout.newFormat) {
      // In the new format a null entry adds a blank spacer between the remarks and the items, and
      // between the items and the notes.
      if (top.size() > 0)
        top.add(null);

      if (bottom.size() > 0)
        bottom.addFirst(null);
    }

    // Add items
    LinkedList items = new LinkedList();

    // Stops at the next document record, leaving the query positioned for the following
    // startNextRecord.
    while (query.hasNext() && query.get("DEPARTAMENTO") == null) {
      // Map line from query
      FieldMap line = row.createEmpty();
      line.load(query);

      items.add(line);

      // Next row
      query.next();

      // Update totals
      accumulate(line);

      // Break line
      LinkedList chunks = layout.wrap("CONCEPTO", line.getString("CONCEPTO"));
      // The first wrapped piece stays on the original line; the remaining pieces become extra
      // lines that only hold CONCEPTO.
      line.set("CONCEPTO", chunks.removeFirst());

      // Add additional lines
      if (! chunks.isEmpty()) {
        for (Iterator it = chunks.iterator(); it.hasNext(); ) {
          FieldMap newLine = row.createEmpty();
          newLine.set("CONCEPTO", (String) it.next());

          items.add(newLine);
        }

        // Outside economy mode a blank row follows each wrapped item to separate it from the next
        // one.
        if (! report.layout.economyMode)
          items.add(null);
      }
    }

    // Complete lines
    if (report.layout.newFormat && isAproved)
      for (int i = 0; i < 7; i++)
        items.add(empty);

    // Build line array
    for (int totalLines = top.size() + items.size() + bottom.size();
         totalLines < lineLimit; totalLines++)
      // Pad with empty lines
      if (isAproved)
        items.add(empty);
      else if (bottom.size() > 0)
        bottom.addFirst(null);
      else
        break;

    lines.clear();
    lines.addAll(top);
    lines.addAll(items);
    lines.addAll(bottom);
  }

  /**
   * Updates document totals.
   */
  private void accumulate(FieldMap item) {
    // Update totals
    BigDecimal amount = item.getDecimal("IMPORTE");

    if (item.isNull("OPERARIO"))
      totalMaterials = totalMaterials.add(amount);
    else
      totalLabour = totalLabour.add(amount);

    // Update VAT/surcharge bases
    int vatRate = row.getBoolean("IVA") ? item.getInt("TIPOIVA") : 0;

    if (vatRate > 0) {
      // TIPOIVA must be between 1 and 4 or the array index fails.
      vatBases[vatRate] = vatBases[vatRate].add(amount);

      boolean requiv = row.getBoolean("REQUIV");
      Boolean exempt = (Boolean) item.get("REQUIV");

      // A line with a null REQUIV follows the document flag; only an explicit false on the line
      // leaves it out of the surcharge base.
      if (requiv && (exempt == null || exempt))
        surchargeBases[vatRate] = surchargeBases[vatRate].add(amount);
    }
  }

  /**
   * Computes page count for current record.
   */
  private void computePages() {
    int lineLimit = layout.getLineCount() - 2;

    // Get line and page count
    pageNumber = 1;
    // Ceiling division with at least one page: 45 lines at a limit of 20 give 3 pages, and 0 lines
    // give 1.
    pageCount = lines.size() / lineLimit;

    if (pageCount == 0 || lines.size() % lineLimit > 0)
      pageCount ++;
  }

  /**
   * Return true if report is finished.
   */
  private boolean isFinished() {
    // Done only when no record remains and the current document has no lines or copies left.
    return ! query.hasNext() && ! hasMore();
  }

  /**
   * <p>Return true if still there are pages to print.</p>
   */
  private boolean hasMore() {
    return hasMoreLines() || hasMoreCopies();
  }

  /**
   * Returns true if there are still lines to print on current copy.
   */
  private boolean hasMoreLines() {
    return lineIndex < lines.size();
  }

  /**
   * Returns true if there are still copies to print.
   */
  private boolean hasMoreCopies() {
    return copyIndex < copyCount;
  }

  /**
   * <p>Updates page and copy counters.</p>
   * 
   * @throws AssertionError if there are no more lines nor copies.
   */
  private void advancePage() {
    // Lines remaining means a continuation page; otherwise the same lines restart as the next
    // copy.
    if (hasMoreLines()) {
      pageNumber++;
    }
    // If no more lines, scan for other copies
    else if (hasMoreCopies()) {
      lineIndex = 0;
      copyIndex++;
      pageNumber = 1;
    }
    else
      throw new AssertionError();
  }

  /**
   * Prepates this source to print a new copy of current document.
   * 
   * @param pageIndex Absolute page index.
   */
  private void prepareCopy(int pageIndex) {
    // If more pages available
    if (hasMore())
      advancePage();
    // Check next record
    else
      startNextRecord();

    // Save this page as original or copy
    report.items.add(copyIndex > 0);

    // Page indexes are expected to start at 1 and come in order, so each page matches its entry in
    // items.
    assert report.items.size() == pageIndex;
  }

  /**
   * Adds a fiscal address to page.
   */
  private void addAddress(PageBox page) {
    // Draw address cell
    Cell addr = report.layout.headerStyle.create();
    String text;

    if ((text = row.getString(PrintJobReport.jobPrefix + "NOMBREF")) != null)
      addr.addLine(text);

    if ((text = row.getString(PrintJobReport.jobPrefix + "NOMBREC")) != null)
      addr.addLine(text);

    if ((text = row.getString(PrintJobReport.jobPrefix + "DOMICILIO")) != null)
      addr.addLine(text);

    if ((text = row.getString(PrintJobReport.jobPrefix + "DOMICILIO2")) != null)
      addr.addLine(text);

    String zip = row.getString(PrintJobReport.jobPrefix + "CPOSTAL"),
        city = row.getString(PrintJobReport.jobPrefix + "POBLACION");

    if (zip != null || city != null) {
      StringBuilder sb = new StringBuilder();

      if (zip != null)
        sb.append(zip + "  ");

      if (city != null)
          sb.append(city);

      addr.addLine(sb.toString());
    }

    if ((text = row.getString(PrintJobReport.jobPrefix + "PROVINCIA")) != null)
      addr.addLine(text);

    if (report.layout.newFormat && (text = row.getString(PrintJobReport.jobPrefix + "PAIS")) != null)
      addr.addLine(text);

    page.add(addr);

    // Account code
    page.add(buildClientLine());
  }

  private Cell buildClientLine() {
    Cell clientCode = report.layout.headerStyle.create();
    clientCode.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
    // Prints "null" when CLIENTE has no value, because of string concatenation.
    clientCode.setText("C\u00f3d: " + row.get("CLIENTE"));

    return clientCode;
  }

  /**
   * Builds job ID and creation date for current document.
   * 
   * @param page Page to add job info to.
   */
  private void addJobInfo(PageBox page) {
    String jobId = row.get("ANYO") + "-" + row.get("DEPARTAMENTO") + "." + row.get("NUMERO");
    XDate date = row.getDate("FECHA");
    String pageNumberText = pageNumber + "  /  " + pageCount;

    // Format phone numbers
    StringBuilder num = new StringBuilder();

    if (! row.isNull(PrintJobReport.jobPrefix + "TELEFONO1"))
      num.append(row.getString(PrintJobReport.jobPrefix + "TELEFONO1"));

    if (! row.isNull(PrintJobReport.jobPrefix + "TELEFONO2")) {
      if (num.length() > 0)
        num.append(",  ");

      num.append(row.getString(PrintJobReport.jobPrefix + "TELEFONO2"));
    }

    if (report.layout.newFormat) {
      ReportTable c = report.layout.headerTable.create();
      page.add(c);

      c.setValue("TRABAJO", jobId);
      c.setValue("FECHA", date);

      if (! row.isNull("AVIANYO"))
        c.setCell("AVISO", row.get("AVIANYO") + "-" + row.get("AVINUMERO"));

      c.setCell("REFERENCIA", row.get("REFERENCIA"));
      c.setCell("DNICIF", row.get(PrintJobReport.jobPrefix + "DNICIF"));

      c.setValue("TELEFONO", num.toString());
      c.setValue("PAGINA", pageNumberText);
    }
    else {
      String text = report.layout.dateFormat.format(date);

      addLabeledField(page, report.layout.headerRect, report.layout.job, jobId);
      addLabeledField(page, report.layout.footerRect, report.layout.date, text);
      addLabeledField(page, report.layout.totalsRect, report.layout.phone, num.toString());
      addLabeledField(page, report.layout.signatureRect, report.layout.pageNumber, pageNumberText);
    }
  }

  /**
   * Adds document lines to given page.
   */
  private void addLines(PageBox page) {
    ReportTable c = new ReportTable(layout);
    page.add(c);

    // Print lines
    int lineLimit = c.getLineCount() - 2;
    boolean needHeaders = true;

    for (int i = 0; i < lineLimit && lineIndex < lines.size(); i++) {
      Object line = lines.get(lineIndex++);

      if (line instanceof FieldMap) {
        // Add header row, once
        if (needHeaders) {
          c.addHeader(layoutRows);
          needHeaders = false;
        }

        FieldMap f = (FieldMap) line;

        // Add line
        for (String id: new String[] { "ARTICULO", "OPERARIO", "CONCEPTO", "FECHA", "UNIDADES",
            "HORAS", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE"})
          c.setCell(id, f.get(id));

        // Lines with a concept and no date end a single line; the others end a group against the
        // header rows.
        if (!f.isNull("CONCEPTO") && f.isNull("FECHA"))
          c.endLine();
        else
          c.endGroup(layoutRows);
      }
      // Print simple paragraph
      else {
        c.setValue("TEXTO", (String) line);
        c.endLine();
      }
    }
  }

  private void addTotals(PageBox page) {
    // Check if document has been sealed
    boolean isSealed = "2".equals(row.getString("SITUACION"));

    // Print totals
    if (!hasMoreLines() && isSealed && report.layout.showAmount) {
      BigDecimal totalTax = Numbers.ZERO;

      // Compute IVA + surcharges
      for (int i = 1; i <= 4; i++)
        totalTax = totalTax.add(vatBases[i].multiply(vatPercent(i)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP))
        .add(surchargeBases[i].multiply(surchargePercent(i)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));

      BigDecimal subTotal = totalLabour.add(totalMaterials);
      BigDecimal total = subTotal.add(totalTax);
      String amountText = report.layout.amountFormat.format(total) + "  " + row.get("MONEDA");

      // New print format
      if (report.layout.newFormat) {
        ReportTable c2 = report.layout.totalsTable.create();
        c2.setValue("TOTALMOB", totalLabour);
        c2.setValue("TOTALMAT", totalMaterials);
        c2.setValue("BASE", subTotal);
        c2.setValue("IVAIMP", totalTax);

        Cell totalCell = report.layout.totalRowStyle.create();
        totalCell.addLine(amountText);

        page.add(c2);
        page.add(totalCell);

        addSignature(page);
      }
      // Classic label/field pairs
      else {
        BigDecimal totalSupplies = totalMaterials;

        addLabeledField(page, report.layout.colRect1, report.layout.totalMobile, report.layout.amountFormat.format(totalLabour));
        addLabeledField(page, report.layout.colRect2, report.layout.totalMaterial, report.layout.amountFormat.format(totalSupplies));
        addLabeledField(page, report.layout.colRect3, report.layout.vatAmount, report.layout.vatFormat.format(totalTax));
        addAlignedField(page, report.layout.colRect4, report.layout.total, amountText, FontStyle.TOTAL);
      }
    }
    else {
      // Fill boxes with blanks in classic format
      if (! report.layout.newFormat) {
        addLabeledField(page, report.layout.colRect1, report.layout.totalMobile, null);
        addLabeledField(page, report.layout.colRect2, report.layout.totalMaterial, null);
        addLabeledField(page, report.layout.colRect3, report.layout.vatAmount, null);
        addLabeledField(page, report.layout.colRect4, report.layout.total, null);
      }

      // Add signature in last page
      if (!hasMoreLines())
        addSignature(page);
    }
  }

  /**
   * Returns VAT percentage to apply.
   * <p>Uses the percentage found on this document, if any, and falls back
   * to the default settings otherwise.</p>
   * 
   * @param id from 1 to 4.
   * @return VAT percentage.
   */
  private BigDecimal vatPercent(int id) {
    BigDecimal vatPercent = row.getDecimal("I.IVAPOR" + id);

    // Lookup order is the document's I. percentage, then the S. percentage, then the default
    // setting for that VAT type.
    if (vatPercent == null) {
      vatPercent = row.getDecimal("S.IVAPOR" + id);

      if (vatPercent == null)
        vatPercent = report.settings.getVatType(id).getVatPercent();
    }

    return vatPercent;
  }

  /**
   * Returns surcharge percentage to apply.
   * 
   * @param id from 1 to 4.
   * @return surcharge percentage.
   */
  private BigDecimal surchargePercent(int id) {
    BigDecimal surchargePercent = row.getDecimal("I.RECPOR" + id); 

    if (surchargePercent == null)
      surchargePercent = report.settings.getVatType(id).getSurchargePercent();

    return surchargePercent;
  }

  private void addSignature(PageBox page) {
    // Add signature area
    String signatureFile = row.getString("FIRMA");

    if (report.layout.signatureStyle != null && signatureFile != null) {
      Rectangle r = report.layout.signatureStyle.getBounds();
      // The image takes the middle half of the signature box, leaving a quarter of the width on
      // each side; a width of 200 gives x=50 and width 100.
      int d = r.width / 4;
      Rectangle r2 = new Rectangle(d, 4, r.width - 2 * d, r.height - 4);

      page.add(new SignatureItem(
          r,
          0, FontStyle.NORMAL.getHeight() * 2,
          r2, signatureFile));
    }
  }

  /**
   * Print a totals box.
   */
  private void addLabeledField(PageBox page, Rectangle box, String label, String content) {
    addAlignedField(page, box, label, content, FontStyle.NORMAL);
  }

  /**
   * Print a field box with given label, content and text style, centered vertically.
   */
  private void addAlignedField(PageBox page, Rectangle box, String label, String content, FontStyle style) {
    Alignment a = Alignment.CENTER;
    String textA = (label == null? "" : label + ":    ");

    // Empty fields are printed left aligned and indented, showing only the label.
    if (content == null) {
      textA = "    " + textA;
      content = "";
      a = Alignment.LEFT;
    }

    TextBlock totalBlock = new TextBlock(box, textA + content, style, Fonts.background(),
        Color.black, Fonts.border());
    totalBlock.setAlignment(a, VerticalAlignment.CENTER);
    page.add(totalBlock);
  }

  private PageBox addBlankPage(int pageIndex) {
    // Skip page
    report.cache.add(pageIndex);
    report.items.add(false);
    return report.layout.duplexPage;
  }

  @Override
  public PageBox pageAt(final int pageIndex) {
    if (isFinished())
      return null;

    // Add blank page, in duplex mode
    if (! hasMoreLines() &&
        report.layout.duplexPage != null && (pageIndex % 2) == 0)
      return addBlankPage(pageIndex);

    // Create page
    PageBox page = report.layout.createPage();

    // Prepare next copy
    prepareCopy(pageIndex);

    // Add contact & job info
    addAddress(page);
    addJobInfo(page);

    // Add line
    addLines(page);
    addTotals(page);

    return page;
  }
}
