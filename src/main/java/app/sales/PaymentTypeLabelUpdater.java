package app.sales;

import lib.util.MutableValueHolder;

/**
 * 
 * This <code>MutableValueHolder</code> class shows the name of the payment
 * type set on it in the label of <code>PaymentTypeView</code>.
 * 
 * @see PaymentTypeModel
 * @see PaymentTypeView
 * @see MutableValueHolder
 * 
 */
class PaymentTypeLabelUpdater extends MutableValueHolder {

  final PaymentTypeModel source;
  final PaymentTypeView panel;

  PaymentTypeLabelUpdater(PaymentTypeView panel,
                           PaymentTypeModel source) {
    super();
    this.panel = panel;
    this.source = source;
  }

  /**
   * Maps the stored payment code to a label: null is Caja, B is Banco, R is Cobrador, A is
   * Reembolso. Any other value throws AssertionError, and the value itself is never stored.
   */
  @Override
  public void setObject(Object value) {
    if (value == null) {
      panel.typeLabel.setText("Caja");
    }
    else if (value.equals("B")) {
      panel.typeLabel.setText("Banco");
    }
    else if (value.equals("R")) {
      panel.typeLabel.setText("Cobrador");
    }
    else if (value.equals("A")) {
      panel.typeLabel.setText("Reembolso");
    }
    else throw new AssertionError();
  }

} //PaymentTypeLabelUpdater
