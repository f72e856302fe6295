package app.sales;

import javax.swing.JPasswordField;

import lib.util.ObjectHolder;

/**
 * Password field holding its text as a String, null when empty.
 */
public class PasswordField extends JPasswordField implements ObjectHolder {

  public PasswordField(int columns) {
    super(columns);
  }

  @Override
  public Object getObject() {
    return getValue();
  }

  @Override
  public void setObject(Object o) {
    // A password read from a binary column (PARCOMPRAS.MAILPASS) comes as its bytes.
    setText(o == null ? "" : o instanceof byte[] ? new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8) : o.toString());
  }

  public String getValue() {
    String s = new String(getPassword());
    return s.isEmpty() ? null : s;
  }

  public void setValue(Object o) {
    setObject(o);
  }

  public String getPasswordText() {
    return getValue();
  }

  public String getPasswordValue() {
    return getValue();
  }
}
