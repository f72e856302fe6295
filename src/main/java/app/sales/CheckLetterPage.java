package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * One letter for each cheque or promissory note of the chequebook range chosen (TALONARIO by
 * type, bank, series and number): the payee, the number, the amount date and the bank. A number
 * of the range with no payee (not issued) gives a blank page, recorded in the report's pageState
 * so that it gets no fold marks either.
 */
class CheckLetterPage extends PageSource
   {
   static final int LINE = 18;
   final CheckLetterReport owner;
   private final SQLQuery query;
   private final DateFormatter dates = new DateFormatter();
   private final String kind;

   CheckLetterPage( CheckLetterReport owner, Rectangle pageSize, Connection conn, FieldMap params )
      {
      super( pageSize );
      this.owner = owner;
      kind = "P".equals( params.get("TIPO") ) ? "pagaré" : "cheque";
      owner.pageFactory = new CheckLetterFormat( owner.getPageSize() );
      query = new SQLQuery( conn, "SELECT NUMERO,NOMBRE,FECHAVEN FROM TALONARIO"
         + " WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO>=? AND NUMERO<=? ORDER BY NUMERO" );
      int i = 1;
      query.set( i++, params.get("TIPO") );
      query.set( i++, params.get("BANCO") );
      query.set( i++, params.get("SERIE") );
      query.set( i++, params.get("NUMINI") );
      Object end = params.get( "NUMFIN" );
      query.set( i++, end != null ? end : params.get("NUMINI") );
      query.run();
      }

   @Override public PageBox pageAt( int pageNumber )
      {
      if( !query.hasNext() ) return null;
      PageBox page = toPageBox();
      String payee = query.getString( "NOMBRE" );
      if( payee == null || payee.trim().isEmpty() )
         owner.pageState.add( pageNumber );
      else
         {
         Rectangle r = getBounds();
         String[] lines =
            {
            payee.trim(),
            "",
            "Adjunto le remitimos el " + kind + " nº " + query.getInteger( "NUMERO" ),
            "con vencimiento el " + dates.format( query.get("FECHAVEN") ) + ".",
            "",
            "Atentamente,"
            };
         for( int i = 0; i < lines.length; i++ )
            page.add( new TextBlock( 0, r.height / 4 + i * LINE, r.width, LINE, lines[i], CheckLetterPrintDialog.font ) );
         }
      query.next();
      return page;
      }
   }
