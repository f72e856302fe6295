/*
 * For the connected database user and one company code, fetches the first ACCESOS row in
 * descending ANYO order, together with the company name from EMPRESAS. execute loads at most one
 * row into a reused SQLRow, nextRow hands that row out once, and close drops the cached statement.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class UserCompanyAccessQuery extends TypedConnection {

	private PreparedStatement statement;
	private boolean hasRow;
	private final SQLRow resultRow = newRowOf(resultRowType);
	
    private final static SQLRowType resultRowType = new SQLRowType();
    static {
    	resultRowType.add("ANYO", Types.INTEGER);
    	resultRowType.add("NOMBRE", Types.CHAR);
    }	

	@Override
	public void execute(XArray arguments) throws SQLException {
		assert(arguments.size()==1);
		Integer company = (Integer)arguments.get(0);
		// Prepared once and reused on later calls; close nulls it, so a later execute prepares it
		// again.
		if (statement==null) {
			statement = prepareStatement2(
				"SELECT ANYO,E.NOMBRE FROM ACCESOS,EMPRESAS E " +
				"WHERE EMPRESA=E.CODIGO " +
				"ORDER BY USUARIO,EMPRESA,ANYO DESC " +
				"INDEX USUARIO=?,EMPRESA=?");
			statement.setFetchSize(1);
		}
		statement.setObject(1, getConnection().getMetaData().getUserName());
		statement.setObject(2, company);
		ResultSet rs = statement.executeQuery();
		this.hasRow = rs.next();
		if (hasRow) {
			resultRow.set("ANYO", rs);
			resultRow.set("NOMBRE", rs, "E.NOMBRE");
		}
	}
	
	@Override
	public SQLRow nextRow() {
		// Clearing the flag first makes a second call return null, ending the one-row result.
		boolean hasRow = this.hasRow;
		this.hasRow = false;
		return hasRow ? resultRow : null;
	}
	
	@Override
    public void close() throws SQLException {
		closeResource(statement);
		statement = null;
    }
}
