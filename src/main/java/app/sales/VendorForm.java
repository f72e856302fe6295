package app.sales;

/**
 * Formato de impresión de los pedidos de venta (FORVENPED).
 */
class VendorForm extends OrderForm {

  final SalesOrderFormat parent;

  VendorForm(SalesOrderFormat owner) {
    super(owner, "FORVENPED");
    this.parent = owner;
    initialize();
  }
}
