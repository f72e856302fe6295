/*
 * Closes a table's comanda by turning its lines into one sales ticket. run reads seven positional
 * arguments and looks up the till's default customer and fiscal flag. It then checks that the
 * comanda exists, sends each COMANLIN line to a SaleDocumentService as an INSERT command and
 * deletes the COMANDAS header. Finally it records the ticket in COMANPDTPAG as pending payment
 * and, when enabled, hands it to a TbaiTicketSender. The ticket id and running total are fields
 * shared by the helpers, so they only hold meaning inside one run, and nextRow exposes the
 * resulting ticket id once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Genera un nuevo ticket a partir de una comanda existente.
 */
public class ComandaTicketPoster extends TypedConnection
{
        /**
         * Each statement is prepared on first use and reused by later runs; close closes and nulls
         * it so the next use prepares it again.
         */
        private PreparedStatement ticketInfoQuery;
        private PreparedStatement comandaUpdate;
        private PreparedStatement comandaDelete;
        private PreparedStatement comandaLinesQuery;
        private PreparedStatement paymentInsert;
        private SaleDocumentService salesService;
        private TbaiTicketSender fiscalSender;
        /**
         * Null until the first line is inserted; insertComandaLines resets it, so it stays null
         * for an empty comanda, which makes that method throw.
         */
        private Integer ticketId;
        /**
         * Running ticket total: each line insert sends the current value and replaces it with the
         * TOTAL the service returns.
         */
        private BigDecimal ticketTotal;
        /**
         * Set only in setConnection, so it reflects the connection last assigned.
         */
        private boolean fiscalEnabled;
        /**
         * Makes nextRow one-shot: true only after a run that finished every step.
         */
        private boolean resultReady;
        private final SQLRow ticketRow;

        // Columnas de la fila de resultado:
        private static final SQLRowType ticketRowType;
        static {
                ticketRowType= new SQLRowType();
                ticketRowType.add("TICKET",Types.INTEGER);
        }

        {
                // One row per instance with the single TICKET column, overwritten on every
                // successful run.
                ticketRow= newRowOf(ticketRowType);
        }

        @Override
        public void setConnection (Connection connection)
        {
                super.setConnection(connection);
                // Evaluated once per connection assignment rather than on each run.
                fiscalEnabled= TbaiUtil2.isTbaiEnabled(connection);
        }

        @Override
        public void run (XArray args)
         throws SQLException
        {
                int pos= 0;
                Integer warehouseId= (Integer)(args.get(pos++));
                Integer seriesId= (Integer)(args.get(pos++));
                XDate date= XDate.get(args.get(pos++));
                Integer zoneId= (Integer)(args.get(pos++));
                Integer tableId= (Integer)(args.get(pos++));
                Integer waiterId= (Integer)(args.get(pos++));
                Integer customerId= (Integer)(args.get(pos++));
                // Exactly seven arguments in this order; customerId may be null.
                assert pos == args.size();
                // Cleared first so a run that throws leaves nextRow returning null instead of the
                // previous ticket.
                resultReady= false;
                // Averiguo alguna información sobre el ticket a añadir:
                ResultSet info= loadTicketInfo(warehouseId,seriesId);
                // A null customer falls back to the CLIENTE of the till row (CAJASPV) matched by
                // warehouse and series number.
                if (customerId == null)
                {
                        customerId= (Integer)(info.getObject("CLIENTE"));
                }
                //
                // Actualizo la comanda (falla si no existe):
                //
                updateComandaStatus(warehouseId,zoneId,tableId);
                //
                // Genero el ticket a partir de las líneas de la comanda:
                //
                insertComandaLines(warehouseId,seriesId,date,zoneId,tableId,
                 waiterId,customerId);
                //
                // Borro la cabecera de la comanda:
                //
                deleteComanda(warehouseId,zoneId,tableId);
                //
                // Registro el ticket como pendiente de pago:
                //
                insertPayment(warehouseId,zoneId,tableId);
                // Finalmente, veo si hay que hacer el TBAI:
                sendFiscal(info);
                // Every earlier step throws on failure, so this is reached only after the comanda
                // was checked, copied, deleted and queued for payment; insertPayment and
                // sendFiscal run last because both need the ticketId fixed by insertComandaLines.
                ticketRow.set("TICKET",ticketId);
                resultReady= true;
        }

        /**
         * Returns the cursor moved to its first row and left open; sendFiscal reads T.TBAI from it
         * at the end of run, which works because ticketInfoQuery is not executed again in between
         * (re-executing a JDBC statement closes its earlier ResultSet).
         */
        private ResultSet loadTicketInfo (Integer warehouseId, Integer seriesId)
         throws SQLException
        {
                ResultSet result;

                if (ticketInfoQuery == null)
                {
                        ticketInfoQuery= prepareStatement2
                         ("SELECT CLIENTE,T.TBAI FROM CAJASPV,IVASREP T"
                         +" WHERE ALMACEN=? AND NUMERO=? AND IVASTIC=T.CODIGO");
                }
                ticketInfoQuery.setObject(1,warehouseId);
                ticketInfoQuery.setObject(2,seriesId);
                result= ticketInfoQuery.executeQuery();
                result.next();
                return result;
        }

        private void updateComandaStatus
         (Integer warehouseId, Integer zoneId, Integer tableId)
         throws SQLException
        {
                int pos;

                if (comandaUpdate == null)
                {
                        comandaUpdate= prepareStatement2
                         ("UPDATE COMANDAS WHERE ALMACEN=? AND ZONA=? AND MESA=?");
               }
                pos= 1;
                comandaUpdate.setObject(pos++,warehouseId);
                comandaUpdate.setObject(pos++,zoneId);
                comandaUpdate.setObject(pos++,tableId);
                // Zero affected rows means there is no comanda for that warehouse, zone and table;
                // the exception fires before any ticket line is inserted.
                if (comandaUpdate.executeUpdate() == 0)
                {
                        throw new SQLException("No se ha encontrado la comanda.");
                }
        }

        private void deleteComanda
         (Integer warehouseId, Integer zoneId, Integer tableId)
         throws SQLException
        {
                int pos;

                if (comandaDelete == null)
                {
                        comandaDelete= prepareStatement2
                         ("DELETE FROM COMANDAS WHERE ALMACEN=? AND ZONA=? AND MESA=?");
                }
                pos= 1;
                comandaDelete.setObject(pos++,warehouseId);
                comandaDelete.setObject(pos++,zoneId);
                comandaDelete.setObject(pos++,tableId);
                // Deletes the header already verified by updateComandaStatus; if no row is removed
                // it throws an exception without a message.
                if (comandaDelete.executeUpdate() == 0)
                {
                        throw new SQLException();
                }
        }

        private void insertComandaLines
         (Integer warehouseId, Integer seriesId, XDate date, Integer zoneId,
         Integer tableId, Integer waiterId, Integer customerId)
         throws SQLException
        {
                ResultSet result;
                int pos;

                // Reset so an id or total from an earlier run never carries into the new ticket.
                ticketId= null; // (Ninguno de momento.)
                ticketTotal= Numbers.ZERO;
                if (comandaLinesQuery == null)
                {
                        comandaLinesQuery= prepareStatement2
                         ("SELECT ARTICULO,NOMBRE,UNIDADES,PRECIO"
                         +" FROM COMANLIN ORDER BY ALMACEN,ZONA,MESA"
                         +" INDEX ALMACEN=?,ZONA=?,MESA=?");
                }
                pos= 1;
                comandaLinesQuery.setObject(pos++,warehouseId);
                comandaLinesQuery.setObject(pos++,zoneId);
                comandaLinesQuery.setObject(pos++,tableId);
                result= comandaLinesQuery.executeQuery();
                // Lines are read in warehouse, zone and table index order, and each one is posted
                // as it is read.
                while (result.next())
                {
                        insertTicketLine
                         (warehouseId,seriesId,date,waiterId,customerId,result);
                }
                // An empty comanda leaves ticketId null and throws here, before deleteComanda, so
                // the header is not removed.
                if (ticketId == null)
                {
                        throw new SQLException
                         ("No se puede finalizar la comanda porque está vacía.");
                }
        }

        private void insertTicketLine
         (Integer warehouseId, Integer seriesId, XDate date, Integer waiterId,
         Integer customerId, ResultSet line)
         throws SQLException
        {
                XArray cmdLine;
                XArray command;
                SQLRow row;
                Integer ticketId2;

                // Created lazily; copyFrom makes it work on this object's connection.
                if (salesService == null)
                {
                        salesService= new SaleDocumentService();
                        salesService.copyFrom(this);
                }
                // Configuro la línea:
                cmdLine= new XArray();
                // The first line carries a null ticket id; later lines carry the id the service
                // returned for the first one.
                cmdLine.add(ticketId);
                cmdLine.add(warehouseId);
                cmdLine.add(seriesId);
                cmdLine.add("T");
                cmdLine.add(date);
                cmdLine.add(waiterId);
                cmdLine.add(customerId);
                // Sends the total so far, e.g. 4.50 after a first line whose returned TOTAL was
                // 4.50; the reply to this insert replaces it.
                cmdLine.add(ticketTotal);
                cmdLine.add(Boolean.FALSE);
                cmdLine.add(null);
                // UNIDADES is read as an int and widened, e.g. 3 becomes BigDecimal 3.
                cmdLine.add(BigDecimal.valueOf(line.getInt("UNIDADES")));
                cmdLine.add(line.getString("ARTICULO"));
                cmdLine.add(line.getString("NOMBRE"));
                cmdLine.add(null);
                cmdLine.add(Integer.valueOf(0));
                cmdLine.add(line.getBigDecimal("PRECIO"));
                cmdLine.add(Numbers.ZERO);
                cmdLine.add(Boolean.FALSE);
                command= new XArray();
                command.add("INSERT");
                command.add(cmdLine);
                salesService.run(command);
                // Each INSERT yields one row holding the ticket's TICKET and updated TOTAL.
                row= salesService.nextRow();
                ticketId2= row.getInteger("TICKET");
                ticketTotal= row.getBigDecimal("TOTAL");
                if (ticketId == null)
                {
                        // El resto de líneas irán al mismo ticket:
                        ticketId= ticketId2;
                }
                else
                {
                        // Checked only when assertions are enabled; every line must land on the
                        // ticket created by the first.
                        assert(ticketId.equals(ticketId2));
                }
        }

        private void insertPayment
         (Integer warehouseId, Integer zoneId, Integer tableId)
         throws SQLException
        {
                int pos;

                if (paymentInsert == null)
                {
                        paymentInsert= prepareInsert
                         ("COMANPDTPAG","ALMACEN","ZONA","MESA","TICKET");
                }
                pos= 1;
                paymentInsert.setObject(pos++,warehouseId);
                paymentInsert.setObject(pos++,zoneId);
                paymentInsert.setObject(pos++,tableId);
                paymentInsert.setObject(pos++,ticketId);
                // Links the warehouse, zone and table to the new ticket; the affected count is not
                // checked.
                paymentInsert.executeUpdate();
        }

        private void sendFiscal (ResultSet info)
         throws SQLException
        {
                // Both the connection-level flag and the TBAI column of the till's tax code must
                // be true before the ticket is sent.
                if (fiscalEnabled)
                {
                        if (info.getBoolean("T.TBAI"))
                        {
                                if (fiscalSender == null)
                                {
                                        fiscalSender= new TbaiTicketSender();
                                        fiscalSender.copyFrom(this);
                                }
                                fiscalSender.selectRecord(ticketId);
                        }
                }
        }

        @Override
        public SQLRow nextRow ( )
        {
                boolean ready;

                // First call after a successful run returns ticketRow; any further call returns
                // null until the next run succeeds.
                ready= resultReady;
                resultReady= false;
                return(ready ? ticketRow : null);
        }

        @Override
        public void close ( )
         throws SQLException
        {
                // Each resource is nulled after closing so a later run re-creates it lazily.
                closeResource(ticketInfoQuery);
                ticketInfoQuery= null;
                closeResource(comandaUpdate);
                comandaUpdate= null;
                closeResource(comandaDelete);
                comandaDelete= null;
                closeResource(comandaLinesQuery);
                comandaLinesQuery= null;
                closeResource(paymentInsert);
                paymentInsert= null;
                closeResource(salesService);
                salesService= null;
                closeResource(fiscalSender);
                fiscalSender= null;
        }
}
