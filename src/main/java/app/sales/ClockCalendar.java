package app.sales;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import lib.util.XDate;
import lib.util.XTime;

/*
 * Calendario cuya hora puede ser establecida por la app para coincidir con la hora del servidor.
 */
public class ClockCalendar {
   // campos
   private GregorianCalendar calendar= new GregorianCalendar();
   
   // constructor
   public ClockCalendar() {
   }

   // operaciones
   public void setDate(XDate date) {
      calendar.setTime(date);
   }
   
   public void addDay() {
      calendar.add(GregorianCalendar.DATE,1);
   }
   
   public XDate currentDate() {
      return new XDate(calendar);
   }
   
   public XTime currentTime() {
      return new XTime(calendar.get(GregorianCalendar.HOUR_OF_DAY),
                       calendar.get(GregorianCalendar.MINUTE));
   }
   
   /*
    * Apunta la hora facilitada por la tablet: la hora actual más timeOffset, menos la zona
    * horaria de este servidor.
    * @see ClockRecorder#run(lib.util.XArray)
    */
      public void setTimeOffset(int timeOffset) {
         long now= java.lang.System.currentTimeMillis();
      // apuntar la hora facilitada por la tablet
         long millis= now+timeOffset;
         // quitar la zona horaria que utiliza este servidor
         millis-= TimeZone.getDefault().getOffset(now);
         calendar.setTimeInMillis(millis);
   }
   
}
