package app.sales;

import javax.swing.ImageIcon;

/**
 * Icons named by the mail windows; blank placeholders like {@link AppIcons}.
 */
public final class Icons {

  public static final ImageIcon FILTER = AppIcons.blank();

  private Icons() {
  }
}
