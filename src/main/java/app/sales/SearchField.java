package app.sales;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button placed beside the fields of a form (search, run, help...), with text, an icon or both.
 */
public class SearchField extends JButton {

  public SearchField(String text) {
    super(text);
  }

  public SearchField(Icon icon) {
    super(icon);
  }

  /**
   * @param iconAfter whether the icon goes after the text
   */
  public SearchField(String text, Icon icon, boolean iconAfter) {
    super(text, icon);
    if (iconAfter)
      setHorizontalTextPosition(SwingConstants.LEADING);
  }
}
