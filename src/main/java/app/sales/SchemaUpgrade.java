/*
 * Migration step that adds an IVASERIE column with a foreign key to four series and document
 * tables, moves the mail settings from PARFACMAIL into new PARVENTAS columns and its MAILTEXT into
 * FORVENFAC, and then drops PARFACMAIL. All work runs through one Statement opened in upgrade and
 * handed to each helper. Both copy steps read PARFACMAIL, so they must run before the DROP TABLE.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Cambios de esquema:
 * Tabla PARVENTAS:   Realizar copia de campos de correo
 * Tabla PARFACMAIL:  Eliminar
 * Tabla FORVENFAC:   Copiar campo 'MAILTEXT' desde PARFACMAIL
 * Tabla VENPEDSER:   Incluir clave foránea a IVASREP
 * Tabla PRESUPSERIES:Incluir clave foránea a IVASREP
 * Tabla COMPEDSER:   Incluir clave foránea a IVASSOP
 * Tabla COMALBARANES:Incluir clave foránea a IVASSOP
 */

public class SchemaUpgrade extends MigrationStep {

    @Override
    public void upgrade() throws SQLException {

        // The shared Statement is closed by try-with-resources once every step has run or one has
        // thrown.
        try (Statement stmt = createStatement()) {

            // Actualizar tablas
            addIvaSerieColumn(stmt, 3, "VENPEDSER", "IVASREP");
            addIvaSerieColumn(stmt, 3, "PRESUPSERIES", "IVASREP");
            addIvaSerieColumn(stmt, 2, "COMPEDSER", "IVASSOP");
            addIvaSerieColumn(stmt, 16, "COMALBARANES", "IVASSOP");
            addMailColumns(stmt);
            addMailTextColumn(stmt);
            // Dropped last, after both copy steps have read their data from it.
            stmt.executeUpdate("DROP TABLE PARFACMAIL");

        }

    }

    private void addIvaSerieColumn(Statement stmt, int column, String table, String refTable) throws SQLException {

        // The column argument is written between ADD and the column name, and the new IVASERIE
        // column references refTable.
        stmt.executeUpdate("ALTER TABLE " + table + " (ADD " + column + " IVASERIE CHAR(2)," +
                "ADD FOREIGN KEY (IVASERIE) REFERENCES " + refTable + ")");

    }

    private void addMailColumns(Statement stmt) throws SQLException {

        // MAILTRUST is added as NOT NULL, and the branch below sets it for row CODIGO=1 in either
        // case.
        stmt.executeUpdate("ALTER TABLE PARVENTAS (ADD 11 MAILFROM  CHAR(120)," +
                "ADD 12 MAILBCC   CHAR(120)," +
                "ADD 13 MAILSMTP  CHAR(40)," +
                "ADD 14 MAILPORT  INTEGER," +
                "ADD 15 MAILSECUR CHAR," +
                "ADD 16 MAILTRUST BIT NOT NULL," +
                "ADD 17 MAILUSER  CHAR(40)," +
                "ADD 18 MAILPASS  LONG BINARY)");
        stmt.executeUpdate("COMMENT ON PARVENTAS.MAILSECUR IS 'T:TLS, S:SSL'");
        stmt.executeUpdate("COMMENT ON PARVENTAS.MAILTRUST IS 'Comprobar certificado'");

        // Copiar datos
        ResultSet data = stmt.executeQuery("SELECT MAILFROM,MAILBCC,MAILSMTP,MAILPORT,MAILSECUR," +
                "MAILTRUST,MAILUSER,MAILPASS FROM PARFACMAIL WHERE CODIGO=1");
        if (data.next()) {

            try (PreparedStatement cmd = prepareStatement("UPDATE PARVENTAS SET MAILFROM=?,MAILBCC=?,MAILSMTP=?,MAILPORT=?," +
                    "MAILSECUR=?,MAILTRUST=?,MAILUSER=?,MAILPASS=? " +
                    "WHERE CODIGO=1")) {

                int index = 1;
                cmd.setObject(index++, data.getObject("MAILFROM"));
                cmd.setObject(index++, data.getObject("MAILBCC"));
                cmd.setObject(index++, data.getObject("MAILSMTP"));
                cmd.setObject(index++, data.getObject("MAILPORT"));
                cmd.setObject(index++, data.getObject("MAILSECUR"));
                cmd.setObject(index++, data.getObject("MAILTRUST"));
                cmd.setObject(index++, data.getObject("MAILUSER"));
                cmd.setObject(index++, data.getObject("MAILPASS"));

                // Zero updated rows means PARVENTAS has no row with CODIGO=1, and the upgrade
                // stops with an SQLException.
                if (cmd.executeUpdate() == 0)
                    throw new SQLException();

            }

        } else
            stmt.executeUpdate("UPDATE PARVENTAS SET MAILSECUR='T',MAILTRUST=TRUE WHERE CODIGO=1");

    }

    private void addMailTextColumn(Statement stmt) throws SQLException {

        stmt.executeUpdate("ALTER TABLE FORVENFAC (ADD 123 MAILTEXT LONG CHAR)");

        // Copiar datos
        ResultSet data = stmt.executeQuery("SELECT MAILTEXT FROM PARFACMAIL WHERE CODIGO=1");
        if (data.next()) {

            // The update has no WHERE clause, so every FORVENFAC row gets the same text; with no
            // PARFACMAIL row, MAILTEXT is not set at all.
            try (PreparedStatement cmd = prepareStatement("UPDATE FORVENFAC SET MAILTEXT=?")) {

                cmd.setObject(1, data.getString("MAILTEXT"));
                cmd.executeUpdate();

            }

        }

    }

}
