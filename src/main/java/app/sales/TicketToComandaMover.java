/*
 * Reopens a ticket as a table comanda. run reads the warehouse, zone, table and ticket id, and
 * takes the ticket's VENDEDOR as the waiter. It inserts a COMANDAS header with a zero total,
 * copies each TICKETSLIN line into the comanda through a ComandaRowLoader, and finally asks a
 * SaleDocumentService to delete the ticket. The ticket is deleted last because its lines must
 * still be readable while the comanda is built, and statements and helpers are created on first
 * use and reused until close.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Transforma un ticket en una comanda.
 */
public class TicketToComandaMover extends ConnectionBase
{
        private PreparedStatement ticketVendorQuery;
        private PreparedStatement ticketLinesQuery;
        private PreparedStatement comandaInsert;
        private ComandaRowLoader comandaRows;
        private SaleDocumentService salesService;

        @Override
        public void run (XArray args)
         throws SQLException
        {
                int pos;
                Integer warehouseId;
                Integer zoneId;
                Integer tableId;
                Integer ticketId;

                pos= 0;
                warehouseId= (Integer)(args.get(pos++));
                zoneId= (Integer)(args.get(pos++));
                tableId= (Integer)(args.get(pos++));
                ticketId= (Integer)(args.get(pos++));
                // Exactly four positional arguments, in this order.
                assert(pos == args.size());

                // Selecciono el vendedor en el ticket:
                {
                        Integer waiterId;

                        // Throws before anything is written if the ticket does not exist.
                        waiterId= loadTicketVendor(ticketId);
                        // Genero la comanda con este vendedor:
                        rebuildComanda(ticketId,warehouseId,zoneId,tableId,
                         waiterId);
                }
                // Y ahora borro el ticket:
                deleteTicketLines(ticketId);
        }

        /**
         * Obtiene el código del vendedor asignado al ticket indicado.
         */
        private Integer loadTicketVendor (Integer ticketId)
         throws SQLException
        {
                ResultSet result;
                Integer waiterId;

                if (ticketVendorQuery == null)
                {
                        ticketVendorQuery= prepareStatement2
                         ("SELECT EXCLUSIVE VENDEDOR FROM TICKETS WHERE CODIGO=?");
                }
                ticketVendorQuery.setObject(1,ticketId);
                result= ticketVendorQuery.executeQuery();
                if (result.next() == false)
                {
                        throw new SQLException("No se ha encontrado el ticket.");
                }
                waiterId= (Integer)(result.getObject("VENDEDOR"));
                return(waiterId);
        }

        /**
         * Copia el ticket indicado en la nueva comanda indicada.
         */
        private void rebuildComanda
         (Integer ticketId, Integer warehouseId, Integer zoneId,
         Integer tableId, Integer waiterId)
         throws SQLException
        {
                SQLRow row;
                ResultSet result;
                int pos;

                if (comandaInsert == null)
                {
                        comandaInsert= prepareInsert
                         ("COMANDAS","ALMACEN","ZONA","MESA","CAMARERO","TOTAL");
                }
                pos= 1;
                comandaInsert.setObject(pos++,warehouseId);
                comandaInsert.setObject(pos++,zoneId);
                comandaInsert.setObject(pos++,tableId);
                comandaInsert.setObject(pos++,waiterId);
                comandaInsert.setObject(pos++,Numbers.ZERO);
                // The header is inserted before any line with a zero total; the affected count is
                // not checked.
                comandaInsert.executeUpdate();
                // Preparo la fila de las líneas con las claves de la comanda:
                if (comandaRows == null)
                {
                        comandaRows= new ComandaRowLoader();
                        comandaRows.copyFrom(this);
                }
                // The key columns are set once on the shared current row; each loop pass
                // overwrites only the line columns, so every inserted line keeps this comanda's
                // warehouse, zone and table.
                comandaRows.initKeys();
                row= comandaRows.getCurrentRow();
                row.set("ALMACEN",warehouseId);
                row.set("ZONA",zoneId);
                row.set("MESA",tableId);
                // Creo cada línea con los datos del ticket:
                if (ticketLinesQuery == null)
                {
                        ticketLinesQuery= prepareStatement2
                         ("SELECT LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIOINI"
                         +" FROM TICKETSLIN ORDER BY TICKET,LINEA INDEX TICKET=?");
                }
                ticketLinesQuery.setObject(1,ticketId);
                result= ticketLinesQuery.executeQuery();
                while (result.next())
                {
                        // LINEA is copied as is, so comanda line numbers match the ticket's.
                        row.set("LINEA",result);
                        row.set("ARTICULO",result);
                        row.set("NOMBRE",result);
                        // intValueExact throws ArithmeticException on a fractional or out-of-int
                        // value: 2.000 becomes 2, while 2.5 aborts the move before the ticket is
                        // deleted.
                        row.set("UNIDADES",Integer.valueOf((result.getBigDecimal("UNIDADES")).intValueExact()));
                        // The comanda price is taken from the ticket line's PRECIOINI column.
                        row.set("PRECIO",result,"PRECIOINI");
                        comandaRows.insertLine();
                }
        }

        private void deleteTicketLines (Integer ticketId)
         throws SQLException
        {
                XArray data;
                XArray command;

                if (salesService == null)
                {
                        salesService= new SaleDocumentService();
                        salesService.copyFrom(this);
                }
                // Pido el borrado del ticket:
                data= new XArray();
                // The command is shaped as ["DELETE", [ticketId]], the same positional form used
                // for service calls.
                data.add(ticketId);
                command= new XArray();
                command.add("DELETE");
                command.add(data);
                salesService.run(command);
        }

        @Override
        public void close ( )
         throws SQLException
        {
                // Only the prepared statements are nulled; the helper objects are closed but stay
                // referenced.
                closeResource(ticketVendorQuery);
                ticketVendorQuery= null;
                closeResource(ticketLinesQuery);
                ticketLinesQuery= null;
                closeResource(comandaInsert);
                comandaInsert= null;
                closeResource(comandaRows);
                closeResource(salesService);
        }
}
