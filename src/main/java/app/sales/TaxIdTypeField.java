package app.sales;

import java.awt.Component;

import javax.swing.JComboBox;

import lib.util.ObjectEquality;
import lib.util.ObjectHolder;

/**
 * Drop-down choice among options, each a label with the value the field gives while it is
 * chosen (the tax identification type, a state...).
 */
public class TaxIdTypeField extends JComboBox<TaxIdTypeField.Option> implements ObjectHolder {

  static final class Option {
    final String label;
    final Object value;

    Option(String label, Object value) {
      this.label = label;
      this.value = value;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public TaxIdTypeField() {
  }

  public void addOption(String label, Object value) {
    addItem(new Option(label, value));
  }

  public void addChoice(String label, Object value) {
    addOption(label, value);
  }

  /** With a null component, adds an option without value (an empty choice). */
  @Override
  public Component add(String label, Component c) {
    if (c != null)
      return super.add(label, c);
    addOption(label, null);
    return null;
  }

  @Override
  public Object getObject() {
    Option o = (Option) getSelectedItem();
    return o == null ? null : o.value;
  }

  /**
   * Chooses the option with that value; none is chosen when no option has it, but a field cleared
   * (null) without an empty option shows its first one, as a choice always holds a value.
   */
  @Override
  public void setObject(Object v) {
    for (int i = 0; i < getItemCount(); i++)
      if (ObjectEquality.isEqual(getItemAt(i).value, v)) {
        setSelectedIndex(i);
        return;
      }
    setSelectedIndex(v == null && getItemCount() > 0 ? 0 : -1);
  }

  public void setValue(Object v) {
    setObject(v);
  }
}
