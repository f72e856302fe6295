package app.sales;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Held by a grid while it handles a key that moves or commits: the grid shows the wait cursor
 * until the snapshot is released.
 */
public final class UndoSnapshot {

  private final Component component;
  private final Cursor cursor;

  public UndoSnapshot(Object owner) {
    component = owner instanceof Component ? (Component) owner : null;
    cursor = component == null ? null : component.getCursor();
    if (component != null)
      component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void release() {
    if (component != null)
      component.setCursor(cursor);
  }
}
