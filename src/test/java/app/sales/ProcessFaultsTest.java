/*
 * Runs sales and purchase processes end to end, each test on a fresh database of its own under the
 * shared temporary folder. Five of the six tests start the application through Fact.main and wait
 * for its main frame, disposing it on the event thread in a finally block; only the import test
 * needs no display. Reports are driven through their filter field maps and checked in three ways:
 * by printed line count, by the text of the first PDF page, or, for mail, by the Subject lines
 * collected by a small SMTP server on the loopback interface. The order import calls the
 * IMPORTAR_VENPEDIDOS procedure directly over JDBC and checks the rows it writes.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** Processes that stopped short: a consumption listing with a selection, pending notes mailed, an order imported, a new format printed. */
class ProcessFaultsTest {

    /**
     * Static and shared by all tests. Each test passes a different database name, so their
     * databases do not collide under the same bd4 folder.
     */
    @TempDir
    static Path dir;

    /** A new database with two clients, an article and three pending notes (two of client 430001). */
    private static void notesOfTwoClients(String db) throws Exception {
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        // StartTest.create takes the base name, but the rows go into the name with _2026_1
        // appended, which is what every test opens afterwards.
        StartTest.create("localhost/" + db);
        try (Connection c = ConnectionBase.openConnection("localhost/" + db + "_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',430001,'Ferretería Ruiz SL','ES'),"
                + "('C',430002,'Talleres Gómez SA','ES')");
            s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,FACMAIL,FORMAPAGO,MONEDA) VALUES (430001,'C','ruiz@cliente.test',1,1),"
                + "(430002,'C','gomez@cliente.test',1,1)");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('A1','Tornillo',1)");
            // Each pair is a note number and its client. Notes 1 and 3 belong to client 430001 and
            // note 2 to client 430002, so one client has two pending notes.
            int[][] notes = { { 1, 430001 }, { 2, 430002 }, { 3, 430001 } };
            for (int[] n : notes) {
                // Every note totals 4.00, the 2 units at 2 of its single line, and is inserted
                // with IMPRIMIR true and NOFACTURAR false.
                s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,IMPRIMIR,NOFACTURAR,"
                    + "DTOCOM,DTOESP,DTOPPAG,CAMBIO,TPORTES,PORTES,EMBALAJES) VALUES (2026,'V'," + n[0] + "," + n[1]
                    + ",DATE '2026-03-03',1,4.00,TRUE,FALSE,0,0,0,1,1,0,0)");
                s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,"
                    + "DESCUENTO,TIPOLIN,ALMACEN,TIPOIVA) VALUES (2026,'V'," + n[0] + ",1," + n[1] + ",DATE '2026-03-03','A1','Tornillo',"
                    + "2,0,2,0,'N',1,1)");
            }
        }
    }

    /**
     * Starts the application reflectively with the database, user DBA and an empty third argument,
     * and returns its main frame.
     */
    private static MainFrame2 start(String db) throws Exception {
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/" + db, "DBA", "" });
        // Only a visible main frame whose title contains 2026, the year of the databases the tests
        // open, is accepted.
        return StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
    }

    /** Personal > Clientes > Consumo de artículos of one client, with its selection printed under the listing. */
    @Test
    void theConsumptionOfOneClientEndsWithItsSelection() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        notesOfTwoClients("consumo");
        MainFrame2 frame = start("consumo");
        try {
            // A one-element array carries the report out of the invokeAndWait lambda, which can
            // only capture effectively final locals.
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("ClientesConsumo"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("CLIENTE", (Object) 430001);
            options.put("SELECCION", (Object) Boolean.FALSE);
            // assertTimeoutPreemptively builds the pages in another thread and aborts after 30
            // seconds, so a listing that never ends fails instead of hanging. The count is taken
            // from the table that is the first item of the first page.
            int plain = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ((ReportTable) report[0].makePages(options).get(0)[0].getItems().get(0)).getPrintedLines());
            // The same options object is reused with only SELECCION flipped, so the two runs
            // differ in that flag alone.
            options.put("SELECCION", (Object) Boolean.TRUE);
            int selected = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ((ReportTable) report[0].makePages(options).get(0)[0].getItems().get(0)).getPrintedLines());
            // The one line of the selection: the client.
            assertEquals(plain + 1, selected);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Ventas > Albaranes > Envío pdtes. e-mail: three pending notes of two clients, three messages. */
    @Test
    void threePendingNotesOfTwoClientsAreMailed() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        notesOfTwoClients("correo");
        // Synchronized because the listener thread adds subjects while the test thread reads the
        // size.
        List<String> subjects = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes a free ephemeral port on the loopback address, with a backlog of 5. Closing
        // the socket at the end of this try makes the blocked accept throw, which ends the
        // listener.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            Thread listener = new Thread(() -> {
                try {
                    // Connections are served one after another. The loop ends only when accept or
                    // serve throws, and the empty catch absorbs that.
                    while (true)
                        serve(server.accept(), subjects);
                } catch (Exception closed) { }
            });
            // Daemon, so a listener still blocked in accept cannot keep the JVM running.
            listener.setDaemon(true);
            listener.start();
            // Points the mail settings of PARVENTAS row 1 at the local server's port before the
            // frame is started. MAILPASS takes the password as UTF-8 bytes.
            try (Connection c = ConnectionBase.openConnection("localhost/correo_2026_1", "DBA");
                 PreparedStatement ps = c.prepareStatement("UPDATE PARVENTAS SET MAILSMTP='127.0.0.1',MAILPORT=?,MAILSECUR=NULL,"
                     + "MAILUSER='tienda',MAILPASS=?,MAILFROM='tienda@empresa.test' WHERE CODIGO=1")) {
                ps.setInt(1, server.getLocalPort());
                ps.setBytes(2, "clave".getBytes(StandardCharsets.UTF_8));
                ps.executeUpdate();
            }
            MainFrame2 frame = start("correo");
            try {
                // As DeliveryNoteMailPane hands the selected notes to the note report.
                XArray notes = new XArray(3);
                for (int n = 1; n <= 3; n++) {
                    // Each note key is year, series and number: 2026, V and 1 to 3, the three
                    // notes inserted by notesOfTwoClients.
                    XArray item = new XArray(3);
                    item.add(2026);
                    item.add("V");
                    item.add(n);
                    notes.add(item);
                }
                ParamSet params = new ParamSet("VenAlbPdtesMail");
                params.put("VenAlbPdtesMail", notes);
                ReportBase report = frame.getReport("VenAlbPrn");
                report.setOutput("Mail");
                report.run(params);
                // Polls for up to 50 × 100 ms, five seconds, stopping early once three subjects
                // have arrived. Three are expected even though two of the notes belong to the same
                // client.
                for (int i = 0; i < 50 && subjects.size() < 3; i++) Thread.sleep(100);
                assertEquals(3, subjects.size(), subjects.toString());
            } finally {
                java.awt.EventQueue.invokeAndWait(frame::dispose);
            }
        }
    }

    /** Answers one SMTP conversation and keeps the subject of each message. */
    static void serve(Socket socket, List<String> subjects) throws Exception {
        // The socket joins the try-with-resources, so it is closed whether the conversation ends
        // with QUIT, reaches end of stream or throws.
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // The greeting goes out before anything is read, because in SMTP the server speaks
            // first.
            out.print("220 prueba\r\n");
            out.flush();
            // data is true from DATA up to the lone-dot line. login counts the replies still owed
            // in an AUTH LOGIN exchange.
            boolean data = false;
            int login = 0;
            for (String line; (line = in.readLine()) != null; ) {
                // Login trace: AUTH LOGIN sets login to 2 and sends the first 334 prompt. The next
                // line finds login at 2, gets the second 334 prompt and leaves 1. The line after
                // it gets 235 and leaves login at 0.
                String reply;
                if (data) {
                    // Inside a message every line is read but none is answered, except the lone
                    // dot that ends it. A line beginning Subject: is recorded.
                    if (line.startsWith("Subject:")) subjects.add(line);
                    if (!line.equals(".")) continue;
                    data = false;
                    reply = "250 aceptado";
                } else if (login > 0) reply = login-- == 2 ? "334 UGFzc3dvcmQ6" : "235 bien";
                else if (line.equals("AUTH LOGIN")) { login = 2; reply = "334 VXNlcm5hbWU6"; }
                else if (line.startsWith("EHLO")) reply = "250-prueba\r\n250 AUTH LOGIN";
                else if (line.equals("DATA")) { data = true; reply = "354 adelante"; }
                else if (line.equals("QUIT")) { out.print("221 adiós\r\n"); out.flush(); return; }
                else reply = "250 bien";
                // Any other command, such as the sender and recipient lines, falls through to the
                // plain 250. The EHLO reply embeds a CRLF, so this one print sends both of its
                // lines, the last one without the hyphen.
                out.print(reply + "\r\n");
                out.flush();
            }
        }
    }

    /** Ventas > Pedidos > Importación of an order with a shipping cost: its line is pending in full. */
    @Test
    void anOrderWithAShippingCostIsImported() throws Exception {
        // No headless check here, since this test only calls a procedure and reads rows.
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/pedidos");
        ProcedureRegistry.registerProcedures();
        try (Connection c = ConnectionBase.openConnection("localhost/pedidos_2026_1", "DBA")) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,CODPAIS) VALUES ('C',430001,'Ferretería Ruiz SL','B12345678','ES')");
                s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (430001,'C',1,1)");
                s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('A1','Tornillo',1)");
            }
            // As ImportTask sends them: the header, then one line of the file.
            c.setAutoCommit(false);
            // With auto-commit off, the header call and the line call share one transaction, which
            // the commit after them makes durable. The query below reads through the same
            // connection.
            try (PreparedStatement ps = c.prepareStatement("CALL IMPORTAR_VENPEDIDOS (?)")) {
                // The header record holds year, date, series P and the string 1. The same XArray
                // is then cleared and refilled for the line, and each call passes what it holds at
                // that moment.
                XArray rec = new XArray();
                rec.add(2026);
                rec.add(new XDate("10-03-2026"));
                rec.add("P");
                rec.add("1");
                ps.setObject(1, rec);
                ps.executeUpdate();
                rec.clear();
                // The line record has 37 fields. Its third field repeats the tax id inserted on
                // the contact, the 12.00 in its fifth field is what the test expects back as the
                // shipping line's price, and article A1, its name and 3 units come near the end.
                rec.add(2);
                rec.add("WEB-2");
                rec.add("B12345678");
                rec.add(null);
                rec.add(new BigDecimal("12.00"));
                rec.add("Ferretería Ruiz SL");
                for (int i = 0; i < 10; i++) rec.add(null);
                rec.add(null);
                rec.add(1);
                for (int i = 0; i < 13; i++) rec.add(null);
                rec.add("A1");
                rec.add(null);
                rec.add("Tornillo");
                rec.add(new BigDecimal("3"));
                rec.add(null);
                rec.add(null);
                ps.setObject(1, rec);
                ps.executeUpdate();
            }
            c.commit();
            // The shipping line is the one with no article. Its name, price 12, and zero served
            // and cancelled units show it pending in full.
            try (Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT NOMBRE,PRECIO,UNISERVIDO,UNIANULADO FROM VENPEDLIN WHERE ARTICULO IS NULL")) {
                assertTrue(r.next());
                assertEquals("Gastos de envío", r.getString(1));
                // compareTo is used rather than equals, because BigDecimal.equals also compares
                // scale, so 12 would not equal 12.00. signum is 0 for a zero of any scale.
                assertEquals(0, new BigDecimal("12").compareTo(r.getBigDecimal(2)));
                assertEquals(0, r.getBigDecimal(3).signum());
                assertEquals(0, r.getBigDecimal(4).signum());
            }
        }
    }

    /** The text of the first page that a Fichas report prints of order 2026 P/1, valued, in format 1. */
    private static String firstPageOfOrder1(MainFrame2 frame, String fichas) throws Exception {
        // One-element holder so the report made on the event thread can be used after
        // invokeAndWait returns.
        ReportBase[] report = new ReportBase[1];
        java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport(fichas));
        FieldMap options = report[0].getFilterDialog().getFieldMap();
        options.put("ANYO", (Object) 2026);
        options.put("SERIE", "P");
        options.put("NUMERO", (Object) 1);
        options.put("FORMATO", (Object) 1);
        options.put("NUMCOPIAS", (Object) 1);
        options.put("VALORAR", (Object) Boolean.TRUE);
        // The PDF is named after the report, so the purchase and the sales tests write separate
        // files under the shared directory.
        java.io.File pdf = dir.resolve(fichas + ".pdf").toFile();
        report[0].writePdf(pdf, options);
        // Only page 1 is extracted; the extractor numbers pages from 1.
        return new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.getPath())).getTextFromPage(1);
    }

    /**
     * Compras > Pedidos > Fichas with a new format: the contact, the reference with the project's name, the carriage and the
     * payment form that the format ticks, the format's form under them, and no "null" for the captions left empty.
     */
    @Test
    void aNewPurchaseOrderFormatPrintsItsContactReferenceCarriageAndPaymentAndNoNullCaptions() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/formatos");
        try (Connection c = ConnectionBase.openConnection("localhost/formatos_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,CONTACTO) VALUES ('P',400001,'Suministros Norte SL','ES','Luis Gil')");
            s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (400001,'P')");
            s.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Obra Norte')");
            // The order totals 50.00, its single line being 10 units at 5. Its reference REF-24
            // and project 1 are what the Referencia line joins.
            s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES,CAMBIO,FPEDIDO,"
                + "TOTPEDIDO,SERVIDO,REFERENCIA,PROYECTO) VALUES (2026,'P',1,400001,1,0,0,0,1,1,DATE '2026-03-10',50.00,FALSE,'REF-24',1)");
            s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,"
                + "ARTICULO,NOMBRE,TIPOIVA,ALMACEN) VALUES (2026,'P',1,1,FALSE,10,0,0,5,0,'1','Tuerca',1,1)");
        }
        MainFrame2 frame = start("formatos");
        try {
            // Compras > Pedidos > Formatos: Nuevo, a code and a name, Guardar.
            java.awt.EventQueue.invokeAndWait(() -> {
                // The new format gets code 1, the FORMATO value that firstPageOfOrder1 asks for.
                BaseWindow formats = frame.openModule("FORCOMPED");
                DocumentWindowsTest.click(formats, "Nuevo");
                FieldMap format = DocumentWindowsTest.first(formats, PurchaseOrderForm2.class).getFieldMap();
                format.put("CODIGO", (Object) 1);
                format.put("NOMBRE", "Formato uno");
                DocumentWindowsTest.click(formats, "Guardar");
            });
            String text = firstPageOfOrder1(frame, "ComPedidosFichas");
            assertTrue(text.contains("50.00"), text);
            // Spaces are removed from both the page text and each expected string, so the check
            // holds however the extractor spaces the words.
            for (String printed : new String[] { "Contacto: Luis Gil", "Referencia: REF-24 - Obra Norte", "Tipo de portes: Pagados",
                "Forma de pago: Contado" })
                assertTrue(text.replace(" ", "").contains(printed.replace(" ", "")), text);
            // The format's own form goes under the values: its captions over the order's row and the lines, its footers.
            for (String caption : new String[] { "Fecha de servicio", "Página", "Concepto", "Importe", "Pie 1", "Pie 2" })
                assertTrue(text.contains(caption), text);
            // A caption left empty in the new format must not print as the word null.
            assertFalse(text.contains("null"), text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Ventas > Pedidos > Fichas with a new format of Ventas > Pedidos > Formatos, Neto ticked: the sales rep, the reference and
     * the net price of one unit (12 less 10 %).
     */
    @Test
    void aNewSalesOrderFormatPrintsItsRepresentativeReferenceAndTickedNetPrice() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/formatosv");
        try (Connection c = ConnectionBase.openConnection("localhost/formatosv_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('R',1,'Ana Ruiz','ES')");
            s.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')");
            s.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Obra Norte')");
            // Order 1 totals 32.40: its line is 3 units at 12 less 10 %, that is 3 × 10.80.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,CAMBIO,DTOCOM,"
                + "DTOESP,DTOPPAG,TPORTES,PORTES,EMBALAJES,REFERENCIA,PROYECTO,REPRESENTANTE) VALUES (2026,'P',1,1,DATE '2026-12-11',1,FALSE,"
                + "32.40,32.40,1,0,0,0,1,0,0,'REF-V4',1,1)");
            s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,"
                + "DTO1,TIPOIVA,SERVIDO) VALUES (2026,'P',1,1,'1','Llave',3,0,0,12,10,10,1,FALSE)");
        }
        MainFrame2 frame = start("formatosv");
        try {
            newSalesOrderFormat(frame, true);
            String text = firstPageOfOrder1(frame, "VenPedidosFichas");
            // 10.80 is the net price of one unit, expected because this format has Neto ticked.
            // 32.40 is the line amount and the order total.
            for (String printed : new String[] { "Representante: Ana Ruiz", "Referencia: REF-V4 - Obra Norte", "10.80", "32.40" })
                assertTrue(text.replace(" ", "").contains(printed.replace(" ", "")), text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Ventas > Pedidos > Fichas: the carriage prints as a row of its own with its caption and amount, each line with its VAT rate. */
    @Test
    void aSalesOrdersCarriageAndVatRatePrintInItsLines() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/portesv");
        try (Connection c = ConnectionBase.openConnection("localhost/portesv_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // Here PORTES is 5 and the total is 37.40, the same 32.40 line plus the carriage.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,CAMBIO,DTOCOM,"
                + "DTOESP,DTOPPAG,TPORTES,PORTES,EMBALAJES) VALUES (2026,'P',1,1,DATE '2026-12-11',1,FALSE,37.40,37.40,1,0,0,0,1,5,0)");
            s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,"
                + "DTO1,TIPOIVA,SERVIDO) VALUES (2026,'P',1,1,'1','Llave',3,0,0,12,10,10,1,FALSE)");
        }
        MainFrame2 frame = start("portesv");
        try {
            // Neto stays unticked here, unlike in the previous test.
            newSalesOrderFormat(frame, false);
            String text = firstPageOfOrder1(frame, "VenPedidosFichas");
            // Portes: and 5.00 make the carriage row, and 16.00 is expected as the VAT rate
            // printed on the line.
            for (String printed : new String[] { "Portes:", "5.00", "16.00" })
                assertTrue(text.contains(printed), text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Ventas > Pedidos > Formatos: Nuevo, code 1 and a name, Neto ticked or not, Guardar. */
    private static void newSalesOrderFormat(MainFrame2 frame, boolean net) throws Exception {
        java.awt.EventQueue.invokeAndWait(() -> {
            BaseWindow formats = frame.openModule("FORVENPED");
            DocumentWindowsTest.click(formats, "Nuevo");
            // The format's fields are reached through the first VendorForm found in the module
            // window.
            FieldMap format = DocumentWindowsTest.first(formats, VendorForm.class).getFieldMap();
            format.put("CODIGO", (Object) 1);
            format.put("NOMBRE", "Formato uno");
            // XNETO is set only when net is true; otherwise the new format keeps whatever value it
            // starts with.
            if (net)
                format.put("XNETO", (Object) Boolean.TRUE);
            DocumentWindowsTest.click(formats, "Guardar");
        });
    }
}
