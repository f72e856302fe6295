/*
 * Loads a ticket's data and the chosen invoice format's values, including its image and text
 * columns, in one query, copies the row into a FieldMap and wraps it in an InvoicePrintJob. Column
 * names are declared even when no row matches, and a missing ticket is then reported as a
 * validation error. The query runs inside execute, so JDBC's checked exceptions are passed out
 * through sneakyThrow.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class TicketInvoicePrinter extends ReportBase {
   final ManagementParams context;
   final boolean printsVat;
   /**
    * Computed once in the static block from the default font height.
    */
   private static final int ticketWidth;

   public TicketInvoicePrinter(AppContext appContext, ManagementParams session) {
      super(appContext, "Impresión de ticket factura");
      this.context = session;
      this.printsVat = session.getSalesParams().isTbai();
      this.initialize();
   }

   @Override
   public BaseDocument2 createJob(FieldMap filterParameters) throws ValidationException, EOFException,
         FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
      FieldMap values = new FieldMap();
      execute(() -> {
         try {
            try (PreparedStatement statement = this.getAppContext().getConnection()
                  .prepareStatement("SELECT CODIGO,ANYO,NUMERO,FECHA,P.IVASFAC,H.IVAPOR1,H.IVAPOR2,"
                        + "H.IVAPOR3,H.IVAPOR4,CLIENTE,C.NCOPIASF,C.PROVEEDOR,CX.NOMBREF,CX.NOMBREC,"
                        + "CX.DOMICILIO,CX.DOMICILIO2,CX.CPOSTAL,CX.POBLACION,CX.PROVINCIA,CX.PAIS," + "CX.DNICIF,"
                        + "CM.SIMBOLO," + "S.TBAI,B.CODIGO,B.TBAI," + "F.SUMAYSIGUE,F.SUMA,F.XTITULO,"
                        + "F.TITULO,F.FACTURA,F.FECHA,F.XPROVEEDOR,F.PROVEEDOR,F.XDNICIF,"
                        + "F.DNICIF,F.PAGINA,F.XARTICULO,F.ARTICULO," + "F.CONCEPTO,"
                        + "F.XCAJAS,F.CAJAS,F.XUNIDADES,F.UNIDADES,F.XTOTUNIDADES,"
                        + "F.XMEDIDA,F.MEDIDA,F.XPRECIO,F.PRECIO,F.IMPORTE,F.XIVAPOR,"
                        + "F.BASE,F.IVAPOR,F.IVAIMP,F.RECPOR,F.RECIMP,F.TOTALF," + "F.PAUTADO,F.COPIA,F.LENGUAJE,"
                        + "F.FFECHA,F.COMADECIMAL,F.FONTOBSERV,F.OBSERV," + "F.PIE1,F.PIE2,"
                        + "F.PAGMARSUP,F.PAGMARIZQ,F.PAGMARINF,F.PAGMARDER," + "F.COLORORG,F.COLORCOP,"
                        + "IF.IMAGEN,L.IMAGEN,M.MEMBRETN,M.MEMBRETR" + " FROM TICKETS,CAJASPV P,CAJASPVH H,IVASREP S,"
                        + "CLIENTES C,CONTACTOS CX,MONEDAS CM,TBAITPV B,FORVENFAC F,LOGOTIPOS IF,"
                        + " LOGOTIPOS L,MEMBRETES M "
                        + "WHERE CODIGO=? AND ALMACEN=P.ALMACEN AND CAJA=P.NUMERO AND ALMACEN=H.ALMACEN AND "
                        + "CAJA=H.NUMERO AND FECHA=H.FECHA AND P.IVASFAC=S.CODIGO AND CLIENTE=C.CODIGO "
                        + "AND " + "'C'=CX.TIPO AND CLIENTE=CX.CODIGO AND 1=CM.CODIGO AND " + "CODIGO*=B.CODIGO AND "
                        + "?=F.CODIGO AND F.IMAGENFONDO=IF.CODIGO AND F.LOGOTIPO=L.CODIGO AND F.MEMBRETE=M"
                        + ".CODIGO");) {
               // The first placeholder takes the ticket code from CODIGO; the second, in the
               // F.CODIGO condition, takes the format code from FORMATO.
               statement.setObject(1, filterParameters.get("CODIGO"));
               statement.setObject(2, filterParameters.get("FORMATO"));
               ResultSet data = statement.executeQuery();
               boolean found = data.next();
               ResultSetMetaData metaData = data.getMetaData();
               int columnCount = metaData.getColumnCount();
               // Declaring every column before any put gives the map all keys even when found is
               // false, with their values left unset.
               for (int index = 1; index <= columnCount; index++)
                  values.declare(metaData.getColumnName(index));
               // Only the first row is read; any further rows are ignored.
               if (found)
                  for (int index = 1; index <= columnCount; index++)
                     values.put(metaData.getColumnName(index), data.getObject(index));
            }
         } catch (Throwable thrown) {
            // sneakyThrow never returns; its result type only lets the call follow throw so the
            // block ends there for the compiler.
            throw sneakyThrow(thrown);
         }
      });
      // No row: the ticket, its customer or the invoice format does not exist.
      if (values.isNull("CODIGO"))
         throw new ValidationException("No se encuentran los datos del ticket para su formato de factura.");
      return new InvoicePrintJob(this, values);
   }

   static int getTicketWidth() {
      return ticketWidth;
   }

   // Rethrows checked exceptions unchanged from inside the callback.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the same exception object is thrown; T is inferred
      // as RuntimeException at the call site, which lets a checked exception leave a lambda that
      // cannot declare it.
      throw (T) thrown;
   }

   static {
      // Example: a default font height of 12 gives 106 + 24 = 130.
      ticketWidth = 106 + 2 * FontStyle.DEFAULT.getHeight();
   }
}
