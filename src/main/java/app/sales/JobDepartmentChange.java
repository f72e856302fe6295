/*
 * Moves a job (TRABAJOS row) from one department to another within the same year and gives it the
 * next free number in the target department. run first loads the job and both departments' cash
 * and VAT-exempt flags, then clears payment terms or line VAT where the move demands it, and only
 * then rewrites the job's key. Every statement is prepared lazily on first use and kept for later
 * runs until close. After a successful run, one call to nextRow returns a row carrying the new job
 * number; later calls return null until the next run.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Cambia un trabajo de departamento asignándole un número nuevo.
 */
public class JobDepartmentChange extends TypedConnection {

	/**
	 * Shape of the result row: a single NUMERO column with the number the job was given in the new
	 * department.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("NUMERO", Types.INTEGER);
	}
	/**
	 * One row object reused by every run, filled only by moveJob after the key update succeeds.
	 */
	private final SQLRow row = newRowOf(rowType);
	/**
	 * Prepared lazily by the method that uses each one and reused across runs; close releases them
	 * and nulls them so a later run prepares them again.
	 */
	private PreparedStatement stmtSelectDepartmentFlags;
	private PreparedStatement stmtSelectJobFlags;
	private PreparedStatement stmtUpdateJobFields;
	private PreparedStatement stmtUpdateMobileVat;
	private PreparedStatement stmtUpdateMaterialVat;
	private PreparedStatement stmtUpdateCascadeJobs;
	private NextNumberFinder numberGenerator;
	/**
	 * Set by moveJob and consumed by nextRow, so each successful move is reported exactly once.
	 */
	private boolean changed;

	@Override
	public void run(XArray parameters) throws SQLException {
		Iterator i = parameters.iterator();
		Integer year = (Integer)i.next();
		String department = (String)i.next();
		Integer number = (Integer)i.next();
		String newDepartment = (String)i.next();
		// Parameters are positional: year, current department, current job number, new department.
		assert !i.hasNext();

		// Rejected before any query, so a no-op move leaves the data untouched.
		if (department.equals(newDepartment))
			throw new SQLException("No se ha cambiado el departamento.");
		// The rules run before the move because clearPaymentTerms and clearVat find their rows by
		// the old department and number, which no longer match once moveJob rewrites the key.
		applyDepartmentRules(year, department, number, newDepartment);
		moveJob(year, department, number, newDepartment);
	}

	private void applyDepartmentRules(Integer year, String department, Integer number, String newDepartment) throws SQLException {
		ResultSet rs = loadJob(year, department, number);
		// Both flags come from the job's current department and its VAT series, joined in loadJob.
		boolean dContado = rs.getBoolean("D.CONTADO");
		boolean ivaExento = rs.getBoolean("I.EXENTO");
		ResultSet rsDepartment = loadDepartment(newDepartment);
		// Only the change from a non-cash department to a cash one clears terms; cash to cash, or
		// cash to non-cash, leaves them as they are.
		if (!dContado && rsDepartment.getBoolean("CONTADO"))
			// El nuevo departamento es de contado.
			clearPaymentTerms(year, department, number);
		// Same rule for VAT: lines lose their VAT type only when the job goes from a non-exempt
		// series to an exempt one.
		if (!ivaExento && rsDepartment.getBoolean("S.EXENTO"))
			// La serie de IVA del nuevo departamento es exenta.
			clearVat(year, department, number);
	}

	/**
	 * Returns the result set positioned on the job's row after refusing invoiced or pre-invoiced
	 * jobs, so neither kind of job reaches any update.
	 */
	private ResultSet loadJob(Integer year, String department, Integer number) throws SQLException {
		if (stmtSelectJobFlags == null)
			stmtSelectJobFlags = prepareStatement2(
				"SELECT EXCLUSIVE FACANYO,PREFACTURA,D.CONTADO,I.EXENTO " +
				"FROM TRABAJOS,DEPARTAMENTOS D,IVASREP I " +
				"WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? AND DEPARTAMENTO=D.CODIGO AND D.IVASERIE=I.CODIGO");
		int p = 1;
		stmtSelectJobFlags.setObject(p++, year);
		stmtSelectJobFlags.setObject(p++, department);
		stmtSelectJobFlags.setObject(p++, number);
		ResultSet rs = stmtSelectJobFlags.executeQuery();
		rs.next();
		if (rs.getObject("FACANYO") != null)
			throw new SQLException("El trabajo está facturado.");
		if (rs.getObject("PREFACTURA") != null)
			throw new SQLException("El trabajo tiene prefactura.");
		return rs;
	}

	/**
	 * Returns the CONTADO and S.EXENTO flags of a department's row, with the cursor already on
	 * that row.
	 */
	private ResultSet loadDepartment(String code) throws SQLException {
		if (stmtSelectDepartmentFlags == null)
			stmtSelectDepartmentFlags = prepareStatement2(
				"SELECT CONTADO,S.EXENTO FROM DEPARTAMENTOS,IVASREP S WHERE CODIGO=? AND IVASERIE=S.CODIGO");
		stmtSelectDepartmentFlags.setObject(1, code);
		ResultSet rs = stmtSelectDepartmentFlags.executeQuery();
		rs.next();
		return rs;
	}

	/** El departamento ha cambiado de no a contado a contado. */
	private void clearPaymentTerms(Integer year, String department, Integer number) throws SQLException {
		if (stmtUpdateJobFields == null)
			stmtUpdateJobFields = prepareStatement2(
				"UPDATE TRABAJOS SET FORMAPAGO=1,DTOCOM=0,DTOESP=0,DTOPPAG=0 " +
				"WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
		int p = 1;
		stmtUpdateJobFields.setObject(p++, year);
		stmtUpdateJobFields.setObject(p++, department);
		stmtUpdateJobFields.setObject(p++, number);
		// loadJob has already found the job under this key, so zero updated rows is reported as a
		// bare exception.
		if (stmtUpdateJobFields.executeUpdate() == 0)
			throw new SQLException(); // assertion
	}

	/** El departamento ha cambiado de no exento a exento. */
	private void clearVat(Integer year, String department, Integer number) throws SQLException {
		// Clears TIPOIVA on every material and mobile line of the job; no row count is checked
		// because a job may have no lines of either kind.
		if (stmtUpdateMaterialVat == null)
			stmtUpdateMaterialVat = prepareStatement2(
				"UPDATE TRABAMAT SET TIPOIVA=NULL WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
		int p = 1;
		stmtUpdateMaterialVat.setObject(p++, year);
		stmtUpdateMaterialVat.setObject(p++, department);
		stmtUpdateMaterialVat.setObject(p++, number);
		stmtUpdateMaterialVat.executeUpdate();
		if (stmtUpdateMobileVat == null)
			stmtUpdateMobileVat = prepareStatement2(
				"UPDATE TRABAMOB SET TIPOIVA=NULL WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
		p = 1;
		stmtUpdateMobileVat.setObject(p++, year);
		stmtUpdateMobileVat.setObject(p++, department);
		stmtUpdateMobileVat.setObject(p++, number);
		stmtUpdateMobileVat.executeUpdate();
	}

	private void moveJob(Integer year, String department, Integer number, String newDepartment) throws SQLException {
		// The new number is taken in the target department's sequence for the same year, before
		// the key update that uses it.
		Integer newNumber = nextJobNumber(year, newDepartment);
		// Actualiza las tablas que tienen foreign-key en cascada.
		if (stmtUpdateCascadeJobs == null)
			stmtUpdateCascadeJobs = prepareStatement2(
				"UPDATE CASCADE TRABAJOS SET DEPARTAMENTO=?,NUMERO=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
		// Placeholders are filled in statement order: new department and number for SET, then the
		// old year, department and number for WHERE.
		int p = 1;
		stmtUpdateCascadeJobs.setObject(p++, newDepartment);
		stmtUpdateCascadeJobs.setObject(p++, newNumber);
		stmtUpdateCascadeJobs.setObject(p++, year);
		stmtUpdateCascadeJobs.setObject(p++, department);
		stmtUpdateCascadeJobs.setObject(p++, number);
		if (stmtUpdateCascadeJobs.executeUpdate() == 0)
			throw new SQLException(); // assertion
		// The row and flag change only after the update affected a row, so a failed move reports
		// nothing.
		row.set("NUMERO", newNumber);
		changed = true;
	}

	private Integer nextJobNumber(Integer year, String department) throws SQLException {
		// Created on first need and given this connection's setup through copyFrom; it is kept for
		// later runs.
		if (numberGenerator == null) {
			numberGenerator = new NextNumberFinder();
			numberGenerator.copyFrom(this);
		}
		// The key prefix (year, new department) scopes the search, so numbering restarts per
		// department and year.
		XArray keyValues = new XArray();
		keyValues.add(year);
		keyValues.add(department);
		return numberGenerator.nextNumber(true, "TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", keyValues);
	}

	@Override
	public SQLRow nextRow() {
		// Hands the row out once per successful run and resets the flag, so the next call returns
		// null.
		boolean b = changed;
		changed = false;
		return b ? row : null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(stmtSelectDepartmentFlags);
		stmtSelectDepartmentFlags = null;
		closeResource(stmtSelectJobFlags);
		stmtSelectJobFlags = null;
		closeResource(stmtUpdateJobFields);
		stmtUpdateJobFields = null;
		closeResource(stmtUpdateMobileVat);
		stmtUpdateMobileVat = null;
		closeResource(stmtUpdateMaterialVat);
		stmtUpdateMaterialVat = null;
		closeResource(stmtUpdateCascadeJobs);
		stmtUpdateCascadeJobs = null;
		// The number finder is closed together with the statements.
		closeResource(numberGenerator);
	}

}
