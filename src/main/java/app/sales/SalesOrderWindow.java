package app.sales;

import lib.util.XDate;

/**
 * Ventana de pedidos de venta: la cabecera del pedido y sus líneas.
 */
public class SalesOrderWindow extends OrderWindow2 {

  /** Data module and general parameters of the company. */
  final ManagementParams session;
  final Session config;

  /** Contact type of the customers in CONTACTOS. */
  final String partyCode = "C";
  final String customerTable = "CLIENTES";
  final String customerLabel = "Cliente";
  final String customerTitle = "Cliente";

  OrderPanel2 orderForm;
  PedidoLineaForm linesPanel;
  RateAssignDialog rateDialog;

  public SalesOrderWindow(AppContext context, ManagementParams params) {
    super(context, params, "VENTAS");
    session = params;
    config = params.getGeneralParams();
    orderForm = new OrderPanel2(this, true);
    linesPanel = new PedidoLineaForm(this) {
    };
    linesPanel.initForm();
    orderForm.buildLayout();
  }

  /**
   * Whether the user may change the sales conditions: the packaging charge and the rate of the
   * order are locked otherwise.
   */
  boolean isFullVersion() {
    return canChangeConditions();
  }

  /** Locks a field that only users who may change the sales conditions edit. */
  void restrict(javax.swing.JComponent field) {
    field.setEnabled(false);
  }

  boolean showsCommissions() {
    return getApplication().getRights().hasRight("VER_COMISIONES_REPRESENTANTES");
  }

  /** The key of the order shown, for the mail of the order. */
  Object[] getMailKey() {
    return new Object[] { orderForm.year.getObject(), orderForm.series.getObject(), orderForm.number.getObject() };
  }

  /** Formulario 'Pedidos pendientes por serie'. */
  public static FormDescriptor pendingBySeriesListing(AppContext context, Session session) {
    String tags = "SERVIDO,SERIE,ANYO,NUMERO";
    FormDescriptor def = new FormDescriptor(context, "Ventas - Pedidos pendientes por serie", "VENPEDIDOS", tags, 1);
    def.addCodeColumn("SERIE", "S", 2, tags);
    def.addColumn("ANYO", "A\u00f1o", 4, tags);
    def.addColumn("NUMERO", " N\u00famero ", 6, tags);
    def.addColumn("CLIENTE", "", session.getCodeLength(), "SERVIDO,CLIENTE,ANYO,SERIE,NUMERO");
    def.addJoin("CLIENTE", "CODIGO", "CLIENTES S");
    def.addJoin("S.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
    def.addColumn("X.NOMBREF", "Cliente", 30);
    def.addDateColumn("FPEDIDO", "Fecha");
    def.addDecimalColumn("TOTPENDIENTE", "Total pdte.", 9, 2);
    return def;
  }
}
