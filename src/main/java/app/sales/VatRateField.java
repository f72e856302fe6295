/*
 * Panel that pairs a one-digit VAT type with a disabled decimal label filled by the supplied
 * formatter. Types 1 to 4 are accepted, and an empty type clears the label.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.swing.JPanel;

import lib.util.ObjectHolder;

/**
 * Tipo de IVA con etiqueta informativa.
 */
public class VatRateField extends JPanel implements ObjectHolder {

  private NumberField vatrate;

  private DecimalField lbl;

  private IntFunction formatter;

  public VatRateField(IntFunction formatter) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    vatrate = new NumberField(1);
    lbl = new DecimalField(2, -1, false);

    add(vatrate, BorderLayout.WEST);
    add(lbl, BorderLayout.CENTER);
    lbl.setEnabled(false);

    this.formatter = formatter;
    vatrate.addValidator(
            (Function<Boolean, Boolean>) x -> {
              // Every validation refreshes the label; an out-of-range value fails validation.
              Integer vl = vatrate.getInteger();
              if (vl != null && (vl < 1 || vl > 4)) {
                return false;
              }
              refreshRate();
              return true;
            });
  }

  /**
   * Actualizar tipo de IVA.
   */
  public void refreshRate() {
    Integer vl = vatrate.getInteger();
    // An empty type clears the label.
    if (vl == null) {
      lbl.setValue((Object) null);
    } else if (vl < 1 || vl > 4) {
      // Unlike the validator, this throws on an out-of-range value, so setValue(5) stores 5 and
      // then fails here.
      throw new RuntimeException("Tipo de IVA incorrecto: " + vl);
    } else {
      // For example, type 2 shows whatever the formatter returns for 2.
      lbl.setValue(formatter.apply(vl));
    }
  }

  @Override public void setObject(Object vl) { setValue(vl); }

  /**
   * Stores the value, then refreshes the label to match it.
   */
  public void setValue(Object vl) {
    vatrate.setValue(vl);
    refreshRate();
  }

  @Override
  public Object getObject() {
    return vatrate.getObject();
  }

  /**
   * Only the type field is switched; the label stays disabled.
   */
  @Override
  public void setEnabled(boolean vl) {
    vatrate.setEnabled(vl);
  }

  @Override
  public boolean isEnabled() {
    return vatrate.isEnabled();
  }
}
