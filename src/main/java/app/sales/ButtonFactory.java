/*
 * Builds the tool bar's tool-tip captions and keyboard shortcuts: each strokeXxx method fixes one
 * key, and the matching captionXxx method appends that key's printed name to a button name through
 * withKey and keyText. setCaptionWithKey (and configure, which only forwards to it) also registers
 * Ctrl plus a key in the button's focused-window input map. The methods keep no state and can be
 * called in any order.
 */
package app.sales;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Captions (tool tips with their shortcut) and keyboard shortcuts of the tool bar buttons.
 */
public final class ButtonFactory {

  private ButtonFactory() {
  }

  /** Base size of the interface font. */
  public static int getFontSize() {
    Font f = UIManager.getFont("Button.font");
    // Falls back to 12 when the look and feel defines no button font.
    return f == null ? 12 : f.getSize();
  }

  private static String withKey(String name, KeyStroke ks) {
    // Four spaces set the shortcut apart from the name, e.g. "Borrar    Ctrl+Delete".
    return name + "    " + keyText(ks);
  }

  static String keyText(KeyStroke ks) {
    // A stroke with no modifiers prints only its key ("F2"); otherwise the modifiers are joined to
    // the key with "+", as in "Ctrl+Z", both named as AWT names them for the current locale.
    String mods = InputEvent.getModifiersExText(ks.getModifiers());
    return (mods.isEmpty() ? "" : mods + "+") + KeyEvent.getKeyText(ks.getKeyCode());
  }

  public static KeyStroke strokeClear() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
  }

  public static KeyStroke strokeDelete() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK);
  }

  public static KeyStroke strokeUndo() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
  }

  public static KeyStroke strokeFind() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK);
  }

  public static KeyStroke strokeFindAgain() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
  }

  public static KeyStroke strokeHelp() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
  }

  /** The shortcut of a window's own action button. */
  public static KeyStroke getShortcut() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
  }

  public static String captionClear(String name) {
    return withKey(name, strokeClear());
  }

  public static String captionDelete(String name) {
    return withKey(name, strokeDelete());
  }

  public static String captionUndo(String name) {
    return withKey(name, strokeUndo());
  }

  public static String captionFind(String name) {
    return withKey(name, strokeFind());
  }

  public static String captionFindAgain(String name) {
    return withKey(name, strokeFindAgain());
  }

  /** Caption of the help buttons. */
  public static String captionFor(String name) {
    return withKey(name, strokeHelp());
  }

  /** Caption of the button bound to {@link #getShortcut()}. */
  public static String caption(String name) {
    return withKey(name, getShortcut());
  }

  public static void setCaption(AbstractButton b, String caption) {
    b.setToolTipText(caption);
  }

  /** Sets the caption and binds Ctrl with the key to press the button. */
  public static void setCaptionWithKey(AbstractButton b, String caption, int keyCode, String letter) {
    KeyStroke ks = KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK);
    // The printed letter comes from the letter argument, not from keyCode, so callers must pass a
    // matching pair.
    b.setToolTipText(caption + "    Ctrl+" + letter);
    // The caption is the action-map key, so two buttons with the same caption in one window share
    // a single entry.
    b.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, caption);
    b.getActionMap().put(caption, ClearAction.create());
  }

  public static void configure(AbstractButton b, String caption, int keyCode, String letter) {
    setCaptionWithKey(b, caption, keyCode, letter);
  }
}
