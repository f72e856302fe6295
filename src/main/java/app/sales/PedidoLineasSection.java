/*
 * Builds the pages of a report of supplier order lines from a query that the report owner creates,
 * filling one table per page. Rows with a PROVEEDOR value print as supplier headings, and any
 * other row prints as an order line. Each call to pageAt goes on from where the query cursor
 * stopped on the previous page.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;

/**
 * Pages of the report of units ordered from suppliers and not received as ordered: a line for
 * each supplier and, under it, its order lines with the units ordered, received and the
 * difference.
 */
class PedidoLineasSection extends PageSource {

   final DiscrepancyReport owner;
   private final SQLQuery query;
   private final ReportTable template;

   PedidoLineasSection(DiscrepancyReport owner, Rectangle rect, Connection conn, FieldMap filter) {
      super(rect);
      this.owner = owner;
      query = owner.buildEmptyQuery(conn);
      AmountFormatter units = new AmountFormatter(9, 2);
      template = new ReportTable(getSize(), FontStyle.LIST);
      template.addColumn("CODIGO", "Proveedor / Artículo", new TextFormat(15));
      template.addSpace();
      template.addColumn("NOMBRE", "Nombre", -1);
      template.addSpace();
      template.addColumn("PEDIDO", "Pedido", "2024.WW.123456");
      template.addSpace();
      template.addColumn("UNIDADES", "Pedidas", units);
      template.addSpace();
      template.addColumn("UNISERVIDO", "Recibidas", units);
      template.addSpace();
      template.addColumn("DESFASE", "Desfase", units);
   }

   @Override
   public PageBox pageAt(int page) {
      // Once the query is exhausted the report ends, so an empty result gives no page at all.
      if (!query.hasNext())
         return null;
      PageBox box = toPageBox();
      ReportTable table = new ReportTable(template);
      box.addTable(table);
      while (query.hasNext() && table.availableLines() > 0) {
         if (query.get("PROVEEDOR") != null) {
            table.setValue("CODIGO", query.get("PROVEEDOR"));
            table.setValue("NOMBRE", query.get("NOMBRE"));
         }
         else {
            BigDecimal ordered = query.getBigDecimal("UNIDADES");
            BigDecimal received = query.getBigDecimal("UNISERVIDO");
            table.setValue("CODIGO", query.get("ARTICULO"));
            table.setValue("NOMBRE", query.get("NOMBRE"));
            table.setValue("PEDIDO", query.get("PEDIDO"));
            table.setValue("UNIDADES", ordered);
            table.setValue("UNISERVIDO", received);
            // The difference stays blank when either count is null. For example, 10 ordered and 7
            // received gives 3.
            if (ordered != null && received != null)
               table.setValue("DESFASE", ordered.subtract(received));
         }
         // Every row takes one line and moves the query on, so the loop stops when the page is
         // full or the rows run out.
         table.newLine();
         query.next();
      }
      return box;
   }
}
