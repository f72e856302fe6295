package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lib.util.XorStringCodec;

/**
 * Certificado digital (PARKEYSTORE, row 1): the PKCS#12 file that the invoices are signed with and
 * that the tax agencies' services are called with, and its password. Once the file opens with the
 * password, the certificate's subject, serial number and issuer (CertificateInfo) are shown.
 */
public class CertificateWindow extends BaseWindow {

	private final JTextField fileName = new JTextField(30);
	private final PasswordField password = new PasswordField(20);
	private final JLabel subject = new JLabel(" ");
	private final JLabel serialNumber = new JLabel(" ");
	private final JLabel issuer = new JLabel(" ");
	/** The keystore shown: the one stored, or the file chosen. */
	private byte[] keystore;

	public CertificateWindow(AppContext context) {
		super(context);
		setTitle("Certificado digital");
		fileName.setEditable(false);
		JButton choose = new JButton("Examinar...");
		choose.addActionListener(e -> choose());
		JButton save = new JButton("Grabar");
		save.addActionListener(e -> save());

		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Fichero:", fileName, choose);
		form.addRow("Contraseña:", password);
		form.addRow("Titular:", subject);
		form.addRow("Número de serie:", serialNumber);
		form.addRow("Emisor:", issuer);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(save);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		load();
	}

	/** Shows the certificate stored. */
	private void load() {
		try (PreparedStatement st = getConnection().prepareStatement("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=?")) {
			st.setObject(1, 1);
			ResultSet rs = st.executeQuery();
			if (rs.next() && rs.getBytes("KEYSTORE") != null) {
				keystore = rs.getBytes("KEYSTORE");
				fileName.setText("(grabado)");
				password.setObject(XorStringCodec.decode(rs.getBytes("PASSWD")));
				if (password.getValue() != null)
					show(open());
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/** Reads the file that the user chooses and shows its certificate when the password opens it. */
	private void choose() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		try {
			keystore = Files.readAllBytes(file.toPath());
			fileName.setText(file.getPath());
			show(null);
			if (password.getValue() != null)
				show(open());
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/** Stores the keystore and its password, once the password opens it. */
	private void save() {
		try {
			if (keystore == null)
				throw new ValidationException("Falta el fichero del certificado.");
			show(open());
			byte[] passwd = XorStringCodec.encode(password.getValue());
			try (PreparedStatement up = getConnection().prepareStatement("UPDATE PARKEYSTORE SET KEYSTORE=?,PASSWD=? WHERE CODIGO=?")) {
				up.setObject(1, keystore);
				up.setObject(2, passwd);
				up.setObject(3, 1);
				if (up.executeUpdate() > 0)
					return;
			}
			try (PreparedStatement in = getConnection().prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (?,?,?)")) {
				in.setObject(1, 1);
				in.setObject(2, keystore);
				in.setObject(3, passwd);
				in.executeUpdate();
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/** The certificate of the keystore's private key, opened with the password. */
	private CertificateInfo open() throws Exception {
		String p = password.getValue();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			store.load(new ByteArrayInputStream(keystore), p == null ? new char[0] : p.toCharArray());
		} catch (java.io.IOException ex) {
			throw new ValidationException("La contraseña del certificado no es correcta.");
		}
		for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (store.isKeyEntry(alias))
				return new CertificateInfo((X509Certificate) store.getCertificate(alias));
		}
		throw new ValidationException("El certificado digital no tiene clave privada.");
	}

	private void show(CertificateInfo info) {
		subject.setText(info == null ? " " : info.getSubjectName());
		serialNumber.setText(info == null ? " " : info.getSerialNumber());
		issuer.setText(info == null ? " " : info.getIssuerName());
	}
}
