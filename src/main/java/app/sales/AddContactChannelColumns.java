/*
 * Migration step that adds shipping (E) and, for three of the four tables, transport (T) e-mail
 * and phone columns, each with a column comment. For CLIENTES only, it then fills the new columns
 * from each joined CONTACTOS row. A channel gets the contact's phone and e-mail only when the
 * customer's address for that channel matches the contact's address field by field. All work runs
 * on the one Statement opened in run.
 */
package app.sales;

import lib.util.ObjectEquality;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AddContactChannelColumns extends MigrationStep {

    @Override
    public void run() throws SQLException {
        try (Statement stm = createStatement()) {
    		addContactColumns(stm,"CLIENTES",53,61);        				
    		// Must run after the CLIENTES columns exist, since its UPDATE writes ETELEFONO,
    		// EEMAIL, TTELEFONO and TEMAIL; the other tables get no data copied.
    		copyContactPhones(stm);
    		addContactColumns(stm,"VENPEDIDOS",41,49);
    		addContactColumns(stm,"COMPEDIDOS",31, 0); // No hay transporte en compras
    		addContactColumns(stm,"VENALBARANES",45,53);
        }
    }
    
    /**
     * Builds one ALTER TABLE that adds EEMAIL and ETELEFONO, plus TEMAIL and TTELEFONO when
     * tColumn is positive; both numbers are written straight after ADD. With tColumn 0, as for
     * COMPEDIDOS, only the two E columns and their comments are created.
     */
    private void addContactColumns(Statement stm, String table, int eColumn, int tColumn) throws SQLException {
    	StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE " + table + " (");
    	if (tColumn > 0) {
			sql.append("ADD " + tColumn + " TEMAIL CHAR(120),");
			sql.append("ADD " + tColumn + " TTELEFONO CHAR(15),");
    	}
		sql.append("ADD " + eColumn + " EEMAIL CHAR(120),");
		// This clause closes the parenthesis opened after the table name, so the E pair must stay
		// last.
		sql.append("ADD " + eColumn + " ETELEFONO CHAR(15))");
		stm.executeUpdate(sql.toString());
		commentColumn(stm, table, "ETELEFONO", "Teléfono envío");
		commentColumn(stm, table, "EEMAIL",    "e-mail envío");
    	if (tColumn > 0) {
			commentColumn(stm, table, "TTELEFONO", "Teléfono transporte");
			commentColumn(stm, table, "TEMAIL",    "e-mail transporte");
    	}
    }
    
    private void commentColumn(Statement stm, String tableName, String columnName, String description) throws SQLException {
        stm.executeUpdate("COMMENT ON " + tableName + "." + columnName + " IS '" + description + "'");
    }
    
    private void copyContactPhones(Statement stm) throws SQLException {
    	try (PreparedStatement pstm = prepareStatement(
            "UPDATE CLIENTES SET ETELEFONO=?,EEMAIL=?,TTELEFONO=?,TEMAIL=? WHERE CODIGO=?")) {
        	ResultSet queryResult = stm.executeQuery(
        		"SELECT CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS," +
        			"TELEFONO1,EMAIL," +
        			"C.ENOMBREF,C.ENOMBREC,C.EDOMICILIO,C.EDOMICILIO2,C.ECPOSTAL,C.EPOBLACION,C.EPROVINCIA,C.EPAIS," +
        			"C.TNOMBREF,C.TNOMBREC,C.TDOMICILIO,C.TDOMICILIO2,C.TCPOSTAL,C.TPOBLACION,C.TPROVINCIA,C.TPAIS " +
        		"FROM CONTACTOS,CLIENTES C " +
        		"WHERE TIPO=C.TIPO AND CODIGO=C.CODIGO " +
        		"ORDER BY TIPO,CODIGO INDEX TIPO='C'");
			// Each joined row yields one UPDATE by CODIGO; a channel whose address differs keeps
			// its phone and e-mail null.
			while (queryResult.next()) {
				String ePhone = null, eEmail = null, tPhone = null, tEmail = null;
				if (hasAddressPrefix(queryResult, "C.E")) {
	    			ePhone = queryResult.getString("TELEFONO1");
	    			eEmail = queryResult.getString("EMAIL");
				}
				if (hasAddressPrefix(queryResult, "C.T")) {
	    			tPhone = queryResult.getString("TELEFONO1");
	    			tEmail = queryResult.getString("EMAIL");
				}
    			int parameterIndex = 1;
    			pstm.setObject(parameterIndex++, ePhone);
    			pstm.setObject(parameterIndex++, eEmail);
    			pstm.setObject(parameterIndex++, tPhone);
    			pstm.setObject(parameterIndex++, tEmail);
    			pstm.setObject(parameterIndex++, queryResult.getObject("CODIGO"));
    			// Zero updated rows means no CLIENTES row had the CODIGO read from the join, and
    			// the migration stops with a bare SQLException.
    			if (pstm.executeUpdate() == 0) {
    				throw new SQLException();
    			}
	        }
    	}
    }
    
    /**
     * All eight address fields must match; the && chain stops at the first mismatch, so a
     * differing CPOSTAL returns false without comparing PROVINCIA or PAIS.
     */
    private boolean hasAddressPrefix(ResultSet queryResult, String prefix) throws SQLException {
    	boolean match = matchFieldPair(queryResult, "NOMBREF", prefix) && 
    					matchFieldPair(queryResult, "NOMBREC", prefix) &&
    					matchFieldPair(queryResult, "DOMICILIO", prefix) &&
    					matchFieldPair(queryResult, "DOMICILIO2", prefix) &&
    					matchFieldPair(queryResult, "CPOSTAL", prefix) &&
    					matchFieldPair(queryResult, "POBLACION", prefix) &&
    					matchFieldPair(queryResult, "PROVINCIA", prefix) &&
    					matchFieldPair(queryResult, "PAIS", prefix);
    	return match;
    }
    
    private boolean matchFieldPair(ResultSet queryResult, String field, String prefix) throws SQLException {
    	// ObjectEquality.isEqual decides how two nulls compare, which matters for blank address
    	// lines.
    	return ObjectEquality.isEqual(queryResult.getObject(field), queryResult.getObject(prefix + field));
    }
}
