/*
 * Adds operator-specific writes after the base save and update. A HORAPASS value, if present, is
 * digested and written to OPERARIOS for the edited CODIGO. On update, an operator whose OPERARIOS
 * row is not ACTIVO also loses its OPERRFID rows. Both statements are prepared on first use,
 * reused by later calls, and closed and cleared in close().
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.Md5Util;

public class OperatorForm extends BaseDocument {
	private PreparedStatement passStatement;
	private PreparedStatement rfidStatement;

	@Override
	public void save() throws SQLException {
		super.save();
		savePassTime();
	}

	@Override
	public void update() throws SQLException {
		super.update();
		savePassTime();
		deleteRfid();
	}

	// Stores the HORAPASS value in digested form.
	private void savePassTime() throws SQLException {
		// A form without a HORAPASS field leaves the stored value as it is.
		if (!hasField("HORAPASS"))
			return;
		if (passStatement == null)
			passStatement = prepare("UPDATE OPERARIOS SET HORAPASS=? WHERE CODIGO=?");
		String passwordText = (String) getField("HORAPASS");
		passStatement.setObject(1, Md5Util.digestString(passwordText));
		passStatement.setObject(2, getEditRow().get("CODIGO"));
		// A count of zero means no OPERARIOS row matched CODIGO, and this is reported as an
		// SQLException with no message.
		if (passStatement.executeUpdate() == 0)
			throw new SQLException();
	}

	// Inactive operators lose their RFID assignments.
	private void deleteRfid() throws SQLException {
		// Active operators keep their OPERRFID rows, so the delete runs only for rows whose ACTIVO
		// is false.
		if (getTableRow("OPERARIOS").getBoolean("ACTIVO"))
			return;
		if (rfidStatement == null)
			rfidStatement = prepare("DELETE FROM OPERRFID WHERE OPERARIO=?");
		rfidStatement.setObject(1, getEditRow().get("CODIGO"));
		rfidStatement.executeUpdate();
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(passStatement);
		passStatement = null;
		closeResource(rfidStatement);
		rfidStatement = null;
	}
}
