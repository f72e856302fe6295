/*
 * Dialog with five percentage increments, one per numbered slot, for an automatic tariff or margin
 * update. The constructor is given the update type code, border title and description. On accept
 * it sends the owner's selection plus all five increments to PriceUpdateTask3, but only if at
 * least one increment is non-zero.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.XArray;

class IncrementUpdateWindow extends BaseDialog {
  private String          priceType;
  /**
   * Slot i on screen, counted from 1, maps to index i - 1. With five slots, labels run from "1:"
   * to "5:".
   */
  private DecimalField    incrementFields[] = new DecimalField[5];
  final PriceUpdateWindow owner;

  IncrementUpdateWindow(PriceUpdateWindow parent, String priceType, String title, String desc) {
    super(parent.getAppContext(), "Actualización de precios de artículos");
    owner = parent;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.priceType = priceType;

    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder(title));
    form.addVerticalSpace(2);
    for (int i = 1; i <= incrementFields.length; i++) {
      incrementFields[i - 1] = new DecimalField(5, 2);
      setInitialValue(incrementFields[i - 1], Numbers.ZERO);
      // The first increment starts a new labelled row. The other four are appended to that same
      // row as text plus field, so all five sit on one line.
      if (i == 1)
        form.addRowField(i + ":", incrementFields[i - 1]);
      else {
        form.addText(i + ":");
        form.addComponent(incrementFields[i - 1]);
      }
    }
    // Closes the increments row before the spacer and the accept prompt.
    form.newRow();

    form.addVerticalSpace(2);
    form.skipCell();
    form.addRowText("Pulse");
    form.addIcon(AppIcons.ACCEPT);
    form.addText("para realizar la actualización de " + desc + ".");
    getContentPane().add(form);
    loadDefaults();
  }

  /** {@inheritDoc} */
  @Override
  public void runUpdate() {
    // Six selection parameters come first, then exactly five increments in slot order. Parameter
    // positions are what PriceUpdateTask3 binds, so the count here is 11.
    XArray params = new XArray();
    params.add(priceType);
    params.add(owner.familyCodeField.getObject());
    params.add(owner.startArticleField.getObject());
    params.add(owner.endArticleField.getObject());
    params.add(owner.classifier.getCriteria());
    params.add(owner.classifier.getSelectedTypes());
    // Actualizar si al menos un incremento es diferente de cero
    boolean update = false;
    // All five values are added even when zero, so positions stay fixed. Example: 0, 3.5, 0, 0, 0
    // sets update to true and sends all five.
    for (DecimalField incrementField : incrementFields) {
      BigDecimal value = incrementField.getNumber();
      if (value.signum() != 0)
        update = true;
      params.add(value);
    }
    if (update)
      new PriceUpdateTask3(owner, params);
  }
}
