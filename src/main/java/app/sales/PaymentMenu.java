package app.sales;

/**
 * Menú de cobro del punto de venta: cómo se cierra la venta en curso (ticket, factura, nota,
 * albarán o venta aparcada).
 */
class PaymentMenu extends PopupMenu {

  PaymentMenu(PosWindow pos) {
    super(pos, pos.getTitle() + " - Cobro");
  }
}
