/*
 * Builds the rows of the annual VAT summary in one run. A total row gets the declarant's data from
 * the arguments, and then the charged and the deductible books are read between the dates. Each
 * rate slot with a nonzero base adds its base and amount both to a row for its rate and to the
 * total. The rows are kept in a list that nextRow hands out from the front, so run must come
 * first, and each row is read once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_IVA_390 (start date, end date, detailed, representative, representative's NIF, date of the
 * power, notary, activity, activity code, epigraph): the boxes of the annual VAT summary, one row:
 * the declarant's data and the bases and amounts of the VAT charged (IVAREP, surcharge included;
 * an annulled invoice, IVANUL, left out) and deductible (IVASOP) registered between the dates, and
 * the result. Detailed, one row for each rate comes first.
 */
public class Vat390Query extends TypedConnection {

  /**
   * The declarant's columns, in the order the arguments give them from index 3 on: args 3 to 9
   * fill these seven columns one to one.
   */
  private static final String[] DATA = { "REPRESENTANTE", "REPNIF", "REPFECHAPODER", "REPNOTARIA", "ACTIVIDAD",
      "CODIGO", "EPIGRAFE" };
  private final List<SQLRow> rows = new ArrayList<>();

  public Vat390Query() {
    defineColumns("REPRESENTANTE CHAR, REPNIF CHAR, REPFECHAPODER DATE, REPNOTARIA CHAR, ACTIVIDAD CHAR, CODIGO CHAR,"
        + " EPIGRAFE CHAR, TIPO DECIMAL, BASEDEV DECIMAL, CUOTADEV DECIMAL, BASEDED DECIMAL, CUOTADED DECIMAL,"
        + " RESULTADO DECIMAL");
  }

  @Override
  public void run(XArray args) throws SQLException {
    // Clearing drops any rows a previous run left unread, so they are not mixed with this run's
    // rows.
    rows.clear();
    // A TreeMap keyed by rate keeps the rate rows sorted, so the detailed output lists the lowest
    // rate first.
    Map<BigDecimal, SQLRow> rates = new TreeMap<>();
    SQLRow total = newRow();
    for (int i = 0; i < DATA.length; i++)
      total.set(DATA[i], args.get(i + 3));
    for (String column : new String[] { "BASEDEV", "CUOTADEV", "BASEDED", "CUOTADED" })
      total.set(column, Numbers.ZERO);
    for (String book : new String[] { "IVAREP", "IVASOP" }) {
      // The suffix picks the column pair: IVAREP adds to BASEDEV and CUOTADEV, IVASOP to BASEDED
      // and CUOTADED.
      String kind = book.equals("IVAREP") ? "DEV" : "DED";
      try (PreparedStatement st = prepareStatement2("SELECT * FROM " + book + " WHERE FECHAREG>=? AND FECHAREG<=?"
          + (book.equals("IVAREP") ? " AND NOT EXISTS (SELECT NUMERO FROM IVANUL N WHERE N.ANYO=IVAREP.ANYO AND N.SERIE=IVAREP.SERIE AND N.NUMERO=IVAREP.NUMERO)" : ""))) {
        st.setObject(1, XDate.get(args.get(0)));
        st.setObject(2, XDate.get(args.get(1)));
        try (ResultSet rs = st.executeQuery()) {
          while (rs.next())
            for (int i = 1; i <= 4; i++) {
              BigDecimal base = rs.getBigDecimal("IVABIM" + i);
              // A slot with a null or zero base is skipped even if it carries an amount.
              if (base == null || base.signum() == 0)
                continue;
              // Example: a charged slot with IVAIMP 21.00 and RECIMP 5.20 adds 26.20 to CUOTADEV;
              // for IVASOP the surcharge is not read.
              BigDecimal amount = nz(rs.getBigDecimal("IVAIMP" + i))
                  .add(book.equals("IVAREP") ? nz(rs.getBigDecimal("RECIMP" + i)) : Numbers.ZERO);
              // A null rate is grouped with the zero rate.
              SQLRow rate = rates.computeIfAbsent(nz(rs.getBigDecimal("IVAPOR" + i)), r -> {
                SQLRow row = newRow();
                row.set("TIPO", r);
                for (String column : new String[] { "BASEDEV", "CUOTADEV", "BASEDED", "CUOTADED" })
                  row.set(column, Numbers.ZERO);
                return row;
              });
              for (SQLRow row : new SQLRow[] { rate, total }) {
                row.add("BASE" + kind, base);
                row.add("CUOTA" + kind, amount);
              }
            }
        }
      }
    }
    if (Boolean.TRUE.equals(args.get(2)))
      rows.addAll(rates.values());
    rows.add(total);
    for (SQLRow row : rows)
      row.set("RESULTADO", row.getBigDecimal("CUOTADEV").subtract(row.getBigDecimal("CUOTADED")));
  }

  private static BigDecimal nz(BigDecimal value) {
    return value == null ? Numbers.ZERO : value;
  }

  @Override
  public SQLRow nextRow() {
    // Taking from the front hands the rates first and the total last; null once the list is empty.
    return rows.isEmpty() ? null : rows.remove(0);
  }
}
