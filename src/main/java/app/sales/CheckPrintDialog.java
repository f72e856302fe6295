/*
 * Dialog for printing checks and promissory notes, which attaches CheckPrintSettings. When a
 * report is requested, it loads the format chosen for the selected bank from FORTALONARIO and
 * derives the page size and margins from that row. It then builds a CheckReport that carries the
 * whole format row.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class CheckPrintDialog extends ReportBase
   {
   Session session;
   static final FontStyle font = FontStyle.TITLE;

   public CheckPrintDialog( AppContext ctx, Session session )
      {
      super( ctx, "Impresión de cheques y pagarés" );
      this.session = session;
      initialize();
      new CheckPrintSettings( this );
      }

   @SneakyThrows
   public @Override void doPrint( FieldMap params )
      {
      Consulta c = consulta();
      c.getParams().copyFrom( params );
      c.refresh();
      }

   public @Override PageSource createPageSource( Rectangle pageSize, Connection conn, FieldMap params )
      {
      return null;
      }

   public @Override BaseDocument2 createReport( FieldMap params )
      throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
      {
      FieldMap form = new FieldMap();
      execute( () ->
         {
         String formatCode;
         // TIPO C selects the bank's check format and P its note format; any other type raises an
         // AssertionError. The format code is read from params under FORCHEQUE or FORPAGARE, where
         // the settings form placed the holders for those codes.
         if( "C".equals( params.get("TIPO") ) )
            formatCode = "FORCHEQUE";
         else if( "P".equals( params.get("TIPO") ) )
            formatCode = "FORPAGARE";
         else
            throw new AssertionError();
         String query = "SELECT * FROM FORTALONARIO WHERE CODIGO=?";
         try( PreparedStatement pstmt = connection().prepareStatement( query ) )
            {
            pstmt.setObject( 1, params.get(formatCode) );
            ResultSet rset = pstmt.executeQuery();
            // A missing format row is reported as an SQLException rather than leaving the form
            // empty.
            if( !rset.next() ) throw new SQLException( "No se ha definido el formato en el banco." );
            ResultSetMetaData meta = rset.getMetaData();
            int ccount = meta.getColumnCount();
            // Column names are registered first and values are then stored at the same 1-based
            // positions, so form.getInt("PAGANCHURA") and the like read this row's columns.
            for( int i=1; i<=ccount; i++ ) form.addName( meta.getColumnName(i) );
            for( int i=1; i<=ccount; i++ ) form.put( i, rset.getObject(i) );
            }
         } );
      Dimension pageSize = new Dimension( Fonts.toPixels(form.getInt("PAGANCHURA")), Fonts.toPixels(form.getInt("PAGALTURA")) );
      // java.awt.Insets takes top, left, bottom and right in that order, matching the PAGMARSUP,
      // PAGMARIZQ, PAGMARINF and PAGMARDER columns.
      Insets margins = new Insets
         (
         Fonts.toPixels(form.getInt("PAGMARSUP")), Fonts.toPixels(form.getInt("PAGMARIZQ")),
         Fonts.toPixels(form.getInt("PAGMARINF")), Fonts.toPixels(form.getInt("PAGMARDER"))
         );
      return new CheckReport( this, params, pageSize, margins, form );
      }
   }
