/*
 * Holds the shared state for printing a ticket roll. This is the format row read by
 * RollTicketListing, the date, separator and number formatters built from it, and a template table
 * with one line for each kind of row TicketRollPage writes. Every page copies this table, so the
 * layout is fixed once in the constructor. Its column names must match the names TicketRollPage
 * fills.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Customized document for RollTicketListing.
 */
class TicketRollDocument
extends BaseDocument2 {

   final RollTicketListing report;

   /**
    * The format row, with field names taken from the query result, including M.MEMBRETN and
    * M.MEMBRETR. TicketRollPage reads it directly.
    */
   FieldMap data;
   ReportTable table;
   DateFormatter dateFormatter;
   LineSpacer separator;
   AmountFormatter qtyFormatter, priceFormatter, sumFormatter;

   TicketRollDocument (RollTicketListing report,
      FieldMap param,Dimension paperSize,
      Insets margins,FieldMap format) {
      super(report,param,paperSize,margins);
      this.report = report;
      this.data = format;

      // FFECHA supplies the date pattern, which is applied with the "es" locale.
      dateFormatter = new DateFormatter(
         format.getString("FFECHA"),"es");
      separator = new LineSpacer();

      // Four integer and two decimal digits, with zero decimals allowed. TicketRollPage formats
      // VAT percentages with it.
      qtyFormatter = this.createNumberFormat(4,2);
      qtyFormatter.setMinDecimals(0);
      priceFormatter = createNumberFormat(7,2);
      sumFormatter = createNumberFormat(7,2);
      buildTicketLayout();
   }

   private void buildTicketLayout() {

      // Six layout lines in order: bold centred text, plain centred text, ticket, total, the
      // detail line of units, concept and amount, and the VAT line.
      table = new ReportTable(
         getPageSize(),FontStyle.DEFAULT);

      // línea en negrita
      table.addColumn("NEGRITA",
         FontStyle.BOLD,-1,Alignment.CENTER);
      table.newLine();

      // línea de texto
      table.addColumn("TEXTO",-1,Alignment.CENTER);
      table.newLine();

      // -- * -- línea de datos --
      table.addColumn("TICKET");
      table.newLine();
      table.addColumn("TOTAL",-1,
         Alignment.RIGHT);
      table.newLine();

      AmountFormatter qtyFormatter =
         this.createCommaFormat();

      table.addColumn("UNIDADES",
         FontStyle.TABLE_BODY,qtyFormatter);
      table.addColumnGap();
      table.addColumn("CONCEPTO",FontStyle.TABLE_BODY);
      table.addColumnGap();
      table.addColumn("IMPORTE",
         createNumberFormat(7,2));
      table.newLine();

      // tipos de IVA
      String dataVatProc = data.getString("IVAPOR");
      String dataVatBase = data.getString("IVABIM");
      String dataVatPrice = data.getString("IVAIMP");
      // A format value shorter than its sample text is replaced by the sample. Each VAT column is
      // therefore sized for at least a 7-character percentage or a 9-character amount.
      if ( dataVatProc.length() < 7 ) {
         dataVatProc = "12,34 %";  // máximo, para anchura
      }
      if ( dataVatBase.length() < 9 ) {
         dataVatBase = "12.345,67";
      }
      if ( dataVatPrice.length() < 9 ) {
         dataVatPrice = "12.345,67";
      }

      table.addFiller(-1);
      table.addColumn("IVAPOR",FontStyle.TABLE_BODY,
         new TextFormat(dataVatProc),Alignment.RIGHT);
      table.addColumnGap();
      table.addColumn("IVABIM",FontStyle.TABLE_BODY,
         new TextFormat(dataVatBase),Alignment.RIGHT);
      table.addColumnGap();
      table.addColumn("IVAIMP",FontStyle.TABLE_BODY,
         new TextFormat(dataVatPrice),Alignment.RIGHT);
      table.addFiller(-1);
      table.newLine();

   }

   /**
    * Unit quantities use a scaled field with 3 integer digits built from the printer parameters.
    * It requires no decimals and follows the COMADECIMAL flag.
    */
   private AmountFormatter createCommaFormat() {
      AmountFormatter nf =
         ScaledNumberField.newScaledField(
            3,report.printer);
      nf.setDecimalComma(data.getBoolean("COMADECIMAL"));
      nf.setMinDecimals(0);
      nf.setDecimalComma(data.getBoolean("COMADECIMAL"));
      return nf;
   }

   /**
    * Every number format built here follows COMADECIMAL from the format row.
    */
   private AmountFormatter createNumberFormat (int intgr,int deci) {
      AmountFormatter nf = new AmountFormatter(intgr,deci);
      nf.setDecimalComma(data.getBoolean("COMADECIMAL"));
      return nf;
   }

   @Override
   public PageSource createPage (Rectangle rect,
      Connection conn,FieldMap param) {
      // Each page source runs the roll procedure on the connection it is given.
      return new TicketRollPage(this,rect,conn,param);
   }

}

// end of file

// package:    apl
// file:       TicketRollDocument.java
