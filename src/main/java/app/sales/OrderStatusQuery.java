/*
 * Produces an order status report with one summary row per customer or per article. Each row
 * totals ordered, delivered, cancelled and pending amounts, plus unit counts when grouping by
 * article. run reads nine parameters and closes earlier queries. It then prepares order headers
 * (customer grouping only), order lines and, if a delivery date range is given, delivery lines.
 * nextRow walks order lines in group-key order, reloading lines header by header in customer mode.
 * It folds consecutive lines sharing a key into the single summaryRow, which every call
 * overwrites, so callers must read it before calling again.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class OrderStatusQuery extends TypedConnection {
   private String groupField;
   private boolean byArticle;
   private SQLQuery orderHeaders;
   private SQLQuery orderLines;
   private SQLQuery deliveries;
   /**
    * First parameter position of the ANYO, SERIE, NUMERO key in the order-lines query, after any
    * familia, serie or article values. Example: with familia and article given those take 1 and 2,
    * so the key starts at 3.
    */
   private int orderLinesKeyIndex;
   /**
    * One row object is reused for every group that nextRow returns.
    */
   private final SQLRow summaryRow;
   
   public OrderStatusQuery()
   {
      super();
      summaryRow = newRowOf(summaryRowType);
   }
   
    @Override
    public void run( XArray params ) throws SQLException
   {
      Iterator it = params.iterator();
      // Parameters are read in fixed order: order dates, delivery dates, serie, customer, family,
      // article, then the grouping column name.
      XDate orderFrom = XDate.get(it.next());
      XDate orderTo = XDate.get(it.next());
      XDate deliveryFrom = XDate.get(it.next());
      XDate deliveryTo = XDate.get(it.next());
      String serie = (String)it.next();
      Integer customer = (Integer)it.next();
      String familia = (String)it.next();
      String article = (String)it.next();
      groupField = (String)it.next();
      assert !it.hasNext();
      
      // Releases queries from a previous run. The nulled deliveries field is what makes
      // sumDeliveredUnits fall back to UNISERVIDO when this run has no delivery range.
      close();
      
      // Any value other than ARTICULO is handled as customer grouping. The assert rejects other
      // values only when assertions are enabled.
      byArticle = "ARTICULO".equals(groupField);
      assert byArticle || "CLIENTE".equals(groupField);
      
      // Clears both key columns, so the column of the unused grouping stays null in every returned
      // row.
      summaryRow.setNulls();
      // Headers are needed only in customer mode, where they drive the per-order reloading of
      // lines in nextRow.
      if ( !byArticle )
         loadOrderHeaders(orderFrom,orderTo,serie,customer);
      if ( deliveryFrom!=null || deliveryTo!=null )
         loadDeliveries(deliveryFrom,deliveryTo);
      loadOrderLines(orderFrom,orderTo,serie,customer,familia,article);
   }

   private void loadOrderHeaders( XDate orderFrom, XDate orderTo, String serie, Integer customer )
   {
      List wheres = new LinkedList();
      
      if ( orderFrom != null )
         wheres.add("FPEDIDO>='" + orderFrom + "'");
      if ( orderTo != null )
         wheres.add("FPEDIDO<='" + orderTo + "'");
      if ( serie != null )
         wheres.add("SERIE=?");

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ANYO,SERIE,NUMERO FROM VENPEDIDOS");
      Iterator it = wheres.iterator();
      if ( it.hasNext() )
         sql.append( " WHERE " + it.next() );
      while ( it.hasNext() )
         sql.append( " AND " + it.next() );
      sql.append(" ORDER BY CLIENTE");
      // The customer is written into the INDEX clause as a literal rather than bound. The serie
      // placeholder is therefore the only parameter, bound as 1 below.
      if ( customer != null )
         sql.append(" INDEX CLIENTE=" + customer);
      
      orderHeaders = newQuery(sql.toString());
      if ( serie != null )
         orderHeaders.set(1,serie);
      orderHeaders.run();
   }
   
   private void loadOrderLines( XDate orderFrom, XDate orderTo, String serie, Integer customer, String familia, String article )
   {
      List values = new LinkedList();
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ANYO,SERIE,NUMERO,LINEA,");
      sql.append("P.CLIENTE,C.NOMBREF,ARTICULO,A.NOMBRE,");
      sql.append("UNIDADES,PRECIO,DESCUENTO,UNISERVIDO,UNIANULADO,");
      sql.append("P.DTOCOM,P.DTOESP,P.DTOPPAG,P.CAMBIO ");
      sql.append("FROM VENPEDLIN,VENPEDIDOS P,CONTACTOS C,ARTICULOS A ");
      sql.append("WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
      sql.append("AND 'C'=C.TIPO AND P.CLIENTE=C.CODIGO ");
      sql.append("AND ARTICULO=A.CODIGO");
      
      if ( orderFrom != null )
         sql.append(" AND P.FPEDIDO>='" + orderFrom + "'");
      if ( orderTo != null )
         sql.append(" AND P.FPEDIDO<='" + orderTo + "'");
      // Dates and customer go in as literals. Family, serie and article are bound in the order
      // they are added to values, which fixes the parameter positions.
      if ( customer != null )
         sql.append(" AND P.CLIENTE=" + customer);
      if ( familia != null )
      {
         sql.append(" AND A.FAMILIA=?");
         values.add(familia);
      }

      // By article, one query covers all lines sorted by article, optionally positioned at one
      // article. By customer, the three key placeholders are bound per order header in nextRow.
      if ( byArticle )
      {
         if ( serie != null )
         {
            sql.append(" AND SERIE=?");
            values.add(serie);
         }
         sql.append(" ORDER BY ARTICULO");
         if ( article != null )
         {
            sql.append(" INDEX ARTICULO=?");
            values.add(article);
         }
         
      }
      else {
         if ( article != null )
         {
            sql.append(" AND ARTICULO=?");
            values.add(article);
         }
         sql.append(" ORDER BY ANYO,SERIE,NUMERO");
         sql.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      }
      
      orderLines = newQuery(sql.toString());
      int index=1;
      for ( Object value : values )
         orderLines.set(index++,value);
      orderLinesKeyIndex = index;

      // In customer mode the query runs only after nextRow binds a header key, so it is not run
      // here.
      if ( byArticle )
         orderLines.run();
   }
   
   private void loadDeliveries( XDate deliveryFrom, XDate deliveryTo )
   {
      StringBuilder sql = new StringBuilder();
      // At least one date always follows WHERE, because run calls this only when one of the two
      // bounds is non-null.
      sql.append("SELECT UNIDADES FROM VENALBLIN WHERE ");
      
      if ( deliveryFrom != null )
         sql.append("FECHA>='" + deliveryFrom + "' ");
      if ( deliveryTo != null )
      {
         if ( deliveryFrom != null )
            sql.append("AND ");
         sql.append("FECHA<='" + deliveryTo + "' ");
      }
      sql.append("ORDER BY PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA ");
      // The four order-line key values are bound and the query rerun for each order line in
      // sumDeliveredUnits.
      sql.append("INDEX PEDANYO=?,PEDSERIE=?,PEDNUMERO=?,PEDLINEA=?");
      
      deliveries = newQuery(sql.toString());
   }
   
   // Delivered units of the current order line: taken from the delivery notes
   // when a delivery date range was given, otherwise from the order line itself.
   private BigDecimal sumDeliveredUnits()
   {
      if ( deliveries==null )
      {
         return orderLines.getBigDecimal("UNISERVIDO");
      }

      int index=1;
      // The delivery query is rerun for every order line, and its UNIDADES values are summed
      // starting from zero.
      deliveries.set(index++,orderLines.get("ANYO"));
      deliveries.set(index++,orderLines.get("SERIE"));
      deliveries.set(index++,orderLines.get("NUMERO"));
      deliveries.set(index++,orderLines.get("LINEA"));
      deliveries.run();
      
      BigDecimal unidades = Numbers.ZERO;
      while ( deliveries.hasNext() )
      {
         unidades = unidades.add(deliveries.getBigDecimal("UNIDADES"));
         deliveries.next();
      }
      
      return unidades;
   }
   
   private Object currentGroupKey()
   {
      // The group key is the article code or the order's customer, matching the sort order of the
      // lines query in each mode.
      return orderLines.get(byArticle ? "ARTICULO" : "P.CLIENTE");
   }
   
   private boolean matchesGroup( Object groupKey )
   {
      return valuesEqual( groupKey, currentGroupKey());
   }
   
   private void accumulateGroup( Object groupKey )
   {
      // The name is taken from the first line of the group before the loop advances. A null
      // article key gets a fixed label instead.
      String nombre = orderLines.getString(byArticle ? "A.NOMBRE" : "C.NOMBREF");
      if ( byArticle && groupKey==null )
         nombre = "Ventas no codificadas";
      
      // Totals start from summaryRow, not from zero. In customer mode one group can span several
      // header loads, and each load resumes the previous totals.
      BigDecimal pedido = summaryRow.getBigDecimal("PEDIDO");
      BigDecimal pedidoi = summaryRow.getBigDecimal("PEDIDOI");
      BigDecimal servido = summaryRow.getBigDecimal("SERVIDO");
      BigDecimal servidoi = summaryRow.getBigDecimal("SERVIDOI");
      BigDecimal anulado = summaryRow.getBigDecimal("ANULADO");
      BigDecimal anuladoi = summaryRow.getBigDecimal("ANULADOI");
      
      // Consumes lines until the key changes or the current result set ends. An end of set hands
      // control back to nextRow, which may load more lines for the same customer.
      while ( orderLines.hasNext() && matchesGroup(groupKey) )
      {
         BigDecimal precio = orderLines.getBigDecimal("PRECIO");
         BigDecimal dto = orderLines.getBigDecimal("DESCUENTO");
         BigDecimal unidades = orderLines.getBigDecimal("UNIDADES");
         BigDecimal uniservido = sumDeliveredUnits();
         BigDecimal unianulado = orderLines.getBigDecimal("UNIANULADO");
         // Ordered and delivered amounts go through the same steps: line price and discount, then
         // the three header discounts, then scalePrice with CAMBIO and 2.
         BigDecimal importe = ArticlePricing.applyDiscountTotal(unidades,precio,dto);
         BigDecimal importeServido = ArticlePricing.applyDiscountTotal(uniservido,precio,dto);
         BigDecimal dtocom = orderLines.getBigDecimal("P.DTOCOM");
         BigDecimal dtoesp = orderLines.getBigDecimal("P.DTOESP");
         BigDecimal dtoppago = orderLines.getBigDecimal("P.DTOPPAG");
         BigDecimal cambio = orderLines.getBigDecimal("P.CAMBIO");
         
         importe = ArticlePricing.applyDiscountChain( importe,dtocom,dtoesp,dtoppago);
         importeServido = ArticlePricing.applyDiscountChain(importeServido,dtocom,dtoesp,dtoppago);
         importe = ArticlePricing.scalePrice( importe,cambio,2);
         importeServido = ArticlePricing.scalePrice(importeServido,cambio,2);
         
         BigDecimal importeAnulado;
         // When ordered units equal delivered plus cancelled, the cancelled amount is taken as the
         // remainder, so that line adds exactly zero to the pending amount. Example: 10 ordered, 6
         // delivered, 4 cancelled gives importe minus importeServido.
         if ( unidades.compareTo(uniservido.add(unianulado))==0 )
            importeAnulado = importe.subtract(importeServido);
         else {
            importeAnulado = ArticlePricing.applyDiscountTotal(unianulado,precio,dto);
            importeAnulado = ArticlePricing.applyDiscountChain( importeAnulado,dtocom,dtoesp,dtoppago);
            importeAnulado = ArticlePricing.scalePrice(importeAnulado,cambio,2);
         }

         // Unit totals are kept only by article, since units of different articles are not summed
         // per customer.
         if ( byArticle )
         {
            pedido = pedido.add(unidades);
            servido = servido.add(uniservido);
            anulado = anulado.add(unianulado);
         }

         pedidoi = pedidoi.add(importe);
         servidoi = servidoi.add(importeServido);
         anuladoi = anuladoi.add(importeAnulado);
         
         orderLines.next();
      }

      summaryRow.set(groupField,groupKey);
      summaryRow.set("NOMBRE",nombre);
      if ( byArticle )
      {
         summaryRow.set("PEDIDO",pedido);
         summaryRow.set("SERVIDO",servido);
         summaryRow.set("ANULADO",anulado);
         
         // Pending is clamped at zero. Example: 10 ordered, 8 delivered and 4 cancelled gives -2,
         // which is stored as 0.
         BigDecimal pendiente = pedido.subtract( servido.add(anulado) );
         summaryRow.set("PENDIENTE",pendiente.signum()<0 ? Numbers.ZERO : pendiente);
      }
      summaryRow.set("PEDIDOI",pedidoi);
      summaryRow.set("SERVIDOI",servidoi);
      summaryRow.set("ANULADOI",anuladoi);
      
      BigDecimal pendientei = pedidoi.subtract( servidoi.add(anuladoi) );
      summaryRow.set("PENDIENTEI",pendientei.signum()<0 ? Numbers.ZERO : pendientei);
   }
   
   @Override
   public SQLRow nextRow()
   {
      Object groupKey = null;
      boolean started = false;
      
      // Resets totals for a new group: amount columns to zero, unit columns to zero by article or
      // null by customer.
      String[] fieldNames = new String[] { "PEDIDO","SERVIDO","ANULADO","PENDIENTE" };
      
      for ( String name : fieldNames )
      {
         summaryRow.set(name,byArticle ? Numbers.ZERO : null);
         summaryRow.set(name + "I",Numbers.ZERO);
      }
      
      while (true)
      {
         if ( orderLines.hasNext() )
         {
            // The group key is fixed from the first line available in this call.
            if ( !started )
            {
               groupKey = currentGroupKey();
               started = true;
            }
            if ( matchesGroup(groupKey) )
            {
               accumulateGroup(groupKey);
               continue;
            }
         }
         
         // By article there are no headers, so an exhausted line set ends the call. By customer
         // the next header's lines are loaded.
         if ( orderHeaders==null || !orderHeaders.hasNext() )
            break;
         
         // Load the lines of the next order header
         int index=orderLinesKeyIndex;
         // Header values go into the order-line placeholders that follow the filter values,
         // starting at orderLinesKeyIndex.
         orderLines.set(index++,orderHeaders.get("ANYO"));
         orderLines.set(index++,orderHeaders.get("SERIE"));
         orderLines.set(index++,orderHeaders.get("NUMERO"));
         orderLines.run();
         orderHeaders.next();
         
         // Loading continues while no group has started, the new order has no lines, or it belongs
         // to the same customer. Headers are sorted by customer, so a customer's orders come in a
         // row. Otherwise the fresh lines are left for the next call.
         if ( !started || !orderLines.hasNext() || matchesGroup(groupKey) )
            continue;

         break;
      }
      
      // A null result signals that no lines remain.
      return started ? summaryRow : null;
   }

    @Override
    public void close() throws SQLException
   {
      closeResource(orderHeaders);
      orderHeaders   = null;
      closeResource(orderLines);
      orderLines   = null;
      closeResource(deliveries);
      deliveries   = null;
   }

   /**
    * Column names match the grouping values, because accumulateGroup writes the key under
    * groupField itself.
    */
   private static final SQLRowType summaryRowType;
   
   static {
      summaryRowType = new SQLRowType();
      summaryRowType.add("CLIENTE",Types.INTEGER);
      summaryRowType.add("ARTICULO",Types.CHAR);
      summaryRowType.add("NOMBRE",Types.CHAR);
      summaryRowType.add("PEDIDO",Types.DECIMAL);
      summaryRowType.add("PEDIDOI",Types.DECIMAL);
      summaryRowType.add("SERVIDO",Types.DECIMAL);
      summaryRowType.add("SERVIDOI",Types.DECIMAL);
      summaryRowType.add("ANULADO",Types.DECIMAL);
      summaryRowType.add("ANULADOI",Types.DECIMAL);
      summaryRowType.add("PENDIENTE",Types.DECIMAL);
      summaryRowType.add("PENDIENTEI",Types.DECIMAL);
   }

}
