package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Background task that calls the configured stored procedure for one company and level over a date
 * range and collects its first column.
 */
class ProcedureCall extends  BackgroundTask
{
	final CompanyOptions owner;
	ProcedureCall(CompanyOptions owner) {
		super(owner.parent);
		this.owner=owner;
	}

	@Override
	public void run() throws SQLException {
		XDate d1,d2;
		if(owner .parent.autoOpen) {
			d1=owner.dateFrom.getDate();
			d2=owner.dateTo.getDate();
		} else {
			GregorianCalendar calendar=new GregorianCalendar();
			calendar.clear();
			int year= owner .yearCode.getNumber().intValue();
			calendar.set(year,Calendar.JANUARY,1);
			d1=new XDate(calendar);
			// Without a date range, the period runs 16 months from 1 January of the year code: for
			// 2023 that is 1 Jan 2023 to 30 Apr 2024.
			calendar.add(Calendar.MONTH,16);
			calendar.add(Calendar.DATE,-1);
			d2=new XDate(calendar);
		}
		try (PreparedStatement stmt = getConnection().prepareStatement("CALL "+owner .parent.procedureName
						+" (?,?,?,?)")) {
			int col=1;
			stmt.setObject(col++,owner .companyCode.getObject());
			stmt.setObject(col++,owner .levelCode.getObject());
			stmt.setObject(col++,d1);
			stmt.setObject(col++,d2);
			ResultSet rs=stmt.executeQuery();
			while( isRunning() && rs.next()) addResult(rs.getString(1));
		}
	}
}
