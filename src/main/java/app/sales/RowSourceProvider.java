package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The creation of a company, on the base database: it records the company in EMPRESAS under the
 * next code, creates its first year with the procedure of createRowSource (company, movement
 * level, opening date, last date) and puts the company's data in that year's parameters (PARCONT).
 * Arguments: name, NIF, country, address, address 2, postal code, city, province, phones, movement
 * level, opening date, last date, demo data (when true, the year gets the rows of demo.txt too,
 * beside the seeder's starting rows). It hands back one row, the message of the result.
 */
public abstract class RowSourceProvider extends TypedConnection
{
	private SQLRow message;

	protected abstract ConnectionBase createRowSource();

	@Override
	public void run(XArray args) throws SQLException
	{
		defineColumns("MENSAJE CHAR");
		XDate start = XDate.get(args.get(10));
		int company;
		try (PreparedStatement st = prepareStatement2("SELECT MAX(CODIGO) FROM EMPRESAS"))
		{
			ResultSet rs = st.executeQuery();
			company = rs.next() ? rs.getInt(1) + 1 : 1;
		}
		try (PreparedStatement st = prepareStatement2("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (?,?)"))
		{
			st.setObject(1, company);
			st.setObject(2, args.get(0));
			st.executeUpdate();
		}
		try (ConnectionBase source = createRowSource())
		{
			source.copyFrom(this);
			source.execute(XArray.valueOf(company, args.get(9), start, args.get(11)));
		}
		String uri = getConnection().getMetaData().getURL() + "_" + start.getAnyo() + "_" + company;
		try (Connection year = openConnection(uri, "DBA");
			PreparedStatement st = year.prepareStatement("UPDATE PARCONT SET EMPRESA=?,DNICIF=?,DOMICILIO=?,"
				+ "DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=? WHERE CODIGO=1"))
		{
			int p = 1;
			for (int i : new int[] { 0, 1, 3, 4, 5, 6, 7 })
				st.setObject(p++, args.get(i));
			st.executeUpdate();
			if (Boolean.TRUE.equals(args.get(12)))
				loadDemoData(year);
			if (!year.getAutoCommit())
				year.commit();
		}
		message = newRow();
		message.set(1, "Se ha creado la empresa " + company + " con el ejercicio " + start.getAnyo() + ".");
	}

	/**
	 * Writes the demonstration rows of demo.txt: for each table a line with its name and columns,
	 * then a line a row, values apart by ';' (an empty one is NULL); a blank line ends the table.
	 */
	private static void loadDemoData(Connection year) throws SQLException
	{
		String[] columns = null;
		try (InputStream in = RowSourceProvider.class.getResourceAsStream("demo.txt"))
		{
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			{
				line = line.strip();
				if (line.isEmpty())
					columns = null;
				else if (line.startsWith("#"))
					continue;
				else if (columns == null)
					columns = line.split(";");
				else
				{
					String[] values = line.split(";", -1);
					LinkedHashMap row = new LinkedHashMap();
					for (int i = 1; i < columns.length; i++)
						row.put(columns[i], values[i - 1].isEmpty() ? null : values[i - 1]);
					DataSeeder.insertRecord(year, columns[0], row);
				}
			}
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}

	@Override
	public SQLRow nextRow()
	{
		SQLRow row = message;
		message = null;
		return row;
	}
}
