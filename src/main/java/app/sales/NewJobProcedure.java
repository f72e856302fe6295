/*
 * Inserts a job record into AVISOS from a map of values and returns columns of the new record as a
 * one-row result. run checks that ANYO and NUMERO are absent, upper-cases the department and
 * resolves the date, time and situation defaults. It writes the row through a form created on
 * first use, and the ANYO value comes from a second helper, also created on first use. nextRow
 * yields the result once, then null.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class NewJobProcedure extends TypedConnection
{
   private NumberSequencer numberer;
   private RecordForm jobWriter;
   private boolean ready;
   private final SQLRow row = newRowOf(ROW_TYPE);

// <editor-fold desc="ROW_TYPE">
   private static final SQLRowType ROW_TYPE = new SQLRowType();
   static
   {
      ROW_TYPE.add("ANYO", Types.INTEGER);
      ROW_TYPE.add("NUMERO", Types.INTEGER);
      ROW_TYPE.add("FECHA", Types.DATE);
      ROW_TYPE.add("HORA", Types.TIME);
      ROW_TYPE.add("USUARIO", Types.CHAR);
      ROW_TYPE.add("SITUACION", Types.CHAR);
   }
// </editor-fold>

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 1)
         throw new SQLException("XNEW_TRABAJO s\u00f3lo admite un par\u00e1metro de tipo 'Map' con los datos del nuevo trabajo.");

      XMap map = (XMap) params.get(0);
      // Callers must leave ANYO and NUMERO null; a map carrying either is rejected before anything
      // is written.
      checkNull(map, "ANYO");
      checkNull(map, "NUMERO");
      upperField(map, "DEPARTAMENTO");
      XDate fecha = dateOrNow(map);

      if (jobWriter == null)
         (jobWriter = new RecordForm()).copyFrom(this);
      // prepare runs on every call, not only when the form is first created.
      jobWriter.prepare("AVISOS", "ANYO,NUMERO", true);
      SQLRow newJob = jobWriter.newRow();
      // Map values are copied first, so the explicit sets below override any matching map entries.
      newJob.set(map);
      newJob.set("ANYO", nextNumber(fecha));
      newJob.set("FECHA", fecha);
      newJob.set("HORA", timeOrNow(map));
      newJob.set("SITUACION", situation(map));
      // NOFACTFIN and USUARIO keep any values supplied in the map and get defaults only when null.
      setIfNull(newJob, "NOFACTFIN", false);
      setIfNull(newJob, "USUARIO", currentUser());
      jobWriter.insertRow();

      row.set(newJob);
      ready = true;
   }

   private XDate dateOrNow(XMap map)
   {
      XDate FECHA = map.getDate("FECHA");
      return FECHA == null ? new XDate() : FECHA;
   }

   private XTime timeOrNow(XMap map)
   {
      XTime hora = map.getTime("HORA");
      return hora == null ? new XTime() : hora;
   }

   private String situation(XMap map)
   {
      String situacion = map.getString("SITUACION");
      // A missing situation defaults to "0", and any value outside "0" to "3" throws; for example,
      // "4" fails.
      if (situacion == null)
         situacion = "0";
      switch (situacion) {
         case "0":
         case "1":
         case "2":
         case "3":
            break;

         default:
            throw new IllegalArgumentException("Situaci\u00f3n err\u00f3nea: " + situacion);
      }
      return situacion;
   }

   private Integer nextNumber(XDate fecha) throws SQLException
   {
      // The sequencing helper is created on first use and reused on later calls.
      if (numberer == null)
         (numberer = new NumberSequencer()).copyFrom(this);

      return numberer.yearOf(fecha);
   }

   private void checkNull(XMap map, String fieldName) throws SQLException
   {
      if (map.get(fieldName) != null)
         throw new SQLException("La columna " + fieldName + " debe ser NULL.");
   }

   /**
    * Upper-cases the value in place in the caller's map and skips null values.
    */
   private void upperField(XMap map, String fieldName)
   {
      String value = map.getString(fieldName);
      if (value != null)
         map.put(fieldName, value.toUpperCase());
   }

   private void setIfNull(SQLRow row, String columnName, Object value)
   {
      if (row.isNull(columnName))
         row.set(columnName, value);
   }

   @Override
   public SQLRow nextRow()
   {
      boolean ready = this.ready;
      this.ready = false;
      return ready ? row : null;
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(numberer);
      closeResource(jobWriter);
   }

}
