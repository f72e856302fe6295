/*
 * Builds a resizable edit window over COMANZONAS whose caja, zona, name and client controls are
 * bound to the table's columns, and the matching list descriptor through listing. A zone is
 * identified by ALMACEN and NUMERO together.
 */
package app.sales;

import java.awt.BorderLayout;

/**
 * Ventana de zonas de comandas (COMANZONAS): las zonas de mesas de cada caja y el cliente al que
 * se cobran sus comandas.
 */
public class ComandaZonaWindow extends BaseWindow {

  private final TextField warehouse = new NumberField(3);
  private final TextField number = new NumberField(2);
  private final TextField name = new TextField(30);
  /**
   * Created in the constructor because its width comes from the session's customer code width.
   */
  private final TextField client;
  /**
   * Not put in the field map; it only shows the client name that the lookup fills beside the code.
   */
  private final TextField clientName = new TextField(40);

  public ComandaZonaWindow(AppContext context, Session session) {
    super(context);
    setResizable(true);
    client = new NumberField(session.getCustomerCodeWidth());
    BaseForm form = new BaseForm(this, "COMANZONAS", "Zonas de comandas");
    FieldMap fields = form.getFieldMap();
    fields.put("ALMACEN", warehouse);
    fields.put("NUMERO", number);
    fields.put("NOMBRE", name);
    fields.put("CLIENTE", client);
    form.setKeyFields("ALMACEN,NUMERO");
    form.setListColumns("ALMACEN,NUMERO,NOMBRE");
    // The name is the only field the form requires; caja, zona and client may be left empty as far
    // as this window checks.
    form.setRequired(name, "Nombre");
    form.bindLookup(client, clientName, "CLIENTES", "Cliente");
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Caja:", warehouse);
    panel.addRow("Zona:", number);
    panel.addRow("Nombre:", name);
    panel.addRow("Cliente:", client, clientName);
    form.getContentPanel().add(panel, BorderLayout.NORTH);
  }

  /** Formulario 'Zonas de comandas'. */
  public static FormDescriptor listing(AppContext context) {
    // The same key string identifies the form and is given to both number columns.
    String key = "ALMACEN,NUMERO";
    FormDescriptor d = new FormDescriptor(context, "Zonas de comandas", "COMANZONAS", key);
    d.addNumberColumn("ALMACEN", "Caja", 3, key);
    d.addNumberColumn("NUMERO", "Zona", 2, key);
    d.addTextColumn("NOMBRE", "Nombre", 30);
    return d;
  }
}
