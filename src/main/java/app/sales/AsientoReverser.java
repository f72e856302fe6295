package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The journal entries (ASIENTOS, key CODIGO) with their lines (APUNTES): a new entry takes the
 * next free code, and an entry is removed (reversed) together with its lines.
 */
public class AsientoReverser extends Table
{
	@Override
	public void openTable() throws SQLException
	{
		setTable("ASIENTOS", "CODIGO");
	}

	/** Inserts the current entry; without a code it takes the next one, written back to the row. */
	@Override
	public void insertRecord() throws SQLException
	{
		if (currentRow().get("CODIGO") == null)
			currentRow().set("CODIGO", nextCode(getConnection(), "SELECT MAX(CODIGO) FROM ASIENTOS"));
		super.insertRecord();
	}

	/** Whether the current entry has any line. */
	public boolean hasLines() throws SQLException
	{
		try (PreparedStatement ps = prepare("SELECT ASIENTO FROM APUNTES WHERE ASIENTO=?"))
		{
			ps.setObject(1, currentRow().get("CODIGO"));
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/** Deletes the entry read (or just written) together with its lines. */
	@Override
	public void deleteRecord() throws SQLException
	{
		Object code = previousRow().get("CODIGO");
		if (code == null)
			code = currentRow().get("CODIGO");
		try (PreparedStatement ps = prepare("DELETE FROM APUNTES WHERE ASIENTO=?"))
		{
			ps.setObject(1, code);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = prepare("DELETE FROM ASIENTOS WHERE CODIGO=?"))
		{
			ps.setObject(1, code);
			ps.executeUpdate();
		}
	}

	/** Removes the entry with that code and its lines; an entry that no longer exists is an error. */
	public void reverse(Integer code) throws SQLException
	{
		if (!seek(code))
			throw new SQLException("No existe el asiento " + code + ".");
		delete();
	}

	/** One more than the greatest value the query gives (1 when there is none). */
	static Integer nextCode(java.sql.Connection con, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				Number max = (Number) rs.getObject(1);
				return max == null ? 1 : max.intValue() + 1;
			}
		}
	}
}
