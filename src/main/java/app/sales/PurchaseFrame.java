package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;

/**
 * Ventana de pedidos de compra: la cabecera del pedido y sus líneas.
 */
public class PurchaseFrame extends OrderWindow2 {

  /** Data module of the company. */
  final ManagementParams parameters;

  PurchaseOrderHeader orderForm;
  /** The lines of the order, from which forecasts are turned into lines. */
  OrderLineForm forecastForm;

  public PurchaseFrame(AppContext context, ManagementParams params) {
    super(context, params, "COMPRAS");
    parameters = params;
    orderForm = new PurchaseOrderHeader(this);
    forecastForm = new OrderLineForm(this, true);
    orderForm.buildLayout();
  }

  /** Cabecera del pedido de compra: el proveedor, sus condiciones, la dirección de envío y las observaciones. */
  static final class PurchaseOrderHeader extends OrderFormBase {

    final PurchaseFrame frame;

    PurchaseOrderHeader(PurchaseFrame frame) {
      super(frame);
      this.frame = frame;
      initForm();
    }

    @Override
    protected void loadTabs() {
      ConstantValueHolder type = new ConstantValueHolder("P");
      FieldMap map = new FieldMap();
      map.put("CODIGO", customerField);
      map.put("TIPO", type);
      // The supplier's VAT flag: the lines take their article's VAT type only with it.
      map.put("IVA", vatType);
      map.put("FORMAPAGO", new DefaultChainedValueHolder(paymentForm));
      map.put("DTOCOM", new DefaultChainedValueHolder(commercialDiscount));
      map.put("DTOESP", new DefaultChainedValueHolder(specialDiscount));
      map.put("DTOPPAG", new DefaultChainedValueHolder(ppagDiscount));
      addLookup("CODIGO", map, "PROVEEDORES", "Proveedor");
      setRequired(customerField, "Proveedor");
      map = new FieldMap();
      map.put("TIPO", type);
      map.put("CODIGO", customerField);
      map.put("NOMBREF", addressField);
      addJoin("TIPO,CODIGO", map, "CONTACTOS");
      addNameLookup(paymentForm, paymentFormName, "FORMASPAGO", "Forma de pago");
    }

    @Override
    protected TabbedPane createContentPane() {
      TabbedPane tabs = new TabbedPane();
      tabs.addTab("Datos", buildDataPanel());
      tabs.addTab("Líneas", frame.forecastForm.getPanel());
      tabs.addTab("Dirección envío", buildShippingPanel());
      tabs.addTab("Observaciones", notes);
      tabs.addTab("Observaciones internas", internalNotes);
      return tabs;
    }

    /** The Datos tab as the sales order lays it out, with what a purchase order holds. */
    private JComponent buildDataPanel() {
      FormPanel2 data = buildDataFields();
      data.addGap(6);
      data.addRow("Cambio:", exchangeRate, exchangeInfo);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(data, BorderLayout.WEST);
      panel.add(buildConditionsPanel(), BorderLayout.CENTER);
      JPanel res = new JPanel(new BorderLayout());
      res.add(panel, BorderLayout.NORTH);
      return res;
    }
  }
}
