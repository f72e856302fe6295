/*
 * Deletes operator time records dated before a given date, for one operator or for all. run reads
 * its two parameters in fixed order, closes statements left from an earlier run, and calls
 * AbstractPurge.requireAdmin and lockTables. It then deletes each selected row by its operator and
 * date key, reporting a running count, and ends with AbstractPurge.finishTask.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

public class OperatorHourPurge extends data.jdbc.Session {

	private PreparedStatement selectHoursQuery;
	private PreparedStatement deleteHourStatement;

	@Override
	public void run(XArray parameters) throws SQLException {

		int arg = 0;
		// A null operator id purges every operator, and queryHours then leaves out the OPERARIO
		// filter.
		Integer operatorId = (Integer) parameters.get(arg++);
		XDate date = XDate.get(parameters.get(arg++));

		assert arg == parameters.size();

		// Closing first releases statements from a previous run, so deleteHour prepares its delete
		// again.
		this.close();

		AbstractPurge.requireAdmin((ConnectionBase) this);
		AbstractPurge.lockTables(this);

		int count = 1;
		ResultSet hour = queryHours(operatorId, date);
		while (hour.next()) {
			showProgress("Depurando registro horario", count++);
			deleteHour(hour);
		}
		AbstractPurge.finishTask(this);
	}

	private ResultSet queryHours(Integer operatorId, XDate date) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT OPERARIO,FECHA FROM OPERHORAS ");
		sb.append("ORDER BY OPERARIO,FECHA INDEX ");
		if (operatorId != null) {
			sb.append("OPERARIO=?,");
		}
		sb.append("FECHA<?");

		selectHoursQuery = prepareStatement2(sb.toString());
		// With an operator, the operator is parameter 1 and the date parameter 2; without one, the
		// date is parameter 1.
		int index = 1;
		if (operatorId != null) {
			selectHoursQuery.setObject(index++, operatorId);
		}
		selectHoursQuery.setObject(index++, date);
		return selectHoursQuery.executeQuery();
	}

	private void deleteHour(ResultSet hour) throws SQLException {

		if (deleteHourStatement == null) {
			deleteHourStatement = prepareStatement2("DELETE FROM OPERHORAS WHERE OPERARIO=? AND FECHA=?");
		}
		deleteHourStatement.setObject(1, hour.getObject("OPERARIO"));
		deleteHourStatement.setObject(2, hour.getObject("FECHA"));
		// A selected row whose delete removes nothing aborts the purge with an SQLException.
		if (deleteHourStatement.executeUpdate() == 0) {
			throw new SQLException();
		}
	}

	@Override
	public void close() throws SQLException {

		closeResource(selectHoursQuery);
		selectHoursQuery = null;
		closeResource(deleteHourStatement);
		deleteHourStatement = null;
	}
}
