/*
 * Records clock-in and clock-out events for an operator in OPERHORAS. Each run checks the operator
 * by RFID or by password hash and sets the clock from the tablet's offset. It then either opens a
 * new record or closes the operator's latest open one, splitting a stay that crosses midnight into
 * one row per day. The four prepared statements are created on first use and reused until close.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.Md5Util;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/*
 * La tablet utiliza timeOffset para ajustar la diferencia entre
 * la hora del servidor y la del cliente.
 */
public class ClockRecorder extends ConnectionBase {
   // campos
   private ClockCalendar clock= new ClockCalendar();
   /**
    * Prepared lazily by the method that uses each one, and released and nulled together in close.
    */
   private PreparedStatement loginStatement,lastRecordStatement,exitUpdateStatement,
                             entryInsertStatement;
   
   // constructor
   public ClockRecorder() {
   }
   
   // ejecución
   @Override public void run(XArray params) throws SQLException {
      // Parameter order is operator, password, exit flag, time offset, latitude, longitude and
      // remarks, plus an optional RFID, so seven or eight entries.
      int pindex= 0;
      Integer operario= (Integer) params.get(pindex++);
      String password= (String) params.get(pindex++);
      boolean exit= (Boolean) params.get(pindex++);
      Integer timeOffset= (Integer) params.get(pindex++);
      BigDecimal latitud= (BigDecimal) params.get(pindex++);
      BigDecimal longitud= (BigDecimal) params.get(pindex++);
      String obs= (String) params.get(pindex++);
      Long rfid= (pindex < params.size() ? (Long) params.get(pindex++) : null);
      assert pindex == params.size();
      
      // Paired with sudoEndIfUsers in the finally block, so the pair still closes when login or
      // recording throws.
      sudoBeginIfUsers("HORAS","WEBUSER");
      try {
         // identificación
         checkLogin(operario,password,rfid);
         
         // apuntar la hora facilitada por la tablet ajustada con respecto al servidor
         clock.setTimeOffset(timeOffset);

         // apuntar entrada/salida
         if (exit)
            clockOut(operario,obs,latitud,longitud);
         else
            clockIn(operario,obs,latitud,longitud);
      }
      finally {
         sudoEndIfUsers("HORAS","WEBUSER");
      }
   }
   
   /**
    * Checks only the password path, because no RFID is passed.
    */
   public void login(Integer operario, String password) throws SQLException {
      checkLogin(operario,password,null);
   }

   /**
    * The *= join keeps an operator with no OPERRFID row, giving a null R.RFID. Only the first row
    * returned is checked.
    */
   private void checkLogin(Integer operario, String password, Long rfid) throws SQLException {
      // consultar datos
      if (loginStatement == null)
         loginStatement= prepareStatement2(
            "SELECT EXCLUSIVE ACTIVO,HORAPASS,R.RFID FROM OPERARIOS,OPERRFID R"+
            " WHERE CODIGO=? AND CODIGO*=R.OPERARIO");
      loginStatement.setObject(1,operario);
      
      ResultSet r= loginStatement.executeQuery();
      if (!r.next())
         throw new SQLException("Acceso denegado");
      
      // comprobar activo
      if (!r.getBoolean("ACTIVO"))
         throw new SQLException("El operario no está activo.");

      // comprobar password/rfid
      if (rfid != null) {
         // A stored null RFID never equals a given RFID, so that operator is denied.
         if (!rfid.equals(r.getObject("R.RFID")))
            throw new SQLException("Acceso denegado");
      } else {
         byte[] hash= (byte[]) r.getObject("HORAPASS");
         // If both hash and password are null, access is granted. If exactly one is null, access
         // is denied; otherwise the password must match the MD5 hash.
         if (hash == null || password == null) {
            if (hash != null || password != null)
               throw new SQLException("Acceso denegado");
         } else if (!Md5Util.matches(hash,password))
            throw new SQLException("Acceso denegado.");
      }
   }
   
   private void clockOut(Integer operario, String obs, BigDecimal lat, BigDecimal lon)
   throws SQLException {
      // buscar el último registro del operario
      ResultSet r= queryHours(operario);
      // The latest record must still be open, meaning HORAFIN is null, or there is nothing to
      // close.
      if (!r.next() || r.getObject("HORAFIN") != null)
         throw new SQLException("El operario no está activo.");
      
      // cerrar la entrada del último día
      XDate fechaEntrada= (XDate) r.getObject("FECHA");
      XTime horaEntrada= (XTime) r.getObject("HORAINI");
      XDate fechaSalida= clock.currentDate();
      XTime horaSalida= clock.currentTime();
      if (fechaEntrada.compareTo(fechaSalida) > 0)
         throw new SQLException("La fecha de salida es anterior a la de entrada.");
      // At most MaxDays days may separate entry and exit dates.
      if (XDate.getElapsedDays(fechaEntrada,fechaSalida) > MaxDays)
         throw new SQLException("Han pasado demasiados días desde la entrada.");

      if (exitUpdateStatement == null)
         exitUpdateStatement= prepareStatement2(
            "UPDATE OPERHORAS SET HORAFIN=?,OBSFIN=?,LATFIN=?,LONFIN=?"+
            " WHERE OPERARIO=? AND FECHA=? AND HORAINI=?");
      int k= 1;
      // If exit falls on the entry day, the real exit time is used; otherwise the entry day closes
      // at 23:59.
      exitUpdateStatement.setObject(k++,pickExitTime(fechaEntrada,fechaSalida,horaSalida));
      exitUpdateStatement.setObject(k++,obs);
      exitUpdateStatement.setObject(k++,lat);
      exitUpdateStatement.setObject(k++,lon);
      exitUpdateStatement.setObject(k++,operario);
      exitUpdateStatement.setObject(k++,fechaEntrada);
      exitUpdateStatement.setObject(k++,horaEntrada);
      if (exitUpdateStatement.executeUpdate() == 0)
         throw new SQLException("No se ha podido registrar la salida.");
      
      // cerrar los días completos
      XDate date= fechaEntrada;
      // Entry Monday 22:00 and exit Wednesday 06:00: Monday closes at 23:59, then Tuesday
      // 00:00–23:59 and Wednesday 00:00–06:00 are inserted. The clock is reused for date
      // arithmetic here, so it no longer holds the current time; the next run resets it through
      // setTimeOffset.
      while (date.compareTo(fechaSalida) < 0) {
         clock.setDate(date);
         clock.addDay();
         date= clock.currentDate();
         insertHours(operario,date,minTime,null,null,null,pickExitTime(date,fechaSalida,horaSalida),obs,null,null);
      }
   }
   
   private static final int MaxDays= 7;           // días máximos entre entrada y salida
   private static final XTime minTime= new XTime(0,0);
   private static final XTime maxTime= new XTime(23,59);
   
   private XTime pickExitTime(XDate fechaEntrada, XDate fechaSalida, XTime salida) {
      return fechaEntrada.compareTo(fechaSalida) == 0 ? salida : maxTime;
   }

   private void clockIn(Integer operario, String obs, BigDecimal lat, BigDecimal lon)
   throws SQLException {
      // buscar el último registro del operario
      ResultSet r= queryHours(operario);
      // Refuses a second entry while the latest record has no HORAFIN.
      if (r.next() && r.getObject("HORAFIN") == null)
         throw new SQLException("El operario ya está activo.");
      
      // abrir una nueva entrada
      XDate fecha= clock.currentDate();
      XTime hora= clock.currentTime();
      insertHours(operario,fecha,hora,obs,lat,lon,null,null,null,null);
   }
   
   /**
    * Argument order matches the column list given to prepareInsert.
    */
   private void insertHours(Integer operario, XDate fecha, XTime horaini, String obsini,
   BigDecimal latini, BigDecimal lonini, XTime horafin, String obsfin, BigDecimal latfin,
   BigDecimal lonfin) throws SQLException {
      if (entryInsertStatement == null)
         entryInsertStatement= prepareInsert("OPERHORAS",
            "OPERARIO","FECHA","HORAINI","OBSINI","LATINI", "LONINI",
            "HORAFIN","OBSFIN","LATFIN","LONFIN");
      // ejecutar
      int k= 1;
      entryInsertStatement.setObject(k++,operario);
      entryInsertStatement.setObject(k++,fecha);
      entryInsertStatement.setObject(k++,horaini);
      entryInsertStatement.setObject(k++,obsini);
      entryInsertStatement.setObject(k++,latini);
      entryInsertStatement.setObject(k++,lonini);
      entryInsertStatement.setObject(k++,horafin);
      entryInsertStatement.setObject(k++,obsfin);
      entryInsertStatement.setObject(k++,latfin);
      entryInsertStatement.setObject(k++,lonfin);
      entryInsertStatement.executeUpdate();
   }
   
   /**
    * The descending order under INDEX OPERARIO=? puts the operator's latest date and start time
    * first, which is why callers read only the first row.
    */
   private ResultSet queryHours(Integer operario) throws SQLException {
      if (lastRecordStatement == null)
         lastRecordStatement= prepareStatement2(
            "SELECT FECHA,HORAINI,HORAFIN FROM OPERHORAS"+
            " ORDER BY OPERARIO DESC,FECHA DESC,HORAINI DESC"+
            " INDEX OPERARIO=?");
      lastRecordStatement.setObject(1,operario);
      return lastRecordStatement.executeQuery();
   }

   /**
    * Nulling each field makes the next run prepare its statements again.
    */
   @Override public void close() throws SQLException {
      closeResource(loginStatement);
      loginStatement= null;
      closeResource(lastRecordStatement);
      lastRecordStatement= null;
      closeResource(exitUpdateStatement);
      exitUpdateStatement= null;
      closeResource(entryInsertStatement);
      entryInsertStatement= null;
   }
}
