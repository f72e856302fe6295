package app.sales;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Brings a database (the accounting one that a fiscal year is created from) up to the version
 * this program reads: the upgrade steps above the version it records are applied in order, as a
 * new database gets all of them.
 */
class AccountingUpdater {

	private final AppContext context;

	AccountingUpdater(AppContext context) {
		this.context = context;
	}

	void update(Connection con) throws SQLException {
		String version = UpgraderBase.readVersion(con);
		version = new DatabaseUpgrader73(context).upgrade(con, version);
		new UpgradeSteps8(context).upgrade(con, version);
		if (!con.getAutoCommit())
			con.commit();
	}
}
