package app.sales;

import java.math.BigDecimal;

import lib.util.ObjectHolder;

/**
 * Read-only amount of credit risk still available: the risk limit less the pending payments,
 * deliveries and invoices, whose sum is written to the current-risk field. Without a limit
 * nothing is shown.
 */
public class RiskField extends DecimalField {

  private final DecimalField currentRisk;

  public RiskField(DecimalField currentRisk) {
    super(9, 2);
    this.currentRisk = currentRisk;
    setEnabled(false);
    currentRisk.setEnabled(false);
  }

  public void update(ObjectHolder limit, ObjectHolder payments, ObjectHolder deliveries, ObjectHolder invoices) {
    BigDecimal risk = amount(payments).add(amount(deliveries)).add(amount(invoices));
    currentRisk.setObject(risk);
    BigDecimal l = (BigDecimal) limit.getObject();
    setObject(l == null ? null : l.subtract(risk));
  }

  private static BigDecimal amount(ObjectHolder h) {
    Object o = h.getObject();
    return o == null ? BigDecimal.ZERO : (BigDecimal) o;
  }
}
