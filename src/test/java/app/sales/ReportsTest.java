/*
 * Runs the report framework end to end and in pieces. Most top-level tests create a fresh
 * database, seed rows with plain SQL, start the program's main class by reflection on that
 * database, and wait for its main window. They then open a report by its menu key on the event
 * thread, fill the options map, and check the exported file, the PDF text or the laid-out pages.
 * The static temporary folder and the "bd4.data" property are shared, and each test sets the
 * property again before opening a connection. The nested classes check formatters, range checks,
 * table layout, selection lines and text export directly, with no database or window.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** The report framework: a menu report run to its export and pages, the formats, the tables. */
class ReportsTest {

    /**
     * JUnit creates this folder once for the whole class; it is static so the static helpers can
     * reach it. Every data folder, export and PDF goes under it, and each test uses its own
     * database and file names so that none overwrites another.
     */
    @TempDir
    static Path dir;

    /** A program context that only hands out the given connection. */
    static AppContext context(Connection c) {
        // The handler answers getConnection with the given connection and every other call with
        // null, including toString, equals and hashCode. A report that calls any method returning
        // a primitive would fail on unboxing null, so the report under test may only use
        // getConnection.
        return (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] { AppContext.class },
            (proxy, m, args) -> "getConnection".equals(m.getName()) ? c : null);
    }

    @Test
    void warehouseListExportsTheRowsOfItsRangeAndMakesPages() throws Exception {
        // The options window is a dialog, which needs a display (xvfb-run on a server).
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // The property is JVM-wide. It points under the temporary folder before any connection is
        // opened, and every test sets it again instead of relying on an earlier test.
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        // The statement closes first and then the connection, at the end of the block, after all
        // the report work that uses them.
        try (Connection c = ConnectionBase.openConnection("localhost/informes", "DBA");
             Statement s = c.createStatement()) {
            // The table is created by hand because this connection is not set up by the program's
            // own database creation.
            s.executeUpdate("CREATE TABLE ALMACENES (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,PRIMARY KEY (CODIGO))");
            // The codes 1 to 4 are given in an order that differs from name order, so a later row
            // position shows which order was used.
            s.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (1,'Central'),(2,'Norte'),(3,'Sur'),(4,'Puerto')");
            // As MainFrame2.createReport builds "ALMACENES".
            QueryReport report = new QueryReport(context(c), "Listado de almacenes", "ALMACENES", 3, 40, 2);
            // The map belongs to the filter dialog. Its entries are filled in directly and passed
            // to each run, so the dialog is never shown.
            FieldMap options = report.getFilterDialog().getFieldMap();
            // INICIO and FIN set an inclusive code range covering all four rows, and ALFABETICO
            // asks for name order instead of code order.
            options.put("INICIO", (Object) 1);
            options.put("FIN", (Object) 4);
            options.put("ALFABETICO", (Object) Boolean.TRUE);
            report.setDestination("Excel");

            File file = dir.resolve("almacenes.xlsx").toFile();
            // The count of 5 is the header row plus the four warehouses in the range, which the
            // sheet checks below confirm as rows 0 to 4 with no row 5.
            assertEquals(5, report.exportTo(file, options));
            try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
                Sheet sheet = book.getSheetAt(0);
                // The header cell holds the column's title with its accent, not the column name
                // CODIGO.
                assertEquals("Código", sheet.getRow(0).getCell(0).getStringCellValue());
                // Both bounds are included and the order is by name.
                assertEquals("Central", sheet.getRow(1).getCell(1).getStringCellValue());
                // In name order the rows are Central, Norte, Puerto, Sur. Sur is last, at row 4,
                // and carries code 3, which it could not do in code order.
                assertEquals("Sur", sheet.getRow(4).getCell(1).getStringCellValue());
                assertEquals(3.0, sheet.getRow(4).getCell(0).getNumericCellValue());
                // No row exists past the last warehouse.
                assertNull(sheet.getRow(5));
            }

            // With INICIO cleared only the end bound of 4 is left, so the range is open at the
            // start and still holds all four rows.
            report.setDestination("Pantalla");
            options.put("INICIO", (Object) null);
            // Each list element is one page; its array holds that page's boxes, and the first
            // box's items are the tables laid out on it.
            List<PageBox[]> pages = report.makePages(options);
            assertEquals(1, pages.size());
            // The four warehouses up to the end fit in the first of the side-by-side tables.
            assertEquals(1, pages.get(0)[0].getItems().size());
            ReportTable table = (ReportTable) pages.get(0)[0].getItems().get(0);
            // Four printed lines means one per warehouse, with no total or blank lines counted.
            assertEquals(4, table.getPrintedLines());
            // This compares the name column's left edge with the code column's width. The name
            // starts to the right of where a code column placed at the left edge would end.
            assertTrue(table.getColumnBounds("NOMBRE").x > table.getColumnBounds("CODIGO").width);

            File csv = dir.resolve("almacenes.csv").toFile();
            report.exportTo(csv, options);
            // Even with the screen destination, a .csv file gets the text export: semicolon
            // separated, UTF-8, with the titles on the first line.
            assertEquals("Código;Nombre", Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8).get(0));
        }
    }

    /** A file of rows comes from the Excel destination, a .csv one too, with the columns of the Excel export. */
    @Test
    void theFamilyDiscountsGoToATextFileOfTheExcelDestination() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        try (Connection c = ConnectionBase.openConnection("localhost/familias", "DBA");
             Statement s = c.createStatement()) {
            // The five discount columns are DECIMAL(2). The CSV check below shows them written
            // with two decimals and a comma.
            s.executeUpdate("CREATE TABLE FAMILIAS (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(30),DESCUENTO1 DECIMAL(2),DESCUENTO2 DECIMAL(2),"
                + "DESCUENTO3 DECIMAL(2),DESCUENTO4 DECIMAL(2),DESCUENTO5 DECIMAL(2),PRIMARY KEY (CODIGO))");
            s.executeUpdate("INSERT INTO FAMILIAS VALUES ('T','Tornillería',5,4,3,2,1)");
            FamilyListing report = new FamilyListing(context(c));
            // The loop reads option texts by index until getOption throws. After four options,
            // index 4 throws and the list stays at size 4. The next index, 5, no longer equals the
            // size, so the loop stops; the cap of 9 bounds it in any case.
            List<String> offered = new java.util.ArrayList<>();
            for (int i = 0; i < 9 && offered.size() == i; i++)
                try { offered.add(report.getDestinationChoice().getOption(i).getText()); } catch (IndexOutOfBoundsException end) { }
            // Exactly these four destinations are offered, in this order.
            assertEquals(List.of("Pantalla", "Impresora", "Excel", "PDF"), offered);
            report.setDestination("Excel");
            File csv = dir.resolve("familias.csv").toFile();
            // The dialog's default options are used as they stand, with no filter set.
            report.exportTo(csv, report.getFilterDialog().getFieldMap());
            assertEquals("T;Tornillería;5,00;4,00;3,00;2,00;1,00", Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8).get(1));
        }
    }

    /**
     * A two-pass report of the menus, from the main window: its procedure, bound at the start,
     * fills a temporary table from the options (the mode of the client types, then their list)
     * and a second call reads it back into the export.
     */
    @Test
    void monthlySalesOfAClientFromTheMainWindowExportsTheInvoicedNotes() throws Exception {
        // A dialog is part of the run, so the test is skipped when no display is present.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        // create is given the base name, but the seeding below opens the database with the
        // "_2026_1" suffix. The program started on the base name must read these same rows, as the
        // asserts show.
        StartTest.create("localhost/mensual");
        try (Connection c = ConnectionBase.openConnection("localhost/mensual_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',7,'Ferretería López','ES')");
            s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA) VALUES (2026,'A',1,DATE '2026-02-10')");
            // The delivery note of client 7 totals 199 and is invoiced by invoice A-1, which is
            // inserted just above.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FACANYO,FACSERIE,FACNUMERO,TOTALBARAN,"
                + "DTOCOM,DTOESP,DTOPPAG,CAMBIO) VALUES (2026,'A',1,7,DATE '2026-02-03',2026,'A','1',199.00,0,0,0,1)");
        }
        // main runs on this thread and opens its window asynchronously, so the next line polls
        // until a main window is visible.
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/mensual", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
        ReportBase[] report = new ReportBase[1];
        // A one-element array lets the lambda on the event thread hand back the report.
        // invokeAndWait blocks until runReport returns, so report[0] is set on the next line.
        java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("VentasMensualesCliente"));
        FieldMap options = report[0].getFilterDialog().getFieldMap();
        options.put("ANYO", (Object) 2026);
        options.put("CLIENTE", (Object) 7);

        File csv = dir.resolve("mensual.csv").toFile();
        // Two lines are returned: the header and the single row of client 7.
        assertEquals(2, report[0].exportTo(csv, options));
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("Cliente;Nombre;Enero;Febrero;"), lines.get(0));
        // The note is dated in February, so January shows 0,00 and February shows 199,00. The
        // remaining months are zero.
        assertTrue(lines.get(1).startsWith("7;Ferretería López;0,00;199,00;0,00;"), lines.get(1));
        // The window is disposed on the event thread, as all Swing work in these tests is.
        java.awt.EventQueue.invokeAndWait(frame::dispose);
    }

    /** Personal > Representantes > Ventas de artículos: the rows come from the procedure's second call, per representative. */
    @Test
    void articleSalesOfARepresentativeAreReadBackFromTheSecondCall() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/representantes");
        try (Connection c = ConnectionBase.openConnection("localhost/representantes_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // Type 'C' rows are clients and type 'R' rows are representatives in CONTACTOS, with
            // the same code space per type.
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Talleres Gómez SA','ES'),('R',1,'Ana Ruiz','ES')");
            s.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A100','Martillo')");
            // This note of client 2 carries representative 1 and totals 36, which matches its
            // single line below.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FACANYO,FACSERIE,FACNUMERO,TOTALBARAN,REPRESENTANTE,"
                + "DTOCOM,DTOESP,DTOPPAG,CAMBIO) VALUES (2026,'V',1,2,DATE '2026-03-03',2026,'V',1,36.00,1,0,0,0,1)");
            // The line sells 3 units at 12 with no discount, which gives the 36 of the note.
            s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,"
                + "TIPOLIN,ALMACEN) VALUES (2026,'V',1,1,2,DATE '2026-03-03','A100','Martillo',3,0,12,0,'N',1)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/representantes", "DBA", "" });
        // Unlike the first start-up test, this waits for a main window whose title contains the
        // year, not just any visible main window.
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        // The finally block disposes the window even when an assertion fails, so the next test
        // does not find it still open.
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("RepVenArt"));
            File csv = dir.resolve("representantes.csv").toFile();
            report[0].exportTo(csv, report[0].getFilterDialog().getFieldMap());
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            // The row reads: representative 1, their name, the article and its name, an empty
            // field, 3 units with three decimals, the amount 36 (3 × 12) and the price 12.
            assertTrue(lines.get(1).startsWith("1;Ana Ruiz;A100;Martillo;;3,000;36,00;12,00;"), lines.toString());
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Personal > Clientes > Pendiente de servir: each pending line of an order takes its own line of the page. */
    @Test
    void eachPendingLineOfAClientIsPrinted() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/pendientes");
        try (Connection c = ConnectionBase.openConnection("localhost/pendientes_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Talleres Gómez SA','ES')");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A100','Martillo'),('A200','Destornillador')");
            // The order totals 49, which is 3 × 12 plus 2 × 6.5, the sum of the two pending lines
            // inserted next.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,FSERVICIO,CLIENTE,TOTPEDIDO,TOTPENDIENTE,CAMBIO) "
                + "VALUES (2026,'P',1,FALSE,DATE '2026-12-12',DATE '2026-12-20',2,49.00,49.00,1)");
            // Both lines are pending: nothing has been served or cancelled.
            s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,"
                + "DESCUENTO) VALUES (2026,'P',1,1,FALSE,'A100','Martillo',3,0,0,12,0),(2026,'P',1,2,FALSE,'A200','Destornillador',2,0,0,6.5,0)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/pendientes", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("ArticulosPdtesCliente"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("SELECCION", (Object) Boolean.FALSE);
            // Filtering on one article keeps only its line of the order.
            options.put("ARTICULO", (Object) "A100");
            int one = ((ReportTable) report[0].makePages(options).get(0)[0].getItems().get(0)).getPrintedLines();
            options.put("ARTICULO", (Object) null);
            // With the article filter cleared, the second line prints as well, so exactly one more
            // line is expected.
            int both = ((ReportTable) report[0].makePages(options).get(0)[0].getItems().get(0)).getPrintedLines();
            assertEquals(one + 1, both, one + " lines with one article");
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Personal > Representantes > Artículos pendientes by article: one article of two representatives is totalled under each. */
    @Test
    void anArticleOfTwoRepresentativesIsTotalledUnderEach() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/pdtesrep");
        try (Connection c = ConnectionBase.openConnection("localhost/pdtesrep_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // Two clients and two representatives are added, each with its own contact row.
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Talleres Gómez SA','ES'),('C',3,'Ferretería Sol','ES'),"
                + "('R',1,'Ana Ruiz','ES'),('R',2,'Luis Mora','ES')");
            s.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R'),(2,'R')");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A100','Martillo')");
            // Order 1 belongs to client 2 through representative 1, and order 2 to client 3
            // through representative 2.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,CLIENTE,REPRESENTANTE,CAMBIO) "
                + "VALUES (2026,'P',1,FALSE,DATE '2026-03-02',2,1,1),(2026,'P',2,FALSE,DATE '2026-03-02',3,2,1)");
            // Each order has one pending line of the same article, A100, with 3 and 4 units.
            s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,"
                + "DESCUENTO) VALUES (2026,'P',1,1,FALSE,'A100','Martillo',3,0,0,12,0),(2026,'P',2,1,FALSE,'A100','Martillo',4,0,0,12,0)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/pdtesrep", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("ArticulosPdtesRepresentante"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("SELECCION", (Object) Boolean.FALSE);
            options.put("VALORAR", (Object) Boolean.FALSE);
            // Ordering by article makes the article a group that is repeated under each
            // representative.
            options.put("ORDEN", (Object) "ARTICULO");
            File pdf = dir.resolve("pdtesrep.pdf").toFile();
            report[0].writePdf(pdf, options);
            // The PDF library reads back the written file, and its extractor gives the plain text
            // of the first page.
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
            reader.close();
            // Each representative's heading is followed by the article's heading and its own total.
            assertEquals(2, text.split("Total Artículo 'A100':", -1).length - 1, text);
            assertEquals(2, text.split("Artículo:", -1).length - 1, text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Ventas > Albaranes > Listado, a client type ticked in Clasificación de clientes: only the notes of that type's clients are listed. */
    @Test
    void theDeliveryNoteListingKeepsTheClientsOfTheTickedType() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/albtipos");
        try (Connection c = ConnectionBase.openConnection("localhost/albtipos_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Talleres Gómez SA','ES')");
            // Client 2 gets a CLIENTES row; client 1, used by the first note, has none here.
            s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,PAGOSPDT,PDTSERV,PDTFACT) VALUES (2,'C',0,0,0)");
            s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('X','Mayoristas')");
            // Only client 2 is tagged with type X.
            s.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (2,'X')");
            // There are two notes, one of client 1 and one of client 2, so a working type filter
            // drops the first.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,NOFACTURAR,FIRMA,CAMBIO) VALUES "
                + "(2026,'V',1,1,DATE '2026-12-14',10,FALSE,'f',1),(2026,'V',2,2,DATE '2026-12-15',20,FALSE,'f',1)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/albtipos", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            DeliveryNoteReport[] report = new DeliveryNoteReport[1];
            // Both the report and the selection in its filter form are Swing state, so they are
            // set together on the event thread.
            java.awt.EventQueue.invokeAndWait(() -> {
                report[0] = (DeliveryNoteReport) frame.runReport("VENALBARANES");
                report[0].filterForm.select(List.of("X"));
            });
            // The query is run directly with the report's own connection and the dialog's options.
            // This checks the rows without laying out any page.
            data.jdbc.SQLQuery query = report[0].runQuery(report[0].getConnection(), report[0].getFilterDialog().getFieldMap());
            List<Object> clients = new java.util.ArrayList<>();
            // The cursor is read with hasNext and next, collecting the client of each row.
            for (; query.hasNext(); query.next()) clients.add(query.get("CLIENTE"));
            // Only client 2, the one with the ticked type, is left.
            assertEquals(List.of(2), clients);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Compras > Pedidos > Desfase de unidades: the page reads the lines the first call gathered, with the second call. */
    @Test
    void theUnitDiscrepancyPageReadsTheLinesOfTheFirstCall() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/desfase");
        try (Connection c = ConnectionBase.openConnection("localhost/desfase_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',1,'Suministros Norte SL','ES')");
            s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FPEDIDO) VALUES (2026,'P',1,1,DATE '2026-03-02')");
            // The line ordered 4 units, was served 5 and is marked served, so it has a unit
            // discrepancy.
            s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,SERVIDO) VALUES (2026,'P',1,1,'1',4,5,TRUE)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/desfase", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("ComPedidosDesfaseUnidades"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            // The DESFASE entry is cleared through its entry object instead of put.
            options.getEntry("DESFASE").setObject(null);
            // A single page means the second call read back the line the first call gathered.
            assertEquals(1, report[0].makePages(options).size());
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Personal > Operarios > Registro horario: each line of the operator's heading, set on one cell, is printed. */
    @Test
    void theOperatorHeadingPrintsEachOfItsLines() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/horario");
        try (Connection c = ConnectionBase.openConnection("localhost/horario_2026_1", "DBA");
             Statement s = c.createStatement()) {
            // The line's work center holds the name and the other fields printed in the operator's
            // heading.
            s.executeUpdate("INSERT INTO CENTROSTRAB (CODIGO,NOMBRE,CCCSS,TXTLEGAL) VALUES (1,'Centro Madrid','28/1234567/89','Registro de jornada.')");
            s.executeUpdate("INSERT INTO OPERARIOS (CODIGO,HORAWEB,COSTEHORAF,CENTRO) VALUES (1,FALSE,0,1)");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('O',1,'Luis Pardo','ES')");
            // A single clocked period lies inside the year-long range set below.
            s.executeUpdate("INSERT INTO OPERHORAS (OPERARIO,FECHA,HORAINI,HORAFIN) VALUES (1,DATE '2026-03-02',TIME '08:00:00',TIME '14:00:00')");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/horario", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("OPERHORAS"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            // XDate takes the date as a yyyymmdd integer, as the formatter checks further down
            // show. These two values span the whole year.
            options.put("FECHAINI", new XDate(20260101));
            options.put("FECHAFIN", new XDate(20261231));
            File pdf = dir.resolve("horario.pdf").toFile();
            report[0].writePdf(pdf, options);
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
            reader.close();
            // The two spaces after each colon are kept as the extractor returns them, so the
            // heading lines are matched exactly.
            assertTrue(text.contains("Centro de trabajo:  Centro Madrid") && text.contains("Operario 1:  Luis Pardo")
                && text.contains("Periodo de liquidación:"), text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /**
     * A database whose document, inserted by the statement given, has an observation of 90 numbered lines ("Nota 1" and the
     * note, ...), besides the rows given, and the program started on it.
     */
    static MainFrame2 startWithLongObservation(String db, String insert, String note, String... rows) throws Exception {
        // Every caller of this helper opens dialogs, so it skips on a headless machine as the
        // tests do.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/" + db);
        try (Connection c = ConnectionBase.openConnection("localhost/" + db + "_2026_1", "DBA");
             Statement s = c.createStatement();
             java.sql.PreparedStatement ps = c.prepareStatement(insert)) {
            // The extra rows go in before the document.
            for (String row : rows)
                s.executeUpdate(row);
            StringBuilder observations = new StringBuilder();
            // Each of the 90 lines is "Nota", its number and the note, ending in a newline. For
            // example, " del trabajo." gives "Nota 1 del trabajo.".
            for (int i = 1; i <= 90; i++)
                observations.append("Nota ").append(i).append(note).append('\n');
            ps.setString(1, observations.toString());
            ps.executeUpdate();
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/" + db, "DBA", "" });
        // The caller owns the returned window and must dispose it.
        return StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
    }

    /** The text of the second page of the report printed to a PDF with these options, which must print on two pages. */
    static String secondPage(ReportBase report, FieldMap options, String name) throws Exception {
        File pdf = dir.resolve(name + ".pdf").toFile();
        // Exactly two pages are required, so an observation that fits on one page, or spills onto
        // a third, fails here before the second page is read.
        assertEquals(2, report.writePdf(pdf, options));
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
        String second = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(2);
        reader.close();
        return second;
    }

    /** Almacén > Traspasos > Listado: observations longer than the first page go on on the next one. */
    @Test
    void aTransfersObservationsGoOnOnTheNextPage() throws Exception {
        // The transfer goes from warehouse 1 to warehouse 2, and the extra rows add that warehouse
        // and one transfer line.
        MainFrame2 frame = startWithLongObservation("traspasos",
            "INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT,OBSERV) VALUES (2026,1,DATE '2026-03-06',1,2,?)",
            " del traspaso entre el almacen y la tienda.",
            "INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')",
            "INSERT INTO TRASPLIN (ANYO,NUMERO,LINEA,FECHA,ALMSAL,ALMENT,ARTICULO,UNIDADES,CAJAS) VALUES (2026,1,1,DATE '2026-03-06',1,2,'1',4,0)");
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("TRASPASOS"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("FECHAINI", new XDate(20260101));
            options.put("FECHAFIN", new XDate(20261231));
            String second = secondPage(report[0], options, "traspasos");
            // The last note can only be on the second page if the observations went on past the
            // first.
            assertTrue(second.contains("Nota 90 del traspaso"), second);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Almacén > Almacenes > Trazabilidad of a lot: the lot comes back as typed, so the article's own rows leave article, name and lot blank. */
    @Test
    void theLotOfATraceabilityListingComesBackAsTyped() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/trazabilidad");
        try (Connection c = ConnectionBase.openConnection("localhost/trazabilidad_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('S100','Yogur natural')");
            // The lot L1 belongs to article S100, and the adjustment below moves 10 units of it.
            s.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('S100','L1')");
            s.executeUpdate("INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,ARTICULO,ARTSERIE,UNIDADES) VALUES (1,DATE '2026-12-10',1,'S100','L1',10)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/trazabilidad", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("Trazabilidad"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("ARTICULO", (Object) "S100");
            options.put("ARTSERIE", (Object) "L1");
            File csv = dir.resolve("trazabilidad.csv").toFile();
            report[0].exportTo(csv, options);
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            // In the CSV the first row carries the article, its name and the lot exactly as typed
            // in the options.
            assertTrue(lines.get(1).startsWith("S100;Yogur natural;L1;"), lines.toString());
            File pdf = dir.resolve("trazabilidad.pdf").toFile();
            report[0].writePdf(pdf, options);
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            String page = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
            reader.close();
            // On the printed page the article's own rows leave the name blank, so it must not
            // appear anywhere on the page.
            assertFalse(page.contains("Yogur natural"), page);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Trabajos > Beneficios: each line of a job's observation that wraps is printed, at a page's end too. */
    @Test
    void everyWrappedLineOfAJobsObservationIsPrinted() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/trabajos");
        try (Connection c = ConnectionBase.openConnection("localhost/trabajos_2026_1", "DBA");
             Statement s = c.createStatement();
             java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,OBSERV,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,IMPORTEFAC,CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'T',?,1,DATE '2026-03-06','0',?,0,0,0,0,0,1,0,0,0)")) {
            s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','Taller',1,'V')");
            // Each job's observation is 16 fixed-width words. Job 3, for example, runs from
            // "j03w01" to "j03w16"; the trailing space is trimmed.
            for (int n = 1; n <= 14; n++) {
                StringBuilder observations = new StringBuilder();
                for (int w = 1; w <= 16; w++)
                    observations.append(String.format("j%02dw%02d ", n, w));
                ps.setInt(1, n);
                ps.setString(2, observations.toString().trim());
                ps.executeUpdate();
            }
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/trabajos", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("BeneficiosTrabajos"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("DETALLOBS", Boolean.TRUE);
            options.put("SITNOFAC", Boolean.TRUE);
            File pdf = dir.resolve("trabajos.pdf").toFile();
            // writePdf returns the page count, which is used to read every page and not just the
            // first.
            int pages = report[0].writePdf(pdf, options);
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            StringBuilder text = new StringBuilder();
            for (int p = 1; p <= pages; p++)
                text.append(new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(p));
            reader.close();
            // The last word of each job sits on its last wrapped line. Finding all 14 shows that
            // no wrapped line is lost, including at a page break.
            for (int n = 1; n <= 14; n++)
                assertTrue(text.indexOf(String.format("j%02dw16", n)) >= 0, "j" + n + ": " + text);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Trabajos > Listado de trabajos: a job's observation longer than the first page goes on on the next one, line by line. */
    @Test
    void aJobsObservationsInTheJobListGoOnOnTheNextPage() throws Exception {
        MainFrame2 frame = startWithLongObservation("listrab",
            "INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,OBSERV,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,IMPORTEFAC,CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'T',1,1,DATE '2026-03-06','0',?,0,0,0,0,0,1,0,0,0)",
            " del trabajo.",
            "INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','Taller',1,'V')");
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("TRABAJOS"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            // These options list jobs in situation 0 with their observations, leaving out signed
            // ones.
            options.put("SITUACION0", Boolean.TRUE);
            options.put("OBSERV", Boolean.TRUE);
            options.put("FIRMADOS", Boolean.FALSE);
            String second = secondPage(report[0], options, "listrab");
            assertTrue(second.contains("Nota 90 del trabajo."), second);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** A database with series A and a delivery note of sales rep 1 invoiced in it, and the program started on it. */
    static MainFrame2 startWithACommission(String db) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/" + db);
        try (Connection c = ConnectionBase.openConnection("localhost/" + db + "_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE) VALUES ('A','Serie A')");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Rep Uno')");
            s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA,CLIENTE,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'A',1,DATE '2026-03-10',1,0,0,0)");
            s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CAMBIO,CLIENTE) VALUES (2026,'A',1,1,1)");
            // The note of representative 1 totals 100 with a commission of 5, and its single line
            // matches it at 1 × 100.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FACANYO,FACSERIE,FACNUMERO,REPRESENTANTE,COMISION,TOTALBARAN)"
                + " VALUES (2026,'V',1,1,DATE '2026-03-10',2026,'A',1,1,5,100)");
            s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,PRECIO,DESCUENTO,COMISION) VALUES (2026,'V',1,1,1,100,0,5)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/" + db, "DBA", "" });
        return StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
    }

    /** Personal > Representantes > Comisiones de ventas: a series still being typed at Aceptar is the next run's filter too. */
    @Test
    void aSeriesTypedInTheCommissionsOptionsStaysForTheNextRun() throws Exception {
        MainFrame2 frame = startWithACommission("comisiones");
        try {
            SeriesReportBase[] report = new SeriesReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> {
                report[0] = (SeriesReportBase) frame.runReport("ComisionesVentas");
                // The empty series grid gets one editor row, which cell (0,0) then edits.
                report[0].seriesTable.addEditorRow();
                report[0].seriesTable.grid.editCellAt(0, 0);
                ((TextField) report[0].seriesTable.grid.getEditorComponent()).setText("A");
                // ok() accepts the dialog on the event thread, which runs the report and opens a
                // preview.
                report[0].getFilterDialog().ok();
            });
            // The preview from that run is closed as soon as it appears.
            StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, p -> true)).dispose();
            // The uncommitted "A" has become the report's series filter.
            assertEquals("[A]", String.valueOf(report[0].seriesParams()));
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Comisiones de ventas: the row that a click into the empty series grid adds, left empty, filters no series out. */
    @Test
    void anEmptySeriesRowInTheCommissionsOptionsListsEverySeries() throws Exception {
        MainFrame2 frame = startWithACommission("comisiones2");
        try {
            SeriesReportBase[] report = new SeriesReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> {
                report[0] = (SeriesReportBase) frame.runReport("ComisionesVentas");
                // The added row is never edited, so it stays empty.
                report[0].seriesTable.addEditorRow();
            });
            // One page is printed with the default options, showing the series filter did not
            // remove the commission row.
            assertEquals(1, report[0].writePdf(dir.resolve("comisiones.pdf").toFile(), report[0].getFilterDialog().getFieldMap()));
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Two agencies on pages of their own: the first one's day total is printed, the grand total once at the end. */
    @Test
    void eachAgencyKeepsItsDayTotalAndTheGrandTotalComesOnceAtTheEnd() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/envios");
        try (Connection c = ConnectionBase.openConnection("localhost/envios_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',301,'Transportes Uno'),('A',302,'Transportes Dos')");
            // Agency 301 has two notes of 1 and 2 packages (10 and 20 kilos); agency 302 has one
            // note of 4 packages (40 kilos).
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ATRANSPORTE,BULTOS,PESO) VALUES "
                + "(2026,'V',1,1,DATE '2026-03-02',301,1,10),(2026,'V',2,1,DATE '2026-03-02',301,2,20),(2026,'V',3,1,DATE '2026-03-02',302,4,40)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/envios", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("VenAlbEnvios"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            // Start and end are the same single day on which all three notes fall.
            options.put("FECHAINI", new XDate(20260302));
            options.put("FECHAFIN", new XDate(20260302));
            // SEPARAR puts each agency on its own page, which gives the two pages asserted below.
            options.put("SEPARAR", (Object) Boolean.TRUE);
            File pdf = dir.resolve("envios.pdf").toFile();
            assertEquals(2, report[0].writePdf(pdf, options));
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            com.lowagie.text.pdf.parser.PdfTextExtractor extractor = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader);
            String first = extractor.getTextFromPage(1), second = extractor.getTextFromPage(2);
            reader.close();
            // The first agency's page ends with its day total, while the grand total is held back
            // for the end.
            assertTrue(first.contains("Total 02-03-2026:") && !first.contains("Total General:"), first);
            // Albaranes 3, kilos 70 and bultos 7 of both agencies.
            assertTrue(second.contains(" 3 70,000 7 Total General:"), second);
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }
    /**
     * Personal > Operarios > Beneficios, gross amounts: an operator whose category has no overtime price is listed, with the hours
     * of the range's first day and not those of the day before, the job's discount not taken off.
     */
    @Test
    void theOperatorsProfitListsAnOperatorWhoseCategoryHasNoOvertimePrice() throws Exception {
        // No display is assumed here, because only the stored procedure is called and no window is
        // opened.
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/beneficios");
        ProcedureRegistry.registerProcedures();
        try (Connection c = ConnectionBase.openConnection("localhost/beneficios_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('O',1,'Juan Operario','ES')");
            s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T','Taller')");
            s.executeUpdate("INSERT INTO CATEGORIAS (CODIGO,NOMBRE) VALUES (1,'Oficial')");
            // The operator has a category with no overtime price, a daily cost of 100 and 8 hours
            // a day.
            s.executeUpdate("INSERT INTO OPERARIOS (CODIGO,TIPO,DEPARTAMENTO,CATEGORIA,COSTEDIA,HORASDIA) VALUES (1,'O','T',1,100,8)");
            // The job carries a commercial discount of 10, which gross amounts must not take off.
            s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CAMBIO,DTOCOM,DTOESP,DTOPPAG,SITUACION) VALUES (2026,'T',1,1,10,0,0,'1')");
            // There are two labor lines of the operator: 2 hours at 30 on the range's first day,
            // and 1 hour at 30 on the day before.
            s.executeUpdate("INSERT INTO TRABAMOB (ANYO,DEPARTAMENTO,NUMERO,LINEA,OPERARIO,FECHA,HORAS,PRECIO,DESCUENTO,PCOSTE) "
                + "VALUES (2026,'T',1,1,1,DATE '2026-03-02',2,30,0,20),(2026,'T',1,2,1,DATE '2026-03-01',1,30,0,20)");
            // As OperatorProfitReport.runQuery calls it: start, end, operator, department, gross amounts.
            data.jdbc.SQLQuery query = new data.jdbc.SQLQuery(c, "CALL INF_BENEFICIOS_OPERARIOS (?,?,?,?,?)");
            query.set(1, new XDate(20260302));
            query.set(2, new XDate(20260306));
            query.set(3, null);
            query.set(4, null);
            // The fifth parameter, true, asks for gross amounts; operator and department are left
            // open with null.
            query.set(5, Boolean.TRUE);
            query.run();
            assertTrue(query.hasNext());
            // Only the first day's 2 × 30 = 60 is counted; the earlier 1 × 30 and the discount are
            // left out. compareTo is used because BigDecimal.equals would also compare the scale,
            // so 60 and 60.00 would differ.
            assertEquals(0, new BigDecimal("60").compareTo(query.getBigDecimal("VENTAFIN")));
            // signum is zero for a zero of any scale, so no extra-hours amount is present.
            assertEquals(0, query.getBigDecimal("EXTRAI").signum());
        }
    }


    @Nested
    class Formats {
        @Test
        void amountsAreGroupedWithTheDecimalCommaAndRounded() {
            // The width sample below shows what the arguments mean: 9 digits in all, 2 of them
            // decimals, leaving 7 integer digits.
            AmountFormatter f = new AmountFormatter(9, 2);
            // 1234567.891 is rounded to two decimals and grouped with points, with a decimal
            // comma.
            assertEquals("1.234.567,89", f.format(new BigDecimal("1234567.891")));
            // -0.499 rounds to -0.50, and the sign is kept.
            assertEquals("-0,50", f.format(new BigDecimal("-0.499")));
            assertEquals("", f.format((Object) null));
            f.setDecimalComma(false);
            // With the decimal point, groups use commas. A numeric String is accepted and padded
            // to the minimum of two decimals: 1234.5 becomes 1,234.50.
            assertEquals("1,234.50", f.format((Object) "1234.5"));
            f.setMinDecimals(0);
            // With no minimum, the trailing zero goes, but the maximum of two decimals still
            // holds: 1234.50 becomes 1,234.5 and 12 stays 12.
            assertEquals("1,234.5", f.format(new BigDecimal("1234.50")));
            assertEquals("12", f.format(12));
            // The width sample holds the digits, the groups, the sign and the decimals.
            assertEquals("-9.999.999,99", f.toString());
        }

        @Test
        void datesIntegersAndTexts() {
            XDate d = new XDate(20240305);
            // The default pattern is day-month-year with a four-digit year; passing false gives a
            // two-digit year on the next line.
            assertEquals("05-03-2024", new DateFormatter().format(d));
            assertEquals("05-03-24", new DateFormatter(false).format((Object) d));
            // A pattern with a language gives the month's name in that language.
            assertEquals("5 marzo 2024", new DateFormatter("d MMMM yyyy", "es").format(d));
            assertEquals("", new DateFormatter().format((Object) null));
            assertEquals("42", new IntegerFormat(4).format(42L));
            // An IntegerFormat's width sample is its count of nines, here 4.
            assertEquals("9999", new IntegerFormat(4).toString());
            // A TextFormat built from a sample string returns that sample as its width text.
            assertEquals("Teléfono 1:X", new TextFormat("Teléfono 1:X").toString());
            // A TextFormat of width 3 trims the surrounding spaces before formatting.
            assertEquals("abc", new TextFormat(3).format(" abc "));
        }

        @Test
        void aRangeWhoseStartIsAfterItsEndIsRefused() throws Exception {
            // Ordered bounds pass, and a null start is taken as an open range and passes too.
            FilterDialog.checkRange(new XDate(20240101), new XDate(20240131), "Fecha");
            FilterDialog.checkRange(null, 5, "Código");
            ValidationException e = assertThrows(ValidationException.class,
                () -> FilterDialog.checkRange(new XDate(20240201), new XDate(20240131), "Fecha"));
            // The message starts with the field name given, then a colon.
            assertEquals("Fecha: el inicio es posterior al fin", e.getMessage());
        }
    }

    @Nested
    class Tables {
        ReportTable table() {
            // The table is 400 wide and five rows high at the default style's row height.
            ReportTable t = new ReportTable(new Dimension(400, 5 * KeyValueTable.rowHeight(FontStyle.DEFAULT)), FontStyle.DEFAULT);
            // The code column takes its width from its format; the name and amount columns take
            // negative weights, so the name gets twice the amount's share of the width left over.
            t.addColumn("CODIGO", "Código", new IntegerFormat(4));
            t.addGap(10);
            t.addColumn("NOMBRE", "Nombre", -2);
            t.addColumn("IMPORTE", "Importe", -1);
            return t;
        }

        @Test
        void columnsShareTheWidthLeftByWeightAndAlignByFormat() {
            ReportTable t = table();
            Rectangle code = t.getColumnBounds("CODIGO"), name = t.getColumnBounds("NOMBRE"), amount = t.getColumnBounds("IMPORTE");
            // The name column starts right after the code column plus the gap of 10.
            assertEquals(code.x + code.width + 10, name.x);
            // The tolerance of 1 allows for rounding when the remaining width is split 2:1.
            assertEquals(2 * amount.width, name.width, 1);
            // The last column ends at the table's width of 400.
            assertEquals(400, amount.x + amount.width, 1);
        }

        @Test
        void aTitleOrAStyleForANewNameLaysOutAColumnWhileTheLayoutIsDefined() {
            ReportTable t = table();
            // While the layout is still being defined, put with a title, or setStyle, for an
            // unknown name adds that column.
            t.put("TOTAL", "Total");
            t.setStyle("TEXTO", FontStyle.DEFAULT);
            assertTrue(t.hasColumn("TOTAL") && t.hasColumn("TEXTO"));
            // Printing a line closes the layout, so the put of an unknown name after it adds no
            // column.
            t.put("NOMBRE", "Siete").printLine();
            t.put("OTRO", "valor");
            assertFalse(t.hasColumn("OTRO"));
        }

        @Test
        void linesFillThePageBelowTheTitlesAndACopyKeepsThem() {
            ReportTable t = table();
            // Of five row heights, the titles take one, which leaves 4 lines.
            assertEquals(4, t.remainingLines());
            t.setValue("CODIGO", 7).setValue("NOMBRE", "Siete");
            t.printLine();
            t.addBlankLine();
            // One printed line and one blank line leave 2 of the 4.
            assertEquals(2, t.remainingLines());
            // A copy, for the next page, starts with the lines printed so far.
            assertEquals(2, new ReportTable(t).remainingLines());
            // fillPage uses up every remaining line of the page.
            t.fillPage();
            assertEquals(0, t.remainingLines());
            // The text is broken into pieces that each fit the name column's width, one piece per
            // line.
            LinkedList lines = t.wrapText("NOMBRE", "una descripción bastante larga que no cabe en una línea de la columna");
            assertTrue(lines.size() > 1);
        }

        @Test
        void selectionLinesSkipEmptyFiltersAndRewind() {
            AddressLines l = new AddressLines();
            l.addLine("Fecha", new XDate(20240101));
            // A null value is skipped, so the no-family text is never printed.
            l.addLine("Familia", null, "Sin familia");
            l.addLine("Artículo", "A1", "Tornillo");
            // A null start makes an open range, printed with only its end.
            l.addRange("Código", null, 20);
            // finish closes the list before it is read line by line.
            l.finish();
            assertEquals("Fecha: 01-01-2024", l.nextLine());
            assertEquals("Artículo: A1 Tornillo", l.nextLine());
            assertEquals("Código: hasta 20", l.nextLine());
            assertTrue(l.isExhausted());
            // The pages loop while the lines are not "empty": none is left to take.
            assertTrue(l.isEmpty());
            // The spliterator still counts all three lines even though every line has been taken.
            assertEquals(3, java.util.stream.StreamSupport.stream(l.spliterator(), false).count());
            // reset rewinds to the first line.
            l.reset();
            assertEquals("Fecha: 01-01-2024", l.nextLine());
        }

        @Test
        void textExportsQuoteSeparatorsAndUseTheDecimalComma() throws Exception {
            File f = dir.resolve("filas.csv").toFile();
            // try-with-resources closes the output, so the file is fully written before it is read
            // back.
            try (ReportOutput out = new ReportOutput(f)) {
                ReportRows rows = new ReportRows(out);
                rows.addHeader("Nombre");
                rows.addHeader("Importe");
                rows.endRow();
                // The cell holds the separator, so the export quotes it.
                rows.addCell("Pérez; Juan");
                // 10.50 is written with a decimal comma as 10,50.
                rows.addCell(new BigDecimal("10.50"));
                rows.endRow();
            }
            assertEquals(List.of("Nombre;Importe", "\"Pérez; Juan\";10,50"), Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        }
    }

    @Nested
    class Layout {
        /** As ReportPage lays it: titled columns split by newLine() share a row; each record and its total print on one line. */
        @Test
        void aPageOfTwoLayoutRowsPrintsEachRecordOnItsOwnLine() {
            // Each newLine() starts a new layout row of columns, so a record spans more than one
            // row, as a report page lays it out.
            ReportTable t = new ReportTable(new Dimension(500, 400), FontStyle.NORMAL_BODY);
            t.addColumn("CODIGO", FontStyle.NORMAL, "Artículo", new TextFormat(15));
            t.newLine();
            t.addColumn("NOMBRE", "Nombre", -1);
            t.newLine();
            t.addColumn("UNIDADES", "Unidades", new AmountFormatter(8, 2));
            t.endGroup();
            // The TOTAL column has weight -1 and right alignment, so it sits in the same row as
            // the units.
            t.addColumn("TOTAL", -1, Alignment.RIGHT);
            t.newLine();
            // The span runs from the left edge to where the units column starts.
            t.setSpan(0, t.bounds("UNIDADES").x);
            for (String a : new String[] { "A100", "A200" }) {
                t.put("CODIGO", a);
                t.put("NOMBRE", "Artículo " + a);
                t.put("UNIDADES", BigDecimal.ONE);
                // finishRow ends each record, so both articles print as separate records.
                t.finishRow();
            }
            t.put("TOTAL", "Total:");
            t.put("UNIDADES", new BigDecimal(2));
            t.markRange("UNIDADES", "UNIDADES");
            // The three lines are the two records and the total line.
            assertEquals(3, t.getPrintedLines());
            // The total's label must end before the units column starts, so the two do not
            // overlap.
            assertTrue(t.bounds("TOTAL").x + t.bounds("TOTAL").width <= t.bounds("UNIDADES").x);
        }
    }

    /** Compras > Facturas > Listado to Excel, Desglosar albaranes: an invoice without delivery notes keeps the next one's. */
    @Test
    void theSplitPurchaseInvoiceListingKeepsTheInvoiceAfterOneWithoutNotes() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/regiva");
        try (Connection c = ConnectionBase.openConnection("localhost/regiva_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',1,'Suministros Norte','ES')");
            s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (1,'P')");
            // Invoice F-2 has no delivery note, while F-3 is invoiced with note A-3, inserted
            // below.
            s.executeUpdate("INSERT INTO COMFACTURAS (NUMERO,PROVEEDOR,FECHA,IVAANYO,IVASERIE,IVANUMERO) VALUES "
                + "('F-2',1,DATE '2026-04-05',2026,'C',2),('F-3',1,DATE '2026-05-02',2026,'C',3)");
            // The tax register rows have bases of 200 at 21% (42) and 50 at 10% (5) for the two
            // invoices.
            s.executeUpdate("INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO,CAMBIO,IVABIM1,IVAPOR1,IVAIMP1) VALUES "
                + "('P',1,DATE '2026-04-05',2026,'C',2,1,200,21,42),('P',1,DATE '2026-05-02',2026,'C',3,1,50,10,5)");
            s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACNUMERO,FACFECHA,CAMBIO,TOTALBARAN) "
                + "VALUES (1,DATE '2026-05-01','A-3','F-3',DATE '2026-05-02',1,50)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/regiva", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            java.awt.EventQueue.invokeAndWait(() -> report[0] = frame.runReport("COMFACTURAS"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.put("DESGLOSAR", (Object) Boolean.TRUE);
            options.put("SELECCION", (Object) Boolean.FALSE);
            // Ordering by date puts the invoice without notes first, directly before the one that
            // has a note.
            options.put("ORDEN", (Object) "FECHA,PROVEEDOR,NUMERO");
            report[0].setDestination("Excel");
            File csv = dir.resolve("regiva.csv").toFile();
            report[0].exportTo(csv, options);
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            // The invoice without notes ends in five empty cells where the note columns would be.
            assertTrue(lines.get(1).startsWith("2026-C-2;") && lines.get(1).endsWith(";;;;;"), lines.toString());
            // The next invoice still carries its own note A-3; it does not lose it to the row
            // before.
            assertTrue(lines.get(2).startsWith("2026-C-3;") && lines.get(2).contains(";A-3;"), lines.toString());
        } finally {
            java.awt.EventQueue.invokeAndWait(frame::dispose);
        }
    }
}
