package app.sales;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lib.util.ObjectEquality;
import lib.util.ObjectHolder;

/**
 * A choice among options shown as radio buttons; each option has a label and the value the
 * field gives while it is chosen. With a title the options are framed under it.
 */
public class ChoiceField extends JPanel implements ObjectHolder {

  private final List<JRadioButton> buttons = new ArrayList<>();
  private final List<Object> values = new ArrayList<>();
  private ButtonGroup group = new ButtonGroup();
  private final List<ChangeListener> listeners = new ArrayList<>();
  private int selected = -1;
  /** How many listeners the last change told: those added after it have not learned the choice. */
  private int told;

  /**
   * @param vertical options one under another; else side by side
   */
  public ChoiceField(boolean vertical) {
    setVertical(vertical);
  }

  public ChoiceField(String title) {
    this(title, true);
  }

  public ChoiceField(String title, boolean vertical) {
    this(vertical);
    setBorder(new FormBorder(title));
  }

  public void setVertical(boolean vertical) {
    if (vertical)
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    else
      setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
  }

  public void setHorizontal() {
    setVertical(false);
  }

  /** Options side by side in rows of several; a vertical field keeps one a row, as narrow as its options. */
  public void setMultiline(boolean b) {
    if (b && !(getLayout() instanceof BoxLayout))
      setLayout(new GridLayout(0, 5));
  }

  // Options ---------------------------------------------------------------

  public void addOption(String label, Object value) {
    JRadioButton b = new JRadioButton(label);
    int index = buttons.size();
    b.addItemListener(e -> {
      if (b.isSelected() && selected != index) {
        selected = index;
        fireChange();
      }
    });
    // The first option is ticked as it is added, before its listeners come: a click on the option
    // already chosen tells them, if one was added since the last change, as a click on another would.
    b.addActionListener(e -> {
      if (listeners.size() > told)
        fireChange();
    });
    buttons.add(b);
    values.add(value);
    group.add(b);
    add(b);
    // The first option with a value is chosen until another is; an empty option before it is not.
    if (index == 0 || value != null && selected >= 0 && values.get(selected) == null)
      b.setSelected(true);
    revalidate();
  }

  public void addOption(String label) {
    addOption(label, (Object) label);
  }

  public void addChoice(String label, Object value) {
    addOption(label, value);
  }

  public void addChoice(String label) {
    addOption(label, (Object) label);
  }

  public void addKeyedChoice(String label, String value) {
    addOption(label, value);
  }

  public void addItem(String label, Object value) {
    addOption(label, value);
  }

  public void addItem(Object item) {
    addOption(String.valueOf(item), item);
  }

  /** With a null component (add("No", null)), adds an option whose value is null. */
  @Override
  public Component add(String label, Component c) {
    if (c != null)
      return super.add(label, c);
    addOption(label, null);
    return null;
  }

  /** An option without value: choosing it leaves the field empty. */
  public void addEmptyOption() {
    addOption("", (Object) null);
  }

  public void addEmpty() {
    addEmptyOption();
  }

  public void addBlank() {
    addEmptyOption();
  }

  public void addBlankOption() {
    addEmptyOption();
  }

  public void addEmptyItem() {
    addEmptyOption();
  }

  public void addEmptyChoice() {
    addEmptyOption();
  }

  /** Removes every option. */
  public void clear() {
    for (JRadioButton b : buttons)
      remove(b);
    buttons.clear();
    values.clear();
    group = new ButtonGroup();
    selected = -1;
    revalidate();
    repaint();
  }

  public void clearOptions() {
    clear();
  }

  public void clearItems() {
    clear();
  }

  public void clearChoices() {
    clear();
  }

  public void removeAllOptions() {
    clear();
  }

  public void removeOptions() {
    clear();
  }

  public void reset() {
    clear();
  }

  /** The radio button of an option, for callers that lay the options out themselves. */
  public JRadioButton getOption(int index) {
    return buttons.get(index);
  }

  // Value -----------------------------------------------------------------

  public int getSelectedIndex() {
    return selected;
  }

  /**
   * Chooses the option at index; -1 chooses none (the field then gives null), as a list or combo box.
   * Choosing the option already chosen (the first one is, as it is added) tells the listeners too, as
   * the touch windows show a family's articles from it.
   */
  public void setSelectedIndex(int index) {
    if (index < 0 && selected >= 0) {
      group.clearSelection();
      selected = -1;
      fireChange();
    } else if (index >= 0 && index == selected)
      fireChange();
    else if (index >= 0)
      buttons.get(index).setSelected(true);
  }

  public void selectFirst() {
    if (!buttons.isEmpty())
      setSelectedIndex(0);
  }

  @Override
  public Object getObject() {
    return selected < 0 ? null : values.get(selected);
  }

  /**
   * Chooses the option with that value; null, when no option has it (a record cleared for Nuevo),
   * chooses the first option, as the field starts; another value that no option has changes nothing.
   */
  @Override
  public void setObject(Object o) {
    for (int i = 0; i < values.size(); i++)
      if (ObjectEquality.isEqual(values.get(i), o)) {
        buttons.get(i).setSelected(true);
        return;
      }
    if (o == null && !buttons.isEmpty())
      buttons.get(0).setSelected(true);
  }

  public void setValue(Object o) {
    setObject(o);
  }

  /** Chooses the option with that value or, failing it, with that label. */
  public void select(Object o) {
    for (int i = 0; i < values.size(); i++)
      if (ObjectEquality.isEqual(values.get(i), o) || buttons.get(i).getText().equals(o)) {
        buttons.get(i).setSelected(true);
        return;
      }
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    for (JRadioButton r : buttons)
      r.setEnabled(b);
  }

  // Listeners -------------------------------------------------------------

  private void fireChange() {
    ChangeEvent e = new ChangeEvent(this);
    told = listeners.size();
    for (ChangeListener l : new ArrayList<>(listeners))
      l.stateChanged(e);
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  public void onChange(ChangeListener l) {
    listeners.add(l);
  }

  public void addChangeHandler(ChangeListener l) {
    listeners.add(l);
  }

  public void addValueListener(ChangeListener l) {
    listeners.add(l);
  }

  public void addValueChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  public void onSelectionChange(ChangeListener l) {
    listeners.add(l);
  }

  public void addSelectionListener(ChangeListener l) {
    listeners.add(l);
  }
}
