/*
 * Lays out the imputation report page by page from the owner's shared query. A row with a null
 * DEBE heads an account, and the rows after it that have DEBE are that account's entries. Each
 * pageAt call copies the header table built once in the constructor, prints at most one account
 * heading, and adds entries until the table is full or the account ends. It then writes running or
 * final sums. Account subtotals carry across pages and grand totals across accounts in fields, so
 * pages must be built in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;

import lib.util.XDate;

class ImputationPageBuilder extends PageSource
   {
   final ImputationReport owner;

   private ReportTable table;
   private XDate fromDate;
   private XDate toDate;
   private String lastAccount;
   private BigDecimal debitSubtotal = Numbers.ZERO;
   private BigDecimal debitTotal = Numbers.ZERO;
   private BigDecimal creditSubtotal = Numbers.ZERO;
   private BigDecimal creditTotal = Numbers.ZERO;

   ImputationPageBuilder( ImputationReport owner, Rectangle pageSize, FieldMap params )
      {
      super( pageSize );
      this.owner = owner;
      this.fromDate = params.getDate( "FECHAINI" );
      this.toDate = params.getDate( "FECHAFIN" );
      buildHeader();
      debitSubtotal = creditSubtotal = Numbers.ZERO;
      SQLQuery sql = owner.query();
      sql.run();
      }

   private void buildHeader()
      {
      AmountFormatter amount = new AmountFormatter( 12, 2 );
      table = new ReportTable( getSize(), FontStyle.HEADER );
      ReportTable t = table;
      t.addColumn( "CODIGO", "Cuenta", new TextFormat( owner.owner.settings.getCodeWidth() ) );
      t.addGap();
      t.addGap();
      t.addColumn( "NOMBRE", "T\u00edtulo" );
      t.addGap();
      t.addColumn( "DEBE", "Debe", amount );
      t.addColumn( "HABER", "Haber", amount );
      t.addColumn( "SALDO", "Saldo", amount );
      ArrayList rows = t.saveRows();

      t.beginRow();
      t.addText( "TEXTO", FontStyle.TEXT );
      t.beginRow();
      Rectangle box = t.getCellBounds( "NOMBRE" );
      t.addText( "TITULO", FontStyle.SMALL, box.x, box.width );
      box = t.getCellBounds( "NOMBRE" );
      t.addText( "TOTAL", FontStyle.TOTAL, box.x, box.width, Alignment.RIGHT );
      // FECHAINI is optional, but FECHAFIN is not, since toDate.getDMY() is called
      // unconditionally.
      if( fromDate != null ) t.setText( "TEXTO", "Desde  " + fromDate.getDMY() + "  " );
      t.addValue( "TEXTO", "Hasta  " + toDate.getDMY() );
      t.endRow();
      t.endRow();

      t.restoreRows( rows );
      }

   @Override public PageBox pageAt( int pageNumber )
      {
      PageBox page = toPageBox();
      boolean done = false;
      SQLQuery query = owner.query();
      ReportTable rt = new ReportTable( table );
      page.add( rt );

      // A page that starts in the middle of an account first repeats the sums carried over from
      // the previous page.
      boolean hasRows = pageNumber > 1 && query.hasNext() && query.get( "DEBE" ) != null;
      if( hasRows )
         {
         rt.addValue( "TOTAL", "Suma anterior  '" + lastAccount + "':" );
         rt.addValue( "DEBE", debitSubtotal );
         rt.addValue( "HABER", creditSubtotal );
         rt.addValue( "SALDO", debitSubtotal.subtract( creditSubtotal ) );
         rt.addSubtotal( "DEBE", "SALDO" );
         rt.endRow();
         }

      //
      //  Si estoy en una nueva cuenta, imprimir su título.
      //
      if( query.hasNext() && query.get( "DEBE" ) == null )
         {
         //
         //  Inicializa los totales.
         //
         String code = query.getString( "CODIGO" );
         lastAccount = query.getString( "NOMBRE" );
         debitSubtotal = creditSubtotal = Numbers.ZERO;
         // The title is code : name, or just the name when the code is empty.
         if( code != null && code.length() > 0 ) lastAccount = code + " : " + lastAccount;
         query.next();

         rt.addValue( "TITULO", lastAccount );
         rt.endRow();
         rt.endRow();
         }

      //
      //  Mientras queden apuntes de la cuenta actual.
      //
      while( rt.rowCount() > 2 && query.hasNext() && query.get( "DEBE" ) != null )
         {
         // The loop ends at the next heading, at the end of the data, or once rowCount() is down
         // to 2, so a new account always starts on a new page. SALDO is DEBE minus HABER, so 100
         // and 30 give 70.
         done = true;
         BigDecimal debit = (BigDecimal)query.get( "DEBE" );
         BigDecimal credit = (BigDecimal)query.get( "HABER" );
         debitSubtotal = debitSubtotal.add( debit );
         creditSubtotal = creditSubtotal.add( credit );
         debitTotal = debitTotal.add( debit );
         creditTotal = creditTotal.add( credit );
         rt.addValue( "CODIGO", query.get( "CODIGO" ) );
         rt.addValue( "NOMBRE", query.get( "NOMBRE" ) );
         rt.addValue( "DEBE", debit );
         rt.addValue( "HABER", credit );
         rt.addValue( "SALDO", debit.subtract( credit ) );
         rt.addSubtotal( "CODIGO", "SALDO" );
         query.next();
         }
      rt.endRow();

      //
      //  Si acabo de terminar la cuenta actual, imprimir el subtotal de debe y haber.
      //
      if( debitSubtotal != null && lastAccount != null )
         {
         // Suma y sigue when more entries of this account follow on the next page, Total when the
         // account has ended. debitSubtotal is null only after the grand total has been reached,
         // which suppresses this line.
         String s = query.hasNext() && query.get( "DEBE" ) != null
            ? "Suma y sigue  '" + lastAccount + "':"
            : "Total  '" + lastAccount + "':";

         rt.addValue( "TOTAL", s );
         rt.addValue( "DEBE", debitSubtotal );
         rt.addValue( "HABER", creditSubtotal );
         rt.addValue( "SALDO", debitSubtotal.subtract( creditSubtotal ) );
         rt.addSubtotal( "DEBE", "SALDO" );
         }

      //
      //  Imprimir el total.
      //
      if( !query.hasNext() && lastAccount != null )
         {
         // Nulling debitSubtotal stops later calls from repeating the account total. If the table
         // has no room left, debitTotal stays set and the next call prints the grand total alone
         // on a fresh page. After that, debitTotal is null.
         debitSubtotal = null;
         if( debitTotal != null && rt.rowCount() > 2 )
            {
            done = true;
            rt.endRow();
            rt.addValue( "TOTAL", "Total general:" );
            rt.addValue( "DEBE", debitTotal );
            rt.addValue( "HABER", creditTotal );
            rt.addValue( "SALDO", debitTotal.subtract( creditTotal ) );
            rt.addSubtotal( "DEBE", "SALDO" );
            debitTotal = null;
            }
         }
      // Null means nothing was printed on this call: neither entries nor the grand total.
      return done ? page : null;
      }
   }
