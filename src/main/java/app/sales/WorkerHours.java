/*
 * Produces worked-hours rows for one worker, or for the workers listed by the workers query, over
 * a date range, comparing logged hours with a daily minimum that skips holidays. run reads the
 * parameters, releases earlier queries, loads the holiday set and opens the workers query and the
 * first worker's log. nextRow then walks each worker's days from dateFrom to dateTo, reading that
 * worker's log alongside in date order. It yields one row per worker for the whole range, or in
 * per-day mode one row per day, with holidays that have no logged work folded into the following
 * row. Every call returns the same reused row object.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

import static app.sales.Numbers.ZERO;

public
class WorkerHours extends TypedConnection
{
 private SQLQuery	workersQuery;
 private SQLQuery	workLogQuery;
 /**
  * Created on first use and then reused on later runs; it supplies the holiday set for the range
  * and the per-day holiday test.
  */
 private HolidayCalendar calculator;
 private Set		holidays;
 private GregorianCalendar calendar = new GregorianCalendar ();
 private XDate		dateFrom;
 private XDate		dateTo;
 /**
  * Day being counted for the current worker; once it is past dateTo, the worker is finished.
  */
 private XDate		currentDate;
 private boolean	perDay;
 
 /**
  * Shared by every nextRow result: worker columns are set when a worker starts and the hour
  * columns are overwritten on each row, so a caller must read the row before calling again.
  */
 private final SQLRow	row = newRowOf (rowType);
 
 private static
 final SQLRowType rowType = new SQLRowType ();
 static
 {
  rowType.add ("OPERARIO"	, Types.INTEGER);
  rowType.add ("NOMBRE"	, Types.CHAR);
  rowType.add ("FECHA"	, Types.DATE);
  rowType.add ("NORMAL"	, Types.DECIMAL);
  rowType.add ("FESTIVO"	, Types.DECIMAL);
  rowType.add ("HORAS"	, Types.DECIMAL);
  rowType.add ("MINIMO"	, Types.DECIMAL);
  rowType.add ("EXTRA"	, Types.DECIMAL);
  rowType.add ("FALTA"	, Types.DECIMAL);
  rowType.add ("PHORA"	, Types.DECIMAL);
  rowType.add ("PHORAEXTRA"	, Types.DECIMAL);
 }

 @Override
 public void
 run (XArray param)
 throws SQLException
 {
  Iterator p = param.iterator ();
  // Parameters are positional: first and last date, worker code or null, department or null, and
  // the per-day flag.
  dateFrom = XDate.get (p.next ());
  dateTo   = XDate.get (p.next ());
  Integer operario = (Integer) p.next ();
  String  departamento = (String) p.next ();
  perDay   = (Boolean) p.next ();
  assert !p.hasNext ();
  assert dateFrom.compareTo (dateTo) <= 0;

  // Releases the queries of an earlier run, so openWorkLog rebuilds the log query with the new
  // dates.
  close ();
  loadHolidays ();

  openWorkersQuery (operario, departamento);
  openWorkLog ();
 }

 private void
 loadHolidays ()
 throws SQLException
 {
  if (calculator == null)
  {
   calculator = new HolidayCalendar ();
   calculator.copyFrom(this);
  }
  holidays = calculator.queryHolidays (dateFrom, dateTo);
 }

 private void
 openWorkersQuery
 (Integer operario, String departamento)
 {
  StringBuilder sb = new StringBuilder ();
  sb.append ("SELECT CODIGO,X.NOMBREF,HORASDIA,C.PHORA,C.PHORAEXTRA ");
  sb.append ("FROM OPERARIOS,CONTACTOS X,CATEGORIAS C WHERE");
  // A given worker code is written into the query text and selects only that worker; otherwise
  // workers are listed by department and code, limited to one department when one is given.
  if (operario != null)
  {
   sb.append (" CODIGO=" + operario + " AND");
  }
  sb.append (" TIPO=X.TIPO AND CODIGO=X.CODIGO AND CATEGORIA=C.CODIGO");
  if (operario == null)
  {
   sb.append (" ORDER BY DEPARTAMENTO,CODIGO");
   if (departamento != null)
   {
    sb.append (" INDEX DEPARTAMENTO=?");
   }
  }
  workersQuery = newQuery (sb.toString ());
  // The department placeholder exists only in that last case, so only then is it bound.
  if (operario == null && departamento != null)
   workersQuery.set (1, departamento);

  workersQuery.run ();
 }

 private void
 openWorkLog ()
 {
  // The log query is built and its date bounds bound once per run; only the worker code at
  // position 1 changes from worker to worker.
  if (workLogQuery == null)
  {
   StringBuilder sb = new StringBuilder ();
   sb.append ("SELECT FECHA,FESTIVO,HORAS FROM TRABAMOB ");
   sb.append ("ORDER BY OPERARIO,FECHA ");
   sb.append ("INDEX OPERARIO=?,FECHA>?,FECHA<?");
   workLogQuery = newQuery (sb.toString ());

   workLogQuery.set (2, dateFrom);
   workLogQuery.set (3, dateTo);
  }

  // With no worker left, currentDate and the log query are left unchanged, and nextRow stops at
  // its workers check.
  if (workersQuery.hasNext ())
  {
   currentDate = dateFrom;
   calendar.setTime (dateFrom);

   row .set ("OPERARIO"	, workersQuery, "CODIGO");
   row .set ("NOMBRE"	, workersQuery, "X.NOMBREF");
   row .set ("PHORA"	, workersQuery, "C.PHORA");
   row .set ("PHORAEXTRA", workersQuery, "C.PHORAEXTRA");

   workLogQuery .set (1, workersQuery .get ("CODIGO"));
   workLogQuery .run ();
  }
 }

 private boolean
 hasLogForDay ()
 {
  // A log entry counts only when its date equals the day being walked, so entries are consumed in
  // step with the day loop.
  return workLogQuery .hasNext () &&
   	 currentDate .compareTo (workLogQuery .getDate ("FECHA")) == 0;
 }

 private SQLRow
 fillRow
 (BigDecimal minimo, BigDecimal normal, BigDecimal festivo)
 {
  // Example: a minimum of 8 with 6 normal and 3 holiday hours gives 9 hours, so EXTRA is 1, FALTA
  // 0 and HORAS is capped at 8; with 5 hours, FALTA is 3 and HORAS stays 5.
  BigDecimal horas = normal .add (festivo);
  BigDecimal extra;
  BigDecimal falta;
  if (horas .compareTo (minimo) < 0)	// hay falta
  {
   extra = ZERO;
   falta = minimo .subtract (horas);
  }
  else
  {
   extra = horas .subtract (minimo);
   falta = ZERO;
   horas = minimo;
  }
  row .set ("NORMAL"	, normal);
  row .set ("FESTIVO"	, festivo);
  row .set ("HORAS"	, horas);
  row .set ("MINIMO"	, minimo);
  row .set ("EXTRA"	, extra);
  row .set ("FALTA"	, falta);
  return row;
 }

 @Override
 public
 SQLRow nextRow ()
 throws SQLException
 {
  // The previous row finished this worker's range, so move to the next worker; openWorkLog resets
  // currentDate to dateFrom.
  if (workersQuery . hasNext () && 
      currentDate . compareTo (dateTo) > 0)
  {
   workersQuery . next ();
   openWorkLog ();
  }
  if (!workersQuery . hasNext ())
   return null;

  BigDecimal horasDia = workersQuery .getBigDecimal ("HORASDIA");
  // A worker saved without hours per day has no minimum.
  if (horasDia == null)
   horasDia = ZERO;
  BigDecimal minimo   = ZERO;
  BigDecimal normal   = ZERO;
  BigDecimal festivo  = ZERO;
  while (currentDate . compareTo (dateTo) <= 0)
  {
   boolean log =
   hasLogForDay ();
   boolean fiesta =
   calculator . isHoliday (currentDate, holidays);
   if (log)
   {
    boolean festiv = workLogQuery . getBoolean ("FESTIVO");
    BigDecimal horas = workLogQuery . getBigDecimal ("HORAS");
    // Hours of an entry flagged FESTIVO go to the holiday total, all others to the normal total.
    normal  = normal . add (festiv? ZERO: horas);
    festivo = festivo . add (festiv? horas: ZERO);
    workLogQuery . next ();
    // several entries for the same day are summed up
    if (hasLogForDay ())
     continue;
   }

   // FECHA is the day just counted, set before currentDate moves on.
   if (perDay)
    row .set ("FECHA", currentDate);

   calendar . add (Calendar.DATE, 1);
   currentDate = new XDate (calendar . getTime ());
   // A holiday adds nothing to the minimum, so in per-day mode all hours worked on a holiday come
   // out as EXTRA.
   minimo = minimo . add (fiesta? ZERO: horasDia);
   // Without per-day mode the loop runs until currentDate passes dateTo, giving one row for the
   // whole range.
   if (!perDay)
    continue;

   // per day: holidays without work are added to the next row
   if (!fiesta ||
       log)
    break;
  }

  return fillRow (minimo, normal, festivo);
 }

 @Override
 public void
 close ()
 throws SQLException
 {
  closeResource (workersQuery);
  workersQuery = null;
  closeResource (workLogQuery);
  workLogQuery = null;
  closeResource (calculator);
 }
}
