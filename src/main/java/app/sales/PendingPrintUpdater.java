/*
 * Clears one kind of pending-print mark in VENALBATPRN for a list of sale documents. For each
 * document it reads the other mark. When that mark is unset the whole row is deleted; otherwise
 * only the requested mark column is set to FALSE. A document without a row is skipped. The column
 * names come from the request type, so the statements are built on first use within each request.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;

public class PendingPrintUpdater extends ConnectionBase {

    private String type;
    private PreparedStatement checkStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement deleteStatement;
    private StringBuilder sqlBuilder = new StringBuilder();
    
    @Override
    public void run(XArray request) throws SQLException {
        Iterator i = request.iterator();
        // request holds the mark column name, IMPBUL or IMPORD, and a list of year, series and
        // number triples.
        type = (String)i.next();
        XArray rows = (XArray)i.next();
        assert !i.hasNext();
        // The statements embed type in their SQL, so any kept from an earlier request are dropped
        // before this one and again after it.
        close();
        for (XArray row : (Iterable<XArray>) rows) {
            i = row.iterator();
            Integer year = (Integer)i.next();
            String series = (String)i.next();
            Integer number = (Integer)i.next();
            assert !i.hasNext();
            Boolean exclusive = checkExclusive(year, series, number);
            // A document with no VENALBATPRN row gets null here and is left alone.
            if (exclusive != null) {
                if (exclusive) {
                    deleteLabelRow(year, series, number);
                } else {
                    clearPendingFlag(year, series, number);
                }
            }
        }
        close();
    }
    
    // True when the other print flag is not set, null when the row does not exist.
    private Boolean checkExclusive(Integer year, String series, Integer number)
            throws SQLException {
        if (checkStatement == null) {
            sqlBuilder.setLength(0);
            sqlBuilder.append("SELECT EXCLUSIVE ");
            // The query reads the opposite mark. An unknown type fails here, before the UPDATE
            // that writes type into its SQL can be built.
            if (type.equals("IMPBUL")) {
                sqlBuilder.append("IMPORD");
            } else if (type.equals("IMPORD")) {
                sqlBuilder.append("IMPBUL");
            } else {
                throw new SQLException();
            }
            sqlBuilder.append(" FROM VENALBATPRN WHERE ");
            sqlBuilder.append("ANYO=? AND SERIE=? AND NUMERO=?");
            checkStatement = prepareStatement2(sqlBuilder.toString());
        }
        int p = 1;
        checkStatement.setObject(p++, year);
        checkStatement.setObject(p++, series);
        checkStatement.setObject(p++, number);
        ResultSet rs = checkStatement.executeQuery();
        // Example with type IMPBUL: IMPORD true gives false, so only IMPBUL is cleared. IMPORD
        // false gives true, and the row is deleted.
        return rs.next() ? Boolean.valueOf(!rs.getBoolean(1)) : null;
    }
    
    private void clearPendingFlag(Integer year, String series, Integer number)
            throws SQLException {
        if (updateStatement == null) {
            sqlBuilder.setLength(0);
            sqlBuilder.append("UPDATE VENALBATPRN SET ");
            // type is used as the column name. Within run it has already passed the check in
            // checkExclusive, which runs first for every row.
            sqlBuilder.append(type);
            sqlBuilder.append("=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
            updateStatement = prepareStatement2(sqlBuilder.toString());
        }
        int p = 1;
        updateStatement.setObject(p++, year);
        updateStatement.setObject(p++, series);
        updateStatement.setObject(p++, number);
        if (updateStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar la tabla de órdenes de entrega y etiquetas de bultos pendientes de imprimir.");
        }        
    }
    
    private void deleteLabelRow(Integer year, String series, Integer number)
            throws SQLException {
        if (deleteStatement == null) {
            sqlBuilder.setLength(0);
            sqlBuilder.append("DELETE FROM VENALBATPRN ");
            sqlBuilder.append("WHERE ANYO=? AND SERIE=? AND NUMERO=?");
            deleteStatement = prepareStatement2(sqlBuilder.toString());
        }
        int p = 1;
        deleteStatement.setObject(p++, year);
        deleteStatement.setObject(p++, series);
        deleteStatement.setObject(p++, number);
        if (deleteStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar la tabla de órdenes de entrega y etiquetas de bultos pendientes de imprimir.");
        }
    }
    
    @Override
    public void close() throws SQLException {
        // The fields are reset to null, so the next request rebuilds each statement with its own
        // type.
        closeResource(checkStatement);
        checkStatement = null;
        closeResource(updateStatement);
        updateStatement = null;
        closeResource(deleteStatement);
        deleteStatement = null;
    }
}
