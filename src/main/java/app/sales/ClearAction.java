package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Action of a button's keyboard shortcut: it presses the button the shortcut is bound to.
 */
public final class ClearAction extends AbstractAction {

  private ClearAction() {
  }

  public static Action create() {
    return new ClearAction();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof AbstractButton && ((AbstractButton) e.getSource()).isEnabled())
      ((AbstractButton) e.getSource()).doClick();
  }
}
