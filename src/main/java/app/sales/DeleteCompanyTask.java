/*
 * Deletes one company, given as the only Integer in nums. It removes the company's BDDATOS,
 * ACCESOS and EMPRESAS rows, then drops one database per year it found and deletes each year's
 * folder on disk. The database names are collected from BDDATOS before those rows are deleted.
 * Everything runs between sudoBeginIfUser and sudoEndIfUser with "ADMIN", and the end call sits in
 * finally so it runs even when a step throws.
 */
package app.sales;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import data.jdbc.ConnectionBase;
import lib.util.XArray;

public class DeleteCompanyTask extends ConnectionBase
{
	@Override
	public void run(XArray nums) throws SQLException
	{
		assert nums.size() == 1;
		
		Integer code = (Integer)nums.get(0);
		
		clearSudo();
		sudoBeginIfUser("ADMIN");
		
		try
		{
			// If no EMPRESAS row matched, an SQLException leaves this method, so no database is
			// dropped and no file is touched.
			List databases = findDatabaseNames(code);
			
			dropDatabases(databases);
			deleteCompanyFiles(databases);
		}
		finally
		{
			sudoEndIfUser("ADMIN");
		}
	}

	private List findDatabaseNames(Integer code) throws SQLException
	{
		List databases = new ArrayList();
		String url = getConnection().getMetaData().getURL();
		// The base name is the URL text after its last slash. A URL ending in /ventas with ANYO 24
		// for company 7 gives ventas_24_7.
		String databaseName = url.substring(url.lastIndexOf('/') + 1);
		
		try (var ps = prepareStatement2("SELECT ANYO FROM BDDATOS WHERE EMPRESA=?"); )
		{
			try (var psDeleteDatabases = prepareStatement2("DELETE FROM BDDATOS WHERE EMPRESA=?"); )
			{
				try (var psDeleteCompany = prepareStatement2("DELETE FROM EMPRESAS WHERE CODIGO=?"); )
				{
					ps.setObject(1, code);
					
					try (var rs = ps.executeQuery(); )
					{
						// The loop body is empty; the add in the update clause runs once per row
						// returned.
						for (; rs.next(); databases.add(databaseName + "_" + rs.getInt("ANYO") + "_" + code)) {}
					}
					
					psDeleteDatabases.setObject(1, code);
					psDeleteDatabases.executeUpdate();
					
					// The users' accesses to its years go with them.
					try (var psDeleteAccesses = prepareStatement2("DELETE FROM ACCESOS WHERE EMPRESA=?"); )
					{
						psDeleteAccesses.setObject(1, code);
						psDeleteAccesses.executeUpdate();
					}
					
					psDeleteCompany.setObject(1, code);
					
					if (psDeleteCompany.executeUpdate() == 0)
					{
						throw new SQLException("No se ha podido borrar la empresa.");
					}
				}
			}
		}
		
		return databases;
	}

	private void dropDatabases(List databases) throws SQLException
	{
		try (var s = createStatement2(); )
		{
			for (String databaseName : (List<String>)databases)
			{
				try
				{
					s.executeUpdate("DROP DATABASE " + databaseName);
				}
				catch (SQLException ex)
				{
					// A failed drop is printed and skipped, so the remaining names are still
					// tried.
					System.out.println(ex);
				}
			}
		}
	}

	private void deleteCompanyFiles(List databases) throws SQLException
	{
		for (String databaseName : (List<String>)databases)
		{
			// The documents of each year are kept by FileStore in the folder of its database.
			var startFile = FileStore.folder(databaseName);
			
			if (startFile.exists())
			{
				deleteRecursively(startFile);
			}
		}
	}

	private void deleteRecursively(File f) throws SQLException
	{
		if (f.isDirectory())
		{
			for (var childFile : f.listFiles())
			{
				deleteRecursively(childFile);
			}
		}
		
		// A directory can be deleted only once it is empty, hence children first; any failure
		// stops the remaining deletions with an SQLException.
		if (!f.delete())
		{
			throw new SQLException("No se ha podido borrar: " + f.getPath());
		}
	}
}
