package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import data.jdbc.ConnectionBase;

/**
 * Un paso de actualización del esquema: recibe la conexión de la base de datos que se actualiza y
 * aplica sus cambios. Los pasos redefinen apply, migrate, run o upgrade; cada uno llama al
 * siguiente por defecto.
 */
public abstract class MigrationStep {

	private Connection connection;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Runs the step; the default passes on to migrate. */
	public void apply() throws SQLException {
		migrate();
	}

	public void migrate() throws SQLException {
		run();
	}

	public void run() throws SQLException {
		upgrade();
	}

	public void upgrade() throws SQLException {
	}

	protected Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	protected PreparedStatement prepare(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	protected PreparedStatement createQuery(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	protected PreparedStatement createInsert(String table, String... columns) throws SQLException {
		return ConnectionBase.prepareInsertStatement(connection, table, columns);
	}

	/** Copies every row of one table into another of the same columns. */
	protected void copyTable(String from, String to) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.executeUpdate("INSERT INTO " + to + " SELECT * FROM " + from);
		}
	}

	protected boolean tableExists(String table) throws SQLException {
		return ConnectionBase.tableExists(connection, table);
	}

	protected boolean columnExists(String table, String column) throws SQLException {
		return ConnectionBase.columnExists(connection, table, column);
	}
}
