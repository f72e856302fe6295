/*
 * Background task that reads NIVMOV and the FECHA0 and FECHA13 dates from PARCONT in the named
 * database on the same server. It then brings that database up to date with AccountingUpdater.
 * Last, it calls IMPORTAR_CONT on the task's own connection and adds each returned row's first
 * column as a message.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

class ImportContabTask extends BackgroundTask
{
	private Integer companyId;
	private String databaseName;
	final ImportContabDialog owner;

	ImportContabTask(ImportContabDialog owner, Object companyId, Object database)
	{
		super(owner.action);
		this.owner = owner;
		this.companyId = (Integer)companyId;
		this.databaseName = (String) database;
	}

	/* (non-Javadoc)
	 * @see app.sales.BackgroundTask#run()
	 */
	@Override
	public void run() throws SQLException
	{
		Integer nivmov;
		XDate minDate;
		XDate maxDate;
		try (Connection con = openConnection(databaseName))
		{
			try (Statement qs = con.createStatement())
			{
				// Only the row with CODIGO=1 is read, and its values outlive this connection for
				// the later call.
				ResultSet rs = qs.executeQuery("SELECT NIVMOV,FECHA0,FECHA13 FROM PARCONT WHERE CODIGO=1");
				rs.next();
				nivmov = (Integer)rs.getObject("NIVMOV");
				minDate = (XDate)rs.getObject("FECHA0");
				maxDate = (XDate)rs.getObject("FECHA13");
			}
			
			new AccountingUpdater(owner.getApplication()).update(con);
		}

		// Parameters go in order: company, NIVMOV, first date, last date, database name.
		try (PreparedStatement ps = getConnection().prepareStatement("CALL IMPORTAR_CONT (?,?,?,?,?)"))
		{
			int ix = 1;
			ps.setObject(ix++, companyId);
			ps.setObject(ix++,nivmov);
			ps.setObject(ix++,minDate);
			ps.setObject(ix++,maxDate);
			ps.setObject(ix++,this.databaseName);
			ResultSet rs = ps.executeQuery();

			// Reading stops early once the task is no longer running.
			while (isRunning() && rs.next())
				addMessage(rs.getString(1));
		}
	}

	/**
	 * Abre una conexión sin autocommit con otra base de datos del mismo servidor
	 */
	private Connection openConnection(String version) throws SQLException
	{
		System.out.println("Conectando con "+version+" ...");
		String URL = getConnection().getMetaData().getURL();
		// The part up to the last '/' is kept and the name appended, so a URL ending in /gest
		// opened for conta ends in /conta.
		URL = URL.substring(0, URL.lastIndexOf('/') + 1)+version;

		SessionInfo info = owner.getApplication().getSessionInfo();
		Connection con = ConnectionBase.openConnection(
				URL,
				info.getUser(),
				info.getPassword());
		con.setAutoCommit(false);
		return con;
	}

}
