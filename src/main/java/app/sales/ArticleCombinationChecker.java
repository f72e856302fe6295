/*
 * Rejects an insert into the sizes or colors table when the new code, joined with any code of the
 * opposite table that has the same SERTIP, would be longer than 14 characters. The check runs
 * before the parent insert, so a combination that is too long stops the insert before the parent
 * runs it. The lookup statement is prepared once, reused, and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ArticleCombinationChecker extends RecordForm {

    private PreparedStatement sizeColorQuery;

    @Override
    public void insert() throws SQLException {
        checkCombinationLength();
        super.insert();
    }

    private void checkCombinationLength() throws SQLException {
        SQLRow row = getRow();
        // Every code of the paired table with the same SERTIP is combined
        // with this code; the combined length must fit in 14 characters.
        Integer sertip = row.getInteger("SERTIP");
        // Example: a 9-character code and a paired code of 6 give 15, which is over the limit and
        // fails; a paired code of 5 gives exactly 14, which passes.
        int length = row.getString("CODIGO").length();
        // The statement is prepared on first use; close sets it back to null, so a later insert
        // prepares it again.
        if (sizeColorQuery == null) {
            sizeColorQuery = prepareStatement2("SELECT CODIGO FROM " + getPairedTable()
                    + " ORDER BY SERTIP,CODIGO INDEX SERTIP=?");
        }
        sizeColorQuery.setObject(1, sertip);
        ResultSet resultSet = sizeColorQuery.executeQuery();
        while (resultSet.next()) {
            if (length + resultSet.getString(1).length() > 14) {
                final String message = "Las combinaciones de talla y color "
                        + "no pueden superar los 14 caracteres.";
                throw new SQLException(message);
            }
        }
    }

    private String getPairedTable() {
        if ("ARTTALLAS".equals(getTableName())) {
            return "ARTCOLORES";
        } else if ("ARTCOLORES".equals(getTableName())) {
            return "ARTTALLAS";
        } else {
            // Only the sizes and colors tables have a paired table; any other table name fails
            // here.
            throw new AssertionError();
        }
    }

    @Override
    public void close() throws SQLException {
        super.close();
        closeResource(sizeColorQuery);
        sizeColorQuery = null;
    }

}
