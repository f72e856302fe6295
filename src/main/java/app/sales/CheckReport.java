/*
 * Holds what a check page needs: the FORTALONARIO format row and its row counts. It also builds
 * the date and amount formatters from the format's language and decimal-comma setting. The
 * optional first-page row count is checked against the format before page building is handed to
 * CheckPagePainter.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

class CheckReport extends BaseDocument2
   {
   final CheckPrintDialog owner;
   /**
    * Holds the format row, not the dialog parameters; CheckPagePainter reads field positions such
    * as SUJETOX from it.
    */
   FieldMap params;
   int rowsPerPage;
   int separatorRows;
   DateFormatter dateFormatter;
   DateFormatter dayFormatter;
   DateFormatter monthFormatter;
   DateFormatter yearFormatter;
   AmountFormatter amountFormatter;
   Integer firstPageRows; //  Filas de la primera página; null => rowsPerPage.

   CheckReport( CheckPrintDialog owner, FieldMap params, Dimension pageSize, Insets margins, FieldMap form )
      throws SQLException
      {
      super( owner, params, pageSize, margins );
      this.owner = owner;
      this.params = form;
      rowsPerPage = form.getInt( "PAGFILAS" );
      separatorRows = form.getInt( "PAGSEPAR" );
      String locale = form.getString( "LENGUAJE" );
      dateFormatter = new DateFormatter( form.getString("FFECHA"), locale );
      dayFormatter = new DateFormatter( "d", locale );
      monthFormatter = new DateFormatter( "MMMMMMMMMM", locale );
      yearFormatter = new DateFormatter( "yyyy", locale );
      amountFormatter = new AmountFormatter( 10, 2 );
      amountFormatter.setDecimalComma( form.getBoolean( "COMADECIMAL" ) );
      // The user's PAGFILAS comes from the dialog parameters, while rowsPerPage comes from the
      // format's own PAGFILAS. With a format of 4, an input of 2 gives 2 rows on page 1, an input
      // of 0 falls back to 4 on every page, and an input of 5 is rejected.
      firstPageRows = (Integer)params.get( "PAGFILAS" );
      if( firstPageRows != null )
         {
         if( firstPageRows == 0 )
            firstPageRows = null;
         else if( firstPageRows > rowsPerPage )
            throw new SQLException( "El número de filas de la primera página " + "no puede ser mayor que el del formato" );
         }
      }

   @Override public PageSource createPage( Rectangle pageSize, Connection conn, FieldMap params )
      {
      return new CheckPagePainter( this, pageSize, conn, params );
      }
   }
