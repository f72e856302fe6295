package app.sales;

import java.awt.BorderLayout;

/**
 * Form of the payment methods (FORMASPAGO): the collection type of each method (cash, bank,
 * collector or cash on delivery) shows by its name beside the code.
 */
public class PaymentMethodsDialog extends PaymentTypeView implements PaymentTypeModel {

  private TextField code = new NumberField(2);
  private TextField name = new TextField(30);
  private TextField notes = new TextField(30);
  private TextField dueDays = new TextField(30);
  private ChoiceField type = new ChoiceField("Tipo de cobro");

  final PaymentMethodsWindow window;

  PaymentMethodsDialog(PaymentMethodsWindow window) {
    super(window, "FORMASPAGO", "Formas de pago");
    this.window = window;
    type.addOption("Caja", null);
    type.addOption("Banco", "B");
    type.addOption("Cobrador", "R");
    type.addOption("Reembolso", "A");
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("OBSERV", notes);
    fields.put("TIPO", type);
    fields.put("DIASVEN", dueDays);
    setKeyFields("CODIGO");
    setListColumns("CODIGO,NOMBRE");
    setRequired(name, "Nombre");
    // The type's name follows the choice, as the record loads and as the user changes it.
    PaymentTypeLabelUpdater typeName = new PaymentTypeLabelUpdater(this, this);
    for (int i = 0; i < 4; i++)
      type.getOption(i).addItemListener(e -> typeName.setObject(type.getObject()));
    typeName.setObject(null);
    buildLayout();
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", code, typeLabel);
    panel.addRow("Nombre:", name);
    panel.addRow("Observaciones:", notes);
    panel.addRow("Días de vencimiento:", dueDays);
    panel.addRow("", type);
    getContentPanel().add(panel, BorderLayout.NORTH);
  }
}
