/*
 * Flattens the imputation query into table rows. It writes a header of seven titles, then one row
 * per entry that repeats the code and name of the account heading above it.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;


class ImputationRowSource extends ReportRows
   {
   final ImputationReport owner;
   private String groupCode;
   private String groupName;

   ImputationRowSource( ImputationReport owner, ReportOutput out )
      throws IOException
      {
      super( out );
      this.owner = owner;
      SQLQuery sql = owner.query();
      sql.run();
      addCell( "C\u00f3digo" );
      addCell( "Nombre" );
      addCell( "Cuenta" );
      addCell( "T\u00edtulo" );
      addCell( "Debe" );
      addCell( "Haber" );
      addCell( "Saldo" );
      endRow();
      }

   @Override public boolean nextRow()
      throws IOException
      {
      SQLQuery sql = owner.query();
      if( !sql.hasNext() ) return false;

      String code = sql.getString( "CODIGO" );
      String name = sql.getString( "NOMBRE" );
      BigDecimal debit = sql.getBigDecimal( "DEBE" );
      // A heading row (null DEBE) is not output. Its code and name are remembered, and the cursor
      // moves to the entry after it, whose values are used instead.
      if( debit == null )
         {
         groupCode = code;
         groupName = name;
         sql.next();
         code = sql.getString( "CODIGO" );
         name = sql.getString( "NOMBRE" );
         debit = sql.getBigDecimal( "DEBE" );
         }

      BigDecimal credit = sql.getBigDecimal( "HABER" );
      addCell( groupCode );
      addCell( groupName );
      addCell( code );
      addCell( name );
      addCell( debit );
      addCell( credit );
      // Saldo is computed for each row, so Debe 100 and Haber 30 give 70.
      addCell( debit.subtract( credit ) );
      endRow();
      sql.next();
      return true;
      }
   }
