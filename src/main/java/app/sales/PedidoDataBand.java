package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;

/**
 * Pages of the invoice listing ("Ventas - Listado de facturas"): one line for each invoice and,
 * when the breakdown is asked for, one line under it for each of its delivery notes; the total of
 * the invoices closes the listing, followed by the selection when it is asked for.
 */
class PedidoDataBand extends PageSource {

   final InvoiceListReport owner;
   private final SQLQuery query;
   private final boolean breakdown;
   private final ReportTable template;
   private AddressLines selection;
   private BigDecimal total = Numbers.ZERO;
   private boolean totalDone;

   PedidoDataBand(InvoiceListReport owner, Rectangle rect, Connection conn, FieldMap params) {
      super(rect);
      this.owner = owner;
      breakdown = params.flag("DESGLOSAR");
      addSelection(params);
      query = owner.runQuery(conn, params);
      AmountFormatter amount = new AmountFormatter(10, 2);
      template = new ReportTable(getSize(), FontStyle.LIST);
      template.addColumn("FACTURA", "Factura", new TextFormat(14));
      template.addSpace();
      template.addColumn("FACFECHA", "Fecha", new DateFormatter(false));
      template.addSpace();
      template.addColumn("CLIENTE", "Cliente", new IntegerFormat(6));
      template.addSpace();
      template.addColumn("NOMBRE", "Nombre", -1);
      template.addSpace();
      template.addColumn("FORMAPAGO", "Forma de pago", new TextFormat(16));
      template.addSpace();
      template.addColumn("BASE", "Base imponible", amount);
      template.addSpace();
      template.addColumn("IMPUESTOS", "Impuestos", amount);
      template.addSpace();
      template.addColumn("TOTAL", "Total factura", amount);
      template.newLine();
      template.addColumn("TEXTO", -1);
   }

   /** The selection printed after the total; stays null when SELECCION is not ticked. */
   private void addSelection(FieldMap params) {
      if (!params.flag("SELECCION"))
         return;
      selection = new AddressLines();
      selection.addRange("Fecha factura", params.value("FECHAINI"), params.value("FECHAFIN"));
      selection.addCode("Cliente", params.value("CLIENTE"), params.value("C.NOMBRE"));
      selection.addCode("Forma de pago", params.value("FORMAPAGO"), params.value("F.NOMBRE"));
      selection.addTypes(owner.clientFilter, "clientes");
      selection.addTypes(owner.seriesFilter, "series de facturación");
      selection.finish();
   }

   @Override
   public PageBox pageAt(int page) {
      // Nothing to list gives no page; the total closes the listing once, and the selection lines
      // that do not fit under it go on the next page.
      if (totalDone && (selection == null || selection.isDone()) || page == 1 && !query.hasNext())
         return null;
      PageBox box = toPageBox();
      ReportTable table = new ReportTable(template);
      box.addTable(table);
      while (query.hasNext() && table.availableLines() > 0) {
         if (query.get("FACTURA") != null) {
            table.setValue("FACTURA", query.get("FACTURA"));
            table.setValue("FACFECHA", query.get("FACFECHA"));
            table.setValue("CLIENTE", query.get("CLIENTE"));
            table.setValue("NOMBRE", query.get("NOMBRE"));
            table.setValue("FORMAPAGO", query.get("FORMAPAGO"));
            table.setValue("BASE", query.getBigDecimal("BASE"));
            table.setValue("IMPUESTOS", query.getBigDecimal("IMPUESTOS"));
            table.setValue("TOTAL", query.getBigDecimal("TOTAL"));
            if (query.getBigDecimal("TOTAL") != null)
               total = total.add(query.getBigDecimal("TOTAL"));
            table.newLine();
         }
         else if (breakdown && query.get("ALBARAN") != null) {
            String reference = query.getString("REFERENCIA");
            table.setValue("FACFECHA", query.get("FECHA"));
            table.setValue("NOMBRE", "   Albarán " + query.get("ALBARAN") + (reference == null ? "" : "  " + reference));
            table.setValue("TOTAL", query.getBigDecimal("TOTALBARAN"));
            table.newLine();
         }
         query.next();
      }
      if (!totalDone && !query.hasNext() && table.availableLines() > 1) {
         table.newLine();
         table.setValue("NOMBRE", "Total:");
         table.setValue("TOTAL", total);
         table.newLine();
         totalDone = true;
      }
      if (totalDone && selection != null)
         while (table.availableLines() > 0 && !selection.isDone()) {
            table.setValue("TEXTO", selection.nextLine());
            table.newLine();
         }
      return box;
   }
}
