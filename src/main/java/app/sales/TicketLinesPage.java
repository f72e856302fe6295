/*
 * Paginates a ticket invoice. The constructor loads the ticket lines into rows, which mix item
 * rows, wrapped name continuations, null padding and subtotal rows. It also splits the
 * observations into textRows, sums amounts per VAT type and counts the pages. Each pageAt call
 * draws the customer block and invoice header, then resumes the lines at rowIndex and the text at
 * textRowIndex. The QR stamp goes on the page where the text ends, and the totals on the last
 * page. After the last page, the same rows start over for each extra copy. rowIndex, textRowIndex,
 * copyIndex and pageNumber persist between calls, so pages must be requested in sequence.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import lib.util.XArray;

class TicketLinesPage extends PageSource {
  /**
   * Holds FieldMap item and title rows, String continuation lines of long names, and null entries
   * that print as blank lines.
   */
  private final XArray rows = new XArray();
  private final XArray textRows = new XArray();
  private ReportTable headerSection;
  private ReportTable summarySection;
  private int copyIndex;
  private int rowIndex;
  private int textRowIndex;
  private int pageNumber;
  private int pageCount;
  /**
   * Stays null unless the detail table has UNIDADES and F.XTOTUNIDADES is set; while null, units
   * are not summed.
   */
  private BigDecimal totalUnits;
  private BigDecimal totalAmount = Numbers.ZERO;
  private BigDecimal totalWithTax;
  /**
   * Indexed by TIPOIVA, with lines that have no type in slot 0; slots 1 to 4 get a rate from
   * H.IVAPOR<n> in computeVatTotals.
   */
  private final BigDecimal[] amountByVatRate = new BigDecimal[5];

  final InvoicePrintJob owner;

  TicketLinesPage(InvoicePrintJob printJob, Rectangle rectangle, Connection connection) {
    super(rectangle);
    owner = printJob;
    if (printJob.layout.detailTable.hasColumn("UNIDADES") && printJob.params.getBoolean("F.XTOTUNIDADES"))
      totalUnits = Numbers.ZERO;
    // Every slot must start at zero, because createItemRow adds to it directly.
    Arrays.fill(amountByVatRate, Numbers.ZERO);
    // Order matters: computeVatTotals needs the per-rate sums from loadItems, and computePages
    // needs the final rows and text rows.
    loadItems(connection);
    computeVatTotals();
    buildTitleBlock();
    computePages();
  }

  /**
   * A non-null TITULO is how fillLineItems recognizes title rows. The totals are the running
   * values at call time, so each subtotal shows the sum of all lines before it.
   */
  private FieldMap createTitleRow(String title) {
    FieldMap row = owner.columnNames.createRow();
    row.put("TITULO", title + ":");
    row.put("UNIDADES", totalUnits);
    row.put("IMPORTE", totalAmount);
    return row;
  }

  private void buildTitleBlock() {
    // Añadimos la cabecera del bloque:
    XArray array = new XArray();
    array.add(createTitleRow(owner.layout.sum));
    ReportBase.addHeaderRows(rows, array, textRows, owner.layout.detailTable, 95);
  }

  /**
   * Pads the current page with null rows so the subtotal falls on the template's last row.
   * With 20 rows and 5 already used, 14 nulls are added and the subtotal becomes row 20.
   */
  private void addTotalRow() {
    // When rows.size() is an exact multiple of the page row count, remainder is 0 and no padding
    // is added.
    int remainder = rows.size() % owner.layout.detailTable.getRowCount();
    int limit = owner.layout.detailTable.getRowCount() - 2;
    // Rellenamos el resto de la página y añadimos el subtotal al final del bloque:
    if (remainder > 0)
      while (remainder++ <= limit)
        rows.add(null);
    rows.add(createTitleRow(owner.layout.sumNext));
  }

  private void addTextLines(String s) {
    // Obtenemos las líneas de texto adicional:
    if (!owner.owner.printsVat || !owner.params.getBoolean("S.TBAI")) {
      textRows.addAll(ReportBase.splitText(owner.layout.detailTable, s));
      return;
    }
    ArrayList textLines = new ArrayList();
    splitLines(textLines, s);
    // Las últimas líneas se ajustan al ancho que deja libre el código QR:
    LinkedList qrSideLines = new LinkedList();
    int width = TicketInvoicePrinter.getTicketWidth() - 9;
    // Rounds up to cover the QR height; for example, a height of 91 with a line height of 10 needs
    // 10 lines.
    int lines = width / owner.layout.font.getLineHeight();
    if (width % owner.layout.font.getLineHeight() != 0)
      ++lines;
    int index = textLines.size() - 1;
    // Narrower than the full text by the 106-unit QR width used in addTbaiStamp, less 9.
    int textWidth = ReportBase.getTextWidth(owner.layout.detailTable) - 106 + 9;
    // Walks the paragraphs from the last one backwards and takes whole paragraphs until the QR
    // height is covered. A fresh iterator per paragraph inserts its wrapped lines in front of
    // those already taken, which keeps the reading order.
    while (qrSideLines.size() < lines && index >= 0) {
      ListIterator iterator = qrSideLines.listIterator();
      Iterator wrapped = owner.layout.font.wrap(textWidth, (String) textLines.get(index--)).iterator();
      while (wrapped.hasNext()) {
        String s1 = (String) wrapped.next();
        iterator.add(s1);
      }
    }
    // Paragraphs not placed beside the QR keep the full width.
    for (int i = 0; i <= index; i++)
      textRows.addAll(ReportBase.splitText(owner.layout.detailTable, (String) textLines.get(i)));
    textRows.addAll(qrSideLines);
    // Pads with nulls so the text block is at least as tall as the QR area.
    while (textRows.size() < lines)
      textRows.add(null);
  }

  private void splitLines(ArrayList list, String s) {
    if (s == null || s.isEmpty())
      return;
    // StringTokenizer skips empty tokens, so blank lines between paragraphs are dropped.
    for (StringTokenizer tokenizer = new StringTokenizer(s, "\n"); tokenizer.hasMoreTokens(); list.add(tokenizer.nextToken()));
  }

  private FieldMap createItemRow(SQLQuery query) {
    FieldMap row = owner.columnNames.createRow();
    Object article = query.get("ARTICULO");
    Integer ivaType = query.getInteger("TIPOIVA");
    // Lines without an article use their own description; lines with one use the article's name.
    String name = query.getString(article == null ? "NOMBRE" : "A.NOMBRE");
    row.put("ARTICULO", article);
    row.put("NOMBRE", name);
    row.put("SUREFERENCIA", query.get("R.REFERENCIA"));
    Integer boxes = query.getInteger("CAJAS");
    BigDecimal unitsPerBox = query.getBigDecimal("A.UNICAJA");
    BigDecimal units = query.getBigDecimal("UNIDADES");
    BigDecimal price = query.getBigDecimal("PRECIO");
    row.put("CAJAS", StockLookup.boxCount(units, unitsPerBox, boxes));
    row.put("UNIDADES", units);
    row.put("MEDIDA", query.get("A.MEDIDA"));
    row.put("PRECIO", price);
    if (totalUnits != null)
      totalUnits = totalUnits.add(units);
    // Rounded half-up to two decimals; for example, 3 × 1.335 = 4.005 gives 4.01.
    BigDecimal returns = units.multiply(price).setScale(2, RoundingMode.HALF_UP);
    totalAmount = totalAmount.add(returns);
    row.put("IMPORTE", returns);
    if (ivaType != null)
      row.put("IVAPOR", (Object) owner.params.getText("H.IVAPOR" + ivaType));
    // A line with no VAT type adds to slot 0, which gets no VAT in computeVatTotals.
    int vatIndex = ivaType == null ? 0 : ivaType;
    amountByVatRate[vatIndex] = amountByVatRate[vatIndex].add(returns);
    return row;
  }

  private void loadItems(Connection connection) {
    int lineCount = 0;
    // A page holds at most rowCount - 2 lines, so addTotalRow can add one null spacer and then the
    // subtotal on the last row.
    int limit = owner.layout.detailTable.getRowCount() - 2;
    // The *= joins keep ticket lines that have no matching article or client reference.
    try (SQLQuery query = new SQLQuery(connection,
        "SELECT ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,TIPOIVA,A.MEDIDA,A.NOMBRE,A.UNICAJA,R.REFERENCIA FROM TICKETSLIN,ARTICULOS A,CLIREFART R WHERE ARTICULO*=A.CODIGO AND CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO ORDER BY TICKET,LINEA INDEX TICKET=?")) {
      query.set(1, owner.params.getText("CODIGO"));
      query.run();
      while (query.hasNext()) {
        FieldMap row = createItemRow(query);
        LinkedList list = owner.layout.detailTable.splitText("NOMBRE", row.getString("NOMBRE"));
        // A name that wraps onto several lines gets a trailing null, which prints as a blank line
        // after it.
        if (list.size() > 1)
          list.add(null);
        // Checked before the item row is added, so a full page gets its subtotal and the item
        // starts the next page.
        if (lineCount >= limit) {
          addTotalRow();
          lineCount = 0;
        }
        // The first wrapped piece stays in the item row; the rest become String rows below it.
        row.put("NOMBRE", list.removeFirst());
        rows.add(row);
        lineCount++;
        while (!list.isEmpty())
          if (lineCount < limit) {
            String s = (String) list.removeFirst();
            // At the top of a page (lineCount 0), null or empty continuations are dropped so the
            // page does not begin with a blank line.
            if (lineCount > 0 || (s != null && s.length() > 0)) {
              lineCount++;
              rows.add(s);
            }
          }
          else {
            addTotalRow();
            lineCount = 0;
          }
        query.next();
      }
    }
    // Observations come after all item rows.
    addTextLines(owner.layout.observations);
  }

  private void computePages() {
    pageCount = ReportBase.countPages(rows, textRows, owner.layout.detailTable, 95);
    pageNumber = 0;
  }

  private boolean hasNoMoreContent() {
    return !hasMoreRows() && !hasMoreCopies();
  }

  private boolean hasMoreRows() {
    // Content is still pending while item rows or text rows remain unprinted, or while hasSpace
    // reports false for the last lines table. Totals print only once all of these clear.
    return rowIndex < rows.size() || textRowIndex < textRows.size() || !ReportBase.hasSpace(headerSection, 95);
  }

  private boolean hasMoreCopies() {
    // Counts the extra copies already started; with C.NCOPIASF 1, the invoice prints once and then
    // once more.
    return copyIndex < owner.params.getInt("C.NCOPIASF");
  }

  /**
   * Either moves to the next page of the current copy, or rewinds both indexes and starts the next
   * copy at page 1. pageNumber starts at 0, so the first call makes it 1. The AssertionError
   * cannot be reached through pageAt, because pageAt returns first when nothing is left.
   */
  private void advanceCopy(int pageNo) {
    if (hasMoreRows())
      pageNumber++;
    else if (hasMoreCopies()) {
      rowIndex = textRowIndex = 0;
      pageNumber = 1;
      copyIndex++;
    }
    else
      throw new AssertionError();
    // Records the page index where the first extra copy begins, which equals the page count of one
    // copy; for example, a three-page invoice sets it to 3.
    if (copyIndex > 0 && owner.pageLimit == Integer.MAX_VALUE)
      owner.pageLimit = pageNo;
  }

  private void addCustomerBlock(PageBox page) {
    Cell cell = owner.layout.headerGrid.create();
    String fiscalName;
    if ((fiscalName = owner.params.getString("CX.NOMBREF")) != null)
      cell.addLine((Object) fiscalName);
    String customerName;
    if ((customerName = owner.params.getString("CX.NOMBREC")) != null)
      cell.addLine((Object) customerName);
    String address;
    if ((address = owner.params.getString("CX.DOMICILIO")) != null)
      cell.addLine((Object) address);
    String address2;
    if ((address2 = owner.params.getString("CX.DOMICILIO2")) != null)
      cell.addLine((Object) address2);
    // Postal code and town share one line, separated by two spaces, and the line is skipped when
    // both are missing.
    StringBuilder builder = new StringBuilder();
    String postalCode;
    if ((postalCode = owner.params.getString("CX.CPOSTAL")) != null)
      builder.append(postalCode + "  ");
    String city;
    if ((city = owner.params.getString("CX.POBLACION")) != null)
      builder.append(city);
    if (builder.length() > 0)
      cell.addLine((Object) builder.toString());
    String province;
    if ((province = owner.params.getString("CX.PROVINCIA")) != null)
      cell.addLine((Object) province);
    String country;
    if ((country = owner.params.getString("CX.PAIS")) != null)
      cell.addLine((Object) country);
    Cell codeCell = owner.layout.headerGrid.create();
    codeCell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
    codeCell.addLine((Object) ("Cód: " + owner.params.getText("CLIENTE")));
    page.add(cell);
    page.add(codeCell);
  }

  private void addInvoiceHeader(PageBox page) {
    ReportTable header = owner.layout.headerTable.create();
    header.set("FACTURA", (Object) (owner.params.getText("ANYO") + " - " + owner.params.getText("P.IVASFAC") + " . " + owner.params.getText("NUMERO")));
    header.set("FECHA", owner.params.getDate("FECHA"));
    // pageCount is computed once, so every copy shows its own page number over the same total.
    header.set("PAGINA", (Object) (pageNumber + "  /  " + pageCount));
    header.setIfPresent("PROVEEDOR", (Object) owner.params.getText("C.PROVEEDOR"));
    header.setIfPresent("DNICIF", (Object) owner.params.getText("CX.DNICIF"));
    page.add(header);
  }

  /**
   * Ends the title row, then underlines each numeric column that the table has.
   */
  private void clearRepeatedColumns(ReportTable table) {
    table.newLine();
    for (String column : new String[] { "SUREFERENCIA", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "IMPORTE"})
      if (table.hasColumn(column))
        table.underline(column, column);
  }

  private void addLinesSection(PageBox page) {
    // A fresh lines table for each page, kept in the field so hasMoreRows and the copy mark can
    // use it.
    headerSection = owner.layout.detailTable.create();
    page.add(headerSection);
    fillLineItems(page);
    addTbaiStamp(page);
  }

  private void fillLineItems(PageBox page) {
    Rectangle nameBounds = headerSection.columnBounds("NOMBRE");
    // TITULO uses the bounds of NOMBRE with right alignment, so subtotal labels end at the name
    // column's right edge.
    headerSection.addColumn("TITULO", nameBounds.x, nameBounds.width, Alignment.RIGHT);
    while (rowIndex < rows.size() && headerSection.remainingRows() > 0) {
      Object item = rows.get(rowIndex++);
      // Non-FieldMap entries are continuation Strings or null, and each fills only the name cell
      // of its own line.
      FieldMap row = item instanceof FieldMap ? (FieldMap) item : null;
      if (row == null) {
        headerSection.set("NOMBRE", (Object) (String) item);
        headerSection.newLine();
      }
      else if (!row.isNull("TITULO")) {
        headerSection.set("TITULO", row.get("TITULO"));
        headerSection.setIfPresent("CAJAS", row.get("CAJAS"));
        headerSection.setIfPresent("UNIDADES", row.get("UNIDADES"));
        headerSection.set("IMPORTE", row.get("IMPORTE"));
        clearRepeatedColumns(headerSection);
      }
      else {
        headerSection.setIfPresent("ARTICULO", row.get("ARTICULO"));
        headerSection.set("NOMBRE", row.get("NOMBRE"));
        headerSection.setIfPresent("SUREFERENCIA", row.get("SUREFERENCIA"));
        headerSection.setIfPresent("CAJAS", row.get("CAJAS"));
        BigDecimal units = row.getBigDecimal("UNIDADES");
        // Zero-unit lines show only the description; price, amount and VAT are printed only when
        // the price is nonzero too.
        if (units.signum() != 0) {
          headerSection.setIfPresent("UNIDADES", units);
          headerSection.setIfPresent("MEDIDA", row.get("MEDIDA"));
          BigDecimal price = row.getBigDecimal("PRECIO");
          if (price != null && price.signum() != 0) {
            headerSection.setIfPresent("PRECIO", price);
            headerSection.setIfPresent("IMPORTE", row.get("IMPORTE"));
            headerSection.setIfPresent("IVAPOR", row.get("IVAPOR"));
          }
        }
        headerSection.endRow();
      }
    }
  }

  private void addTbaiStamp(PageBox page) {
    // Text rows fill the space left after the lines; the returned index is where the next page
    // resumes.
    textRowIndex = ReportBase.fillTextRows(rows, rowIndex, textRows, textRowIndex, headerSection);
    // The stamp is drawn only when VAT printing and S.TBAI are on, and only on the page where the
    // last text row was printed.
    if (!owner.owner.printsVat || textRowIndex < textRows.size() || !owner.params.getBoolean("S.TBAI"))
      return;
    String status = owner.params.getString("B.TBAI");
    // A missing B.TBAI prints the page as a draft and passes BORRADOR as the status in the QR URL.
    if (status == null) {
      status = "BORRADOR";
      ReportBase.markDraft(headerSection);
    }
    String prefix = owner.params.getText("ANYO") + "-" + owner.params.getText("P.IVASFAC") + ".";
    Integer number = owner.params.getInteger("NUMERO");
    Rectangle rectangle = owner.layout.summaryTable.getBounds();
    String qrUrl = TbaiUtil2.buildQrUrl(owner.owner.context.getCompany().getTaxId(), status, prefix, number, totalWithTax);
    // The QR goes only where the lines table ends above the summary table; it sits at the summary
    // table's right edge, just above its top.
    if (headerSection.origin().y + headerSection.height() < rectangle.y)
      page.add(new QrLabel(rectangle.x + rectangle.width - 106 - 1, rectangle.y - TicketInvoicePrinter.getTicketWidth() - 1, 106, TicketInvoicePrinter.getTicketWidth(), status, qrUrl));
  }

  /**
   * Writes one summary line for each VAT slot with a nonzero base. Slots 1 to 4 also get VAT =
   * base × rate / 100, rounded half-up; for example, a base of 200.00 at 21 gives 42.00.
   * totalWithTax adds each base and each VAT amount.
   */
  private void computeVatTotals() {
    summarySection = owner.layout.summaryTable.create();
    totalWithTax = Numbers.ZERO;
    for (int i = 0; i <= 4; i++) {
      if (amountByVatRate[i].signum() != 0) {
        totalWithTax = totalWithTax.add(amountByVatRate[i]);
        summarySection.set("BASE", amountByVatRate[i]);
        if (i > 0) {
          BigDecimal rate = owner.params.getBigDecimal("H.IVAPOR" + i);
          BigDecimal vat = amountByVatRate[i].multiply(rate).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
          totalWithTax = totalWithTax.add(vat);
          summarySection.set("IVAPOR", rate);
          summarySection.set("IVAIMP", vat);
        }
        summarySection.newLine();
      }
    }
  }

  private void addTotalsSection(PageBox page) {
    // Only called on the last page of each copy, once hasMoreRows is false.
    page.add(owner.layout.nextPage);
    Cell cell = owner.layout.totalGrid.create();
    cell.addLine((Object) (owner.layout.amountFormat.format(totalWithTax) + "  " + owner.params.getText("CM.SIMBOLO")));
    page.add(summarySection);
    page.add(cell);
  }

  @Override
  public PageBox pageAt(int i) {
    // Null ends the document after the last page of the last copy.
    if (hasNoMoreContent())
      return null;
    PageBox page = owner.layout.createPage();
    advanceCopy(i);
    addCustomerBlock(page);
    addInvoiceHeader(page);
    addLinesSection(page);
    if (!hasMoreRows())
      addTotalsSection(page);
    if (copyIndex > 0 && i >= copyIndex)
      ReportBase.drawCopyMark(headerSection, 95, owner.layout.copies);
    return page;
  }
}
