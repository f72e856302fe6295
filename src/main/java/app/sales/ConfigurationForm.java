/*
 * Builds the purchases configuration dialog over PARCOMPRAS. Each control is a local that is bound
 * to its column through the dialog's field map, which keeps it after the constructor returns. Name
 * lookups tie the warehouse to ALMACENES and the invoice VAT series to IVASSOP. The controls are
 * split into two tabs: General, and the mail settings used to send orders.
 */
package app.sales;

import java.awt.BorderLayout;

/**
 * Configuración de compras (PARCOMPRAS): el almacén de las compras, qué actualiza la recepción de
 * albaranes y facturas, el IVA de portes y embalajes, la serie de IVA de las facturas y la cuenta
 * de correo de los pedidos.
 */
public class ConfigurationForm extends BaseWindow {

  public ConfigurationForm(AppContext context, Session session) {
    super(context);
    setResizable(true);
    // warehouseName is never put in the field map, so it is not stored; it only shows the lookup
    // result beside the code.
    TextField warehouse = new NumberField(3), warehouseName = new TextField(30);
    CheckBox costs = new CheckBox("Actualizar los precios de coste");
    CheckBox sales = new CheckBox("Actualizar los precios de venta");
    CheckBox confirmCosts = new CheckBox("Confirmar los precios de coste");
    CheckBox confirmSales = new CheckBox("Confirmar vencimientos");
    CheckBox confirmDisposal = new CheckBox("Confirmar desglose");
    // The VAT type fields are one digit wide, so each holds a single digit.
    TextField shippingVat = new NumberField(1), packagingVat = new NumberField(1);
    // invoiceSeriesName, like warehouseName, is display-only and is filled by the IVASSOP lookup.
    TextField invoiceSeries = new TextField(2), invoiceSeriesName = new TextField(30);
    TextField smtp = new TextField(40), port = new NumberField(5), user = new TextField(40);
    PasswordField password = new PasswordField(40);
    TextField sender = new TextField(40), bcc = new TextField(40);
    ChoiceField security = new ChoiceField(false);
    // MAILSECUR stores null for no security, "T" for TLS and "S" for SSL.
    security.addChoice("Ninguna", null);
    security.addChoice("TLS", "T");
    security.addChoice("SSL", "S");
    CheckBox trust = new CheckBox("Verificar certificado");

    BaseConfigDialog form = new BaseConfigDialog(this, "PARCOMPRAS", "Configuración de compras");
    FieldMap fields = form.getFieldMap();
    // CODIGO is added without a control, so the key column is part of the record but is not shown
    // for editing.
    fields.add("CODIGO");
    fields.put("ALMACEN", warehouse);
    fields.put("APCOSTES", costs);
    fields.put("APVENTAS", sales);
    fields.put("APCONFIRM", confirmCosts);
    fields.put("VENCONFIRM", confirmSales);
    fields.put("DESCONFIRM", confirmDisposal);
    fields.put("IVAPORTES", shippingVat);
    fields.put("IVAEMBAL", packagingVat);
    fields.put("FACSERIE", invoiceSeries);
    fields.put("MAILSMTP", smtp);
    fields.put("MAILPORT", port);
    fields.put("MAILUSER", user);
    fields.put("MAILPASS", password);
    fields.put("MAILSECUR", security);
    fields.put("MAILTRUST", trust);
    fields.put("MAILFROM", sender);
    fields.put("MAILBCC", bcc);
    // PARCOMPRAS holds one row, keyed by CODIGO.
    form.setKeyFields("CODIGO");
    // Each lookup pairs a code field with its name field, the table searched and the label of the
    // field.
    form.addNameLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    form.addNameLookup(invoiceSeries, invoiceSeriesName, "IVASSOP", "Serie de IVA");

    FormPanel2 general = new FormPanel2();
    general.setBorder(new FormBorder());
    general.addRow("Almacén:", warehouse, warehouseName);
    general.addRow("Serie de IVA de facturas:", invoiceSeries, invoiceSeriesName);
    general.addRow("Tipo de IVA de portes:", shippingVat);
    general.addRow("Tipo de IVA de embalajes:", packagingVat);
    // Each check box goes on its own row with no label, because the box carries its own text.
    general.addComponentRow(costs);
    general.addComponentRow(sales);
    general.addComponentRow(confirmCosts);
    general.addComponentRow(confirmSales);
    general.addComponentRow(confirmDisposal);
    FormPanel2 mail = new FormPanel2();
    mail.setBorder(new FormBorder());
    mail.addRow("Servidor SMTP:", smtp);
    mail.addRow("Puerto:", port);
    mail.addRow("Seguridad:", security);
    // The certificate check is placed directly under the security choice it goes with.
    mail.addComponentRow(trust);
    mail.addRow("Usuario:", user);
    mail.addRow("Contraseña:", password);
    mail.addRow("Remitente:", sender);
    mail.addRow("e-mail CCO:", bcc);
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("General", general);
    tabs.addTab("Envío e-mail", mail);
    // The tabs fill the centre of the dialog's content panel, so they grow when the window is
    // resized.
    form.getContentPanel().add(tabs, BorderLayout.CENTER);
  }
}
