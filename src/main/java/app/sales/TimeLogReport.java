package app.sales;

import data.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.util.XTime;

public class TimeLogReport extends ReportBase
{
 Session appContext;
 /**
  * One hour in milliseconds, 3600000, used to turn a time difference into hours.
  */
 private static BigDecimal MS_PER_HOUR=new BigDecimal(60*60*1000);

 /***************************************************************************************************
  * Basic constructor.
  * @param x Application context.
  * @param session Session opening the application.
  ***************************************************************************************************
  */

 public TimeLogReport(AppContext x,Session session)
 { super(x,"Registro horario");
   appContext=session;
   new TimeLogParamsDialog(this);
 }

 /**
  ***************************************************************************************************
  * Set up a document for reporting time logged by operators.
  * @param g Report parameters.
  * @return Logged time report.
  ***************************************************************************************************
  */

 @Override
 public BaseDocument2 newPage(FieldMap g)
 { return(new OperatorTimeReportFactory(this,g));
 }

 /**
  ***************************************************************************************************
  * Prepare a query about logged hours for specific operators and time periods.
  * @param c Open database connection.
  * @param g Information about the data being requested.
  ***************************************************************************************************
  */

 SQLQuery queryRecords(Connection c,FieldMap g)
 { Integer operator=g.getInteger("OPERARIO");
   StringBuilder query=new StringBuilder();
   query.append("SELECT T.NOMBRE,T.CCCSS,T.TXTLEGAL,");
   query.append("OPERARIO,C.NOMBREF,C.DNICIF,P.NAFSS,");
   query.append("FECHA,HORAINI,HORAFIN");
   if (g.getBoolean("OBSERV")) query.append(",OBSINI,OBSFIN");
   query.append(" FROM OPERHORAS,OPERARIOS P,CONTACTOS C,CENTROSTRAB T ");
   query.append(" WHERE OPERARIO=P.CODIGO");
   // Contacts hold several kinds; only type 'O' rows match an operator code.
   query.append(" AND 'O'=C.TIPO AND OPERARIO=C.CODIGO");
   query.append(" AND P.CENTRO=T.CODIGO");
   // Ordered by operator first so each operator's records come together.
   query.append(" ORDER BY OPERARIO,FECHA,HORAINI");
   query.append(" INDEX ");
   // Parameter order must match the placeholders: operator, when present, then start and end date.
   if (operator!=null) query.append("OPERARIO=?,");
   // Both bounds are inclusive, so records exactly on the start or end date are kept.
   query.append("FECHA>?,FECHA<?");
   SQLQuery q=new SQLQuery(c,query.toString());
   int p=1;
   if (operator!=null) q.set(p++,operator);
   q.set(p++,g.get("FECHAINI"));
   q.set(p++,g.get("FECHAFIN"));
   q.run();
   return(q);
 }
 
 /** Hours between two times, rounded to one decimal, or null if either time is missing. */
 BigDecimal hoursBetween(XTime ini,XTime fin)
 { return(ini==null || fin==null? null:(new BigDecimal(fin.getTime()-ini.getTime())).divide(MS_PER_HOUR,1,RoundingMode.HALF_UP));
 }
}
