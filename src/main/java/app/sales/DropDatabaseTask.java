/*
 * Drops the database of one year of one company, taking the year and then the company from nums,
 * and deletes the ACCESOS rows for that pair. Both steps run inside the ADMIN sudo block, whose
 * end call is in finally.
 */
package app.sales;

import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XArray;

public class DropDatabaseTask extends ConnectionBase
{
	@Override
	public void run(XArray nums) throws SQLException
	{
		var numsIt = nums.iterator();
		Integer year = (Integer)numsIt.next();
		Integer company = (Integer)numsIt.next();
		assert !numsIt.hasNext();

		clearSudo();
		sudoBeginIfUser("ADMIN");
		
		try
		{
			try (var s = getConnection().createStatement(); )
			{
				String url = getConnection().getMetaData().getURL();
				// The name is built as in DeleteCompanyTask: the text after the URL's last slash,
				// then _year_company.
				String databaseName = url.substring(url.lastIndexOf('/') + 1);
				
				s.executeUpdate("DROP DATABASE " + databaseName + "_" + year + "_" + company);
			}
			
			// The users' accesses to the year go with its database.
			try (var ps = prepareStatement2("DELETE FROM ACCESOS WHERE EMPRESA=? AND ANYO=?"); )
			{
				ps.setObject(1, company);
				ps.setObject(2, year);
				ps.executeUpdate();
			}
		}
		finally
		{
			sudoEndIfUser("ADMIN");
		}
	}
}
