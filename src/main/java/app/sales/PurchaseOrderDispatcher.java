package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Genera un nuevo pedido a partir de un pedido ya existente.
 * Se copiarán todas las líneas del pedido que queden por servir.
 */
public class PurchaseOrderDispatcher extends TypedConnection
{
        private PreparedStatement supplierQuery;
        private PreparedStatement pendingLinesQuery;
        private PreparedStatement orderDelete;
        private PreparedStatement orderRenumber;
        private NumberSequencer yearResolver;
        private ArticleRowLoader lineLoader;
        private ArticlePricing exchangeRates;
        private PurchaseOrderHeader orderHeader;
        private PurchaseOrderLine orderLine;
        private boolean resultReady;
        private final SQLRow resultRow;

        // Columnas que nos interesan del nuevo pedido:
        private static final SQLRowType resultRowType;
        static {
                resultRowType= new SQLRowType();
                resultRowType.add("ANYO",Types.INTEGER);
                resultRowType.add("SERIE",Types.CHAR);
                resultRowType.add("NUMERO",Types.INTEGER);
        }

        {
                resultRow= newRowOf(resultRowType);
        }

        /**
         * Arguments: year, series, order, new supplier and new order date. The new order is saved
         * before the original is deleted, so its number may later be swapped.
         */
        @Override
        public void run (XArray args)
         throws SQLException
        {
                Iterator iterator;
                Integer yearId;
                String seriesId;
                Integer orderId;
                Integer supplierId;
                XDate newOrderDate;
                boolean copyPrices;

                iterator= args.iterator();
                yearId= (Integer)(iterator.next());
                seriesId= (String)(iterator.next());
                orderId= (Integer)(iterator.next());
                supplierId= (Integer)(iterator.next());
                newOrderDate= XDate.get(iterator.next());
                assert(iterator.hasNext() == false);

                prepareTables();
                //
                // Primero cargo la cabecera del pedido ya existente:
                //
                // (Además averiguo si el proveedor ya es el mismo.)
                copyPrices= fillOrderHeader(yearId,seriesId,orderId,supplierId,newOrderDate);
                //
                // Cargo las líneas del pedido indicado que estén pendientes de
                // servir y las inserto para el nuevo nº de pedido:
                //
                copyPendingLines(yearId,seriesId,orderId,copyPrices);
                //
                // Borro luego el propio pedido original:
                //
                deleteOrder(yearId,seriesId,orderId);
                // The key columns are copied from the header after deleteOrder, which may have
                // replaced them with the original number.
                resultRow.set("ANYO",orderHeader.getCurrentRow());
                resultRow.set("SERIE",orderHeader.getCurrentRow());
                resultRow.set("NUMERO",orderHeader.getCurrentRow());
                resultReady= true;
        }

        /**
         * Prepara el acceso a las tablas de pedidos.
         */
        private void prepareTables ( )
         throws SQLException
        {
                if (orderHeader == null)
                {
                        orderHeader= new PurchaseOrderHeader();
                        orderHeader.copyFrom(this);
                }
                if (orderLine == null)
                {
                        orderLine= new PurchaseOrderLine();
                        orderLine.copyFrom(this);
                }
                orderHeader.reloadLines("COMPEDIDOS");
                orderLine.fetchLines("COMPEDLIN");
        }

        /**
         * Inicia la nueva cabecera con los datos del pedido indicado.
         * @return Si el nuevo proveedor es el mismo o diferente.
         */
        private boolean fillOrderHeader
         (Integer yearId, String seriesId, Integer orderId, Integer supplierId,
         XDate newOrderDate)
         throws SQLException
        {
                boolean same;
                ResultSet result;
                SQLRow row;

                orderHeader.seek(yearId,seriesId,orderId);
                // Averiguo si la nueva fecha coincide con la del pedido:
                row= orderHeader.getCurrentRow();
                // The exchange rate is looked up again only when the date or the supplier changes;
                // otherwise the original one is kept.
                same= newOrderDate.equals(row.get("FPEDIDO"));
                // Cambio el año y la serie, y dejo el número por asignar:
                row.set("ANYO",yearOf(newOrderDate));
                row.set("SERIE",seriesId);
                // Leaving the number null lets saveRow assign a new one.
                row.setNull("NUMERO");
                // Reseteo la fecha y los totales:
                row.set("FPEDIDO",newOrderDate);
                row.set("TOTPEDIDO",Numbers.ZERO);
                row.set("TOTPENDIENTE",Numbers.ZERO);
                row.set("TOTSERVIDO",Numbers.ZERO);
                row.set("TOTANULADO",Numbers.ZERO);
                // Y me traigo si hace falta los nuevos valores del proveedor:
                if (supplierQuery == null)
                {
                        supplierQuery= prepareStatement2
                         ("SELECT MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES"
                         +" FROM PROVEEDORES WHERE CODIGO=?");
                }
                supplierQuery.setObject(1,supplierId);
                result= supplierQuery.executeQuery();
                result.next();
                // The new rate uses the new supplier's currency, read below.
                if ((same == false) || (supplierId.equals(row.get("PROVEEDOR")) == false))
                {
                        row.set("CAMBIO",
                         exchangeRate((Integer)(result.getObject("MONEDA")),newOrderDate));
                }
                // A return of true makes the caller keep the original line prices and discounts.
                if (supplierId.equals(row.get("PROVEEDOR")))
                {
                        // Conservo los mismos datos del proveedor original.
                        orderHeader.saveRow();
                        return(true);
                }
                row.set("PROVEEDOR",supplierId);
                row.set("FORMAPAGO",result);
                row.set("DTOCOM",result);
                row.set("DTOESP",result);
                row.set("DTOPPAG",result);
                row.set("TPORTES",result);
                orderHeader.saveRow();
                return(false);
        }

        private BigDecimal exchangeRate
         (Integer currencyId, XDate orderDate)
         throws SQLException
        {
                if (exchangeRates == null)
                {
                        exchangeRates= new ArticlePricing();
                        exchangeRates.copyFrom(this);
                }
                return(exchangeRates.getExchangeRate(currencyId,orderDate));
        }

        /**
         * Copia las líneas pendientes del pedido indicado.
         * @param copyPrices Si se conservan los precios del pedido original;
         * si no, se cargan los del nuevo proveedor.
         */
        private void copyPendingLines
         (Integer yearId, String seriesId, Integer orderId, boolean copyPrices)
         throws SQLException
        {
                ResultSet result;
                LinkedList lineToDeleteIds;
                boolean inserted;
                int pos;
                String article;
                SQLRow row;
                Integer lineId;
                BigDecimal units;
                BigDecimal served;
                BigDecimal cancelled;
                BigDecimal pending;
                SQLRow row2;

                // Proceso todas las líneas existentes y hago el insert/update:
                if (pendingLinesQuery == null)
                {
                        pendingLinesQuery= prepareStatement2
                         ("SELECT EXCLUSIVE * FROM COMPEDLIN WHERE CANON=NULL"
                         +" ORDER BY ANYO,SERIE,NUMERO,SERVIDO,LINEA"
                         +" INDEX ANYO=?,SERIE=?,NUMERO=?,SERVIDO=FALSE");
                }
                pos= 1;
                pendingLinesQuery.setObject(pos++,yearId);
                pendingLinesQuery.setObject(pos++,seriesId);
                pendingLinesQuery.setObject(pos++,orderId);
                result= pendingLinesQuery.executeQuery();
                lineToDeleteIds= new LinkedList();
                inserted= false;
                while (result.next())
                {
                        article= result.getString("ARTICULO");
                        // Dejo el total sin servir en las unidades de la copia:
                        units= result.getBigDecimal("UNIDADES");
                        served= result.getBigDecimal("UNISERVIDO");
                        cancelled= result.getBigDecimal("UNIANULADO");
                        // Pending = ordered − (served + cancelled); e.g. 10 ordered, 4 served, 1
                        // cancelled leaves 5 for the new order.
                        pending= units.subtract(served.add(cancelled));
                        if (pending.signum() <= 0)
                        {
                                // Esta línea ya está servida al completo.
                                continue;
                        }
                        // The other row keeps the unchanged original line, which prepareUpdate and
                        // insertRow may compare against.
                        orderLine.getOtherRow().set(result);
                        row= orderLine.getCurrentRow();
                        row.set(result);
                        // Lines not yet touched move entirely and are deleted afterwards; partly
                        // served lines stay and keep only served plus cancelled units.
                        if ((served.signum() == 0) && (cancelled.signum() == 0))
                        {
                                // Esta línea no está servida ni anulada:
                                // la borraré al final, ya que se copia entera.
                                lineId= (Integer)(result.getObject("LINEA"));
                                // Deleted only after the loop so that the open cursor over these
                                // lines is not disturbed.
                                lineToDeleteIds.addFirst(lineId);
                        }
                        else
                        {
                                // En la línea original dejo sólo lo servido y
                                // lo anulado:
                                row.set("UNIDADES",units.subtract(pending));
                                orderLine.prepareUpdate();
                        }
                        row.set("ANYO",orderHeader.getCurrentRow());
                        row.set("SERIE",orderHeader.getCurrentRow());
                        row.set("NUMERO",orderHeader.getCurrentRow());
                        // Null line number lets insertRow allocate the next line on the new order.
                        row.setNull("LINEA");
                        row.set("SERVIDO",Boolean.FALSE);
                        row.set("UNIDADES",pending);
                        row.set("UNISERVIDO",Numbers.ZERO);
                        row.set("UNIANULADO",Numbers.ZERO);
                        // Lines without an article keep their original prices even when the
                        // supplier changes.
                        if ((copyPrices == false) && (article != null))
                        {
                                row2= loadLineDefaults(article);
                                // Cargo precios y descuentos del nuevo proveedor:
                                row.set("PRECIO",row2);
                                row.set("DESCUENTO",row2);
                                row.set("DTO1",row2);
                                row.set("DTO2",row2);
                                row.set("DTO3",row2);
                                row.set("NETO",row2);
                        }
                        orderLine.insertRow();
                        inserted= true;
                }
                // Borro las líneas originales que se copiaron enteras:
                for (Iterator i= lineToDeleteIds.iterator(); i.hasNext(); )
                {
                        lineId= (Integer)(i.next());
                        orderLine.seek(yearId,seriesId,orderId,lineId);
                        orderLine.prepareDelete();
                }
                // Raised after deletions are queued, so any changes already made are left for the
                // caller's transaction to undo.
                if (inserted == false)
                {
                        throw new SQLException("No hay nada pendiente de servir.");
                }
        }

        private Integer yearOf (XDate newOrderDate)
         throws SQLException
        {
                if (yearResolver == null)
                {
                        yearResolver= new NumberSequencer();
                        yearResolver.copyFrom(this);
                }
                return(yearResolver.yearOf(newOrderDate));
        }

        private SQLRow loadLineDefaults (String article)
         throws SQLException
        {
                Integer supplierId;
                BigDecimal rate;
                SQLRow row;

                if (lineLoader == null)
                {
                        lineLoader= new ArticleRowLoader();
                        lineLoader.copyFrom(this);
                }
                supplierId= orderHeader.getCurrentRow().getInteger("PROVEEDOR");
                // Uses the supplier and rate already written to the new header, so prices come
                // from the new supplier.
                rate= orderHeader.getCurrentRow().getBigDecimal("CAMBIO");
                row= lineLoader.findArticle(article,"P",supplierId,rate);
                return(row);
        }

        /**
         * Borra el pedido original y, si se ha podido y el año coincide, pasa
         * su número al nuevo pedido.
         */
        private void deleteOrder
         (Integer yearId, String seriesId, Integer orderId)
         throws SQLException
        {
                int pos;

                if (orderDelete == null)
                {
                        orderDelete= prepareStatement2
                         ("DELETE FROM COMPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                }
                pos= 1;
                orderDelete.setObject(pos++,yearId);
                orderDelete.setObject(pos++,seriesId);
                orderDelete.setObject(pos++,orderId);
                // If deletion fails, for example because other rows still refer to the order, the
                // new order keeps its freshly assigned number.
                try
                {
                        orderDelete.executeUpdate();
                }
                catch (SQLException exception)
                {
                        // Si no se puede borrar, se conserva el pedido original.
                        return;
                }
                // The renumber changes the year as well, so it only runs when the old and new
                // orders share the same year.
                if (yearId.equals(orderHeader.getCurrentRow().get("ANYO")) == false)
                {
                        // Sólo se reaprovecha el número dentro del mismo año.
                        return;
                }
                if (orderRenumber == null)
                {
                        orderRenumber= prepareStatement2
                         ("UPDATE CASCADE COMPEDIDOS"
                         +" SET ANYO=?,SERIE=?,NUMERO=?"
                         +" WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                }
                pos= 1;
                orderRenumber.setObject(pos++,yearId);
                orderRenumber.setObject(pos++,seriesId);
                orderRenumber.setObject(pos++,orderId);
                orderRenumber.setObject(pos++,orderHeader.getCurrentRow().get("ANYO"));
                orderRenumber.setObject(pos++,orderHeader.getCurrentRow().get("SERIE"));
                orderRenumber.setObject(pos++,orderHeader.getCurrentRow().get("NUMERO"));
                // Zero rows means the new order header could not be found.
                if (orderRenumber.executeUpdate() == 0)
                {
                        throw new SQLException();
                }
                // Como el número cambió, lo actualizo también en la cabecera
                // cargada:
                orderHeader.getCurrentRow().set("ANYO",yearId);
                orderHeader.getCurrentRow().set("SERIE",seriesId);
                orderHeader.getCurrentRow().set("NUMERO",orderId);
        }

        /**
         * Returns the year, series and number once after a successful run, then null.
         */
        @Override
        public SQLRow nextRow ( )
        {
                boolean ready;

                ready= resultReady;
                resultReady= false;
                return(ready ? resultRow : null);
        }

        @Override
        public void close ( )
         throws SQLException
        {
                closeResource(supplierQuery);
                supplierQuery= null;
                closeResource(pendingLinesQuery);
                pendingLinesQuery= null;
                closeResource(orderDelete);
                orderDelete= null;
                closeResource(orderRenumber);
                orderRenumber= null;
                closeResource(yearResolver);
                closeResource(lineLoader);
                closeResource(exchangeRates);
                closeResource(orderHeader);
                closeResource(orderLine);
        }
}
