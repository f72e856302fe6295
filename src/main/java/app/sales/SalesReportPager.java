/*
 * Lays out the article-by-party sales report page by page from the rows of a stored procedure
 * call. The constructor reads the detail, serial and valuation flags, builds an optional selection
 * summary and a template table of columns, and runs the query once. Each pageAt call copies the
 * template and consumes rows until the page is full. A row that does not fit stays unread for the
 * next call, and the subject subtotals, grand totals and summary text carry over in fields between
 * pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;

class SalesReportPager extends PageSource
{
  private final ArticleByPartyReport module;
  private SQLQuery query;
  private ReportTable table;

  // Totales generales acumulados
  private BigDecimal totalUnits = Numbers.ZERO;
  private BigDecimal totalAmount = Numbers.ZERO;
  /**
   * Subtotals of the current subject, taken from its header row rather than summed here.
   */
  private BigDecimal subtotalUnits;
  private BigDecimal subtotalAmount;
  private BigDecimal subtotalPrice;
  private BigDecimal subtotalPercent;
  /**
   * Code of the subject whose subtotal is still owed; null when none is pending.
   */
  private Integer subjectId;

  private boolean valued;
  private boolean serialDetail;
  private String detailType;
  private AddressLines selection; // null si no se incluye la selección

  /**
   * The summary and columns are built before the query runs; the procedure gets one array of the
   * detail type, series flag and the two ordering choices.
   */
  SalesReportPager (ArticleByPartyReport m, Rectangle s, Connection conn, FieldMap q)
  {
    super (s);
    this.module = m;

    this.valued = q.getBoolean ("VALORAR");
    this.detailType = q.getString ("DETALLAR");
    this.serialDetail = q.getBoolean ("DETALLSER");
    this.addSelectionSummary (q);
    this.buildColumns (q);

    XArray params = new XArray();
    params.add (detailType);
    params.add (serialDetail);
    params.add (q.getValue ("ORDENCP"));
    params.add (q.getValue ("ORDENAF"));
    this.query = new SQLQuery (conn, "CALL "+m.procedure+" (?)");
    this.query.set (1, params);
    this.query.run();
  }

  /**
   * Builds the selection text printed after the totals, listing the non-empty filters, sale kinds,
   * situation, options, types and module filters; it does nothing when SELECCION is off, so
   * selection stays null.
   */
  private void addSelectionSummary (FieldMap q)
  {
    if (!q.getBoolean ("SELECCION"))
      return;

    selection = new AddressLines();
    selection.addCoded (module.partyLabel, q.getValue ("SUJETO"), q.getValue ("SUJETO_NOM"));
    selection.addCoded ("Proyecto", q.getValue ("PROYECTO"), q.getValue ("PROYECTO_NOM"));
    selection.addCoded ("Artículo", q.getValue ("ARTICULO"), q.getValue ("ARTICULO_NOM"));
    selection.addCoded ("Familia", q.getValue ("FAMILIA"), q.getValue ("FAMILIA_NOM"));
    selection.addCoded ("Almacén", q.getValue ("ALMACEN"), q.getValue ("ALMACEN_NOM"));

    if (module.kindTitle.equals ("Ventas") && (q.getBoolean ("ALBARANES") || q.getBoolean ("TICKETS") || q.getBoolean ("TRABAJOS")))
    {
      StringBuilder sb = new StringBuilder();
      if (q.getBoolean ("ALBARANES"))
        sb.append ("albaranes, ");
      if (q.getBoolean ("TICKETS"))
        sb.append ("tickets, ");
      if (q.getBoolean ("TRABAJOS"))
        sb.append ("trabajos, ");
      // Drops the trailing ", "; for example "albaranes, tickets, " becomes "albaranes, tickets".
      selection.addLine ("Ventas", sb.substring (0, sb.length() - 2));
    }

    // Situation is printed only with delivery notes or jobs; the invoice date range is added only
    // for invoiced ("F") sales.
    if (q.isBlank ("SITUACION") == false && (q.getBoolean ("ALBARANES") || q.getBoolean ("TRABAJOS")))
    {
      if (q.getValue ("SITUACION").equals ("P"))
        selection.addLine ("Situacion", "pendientes");
      else
      {
        if (!q.getValue ("SITUACION").equals ("F"))
          throw new AssertionError();
        selection.addLine ("Situacion", "facturados");
      }
      if (q.getValue ("SITUACION").equals ("F"))
        selection.addRange ("Fecha factura", q.getValue ("FACFECHAINI"), q.getValue ("FACFECHAFIN"));
    }

    if (q.getBoolean ("IMPBRUTOS"))
      selection.addLine ("", "Calcular importes brutos");

    if (q.getBoolean ("LINEASTXT"))
      selection.addLine ("", "Incluir ventas no codificadas");

    selection.addTypes (module.partyTypes, module.partyTable);
    selection.addTypes (module.articleTypes, "artículos");
    module.addFilters (selection, q);
    selection.finish();
  }

  /**
   * Builds the row columns of the template, then defines auxiliary rows for the subject heading,
   * totals and text, and finally restores the original row so printed detail lines use only the
   * base columns.
   */
  private void buildColumns (FieldMap q)
  {
    // Valued reports have three more columns, so they use smaller fonts.
    FontStyle ts = valued ? FontStyle.SMALL : FontStyle.NORMAL;
    this.table = new ReportTable (this.getSize(), valued ? FontStyle.SMALL_BASE : FontStyle.BASE);
    // Without detail the code column is the party code; with detail it is the article or family
    // code.
    if (this.detailType == null)
      table.addColumn ("CODIGO", "", new IntegerFormat(module.numberFormat.codeDigits()));
    else if (this.detailType.equals ("ARTICULOS"))
      table.addColumn ("CODIGO", ts, "Artículo", new TextFormat (15));
    else
    {
      if (!this.detailType.equals ("FAMILIAS"))
        throw new AssertionError();
      table.addColumn ("CODIGO", ts, "Familia", new TextFormat (10));
    }

    table.addGap();

    if (serialDetail)
    {
      assert this.detailType != null;
      table.addColumn ("TNOMBRE", "Nombre", -1);
      table.addColumn ("ARTSERIE", ts, "Serie", new TextFormat (15));
    }
    else
      table.addColumn ("NOMBRE", (this.detailType == null) ? module.partyLabel : "Nombre", -1);

    table.addGap();

    if ("ARTICULOS".equals (this.detailType))
    {
      table.addColumn ("CAJAS", "Cajas", new IntegerFormat (6));
      table.addGap();
    }

    table.addColumn ("UNIDADES", "Unidades", ScaledNumberField.newScaledField (8, module.numberFormat));
    if (valued)
    {
      table.addGap();
      table.addColumn ("IMPORTE", "Importe", new AmountFormatter (10, 2));
      table.addGap();
      table.addColumn ("PRECIO", "Precio medio", new AmountFormatter (9, 2));
      table.addGap();
      table.addColumn ("PORCENT", "% "+module.kindTitle, new AmountFormatter (5, 2));
    }

    // Saves the detail row so later rows can be added without changing it.
    ArrayList tableBase = table.getColumns();

    // Columnas auxiliares para cabeceras de sujeto, totales y textos
    table.startRow();
    if (this.detailType != null)
    {
      table.addSpace (table.getBounds ("CODIGO").width);
      table.addGap();
      table.addColumn ("SUJETO", FontStyle.HEADING);
      table.startRow();
    }

    // The NOMBRE column of this auxiliary row spans both the name and series columns, so the name
    // of an article line spans both.
    if (this.serialDetail)
    {
      table.addColumn ("NOMBRE", -1);
      Rectangle r1 = table.getBounds ("TNOMBRE");
      Rectangle r2 = table.getBounds ("ARTSERIE");
      table.setBounds (r1.x, r1.width+r2.width);
    }
    table.addColumn ("TOTAL", -1, Alignment.RIGHT);
    table.addGap();
    // The text column runs from the left edge up to where the units column starts.
    table.setBounds (0, table.getBounds ("UNIDADES").x);
    table.addColumn ("TEXTO", FontStyle.NORMAL);
    table.startRow();
    // The date range, if any, is written as the page's first lines with a blank line after.
    if (!q.isBlank ("FECHAINI") || !q.isBlank ("FECHAFIN"))
    {
      if (!q.isBlank ("FECHAINI"))
        table.appendValue ("TEXTO", "Desde  " + q.getDate ("FECHAINI").getDMY() + "  ");
      if (!q.isBlank ("FECHAFIN"))
        table.setValue ("TEXTO", "Hasta  " + q.getDate ("FECHAFIN").getDMY());
      table.newLine();
      table.newLine();
    }

    table.setColumns (tableBase); // Restaura las columnas originales
  }

  /**
   * Prints the pending subject subtotal once, then clears subjectId so a second call prints
   * nothing.
   */
  private void printSubtotal (ReportTable t)
  {
    if (this.subjectId != null)
    {
      t.newLine();
      t.setValue ("TOTAL", "Total "+ module.partyLabel.toLowerCase()+"  "+this.subjectId+":");
      t.setValue ("UNIDADES", this.subtotalUnits);
      if (this.valued)
      {
        t.setValue ("IMPORTE", this.subtotalAmount);
        t.setValue ("PRECIO", this.subtotalPrice);
        t.setValue ("PORCENT", this.subtotalPercent);
      }
      // Prints only from units to percent (or units alone), the range that holds the subtotal
      // values.
      t.printRow ("UNIDADES", this.valued ? "PORCENT" : "UNIDADES");

      this.subjectId = null;
    }
  }

  /**
   * Prints the grand total once; the null amount afterwards stops it from repeating on later
   * pages.
   */
  private void printTotal (ReportTable t)
  {
    if (this.totalAmount != null)
    {
      t.newLine();
      t.setValue ("TOTAL", "Total:");
      t.setValue ("UNIDADES", this.totalUnits);
      if (this.valued)
        t.setValue ("IMPORTE", this.totalAmount);
      t.printRow ("UNIDADES", this.valued ? "IMPORTE" : "UNIDADES");

      this.totalAmount = null;
    }
  }

  private void printRemainingText (ReportTable t)
  {
    if (selection != null)
      while (t.remainingLines() > 0 && !selection.isDone())
      {
        t.setValue ("TEXTO", selection.nextLine());
        t.newLine();
      }
  }

  /**
   * Returns a page filled from the next unread rows, or null when nothing was added, which tells
   * the caller there are no more pages.
   */
  @Override
  public PageBox pageAt (int pageIndex)
  {
    PageBox page = toPageBox();

    // Each page works on its own copy of the template table, so line counts start fresh.
    ReportTable table = new ReportTable (this.table);
    page.addTable (table);

    int oldCount = table.remainingLines();

    while (query.hasNext())
    {
      // Breaking before query.next() leaves the current row unread, so the next page starts with
      // it.
      if (table.remainingLines() <= 0)
        break;

      // A row with a series code is a series line of the preceding article.
      String serialCode = this.query.getString ("ARTSERIE");
      if (serialCode != null)
      {
        // Línea de serie del artículo
        table.setValue ("ARTSERIE", serialCode);
        table.setValue ("CAJAS", query.get ("CAJAS"));
        table.setValue ("UNIDADES", query.get ("UNIDADES"));
        if (valued)
        {
          table.setValue ("IMPORTE", query.get ("IMPORTE"));
          table.setValue ("PRECIO", query.get ("PRECIO"));
          table.printRow ("ARTSERIE", "PRECIO");
        }
        else
          table.printRow ("ARTSERIE", "UNIDADES");
      }
      else if (detailType != null && (query.get ("SUJETO") != null))
      {
        // Cabecera de un nuevo sujeto: cierra el anterior con su subtotal
        if (table.remainingLines() < 2)
          break;

        this.printSubtotal (table);

        if (table.remainingLines() < 4)
          break;

        this.subjectId = (Integer) query.get ("SUJETO");
        subtotalUnits = query.getBigDecimal ("UNIDADES");
        subtotalAmount = query.getBigDecimal ("IMPORTE");
        subtotalPrice = query.getBigDecimal ("PRECIO");
        subtotalPercent = query.getBigDecimal ("PORCENT");

        table.newLine();
        table.setValue ("SUJETO", (module.partyLabel+":  "+this.subjectId+"  :  " + query.get ("NOMBRE")));
        table.newLine();
        table.newLine();
      }
      else
      {
        // Detail rows are the only ones added to the grand totals.
        Integer cases = (Integer) query.get ("CAJAS");
        BigDecimal units = query.getBigDecimal ("UNIDADES");
        BigDecimal amount = query.getBigDecimal ("IMPORTE");

        this.totalUnits = this.totalUnits.add (units);
        this.totalAmount = this.totalAmount.add (amount);

        if (detailType == null)
          table.setValue ("CODIGO", query.get ("SUJETO"));
        else
          table.setValue ("CODIGO", query.get ("CODIGO"));
        if ("ARTICULOS".equals (detailType))
          table.setValue ("CAJAS", cases);
        table.setValue ("NOMBRE", query.get ("NOMBRE"));
        table.setValue ("UNIDADES", units);
        if (valued)
        {
          table.setValue ("IMPORTE", amount);
          table.setValue ("PRECIO", query.get ("PRECIO"));
          table.setValue ("PORCENT", query.get ("PORCENT"));
        }
        table.printRow();
      }

      this.query.next();

      // Separa las series del siguiente artículo
      if (serialCode != null && this.query.hasNext() && query.get ("CODIGO") != null && table.remainingLines() > 0)
        table.newLine();
    }

    // When the loop stops with room left, this closes the last subject; printSubtotal has already
    // cleared the pending subject if a header broke off the page.
    if (detailType != null && table.remainingLines() >= 2)
      this.printSubtotal (table);
    // The grand total and summary text come only after the last row and with at least two free
    // lines; summary lines that do not fit continue on later pages.
    if (!query.hasNext() && table.remainingLines() >= 2)
    {
      this.printTotal (table);
      this.printRemainingText (table);
    }

    return oldCount == table.remainingLines() ? null : page; // null si la página no añade líneas
  }
}
