package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the schema update steps of an updater on the databases of a session: the base and each
 * company and fiscal year database that its BDDATOS names (base_year_company).
 */
public class Executor
{
	/**
	 * Updates each database from the version it records to the last step of the updater. With a
	 * database name, only that database of the session's server is updated.
	 */
	public static void run(Object session, String database, ToolbarBase updater) throws SQLException
	{
		SessionInfo info = session instanceof SessionInfo ? (SessionInfo) session
			: FormSupport.contextOf(session).getSessionInfo();
		String base = BaseFrame2.databaseUri(info.getHost());
		List<String> uris = new ArrayList<>();
		if (database != null)
			uris.add(base.substring(0, base.lastIndexOf('/') + 1) + database);
		else
		{
			uris.add(base);
			try (Connection conn = BaseFrame2.connect(base, info.getUser(), info.getPassword());
				Statement st = conn.createStatement())
			{
				ResultSet rs = st.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO");
				while (rs.next())
					uris.add(base + "_" + rs.getInt("ANYO") + "_" + rs.getInt("EMPRESA"));
			}
		}
		for (String uri : uris)
			try (Connection conn = BaseFrame2.connect(uri, info.getUser(), info.getPassword()))
			{
				updater.upgrade(conn, UpgraderBase.readVersion(conn));
				if (!conn.getAutoCommit())
					conn.commit();
			}
	}
}
