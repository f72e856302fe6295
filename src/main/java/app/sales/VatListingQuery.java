/*
 * Builds, in one run, the whole VAT book listing as a flat list of rows and then hands them out
 * through nextRow. For each series in the series table, in code order, it reads that series'
 * records in registration order. It filters them by dates and subject and, through a TypesCheck,
 * by classification types. Each kept record becomes one or more rate lines carrying the record's
 * and the contact's data. Rates are summed per series in two sorted maps. A series gets its header
 * and sums only when it kept at least one record.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_IVA (book IVAREP or IVASOP, start date, end date, series, subject type, subject code,
 * classification types, include): the VAT book of each series (IVASREP or IVASSOP) as the listing
 * reads it. A series row (SERIE and its kind: TIPOFAC, TIPOREG, TIPOPER, REBU, ISP, INMUEBLE, DUA);
 * then each VAT record registered between the dates, one row for each rate it has (its base, rate
 * and amount of VAT and of surcharge), the first with the record's data and the subject's, RESTO
 * counting the rows left of the record (an annulled one, IVANUL, one row without amounts); last the
 * sums of the series by rate (BIM, POR, NOMBRE, IMP), RESTO counting the sums left.
 */
public class VatListingQuery extends TypedConnection {

  /**
   * Set only at the end of run; before the first run nextRow gives null.
   */
  private Iterator<SQLRow> rows;

  public VatListingQuery() {
    defineColumns("SERIE CHAR, TIPOFAC CHAR, TIPOREG CHAR, TIPOPER CHAR, REBU BIT, ISP BIT, INMUEBLE CHAR, DUA BIT,"
        + " NUMERO INTEGER, RESTO INTEGER, FECHAREG DATE, FECHAOPE DATE, CONTIP CHAR, CONCOD INTEGER, NOMBRE CHAR,"
        + " DNICIF CHAR, DOMICILIO CHAR, DOMICILIO2 CHAR, CPOSTAL CHAR, POBLACION CHAR, PROVINCIA CHAR, PAIS CHAR,"
        + " DOCUMENTO CHAR, REFERENCIA CHAR, IVABIM DECIMAL, IVAPOR DECIMAL, IVAIMP DECIMAL, RECBIM DECIMAL,"
        + " RECPOR DECIMAL, RECIMP DECIMAL, TOTAL DECIMAL, IVANUL BIT, BIM DECIMAL, POR DECIMAL, IMP DECIMAL");
  }

  @Override
  public void run(XArray args) throws SQLException {
    String book = (String) args.get(0);
    // Only IVAREP counts as sales; any other book name is handled as the purchase book.
    boolean sales = book.equals("IVAREP");
    XDate start = XDate.get(args.get(1)), end = XDate.get(args.get(2));
    Object series = args.get(3), subjectType = args.get(4), subjectCode = args.get(5);
    XArray types = (XArray) args.get(6);
    List<SQLRow> list = new ArrayList<>();
    // Sales series carry REBU, while purchase series carry INMUEBLE and DUA, so both the select
    // and the header differ.
    String kinds = sales ? "REBU" : "INMUEBLE,DUA";
    // The series table name inserts an S after the first three letters: IVAREP gives IVASREP,
    // IVASOP gives IVASSOP.
    try (PreparedStatement seriesSt = prepareStatement2("SELECT CODIGO,TIPOFAC,TIPOREG,TIPOPER,ISP," + kinds + " FROM "
            + book.substring(0, 3) + "S" + book.substring(3) + " ORDER BY CODIGO");
        PreparedStatement recordSt = prepareStatement2("SELECT * FROM " + book + " WHERE SERIE=? ORDER BY FECHAREG,ANYO,NUMERO");
        PreparedStatement contactSt = prepareStatement2("SELECT NOMBREF,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,"
            + "PROVINCIA,PAIS FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
        PreparedStatement annulledSt = prepareStatement2("SELECT NUMERO FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        TypesCheck typesCheck = new TypesCheck();
        ResultSet seriesRs = seriesSt.executeQuery()) {
      typesCheck.copyFrom(this);
      while (seriesRs.next()) {
        String code = seriesRs.getString("CODIGO");
        // The series filter compares trimmed text, so padding on either side still matches; a null
        // series lists them all.
        if (series != null && !series.toString().trim().equals(code.trim()))
          continue;
        SQLRow header = newRow();
        header.set("SERIE", code);
        // Missing kinds get defaults: N for invoice and operation type, and V for sales or C for
        // purchases as register type.
        header.set("TIPOFAC", or(seriesRs.getString("TIPOFAC"), "N"));
        header.set("TIPOREG", or(seriesRs.getString("TIPOREG"), sales ? "V" : "C"));
        header.set("TIPOPER", or(seriesRs.getString("TIPOPER"), "N"));
        header.set("ISP", seriesRs.getBoolean("ISP"));
        if (sales)
          header.set("REBU", seriesRs.getBoolean("REBU"));
        else {
          header.set("INMUEBLE", seriesRs.getString("INMUEBLE"));
          header.set("DUA", seriesRs.getBoolean("DUA"));
        }
        Map<BigDecimal, BigDecimal[]> vat = new TreeMap<>(), surcharge = new TreeMap<>();
        // Marks where this series' rows start, so the header can be inserted there later and a
        // series with no kept record can be told apart.
        int first = list.size();
        recordSt.setObject(1, code);
        try (ResultSet rs = recordSt.executeQuery()) {
          while (rs.next()) {
            XDate date = XDate.get(rs.getObject("FECHAREG"));
            // In sales every subject is taken as a customer ("C"); in purchases the record's
            // CONTIP gives its type.
            Object type = sales ? "C" : rs.getObject("CONTIP"), subject = rs.getObject("CONCOD");
            // The dates are filtered here rather than in SQL; a null bound leaves that side open,
            // and subject type and code are compared with equals.
            if ((start != null && date.compareTo(start) < 0) || (end != null && date.compareTo(end) > 0)
                || (subjectType != null && !subjectType.equals(type)) || (subjectCode != null && !subjectCode.equals(subject)))
              continue;
            if (types != null && !types.isEmpty()) {
              XArray check = new XArray();
              // The types table and its key follow the subject type: C for customers, P for
              // suppliers, any other for creditors; argument 7 is passed on as the include flag.
              check.add("C".equals(type) ? "CLITIPOS" : "P".equals(type) ? "PROTIPOS" : "ACRTIPOS");
              check.add("C".equals(type) ? "CLIENTE" : "P".equals(type) ? "PROVEEDOR" : "ACREEDOR");
              check.add(subject);
              check.add(args.get(7));
              check.add(types);
              typesCheck.execute(check);
              if (!typesCheck.nextRow().getBoolean("COMPROBAR"))
                continue;
            }
            // An annulled invoice (IVANUL) keeps its place in the book, marked, without amounts.
            boolean annulled = false;
            if (sales) {
              // Parameters 1 to 3 take the record's ANYO, SERIE and NUMERO in that order.
              for (int i = 1; i <= 3; i++)
                annulledSt.setObject(i, rs.getObject(i == 1 ? "ANYO" : i == 2 ? "SERIE" : "NUMERO"));
              try (ResultSet rsa = annulledSt.executeQuery()) {
                annulled = rsa.next();
              }
            }
            List<SQLRow> lines = new ArrayList<>();
            BigDecimal total = Numbers.ZERO;
            // Slot 0 is the exempt base BASEEX, which has no rate; slots 1 to 4 are the rate
            // slots. An annulled record skips them all, so it adds no lines and no sums.
            for (int i = 0; i <= 4 && !annulled; i++) {
              BigDecimal base = rs.getBigDecimal(i == 0 ? "BASEEX" : "IVABIM" + i);
              BigDecimal surchargeBase = i == 0 ? null : rs.getBigDecimal("RECBIM" + i);
              // A slot is kept when either its VAT base or its surcharge base is nonzero.
              if ((base == null || base.signum() == 0) && (surchargeBase == null || surchargeBase.signum() == 0))
                continue;
              SQLRow line = newRow();
              if (i == 0) {
                line.set("IVABIM", base);
                // The exempt line gets a zero rate and amount, so it is summed under the zero
                // rate.
                line.set("IVAPOR", Numbers.ZERO);
                line.set("IVAIMP", Numbers.ZERO);
              }
              else {
                for (String column : new String[] { "IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP" })
                  line.set(column, rs.getBigDecimal(column + i));
                addTo(surcharge, line, "REC");
              }
              addTo(vat, line, "IVA");
              // Example: base 100, VAT 21 and surcharge 5.20 add 126.20 to TOTAL; the surcharge
              // base is not added.
              total = total.add(nz(line.getBigDecimal("IVABIM"))).add(nz(line.getBigDecimal("IVAIMP")))
                  .add(nz(line.getBigDecimal("RECIMP")));
              lines.add(line);
            }
            // An annulled record, or one without a nonzero slot, still gets one empty row so that
            // it shows in the book.
            if (lines.isEmpty())
              lines.add(newRow());
            SQLRow line = lines.get(0);
            line.set("NUMERO", rs.getObject("NUMERO"));
            line.set("FECHAREG", date);
            // Sales take the document date (FECHADOC), purchases FECHAOPE.
            line.set("FECHAOPE", rs.getObject(sales ? "FECHADOC" : "FECHAOPE"));
            line.set("CONTIP", type);
            line.set("CONCOD", subject);
            line.set("DOCUMENTO", sales ? null : rs.getString("DOCUMENTO"));
            // In sales the record's DOCUMENTO becomes REFERENCIA and DOCUMENTO stays empty; in
            // purchases they are DOCUMENTO and FACNUMERO.
            line.set("REFERENCIA", rs.getString(sales ? "DOCUMENTO" : "FACNUMERO"));
            line.set("TOTAL", total);
            if (!sales)
              line.set("NOMBRE", rs.getString("NOMBRE"));
            contactSt.setObject(1, type);
            contactSt.setObject(2, subject);
            try (ResultSet contact = contactSt.executeQuery()) {
              if (contact.next()) {
                line.set("NOMBRE", contact.getString(1));
                for (String column : new String[] { "DNICIF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS" })
                  line.set(column, contact.getString(column));
              }
            }
            for (int i = 0; i < lines.size(); i++) {
              // RESTO counts down to 1: a record with three lines gets 3, 2 and 1, so a reader can
              // see where the record ends.
              lines.get(i).set("RESTO", lines.size() - i);
              lines.get(i).set("IVANUL", annulled);
            }
            list.addAll(lines);
          }
        }
        // A series that kept no record is left out: it gets no header and no sums.
        if (list.size() == first)
          continue;
        list.add(first, header);
        // RESTO on the sums counts down across both maps: two VAT rates and one surcharge rate
        // give 3, 2 and 1.
        int count = vat.size() + surcharge.size();
        for (Map<BigDecimal, BigDecimal[]> sums : List.of(vat, surcharge))
          for (Map.Entry<BigDecimal, BigDecimal[]> e : sums.entrySet()) {
            SQLRow sum = newRow();
            sum.set("BIM", e.getValue()[0]);
            sum.set("POR", e.getKey());
            // The caption follows the rate printed in POR.
            sum.set("NOMBRE", sums == vat ? " % de IVA" : " % de Recargo de equivalencia");
            sum.set("IMP", e.getValue()[1]);
            sum.set("RESTO", count--);
            list.add(sum);
          }
      }
    }
    rows = list.iterator();
  }

  /** Adds the line's base and amount (IVA or REC) to the sums of its rate, when it has a base. */
  private static void addTo(Map<BigDecimal, BigDecimal[]> sums, SQLRow line, String kind) {
    // A line without a base of this kind, such as one with only a surcharge when summing IVA, is
    // not summed.
    BigDecimal base = line.getBigDecimal(kind + "BIM");
    if (base == null || base.signum() == 0)
      return;
    // A null rate is summed with the zero rate.
    BigDecimal rate = nz(line.getBigDecimal(kind + "POR"));
    BigDecimal[] sum = sums.computeIfAbsent(rate, r -> new BigDecimal[] { Numbers.ZERO, Numbers.ZERO });
    sum[0] = sum[0].add(base);
    sum[1] = sum[1].add(nz(line.getBigDecimal(kind + "IMP")));
  }

  private static BigDecimal nz(BigDecimal value) {
    return value == null ? Numbers.ZERO : value;
  }

  private static String or(String value, String otherwise) {
    return value == null ? otherwise : value;
  }

  @Override
  public SQLRow nextRow() {
    // Each row is handed out once; after the last one, or before any run, this gives null.
    return rows != null && rows.hasNext() ? rows.next() : null;
  }
}
