package app.sales;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Generación automática de series: the finished goods of the order that have no serial number
 * get consecutive ones, from the first serial given (its trailing digits are counted on).
 */
class SerialGenerationDialog extends BaseDialog {

	final ManufacturingWindow parent;
	private final TextField first = new TextField(20, true);

	SerialGenerationDialog(ManufacturingWindow parent) {
		super(parent, "Fabricación - Generación de series");
		this.parent = parent;
		requireField(first, "Primera serie");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Primera serie:", first);
		getContentPane().add(panel);
	}

	@Override
	public void open() {
		showDialog();
	}

	/** The serial that follows another: its trailing number plus one, keeping its width. */
	static String next(String serial) {
		int i = serial.length();
		while (i > 0 && Character.isDigit(serial.charAt(i - 1)))
			i--;
		if (i == serial.length())
			return serial + "1";
		String digits = serial.substring(i);
		String n = new BigInteger(digits).add(BigInteger.ONE).toString();
		while (n.length() < digits.length())
			n = "0" + n;
		return serial.substring(0, i) + n;
	}

	@Override
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
			java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {
		FieldMap order = parent.headerPanel.getFieldMap();
		Object[] key = { order.get("ANYO"), order.get("SERIE"), order.get("NUMERO") };
		List<Object> lines = new ArrayList<>();
		try (PreparedStatement st = getConnection().prepareStatement(
				"SELECT LINEA FROM FABRICENT WHERE ANYO=? AND SERIE=? AND NUMERO=? AND ARTSERIE IS NULL ORDER BY LINEA")) {
			for (int i = 0; i < 3; i++)
				st.setObject(i + 1, key[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				lines.add(rs.getObject(1));
		}
		String serial = first.getString().trim();
		try (PreparedStatement st = getConnection().prepareStatement(
				"UPDATE FABRICENT SET ARTSERIE=? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?")) {
			for (Object line : lines) {
				st.setObject(1, serial);
				for (int i = 0; i < 3; i++)
					st.setObject(i + 2, key[i]);
				st.setObject(5, line);
				st.executeUpdate();
				serial = next(serial);
			}
		}
		parent.linesPanel.reload();
	}
}
