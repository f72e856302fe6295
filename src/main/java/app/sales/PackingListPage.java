/*
 * Builds the packing-list pages from one stored-procedure result, read completely in the
 * constructor. The first row sets the shared layout and the header values, and the rows after it
 * become detail lines. Blank separators, wrapped concept lines and the packing text are merged
 * into one flat list, and observation lines are kept in a second list. The page count is fixed
 * from the first list. pageAt then walks both lists with detailIndex and extraIndex, so each call
 * consumes entries and pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.XArray;

// Packing list pages: header fields, detail rows and extra text lines
//
class PackingListPage extends PageSource {

	private SQLQuery query;
  private SQLRow headerRow;
  private SQLRowType detailRowType = new SQLRowType();
  /**
   * Mixed list: an SQLRow for an item line, a String for a continuation or packing-text line, and
   * null for a blank separator line.
   */
  private XArray detailRows = new XArray();
  /**
   * Observation text lines placed after the detail entries; extraIndex counts how many are already
   * on earlier pages.
   */
  private XArray footerLines = new XArray();
  private ReportTable cursor;
  /**
   * detailIndex and extraIndex persist across pageAt calls as read positions; pageCount is the
   * total shown in each page header.
   */
  private int detailIndex, extraIndex, pageCount;
  /**
   * Range printed on the previous line of the current page, reset per page so each page shows its
   * first range.
   */
  private String lastBultoRange;
  final PackingListDataSource owner;

	/**
	 * Constructor
	 * @param pageArea
	 * @param conn
	 * @param pars parameters for stored procedure
	 * @throws SQLException if query doesn't return any rows
	 */
  PackingListPage(
  	final PackingListDataSource owner, final Rectangle pageArea, final Connection conn, final FieldMap pars)
  	throws SQLException {
  	super(pageArea);

    this.owner = owner;

    int i = 1;
  	// Parameters are bound in the procedure's positional order, with i running from 1 to 5.
  	query = new SQLQuery(conn, "CALL INF_PACKING_LIST (?,?,?,?,?)");
    query.set(i++, pars.get("ANYO"));
    query.set(i++, pars.get("SERIE"));
    query.set(i++, pars.get("NUMERO"));
    query.set(i++, pars.get("FORMATO"));
    query.set(i++, pars.get("AGRUPAR"));

    query.run();
    // An empty result aborts construction, so no page source exists for a packing list that isn't
    // found.
    if (!query.hasNext())
        throw new SQLException("No se ha encontrado el packing list.");

    // configuration data use several fields from query
    owner.layout = new PrintLayoutConfig(owner, query);

    // Order matters: the header is captured before the cursor moves on, detail reading needs
    // layout.detailTable to split concepts, and the page count needs the finished detailRows.
    initRowTypes();
    loadDetailRows();
    computePageCount();
  }

  private void initRowTypes() {
  	SQLRowType q = new SQLRowType();
    String[] columns = {
    	"ANYO", "SERIE", "NUMERO",
    	"FACANYO", "FACSERIE", "FACNUMERO", "REFERENCIA",
    	"FECHAPACK", "TEXTOPACK", "BULTOS", "PESO", "VOLUMEN",
      "C.NOMBREF", "C.NOMBREC", "T.NOMBREF"
    };
    for (String column : columns)
    	q.add(column);
    // Copies the listed columns from the current row before the cursor advances.
    headerRow = new SQLRow(q, query);
    // Moves past the header row so detail reading starts at the following one.
    query.next();

    // columns of each detail row
    for (String column : new String[] { "BULTO", "FIN", "SUREFERENCIA", "ARTICULO", "CONCEPTO", "CAJAS", "UNIDADES", "MEDIDA" })
    	detailRowType.add(column);
  }

  // traverses recordset collecting values of the said columns
  private void loadDetailRows() {
    Integer lastBulto = null;

    while (query.hasNext()) {
      final SQLRow row = readDetailRow();
      query.next();
      // blank line between different bultos
      final Integer bulto = row.getInteger("BULTO");
      // Inserts a blank line when the bulto changes, e.g. bultos 1, 1, 2 give row, row, null, row;
      // skipped in economy mode and before the first row.
      if (!owner.layout.economyMode && !detailRows.isEmpty() && lastBulto != null &&
      		!lastBulto.equals(bulto))
        detailRows.add(null);

      // Splits the concept into the lines the CONCEPTO column can hold; the first stays on the
      // item row and the rest follow as text entries.
      LinkedList cellTexts = owner.layout.detailTable.getCellChain("CONCEPTO", row.getString("CONCEPTO"));
      // multi-line concept followed by a line of the same bulto gets a blank line
      if (!owner.layout.economyMode && cellTexts.size() > 1 && query.hasNext() && bulto.equals(query.get("BULTO")))
        cellTexts.add(null);
      row.set("CONCEPTO", cellTexts.removeFirst());
      detailRows.add(row);
      detailRows.addAll(cellTexts);
      // save bulto
      lastBulto = bulto;
    }

    addPackingText();
    addExtraLines(owner.layout.observation);

    ReportBase.layoutRows(detailRows, new XArray(), footerLines, owner.layout.detailTable, 0);
  }

  /**
   * Builds one detail SQLRow from the current query row; it doesn't advance the cursor.
   */
  private SQLRow readDetailRow() {
    final String articulo = query.getString("L.ARTICULO");
    final String articuloSerie = query.getString("L.ARTSERIE");
    String concepto = query.getString("L.OBSERV");
    final BigDecimal unidades = query.getBigDecimal("UNIDADES");
    final BigDecimal unidadesCaja = query.getBigDecimal("A.UNICAJA");

    final StringBuilder conceptoExtra = new StringBuilder();

    // Concept starts with L.NOMBRE when there's no article, otherwise with the first non-null of
    // I.DESCRIP, A.DESCRIP and A.NOMBRE; L.OBSERV is appended after a space.
    if (articulo == null)
      conceptoExtra.append(query.get("L.NOMBRE"));
    else {
      String articuloNombre = null;
      if ((articuloNombre = query.getString("I.DESCRIP")) != null)
        conceptoExtra.append(articuloNombre);
      else if ((articuloNombre = query.getString("A.DESCRIP")) != null)
        conceptoExtra.append(articuloNombre);
      else
        conceptoExtra.append(query.getString("A.NOMBRE"));
    }
    if (concepto != null)
      conceptoExtra.append(" ").append(concepto);
    // The series goes on its own line, only when the format set articleSeriesLabel.
    if (articuloSerie != null && owner.layout.articleSeriesLabel != null)
      conceptoExtra.append("\n" + owner.layout.articleSeriesLabel + ":  " + articuloSerie);

    SQLRow row = new SQLRow(detailRowType);
    row.set("BULTO", query.get("BULTO"));
    row.set("FIN", query.get("FIN"));
    row.set("SUREFERENCIA", query.get("R.REFERENCIA"));
    row.set("ARTICULO", articulo);
    row.set("CONCEPTO", conceptoExtra.toString());
    row.set("CAJAS", StockLookup.boxCount(unidades, unidadesCaja, null));
    row.set("UNIDADES", unidades);
    row.set("MEDIDA", query.get("A.MEDIDA"));

    return row;
  }

  private void addPackingText() {
    String text = headerRow.getString("TEXTOPACK");
    if (text != null) {
      int numLines = owner.layout.detailTable.getRowCount();
      // blank line unless the rows end exactly at a page end
      if (detailRows.size() % numLines != 0)
        detailRows.add(null);
      detailRows.addAll(owner.layout.detailTable.getCellChain("CONCEPTO", text));
    }
  }

  private void addExtraLines(final String s) {
    if (s != null) {
      footerLines.addAll(ReportBase.textLines(owner.layout.detailTable, s));
    }
  }

  private void fillHeader(final PageBox page, final int n) {
    FieldSet data = owner.layout.headerLabels.createFieldSet();
    data.add("CLIENTE", headerRow.get("C.NOMBREF"));
    // optional
    final String dir = headerRow.getString("C.NOMBREC");
    if (dir != null)
      data.add("NOMBREC", (Object) dir);

    // document number
    if (owner.layout.showAlbaran)
      data.add("ALBARAN", (Object) (headerRow.get("ANYO") + "." +
        headerRow.get("SERIE") + "." + headerRow.get("NUMERO")));

    // The invoice number needs both the format flag and an invoice year on the packing list.
    if (owner.layout.showFactura && headerRow.get("FACANYO") != null)
      data.add("FACTURA", (Object) (headerRow.get("FACANYO") + "." +
        headerRow.get("FACSERIE") + "." + headerRow.get("FACNUMERO")));

    // date
    data.add("FECHA", (Object) owner.layout.dateFormat.format(headerRow.get("FECHAPACK")));

    // reference: optional
    final String ref = headerRow.getString("REFERENCIA");
    if (ref != null)
        data.add("REFERENCIA", (Object) ref);

    // transport agency
    data.add("ATRANSPORTE", headerRow.get("T.NOMBREF"));

    // The PESO field carries the weight plus the volume when there is one.
    data.add("PESO", (Object) volumeText());
    data.add("BULTOS", headerRow.get("BULTOS"));

    final Cell info = new Cell(data.build());
    info.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
    // With pageTitle T on page 2 of 3 this reads "T:  2  /  3".
    info.setText((Object) (owner.layout.pageTitle + ":  " + n + "  /  " + pageCount));

    page.add(data);
    page.add(info);
  }

  private String volumeText() {
    String volume = headerRow.getString("VOLUMEN");
    final StringBuilder str = new StringBuilder();
    // weight
    str.append(owner.layout.numberFormat.format(headerRow.get("PESO")));
    // volume
    if (volume != null)
      str.append("   " + owner.layout.volumeLabel + ": " + volume);

    return str.toString();
  }

  /**
   * Counts detail entries only, e.g. at 40 rows per page: 0 entries give 1 page, 80 give 2, 81
   * give 3.
   */
  private void computePageCount() {
    final int detailLines = owner.layout.detailTable.getRowCount();

    this.pageCount = detailRows.size() / detailLines;
    // at least one page or a last incomplete one out of previous loop
    if (this.pageCount == 0 || detailRows.size() % detailLines > 0)
      this.pageCount++;
  }

  /**
   * True while either list has entries not yet placed; pageAt returns null once both are used up.
   */
  private boolean hasMorePages() {
    return
      this.detailIndex < detailRows.size() ||
      this.extraIndex < footerLines.size();
  }

  /**
   * Returns "B", or "B - F" when FIN is set, or null when it matches the line above, so bulto 3 to
   * 5 over two lines prints "3 - 5" then nothing.
   */
  private String bultoRange(final SQLRow data) {
    final Integer b = data.getInteger("BULTO");
    final Integer f = data.getInteger("FIN");
    String range = (f == null) ? b.toString() : b + " - " + f;
    final String shown = range.equals(lastBultoRange) ? null : range;
    lastBultoRange = range;
    return shown;
  }

  private void fillPage(final PageBox page) {
    // Each page gets a fresh copy of the detail table; its remaining rowCount bounds how many
    // entries this page takes.
    this.cursor = owner.layout.detailTable.copyTable();
    page.add(this.cursor);
    fillDetailRows();
    fillExtraRows();
  }

  private void fillDetailRows() {
    this.lastBultoRange = null;

    while (this.detailIndex < this.detailRows.size() && this.cursor.rowCount() > 0) {
      final Object item = this.detailRows.get(this.detailIndex++);
      if (item instanceof SQLRow) {
        final SQLRow data = (SQLRow) item;
        final String range = bultoRange(data);
        this.cursor.put("BULTO", (Object) range);
        this.cursor.putCell("SUREFERENCIA", (Object) data.getString("SUREFERENCIA"));
        this.cursor.putCell("ARTICULO", (Object) data.getString("ARTICULO"));
        this.cursor.put("CONCEPTO", data.get("CONCEPTO"));
        this.cursor.putCell("CAJAS", data.get("CAJAS"));
        this.cursor.putCell("UNIDADES", data.get("UNIDADES"));
        this.cursor.putCell("MEDIDA", data.get("MEDIDA"));
        // A line with a suppressed range goes through mergeCells over the first to last configured
        // columns; a line showing its range is committed normally.
        if (range == null)
          this.cursor.mergeCells(owner.layout.firstColumnKey, owner.layout.lastColumnKey);
        else
          this.cursor.commitRow();
      }
      // text
      else {
        // Text and null entries fill only the CONCEPTO cell, so a null gives a blank line.
        this.cursor.put("CONCEPTO", (Object) (String) item);
        this.cursor.endBlock();
      }
    }
  }

  private void fillExtraRows() {
    // Keeps the returned index so the next page continues the footer lines where this one stopped.
    this.extraIndex = ReportBase.layoutRows(this.detailRows, this.detailIndex, this.footerLines, this.extraIndex, this.cursor);
  }

  @Override
  public PageBox pageAt(final int n) {
  	// Returning null ends the page sequence; n is used only for the number in the header.
  	if (!hasMorePages())
  	  return null;

  	final PageBox page = owner.layout.createPage();

    fillHeader(page, n);
    fillPage(page);

    return page;
  }

}
