package app.sales;

import java.awt.EventQueue;

/**
 * Campo cuyo valor sólo cuenta si el campo de origen está vacío.
 * <p>Fuera del hilo de eventos, la habilitación se aplica de forma diferida.
 */
public class DeferredEnableField extends TextField {

  private TextField src;

  private volatile boolean cmm;

  public DeferredEnableField(int length, TextField src) {
    super(length);
    this.src = src;
  }

  @Override
  public Object getObject() {
    // While the source field has a value, this one returns null.
    return src.getObject() == null ? super.getObject() : null;
  }

  @Override
  public void setEnabled(boolean vl) {
    if (EventQueue.isDispatchThread()) {
      // Turns off any pending deferred change so it does not overwrite this one.
      cmm = false;
      super.setEnabled(vl);
    } else {
      // Only the last deferred call counts if a direct one follows.
      cmm = true;
      EventQueue.invokeLater(() -> {
        if (cmm) super.setEnabled(vl);
      });
    }
  }
}
