/*
 * Sets up the form for FORMASPAGO records: five text fields are bound to their columns, CODIGO is
 * the key, the list shows code and name, and the name must be filled in. The constructor then lays
 * all the fields out in one panel at the top.
 */
package app.sales;

import java.awt.BorderLayout;

/**
 * Form of the payment methods (FORMASPAGO): the type of each method is a code of the payment
 * method types (FORMASPAGOT), shown with its name.
 */
public class PaymentMethodsDialog extends BaseForm {

  private TextField code = new NumberField(2);
  private TextField name = new TextField(30);
  private TextField notes = new TextField(30);
  private TextField dueDays = new TextField(30);
  private TextField type = new NumberField(2);
  private TextField typeName = new TextField(30);

  final PaymentMethodsWindow window;

  PaymentMethodsDialog(PaymentMethodsWindow window) {
    super(window, "FORMASPAGO", "Formas de pago");
    this.window = window;
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("OBSERV", notes);
    fields.put("TIPO", type);
    fields.put("DIASVEN", dueDays);
    setKeyFields("CODIGO");
    setListColumns("CODIGO,NOMBRE");
    setRequired(name, "Nombre");
    // typeName is not put in the field map, so it holds no FORMASPAGO column; it sits beside the
    // type code and is tied to FORMASPAGOT.
    addNameLookup(type, typeName, "FORMASPAGOT", "Tipo");
    buildLayout();
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", code);
    panel.addRow("Nombre:", name);
    panel.addRow("Observaciones:", notes);
    panel.addRow("Días de vencimiento:", dueDays);
    panel.addRow("Tipo:", type, typeName);
    getContentPanel().add(panel, BorderLayout.NORTH);
  }
}
