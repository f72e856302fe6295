package app.sales;

import javax.swing.JLabel;

/**
 * A form that shows the name of a payment method's collection type in a label of its own.
 *
 * @see PaymentTypeLabelUpdater
 */
public class PaymentTypeView extends BaseForm {

  final JLabel typeLabel = new JLabel();

  public PaymentTypeView(Object owner, String table, String title) {
    super(owner, table, title);
  }
}
