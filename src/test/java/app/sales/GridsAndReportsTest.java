/*
 * Drives the main window's grids, filter dialogs and reports against one database made for the
 * whole class. The setup inserts two clients, a representative, three delivery notes and one
 * pending order, then starts the application through its main method. The tests share the static
 * connection and frame. Swing work goes to the event thread through EventQueue.invokeAndWait, or
 * through invokeLater where the test thread must stay free to reach a dialog. Some tests insert
 * further rows into the same database, which any test run after them also sees.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.ConstantValueHolder;
import lib.util.XDate;

/** Grids and reports of the main window on rows made for them: conditions, keys, options, two passes. */
class GridsAndReportsTest {

    /**
     * Static so that the BeforeAll method can use it; JUnit makes one directory for the class and
     * removes it after the last test.
     */
    @TempDir
    static Path dir;
    /**
     * Used to insert rows and to build the grids on; closed in stop.
     */
    static Connection db;
    /**
     * Stays null if start stops before the window shows, which stop checks.
     */
    static MainFrame2 frame;

    @BeforeAll
    static void start() throws Exception {
        // Aborts every test of the class when there is no display, since the application opens
        // windows.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // Set before create and main run, so both read the temporary path.
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/rejillas");
        // The connection takes the site name given to create with "_2026_1" appended; the
        // application itself is started on "localhost/rejillas".
        db = ConnectionBase.openConnection("localhost/rejillas_2026_1", "DBA");
        try (Statement s = db.createStatement()) {
            // Client 101 and representative 101 share a code; CONTACTOS rows are told apart by
            // TIPO together with CODIGO, which the first test's join relies on.
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',101,'Ferretería López','ES'),"
                + "('C',102,'Talleres Gómez SA','ES'),('R',101,'Ana Ruiz','ES')");
            s.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO) VALUES (101)");
            s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,REPRESENTANTE,FORMAPAGO,MONEDA,DTOCOM,DTOESP,DTOPPAG) VALUES "
                + "(101,'C',101,1,1,0,0,0),(102,'C',101,1,1,0,0,0)");
            // Note 1 (36.00) is client 101's; notes 2 (13.00) and 3 (9.00) are client 102's, and
            // only note 3 has FACANYO set, so note 2 is client 102's only note not invoiced.
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,FACANYO,NOFACTURAR,REPRESENTANTE,"
                + "CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'V',1,101,DATE '2026-03-03',36.00,NULL,FALSE,101,1,0,0,0),"
                + "(2026,'V',2,102,DATE '2026-03-04',13.00,NULL,FALSE,101,1,0,0,0),(2026,'V',3,102,DATE '2026-03-05',9.00,2026,FALSE,101,1,0,0,0)");
            // Order P/1 of client 102 with reference PED-1 is what the order list export and the
            // pending-orders dialog are expected to show.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,CLIENTE,TOTPEDIDO,TOTPENDIENTE,CAMBIO,REFERENCIA) "
                + "VALUES (2026,'P',1,FALSE,DATE '2026-03-02',102,49.00,49.00,1,'PED-1')");
        }
        // Runs only after the rows above are written, so the application starts on them; the third
        // argument is an empty string.
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/rejillas", "DBA", "" });
        // The predicate accepts any visible MainFrame2.
        frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    }

    @AfterAll
    static void stop() throws Exception {
        // Disposed on the event thread; the null checks cover a start aborted by the assumption or
        // by a failure.
        if (frame != null) EventQueue.invokeAndWait(frame::dispose);
        if (db != null) db.close();
    }

    static ReportBase report(String command) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local;
        // invokeAndWait returns only after the lambda has run, so r[0] is set by then.
        ReportBase[] r = new ReportBase[1];
        EventQueue.invokeAndWait(() -> r[0] = frame.runReport(command));
        return r[0];
    }

    /** As ManualInvoicingFrame.loadAlbaranes: the notes of the client not invoiced, with the client's name joined. */
    @Test
    void aGridShowsTheRowsOfTheValuesItIsLoadedWithAndOfItsLastFilterOnly() {
        ColumnSet grid = new ColumnSet(9, db, "VENALBARANES", "ANYO,SERIE,NUMERO", 2, true);
        grid.addSortedNumberColumn("NUMERO", "Número", 6, "ANYO,SERIE,NUMERO");
        // The constant 'C' and CLIENTE are matched to TIPO and CODIGO, so note 2's client joins to
        // contact C/102 and never to a representative with the same code.
        grid.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
        grid.addColumn("CONTACTOS.NOMBREF", "Cliente", 25);
        grid.build();
        FieldMap key = new FieldMap();
        // FACANYO null and CLIENTE 102 together leave note 2 alone: note 3 is invoiced and note 1
        // belongs to client 101.
        key.bindNull("FACANYO");
        key.bind("CLIENTE", new ConstantValueHolder(102));
        grid.load("ANYO", key);
        assertEquals(1, grid.getRowCount());
        assertEquals(2, grid.getRow(0).get("NUMERO"));
        assertEquals("Talleres Gómez SA", grid.getRow(0).get("CONTACTOS.NOMBREF"));

        // Note 2 totals 13.00, so TOTALBARAN>20 leaves no row; reload keeps the values of load and
        // adds the filter.
        grid.setFilter("TOTALBARAN>20");
        grid.reload();
        assertFalse(grid.hasRows());
        // Clearing the filter and reloading brings note 2 back, so only the last filter set
        // applies.
        grid.setFilter((String) null);
        grid.reload();
        assertEquals(1, grid.getRowCount());
    }

    /** Ventas > Pedidos > Menú > Consultar pedidos pendientes: the client's orders not served, placed at the order shown. */
    @Test
    void thePendingOrdersListedAreTheClientsNotServed() throws Exception {
        try (Statement s = db.createStatement()) {
            // Order 8 is served and order 9 belongs to client 103; the list must show neither.
            s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,CLIENTE,TOTPEDIDO,TOTPENDIENTE,CAMBIO) "
                + "VALUES (2026,'P',8,TRUE,DATE '2026-03-06',102,5.00,0,1),(2026,'P',9,FALSE,DATE '2026-03-07',103,7.00,7.00,1)");
        }
        FormDescriptor pending = frame.getForm("VenPedidosPdtes");
        FieldMap params = new FieldMap();
        // SERVIDO and CLIENTE restrict the rows; ANYO, SERIE and NUMERO name order P/1, the row
        // expected to be selected after accepting.
        params.bind("SERVIDO", new ConstantValueHolder(false));
        params.bind("CLIENTE", new ConstantValueHolder(102));
        params.bind("ANYO", new ConstantValueHolder(2026));
        params.bind("SERIE", new ConstantValueHolder("P"));
        params.bind("NUMERO", new ConstantValueHolder(1));
        // invokeLater, so that this thread is left free to find the dialog and click its button
        // while the dialog is showing.
        EventQueue.invokeLater(() -> pending.showFiltered("CLIENTE", params, true));
        javax.swing.JDialog list = StartTest.waitFor(() -> StartTest.visible(javax.swing.JDialog.class, d -> d.isAncestorOf(pending)));
        EventQueue.invokeAndWait(() -> {
            assertTrue(pending.getRows().stream().allMatch(r -> r.get("CLIENTE").equals(102) && !r.get("NUMERO").equals(8)), pending.getRows().toString());
            // The first button found in the dialog; isAccepted being true afterwards shows that it
            // accepts.
            StartTest.find(list, javax.swing.JButton.class).get(0).doClick();
        });
        assertTrue(pending.isAccepted());
        assertEquals(1, pending.getSelectedRow().get("NUMERO"));
    }

    /** Compras > Previsión > Asignación: a grid that fixes the first column of its sort order lists, without values, the rows where it is empty. */
    @Test
    void theForecastsListedAreThoseWithoutSupplier() throws Exception {
        try (Statement s = db.createStatement()) {
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('P1','Arandela','1')");
            // Forecast 1 has no supplier and forecast 2 has supplier 7.
            s.executeUpdate("INSERT INTO COMPREVISION (CODIGO,PROVEEDOR,ARTICULO,UNIDADES) VALUES (1,NULL,'P1',5),(2,7,'P1',3)");
        }
        ColumnSet grid = new ColumnSet(9, db, "COMPREVISION", "CODIGO", 1, true);
        // The sort order begins with PROVEEDOR; the grid is built with no values loaded, so only
        // forecast 1, whose PROVEEDOR is null, is expected.
        grid.addSortedColumn("ARTICULO", "Artículo", 15, "PROVEEDOR,ARTICULO,CODIGO");
        grid.build();
        assertEquals(1, grid.getRowCount());
        assertEquals(1, grid.getRow(0).get("CODIGO"));
    }

    /** Ventas > Albaranes > Búsqueda: the lines found are shown, in the tab that holds them. */
    @Test
    void theLinesFoundAreShownInTheirTab() throws Exception {
        try (Statement s = db.createStatement()) {
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('A1','Tuerca','1')");
            // A line of note 2 for client 102, for the search to find.
            s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,PRECIO) "
                + "VALUES (2026,'V',2,1,102,DATE '2026-03-04','A1','Tuerca',2,6.5)");
        }
        EventQueue.invokeAndWait(() -> frame.openProcess("VenAlbLinBuscar"));
        DeliveryLineSearchPane pane = StartTest.waitFor(() -> StartTest.visible(DeliveryLineSearchPane.class, p -> true));
        // Running the search must switch the pane's tabbed pane to index 1, the tab that lists the
        // lines.
        EventQueue.invokeAndWait(pane::accept);
        assertEquals(1, StartTest.find(pane, javax.swing.JTabbedPane.class).get(0).getSelectedIndex());
        EventQueue.invokeAndWait(pane::dispose);
    }

    /** As PurchaseReceipt: the units typed on the selected line stay on it, and the line stays selected. */
    @Test
    void aLineShownAgainKeepsWhatWasTypedOnIt() throws Exception {
        ColumnSet grid = new ColumnSet(9, db, "VENALBARANES", "ANYO,SERIE,NUMERO", 0, true);
        // A field added to the rows without a column shown; the row keeps the value typed into it.
        grid.addField("#UNISERVIDO");
        grid.addNumberColumn("NUMERO", "Número", 6);
        grid.build();
        EventQueue.invokeAndWait(() -> {
            // Typing 5 on the first row and updating it must neither drop the row nor lose the
            // value or the selection.
            grid.selectFirst();
            grid.getCurrentRow().set("#UNISERVIDO", 5);
            grid.updateRow();
        });
        // All three notes inserted in start are listed; the other tests add no notes.
        assertEquals(3, grid.getRowCount());
        assertEquals(5, grid.getCurrentRow().get("#UNISERVIDO"));
    }

    /** TPV > Historial > Ventas por periodo: a cash register is the pair warehouse and number. */
    @Test
    void aCashRegisterIsLookedUpByItsWarehouseAndNumber() throws Exception {
        FilterDialog options = report("TpvPeriodo").getFilterDialog();
        FieldMap values = options.getFieldMap();
        // Warehouse 1 with register 1 passes validation, so the created database holds that pair;
        // register 7 in the same warehouse must fail with "Caja inexistente".
        values.getEntry("ALMACEN").setObject(1);
        values.getEntry("CAJA").setObject(1);
        options.validateFields();
        values.getEntry("CAJA").setObject(7);
        assertEquals("Caja inexistente", assertThrows(ValidationException.class, options::validateFields).getMessage());
    }

    /** Ventas > Pedidos > Listado: the type filter goes as the procedure reads it, its mode before its types. */
    @Test
    void theOrderListSendsItsOptionsInTheOrderItsProcedureReadsThem() throws Exception {
        ReportBase list = report("VENPEDIDOS");
        File csv = dir.resolve("pedidos.csv").toFile();
        // The "Excel" destination writes the file read back below as UTF-8 lines.
        list.setDestination("Excel");
        // Uses the filter dialog's default values, which must let order P/1 through together with
        // its client's name.
        list.exportTo(csv, list.getFilterDialog().getFieldMap());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.stream().anyMatch(l -> l.contains("PED-1") && l.contains("Talleres Gómez SA")), lines.toString());
    }

    /** Personal > Representantes > Ventas semanales: the second call reads the weeks the first one made. */
    @Test
    void theWeeklySalesReadBackTheWeeksOfTheFirstPass() throws Exception {
        ReportBase weekly = report("RepVenSemanas");
        FieldMap options = weekly.getFilterDialog().getFieldMap();
        options.getEntry("FECHAINI").setObject(new XDate(20260301));
        options.getEntry("FECHAFIN").setObject(new XDate(20260331));
        // March 2026 holds note 1 (36.00 on the 3rd), and the options yield exactly one page.
        List<PageBox[]> pages = weekly.makePages(options);
        assertEquals(1, pages.size());
        File csv = dir.resolve("semanas.csv").toFile();
        weekly.setDestination("Excel");
        // A second pass on the same options; its CSV separates fields with semicolons and writes
        // amounts with a decimal comma.
        weekly.exportTo(csv, options);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // Client 101 bought 36,00 in week 10.
        assertTrue(lines.stream().anyMatch(l -> l.contains(";101;") && l.contains("36,00")), lines.toString());
    }

    /** Ventas > Facturación > Automática: neither "Firmados" option is chosen at first, so unsigned notes are invoiced too. */
    @Test
    void automaticInvoicingStartsWithoutTheSignedFilter() throws Exception {
        AutoBillingWindow[] w = new AutoBillingWindow[1];
        // The cast holds only if the process opens an AutoBillingWindow; the array carries it out
        // of the lambda.
        EventQueue.invokeAndWait(() -> w[0] = (AutoBillingWindow) frame.openProcess("VenFacturasAuto"));
        // Null, rather than true or false, is the state in which neither option is chosen.
        assertNull(w[0].billingPanel.getFields().getValue("FIRMADOS"));
        EventQueue.invokeAndWait(w[0].billingPanel::closeWindow);
    }

    /** A PDF of a report without rows is not written. */
    @Test
    void aReportWithoutRowsWritesNoPdf() throws Exception {
        ReportBase list = report("VENPEDIDOS");
        FieldMap options = list.getFilterDialog().getFieldMap();
        // No order belongs to client 101; the orders inserted in this class are client 102's and
        // client 103's.
        options.getEntry("CLIENTE").setObject(101);
        File pdf = dir.resolve("vacio.pdf").toFile();
        assertEquals("No hay datos que listar.", assertThrows(ValidationException.class, () -> list.writePdf(pdf, options)).getMessage());
        // The file must not exist after the exception, so an empty file is not left behind.
        assertFalse(pdf.exists());
    }

    /** Ventas > Pedidos > Importación: each field of a CSV line goes with the type the import procedure reads it as. */
    @Test
    void aSalesOrderIsImportedFromACsvFileOfAKnownClient() throws Exception {
        try (Statement s = db.createStatement()) {
            // Gives client 102 the tax id that the CSV's second field carries.
            s.executeUpdate("UPDATE CONTACTOS SET DNICIF='B12345678' WHERE TIPO='C' AND CODIGO=102");
        }
        // A line of 36 fields, all empty except the reference WEB-7 at 0, the tax id at 1 and
        // those at 16, 30, 32, 33 and 34.
        String[] f = new String[36];
        java.util.Arrays.fill(f, "");
        f[0] = "WEB-7"; f[1] = "B12345678"; f[16] = "1"; f[30] = "1"; f[32] = "Artículo"; f[33] = "2"; f[34] = "12,50";
        Path csv = dir.resolve("pedidos-web.csv");
        // A single line ending in a newline.
        Files.writeString(csv, String.join(";", f) + "\n", StandardCharsets.UTF_8);
        SalesWindow[] w = new SalesWindow[1];
        EventQueue.invokeAndWait(() -> w[0] = (SalesWindow) frame.openProcess("ImportarVenPedidos"));
        EventQueue.invokeAndWait(() -> {
            // Series and family are set on the import dialog before the task starts.
            w[0].importDialog.serieField.setObject("P");
            w[0].importDialog.familyField.setObject("1");
        });
        // Runnable cannot throw checked exceptions, so any exception from the constructor is
        // rethrown wrapped in a RuntimeException.
        EventQueue.invokeAndWait(() -> { try { new ImportTask(w[0], csv.toString()); } catch (Exception e) { throw new RuntimeException(e); } });
        // The lambda returns null until the order with reference WEB-7 and its line exist, and
        // waitFor keeps trying until then.
        String line = StartTest.waitFor(() -> {
            try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT P.CLIENTE,L.ARTICULO,L.UNIDADES,L.PRECIO "
                    + "FROM VENPEDIDOS P,VENPEDLIN L WHERE P.REFERENCIA='WEB-7' AND L.ANYO=P.ANYO AND L.SERIE=P.SERIE AND L.NUMERO=P.NUMERO")) {
                // getBigDecimal keeps the column's scale, which the expected "2.00" and "12.5000"
                // reflect; 12,50 in the file was read as 12.5.
                return r.next() ? r.getInt(1) + " " + r.getString(2) + " " + r.getBigDecimal(3) + " " + r.getBigDecimal(4) : null;
            }
        });
        assertEquals("102 1 2.00 12.5000", line);
    }

    /** TPV > Historial > Rollo de tickets: a line's columns left null print nothing, so a ticket line takes one line of the page. */
    @Test
    void aColumnLeftNullPrintsNoLineOfItsOwn() {
        // Six rows of the default font high, so remainingLines counts in those rows.
        ReportTable t = new ReportTable(new Dimension(300, 6 * KeyValueTable.rowHeight(FontStyle.DEFAULT)), FontStyle.DEFAULT);
        t.addColumn("TEXTO", "", -1);
        // newLine puts CONCEPTO on a second line of the same row, so a row can take two lines.
        t.newLine();
        t.addColumn("CONCEPTO", "", -1);
        t.newLine();
        int left = t.remainingLines();
        // With TEXTO null, the row prints only CONCEPTO: remainingLines must fall by one, not two.
        t.setValue("TEXTO", (Object) null).setValue("CONCEPTO", "CAMISETA");
        t.nextRow();
        assertEquals(left - 1, t.remainingLines());
    }
}
