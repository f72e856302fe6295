/*
 * Report for check letters that hands page building to two sources: CheckLetterPage for the front
 * and CheckLetterPagePainter for the back.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.IntSparseSet;

class CheckLetterReport extends BaseDocument2
   {
   final CheckLetterPrintDialog owner;
   CheckLetterFormat pageFactory;
   /**
    * Read by CheckLetterPagePainter, where a page number held here gets no back page.
    */
   IntSparseSet pageState = new IntSparseSet();

   CheckLetterReport( CheckLetterPrintDialog owner, FieldMap params )
      {
      super( owner, params );
      this.owner = owner;
      }

   @Override public PageSource createPage( Rectangle pageSize, Connection conn, FieldMap params )
      throws SQLException
      {
      return new CheckLetterPage( this, pageSize, conn, params );
      }

   @Override public PageSource createBackPage( Rectangle pageSize, Connection conn, FieldMap params )
      {
      return new CheckLetterPagePainter( this, pageSize );
      }
   }
