/*
 * Prints the result of procedure INF_TPVROLLO onto roll pages. The query runs once in the
 * constructor and is read forward only. addNextRows sorts the current result row into a day
 * summary, ticket header, ticket total or detail line and queues SQLRows for it, with null entries
 * meaning separator lines. pageAt copies the document's template table and empties the queue into
 * it until the page is full. Queued rows that did not fit carry over to the next call, and the
 * page number is ignored.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Page builder helper class for TicketRollDocument.
 */
class TicketRollPage
extends PageSource {

   final TicketRollDocument document;

   private Integer registerId;
   private SQLQuery query;
   private SQLRowType rowType = new SQLRowType();
   /**
    * Queue of rows waiting for space on a page; it persists across pageAt calls.
    */
   private LinkedList rows = new LinkedList();

   TicketRollPage (TicketRollDocument document,
      Rectangle rect,Connection conn,FieldMap param) {
      super(rect);
      this.document = document;
      // CAJA must hold an Integer for this cast to succeed.
      registerId = (Integer)param.get("CAJA");

      query = new SQLQuery(conn,
         "CALL INF_TPVROLLO (?,?,?,?,?)"
      );
      
      // Argument order passed to the procedure: warehouse, register, start date, end date and
      // start point.
      int i = 1;
      query.set(i++,param.get("ALMACEN"));
      query.set(i++,registerId);
      query.set(i++,param.get("FECHAINI"));
      query.set(i++,param.get("FECHAFIN"));
      query.set(i++,param.get("INICIO"));      

      query.run();
      
      initRowType();
   }

   private void initRowType() {

      // These names mirror the template table's column names, so pageAt can copy the values by
      // index.
      rowType.add("NEGRITA");
      rowType.add("TEXTO");
      rowType.add("TICKET");
      rowType.add("TOTAL");
      rowType.add("UNIDADES");
      rowType.add("CONCEPTO");
      rowType.add("IMPORTE");
      rowType.add("IVAPOR");
      rowType.add("IVABIM");
      rowType.add("IVAIMP");
   }

   private void addVatRows() {
      // Steps off the day or total row that called this method.
      query.next(); // primera línea con info IVA
      boolean xiva = document.data.getBoolean("XIVAPOR");
      SQLRow row = new SQLRow(rowType);
      // The first VAT row prints the format's own IVAPOR, IVABIM and IVAIMP texts above the
      // formatted values.
      if ( xiva ) {
         row.set("IVAPOR", document.data.getString("IVAPOR"));
         row.set("IVABIM", document.data.getString("IVABIM"));
         row.set("IVAIMP", document.data.getString("IVAIMP"));
         rows.add(row);
      }
      // When XIVAPOR is off, the VAT lines are still read past so the next branch starts on a
      // fresh row.
      while ( query.hasNext() &&
              query.get("IVAPOR") != null ) {
         if ( xiva ) {
            row = new SQLRow(rowType);
            row.set("IVAPOR", document.qtyFormatter.format(query.get("IVAPOR")));
            row.set("IVABIM", document.priceFormatter.format(query.get("IVABIM")));
            row.set("IVAIMP", document.priceFormatter.format(query.get("IVAIMP")));
            	rows.add(row);
         }
         query.next();
      }
   }

   /**
    * Day summary: a separator, a bold line with the date and the day total, the VAT lines, another
    * separator, then a blank row only if more results follow.
    */
   private void addDayRows() {
      rows.add(null);
      SQLRow row = new SQLRow(rowType);
      rows.add(row);
      row.set("NEGRITA",
         document.dateFormatter.format(query.get("FECHA")) +
         "    " + document.data.get("TOTAL") + ":  " +
         document.sumFormatter.format(query.get("TOTAL")));
      addVatRows();
      rows.add(null);
      if ( query.hasNext() ) {
         rows.add( new SQLRow(rowType) ); // Salto
      }
   }
   
   private void addTotalRows() {    	
      // One TOTAL-column row labelled with the format's TOTAL text, then the VAT lines; addVatRows
      // consumes the total row itself.
      SQLRow row = new SQLRow(rowType);
      rows.add(row);
      row.set("TOTAL", document.data.get("TOTAL") + ":  " +
	         document.sumFormatter.format(query.get("TOTAL")));
      addVatRows();
   }
   
   /**
    * Looks up text by format field name and splits it into lines that fit column colId. A null
    * field adds nothing.
    */
   private void addMultiLines (
         ReportTable table,String text,
         String colId) {
      text = document.data.getString(text);
      if ( text != null ) {
         Iterator iter = table.splitLines(
            colId,text).iterator();
         SQLRow row;
         while ( iter.hasNext() ) {
            row = new SQLRow(rowType);
            row.set(colId,(String)iter.next());
            rows.add(row);
         }
      }
   }

   /**
    * Two centred lines: the ticket label with register and number, then the date and time. Ends by
    * consuming the header row.
    */
   private void addHeaderRows() {

      SQLRow row;
      row = new SQLRow(rowType);
      rows.add(row);
      row.set("TEXTO", document.data.get("TICKET") + "  "
         + registerId + " . " + query.get("NUMERO"));

      row = new SQLRow(rowType);
      rows.add(row);
      row.set("TEXTO",
         document.dateFormatter.format(query.get("FECHA")) +
         "    " + document.separator.format(query.get("HORA"))
      );

      query.next();
   }

   /**
    * Each branch consumes at least one query row and queues at least one row. That keeps pageAt's
    * removeFirst off an empty queue and keeps its loop moving.
    */
   private void addNextRows (ReportTable table) {

      SQLRow row;
      
      // Order matters. A row without NUMERO is a day summary even if it has a date. With NUMERO
      // present, a date marks a ticket header, a TOTAL marks the ticket's end, and anything else
      // is a detail line.
      if ( query.get("NUMERO") == null ) {

         addDayRows();

      } else if ( query.get("FECHA") != null ) {

         addMultiLines(table,"M.MEMBRETN","NEGRITA");
         addMultiLines(table,"M.MEMBRETR","TEXTO");
         addHeaderRows();

      } else if ( query.get("TOTAL") != null ) {
         
    	  addTotalRows();
    	  addMultiLines(table,"PIE","TEXTO");
    	  rows.add( new SQLRow(rowType) ); // Salto
    	 
      } else {
    	  row = new SQLRow(rowType);
    	  // Copies the query's current row into the new row.
    	  row.set(query);
    	  rows.add(row);
    	  query.next();
    	  
      }
   }

   @Override
   public PageBox pageAt (int page) {

      PageBox box = this.toPageBox();

      // convertirmos la tabla base en una plantilla
      ReportTable table = new ReportTable(document.table);
      // Free rows before filling; compared at the end to tell whether anything was written.
      int y1 = table.remainingRows();

      // añadimos la tabla (en blanco)
      box.add(table);

      // imprimir caracteres a la tabla hasta rellenarla
      while ( table.remainingRows() > 0 && 
              ( !rows.isEmpty() || query.hasNext() )
            ) {
         if ( rows.isEmpty() ) {
            addNextRows(table);
         }

         SQLRow row = (SQLRow)rows.removeFirst();
         // A null entry draws a separator across TEXTO instead of filling a row.
         if ( row == null ) {
            table.addSeparator("TEXTO","TEXTO");
            continue;
         }
         for ( int i=1 ; i<=rowType.getColumnCount() ; i++ ) {
            table.setValue(rowType.getName(i),row.get(i));
         }
         table.nextRow();
      }

      // Returns null when nothing was added, for example with the queue empty and the query
      // exhausted, which ends the pages.
      return ( y1 == table.remainingRows() ) ? null : box;
   }

}

// end of file

// package:    apl
// file:       TicketRollPage.java
