/*
 * Dialog for printing check and promissory-note letters. Construction sets up the base report and
 * then attaches the settings form. Printing copies the chosen parameters into the query and
 * refreshes it, and the report it creates is a CheckLetterReport.
 */
package app.sales;

import lombok.SneakyThrows;

public class CheckLetterPrintDialog extends ReportBase
   {
   Session session;
   static final FontStyle font = FontStyle.TITLE;

   public CheckLetterPrintDialog( AppContext ctx, Session session )
      {
      super( ctx, "Impresión de cartas de cheques y pagarés" );
      this.session = session;
      initialize();
      new CheckLetterSettings( this );
      }

   @SneakyThrows
   public @Override void doPrint( FieldMap params )
      {
      Consulta c = consulta();
      c.getParams().copyFrom( params );
      c.refresh();
      }

   public @Override BaseDocument2 createReport( FieldMap params )
      {
      return new CheckLetterReport( this, params );
      }
   }
