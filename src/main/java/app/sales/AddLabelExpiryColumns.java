/*
 * Migration step adding non-null columns FFECHACAD, XCADUCIDAD and CADUCIDAD to FORARTICETIQ, then
 * filling existing rows with false, 'Caducidad' and the dd-MM-yyyy pattern.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddLabelExpiryColumns extends MigrationStep {

    @Override
    public void run() throws SQLException {
        try (Statement stm = createStatement()) {
        	stm.executeUpdate("ALTER TABLE FORARTICETIQ (" +
        		"ADD 13 FFECHACAD CHAR(30) NOT NULL," +
        		"ADD 8 XCADUCIDAD BIT NOT NULL," +
        		"ADD 2 CADUCIDAD CHAR(30) NOT NULL)");        				
        	stm.executeUpdate("UPDATE FORARTICETIQ SET XCADUCIDAD=FALSE,CADUCIDAD='Caducidad',FFECHACAD='dd-MM-yyyy'");
        }
    }
}
