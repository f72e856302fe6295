/*
 * Shared base for the purge jobs: setYear checks the user and derives a cutoff date from the
 * PARCONT settings, lock issues an exclusive lock on all tables, and checkpoint commits and then
 * issues CHECKPOINT. Subclasses call setYear before anything that reads getYear or getCutoffDate.
 * Statements are prepared on first use and kept until close, which subclasses must reach through
 * super.close; setConnection enforces that by calling close and checking a flag.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import data.jdbc.ConnectionBase;
import data.jdbc.Session;
import lib.util.SystemUtil;
import lib.util.XDate;

import lombok.SneakyThrows;

public abstract class AbstractPurge extends Session {
	
	private PreparedStatement sentsToPurge;
	private PreparedStatement deleteSent;
	
	/**
	 * Set to true only by this class's close; checkCloseOverridden clears it, calls close and
	 * reads it back.
	 */
	private boolean closeCalled;
		
	@Override
	public void setConnection(Connection connection) {
		super.setConnection(connection);
		// Because close is virtual, this also drops any cached statements and year in the subclass
		// whenever a new connection is set.
		checkCloseOverridden();
	}
	
	public static void requireAdmin(ConnectionBase conn) throws SQLException {
		String user = conn.currentUser();
		if (!"DBA".equals(user) && !"ADMIN".equals(user))
			throw new SQLException("Este proceso sólo está permitido para DBA y ADMIN.");
	}
	
	private Integer year;
	private XDate cutoffDate;	
	
	/**
	 * The cutoff is FECHA12 from PARCONT row 1 with its year replaced: for year N it is FECHA12's
	 * month and day in year N. A cutoff on or after FECHA0 is rejected.
	 */
	protected void setYear(int year) throws SQLException {
		requireAdmin(this);
		// Cleared first so a rejected year leaves both getters throwing rather than returning
		// older values.
		this.year = null;
		cutoffDate = null;
		
		try (PreparedStatement q = prepareStatement2("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
			ResultSet rs = q.executeQuery();
			rs.next();
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(rs.getDate("FECHA12"));
			cal.set(Calendar.YEAR, year);
			XDate date = new XDate(cal.getTime());
			if (date.compareTo(rs.getDate("FECHA0")) >= 0)
				throw new SQLException("Sólo se pueden depurar datos de ejercicios anteriores.");
			
			this.year = year;
			cutoffDate = date;
		}
	}
	
	protected Integer getYear() {
		if (year == null)
			throw new IllegalStateException("No se ha indicado el año.");
		return year;
	}
	
	protected XDate getCutoffDate() {
		if (cutoffDate == null)
			throw new IllegalStateException("No se ha calculado la fecha 12.");
		return cutoffDate;
	}
	
	public static void lockTables(Session s) throws SQLException {
		try (Statement q = s.createStatement()) {
			s.showStatus("Bloqueando tablas...");
			q.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}
	
	protected void lock() throws SQLException {
		lockTables(this);
	}
	
	public static void checkpoint(Session s) throws SQLException {
		try (Statement q = s.createStatement()) {
			s.commit();
			q.executeUpdate("CHECKPOINT");
		}
	}
	
	protected void checkpoint() throws SQLException {
		checkpoint(this);
	}
	
	@SneakyThrows
	protected PreparedStatement prepareYearDelete(String sql) {
		return prepareStatement2("DELETE FROM "+ sql +" WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	}
	
	/**
	 * Deletes SII sends dated before the cutoff that no SIIIVAREP or SIIIVASOP row still
	 * references. The ? inside each EXISTS string is filled from CODIGO, so the cutoff is the one
	 * statement parameter.
	 */
	protected void purgeSentSii() throws SQLException {
		if (sentsToPurge == null)
			sentsToPurge = prepareStatement2(
				"SELECT CODIGO FROM SIIENVIOS,EXISTS('SELECT ENVIO FROM SIIIVAREP WHERE ENVIO=?',CODIGO) R" +
				",EXISTS('SELECT ENVIO FROM SIIIVASOP WHERE ENVIO=?',CODIGO) S"+
				" WHERE NOT R.EXISTS AND NOT S.EXISTS ORDER BY FECHA,CODIGO INDEX FECHA<?");
		sentsToPurge.setObject(1, getCutoffDate());
		ResultSet rs = sentsToPurge.executeQuery();
		for (int i = 1; rs.next();) {
			showProgress("Depurando envíos SII", i++);
			deleteSent((Integer) rs.getObject("CODIGO"));
		}
	}
	
	private void deleteSent(Integer id) throws SQLException {
		if (deleteSent == null)
			deleteSent = prepareStatement2("DELETE FROM SIIENVIOS WHERE CODIGO=?");
		
		executeDelete(deleteSent, id);
	}
	
	/**
	 * Returns the affected row count, which callers compare with zero; each overload binds its
	 * keys to positions 1 onward in argument order.
	 */
	public static int executeDelete(PreparedStatement q, Object id) throws SQLException {
		q.setObject(1, id);
		return q.executeUpdate();
	}
	
	public static int executeDelete(PreparedStatement q, Object key1, Object key2) throws SQLException {
		q.setObject(1, key1);
		q.setObject(2, key2);
		return q.executeUpdate();
	}
	
	public static int executeDelete(PreparedStatement q, Object key1, Object key2, Object key3) throws SQLException {
		q.setObject(1, key1);
		q.setObject(2, key2);
		q.setObject(3, key3);
		return q.executeUpdate();
	}
	
	public static int executeDelete(PreparedStatement q, Object key1, Object key2, Object key3, Object key4) throws SQLException {
		q.setObject(1, key1);
		q.setObject(2, key2);
		q.setObject(3, key3);
		q.setObject(4, key4);
		return q.executeUpdate();
	}
	
	private void checkCloseOverridden() {
		try {
			closeCalled = false;
			// close is virtual, so this runs the subclass override; a subclass close that skips
			// super.close leaves closeCalled false.
			close();
			if (!closeCalled)
				throw new IllegalStateException("Una subclase de DEPURACION ha redefinido la función 'close' sin llamar a la de la superclase.");
		}
		catch (SQLException e) {
			throw SystemUtil.toRuntimeException(e);
		}
	}
	
	@Override
	public void close() throws SQLException {
		closeResource(sentsToPurge);
		sentsToPurge = null;
		
		closeResource(deleteSent);
		deleteSent = null;
		
		closeCalled = true;
		
		year = null;
		cutoffDate = null;
	}
}
