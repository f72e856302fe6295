/*
 * Builds the restaurant-order schema: zones per ALMACEN, COMANDAS per zone and MESA, their lines,
 * and pending ticket links. It then adds table and drawer-printer settings to FORTICKETS. The
 * tables are created parent first, since each one references a table created earlier.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class RestaurantOrdersMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            createRestaurantTables(s);
        }
    }

    private void createRestaurantTables(Statement s) throws SQLException {
        // A zone is numbered within its ALMACEN, and CLIENTE is optional.
        s.executeUpdate("CREATE TABLE COMANZONAS ("
                + "ALMACEN INTEGER NOT NULL,"
                + "NUMERO  INTEGER NOT NULL,"
                + "NOMBRE  CHAR(30) NOT NULL,"
                + "CLIENTE INTEGER,"
                + "PRIMARY KEY (ALMACEN,NUMERO),"
                + "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES,"
                + "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES)");
        // The primary key already makes ALMACEN, ZONA and MESA unique, so the wider UNIQUE that
        // includes CAMARERO never rejects a row the key accepts.
        s.executeUpdate("CREATE TABLE COMANDAS ("
                + "ALMACEN  INTEGER NOT NULL,"
                + "ZONA     INTEGER NOT NULL,"
                + "MESA     INTEGER NOT NULL,"
                + "CAMARERO INTEGER NOT NULL,"
                + "TOTAL    DECIMAL(2) NOT NULL,"
                + "PRIMARY KEY (ALMACEN,ZONA,MESA),"
                + "FOREIGN KEY (ALMACEN,ZONA) REFERENCES COMANZONAS,"
                + "FOREIGN KEY (CAMARERO) REFERENCES REPRESENTANTES,"
                + "UNIQUE (ALMACEN,CAMARERO,ZONA,MESA))");
        // Lines cascade away with their COMANDAS row. ARTICULO, NOMBRE, UNIDADES and PRECIO are
        // all nullable, so a line need not reference ARTICULOS.
        s.executeUpdate("CREATE TABLE COMANLIN ("
                + "ALMACEN   INTEGER NOT NULL,"
                + "ZONA      INTEGER NOT NULL,"
                + "MESA      INTEGER NOT NULL,"
                + "LINEA     INTEGER NOT NULL,"
                + "ARTICULO  CHAR(15),"
                + "NOMBRE    CHAR(45),"
                + "UNIDADES  INTEGER,"
                + "PRECIO    DECIMAL(2),"
                + "PRIMARY KEY (ALMACEN,ZONA,MESA,LINEA),"
                + "FOREIGN KEY (ALMACEN,ZONA,MESA) REFERENCES COMANDAS ON DELETE CASCADE,"
                + "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS,"
                + "UNIQUE (ALMACEN,ZONA,MESA,ARTICULO,LINEA))");
        // UNIQUE (TICKET) ties each ticket to one ALMACEN, ZONA and MESA, and the row goes when
        // its ticket is deleted. It references COMANZONAS rather than COMANDAS, so deleting a
        // COMANDAS row does not remove it.
        s.executeUpdate("CREATE TABLE COMANPDTPAG ("
                + "ALMACEN INTEGER NOT NULL,"
                + "ZONA    INTEGER NOT NULL,"
                + "MESA    INTEGER NOT NULL,"
                + "TICKET  INTEGER NOT NULL,"
                + "PRIMARY KEY (ALMACEN,ZONA,MESA,TICKET),"
                + "FOREIGN KEY (ALMACEN,ZONA) REFERENCES COMANZONAS,"
                + "FOREIGN KEY (TICKET) REFERENCES TICKETS ON DELETE CASCADE,"
                + "UNIQUE (TICKET))");
        s.executeUpdate("ALTER TABLE FORTICKETS ("
                + "ADD 30 XMESA BIT NOT NULL,"
                + "ADD 11 MESA CHAR(30) NOT NULL,"
                + "ADD 40 IMPRECAJON CHAR(30))");
        s.executeUpdate("COMMENT ON FORTICKETS.IMPRECAJON IS 'Impresora para abrir el cajón portamonedas en comandas'");
        // XMESA and MESA are NOT NULL, so existing rows get the label 'Mesa' with the flag on.
        // IMPRECAJON stays null.
        s.executeUpdate("UPDATE FORTICKETS SET MESA='Mesa',XMESA=TRUE");
    }
}
