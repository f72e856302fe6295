package app.sales;

/**
 * Older name of the {@link Dialogs} helpers, kept for the callers that use it.
 */
public final class MessageBox {

  public static final int WARNING = Dialogs.WARNING;
  public static final int QUESTION = Dialogs.QUESTION;

  private MessageBox() {
  }

  public static String showOptions(Object owner, String title, String message, String[] options, int type) {
    return Dialogs.showOptions(owner, title, message, options, type);
  }

  public static boolean confirm(Object owner, String title, String message, String yes, String no, int type) {
    return Dialogs.confirm(owner, title, message, yes, no, type);
  }
}
