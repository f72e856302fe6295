/*
 * Prints one PoS ticket. buildPrintJob reads the ticket format chosen by the FORMATO parameter,
 * with its logo image and letterhead, converts its page size and margins to points and passes
 * everything to createDocument. The format's field names are taken from the result columns, so
 * they are the same whether or not a row matched.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Report printing a PoS ticket with the format read from FORTICKETS.
 */
public class TicketPrinting
extends ReportBase {

   ManagementParams printer;

   public TicketPrinting (AppContext context,
      ManagementParams printer) {
      this(context,printer,"Impresión de tickets");
   }

   /**
    * Takes a title so a subclass can print under its own name and supply its own createDocument.
    * Auto-show is turned off.
    */
   protected TicketPrinting (AppContext context,
      ManagementParams printer,String title) {

      super(context,title);
      setAutoShow(false);
      this.printer = printer;
      createDefaultForm();
   }

   @Override
   public BaseDocument2 buildPrintJob (
      final FieldMap param)
   throws ValidationException, EOFException,
          FileNotFoundException, InterruptedIOException,
          UnsupportedEncodingException, SocketException {
  
      // obtener formato de ticket especificado
      final FieldMap format = new FieldMap();
      runDbTask( () -> {

         // The inner joins with LOGOTIPOS and MEMBRETES mean that a format with no matching logo
         // or letterhead returns no row, exactly as an unknown code does.
         try (PreparedStatement query = getContext().getConnection()
            .prepareStatement (
               "SELECT TICKET,NOTA,CLIENTE,TELEFONO,OBSERV," +
               "ARTSERIE,PRECIO,DESCUENTO,VENDEDOR,MESA," +
               "TOTAL,ACUENTA," +
               "PENDIENTE,EFECTIVO,ENTREGADO,DEVUELTO," +
               "TARJETA,TITULAR,NUMAUTORIZ," +
               "IVAPOR,IVABIM,IVAIMP," +
               "XCAJA,XARTICULO,XARTSERIE,XPRECIO," +
               "XDESCUENTO,XVENDEDOR,XMESA,XIVAPOR," +
               "FFECHA,COMADECIMAL," +
               "PIE," + // pie del recibo
               "PAGANCHURA,PAGALTURA," +
               "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER," +
               "L.IMAGEN," +
               "M.MEMBRETN,M.MEMBRETR " +
               "FROM FORTICKETS,LOGOTIPOS L,MEMBRETES M "+
               "WHERE CODIGO=? AND LOGOTIPO=L.CODIGO "+
               "AND MEMBRETE=M.CODIGO"
            )) {
            query.setObject(1,param.get("FORMATO"));
            ResultSet res = query.executeQuery();
            // An unknown format leaves the fields without values.
            boolean found = res.next();
            ResultSetMetaData meta = res.getMetaData();
            int num = meta.getColumnCount();
            for (int i=1 ; i<=num ; i++) {
               format.addField(meta.getColumnName(i));
            }
            // Values are copied by column index, which matches the order in which the fields were
            // added just above.
            for (int i=1 ; i<=num && found ; i++) {
               format.setValue(i,res.getObject(i));
            }
         }
      });

      // When no row is found, PAGANCHURA stays unset. So an unknown format and a format without a
      // width both stop here, before any size is computed.
      if (format.isUnset("PAGANCHURA"))
         throw new ValidationException("No existe el formato de ticket, o no tiene ancho de página.");
      Dimension paperSize = new Dimension (
         Fonts.toPoints(format.getNumber("PAGANCHURA")),
         Fonts.toPoints(format.getNumber("PAGALTURA")) );
      // Insets take their values in top, left, bottom, right order, matching the four margin
      // fields as read.
      Insets margins = new Insets (
         Fonts.toPoints(format.getNumber("PAGMARSUP")),
         Fonts.toPoints(format.getNumber("PAGMARIZQ")),
         Fonts.toPoints(format.getNumber("PAGMARINF")),
         Fonts.toPoints(format.getNumber("PAGMARDER")) );

      return this.createDocument (
         param,paperSize,margins,format);
   }

   /**
    * Returns the actual ticket document for this report.
    */
   protected BaseDocument2 createDocument (FieldMap param,Dimension size,
         Insets margins,FieldMap format) {
      // Override point: a subclass returns its own document built from the same parameters, size,
      // margins and format.
      return new TicketReport(this,param,size,margins,format);
   }

}

// end of file

// package:    apl
// file:       TicketPrinting.java
