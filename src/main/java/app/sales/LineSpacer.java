package app.sales;

import lib.util.XTime;

/**
 * Column format of a time of day, as hours and minutes ("09:30"); no value prints nothing.
 */
public class LineSpacer extends ColumnFormat {

   public LineSpacer() { }

   @Override
   public String format(Object value) {
      return value == null ? "" : XTime.get(value).getHM();
   }

   @Override
   public String toString() { return "00:00"; }
}
