/*
 * Writes a ReplenishmentReport's article rows into COMPREVISION while that table is exclusively
 * locked. run locks the table, sets the next CODIGO to one above the current highest, and starts
 * the report with the caller's parameters. nextRow reads the report rows one by one. A family
 * header row sets currentFamily; every other row is inserted as a revision. nextRow returns a
 * "family : article" progress row once more than a second has passed within that call, and null
 * when the report is exhausted.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class RevisionExporter extends TypedConnection {
	
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE
			.add("ARTICULO", Types.CHAR);
	}
	private final SQLRow outputRow = newRowOf(ROW_TYPE);

	private Statement lockStmt;
	private PreparedStatement insertStmt;
	
	private ReplenishmentReport replenishmentReport;
	private int revisionCounter;
	private String currentFamily;

	@Override
	public void run(XArray input) throws SQLException {
		
		Iterator i = input.iterator();
		String paramY = (String)i.next();
		Boolean paramN = (Boolean)i.next();
		XArray checkedSuppliers = (XArray)i.next();
		assert !i.hasNext();
		
		close();

		lockAndCountRevisions();
		submitRevision(paramY, paramN, checkedSuppliers);

	}

	private void lockAndCountRevisions() throws SQLException {
		lockStmt = createStatement2();
		lockStmt.executeUpdate("LOCK TABLE COMPREVISION IN EXCLUSIVE MODE");
		// If the highest CODIGO is 57, the counter starts at 58; on an empty table it starts at 1.
		revisionCounter = 1;
		// Only the first row of the descending list is read.
		lockStmt.setFetchSize(1);
		ResultSet rs = lockStmt.executeQuery(
				"SELECT CODIGO FROM COMPREVISION ORDER BY CODIGO DESC");
		if (rs.next())
			revisionCounter += rs.getInt(1);
	}

	private void submitRevision(String paramY, Boolean paramN, XArray checkedSuppliers) throws SQLException {
		if (replenishmentReport==null)
			(replenishmentReport = new ReplenishmentReport()).copyFrom(this);
		// Parámetros del informe de reposición.
		XArray input = new XArray();
		input.add(null);
		input.add(null);
		input.add(paramY);
		input.add(Boolean.TRUE);
		input.add(Boolean.TRUE);
		input.add(paramN);
		input.add(checkedSuppliers);
		replenishmentReport.run(input);
	}

	private void insertRevision(SQLRow row) throws SQLException {
		if (insertStmt==null) {
			insertStmt = prepareStatement2(
				"INSERT INTO COMPREVISION (CODIGO,ARTICULO,UNIDADES,USUARIO,FECHA)"+
				" VALUES (?,?,?,?,?)");
			// The user and date are bound only when the statement is prepared, so they stay the
			// same for every insert until close.
			DatabaseMetaData md = getConnection().getMetaData();
			insertStmt.setObject(4, md.getUserName());
			insertStmt.setObject(5, new XDate());
		}
		int i=1;
		Integer code = Integer.valueOf(revisionCounter++);
		insertStmt.setObject(i++, code);
		insertStmt.setObject(i++, row.get("ARTICULO"));
		// The report's NECESARIO value is stored as UNIDADES.
		insertStmt.setObject(i++, row.get("NECESARIO"));
		insertStmt.executeUpdate();
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		SQLRow row;
		long time = System.currentTimeMillis();
		while ((row = replenishmentReport.nextRow())!=null) {
			if (row.get("FAMILIA")!=null) {
				currentFamily = row.getString("FAMILIA");
				continue;
			}
			insertRevision(row);
			// The time is measured from the start of this call, so rows keep being inserted
			// without a return until a second has passed.
			if (System.currentTimeMillis()-time>1000L) {
				outputRow.set("ARTICULO", currentFamily+" : "+row.get("ARTICULO"));
				return outputRow;
			}
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		
		closeResource(lockStmt);
		lockStmt = null;

		closeResource(insertStmt);
		insertStmt = null;

		closeResource(replenishmentReport);
		
	}

}
