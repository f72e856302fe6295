/*
 * Copies a client under a new code. run first saves a copy of the CONTACTOS row with the new code
 * and a derived account, then a copy of the CLIENTES row with the bank account and pending amounts
 * cleared. It then duplicates the old client's rows in CLIREFART, CLITIPOS, CLIVENSER and
 * REPCOMISIONES with CLIENTE set to the new code. The Table editor and AccountRegistry are created
 * lazily and kept until close. copyClient reuses the editor that copyContact creates, so that call
 * order must be kept.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Lógica de negocio para copiar un cliente con un código nuevo. */

public class ClientCopier extends ConnectionBase {
	private Table tableEditor;
	private AccountRegistry accountRegistry;

// ------------------------------------------------------------------------------------------------
	
	/**
	 * @param array  Consta de dos elementos: <ol>
	 *   <li> El código del cliente a copiar.
	 *   <li> El código asignado al nuevo cliente.
	 *        </ol> */

	@Override public void run (XArray array) throws SQLException {
		Iterator iter = array.iterator();
		Integer fromCode = (Integer) iter.next();
		Integer toCode   = (Integer) iter.next();
		assert (iter.hasNext() == false);

		copyContact (fromCode, toCode);
		copyClient (fromCode, toCode);
		copyTableRows ("CLIREFART", fromCode, toCode);
		copyTableRows ("CLITIPOS", fromCode, toCode);
		copyTableRows ("CLIVENSER", fromCode, toCode);
		copyTableRows ("REPCOMISIONES", fromCode, toCode);
		}

// ------------------------------------------------------------------------------------------------

	private void copyContact (Integer fromCode, Integer toCode) throws SQLException {
		if (tableEditor == null) (tableEditor = new Table()).copyFrom(this);

		tableEditor.open ("CONTACTOS", "TIPO,CODIGO");
		final Object[] key = { "C", fromCode };
		tableEditor.setKey (key);
		SQLRow row = tableEditor.currentRow();

		String fromAccount = row.getString ("CUENTA");
		// A client without an account (one made in Mantenimiento) is copied without one.
		String toAccount = fromAccount == null ? null : deriveAccountCode (fromAccount, toCode);
		// A new account is registered only when the source had one, and it is registered under the
		// contact's NOMBREF.
		if (toAccount != null) saveAccount (toAccount, row.getString ("NOMBREF"));

		// The row read for the old code is saved with CODIGO, CUENTA and FALTA replaced; FALTA
		// becomes a new XDate instead of the source's date.
		row.set ("CODIGO", toCode);
		row.set ("CUENTA", toAccount);
		row.set ("FALTA", new XDate());
		tableEditor.saveRow();
		}

// ------------------------------------------------------------------------------------------------

	private void copyClient (Integer fromCode, Integer toCode) throws SQLException {
		// tableEditor is not created here and is only non-null because copyContact ran first.
		tableEditor.open ("CLIENTES", "CODIGO");
		final Object[] key = { fromCode };
		tableEditor.setKey (key);
		SQLRow row = tableEditor.currentRow();

		// The row keeps the source client's settings but gets the new code, no CUEBAN, and zero
		// PAGOSPDT, PDTSERV and PDTFACT.
		row.set ("CODIGO", toCode);
		row.setNull ("CUEBAN");
		row.set ("PAGOSPDT", Numbers.ZERO);
		row.set ("PDTSERV", Numbers.ZERO);
		row.set ("PDTFACT", Numbers.ZERO);
		tableEditor.saveRow();
		}

// ------------------------------------------------------------------------------------------------

	/** Deriva código de cuenta del nuevo cliente, a partir del anterior.
	  * Regla: Los 4 primeros caracteres son comunes. El resto se calcula
	  * añadiendo 10 elevado al número de carateres de diferencia al nuevo código
	  * de cliente. */

	private String deriveAccountCode (String fromAccount, Integer toCode) {
		// Example: fromAccount "43000012" gives diff 4 and inc 10000. Adding toCode 57 gives
		// 10057, and dropping its leading 1 leaves "0057", so the result is "43000057". The
		// dropped 1 only acts as zero padding while toCode is below 10 to the power diff.
		int diff = fromAccount.length()-4; // Número de caracteres
		int inc = 1; for (int i = 0; i < diff; i++) inc *= 10;
		inc += toCode;
		fromAccount = fromAccount.substring (0,4) + Integer.toString (inc).substring (1);
		return fromAccount;
		}

// ------------------------------------------------------------------------------------------------

	private void saveAccount (String toAccount, String toName) throws SQLException {
		if (accountRegistry == null) (accountRegistry = new AccountRegistry()).copyFrom(this);
		accountRegistry.register (toAccount, toName);
		}

// ------------------------------------------------------------------------------------------------

	private void copyTableRows (String tableName, Integer fromCode, Integer toCode)
		throws SQLException {
		try (Statement stmt = createStatement2()) {
			ResultSet rs = stmt.executeQuery
				("SELECT * FROM " + tableName + " ORDER BY CLIENTE INDEX CLIENTE=" + fromCode);

			// Column names are collected once so the insert lists the same columns, and the
			// 1-based position of CLIENTE is remembered. If there is no CLIENTE column,
			// fieldNumber stays 0 and every value is copied unchanged.
			ResultSetMetaData meta = rs.getMetaData();
			String[] fieldNames = new String [meta.getColumnCount()];
			int fieldNumber = 0;
			for (int i = 0; i < fieldNames.length; i++) {
				int columnIndex = i + 1;
				String fieldName = meta.getColumnName (columnIndex);
				fieldNames[i] = fieldName;
				if ("CLIENTE".equals (fieldName)) {
					assert fieldNumber == 0;
					fieldNumber = columnIndex;
					}
				}

			try (PreparedStatement insertStmt = prepareInsert (tableName, fieldNames)) {
				while (rs.next()) {
					// Values are bound by position, so the prepared insert must list its columns
					// in fieldNames order; only the CLIENTE position receives toCode.
					for (int i = 1; i <= fieldNames.length; i++)
						insertStmt.setObject (i, i == fieldNumber ? toCode : rs.getObject (i));
					insertStmt.executeUpdate();
					}
				}
			}
		}

// ------------------------------------------------------------------------------------------------

	@Override public void close() throws SQLException {
		closeResource (tableEditor);
		closeResource (accountRegistry);
		}

// ------------------------------------------------------------------------------------------------
	}
