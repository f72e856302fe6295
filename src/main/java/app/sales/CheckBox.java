/*
 * Swing check box used as an ObjectHolder: getObject gives the ticked state as a Boolean, and a
 * key listener moves the focus on with Enter while auto-advance is on, as it is by default.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;

import lib.util.ObjectHolder;

/**
 * Check box holding a Boolean; null sets it unticked. Enter moves the focus on.
 */
public class CheckBox extends JCheckBox implements ObjectHolder {

  private boolean autoAdvance = true;

  public CheckBox() {
    this(null);
  }

  public CheckBox(String text) {
    super(text);
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (autoAdvance && e.getKeyCode() == KeyEvent.VK_ENTER)
          transferFocus();
      }
    });
  }

  @Override
  public Object getObject() {
    return isSelected();
  }

  @Override
  public void setObject(Object o) {
    // Only Boolean.TRUE ticks it; null, FALSE or any other object unticks it.
    setSelected(Boolean.TRUE.equals(o));
  }

  public void setValue(Object o) {
    setObject(o);
  }

  public void setChecked(boolean b) {
    setSelected(b);
  }

  public void setActive(boolean b) {
    setEnabled(b);
  }

  public void setAutoAdvance(boolean b) {
    autoAdvance = b;
  }
}
