/*
 * Fills pages of a sales-by-representative report from a query built by the owner report. The
 * constructor records the detail and separate-pages options, builds optional selection-filter
 * lines and a header table template. Each pageAt call copies that template and consumes query rows
 * until the page is full. In detail mode representative rows head groups of client lines closed by
 * a representative total, and the grand total and filter lines follow once the query is exhausted.
 * State carries over between calls, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

// A page with representative/client lines
class RepresentativeSalesPage extends PageSource {

  private SQLQuery query;
  private ReportTable header;
  private boolean detailMode;
  private boolean separateRepPages;
  private FilterSet filterLines;
  /**
   * Representative whose total is still pending, null when none; -1 marks sales without a
   * representative.
   */
  private Integer currentRepresentative;
  /**
   * grandTotal starts at zero, adds each non-representative row, and becomes null once printed so
   * it appears only once.
   */
  private BigDecimal repTotal, repPercent, grandTotal = Numbers.ZERO;
  final SalesByRepReport2 owner;

  RepresentativeSalesPage(
    final SalesByRepReport2 owner, final Rectangle pageArea, final Connection conn, final FieldMap pars) {
    super(pageArea);
    this.owner = owner;

    this.detailMode = pars.getBoolean("DETALLAR");
    this.separateRepPages = pars.getBoolean("SEPPAGREP");

    addSelectionFilters(pars);
    addHeaderLayout(pars);

    query  = owner.buildDetailQuery(conn, pars);
  }

  private void addSelectionFilters(final FieldMap pars) {
  	// only when a selection was made
  	if (!pars.getBoolean("SELECCION"))
  		return;

  	filterLines = new FilterSet();
  	// representative and client ranges
  	filterLines.add("Representante", pars.getString("REPRESENTANTE"), pars.getString("REPRESENTANTE_NOM"));
  	filterLines.add("Cliente", pars.getString("CLIENTE"), pars.getString("CLIENTE_NOM"));

  	// sales types filters
  	StringBuilder sales = new StringBuilder();
  	if (pars.getBoolean("ALBARANES"))
  		sales.append(", albaranes");
  	if (pars.getBoolean("TICKETS"))
  		sales.append(", tickets");
  	if (pars.getBoolean("TRABAJOS"))
  		sales.append(", trabajos");
  	// Drops the leading ", ", so albaranes and tickets give "albaranes, tickets".
  	if (sales.length() > 0)
  		filterLines.add("Ventas", sales.substring(2));
  	// The situation applies only to albaranes or trabajos; any value other than P or F throws
  	// AssertionError.
  	if (!pars.isEmpty("SITUACION") && (pars.getBoolean("ALBARANES") || pars.getBoolean("TRABAJOS"))) {
  		// facturado o pendiente
  		if (pars.getString("SITUACION").equals("P"))
  			filterLines.add("Situación", "pendientes");
      else if (pars.getString("SITUACION").equals("F"))
        filterLines.add("Situación", "facturados");
      else
        throw new AssertionError();
      // fechas de facturación
      if (pars.getString("SITUACION").equals("F")) {
        filterLines.addRange("Fecha factura", pars.getString("FACFECHAINI"), pars.getString("FACFECHAFIN"));
      }
  	}

    if (pars.getBoolean("IMPBRUTOS"))
		  filterLines.add("", "Calcular importes brutos");
    if (pars.getBoolean("INVENSINR"))
      filterLines.add("", "Incluir ventas sin representante");
  	// ranges filters
    filterLines.add(owner.clientTypes, "clientes");
    filterLines.addRange(owner.albaranSeries, "series de albarán");
    filterLines.addRange(owner.departments, "departamentos");
    filterLines.addRange(owner.invoiceSeries, "series de facturación");

    filterLines.finish();
  }

  private void addHeaderLayout(final FieldMap pars) {
    header = new ReportTable(getPageArea(), FontStyle.NORMAL);

    header.put("CODIGO", "", new IntegerFormat(owner.params.getCodeDigits()));
    header.nextRow();
    header.nextRow();
    header.put("NOMBRE", (detailMode) ? "Cliente" : "Representante");
    header.nextRow();
    header.nextRow();
    header.put("IMPORTE", "Importe", new AmountFormatter(12, 2));
    header.nextRow();
    header.nextRow();
    header.put("PORCENT", "% Ventas", new AmountFormatter(9, 2));

    // column headings, repeated at the end of the layout
    ArrayList header1 = header.rowsSnapshot();
    header.endRow();

    // representative row, only in detail mode
    if (detailMode) {
      header.put(header.getColumn("CODIGO").width);
      header.nextRow();
      header.nextRow();
      header.put("REPRESENTANTE", FontStyle.BOLD);
      header.endRow();
    }

    // total label, right-aligned up to the end of the name column
    Rectangle col = header.getColumn("NOMBRE");
    // E.g. NOMBRE at x 60 with width 200 right-aligns the TOTAL label at 260.
    header.put("TOTAL", 0, col.x + col.width, Alignment.RIGHT);

    // text row
    header.endRow();
    header.put("TEXTO", FontStyle.ITALIC);
    header.endRow();

    if (!pars.isEmpty("FECHAINI") || !pars.isEmpty("FECHAFIN")) {
      if (!pars.isEmpty("FECHAINI"))
        header.addLine("TEXTO", "Desde  " + pars.getDate("FECHAINI").getDMY() + "  ");
      if (!pars.isEmpty("FECHAFIN"))
        header.put("TEXTO", (Object) ("Hasta  " + pars.getDate("FECHAFIN").getDMY()));
      header.endBlock();
      header.endBlock();
    }

    // repeated block
    header.put(header1);
  }

  /**
   * Writes the pending total once and clears currentRepresentative, so further calls do nothing
   * until the next representative row.
   */
  private void addRepresentativeTotal(final ReportTable table) {
    if (currentRepresentative != null) {
      table.endBlock();
      if (currentRepresentative == -1)
        table.put("TOTAL", (Object) "Total sin representante:");
      else
        table.put("TOTAL", (Object) ("Total representante  " + currentRepresentative + ":"));
      table.put("IMPORTE", repTotal);
      table.put("PORCENT", repPercent);
      table.mergeCells("IMPORTE", "PORCENT");
      currentRepresentative = null;
    }
  }

  /**
   * Prints once; a null grandTotal makes later calls no-ops.
   */
  private void addGrandTotal(final ReportTable table) {
    if (grandTotal != null) {
      table.endBlock();
      table.put("TOTAL", (Object) "Total:");
      table.put("IMPORTE", grandTotal);
      table.mergeCells("IMPORTE", "IMPORTE");
      grandTotal = null;
    }
  }

  /**
   * Writes filter lines while rows remain; lines that don't fit carry over to the next pageAt
   * call.
   */
  private void addRemainingText(final ReportTable table) {
    if (filterLines != null)
    while (table.rowCount() > 0 && !filterLines.isExhausted()) {
      table.put("TEXTO", (Object) filterLines.nextLine());
      table.endBlock();
    }
  }

  // this method assumes invoked successively: pageAt(1), pageAt(2) ...
  @Override
  public PageBox pageAt(final int n) {
    final PageBox page = toPageBox();
    final ReportTable table = new ReportTable(header);
    page.add(table);

    // Compared at the end to tell whether this page received anything.
    final int startRows = table.rowCount();

    // fill in the page
    while (query.hasNext() && table.rowCount() >= 1 ) {
      if (detailMode && query.get("REPRESENTANTE") != null) {
        // start representative row
        if (table.rowCount() < 2)
          break;
        // add pending total row
        addRepresentativeTotal(table);
        // check if enough rows
        if (table.rowCount() < 4 || separateRepPages && table.rowCount() < startRows)
          break;
        // save row
        currentRepresentative = (Integer) query.get("REPRESENTANTE");
        repTotal = query.getBigDecimal("IMPORTE");
        repPercent = query.getBigDecimal("PORCENT");
        // print the row
        final String rep = query.getString("NOMBRE");
        // E.g. representative 7 named N shows "Representante  7  :  N".
        final String repName = rep == null ? "Sin representante" :
          "Representante  " + currentRepresentative + "  :  " + rep;
        table.endBlock();
        table.put("REPRESENTANTE", (Object) repName);
        table.endBlock();
        table.endBlock();
      }
      // rendered page limit check done at the beginning of cycle, before reading
      else {
	      BigDecimal importe = query.getBigDecimal("IMPORTE");
	      grandTotal = grandTotal.add(importe);
        Object code = query.get("CODIGO");
        Object name = query.get("NOMBRE");
        // In summary mode the code column shows the representative number, and a null name marks
        // the row without representative, printed without a code.
        if (!detailMode) {
          code = query.get("REPRESENTANTE");
          if (name == null) {
            code = null;
            name = "Sin representante";
          }
        }
        table.put("CODIGO", code);
        table.put("NOMBRE", name);
	      table.put("IMPORTE", importe);
        table.put("PORCENT", query.get("PORCENT"));
        table.commitRow();
      }
    	query.next();
    }

    // created total rows if at page end
    if (detailMode && table.rowCount() >= 2)
    	addRepresentativeTotal(table);
    // Grand total and filter lines are added only after the last query row.
    if (!query.hasNext() && table.rowCount() >= 2) {
      addGrandTotal(table);
      addRemainingText(table);
    }

    // A page that received nothing returns null, which ends the report.
    return (startRows == table.rowCount()) ? null : page;
  }

}
