/*
 * Paginates a job material summary: a template table is built from the filter map, the first page
 * prints a description of the filters, and every page prints the two header rows and then records
 * from a query cursor shared across pageAt calls. Records with a year are job lines laid out in
 * the job columns; the others are material lines laid out in the article columns, with a blank
 * line before the next job.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class JobSummaryReport
  extends PageSource {

  private SQLQuery query;
  private ReportTable table;
  private ArrayList headerRows;
  private ArrayList footerRows;
  /**
   * Filter description; drained on the first page, so later pages show only the headers.
   */
  private AddressLines notes = new AddressLines();

  final MaterialReport owner;

  //////////////////////////////////////////////////////////////////
  JobSummaryReport (MaterialReport owner, Rectangle size, Connection con, FieldMap rpf)
    throws SQLException {

    super(size);
    this.owner = owner;

    addFilters(rpf);
    buildTable(rpf);

    query = owner.buildQuery(con, rpf);
  }

  /**
   * Adds a note for each filter and for the selected states, then a blank separator only when at
   * least one note was added.
   */
  private void addFilters (FieldMap rpf) {

    notes.addRange("Fecha", 
      rpf.get("FECHAINI"), rpf.get("FECHAFIN"));
    notes.add("Departamento",
      rpf.get("DEPARTAMENTO"), rpf.get("D.NOMBRE"));
    notes.add("Cliente",
      rpf.get("CLIENTE"), rpf.get("C.NOMBRE"));
    notes.add("Proyecto",
      rpf.get("PROYECTO"), rpf.get("P.NOMBRE"));
    notes.add("Motivo",
      rpf.get("MOTIVANUL"), rpf.get("M.NOMBRE"));
    notes.add("Tarea",
      rpf.get("TAREA"), rpf.get("T.NOMBRE"));

    addSituacion(rpf);
    if (!notes.isEmpty()) {
      notes.addBlankLine();
    }
  }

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
    // substring(2) drops the leading comma and space of the first selected state, so pending plus
    // cancelled gives "pendiente, anulado".
    if (sb.length() > 0) {
      notes.add("Situación", sb.substring(2));
    }
  }

  private void buildTable (FieldMap rpf) {

    Rectangle ee;
    ReportTable t = table = new ReportTable(getSize(), FontStyle.LIST);

    ///// HEADER ///////////////////////////////////////////////////////////////

    t.addColumn("ANYO", "Año", new IntegerFormat(4));
    t.addGap();
    t.addColumn("DEPARTAMENTO", "D", "WW");
    t.addGap();
    t.addColumn("NUMERO", "Nº", new IntegerFormat(6));
    t.addGap();
    t.addColumn("FECHA", "Fecha", new DateFormatter());
    t.addGap();
    t.addColumn("CLIENTE", "", new TextFormat(owner.parameters.getCompanyCode()), Alignment.RIGHT);
    t.addGap();
    t.addColumn("C.NOMBRE", "Cliente");
    t.addGap();
    t.addColumn("PROYECTO", "", new IntegerFormat(6));
    t.addGap();
    t.addColumn("P.NOMBRE", "Proyecto");
    headerRows = t.currentColumns();

    t.endLayoutRow();

    // Material columns start under the date column of the job row above.
    ee = t.getBounds("FECHA");
    t.addSpace(ee.x);
    t.addColumn("ARTICULO", FontStyle.LIST_CODE, "Artículo", new TextFormat(15));
    t.addGap();
    t.addColumn("DESCRIP", "Descripción");
    t.addGap();
    t.addColumn("UNIDADES", "Unidades", new AmountFormatter(9,2));
    footerRows = t.currentColumns();

    t.endLayoutRow();

    t.addField("TEXTO", FontStyle.TEXT);
    t.endLayoutRow();
  }

  private void appendNotes (ReportTable t) {

    while (!notes.isEmpty()) {
      t.setValue("TEXTO", (Object) notes.nextLine());
      t.newLine();
    }
    t.printHeader(headerRows);
    if (footerRows != null) {
      t.printHeader(footerRows);
    }
  }

  @Override
  public PageBox pageAt (int index) {

    PageBox p = toPageBox();
    ReportTable t, titleData;

    titleData = new ReportTable(table);
    appendNotes(titleData);
    // Lines left after notes and headers; the page is returned only if fewer remain at the end,
    // otherwise null.
    int minRows = titleData.remainingLines();

    t = titleData;
    p.add(t);

    while (query.hasNext()
        && t.remainingLines() > 0) {

      if (query.get("ANYO") != null) {
        ReportBase.printRow(query, headerRows, t);
        query.next();
      } else {
        ReportBase.printRow(query, footerRows, t);
        query.next();
        // After a material line, a blank line is inserted only when a free line remains and the
        // next record starts a new job.
        if (t.remainingLines() > 0 && query.hasNext()
          && query.get("ANYO") != null) {
          t.newLine();
        }
      }
    }

    return t.remainingLines() < minRows ? p : null;
  }
}
