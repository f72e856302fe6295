package app.sales;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane of the forms. A tab can be marked (its title drawn in the mark colour) to tell
 * that it holds something, as the notes tabs do when their text is not empty.
 */
public class TabbedPane extends JTabbedPane {

  private static final Color MARK = new Color(0, 0, 160);

  public TabbedPane() {
  }

  /**
   * A tab whose fields are off has its title dimmed; it stays selectable, since the box that turns
   * them on may be in it (the address tabs of the notes and orders).
   */
  public void setTabEnabled(int index, boolean enabled) {
    setForegroundAt(index, enabled ? null : Color.GRAY);
  }

  public void setTabMarked(int index, boolean marked) {
    setForegroundAt(index, marked ? MARK : null);
  }

  /** Called by a text panel of a tab when it becomes empty or gets text. */
  public void contentChanged(Component tab, boolean hasContent) {
    int i = indexOfComponent(tab);
    if (i >= 0)
      setTabMarked(i, hasContent);
  }

  public void setTabsFocusable(boolean b) {
    setFocusable(b);
  }
}
