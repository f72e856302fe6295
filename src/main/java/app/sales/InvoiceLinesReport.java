/*
 * Builds the line items of a sales invoice report by filling in the hooks of BaseLinesReport. The
 * three SQL hooks add invoice columns, tables and join conditions to the base query, and the
 * inherited invoice row then feeds shipping costs, gross bases, general discounts, notes and
 * TicketBAI data. addInvoiceLines emits lines from the delivery notes linked to the invoice, then
 * from its jobs, then from shipping and packing. Jobs use either their itemised materials and
 * labour or a single lump-sum line. Nested SQLQuery cursors share state: line helpers read the
 * current parent row while they walk the child rows.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.TextUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class InvoiceLinesReport extends BaseLinesReport {

  private SQLQuery deliveryNotesQuery;
  private SQLQuery deliveryNoteLinesQuery;
  private SQLQuery jobsQuery;
  private SQLQuery jobMaterialsQuery;
  private SQLQuery jobLabourQuery;
  private PreparedStatement idiomaStmt;
  private boolean tbaiEnabled;

  @Override
  public void setConnection(Connection connection) {
    super.setConnection(connection);
    // The TicketBAI check runs once per connection and is cached, so addTbaiData does not query
    // for it on every invoice.
    tbaiEnabled = TbaiUtil2.isTbaiEnabled(connection);
  }

  @Override
  protected void selectInvoiceColumns(StringBuilder buf) {
    buf.append(",F.DTOCOM,F.DTOESP,F.DTOPPAG,F.OBSERV");
    buf.append(",F.PORTES,F.EMBALAJES,F.IVAPORTES,F.IVAEMBAL");
    buf.append(",F.BRUTOX,F.BRUTO1,F.BRUTO2,F.BRUTO3,F.BRUTO4");
    // S.TBAI is the series flag and T.TBAI the stored TicketBAI data; addTbaiData needs both.
    buf.append(",S.TBAI,T.TBAI");
    buf.append(",FC.ARTIDIOMA,FS.ARTIDIOMA");
  }

  @Override
  protected void fromInvoiceTables(StringBuilder buf) {
    buf.append(",VENFACTURAS F");
    // The two aliases of FORVENFAC give one format row through the client (FC) and one through the
    // series (FS), so describeLine can fall back from one ARTIDIOMA to the other.
    buf.append(",FORVENFAC FC,FORVENFAC FS,TBAIFAC T");
  }

  @Override
  protected void joinInvoiceConditions(StringBuilder buf) {
    buf.append(" AND ANYO=F.ANYO AND SERIE=F.SERIE");
    buf.append(" AND NUMERO=F.NUMERO");
    buf.append(" AND S.FORMATO=FS.CODIGO");
    buf.append(" AND C.FORVENFAC=FC.CODIGO ");
    // Because of the outer join, invoices without a TBAIFAC row still come back, with T.TBAI null.
    buf.append(" AND ANYO*=T.ANYO AND SERIE*=T.SERIE "); // LEFT JOIN TBAIFAC T ON ANYO=T.ANYO AND SERIE=T.SERIE
    buf.append(" AND NUMERO*=T.NUMERO");
  }

  @Override
  protected void addInvoiceLines(Integer year, String series, Integer number) throws SQLException {
    // The order of these calls sets the order of the lines in the output: delivery notes, then
    // jobs, then shipping and packing.
    addDeliveryNotes(year, series, number);
    addJobs(year, series, number);
    addShippingLines();
  }

  private void addDeliveryNotes(Integer year, String series, Integer number) throws SQLException {
    if (deliveryNotesQuery == null) {
      deliveryNotesQuery = newQuery("SELECT ANYO,SERIE,NUMERO,FECHA,REFERENCIA FROM VENALBARANES"
          + " ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    }
    int i = 1;
    deliveryNotesQuery.set(i++, year);
    deliveryNotesQuery.set(i++, series);
    deliveryNotesQuery.set(i++, number);
    deliveryNotesQuery.run();
    // The cursor is read at its current row before next() moves it. The line helpers read this
    // header row, so it must not advance until they return.
    while (deliveryNotesQuery.hasNext()) {
      addDeliveryNoteLines();
      deliveryNotesQuery.next();
    }
  }

  private void addDeliveryNoteLines() throws SQLException {
    if (deliveryNoteLinesQuery == null) {
      deliveryNoteLinesQuery = newQuery("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,UNIDADES,PRECIO,DESCUENTO,TIPOIVA"
          + " FROM VENALBLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO AND TIPOLIN<>'I' ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int i = 1;
    // Child lines are selected by the key of the delivery note currently under the outer cursor.
    // Lines with TIPOLIN 'I' are left out by the query.
    deliveryNoteLinesQuery.set(i++, deliveryNotesQuery.getInteger("ANYO"));
    deliveryNoteLinesQuery.set(i++, deliveryNotesQuery.getString("SERIE"));
    deliveryNoteLinesQuery.set(i++, deliveryNotesQuery.getInteger("NUMERO"));
    deliveryNoteLinesQuery.run();
    while (deliveryNoteLinesQuery.hasNext()) {
      addDeliveryNoteLine();
      deliveryNoteLinesQuery.next();
    }
  }

  private void addDeliveryNoteLine() throws SQLException {
    Integer year = deliveryNotesQuery.getInteger("ANYO");
    String series = deliveryNotesQuery.getString("SERIE");
    Integer number = deliveryNotesQuery.getInteger("NUMERO");
    // The document reference is year-series.number, so 7, "B", 15 gives "7-B.15".
    String pn = year + "-" + series + "." + number;
    String date = deliveryNotesQuery.getDate("FECHA").getYMD();
    String ref = deliveryNotesQuery.getString("REFERENCIA");
    String articleId = deliveryNoteLinesQuery.getString("ARTICULO");
    BigDecimal units = deliveryNoteLinesQuery.getBigDecimal("UNIDADES");
    BigDecimal price = deliveryNoteLinesQuery.getBigDecimal("PRECIO");
    BigDecimal discount = deliveryNoteLinesQuery.getBigDecimal("DESCUENTO");
    Integer ivaPos = deliveryNoteLinesQuery.getInteger("TIPOIVA");
    // The description comes from describeLine, so it may be a translated article text.
    addLine(pn, date, ref, units, price, discount, articleId, describeLine(deliveryNoteLinesQuery), ivaPos);
  }

  private void addJobs(Integer year, String series, Integer number) throws SQLException {
    if (jobsQuery == null) {
      jobsQuery = newQuery("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,REFERENCIA,IMPORTEFAC,IVAFIJO,DESCRIP"
          + " FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO"
          + " INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    }
    int i = 1;
    jobsQuery.set(i++, year);
    jobsQuery.set(i++, series);
    jobsQuery.set(i++, number);
    jobsQuery.run();
    while (jobsQuery.hasNext()) {
      // A job with no IMPORTEFAC is billed line by line from its materials and labour. Otherwise
      // it becomes a single line for the whole amount, matching how InvoiceDeleter chooses a job's
      // amount.
      if (jobsQuery.getBigDecimal("IMPORTEFAC") == null) {
        addJobMaterialLines();
        addJobLabourLines();
      } else {
        addJobLumpSumLine();
      }
      jobsQuery.next();
    }
  }

  private void addJobMaterialLines() throws SQLException {
    if (jobMaterialsQuery == null) {
      jobMaterialsQuery = newQuery("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,UNIDADES,PRECIO,DESCUENTO,TIPOIVA"
          + " FROM PREFACMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    }
    int i = 1;
    // Materials and labour are both selected by the year, department and number of the current job
    // row.
    jobMaterialsQuery.set(i++, jobsQuery.getInteger("ANYO"));
    jobMaterialsQuery.set(i++, jobsQuery.getString("DEPARTAMENTO"));
    jobMaterialsQuery.set(i++, jobsQuery.getInteger("NUMERO"));
    jobMaterialsQuery.run();
    while (jobMaterialsQuery.hasNext()) {
      addJobMaterialLine();
      jobMaterialsQuery.next();
    }
  }

  private void addJobLabourLines() {
    if (jobLabourQuery == null) {
      jobLabourQuery = newQuery("SELECT OPERARIO,OBSERV,HORAS,PRECIO,DESCUENTO,TIPOIVA"
          + " FROM PREFACMOB ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    }
    int i = 1;
    jobLabourQuery.set(i++, jobsQuery.getInteger("ANYO"));
    jobLabourQuery.set(i++, jobsQuery.getString("DEPARTAMENTO"));
    jobLabourQuery.set(i++, jobsQuery.getInteger("NUMERO"));
    jobLabourQuery.run();
    while (jobLabourQuery.hasNext()) {
      addJobLabourLine();
      jobLabourQuery.next();
    }
  }

  private void addJobMaterialLine() throws SQLException {
    Integer year = jobsQuery.getInteger("ANYO");
    String dpto = jobsQuery.getString("DEPARTAMENTO");
    Integer number = jobsQuery.getInteger("NUMERO");
    // For jobs the middle part of the reference is the department, so 7, "OBR", 3 gives "7-OBR.3".
    String pn = year + "-" + dpto + "." + number;
    String date = jobsQuery.getDate("FECHA").getYMD();
    String ref = jobsQuery.getString("REFERENCIA");
    String articleId = jobMaterialsQuery.getString("ARTICULO");
    BigDecimal units = jobMaterialsQuery.getBigDecimal("UNIDADES");
    BigDecimal price = jobMaterialsQuery.getBigDecimal("PRECIO");
    BigDecimal discount = jobMaterialsQuery.getBigDecimal("DESCUENTO");
    Integer ivaPos = jobMaterialsQuery.getInteger("TIPOIVA");
    addLine(pn, date, ref, units, price, discount, articleId, describeLine(jobMaterialsQuery), ivaPos);
  }

  private void addJobLabourLine() {
    Integer year = jobsQuery.getInteger("ANYO");
    String dpto = jobsQuery.getString("DEPARTAMENTO");
    Integer number = jobsQuery.getInteger("NUMERO");
    String pn = year + "-" + dpto + "." + number;
    String date = jobsQuery.getDate("FECHA").getYMD();
    String ref = jobsQuery.getString("REFERENCIA");
    Integer operario = jobLabourQuery.getInteger("OPERARIO");
    String observ = jobLabourQuery.getString("OBSERV");
    BigDecimal hours = jobLabourQuery.getBigDecimal("HORAS");
    BigDecimal price = jobLabourQuery.getBigDecimal("PRECIO");
    BigDecimal discount = jobLabourQuery.getBigDecimal("DESCUENTO");
    Integer ivaPos = jobLabourQuery.getInteger("TIPOIVA");
    // A labour line has no article, and its text is built here. Operator 12 with OBSERV "night
    // shift" gives "Mano de obra del operario 12. night shift", with whitespace trimmed.
    String nombre = "Mano de obra del operario " + operario + ".";
    if (observ != null) {
      nombre = TextUtils.trimWhitespace(nombre + " " + observ);
    }
    // Hours are used as the quantity of the line.
    addLine(pn, date, ref, hours, price, discount, null, nombre, ivaPos);
  }

  private void addJobLumpSumLine() {
    Integer year = jobsQuery.getInteger("ANYO");
    String dpto = jobsQuery.getString("DEPARTAMENTO");
    Integer number = jobsQuery.getInteger("NUMERO");
    String pn = year + "-" + dpto + "." + number;
    String date = jobsQuery.getDate("FECHA").getYMD();
    BigDecimal importe = jobsQuery.getBigDecimal("IMPORTEFAC");
    Integer ivaPos = jobsQuery.getInteger("IVAFIJO");
    String descrip = jobsQuery.getString("DESCRIP");
    String ref = jobsQuery.getString("REFERENCIA");
    // A job without IVAFIJO is placed in VAT position 1.
    if (ivaPos == null) {
      ivaPos = 1;
    }
    // The name is "Trabajo " plus the reference, and when DESCRIP is present it follows on a new
    // line, trimmed.
    String nombre = "Trabajo " + pn;
    if (descrip != null) {
      nombre = nombre + "\n" + TextUtils.trimWhitespace(descrip);
    }
    // Quantity one, zero discount and the whole IMPORTEFAC as price make the line total equal to
    // the job amount.
    addLine(pn, date, ref, Numbers.ONE, importe, Numbers.ZERO, null, nombre, ivaPos);
  }

  private void addShippingLines() {
    BigDecimal portes = invoice.getBigDecimal("F.PORTES");
    BigDecimal embalajes = invoice.getBigDecimal("F.EMBALAJES");
    // Shipping and packing lines are added only when their amount is non-zero. Each uses the VAT
    // position stored for it on the invoice.
    if (portes.signum() != 0) {
      addLine(null, null, null, Numbers.ONE, portes, Numbers.ZERO, null,
          "Portes", invoice.getInteger("F.IVAPORTES"));
    }
    if (embalajes.signum() != 0) {
      addLine(null, null, null, Numbers.ONE, embalajes, Numbers.ZERO, null,
          "Embalajes", invoice.getInteger("F.IVAEMBAL"));
    }
  }

  @Override
  protected BigDecimal[] getGrossBases() {
    return new BigDecimal[]{
        invoice.getBigDecimal("F.BRUTOX"),
        invoice.getBigDecimal("F.BRUTO1"),
        invoice.getBigDecimal("F.BRUTO2"),
        invoice.getBigDecimal("F.BRUTO3"),
        invoice.getBigDecimal("F.BRUTO4")
    };
  }

  @Override
  protected BigDecimal getShippingTotal() {
    // The shipping total is portes, plus embalajes, plus GASTOSF.
    return invoice.getBigDecimal("F.PORTES").add(invoice.getBigDecimal("F.EMBALAJES")).add(invoice.getBigDecimal("GASTOSF"));
  }

  @Override
  protected BigDecimal getDiscountTotal(BigDecimal[] linesAmount) {
    BigDecimal dtocom = invoice.getBigDecimal("F.DTOCOM");
    BigDecimal dtoesp = invoice.getBigDecimal("F.DTOESP");
    BigDecimal dtoppago = invoice.getBigDecimal("F.DTOPPAG");
    // With all three discounts at zero, no GeneralDiscounts element is written and the total is
    // zero.
    if (dtocom.signum() == 0 && dtoesp.signum() == 0 && dtoppago.signum() == 0) {
      return Numbers.ZERO;
    } else {
      // The line amounts are copied, so linesAmount keeps its starting values for the subtraction
      // below.
      BigDecimal[] netoLinea = Arrays.copyOf(linesAmount, linesAmount.length);

      xml.openTag("GeneralDiscounts");
      // The three discounts are applied to the same array in order: commercial, then special, then
      // early payment.
      applyDiscount(netoLinea, dtocom, "Descuento comercial");
      applyDiscount(netoLinea, dtoesp, "Descuento especial");
      applyDiscount(netoLinea, dtoppago, "Descuento por pronto pago");
      xml.closeTag("GeneralDiscounts");
      // The result is the sum of the starting amounts minus the sum of the amounts after the three
      // applyDiscount calls.
      return sumAmounts(linesAmount).subtract(sumAmounts(netoLinea));
    }
  }

  @Override
  protected String getNotes() {
    return invoice.getString("F.OBSERV");
  }

  @Override
  protected void addTbaiData() {
    // The AdditionalData element is written only when TicketBAI is enabled for the connection, the
    // series has S.TBAI set and a TBAIFAC row holds non-null data.
    if (tbaiEnabled && invoice.getBoolean("S.TBAI")) {
      String tbaiData = invoice.getString("T.TBAI");
      if (tbaiData != null) {
        xml.openTag("AdditionalData");
        xml.writeElement("InvoiceAdditionalInformation", tbaiData);
        xml.closeTag("AdditionalData");
      }
    }
  }

  private String describeLine(SQLQuery q) throws SQLException {
    String articleId = q.getString("ARTICULO");
    String observ = q.getString("OBSERV");
    StringBuilder buf = new StringBuilder();
    // A line without an article uses its own NOMBRE.
    if (articleId == null) {
      buf.append(q.getString("NOMBRE"));
    } else {
      ResultSet r = null;
      // The client's ARTIDIOMA comes first; the series value is used only when the client's is
      // null.
      String format = invoice.getString("FC.ARTIDIOMA");
      if (format == null) {
        format = invoice.getString("FS.ARTIDIOMA");
      }
      if (format != null) {
        if (idiomaStmt == null) {
          idiomaStmt = prepareStatement2("SELECT DESCRIP FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");
        }
        idiomaStmt.setObject(1, articleId);
        idiomaStmt.setObject(2, format);
        r = idiomaStmt.executeQuery();
      }
      // A translation row wins. With no ARTIDIOMA value, or no matching row, the article's DESCRIP
      // is used, or its NOMBRE when DESCRIP is null.
      if (r != null && r.next()) {
        buf.append(r.getString("DESCRIP"));
      } else {
        String descrip = q.getString("A.DESCRIP");
        if (descrip == null) {
          descrip = q.getString("A.NOMBRE");
        }
        buf.append(descrip);
      }
    }
    // OBSERV is appended after a space, and the final trim removes any extra whitespace.
    if (observ != null) {
      buf.append(" " + observ);
    }
    return TextUtils.trimWhitespace(buf.toString());
  }

  @Override
  public void close() throws SQLException {
    // Base resources are closed first. Each query is then cast to AutoCloseable, closed and set to
    // null, so it is rebuilt on the next use.
    super.close();
    closeResource((AutoCloseable) deliveryNotesQuery);
    deliveryNotesQuery = null;
    closeResource((AutoCloseable) deliveryNoteLinesQuery);
    deliveryNoteLinesQuery = null;
    closeResource((AutoCloseable) jobsQuery);
    jobsQuery = null;
    closeResource((AutoCloseable) jobMaterialsQuery);
    jobMaterialsQuery = null;
    closeResource((AutoCloseable) jobLabourQuery);
    jobLabourQuery = null;
    closeResource(idiomaStmt);
    idiomaStmt = null;
  }
}
