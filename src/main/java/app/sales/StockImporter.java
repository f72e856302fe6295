/*
 * Background task that imports stock rows from a CSV file into the database. The constructor reads
 * the user, date and separator characters from the owner's window, opens the file without a header
 * row and reads the first record. If opening fails, it closes the reader and rethrows the error as
 * an SQLException. execute locks every table exclusively, sends each record to STOCK_IMPORTAR
 * until the file ends or the task stops running, and always closes the reader.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.SystemUtil;
import lib.util.XDate;

class StockImporter extends BackgroundTask {
	private Integer userId;
	private XDate date;
	final StockImportWindow owner;

	private CsvReader csvReader;

	StockImporter(StockImportWindow owner, String archivo) throws SQLException {
		super(owner);
		this.owner = owner;
		userId = ((NumberField) owner.owner.userField).getInteger();
		date = ((DateField) owner.owner.dateField).getDate();

		final boolean encabezado = false;
		// Each separator is the first character of its field, so those fields need at least one
		// character.
		char separador = owner.owner.separatorField.getString().charAt(0);
		char separadorDecimal = owner.owner.decimalSeparatorField.getString().charAt(0);
		char separadorTexto = owner.owner.quoteField.getString().charAt(0);
		try {
			csvReader = new CsvReader(archivo, encabezado, separador, separadorTexto, separadorDecimal, "dd/MM/yyyy");
			// Reading the first record here is what makes hasRecord meaningful on the first pass
			// of importRows.
			csvReader.nextRecord();
		} catch (IOException ex) {
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException closeEx) {
					// close quietly
				}
				csvReader = null;
			}
			throw SystemUtil.toSQLException(ex);
		}
	}

	@Override
	public void execute() throws IOException, SQLException {
		// No file was opened (the constructor refused it): nothing to import.
		if (csvReader == null)
			return;
		try {
			// The lock is taken before the first row is sent, so the whole import runs under it.
			lockTables();
			importRows();
		} finally {
			try {
				csvReader.close();
				csvReader = null;
			} catch (IOException ex) {
				// close quietly
			}
		}
	}

	private void lockTables() throws SQLException {
		try (Statement stm = getConnection().createStatement()) {
			stm.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}

	private void reportImport(String codigo, String nombre) {
		StringBuilder sb = new StringBuilder();
		sb.append("Importando ").append(codigo);
		if (nombre != null) {
			sb.append(", ").append(nombre);
		}
		setMessage(sb.toString());
	}

	private void importRows() throws IOException, SQLException {
		try (PreparedStatement stm = getConnection().prepareStatement("CALL STOCK_IMPORTAR (?,?,?,?,?,?)")) {

			// isRunning is checked before each record, so stopping the task ends the import
			// between rows; rows sent before that have already been executed.
			while (isRunning() && csvReader.hasRecord()) {
				String codigo = csvReader.readString(15);
				String nombre = csvReader.readString(15);
				Integer negativo = csvReader.readInteger();
				BigDecimal cantidad = csvReader.readDecimal();

				reportImport(codigo, nombre);

				int i = 1;
				// Parameter order differs from the file's column order: user and date sit between
				// the name and the two numeric columns.
				stm.setObject(i++, codigo);
				stm.setObject(i++, nombre);
				stm.setObject(i++, userId);
				stm.setObject(i++, date);
				stm.setObject(i++, negativo);
				stm.setObject(i++, cantidad);
				stm.executeUpdate();
				csvReader.nextRecord();
			}
		}
	}
}
