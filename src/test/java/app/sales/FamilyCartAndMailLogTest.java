/*
 * Runs three end-to-end checks, each on a company database of its own made by StartTest.create.
 * First, sales reports exported to CSV must list an article that has no family. Second, the web
 * cart procedures must refuse or answer no for an unknown article. Third, a mail sent through
 * Mailer must be logged with its message and its recipient contact. Each test sets bd4.data to a
 * subfolder of the shared temporary directory before creating its database, then opens the year
 * database named with the _2026_1 suffix. The mail test runs listen on a thread as a loopback SMTP
 * server.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Faults seen when the program was tried: articles without family, the web cart, the mail log. */
class FamilyCartAndMailLogTest {

    @TempDir
    static Path dir;

    /** Almacén > Inf. ventas > Ventas and Beneficios, Ventas > Pedidos > Necesidades: an article without family is listed. */
    @Test
    void reportsListAnArticleWithoutFamily() throws Exception {
        // The report test opens real windows, so it is skipped where there is no display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/sinfamilia");
        try (Connection c = ConnectionBase.openConnection("localhost/sinfamilia_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // N100 gets no family. It then appears on a line of a delivery note tied to invoice
            // V/1, and on a line of open order P/1. That gives each of the three reports a row of
            // it to list.
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,PVENTA1) VALUES ('N100','Sin familia',6,0,10)");
            s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA,CLIENTE) VALUES (2026,'V',1,DATE '2026-03-10',1)");
            // FACANYO, FACSERIE and FACNUMERO link this note to the invoice inserted above.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FACANYO,FACSERIE,FACNUMERO,TOTALBARAN,"
                + "DTOCOM,DTOESP,DTOPPAG,CAMBIO) VALUES (2026,'V',1,1,DATE '2026-03-03',2026,'V',1,80.00,0,0,0,1)");
            s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,"
                + "TIPOLIN,ALMACEN) VALUES (2026,'V',1,1,1,DATE '2026-03-03','1','Artículo',5,0,12,0,'N',1),"
                + "(2026,'V',1,2,1,DATE '2026-03-03','N100','Sin familia',2,0,10,0,'N',1)");
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,CLIENTE,TOTPEDIDO,TOTPENDIENTE,CAMBIO) "
                + "VALUES (2026,'P',1,FALSE,DATE '2026-12-12',1,20.00,20.00,1)");
            s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,"
                + "DESCUENTO) VALUES (2026,'P',1,1,FALSE,'N100','Sin familia',2,0,0,10,0)");
        }
        // Starts the program through its main method by reflection, with database URL, user and an
        // empty password.
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/sinfamilia", "DBA", "" });
        // The title check waits until the main window shows the year, that is, until the year
        // database is open.
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            for (String command : new String[] { "VentasArticulos", "BeneficiosArticulos", "NcsPedidos" }) {
                ReportBase[] report = new ReportBase[1];
                // runReport must run on the event thread. The one-element array carries its result
                // out of the lambda.
                java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport(command));
                File csv = dir.resolve(command + ".csv").toFile();
                FieldMap options = report[0].getParameters();
                // Invoiced notes, by family and article (the window's defaults are set when it shows).
                if (!command.equals("NcsPedidos")) {
                    for (String option : new String[] { "DETALLFAM", "DETALLART", "ALBARANES" })
                        options.put(option, (Object) Boolean.TRUE);
                    options.put("SITUACION", (Object) "F");
                }
                // The check below needs code and name as adjacent semicolon-separated columns of
                // the CSV.
                report[0].exportTo(csv, options);
                String text = String.join("\n", Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
                assertTrue(text.contains("N100;Sin familia;"), command + ": " + text);
            }
        } finally {
            // Disposing in finally closes the window even when a report fails.
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** The web shop's cart refuses an article that does not exist, and its stock check answers no for one. */
    @Test
    void theWebCartRefusesAnUnknownArticle() throws Exception {
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/tienda");
        // The procedures and web table classes must be registered before WEB_CARRITO or WEB_STOCK
        // is called.
        ProcedureRegistry.registerProcedures();
        WebTableRegistry.registerClasses();
        try (Connection c = ConnectionBase.openConnection("localhost/tienda_2026_1", "DBA")) {
            try (PreparedStatement add = c.prepareStatement("CALL WEB_CARRITO (?,?,?)")) {
                add.setString(1, "ADD");
                add.setString(2, "NOEXISTE");
                add.setInt(3, 1);
                // Only the text naming the article has to be in the message, not the whole
                // message.
                SQLException e = assertThrows(SQLException.class, add::execute);
                assertTrue(e.getMessage().contains("El artículo NOEXISTE no existe."), e.getMessage());
            }
            try (PreparedStatement stock = c.prepareStatement("CALL WEB_STOCK (?,?)")) {
                stock.setString(1, "NOEXISTE");
                // Even with a null second argument and an unknown article, the call returns one
                // row, with STOCK false.
                stock.setObject(2, null);
                ResultSet rs = stock.executeQuery();
                assertTrue(rs.next());
                assertFalse(rs.getBoolean("STOCK"));
            }
        }
    }

    /** A mail the program sends is in the mail log: its entry, its EML message (HTML as built) and its recipient contact. */
    @Test
    void aSentMailIsRecordedInTheMailLog() throws Exception {
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/correo");
        // A backlog of 1 on the loopback address is enough, because the test sends a single mail.
        try (ServerSocket smtp = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Connection c = ConnectionBase.openConnection("localhost/correo_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // The thread blocks in accept until Mailer connects, so it can start before the
            // settings are written.
            new Thread(() -> listen(smtp)).start();
            // The shop's settings as README's web shop example keeps them.
            s.executeUpdate("INSERT INTO PARWEB (CODIGO,LASTMOD,TITULO,LOGOTIPO,LOGOALTO,LOGOFONDO,LOGOCOLOR,MAILFROM,MAILSMTP,MAILPORT,MAILTRUST,MAILUSER,MAILPASS,"
                + "TIPOCLI,PEDSERIE,SIGNUP,VERPVP,STOCK,ALMACEN,TPVORDER,IVANOMBRE,NOMBRE,CARRITO,WEBIVAINCL,WEBCOMPRA,ABIERTA,MAILFIRMA) "
                + "VALUES (1,0,'Tienda',1,40,0,0,'tienda@example.com','127.0.0.1'," + smtp.getLocalPort()
                + ",FALSE,'tienda',X'01',1,'P',FALSE,TRUE,FALSE,1,0,'IVA','Tienda',TRUE,FALSE,'P',TRUE,'La tienda')");
            // The recipient address is given to customer 1, so the log can tie the recipient to
            // contact C/1, as the last assertion checks.
            s.executeUpdate("UPDATE CONTACTOS SET EMAIL='ana@example.com' WHERE TIPO='C' AND CODIGO=1");
            // As the web shop's procedures mail a customer.
            Mailer mailer = new Mailer();
            mailer.setConnection(c);
            mailer.sendMail("ana@example.com", "Datos de la compra", "<html><p>Gracias</html>");

            // ENVIOMAIL keeps the sender in EMAIL. Its CODIGO keys both the stored message and the
            // recipient rows.
            ResultSet rs = s.executeQuery("SELECT CODIGO,EMAIL FROM ENVIOMAIL");
            assertTrue(rs.next());
            assertEquals("tienda@example.com", rs.getString("EMAIL").trim());
            int code = rs.getInt("CODIGO");
            // ISO-8859-1 maps each byte to one character, so the headers can be searched whatever
            // the body's encoding.
            String eml = new String(MailResendDialog.readMessage(c, code), StandardCharsets.ISO_8859_1);
            assertTrue(eml.contains("To: ana@example.com") && eml.contains("Subject: Datos de la compra"), eml);
            // The shop's HTML body goes as HTML.
            assertTrue(eml.contains("Content-Type: text/html; charset=UTF-8"), eml);
            // The recipient row holds contact type, contact code, address and the sent flag.
            rs = s.executeQuery("SELECT CONTIP,CONCOD,EMAIL,ENVIADO FROM ENVIOMAILDIR WHERE CODIGO=" + code);
            assertTrue(rs.next());
            assertEquals(List.of("C", 1, "ana@example.com", true),
                List.of(rs.getString(1).trim(), rs.getInt(2), rs.getString(3).trim(), rs.getBoolean(4)));
        }
    }

    /** A small SMTP listener that takes one message and accepts every command. */
    static void listen(ServerSocket server) {
        // Serves exactly one connection, then returns.
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
            out.write("220 prueba\r\n");
            out.flush();
            int auth = 0;
            boolean data = false;
            // The loop ends on QUIT or when the client closes the stream.
            for (String l; (l = in.readLine()) != null && !l.equals("QUIT"); ) {
                // Inside DATA, message lines get no reply until the lone "." line, which is
                // answered 250.
                if (data && !l.equals("."))
                    continue;
                // AUTH LOGIN is answered 334 and sets auth to 2. The user line gets 334 and auth
                // drops to 1. The password line gets 235 and auth drops to 0. DATA gets 354, and
                // anything else gets 250.
                String reply = l.equals("AUTH LOGIN") || auth == 2 ? "334" : auth == 1 ? "235" : l.equals("DATA") ? "354" : "250";
                auth = l.equals("AUTH LOGIN") ? 2 : Math.max(0, auth - 1);
                // Only the DATA line sets the flag, so the "." line that follows clears it.
                data = l.equals("DATA");
                out.write(reply + " ok\r\n");
                out.flush();
            }
            // 221 is sent only once QUIT ends the loop, not when the stream closes.
            out.write("221 adios\r\n");
            out.flush();
        } catch (java.io.IOException e) {
            // The test reads what the program recorded; a broken listener shows as a failed send.
        }
    }
}
