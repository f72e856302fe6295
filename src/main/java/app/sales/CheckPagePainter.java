/*
 * Prints checks or promissory notes from the TALONARIO entries in the chosen type, bank, series
 * and number range, joined with their contact, one per slot of a FormSection. The constructor runs
 * the query once. Each pageAt call then consumes the next rows of that cursor, so pages must be
 * asked for in order and each only once. Positions and widths for every printed field come from
 * the format row the owner keeps in its params. Amounts are printed both as figures and as words,
 * each padded with stars.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.util.XDate;

class CheckPagePainter extends PageSource
   {
   final CheckReport owner;
   private SQLQuery query;

   CheckPagePainter( CheckReport owner, Rectangle pageSize, Connection conn, FieldMap params )
      {
      super( pageSize );
      this.owner = owner;
      // NUMFIN is optional; without it no upper bound is added to the seek.
      Integer finalNumber = (Integer)params.get( "NUMFIN" );
      StringBuilder q = new StringBuilder();
      q.append(  "SELECT FECHA,FECHAVEN,C.NOMBREF,IMPORTE " );
      q.append(  "FROM TALONARIO,CONTACTOS C " );
      q.append(  "WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO " );
      q.append(  "ORDER BY TIPO,BANCO,SERIE,NUMERO " );
      // Values are written into the text as literals rather than bound as parameters, so each one
      // passes through textLiteral or numberLiteral.
      q.append(  "INDEX TIPO=" + textLiteral( params.get("TIPO") ) );
      q.append( ",BANCO=" + numberLiteral( params.get("BANCO") ) );
      q.append( ",SERIE=" + textLiteral( params.get("SERIE") ) );
      // The INDEX seek takes both bounds inclusive.
      q.append( ",NUMERO>" + numberLiteral( params.get("NUMINI") ) );
      if( finalNumber != null ) q.append( ",NUMERO<" + numberLiteral( finalNumber ) );
      query = new SQLQuery( conn, q.toString() );
      query.run();
      }

   /**
    * Quotes the value as SQL text and doubles any embedded single quote, so d'Or becomes 'd''Or'.
    */
   private static String textLiteral( Object value )
      {
      return "'" + String.valueOf( value ).replace( "'", "''" ) + "'";
      }

   /**
    * Null becomes the SQL keyword null. Anything else must parse as a BigDecimal, so non-numeric
    * text throws NumberFormatException. toPlainString avoids exponent notation, for example " 0042
    * " becomes 42.
    */
   private static String numberLiteral( Object value )
      {
      if( value == null ) return "null";
      return new BigDecimal( value.toString().trim() ).toPlainString();
      }

   private void addTextField( FormSection sec, Alignment align, String field, String text )
      {
      // Geometry is read from the format columns named after the field plus X, Y and W, and
      // converted to pixels. The value passed as baseline is Y minus the font ascent minus one.
      // Null text is skipped as well as a zero width.
      int x = Fonts.toPixels( owner.params.getInt(field + "X") );
      int y = Fonts.toPixels( owner.params.getInt(field + "Y") );
      int w = Fonts.toPixels( owner.params.getInt(field + "W") );
      int h = CheckPrintDialog.font.getLineHeight();
      int baseline = y - (CheckPrintDialog.font.getAscent() + 1);
      if( w == 0 || text == null ) return; // No debe salir en el formato.

      TextBlock block = new TextBlock( x, baseline, w, h, text, CheckPrintDialog.font );
      block.setAlignment( align );
      sec.add( block );
      }

   /**
    * Formats IMPORTE and pads it with stars to the IMPORTEW width.
    */
   private String amountText()
      {
      String text = owner.amountFormatter.format( query.get("IMPORTE") );
      int width = Fonts.toPixels( owner.params.getInt("IMPORTEW") );
      return padWithStars( text, width );
      }

   private String amountWords()
      {
      // Splits the amount into whole units, truncated toward zero, and hundredths. 1234.56 gives
      // 1234 and 56, and intValue drops a third decimal, so 10.505 gives 10 and 50.
      BigDecimal amount = query.getBigDecimal( "IMPORTE" );
      BigDecimal dollars = amount.setScale( 0, RoundingMode.DOWN );
      BigDecimal cents = amount.subtract( dollars ).multiply( Numbers.HUNDRED );
      StringBuilder sb = new StringBuilder();
      sb.append( NumberToWords.toWords( dollars.intValue() ) );
      // The cents part is omitted when it is zero, so 100.00 prints only the words for 100.
      if( cents.signum() != 0 )
         {
         sb.append( " con " );
         sb.append( NumberToWords.toWords( cents.intValue() ) );
         sb.append( " céntimos" );
         }
      int width = Fonts.toPixels( owner.params.getInt("TEXTOW") );
      return padWithStars( sb.toString(), width );
      }

   /**
    * Centres the text between equal runs of stars sized to fill the gap. The gap times 10, divided
    * by the width of 20 stars, is half the gap in star widths: a 100-pixel gap with 10-pixel stars
    * gives 5 stars on each side. Text already as wide as the field comes back unchanged, and the
    * two added spaces are not counted.
    */
   private String padWithStars( String text, int width )
      {
      double textWidth = FontStyle.SMALL.width( text );
      if( textWidth < width )
         {
         int stars = (int)((width - textWidth) * 10 / FontStyle.SMALL.width("********************"));
         StringBuilder sb = new StringBuilder();
         for( int i=0; i<stars; i++ ) sb.append( '*' );
         sb.append( ' ' );
         sb.append( text );
         sb.append( ' ' );
         for( int i=0; i<stars; i++ ) sb.append( '*' );
         text = sb.toString();
         }
      return text;
      }

   /**
    * Writes a date either as one formatted string or, when the M and A offsets are both nonzero,
    * as day, month and year blocks starting at X, X+M and X+A, each leaving 20 pixels before the
    * next. With X 0, M 100, A 300 and W 400, the day spans 0 to 80, the month 100 to 280 and the
    * year 300 to 400.
    */
   private void addDateField( FormSection sec, String field, boolean includeLocation, XDate date )
      {
      int x = Fonts.toPixels( owner.params.getInt(field + "X") );
      int y = Fonts.toPixels( owner.params.getInt(field + "Y") );
      int w = Fonts.toPixels( owner.params.getInt(field + "W") );
      int wd = Fonts.toPixels( owner.params.getInt(field + "M") );
      int wm = Fonts.toPixels( owner.params.getInt(field + "A") );
      int h = CheckPrintDialog.font.getLineHeight();
      if( w == 0 ) return; // No debe salir en el formato.
      int baseline = y - (CheckPrintDialog.font.getAscent() + 1);
      if( wd == 0 || wm == 0 )
         {
         String s = owner.dateFormatter.format( date );
         // Only the issue date (includeLocation true) gets the LOCALIDAD prefix and a comma, and
         // only when the format has a value for it.
         if( includeLocation && owner.params.hasValue("LOCALIDAD") )
            s = owner.params.get( "LOCALIDAD" ) + ",  " + s;
         sec.add( new TextBlock(x,baseline,w,h,s,CheckPrintDialog.font) );
         }
      else
         {
         String s1 = owner.dayFormatter.format( date );
         String s2 = owner.monthFormatter.format( date );
         String s3 = owner.yearFormatter.format( date );
         if( includeLocation && owner.params.hasValue("LOCALIDAD") )
            s1 = owner.params.get("LOCALIDAD") + ",  " + s1;
         sec.add( new TextBlock(x,baseline,wd-20,h,s1,CheckPrintDialog.font) );
         sec.add( new TextBlock(x+wd,baseline,wm-wd-20,h,s2,CheckPrintDialog.font) );
         sec.add( new TextBlock(x+wm,baseline,w-wm,h,s3,CheckPrintDialog.font) );
         }
      }

   private void addRow( PageBox pageBox, int index )
      {
      // index selects this check's slot in a section laid out for rowsPerPage checks with
      // separatorRows between them.
      FormSection section = new FormSection( pageBox.getContentBounds(),
         owner.rowsPerPage, 1, 0, owner.separatorRows, index );
      pageBox.add( section );
      addTextField( section, Alignment.LEFT, "SUJETO", query.getString("C.NOMBREF") );
      addTextField( section, Alignment.CENTER, "IMPORTE", amountText() );
      addTextField( section, Alignment.CENTER, "TEXTO", amountWords() );
      addDateField( section, "FECHAE", true, query.getDate("FECHA") );
      addDateField( section, "FECHAV", false, query.getDate("FECHAVEN") );
      }

   @Override public PageBox pageAt( int pageNumber )
      {
      PageBox page = toPageBox();
      // Only page 1 can use the smaller first-page count. With 2 first-page rows and 4 per format,
      // checks 1 and 2 go on page 1 and checks 3 to 6 on page 2.
      int rowCount = pageNumber == 1 && owner.firstPageRows != null ? owner.firstPageRows : owner.rowsPerPage;
      int i = 0;
      while( i<rowCount && query.hasNext() )
         {
         addRow( page, i++ );
         query.next();
         }
      // A page that received no checks returns null instead of an empty page.
      return i == 0 ? null : page;
      }
   }
