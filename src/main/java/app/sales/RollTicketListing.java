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

/**
 * Report listing the ticket roll of a PoS register
 * (uses procedure INF_TPVROLLO).
 */
public class RollTicketListing
extends ReportBase {

   /**
    * Session passed on to the ticket document to build its scaled unit formatter.
    */
   ManagementParams printer;

   public RollTicketListing (AppContext context,
      ManagementParams printer) {
      super(context,"Listado de Rollo de Tickets");
      setDefaultDestination("Impresora");
      this.printer = printer;
      // The form registers itself with this report; the created object is not kept here.
      new RollReportForm(this);
   }

   // no necesario:
   @Override
   public PageSource createPage(Rectangle r,
      Connection conn,FieldMap param) {
      // Pages come from TicketRollDocument, so this base hook is never used for this report.
      return null;
   }

   @Override
   public BaseDocument2 buildPrintJob (
      final FieldMap param)
   throws ValidationException, EOFException,
          FileNotFoundException, InterruptedIOException,
          UnsupportedEncodingException, SocketException {
  
      final FieldMap format = new FieldMap();
      // Loads the ticket format row and its letterhead; FORMATO must match an existing FORTICKETS
      // code.
      runDbTask( () -> {
         try (PreparedStatement query = getContext().getConnection()
            .prepareStatement (
               "SELECT TICKET,TOTAL,IVAPOR,XIVAPOR,IVABIM,IVAIMP," +
               "XCAJA,FFECHA,COMADECIMAL,PIE," +
               "M.MEMBRETN,M.MEMBRETR,IMPRESORA," +
               "PAGANCHURA,PAGALTURA," +
               "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER "+
               "FROM FORTICKETS,MEMBRETES M "+
               "WHERE CODIGO=? AND MEMBRETE*=M.CODIGO"
            )) {
            query.setObject(1,param.get("FORMATO"));
            ResultSet res = query.executeQuery();
            // An unknown format leaves the fields without values.
            boolean found = res.next();
            ResultSetMetaData meta = res.getMetaData();
            int num = meta.getColumnCount();
            for (int i=1 ; i<=num ; i++) {
               // Field names come from the result metadata, so the joined letterhead columns
               // appear as M.MEMBRETN and M.MEMBRETR, as TicketRollPage reads them.
               format.addField(meta.getColumnName(i));
            }
            if (found) {
               for (int i=1 ; i<=num ; i++) {
                  format.setValue(i,res.getObject(i));
               }
            }
         }
      });

      // A register without a roll format, or with one since deleted, has no page to print on.
      if (format.isUnset("PAGANCHURA"))
         throw new ValidationException("La caja no tiene formato de rollo de tickets, o el formato no tiene ancho de página.");
      // The format's printer takes over from the default "Impresora" destination.
      setPrinterName(format.getString("IMPRESORA"));
      Dimension paperSize = new Dimension (
         Fonts.toPoints(format.getNumber("PAGANCHURA")),
         Fonts.toPoints(format.getNumber("PAGALTURA")) );
      Insets margins = new Insets (
         Fonts.toPoints(format.getNumber("PAGMARSUP")),
         Fonts.toPoints(format.getNumber("PAGMARIZQ")),
         Fonts.toPoints(format.getNumber("PAGMARINF")),
         Fonts.toPoints(format.getNumber("PAGMARDER")) );

      return new TicketRollDocument(this,param,
        paperSize,margins,format);
   }
}

// end of file

// package:    apl
// file:       RollTicketListing.java
