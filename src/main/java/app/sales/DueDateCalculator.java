package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Splits a document's total into due dates from its payment method: one due date for each number
 * of days in the method's list (DIASVEN, e.g. "30,60,90"), or one on the document date when the
 * list is empty. A due date is moved on to the client's next fixed payment day (DFPAGO1/DFPAGO2)
 * and past the client's vacation periods (day/month ranges).
 */
public final class DueDateCalculator {

  private DueDateCalculator() {
  }

  /**
   * @param paymentType the payment method's type (FORMASPAGO.TIPO)
   * @return an XArray of XArray {XDate due date, BigDecimal amount}, in date order
   */
  public static XArray calculate(XDate date, BigDecimal total, int paymentType, String days,
      Integer vacStartDay1, Integer vacStartMonth1, Integer vacEndDay1, Integer vacEndMonth1,
      Integer vacStartDay2, Integer vacStartMonth2, Integer vacEndDay2, Integer vacEndMonth2,
      Integer fixedDay1, Integer fixedDay2) {
    String[] parts = days == null ? new String[0] : days.trim().split("[,;\\s]+");
    XArray offsets = new XArray();
    for (String p : parts)
      if (!p.isEmpty())
        offsets.add(Integer.valueOf(p));
    if (offsets.isEmpty())
      offsets.add(0);
    BigDecimal[] amounts = split(total, offsets.size());
    XArray result = new XArray();
    for (int i = 0; i < offsets.size(); i++) {
      GregorianCalendar c = new GregorianCalendar();
      c.setTime(date);
      c.add(GregorianCalendar.DATE, (Integer) offsets.get(i));
      toFixedDay(c, fixedDay1, fixedDay2);
      for (int pass = 0; pass < 2; pass++) {
        skipVacation(c, vacStartDay1, vacStartMonth1, vacEndDay1, vacEndMonth1);
        skipVacation(c, vacStartDay2, vacStartMonth2, vacEndDay2, vacEndMonth2);
      }
      result.add(XArray.valueOf(new XDate(c), amounts[i]));
    }
    return result;
  }

  /** Equal parts rounded to cents; the first part takes what rounding leaves over. */
  private static BigDecimal[] split(BigDecimal total, int n) {
    BigDecimal[] parts = new BigDecimal[n];
    BigDecimal part = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
    BigDecimal rest = total;
    for (int i = n - 1; i > 0; i--) {
      parts[i] = part;
      rest = rest.subtract(part);
    }
    parts[0] = rest;
    return parts;
  }

  /** Moves the date forward to the first of the fixed days of the month that is on or after it. */
  private static void toFixedDay(GregorianCalendar c, Integer d1, Integer d2) {
    if ((d1 == null || d1 <= 0) && (d2 == null || d2 <= 0))
      return;
    for (int i = 0; i < 62; i++, c.add(GregorianCalendar.DATE, 1)) {
      int day = c.get(GregorianCalendar.DATE);
      int last = c.getActualMaximum(GregorianCalendar.DATE);
      if (matches(day, last, d1) || matches(day, last, d2))
        return;
    }
  }

  /** A fixed day past the month's end stands for its last day. */
  private static boolean matches(int day, int last, Integer fixed) {
    return fixed != null && fixed > 0 && day == Math.min(fixed, last);
  }

  /** Moves the date to the day after the vacation period when it falls inside it. */
  private static void skipVacation(GregorianCalendar c, Integer startDay, Integer startMonth,
      Integer endDay, Integer endMonth) {
    if (startDay == null || startMonth == null || endDay == null || endMonth == null
        || startDay <= 0 || startMonth <= 0 || endDay <= 0 || endMonth <= 0)
      return;
    int md = (c.get(GregorianCalendar.MONTH) + 1) * 100 + c.get(GregorianCalendar.DATE);
    int from = startMonth * 100 + startDay, to = endMonth * 100 + endDay;
    boolean inside = from <= to ? md >= from && md <= to : md >= from || md <= to;
    if (!inside)
      return;
    if (from > to && md >= from)
      c.add(GregorianCalendar.YEAR, 1);
    c.set(GregorianCalendar.DATE, 1);
    c.set(GregorianCalendar.MONTH, endMonth - 1);
    c.set(GregorianCalendar.DATE, Math.min(endDay, c.getActualMaximum(GregorianCalendar.DATE)));
    c.add(GregorianCalendar.DATE, 1);
  }
}
