/*
 * Lays out the purchase offers listing page by page from one query run at construction. Each page
 * copies the column template and fills it starting from the current row. Rows with a year are
 * offer headers; the others are offer lines. Any notes go on an extra line below the row. The
 * query is shared across pages, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Pages of the purchase offers listing: a line for each offer (number, date, supplier, state and
 * amount), its lines under it when the listing has them, and the notes of each.
 */
class OfertasCompraSection extends PageSource {

   final OfferListReport owner;
   private final SQLQuery query;
   private final ReportTable template;

   OfertasCompraSection(OfferListReport owner, Rectangle rect, Connection c, FieldMap params) {
      super(rect);
      this.owner = owner;
      // The query runs once, and each page reads on from where the previous page stopped.
      query = owner.runQuery(c, params);
      AmountFormatter amount = new AmountFormatter(10, 2);
      template = new ReportTable(getSize(), FontStyle.LIST);
      template.addColumn("CODIGO", "Oferta / Artículo", new TextFormat(15));
      template.addSpace();
      template.addColumn("FECHA", "Fecha", new DateFormatter(false));
      template.addSpace();
      template.addColumn("NOMBRE", "Proveedor / Descripción", -1);
      template.addSpace();
      template.addColumn("SITUACION", "Situación", "Rechazada");
      template.addSpace();
      template.addColumn("UNIDADES", "Unidades", new AmountFormatter(8, 2));
      template.addSpace();
      template.addColumn("PRECIO", "Precio", amount);
      template.addSpace();
      template.addColumn("DESCUENTO", "Dto.", "10+20+30");
      template.addSpace();
      template.addColumn("IMPORTE", "Importe", amount);
   }

   @Override
   public PageBox pageAt(int page) {
      // No rows left means no more pages.
      if (!query.hasNext())
         return null;
      PageBox box = toPageBox();
      ReportTable table = new ReportTable(template);
      box.addTable(table);
      // At least two free lines are required, so a row's notes line always fits beside it. The
      // query advances only after a row is written, so a row that does not fit is left for the
      // next page.
      while (query.hasNext() && table.availableLines() > 1) {
         if (query.get("ANYO") != null) {
            String phone = query.getString("TELEFONO");
            // A header's code joins year and number with a dot. The supplier's phone, when
            // present, follows the name in brackets.
            table.setValue("CODIGO", query.get("ANYO") + "." + query.get("NUMERO"));
            table.setValue("FECHA", query.get("FECHA"));
            table.setValue("NOMBRE", query.get("PROVEEDOR") + "  " + query.getString("NOMBRE")
                                     + (phone == null ? "" : "  (" + phone + ")"));
            table.setValue("SITUACION", query.get("SITUACION"));
         }
         else {
            table.setValue("CODIGO", query.get("ARTICULO"));
            table.setValue("NOMBRE", query.get("NOMBRE"));
            table.setValue("UNIDADES", query.getBigDecimal("UNIDADES"));
            table.setValue("PRECIO", query.getBigDecimal("PRECIO"));
            table.setValue("DESCUENTO", query.getBigDecimal("DESCUENTO"));
         }
         // The amount prints on both header and line rows.
         table.setValue("IMPORTE", query.getBigDecimal("IMPORTE"));
         table.newLine();
         String notes = query.getString("OBSERV");
         if (notes != null) {
            table.setValue("NOMBRE", notes);
            table.newLine();
         }
         query.next();
      }
      return box;
   }
}
