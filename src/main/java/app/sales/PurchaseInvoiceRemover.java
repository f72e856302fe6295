/*
 * Deletes a purchase invoice identified by supplier, date and number and reverses its bookkeeping.
 * run first reads the invoice's VAT-book key. postDeliveryTotals then sums the net value of every
 * delivery-note line linked to the invoice and applies it to the supplier's PDTFACT balance.
 * deleteInvoice removes the COMFACTURAS row and unlinks its delivery notes, and postTaxBook
 * removes the matching IVASOP record. The steps run in this order because each needs data that a
 * later step destroys, and statements and helpers are created on first use and kept in fields
 * until close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Elimina una factura de compra y deshace su efecto en las cuentas.
 */
public class PurchaseInvoiceRemover extends ConnectionBase
{
        private PreparedStatement deliveryNoteQuery;
        private PreparedStatement deliveryLineQuery;
        private PreparedStatement invoiceQuery;
        private PreparedStatement invoiceDelete;
        private PreparedStatement deliveryNoteUnlink;
        private BalanceUpdater accountPoster;
        private IvaRegister taxBookPoster;

        @Override
        public void run (XArray args)
         throws SQLException
        {
                Iterator iterator;
                Integer supplierId;
                XDate invoiceDate;
                String invoiceNumber;
                ResultSet result;
                Integer yearId;
                String seriesId;
                Integer invoiceId;

                iterator= args.iterator();
                supplierId= (Integer)(iterator.next());
                invoiceDate= (XDate)(iterator.next());
                invoiceNumber= (String)(iterator.next());
                // Exactly three arguments: supplier, invoice date and invoice number.
                assert(iterator.hasNext() == false);

                // Averiguo el valor de los campos del libro de IVA:
                if (invoiceQuery == null)
                {
                        invoiceQuery= prepareStatement2
                         ("SELECT EXCLUSIVE IVAANYO,IVASERIE,IVANUMERO"
                         +" FROM COMFACTURAS WHERE PROVEEDOR=?"
                         +" AND FECHA=? AND NUMERO=?");
                }
                invoiceQuery.setObject(1,supplierId);
                invoiceQuery.setObject(2,invoiceDate);
                invoiceQuery.setObject(3,invoiceNumber);
                result= invoiceQuery.executeQuery();
                result.next();
                // The VAT-book year, series and number are read now because the invoice row
                // holding them is gone once deleteInvoice runs.
                yearId= (Integer)(result.getObject("IVAANYO"));
                seriesId= result.getString("IVASERIE");
                invoiceId= (Integer)(result.getObject("IVANUMERO"));

                // Calculo el total de los albaranes y lo aplico en las cuentas:
                postDeliveryTotals(supplierId,invoiceDate,invoiceNumber);
                // Ahora borro la propia factura:
                deleteInvoice(supplierId,invoiceDate,invoiceNumber);
                // Y finalmente proceso su registro del libro de IVA:
                postTaxBook(yearId,seriesId,invoiceId);
        }

        /**
         * Recorre todos los albaranes incluídos en la factura a borrar, totaliza
         * todas sus líneas y aplica el total en la cuenta del proveedor.
         */
        private void postDeliveryTotals
         (Integer supplierId, XDate invoiceDate, String invoiceNumber)
         throws SQLException
        {
                BigDecimal units;
                BigDecimal price;
                ResultSet result;
                ResultSet result1;
                BigDecimal total;

                if (deliveryNoteQuery == null)
                {
                        deliveryNoteQuery= prepareStatement2
                         ("SELECT FECHA,NUMERO FROM COMALBARANES"
                         +" ORDER BY PROVEEDOR,FACFECHA,FACNUMERO"
                         +" INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
                }
                if (deliveryLineQuery == null)
                {
                        deliveryLineQuery= prepareStatement2
                         ("SELECT UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN"
                         +" ORDER BY PROVEEDOR,FECHA,NUMERO"
                         +" INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
                }
                // The supplier parameter is bound once because it is the same for every note; only
                // date and number are rebound inside the loop.
                deliveryLineQuery.setObject(1,supplierId);
                // Starts at zero, so an invoice with no linked delivery notes still posts a zero
                // amount.
                total= Numbers.ZERO;
                deliveryNoteQuery.setObject(1,supplierId);
                deliveryNoteQuery.setObject(2,invoiceDate);
                deliveryNoteQuery.setObject(3,invoiceNumber);
                result= deliveryNoteQuery.executeQuery();
                while (result.next())
                {
                        // Each note's own date and number select its lines; re-executing
                        // deliveryLineQuery closes the previous result1 while the outer cursor
                        // from the other statement stays open.
                        deliveryLineQuery.setObject(2,result.getObject("FECHA"));
                        deliveryLineQuery.setObject(3,result.getObject("NUMERO"));
                        result1= deliveryLineQuery.executeQuery();
                        while (result1.next())
                        {
                                units= result1.getBigDecimal("UNIDADES");
                                price= result1.getBigDecimal("PRECIO");
                                total=
                                 total.add
                                 (lineNet
                                 (units,price,
                                 result1.getBigDecimal("DESCUENTO")));
                        }
                }
                // Created lazily on the same connection through copyFrom.
                if (accountPoster == null)
                {
                        accountPoster= new BalanceUpdater();
                        accountPoster.copyFrom(this);
                }
                // Must run while the notes still carry FACFECHA and FACNUMERO; once deleteInvoice
                // clears them, the note query would find nothing to total.
                accountPoster.applyAmount
                 ("P",supplierId,"PDTFACT",total);
        }

        private void deleteInvoice
         (Integer supplierId, XDate invoiceDate, String invoiceNumber)
         throws SQLException
        {
                if (invoiceDelete == null)
                {
                        invoiceDelete= prepareStatement2
                         ("DELETE FROM COMFACTURAS"
                         +" WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
                }
                invoiceDelete.setObject(1,supplierId);
                invoiceDelete.setObject(2,invoiceDate);
                invoiceDelete.setObject(3,invoiceNumber);
                // If no invoice row matches supplier, date and number, an exception without a
                // message is thrown and no notes are unlinked.
                if (invoiceDelete.executeUpdate() == 0)
                {
                        throw new SQLException();
                }
                // Its delivery notes are pending to invoice again, as postDeliveryTotals told PDTFACT.
                if (deliveryNoteUnlink == null)
                {
                        deliveryNoteUnlink= prepareStatement2
                         ("UPDATE COMALBARANES SET FACFECHA=NULL,FACNUMERO=NULL"
                         +" WHERE PROVEEDOR=? AND FACFECHA=? AND FACNUMERO=?");
                }
                deliveryNoteUnlink.setObject(1,supplierId);
                deliveryNoteUnlink.setObject(2,invoiceDate);
                deliveryNoteUnlink.setObject(3,invoiceNumber);
                // The affected count is not checked, so an invoice with no delivery notes passes
                // here.
                deliveryNoteUnlink.executeUpdate();
        }

        /**
         * Procesa el registro indicado del libro de IVA soportado.
         */
        private void postTaxBook
         (Integer yearId, String seriesId, Integer invoiceId)
         throws SQLException
        {
                if (taxBookPoster == null)
                {
                        taxBookPoster= new IvaRegister();
                        taxBookPoster.copyFrom(this);
                }
                // The table is set on every call before remove, so the shared helper always acts
                // on IVASOP.
                taxBookPoster.setTable("IVASOP");
                taxBookPoster.remove(yearId,seriesId,invoiceId);
        }

        /**
         * Devuelve el total de una línea neto de su descuento en porcentaje,
         * redondeado a dos decimales.
         */
        private BigDecimal lineNet
         (BigDecimal units, BigDecimal price, BigDecimal discount)
        {
                // Computes units × price × (100 − discount) / 100 rounded half-up to two decimals,
                // e.g. 3 × 10.00 × 85 / 100 = 25.50, and 1 × 0.333 × 100 / 100 = 0.333 becomes
                // 0.33.
                return
                 (units.multiply(price).multiply(Numbers.HUNDRED.subtract(discount))
                 .divide(Numbers.HUNDRED,2,RoundingMode.HALF_UP));
        }

        @Override
        public void close ( )
         throws SQLException
        {
                // Statements are closed and nulled so a later run prepares them again.
                closeResource(deliveryNoteQuery);
                deliveryNoteQuery= null;
                closeResource(deliveryLineQuery);
                deliveryLineQuery= null;
                closeResource(invoiceQuery);
                invoiceQuery= null;
                closeResource(invoiceDelete);
                invoiceDelete= null;
                closeResource(deliveryNoteUnlink);
                deliveryNoteUnlink= null;
                closeResource(taxBookPoster);
                closeResource(accountPoster);
        }
}
