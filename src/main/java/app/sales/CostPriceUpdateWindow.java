/*
 * Dialog that asks for one percentage increment on cost prices and, on accept, starts a background
 * price update. The update covers the article range, family and type selection held by the owning
 * PriceUpdateWindow. The field starts at zero, and runUpdate starts nothing while it stays zero.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.XArray;

class CostPriceUpdateWindow extends BaseDialog {
  /**
   * Five digits with two decimals, read as a percentage by the label "%".
   */
  private DecimalField  costIncrementField = new DecimalField(5, 2);
  final PriceUpdateWindow owner;

  CostPriceUpdateWindow(PriceUpdateWindow parent) {
    super(parent.getAppContext(), "Actualización de precios de artículos");
    owner = parent;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setInitialValue(costIncrementField, Numbers.ZERO);
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addFieldWithUnit("Incremento de precios de coste:", costIncrementField, "%");
    form.addVerticalSpace(2);
    form.addLabel("Pulse", 2);
    form.addIcon(AppIcons.ACCEPT);
    form.addText("para realizar la actualización de precios de coste.");
    getContentPane().add(form);
    loadDefaults();
  }

  /** {@inheritDoc} */
  @Override
  public void runUpdate() {
    BigDecimal increment = costIncrementField.getNumber();
    // Actualizar si el incremento es diferente de cero
    if (increment.signum() != 0) {
      XArray params = new XArray();
      // "C" fills the same first slot that IncrementUpdateWindow fills with "T" or "M".
      // PriceUpdateTask3 binds elements by position, so this order, ending with the single
      // increment, must stay fixed.
      params.add("C");
      params.add(owner.familyCodeField.getObject());
      params.add(owner.startArticleField.getObject());
      params.add(owner.endArticleField.getObject());
      params.add(owner.classifier.getCriteria());
      params.add(owner.classifier.getSelectedTypes());
      params.add(increment);
      // The task receives the owner, not this dialog, as its parent, so it reports progress
      // against the shared price update window.
      new PriceUpdateTask3(owner, params);
    }
  }
}
