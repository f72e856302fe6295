/*
 * Lays out and paginates a detailed job listing: a table template is built once, then each pageAt
 * call copies it, prints the filter notes and column headers, and fills rows from a query cursor
 * shared across calls. Records with a year value are job lines; the other records are material or
 * labour lines of the preceding job, grouped by whether they carry a worker. The cursor position,
 * unprinted observation lines, the open group with its running hours and amount, and the grand
 * total all persist between calls, so each page continues where the previous one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

class JobDetailReport
  extends PageSource {

  private JobListReport owner;
  private boolean showMaterials;
  private boolean showAmounts;
  /**
   * When set, a job that would start below other rows on a page is moved to the next page instead.
   */
  private boolean pageBreakPerJob;
  private SQLQuery query;
  private ReportTable table;
  private ArrayList headerRows;
  private ArrayList materialHeaderRows;
  private AddressLines notes = new AddressLines();
  /**
   * Observation lines of the last printed job or detail record, split to the OBSERV field width;
   * they are drained at the top of the next loop pass and may continue onto the following page.
   */
  private LinkedList pendingObservations = new LinkedList();
  /**
   * Group whose detail lines are being totalled: TRABAMAT, TRABAMOB, or null right after a job
   * line.
   */
  private String currentGroup = null;
  /**
   * Hours of the labour lines in the open group; reset when its subtotal is printed.
   */
  private BigDecimal hoursTotal = Numbers.ZERO;
  /**
   * Amount of every detail line in the open group, whether material or labour.
   */
  private BigDecimal amountTotal = Numbers.ZERO;
  /**
   * Sum of job amounts over the whole report; set to null once printed so the grand total appears
   * a single time.
   */
  private BigDecimal grandTotal = Numbers.ZERO;

  JobDetailReport (JobListReport owner, Rectangle size, Connection con, FieldMap rpf)
    throws SQLException {

    super(size);

    this.owner = owner;
    // Detail lines are laid out when either materials or labour was requested.
    showMaterials = rpf.getBoolean("DETMAT") || rpf.getBoolean("DETMOB");
    showAmounts = rpf.getBoolean("VALORAR");
    pageBreakPerJob = rpf.getBoolean("PAGSEPAR");

    // The flags must be set before buildHeader, which reads them to choose columns; the query runs
    // last, once the layout exists.
    addGroupHeaders(rpf);
    buildHeader(rpf);

    query = owner.runQuery(con, rpf);
  }

  private void buildHeader (FieldMap rpf) {

    // Job columns use the compact style whenever detail lines are also shown.
    FontStyle fontStyle = showMaterials ? FontStyle.COMPACT : FontStyle.NORMAL;
    Rectangle es, ee;
    ReportTable t;

    // TABLE ////////////////////////////////////////////
    t = table = new ReportTable(getSize(), FontStyle.NORMAL);

    // HEADER : jobs ////////////////////////////////////
    t.addColumn("ANYO", fontStyle, "A\u00f1o", new IntegerFormat(4));
    t.addGap();
    t.addColumn("DEPARTAMENTO", fontStyle, "D", "WW");
    t.addGap();
    t.addColumn("NUMERO", fontStyle, "N\u00ba", new TextFormat(6), Alignment.RIGHT);
    t.addGap();
    t.addColumn("CLIENTE", fontStyle, "", new TextFormat(owner.calendar.getCompanyCode()), Alignment.RIGHT);
    t.addGap();
    t.addColumn("NOMBRE", fontStyle, "Cliente / Responsable", -40);
    t.addGap();
    t.addColumn("FECHAREG", fontStyle, "Fecha / Fin", "12-12-1234");
    t.addGap();
    t.addColumn("TSITUACION", fontStyle, "Situaci\u00f3n", new TextFormat("FinalizadoW"));
    t.addGap();
    t.addColumn("TREFERENCIA", "Referencia", -18);
    t.addGap();
    t.addColumn("AVISO", fontStyle, "Aviso", "1234-123456", Alignment.RIGHT);
    if (showAmounts) {
      t.addGap();
      t.addColumn("IMPORTEFAC", fontStyle, "Importe", new AmountFormatter(9,2));
    }
    // Taken before endLayoutRow so the header repeated on each page lists only the job columns.
    headerRows = t.currentColumns();
    t.endLayoutRow();

    es = t.getBounds("TSITUACION");
    ee = t.getBounds("TREFERENCIA");
    // The width spans from the left of one column to the right of another: with es.x 100, ee.x 160
    // and ee.width 40 the field is 100 wide, so the situation text can run under the reference
    // column.
    t.addField("SITUACION", fontStyle, es.x, ee.x+ee.width-es.x);
    es = ee;
    ee = t.getBounds("AVISO");
    // The reference field likewise spans from the reference column to the right edge of the notice
    // column.
    t.addField("REFERENCIA", fontStyle, es.x, ee.x+ee.width-es.x);
    if (showAmounts) {
      // The grand total label and value share this row, and only when amounts are shown.
      t.addField("TOTALG", fontStyle, -1, Alignment.RIGHT);
      t.addGap();
      t.addField("TOTAL", fontStyle, new AmountFormatter(12,2));
      t.endLayoutRow();
    }

    // HEADER : notes ///////////////////////////////////////
    t.addSpace(t.getBounds("CLIENTE").x);
    t.addField("OBSERV", FontStyle.TEXT);
    t.addGap();
    ee = t.getBounds(showAmounts ? "IMPORTEFAC" : "AVISO");
    t.addSpace(ee.width);
    t.endLayoutRow();

    // HEADER : materials ///////////////////////////////////
    if (showMaterials) {

      // Detail lines are indented to the number column when amounts are shown, otherwise to the
      // name column.
      ee = t.getBounds(showAmounts ? "NUMERO" : "NOMBRE");
      t.addSpace(ee.x);
      t.addColumn("FECHA", "Fecha", "12-12-1234");
      t.addGap();
      t.addColumn("ARTICULO", FontStyle.CODE, "C\u00f3digo", new TextFormat(15));
      t.addGap();
      t.addColumn("CONCEPTO", "Concepto");
      t.addGap();
      t.addColumn("UNIDADES", "Unidades",
        QuantityFormats.create(6, owner.context));
      t.addGap();
      // Price, discount and amount columns exist only when the owner reports sales as valued.
      if (owner.isSalesValued()) {
        t.addColumn("PRECIO", "Precio", new AmountFormatter(6));
        t.addGap();
        t.addColumn("DESCUENTO", "Dto.", new AmountFormatter(4,2));
        t.addGap();
        t.addColumn("IMPORTE", "Importe", new AmountFormatter(9,2));
      }
      ee = t.getBounds(showAmounts ? "IMPORTEFAC" : "AVISO");
      t.addSpace(ee.width);
      // Set only when detail lines are shown; otherwise it stays null and appendRows prints no
      // second header.
      materialHeaderRows = t.currentColumns();
      t.endLayoutRow();

      // The second detail row reuses column positions: worker under the article code and hours
      // under units, so a labour line shows worker and hours where a material line shows code and
      // units.
      ee = t.getBounds("ARTICULO");
      t.addField("OPERARIO", ee.x, ee.width, Alignment.RIGHT);
      ee = t.getBounds("UNIDADES");
      t.addField("HORAS", ee.x, ee.width, Alignment.RIGHT);
      t.setFormat("HORAS", new AmountFormatter(6,2));
      if (owner.isSalesValued()) {
        es = t.getBounds("CONCEPTO");
        // The subtotal label runs from the left edge to the right of the concept column, right
        // aligned, so it ends just before the hours and amount it describes.
        t.addField("TOTALM", 0, es.x+es.width, Alignment.RIGHT);
      }
    }

    // HEADER : text /////////////////////////////////////
    t.addField("TEXTO", FontStyle.TEXT);
    t.endLayoutRow();
  }

  /**
   * Prints whatever notes remain and then the column headers; because the notes are drained here,
   * only the first page shows the filter description while every page repeats the headers.
   */
  private void appendRows (ReportTable t) {

    while (!notes.isEmpty()) {
      t.setValue("TEXTO", (Object) notes.nextLine());
      t.newLine();
    }

    t.printHeader(headerRows);
    if (materialHeaderRows != null) {
      t.printHeader(materialHeaderRows);
    }
  }

  private void addGroupHeaders (FieldMap rpf) {

    // The filter description is written only when the selection does not name one job by year,
    // department and number; the detail line and a blank separator are always added.
    if (rpf.isBlank("ANYO") || rpf.isBlank("DEPARTAMENTO") || rpf.isBlank("NUMERO")) {

      addResponsable(rpf);

      notes.add("Cliente",
        rpf.get("CLIENTE"), rpf.get("C.NOMBRE"));
      notes.add("Proyecto",
        rpf.get("PROYECTO"), rpf.get("P.NOMBRE"));
      addSituacion(rpf);
      notes.add("Motivo",
        rpf.get("MOTIVANUL"), rpf.get("M.NOMBRE"));
      notes.add("Tarea",
        rpf.get("TAREA"), rpf.get("T.NOMBRE"));

      addFirmados(rpf);
      addFecha(rpf);
    }
    addDetalle(rpf);
    notes.addBlankLine();
  }

  /**
   * Joins department and person as code followed by name, separated by a dash when both are set;
   * no note is added when both are blank.
   */
  private void addResponsable (FieldMap rpf) {

    StringBuilder sb = new StringBuilder();
    if (!rpf.isBlank("DEPARTAMENTO")) {
      sb.append(rpf.get("DEPARTAMENTO")+" : ");
      sb.append(rpf.get("D.NOMBRE"));
    }
    if (!rpf.isBlank("RESPONSABLE")) {
      if (sb.length() > 0) {
        sb.append("  -  ");
      }
      sb.append(rpf.get("RESPONSABLE")+" : ");
      sb.append(rpf.get("R.NOMBRE"));
    }
    if (sb.length() > 0) {
      notes.add("Responsable", sb);
    }
  }

  /**
   * Each selected state adds a comma and its name; substring(2) drops the leading separator, so
   * pending plus finished gives "pendiente, finalizado".
   */
  private void addSituacion (FieldMap rpf) {

    StringBuilder sb;
    sb = new StringBuilder();

    if (rpf.getBoolean("SITUACION0")) {
      sb.append(", pendiente");
    }
    if (rpf.getBoolean("SITUACION1")) {
      sb.append(", en curso");
    }
    if (rpf.getBoolean("SITUACION2")) {
      sb.append(", finalizado");
    }
    if (rpf.getBoolean("SITUACIONF")) {
      sb.append(", facturado");
    }
    if (rpf.getBoolean("SITUACION3")) {
      sb.append(", anulado");
    }
    if (sb.length() > 0) {
      notes.add("Situaci\u00f3n", sb.substring(2));
    }
  }

  private void addFirmados (FieldMap rpf) {

    if (!rpf.isBlank("FIRMADOS")) {
      notes.add("Firmados", rpf.getBoolean("FIRMADOS") ? "s\u00ed" : "no");
    }
  }

  /**
   * Every range piece starts with a comma followed by text that begins with a space, so
   * substring(2) strips only the first separator; with only FININI set the result reads "fin
   * desde" and the date.
   */
  private void addFecha (FieldMap rpf) {

    StringBuilder sb;
    sb = new StringBuilder();

    appendDateRange(rpf, sb, "", "REGINI", "REGFIN");
    appendDateRange(rpf, sb, " fin", "FININI", "FINFIN");
    appendDateRange(rpf, sb, " factura", "FACINI", "FACFIN");

    if (sb.length() > 0) {
      notes.add("Fecha", sb.substring(2));
    }
  }

  /**
   * With only a start the piece reads "desde start", with only an end "hasta end", with both
   * "start - end"; nothing is appended when both keys are blank.
   */
  private void appendDateRange (FieldMap rpf, StringBuilder sb,
      String type, String keyIni, String keyFin) {

    if (!rpf.isBlank(keyIni) || !rpf.isBlank(keyFin)) {
      sb.append(",");
      sb.append(type);
      if (!rpf.isBlank(keyIni)) {
        sb.append(rpf.isBlank(keyFin) ? " desde " : " ");
        sb.append(rpf.getDate(keyIni).getDMY());
      }
      if (!rpf.isBlank(keyFin)) {
        sb.append(rpf.isBlank(keyIni) ? " hasta " : " - ");
        sb.append(rpf.getDate(keyFin).getDMY());
      }
    }
  }

  /**
   * Builds text such as " desde d1 hasta d2, material y mano de obra" and drops the leading space;
   * the comma appears only after a date part, so labour alone without dates gives "mano de obra".
   */
  private void addDetalle (FieldMap rpf) {

    boolean m1, m2;
    m1 = rpf.getBoolean("DETMAT");
    m2 = rpf.getBoolean("DETMOB");

    if (m1 || m2) {
      StringBuilder sb;
      sb = new StringBuilder();

      XDate di, df;
      if (null != (di = rpf.getDate("DETINI"))) {
        sb.append(" desde " + di.getDMY());
      }
      if (null != (df = rpf.getDate("DETFIN"))) {
        sb.append(" hasta " + df.getDMY());
      }
      if (sb.length() > 0) {
        sb.append(",");
      }
      if (m1) {
        sb.append(" material");
      }
      if (m2) {
        sb.append(m1 ? " y " : " ");
        sb.append("mano de obra");
      }
      notes.add("Detalle", sb.substring(1));
    }
  }

  /**
   * Must run while the cursor is on the record whose observations are queued; it then advances the
   * cursor, so those lines print before the next record on the next loop pass.
   */
  private void setObservations (ReportTable t) {

    pendingObservations = t.splitText("OBSERV", query.getString("OBSERV"));
    query.next();
  }

  /**
   * A subtotal is printed only when amounts are shown and the group changes away from a non-null
   * one; passing null after a job line or at the end closes the open group.
   */
  private boolean changeGroup (ReportTable t, String newGroup) {

    ////////////////////////////////////////////////////////////////
    if (!showAmounts
        || currentGroup == null || currentGroup.equals(newGroup)) {
      currentGroup = newGroup;
      return true;
    }

    // summary row
    if (t.remainingLines() >= 1) {
      // Material subtotals show only the amount; labour subtotals also show the accumulated hours.
      if (currentGroup.equals("TRABAMAT")) {
        t.setValue("TOTALM", (Object) "Total material:");
      } else {
        assert currentGroup.equals("TRABAMOB");
        t.setValue("TOTALM", (Object) "Total mano de obra:");
        t.setValue("HORAS", hoursTotal);
      }
      t.setValue("IMPORTE", amountTotal);
      t.newLineWithRule("HORAS", "IMPORTE");
      currentGroup = newGroup;
      // Both accumulators restart for the new group.
      hoursTotal = amountTotal = Numbers.ZERO;
    }
    return true;
  }

  /**
   * Prints a blank line and the grand total once; after that the null marker makes later calls do
   * nothing.
   */
  private void addGrandTotal (ReportTable t) {

    if (!showAmounts || grandTotal == null) {
      ;
    } else {
      t.newLine();
      t.setValue("TOTALG", (Object) "Total general:");
      t.setValue("TOTAL", grandTotal);
      t.newLineWithRule("TOTAL", "TOTAL");
      grandTotal = null;
    }
  }

  @Override
  public PageBox pageAt (int index) {

    PageBox p = toPageBox();
    ReportTable t, titleData;

    // Each page works on a fresh copy of the template; minRows is the number of lines left after
    // notes and headers, used both to force job page breaks and to decide whether the page is
    // returned.
    titleData = new ReportTable(table);
    appendRows(titleData);
    final int minRows = titleData.remainingLines();

    t = titleData;
    p.add(t);
    String lastGroup = null;
    // Without detail lines, starting as the job group suppresses the rule before the first job;
    // with detail lines it starts null, so the first job on every page gets a rule.
    if (!showMaterials) {
      lastGroup = "TRABAJOS";
    }

    ////////////////////////////////////////////////////////////////////
    while ((!pendingObservations.isEmpty() || query.hasNext()) && t.remainingLines() >= 1) {

      // notes //////////////////////////////////////////////
      if (!pendingObservations.isEmpty()) {
        if (!showMaterials) {
          // Records that observations were printed, so the next job line is preceded by a rule.
          lastGroup = "OBSERV";
        }
        while (!pendingObservations.isEmpty() && t.remainingLines() >= 1) {
          t.setValue("OBSERV", pendingObservations.removeFirst());
          t.newLine();
        }
      }

      // data ///////////////////////////////////////////////
      if (!query.hasNext()) {
        break;
      }

      if (query.get("ANYO") != null) {

        // group //////////////////////////////////////////////
        if (changeGroup(t, null)) {
          // A break per job is forced only when fewer lines remain than right after the header,
          // that is when this page already holds rows.
          if (pageBreakPerJob && t.remainingLines() < minRows) {
            break;
  	      } else {
            // A job needs 2 free lines, or 3 when a rule must separate it from a previous non-job
            // line; after a material line with only 2 free lines the loop stops and the job goes
            // to the next page.
            int need = 2 + (!"TRABAJOS".equals(lastGroup) ? 1 : 0);
            if (t.remainingLines() >= need) {
              if (!"TRABAJOS".equals(lastGroup)) {
                t.newLineWithRule();
              }
              lastGroup = "TRABAJOS";

              t.setValue("ANYO", query.get("ANYO"));
              t.setValue("DEPARTAMENTO", query.get("DEPARTAMENTO"));
              t.setValue("NUMERO", query.get("NUMERO"));
              t.setValue("CLIENTE", query.get("CLIENTE"));
              t.setValue("NOMBRE", query.get("NOMBRE"));
              t.setValue("FECHAREG", query.get("FECHA"));
              t.setValue("SITUACION", query.get("SITUACION"));
              t.setValue("REFERENCIA", query.get("REFERENCIA"));
              t.setValue("AVISO", query.get("AVISO"));
              if (showAmounts) {
                t.setValue("IMPORTEFAC", query.get("IMPORTE"));
              }
              t.newLineWithRule();
	
              /* summary
               */
              grandTotal = grandTotal.add(query.getBigDecimal("IMPORTE"));
	
              setObservations(t);
            } else {
              break;
            }
          }
        } else {
          break;
        }

      } else {

        Object obreiro = query.get("OPERARIO");
        // A record with no worker is a material line, otherwise a labour line; the two are
        // totalled separately.
        String newGroup = obreiro == null ? "TRABAMAT" : "TRABAMOB";

        if (changeGroup(t, newGroup)) {
          // A blank line precedes the first detail after a job or a switch between material and
          // labour.
          if (!newGroup.equals(lastGroup)) {
            t.newLine();
          }
          if (t.remainingLines() >= 1) {
            lastGroup = newGroup;

            t.setValue("FECHA", query.get("FECHA"));
            t.setValue("ARTICULO", query.get("ARTICULO"));
            t.setValue("OPERARIO", query.get("OPERARIO"));
            t.setValue("CONCEPTO", query.get("CONCEPTO"));
            if (obreiro == null) {
              t.setValue("UNIDADES", query.get("UNIDADES"));
            } else {
              // Only labour lines add to the hours total; their units are shown in the hours
              // field.
              BigDecimal workHours = query.getBigDecimal("UNIDADES");
              hoursTotal = hoursTotal.add(workHours);
              t.setValue("HORAS", workHours);
            }
            if (showAmounts) {
              t.setValue("PRECIO", query.get("PRECIO"));
              t.setValue("DESCUENTO", query.get("DESCUENTO"));
              t.setValue("IMPORTE", query.get("IMPORTE"));
            }
            t.newLineWithRule("FECHA", showAmounts ? "IMPORTE" : "HORAS");
	
            /* summary
             */
            amountTotal = amountTotal.add(query.getBigDecimal("IMPORTE"));
	
            setObservations(t);
          } else {
            break;
          }
        } else {
          break;
        }
      }
    }

    // After the last record the open group's subtotal is printed if a line is free; otherwise it
    // stays open for a later call.
    if (t.remainingLines() >= 1 && !query.hasNext()) {
      changeGroup(t, null); // summary
    }

    // The grand total needs 2 lines: the blank line and the total itself.
    if (t.remainingLines() >= 2 && !query.hasNext()) {
      addGrandTotal(t);
    }

    // Returns the page only when fewer lines remain than minRows; otherwise null.
    return t.remainingLines() < minRows ? p : null;
  }
}
