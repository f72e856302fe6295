package app.sales;

import java.sql.SQLException;

/**
 * The lines of the journal entries (APUNTES, key ASIENTO and LINEA). A line without a number goes
 * after the last line of its entry.
 */
public class LedgerLineWriter extends Table
{
	@Override
	public void openTable() throws SQLException
	{
		setTable("APUNTES", "ASIENTO,LINEA");
	}

	@Override
	public void insertRecord() throws SQLException
	{
		if (currentRow().get("LINEA") == null)
			currentRow().set("LINEA", AsientoReverser.nextCode(getConnection(),
				"SELECT MAX(LINEA) FROM APUNTES WHERE ASIENTO=?", currentRow().get("ASIENTO")));
		super.insertRecord();
	}
}
