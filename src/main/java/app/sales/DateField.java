package app.sales;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Date field typed as dd-mm-yyyy (also with '/' or '.', two-digit years, or without separators
 * as ddmmyy or ddmmyyyy); a day alone or day and month take the current month and year. Gives
 * an XDate.
 */
public class DateField extends InputField {

  public DateField() {
    super(10);
  }

  @Override
  protected boolean accepts(String text) {
    return text.matches("[0-9/.-]{0,10}");
  }

  @Override
  protected Object parse(String text) {
    String s = text.trim();
    if (s.isEmpty())
      return super.parse("");
    return toDate(s);
  }

  static XDate toDate(String s) {
    String[] p = s.split("[/.-]", -1);
    if (p.length == 1 && (s.length() == 6 || s.length() == 8))
      p = new String[] { s.substring(0, 2), s.substring(2, 4), s.substring(4) };
    GregorianCalendar now = new GregorianCalendar();
    int d, m = now.get(Calendar.MONTH) + 1, y = now.get(Calendar.YEAR);
    try {
      if (p.length > 3 || p[0].length() > 2)
        throw new NumberFormatException();
      d = Integer.parseInt(p[0]);
      if (p.length > 1) {
        if (p[1].length() > 2)
          throw new NumberFormatException();
        m = Integer.parseInt(p[1]);
      }
      if (p.length > 2) {
        if (p[2].length() != 2 && p[2].length() != 4)
          throw new NumberFormatException();
        y = Integer.parseInt(p[2]);
        if (p[2].length() == 2)
          y += 2000;
      }
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("Fecha errónea: " + s);
    }
    if (m < 1 || m > 12 || d < 1 || d > new GregorianCalendar(y, m - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH))
      throw new IllegalArgumentException("Fecha errónea: " + s);
    return new XDate(y * 10000 + m * 100 + d);
  }

  @Override
  protected Object convert(Object o) {
    // Text from code may also come as yyyy-mm-dd, which XDate reads.
    if (o instanceof String && ((String) o).length() == 10)
      return XDate.get(o);
    if (o instanceof String)
      return parse((String) o);
    return XDate.get(o);
  }

  @Override
  public XDate getValue() {
    return (XDate) getObject();
  }

  public XDate getDate() {
    return (XDate) getObject();
  }
}
