/*
 * Turns typed text into an hour and minute: an hour alone ("9"), "09:30", "9.30" or "0930"; an
 * hour above 23 or a minute above 59 is rejected.
 */
package app.sales;

import lib.util.XTime;

/**
 * Time field typed as hh:mm (or hhmm, or an hour alone); gives an XTime.
 */
public class TimeField extends InputField {

  public TimeField() {
    super(5);
  }

  @Override
  protected boolean accepts(String text) {
    return text.matches("[0-9:.]{0,5}");
  }

  @Override
  protected Object parse(String text) {
    String s = text.trim();
    if (s.isEmpty())
      return super.parse("");
    // The -1 limit keeps trailing empty parts, so "9:" gives an empty minute that fails the
    // two-digit check below.
    String[] p = s.split("[:.]", -1);
    // Four digits without a separator, such as "0930", split into hour "09" and minute "30".
    if (p.length == 1 && s.length() == 4)
      p = new String[] { s.substring(0, 2), s.substring(2) };
    int h, m = 0;
    try {
      // Rejects "9:5", a three-digit hour, or more than one separator.
      if (p.length > 2 || p[0].length() > 2 || (p.length == 2 && p[1].length() != 2))
        throw new NumberFormatException();
      h = Integer.parseInt(p[0]);
      if (p.length == 2)
        m = Integer.parseInt(p[1]);
    } catch (NumberFormatException x) {
      throw new IllegalArgumentException("Hora errónea: " + s);
    }
    if (h > 23 || m > 59)
      throw new IllegalArgumentException("Hora errónea: " + s);
    return new XTime(h, m);
  }

  @Override
  protected Object convert(Object o) {
    return XTime.get(o);
  }

  @Override
  protected String format(Object v) {
    return v == null ? "" : ((XTime) v).getHM();
  }

  @Override
  public XTime getValue() {
    return (XTime) getObject();
  }
}
