package app.sales;

import javax.swing.text.DefaultCaret;

/**
 * Caret of the text areas: the selection stays shown when the area loses the focus.
 */
public class CustomCaret extends DefaultCaret {

  @Override
  public void setSelectionVisible(boolean visible) {
    super.setSelectionVisible(true);
  }
}
