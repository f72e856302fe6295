/*
 * While a SerialField has focus, its text uses the default foreground; on focus loss updateColor
 * brings back the validity colour.
 */
package app.sales;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.UIManager;

class SerialFieldFocusListener extends FocusAdapter {

  final SerialField owner;

  SerialFieldFocusListener(SerialField field) {
    owner = field;
  }

  @Override
  public void focusGained(FocusEvent x) {
    owner.setForeground((Color) UIManager.get("TextField.foreground"));
  }

  @Override
  public void focusLost(FocusEvent x) {
    owner.updateColor();
  }
}
