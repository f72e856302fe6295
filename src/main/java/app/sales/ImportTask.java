/*
 * Runs a CSV sales import as a background task. The constructor reads the options from the owner's
 * import dialog, opens the file and reads the first record. execute feeds each row to a stored
 * procedure as one array and closes the reader whatever happens. Everything runs in one
 * transaction, which is rolled back on error, on cancel or in check-only mode, and committed
 * otherwise.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;

//**************************************************************************
// Tarea que importa registros de venta desde un fichero CSV mediante un procedimiento almacenado
//**************************************************************************
class ImportTask extends BackgroundTask {

	private CsvReader reader;
	private boolean checkOnly;
	final SalesWindow owner;

	ImportTask(SalesWindow owner, String path) throws SQLException {

		super(owner);
		this.owner = owner;
		boolean convertDosChars = owner.importDialog.convertDosChars.isSelected();
		// Only the first character of each separator field is used; an empty field makes charAt(0)
		// throw StringIndexOutOfBoundsException.
		char fieldSeparator = owner.importDialog.fieldSeparator.getString().charAt(0);
		char textDelimiter = owner.importDialog.textDelimiter.getString().charAt(0);
		char decimalComma = owner.importDialog.decimalComma.getString().charAt(0);
		String dateFormat = owner.importDialog.dateFormat.getString();
		checkOnly = owner.importDialog.checkOnly.isSelected();
		try {
			reader = new CsvReader(path, convertDosChars, fieldSeparator, textDelimiter, decimalComma, dateFormat);
			// The loop reads the next record at the end of each pass, so this first read primes
			// it.
			reader.readNext();
		} catch (IOException ex) {
			// Closes a reader that was already opened; a close error is dropped, so the original
			// failure, converted to SQLException, is the one thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ig) {
				}
			}
			throw SystemUtil.toSQLException(ex);
		}
	}

	@Override
	public void execute() throws SQLException, IOException {

		try {
			importRows();
		} finally {
			try {
				reader.close();
				reader = null;
			} catch (IOException ig) {
			}
		}
	}

	private void importRows() throws IOException, SQLException {
		// The whole import is one transaction: a file that fails half-way leaves nothing written.
		connection().setAutoCommit(false);
		try (PreparedStatement importRowsProc = connection().prepareStatement("CALL " + owner.procedureName + " (?)")) {
			// Primera llamada con los datos de cabecera de la importación
			XDate date = (XDate) owner.importDialog.dateField.getObject();
			XArray rec = new XArray();
			rec.add(owner.params.getYear(date));
			rec.add(date);
			rec.add(owner.importDialog.serieField.getObject());
			rec.add(owner.importDialog.familyField.getObject());
			importRowsProc.setObject(1, rec);
			importRowsProc.executeUpdate();

			// rows starts at 1 and is incremented inside the message. The first data row therefore
			// shows 1 on screen but carries 2 in the array, because the header call took 1.
			int rows = 1;
			while (isRunning() && reader.hasNext()) {
				setMessage((checkOnly ? "Comprobando" : "Importando") + ":  " + rows++);
				// The same array is cleared and refilled for each row: the row number first, then
				// the CSV values read left to right.
				rec.clear();
				rec.add(rows);
				rec.add(reader.readField(30));
				rec.add(reader.readField(15));
				rec.add(reader.readInteger());
				rec.add(reader.readDecimal());
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(8));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(2));
				rec.add(reader.readField(120));
				rec.add(reader.readField(120));
				rec.add(reader.readInteger());
				rec.add(reader.readInteger());
				rec.add(reader.readField(15));
				rec.add(reader.readField(15));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(8));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(40));
				rec.add(reader.readField(15));
				rec.add(reader.readField(120));
				rec.add(reader.readField(15));
				rec.add(reader.readField(40));
				rec.add(reader.readField(45));
				rec.add(reader.readDecimal());
				rec.add(reader.readDecimal());
				rec.add(reader.readText());
				importRowsProc.setObject(1, rec);
				importRowsProc.executeUpdate();
				reader.clearRecord();
				reader.readNext();
			}
		} catch (SQLException | IOException | RuntimeException e) {
			connection().rollback();
			throw e;
		}
		// Check-only and cancelled runs still call the procedure for each row read, then roll it
		// all back.
		if (checkOnly || !isRunning()) {
			connection().rollback();
		} else {
			connection().commit();
		}
	}
}
