package app.sales;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;

/**
 * Message, confirmation and option dialogs. The owner may be a component or any other object
 * (a context, a module); only a component places the dialog over it. The type constants are
 * JOptionPane's message types.
 */
public final class Dialogs {

  public static final int ERROR = JOptionPane.ERROR_MESSAGE;
  public static final int INFORMATION = JOptionPane.INFORMATION_MESSAGE;
  public static final int INFO = INFORMATION;
  public static final int INFORMATION_MESSAGE = INFORMATION;
  public static final int MESSAGE = JOptionPane.PLAIN_MESSAGE;
  public static final int WARNING = JOptionPane.WARNING_MESSAGE;
  public static final int QUESTION = JOptionPane.QUESTION_MESSAGE;
  public static final int QUESTION_MESSAGE = QUESTION;
  public static final int defaultOption = QUESTION;

  private Dialogs() {
  }

  static Component parentOf(Object owner) {
    return owner instanceof Component ? (Component) owner : null;
  }

  /** Shows the options as buttons; gives the one chosen, or null when the dialog is closed. */
  public static String showOptions(Object owner, String title, String message, String[] options, int type) {
    int i = JOptionPane.showOptionDialog(parentOf(owner), wrap(message), title, JOptionPane.DEFAULT_OPTION, type,
        null, options, options[0]);
    return i < 0 ? null : options[i];
  }

  /**
   * The message with each line longer than 100 characters broken at its last space before that (else after its last
   * comma, in an SQL statement's column list, else at 100), so that the dialog and its buttons stay on the screen.
   */
  static String wrap(String message) {
    if (message == null)
      return null;
    StringBuilder b = new StringBuilder();
    for (String line : message.split("\n", -1)) {
      while (line.length() > 100) {
        int cut = line.lastIndexOf(' ', 100);
        cut = cut > 0 ? cut : line.lastIndexOf(',', 99) + 1;
        cut = cut > 0 ? cut : 100;
        b.append(line, 0, cut).append('\n');
        line = line.substring(line.charAt(cut) == ' ' ? cut + 1 : cut);
      }
      b.append(line).append('\n');
    }
    return b.substring(0, b.length() - 1);
  }

  public static String choose(Object owner, String title, String message, String[] options, int type) {
    return showOptions(owner, title, message, options, type);
  }

  public static String askOption(Object owner, String title, String message, String[] options, int type) {
    return showOptions(owner, title, message, options, type);
  }

  /** True when the first button (yes) is chosen. */
  public static boolean confirm(Object owner, String title, String message, String yes, String no, int type) {
    return yes.equals(showOptions(owner, title, message, new String[] { yes, no }, type));
  }

  public static boolean ask(Object owner, String title, String message, String yes, String no, int type) {
    return confirm(owner, title, message, yes, no, type);
  }

  public static boolean showConfirm(Object owner, String title, String message, String yes, String no, int type) {
    return confirm(owner, title, message, yes, no, type);
  }

  public static void showMessage(Object owner, String title, String message, String button, int type) {
    showOptions(owner, title, message, new String[] { button }, type);
  }

  public static void message(Object owner, String title, String message, String button, int type) {
    showMessage(owner, title, message, button, type);
  }

  public static void showNotice(Object owner, String title, String message, String button, int type) {
    showMessage(owner, title, message, button, type);
  }

  public static void showWarning(Object owner, String title, String message, String button, int type) {
    showMessage(owner, title, message, button, type);
  }

  public static void inform(Object owner, Object title, String message, String button, int type) {
    showMessage(owner, String.valueOf(title), message, button, type);
  }

  /** Reports an error: its message, and the trace of an unexpected one. */
  public static void showError(Object owner, Throwable x) {
    String message = x.getMessage();
    if (message == null || x instanceof NullPointerException || x instanceof ClassCastException) {
      StringWriter w = new StringWriter();
      x.printStackTrace(new PrintWriter(w));
      message = "Se ha producido un error inesperado:\n" + w.toString().lines().limit(12).reduce((a, b) -> a + "\n" + b).orElse("");
    }
    showMessage(owner, "Error", message, "Aceptar", ERROR);
  }
}
