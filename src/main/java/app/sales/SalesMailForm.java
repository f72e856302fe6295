/*
 * Configures the sales order e-mail dialog with two extra fields, a PedidoPrintModel as export
 * format and an OrderValuationFrame as sign dialog. createOptionsMap reads the order key,
 * valuation, pending and format values from that frame. createSignDialog must therefore have run
 * first, or mailForm is still null.
 */
package app.sales;

import lib.util.XMap;

public class SalesMailForm
  extends MailFormDialog
{
  private OrderValuationFrame mailForm;
  
  public SalesMailForm(AppContext context)
  {
    super(context, "Ventas - Pedidos - Envío de e-mail");
    addField("Cliente");
    addField("Facturación");
  }
  
  @Override
  protected ExportFormat createContext()
  {
    return new PedidoPrintModel();
  }
  
  @Override
  protected SignDialog createSignDialog()
  {
    mailForm = new OrderValuationFrame(this);
    return mailForm;
  }
  
  @Override
  protected XMap createOptionsMap()
  {
    XMap map = new XMap();
    FieldMap fields = mailForm.getFields();
    map.put("ANYO", fields.getValue("ANYO"));
    map.put("SERIE", fields.getValue("SERIE"));
    map.put("NUMERO", fields.getValue("NUMERO"));
    map.put("VALORAR", fields.getValue("VALORAR"));
    map.put("PENDIENTE", fields.getValue("PENDIENTE"));
    map.put("FORMATO", fields.getValue("FORMATO"));
    map.put("NUMCOPIAS", Integer.valueOf(0));
    return map;
  }
}
