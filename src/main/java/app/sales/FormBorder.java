package app.sales;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Frame around a group of fields of a form, with the group's title when it has one.
 */
public class FormBorder extends TitledBorder {

  public FormBorder() {
    this(null);
  }

  public FormBorder(String title) {
    super(BorderFactory.createEtchedBorder(), title);
  }
}
