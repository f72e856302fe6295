/*
 * Migration step that prepares the schema for TicketBAI. It adds a switch and URL columns to
 * PARVENTAS, a per-row flag to IVASREP, and time and pending-send columns to VENFACTURAS. It then
 * creates three tables recording send batches, per-invoice submissions and per-ticket submissions.
 * Each step uses the Statement opened in run.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddTicketBaiTables extends MigrationStep {

    @Override
    public void run() throws SQLException {
        try (Statement stm = createStatement()) {
        	addSalesTbaiColumns(stm);
        	addInvoiceTbaiColumn(stm);
        	addInvoiceSendColumns(stm);
    		// TBAIENV is created before TBAIFAC because TBAIFAC's ENVIO foreign key references it.
    		createTbaiSendTable(stm);
    		createTbaiInvoiceTable(stm);
    		createTbaiPosTable(stm);
        }
    }

    private void addSalesTbaiColumns(Statement stm) throws SQLException {
        stm.executeUpdate("ALTER TABLE PARVENTAS ("+
        	"ADD 12 TBAI     BIT NOT NULL," +
        	"ADD 13 TBAIALTA LONG CHAR," + // url alta
        	"ADD 14 TBAIQR   LONG CHAR)"); // url lectura QR
		stm.executeUpdate("COMMENT ON PARVENTAS.TBAI IS 'Activar TicketBAI'");
		stm.executeUpdate("COMMENT ON PARVENTAS.TBAIALTA IS 'TicketBAI: URL alta'");
		stm.executeUpdate("COMMENT ON PARVENTAS.TBAIQR   IS 'TicketBAI: URL lectura QR'");
    	// Existing rows get TBAI false, so TicketBAI starts switched off.
    	stm.executeUpdate("UPDATE PARVENTAS SET TBAI=FALSE");
    }
    
    private void addInvoiceTbaiColumn(Statement stm) throws SQLException {
        stm.executeUpdate("ALTER TABLE IVASREP ("+
            	"ADD 14 TBAI BIT NOT NULL)");
		stm.executeUpdate("COMMENT ON IVASREP.TBAI IS 'Registrar en TicketBAI'");
    	// Unlike PARVENTAS, existing IVASREP rows are set to TRUE, so every current row is marked
    	// for registration.
    	stm.executeUpdate("UPDATE IVASREP SET TBAI=TRUE");
    }
    
    private void addInvoiceSendColumns(Statement stm) throws SQLException {
        stm.executeUpdate("ALTER TABLE VENFACTURAS ("+
        	"ADD 5  HORA TIME NOT NULL,"+
        	"ADD 19 ENVIAR BIT NOT NULL,"+
        	"ADD UNIQUE (ENVIAR,ANYO,SERIE,NUMERO))");
    	// Existing invoices get midnight as HORA and ENVIAR false, so none start as pending.
    	stm.executeUpdate("UPDATE VENFACTURAS SET HORA='00:00',ENVIAR=FALSE");
		stm.executeUpdate("COMMENT ON VENFACTURAS.ENVIAR IS 'Pendiente de envío a TicketBAI'");
    }
    
    private void createTbaiSendTable(Statement stm) throws SQLException {
        // One row per send batch, keyed by CODIGO, with its date and time.
        stm.executeUpdate("CREATE TABLE TBAIENV ("+
			"CODIGO INTEGER NOT NULL," +
			"FECHA  DATE NOT NULL,"+
			"HORA   TIME NOT NULL,"+
			"PRIMARY KEY (CODIGO),"+
			"UNIQUE (FECHA,CODIGO)"+
			")");
		stm.executeUpdate("COMMENT ON TBAIENV IS 'Envíos a TicketBAI de facturas de venta'");
    }

    private void createTbaiInvoiceTable(Statement stm) throws SQLException {
        // One row per invoice, sharing the VENFACTURAS key and removed with the invoice by ON
        // DELETE CASCADE; ENVIO ties it to the batch it was sent in.
        stm.executeUpdate("CREATE TABLE TBAIFAC ("+
			"ANYO   INTEGER NOT NULL," +
			"SERIE  CHAR(2) NOT NULL," +
			"NUMERO INTEGER NOT NULL," +
			"ENVIO  INTEGER NOT NULL,"+          		// TBAIENV
			"TBAI   CHAR(39),"+                  		// null si rechazada
			"XMLENV LONG BINARY NOT NULL,"+      		// paquete saliente
			"XMLRES LONG BINARY NOT NULL,"+      		// paquete recibido
			"PRIMARY KEY (ANYO,SERIE,NUMERO),"+  		// VENFACTURAS
			"FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENFACTURAS ON DELETE CASCADE,"+
			"FOREIGN KEY (ENVIO) REFERENCES TBAIENV,"+
			"UNIQUE (ENVIO,ANYO,SERIE,NUMERO)"+
			")");
		stm.executeUpdate("COMMENT ON TBAIFAC.TBAI IS 'NULL si la factura ha sido rechazada'");
		stm.executeUpdate("COMMENT ON TBAIFAC IS 'Registro TicketBAI para facturas de venta'");
    }

    /**
     * One row per ticket, keyed by the TICKETS code and cascaded on delete; unlike in TBAIFAC,
     * XMLRES may be null because the outgoing package can be stored before it is sent.
     */
    private void createTbaiPosTable(Statement stm) throws SQLException {
        stm.executeUpdate("CREATE TABLE TBAITPV ("+
			"CODIGO INTEGER NOT NULL," +
			"TBAI   CHAR(39),"+          // null si rechazado
			"XMLENV LONG BINARY NOT NULL,"+      // paquete saliente
			"XMLRES LONG BINARY,"+               // null si no enviado
			"PRIMARY KEY (CODIGO),"+
			"FOREIGN KEY (CODIGO) REFERENCES TICKETS ON DELETE CASCADE"+
			")");
		stm.executeUpdate("COMMENT ON TBAITPV IS 'Registro TicketBAI para tickets'");
		stm.executeUpdate("COMMENT ON TBAITPV.TBAI IS 'NULL si el ticket ha sido rechazado'");
		stm.executeUpdate("COMMENT ON TBAITPV.XMLRES IS 'NULL si no se ha enviado a TicketBAI'");
    }
}
