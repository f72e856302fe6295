package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Menu of options shown as a column of buttons in a small modal dialog; choosing one closes it
 * and gives that option's value (its label when it has none), closing it gives null. Items are
 * named by label or by value when enabling them.
 */
public class PopupMenu {

  private static final class Item {
    final String label;
    final Object value;
    boolean enabled = true;

    Item(String label, Object value) {
      this.label = label;
      this.value = value;
    }
  }

  private final Object owner;
  private final String title;
  private final boolean cancelButton;
  private final List<Item> items = new ArrayList<>();
  private boolean active = true;
  private JDialog dialog;
  private Object result;

  public PopupMenu(Object owner, Object title) {
    this(owner, title, true);
  }

  /**
   * @param title the dialog title, or a component whose window title is used
   * @param cancelButton whether a "Cancelar" button closes the menu without a choice
   */
  public PopupMenu(Object owner, Object title, boolean cancelButton) {
    this.owner = owner;
    this.title = title instanceof Component ? windowTitle((Component) title) : String.valueOf(title);
    this.cancelButton = cancelButton;
  }

  private static String windowTitle(Component c) {
    Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
        : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
  }

  // Items -------------------------------------------------------------------

  public void addItem(String label, Object value) {
    items.add(new Item(label, value));
    dialog = null;
  }

  public void addItem(String label) {
    addItem(label, label);
  }

  public void addOption(String label) {
    addItem(label, label);
  }

  public void addOption(String label, Object value) {
    addItem(label, value);
  }

  public void addAction(String label) {
    addItem(label, label);
  }

  public void setItemEnabled(String key, boolean enabled) {
    for (Item i : items)
      if (i.label.equals(key) || key.equals(i.value))
        i.enabled = enabled;
    dialog = null;
  }

  public void setActionEnabled(String key, boolean enabled) {
    setItemEnabled(key, enabled);
  }

  /** Puts back an item disabled before. */
  public void setItemVisible(String key) {
    setItemEnabled(key, true);
  }

  /**
   * Whether the window shows its touch layout (the point of sale with families: isCashOpen); the
   * menu is this same dialog of buttons either way.
   */
  public void setActive(boolean b) {
    active = b;
  }

  // Showing -----------------------------------------------------------------

  /** The buttons of the items, and the cancel button. */
  protected JComponent createContent() {
    JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
    panel.setBorder(new EmptyBorder(8, 8, 8, 8));
    for (Item i : items) {
      JButton b = new JButton(i.label);
      b.setEnabled(i.enabled);
      b.addActionListener(e -> close(i.value));
      panel.add(b);
    }
    if (cancelButton) {
      JButton b = new JButton("Cancelar");
      b.addActionListener(e -> close(null));
      panel.add(b);
    }
    return panel;
  }

  /** Builds the dialog of the menu. */
  protected void build() {
    Component parent = Dialogs.parentOf(owner);
    Window w = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
    dialog = new JDialog(w, title, JDialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().add(createContent(), BorderLayout.CENTER);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
  }

  private void close(Object value) {
    result = value;
    dialog.setVisible(false);
  }

  /** Shows the menu and waits for the choice. */
  public Object getResult() {
    if (dialog == null)
      build();
    result = null;
    dialog.setVisible(true);
    return result;
  }

  public Object show() {
    return getResult();
  }

  public Object choose() {
    return getResult();
  }

  public Object select() {
    return getResult();
  }

  public Object showMenu() {
    return getResult();
  }

  public Object popup() {
    return getResult();
  }

  public Object showDialog() {
    return getResult();
  }

  public Object getSelection() {
    return getResult();
  }

  public Object getSelectedItem() {
    return getResult();
  }
}
