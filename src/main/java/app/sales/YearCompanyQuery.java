/*
 * Finds the latest year with a database for one company, together with the company name. run
 * stores the result in a single reusable row, and nextRow hands that row out once per run, then
 * returns null.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/*
 * Último año para el que existe base de datos de una empresa.
 */
public class YearCompanyQuery extends TypedConnection {
   // campos
   private final SQLRow row= newRowOf(YearCompanyQuery.rowType);
   private boolean hasRow;
   
   // constructor
   public YearCompanyQuery() {
   }
   
   // redefinición
   @Override public SQLRow nextRow() {
      // The flag is cleared on read, so a second call returns null until run finds a row again.
      boolean has= hasRow;
      hasRow= false;
      return has ? row : null;
   }
   
   @Override public void run(XArray params) throws SQLException {
      // Exactly one parameter is expected: the company code.
      assert params.size() == 1;
      
      int pindex= 0;
      Integer empresa= (Integer) params.get(pindex++);

      sudoBeginIfUsers("HORAS","WEBUSER");
      try {
         // Years are sorted in descending order, so the first row holds the highest year;
         // try-with-resources closes the statement on each run.
         try (var s=prepareStatement2("SELECT ANYO,E.NOMBRE FROM BDDATOS,EMPRESAS E" +
                                      " WHERE EMPRESA=E.CODIGO ORDER BY EMPRESA,ANYO DESC" +
                                      " INDEX EMPRESA=?")) {
            s.setObject(1,empresa);

            var r= s.executeQuery();
            if (r.next()) {
               row.set("ANYO",r);
               // The name is read from the E.NOMBRE column label into the row's NOMBRE field.
               row.set("NOMBRE",r,"E.NOMBRE");
               hasRow= true;
            }
            else
               hasRow= false;
         }
      }
      finally {
         sudoEndIfUsers("HORAS","WEBUSER");
      }
   }
   
   // campos
   private static final SQLRowType rowType= new SQLRowType();
   static {
      rowType.add("ANYO",Types.INTEGER);
      rowType.add("NOMBRE",Types.CHAR);
   }
}
