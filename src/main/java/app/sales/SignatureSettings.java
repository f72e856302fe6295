package app.sales;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * The certificate that documents are digitally signed with (the PKCS#12 keystore of PARKEYSTORE)
 * and whether the signature shows at the foot of the document. The certificate's password is
 * asked of the user when a signature is about to be made, and checked by opening the keystore
 * with it.
 */
public class SignatureSettings {

  private final byte[] keystore;
  private boolean visible = true;
  private String password;

  public SignatureSettings(byte[] keystore) {
    this.keystore = keystore;
  }

  /** The settings of the database, or null when it has no certificate. */
  public static SignatureSettings read(Connection c) throws SQLException {
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT KEYSTORE FROM PARKEYSTORE WHERE CODIGO=1")) {
      byte[] ks = rs.next() ? rs.getBytes("KEYSTORE") : null;
      return ks == null ? null : new SignatureSettings(ks);
    }
  }

  public boolean isSignatureVisible() {
    return visible;
  }

  public boolean isVisibleByDefault() {
    return visible;
  }

  public void setSignatureVisible(boolean b) {
    visible = b;
  }

  public void setVisibleSignature(boolean b) {
    visible = b;
  }

  /** The certificate's password, asked of the user when not known yet; null if not given. */
  public String getPassword() {
    if (password == null) {
      JPasswordField field = new JPasswordField(20);
      int r = JOptionPane.showConfirmDialog(null, field, "Contraseña del certificado",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (r == JOptionPane.OK_OPTION && field.getPassword().length > 0)
        password = new String(field.getPassword());
    }
    return password;
  }

  /** Whether the certificate opens with the password; a wrong one is told and forgotten. */
  public boolean check() {
    String p = getPassword();
    if (p == null)
      return false;
    if (opens(keystore, p))
      return true;
    password = null;
    Dialogs.showMessage(null, "Firma digital", "La contraseña del certificado no es correcta.", "Aceptar", Dialogs.ERROR);
    return false;
  }

  /**
   * Gets the certificate ready for signing.
   *
   * @param askAgain whether to ask for the password even when it is known
   */
  public boolean activate(boolean askAgain) {
    if (askAgain)
      password = null;
    return check();
  }

  static boolean opens(byte[] keystore, String password) {
    try {
      KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(keystore), password.toCharArray());
      return true;
    } catch (Exception x) {
      return false;
    }
  }
}
