package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The creation of a company, on the base database: it records the company in EMPRESAS under the
 * next code, creates its first year with the procedure of createRowSource (company, movement
 * level, opening date, last date) and puts the company's data in that year's parameters (PARCONT).
 * Arguments: name, NIF, country, address, address 2, postal code, city, province, phones, movement
 * level, opening date, last date, demo data (the starting rows are the seeder's either way). It
 * hands back one row, the message of the result.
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
			if (!year.getAutoCommit())
				year.commit();
		}
		message = newRow();
		message.set(1, "Se ha creado la empresa " + company + " con el ejercicio " + start.getAnyo() + ".");
	}

	@Override
	public SQLRow nextRow()
	{
		SQLRow row = message;
		message = null;
		return row;
	}
}
