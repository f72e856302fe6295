package app.sales;

import java.awt.event.KeyEvent;

/**
 * Tax identification number (NIF, CIF, NIE or a foreign number): upper case, no spaces.
 */
public class NifField extends TextField {

  public NifField() {
    super(15, true);
  }

  /** Declared here so the package can hand keys to the field (the signature pad does). */
  @Override
  protected void processKeyEvent(KeyEvent e) {
    super.processKeyEvent(e);
  }
}
