package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/**
 * Documents printed from their windows: one delivery note, a client's invoice and order, an order's sheet on the screen, a quote's sheet, a
 * transfer note, a sheet of receipts on the screen, a sheet of package labels on the screen, a pickup order to a PDF file.
 */
@org.junit.jupiter.api.Timeout(value = 3, unit = java.util.concurrent.TimeUnit.MINUTES)
class DocumentPrintTest {

    @TempDir
    static Path dir;
    static MainFrame2 frame;
    /** The printer of this machine: a PostScript file, the one service the print dialog offers. */
    static PrintService printer;
    static StreamPrintServiceFactory factory;

    @BeforeAll
    static void start() throws Exception {
        Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/imprimir");
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            for (int n = 1; n <= 2; n++) {
                // Note V/n, invoice V/n and order P/n of client 1, each with one line of n + 2 units at 10.
                s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,IMPRIMIR,NOFACTURAR,"
                    + "DTOCOM,DTOESP,DTOPPAG,CAMBIO,TPORTES,PORTES,EMBALAJES) VALUES (2026,'V'," + n + ",1,DATE '2026-03-03',1,"
                    + (n + 2) * 10 + ",TRUE,FALSE,0,0,0,1,1,0,0)");
                s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,"
                    + "DESCUENTO,TIPOLIN,ALMACEN,TIPOIVA) VALUES (2026,'V'," + n + ",1,1,DATE '2026-03-03','1','Linea " + n + "',"
                    + (n + 2) + ",0,10,0,'N',1,1)");
                s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,"
                    + "PGASFIN,GASTOSF,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4) VALUES (2026,'V'," + n + ",1,DATE '2026-03-04',1,0,0,0,0,0,0,0,0,"
                    + (n + 2) * 10 + ",0,0,0)");
                s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,"
                    + "IVAIMP1,RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,"
                    + "RECIMP4,SIIENVIO,IMPRET,BASERET,PORRET) VALUES (2026,'V'," + n + ",DATE '2026-03-04',DATE '2026-03-04','C',1,1,0,0,21,"
                    + (n + 2) * 10 + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE,0,0,0)");
                s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,FPEDIDO,FORMAPAGO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,CAMBIO,"
                    + "DTOCOM,DTOESP,DTOPPAG,TPORTES,PORTES,EMBALAJES) VALUES (2026,'P'," + n + ",1,DATE '2026-03-02',1,FALSE,"
                    + (n + 2) * 10 + "," + (n + 2) * 10 + ",1,0,0,0,1,0,0)");
                s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,"
                    + "PRECIO,DESCUENTO,TIPOIVA,SERVIDO) VALUES (2026,'P'," + n + ",1,'1','Linea " + n + "'," + (n + 2) + ",0,0,10,0,1,FALSE)");
            }
            // An order format as Ventas > Pedidos > Formatos makes it, with prices and amounts.
            s.executeUpdate("INSERT INTO FORVENPED (CODIGO,NOMBRE,TITULO,PEDIDO,FECHAP,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,IMPORTE,TOTAL,"
                + "SUMAYSIGUE,TOTPEDIDO,XTITULO,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE) VALUES (2,'Pedido cliente','PEDIDO','Pedido','Fecha','Página','Código',"
                + "'Concepto','Unidades','Precio','Importe','Total','Suma y sigue','Total pedido',TRUE,TRUE,TRUE,TRUE,TRUE)");
            // A quote format as Presupuestos > Formatos makes it, with prices and amounts, and quote Q1/1: 2 x 20.
            s.executeUpdate("INSERT INTO FORPRESUP (CODIGO,NOMBRE,TITULO,DOCUMENTO,FECHA,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,IMPORTE,"
                + "BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,TOTAL,SUMAYSIGUE,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE) VALUES (1,'Presupuesto',"
                + "'PRESUPUESTO','Nº presupuesto','Fecha','Página','Código','Concepto','Unidades','Precio','Importe','Base imponible','% IVA',"
                + "'Importe IVA','% Rec','Importe Rec','Total presupuesto','Suma y sigue',TRUE,TRUE,TRUE,TRUE)");
            // The same with the due dates shown.
            s.executeUpdate("INSERT INTO FORPRESUP (CODIGO,NOMBRE,TITULO,IMPORTE,VENCIMIENTO,XIMPORTE,XVENCIMIENTO) VALUES (2,'Vencimientos',"
                + "'PRESUPUESTO','Importe','Vencimiento',TRUE,TRUE)");
            s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE,IVASERIE) VALUES ('Q1','Presupuestos','V')");
            s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,"
                + "TOTALMOB) VALUES (2026,'Q1',1,1,DATE '2026-03-05',1,1,0,0,0,0,0,0)");
            s.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,INVISIBLE) "
                + "VALUES (2026,'Q1',1,1,'1','Llave',2,20,0,1,FALSE)");
        }
        factory = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0];
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            @Override public PrintService getDefaultPrintService() { return printer; }
            @Override public PrintService[] getPrintServices() { return printer == null ? new PrintService[0] : new PrintService[] { printer }; }
            @Override public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
            @Override public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { return new MultiDocPrintService[0]; }
        });
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/imprimir", "DBA", "" });
        frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
    }

    @AfterAll
    static void stop() throws Exception {
        if (frame != null) EventQueue.invokeAndWait(frame::dispose);
    }

    /** The text of each page that a job prints, through the print dialog, on the PostScript printer. */
    static List<String> printed(Runnable job) throws Exception {
        File file = Files.createTempFile(dir, "impreso", ".ps").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            printer = factory.getPrintService(out);
            Thread printing = new Thread(job);
            printing.start();
            JDialog dialog = StartTest.waitFor(() -> StartTest.visible(JDialog.class, d -> d.getClass().getName().endsWith("ServiceDialog")));
            EventQueue.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());
            printing.join(30000);
            // The job may go on on the event thread: the file is whole at its trailer.
            StartTest.waitFor(() -> new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("%%EOF") ? file : null);
        }
        // Each page's strings, drawn as <hex> S.
        List<String> pages = new ArrayList<>();
        for (String page : new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("%%Page:")) {
            StringBuilder text = new StringBuilder();
            Matcher m = Pattern.compile("<([0-9a-f]+)>").matcher(page);
            while (m.find())
                text.append(new String(java.util.HexFormat.of().parseHex(m.group(1)), StandardCharsets.ISO_8859_1)).append(' ');
            pages.add(text.toString());
        }
        return pages.subList(1, pages.size());
    }

    /** Personal > Clientes > Consulta of client 1, with the row of invoice V/2 or order P/2 chosen in its list. */
    static ContractFrame consulta() throws Exception {
        ContractFrame[] opened = new ContractFrame[1];
        EventQueue.invokeAndWait(() -> opened[0] = (ContractFrame) frame.openModule("ClientesConsulta"));
        ContractFrame window = opened[0];
        assertTrue(window.headerPanel.find("C", 1));
        assertTrue(window.sharePanel.find(1, 2026, "V", 2));
        assertTrue(window.ownerPanel.find(1, new lib.util.XDate("02-03-2026"), 2026, "P", 2));
        return window;
    }

    /** Clientes > Consulta, Imprimir: Facturas prints the invoice chosen, in its series' format, and no other. */
    @Test
    void aClientsInvoicePrintedFromItsListIsThatInvoice() throws Exception {
        ContractFrame window = consulta();
        List<String> pages = printed(window.sharePanel::printDocument);
        assertFalse(pages.isEmpty());
        for (String page : pages)
            assertTrue(page.contains("2026-V.2") && page.contains("40,00") && !page.contains("2026-V.1"), page);
    }

    /**
     * An invoice of a client who groups articles (FARTAGRUP), whose note has two lines of article 1, the second without Cajas:
     * its rows (INF_VENFACPRN) hold one line of article 1 with both lines' units and amount.
     */
    @Test
    void twoLinesOfOneArticleOneWithoutBoxesAreOneGroupedLine() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE CLIENTES SET FARTAGRUP=TRUE WHERE CODIGO=1");
            try {
                s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,IMPRIMIR,NOFACTURAR,DTOCOM,DTOESP,"
                    + "DTOPPAG,CAMBIO,TPORTES,PORTES,EMBALAJES,FACANYO,FACSERIE,FACNUMERO) VALUES (2026,'V',77,1,DATE '2026-03-03',1,50,FALSE,FALSE,"
                    + "0,0,0,1,1,0,0,2026,'V',77)");
                for (int n = 1; n <= 2; n++)
                    s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,"
                        + "TIPOLIN,ALMACEN,TIPOIVA) VALUES (2026,'V',77," + n + ",1,DATE '2026-03-03','1','Linea'," + (n + 1) + ","
                        + (n == 1 ? "1" : "NULL") + ",10,0,'N',1,1)");
                s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,"
                    + "PGASFIN,GASTOSF,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4) VALUES (2026,'V',77,1,DATE '2026-03-04',1,0,0,0,0,0,0,0,0,50,0,0,0)");
                s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,"
                    + "IVAIMP1,RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,"
                    + "RECIMP4,SIIENVIO,IMPRET,BASERET,PORRET) VALUES (2026,'V',77,DATE '2026-03-04',DATE '2026-03-04','C',1,1,0,0,21,"
                    + "50,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE,0,0,0)");
                lib.util.XArray invoice = new lib.util.XArray(java.util.Arrays.asList(2026, "V", 77, 0, null));
                StringBuilder lines = new StringBuilder();
                try (java.sql.PreparedStatement call = c.prepareStatement("CALL INF_VENFACPRN (?)")) {
                    call.setObject(1, invoice);
                    try (java.sql.ResultSet rows = call.executeQuery()) {
                        while (rows.next())
                            if (rows.getString("ARTICULO") != null)
                                lines.append(rows.getString("ARTICULO")).append(' ').append(rows.getString("UNIDADES")).append(' ')
                                    .append(rows.getString("IMPORTE")).append("; ");
                    }
                }
                assertEquals("1 5.00 50.00; ", lines.toString());
            } finally {
                s.executeUpdate("UPDATE CLIENTES SET FARTAGRUP=FALSE WHERE CODIGO=1");
            }
        }
    }

    /**
     * Clientes > Consulta, Imprimir: Ventas - Pedidos opens the order's sheet (Ventas > Pedidos > Fichas) on the order chosen;
     * in a new format it prints that order with its price and amount.
     */
    @Test
    void aClientsOrderPrintedFromItsListIsThatOrdersSheet() throws Exception {
        ContractFrame window = consulta();
        EventQueue.invokeAndWait(window.ownerPanel::printDocument);
        OrderOptions options = StartTest.waitFor(() -> StartTest.visible(OrderOptions.class, d -> true));
        FieldMap values = options.getFieldMap();
        assertEquals(2, values.get("NUMERO"));
        values.put("FORMATO", (Object) 2);
        options.getReport().setDestination(ReportBase.PRINTER);
        List<String> pages = printed(() -> DocumentWindowsTest.click(options.getRootPane(), "Aceptar"));
        assertEquals(1, pages.size(), pages.toString());
        assertTrue(pages.get(0).contains("2026-P.2") && pages.get(0).contains("40.00") && !pages.get(0).contains("2026-P.1") && !pages.get(0).contains("null:"), pages.get(0));
    }

    /**
     * Ventas > Pedidos > Fichas of order P/2 in format 2, to the screen: the total's caption and the second footer line (Pie 2) are
     * drawn on a light band, not a black one.
     */
    @Test
    void anOrderSheetsTotalCaptionAndSecondFooterAreOnALightBand() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE FORVENPED SET PIE2='Gracias por su pedido' WHERE CODIGO=2");
        }
        EventQueue.invokeLater(() -> frame.runReport("VenPedidosFichas"));
        OrderOptions options = StartTest.waitFor(() -> StartTest.visible(OrderOptions.class, d -> true));
        FieldMap values = options.getFieldMap();
        values.put("SERIE", (Object) "P");
        values.put("NUMERO", (Object) 2);
        values.put("FORMATO", (Object) 2);
        options.getReport().setDestination(ReportBase.SCREEN);
        EventQueue.invokeAndWait(() -> DocumentWindowsTest.click(options.getRootPane(), "Aceptar"));
        ReportPreview preview = StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, p -> true));
        PreviewPanel shown = StartTest.find(preview, PreviewPanel.class).get(0);
        // The page as the preview paints it (the form under the page), one pixel a point.
        BufferedImage image = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 700, 900);
        DrawItem.render(DrawContext.forScreen(), g, shown.overlayPage);
        DrawItem.render(DrawContext.forScreen(), g, shown.mainPage);
        g.dispose();
        EventQueue.invokeLater(() -> { preview.dispose(); options.dispose(); });
        for (String text : new String[] { "Total pedido", "Gracias por su pedido" }) {
            Rectangle band = find(shown.mainPage, 0, 0, text);
            if (band == null) band = find(shown.overlayPage, 0, 0, text);
            // Left of the text: the band's own colour.
            int rgb = image.getRGB(band.x + 2, band.y + band.height / 2) & 0xFF;
            assertTrue(rgb > 0xC0, text + " on " + Integer.toHexString(rgb));
        }
    }

    /** Where a text block starting with this text is drawn on the page. */
    static Rectangle find(DrawItem item, int x, int y, String text) {
        Rectangle r = item.getBounds();
        if (item instanceof TextBlock && ((TextBlock) item).getText() != null && ((TextBlock) item).getText().startsWith(text))
            return new Rectangle(x + r.x, y + r.y, r.width, r.height);
        if (item instanceof Bounds)
            for (DrawItem i : ((Bounds) item).getItems()) {
                Rectangle found = find(i, x + r.x, y + r.y, text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Ventas > Facturación > Impresión de recibos of four receipts in a format of three a sheet, to the screen: each receipt is drawn
     * whole on the A4 page below the one before it, and the fourth goes on to a second page.
     */
    @Test
    void receiptsOfAThreeASheetFormatLieOneUnderAnotherAndTheFourthOnASecondPage() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            // A format of three receipts a sheet 5 mm apart, as LegacyDataMigrator brings it from an older database.
            s.executeUpdate("INSERT INTO FORRECIBOS (CODIGO,NOMBRE,PAGFILAS,PAGSEPAR,LENGUAJE,FFECHA,IMPORTE,IMPTXT,COPIA,FIRMA,XCLAUSULAS,XCLIENTE,"
                + "XCUENTA) VALUES (1,'Recibo banco',3,5,'es','dd-MM-yyyy','Importe','Son:','COPIA','Firma del librador',TRUE,TRUE,TRUE)");
            try (java.sql.PreparedStatement receipt = c.prepareStatement("INSERT INTO RECIBOS (CODIGO,CLIENTE,ANYO,SERIE,NUMERO,DOCUMENTO,FECHADOC,"
                + "FECHAVEN,IMPORTE) VALUES (?,1,2026,'V',1,?,DATE '2026-03-04',?,10)")) {
                for (int n = 1; n <= 4; n++) {
                    receipt.setInt(1, n);
                    receipt.setString(2, "Recibo " + n);
                    receipt.setDate(3, java.sql.Date.valueOf("2026-0" + (n + 4) + "-04"));
                    receipt.executeUpdate();
                }
            }
        }
        EventQueue.invokeLater(() -> frame.runReport("Recibos"));
        ReceiptPrintDialog dialog = StartTest.waitFor(() -> StartTest.visible(ReceiptPrintDialog.class, d -> true));
        dialog.getParams().put("FORMATO", (Object) 1);
        dialog.owner.setDestination(ReportBase.SCREEN);
        EventQueue.invokeLater(() -> DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar"));
        // Whether the receipts printed stop being pending: No keeps them.
        JDialog question = StartTest.waitFor(() -> StartTest.visible(JDialog.class, d -> !StartTest.find(d, javax.swing.JOptionPane.class).isEmpty()));
        EventQueue.invokeAndWait(() -> DocumentWindowsTest.click(question.getRootPane(), "No"));
        ReportPreview preview = StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, p -> true));
        PreviewPanel shown = StartTest.find(preview, PreviewPanel.class).get(0);
        String pages = StartTest.find(preview, javax.swing.JLabel.class).stream().filter(l -> l.getText().startsWith("Página")).findFirst().get().getText();
        EventQueue.invokeLater(() -> { preview.dispose(); dialog.dispose(); });
        assertEquals("Página 1 de 2", pages);
        // The receipts' values, and under them their frames, each in a row of the page.
        for (PageBox page : new PageBox[] { shown.mainPage, shown.overlayPage }) {
            List<DrawItem> rows = page.getItems();
            assertEquals(3, rows.size());
            int bottom = 0;
            for (DrawItem row : rows) {
                Rectangle drawn = drawn(row, page.getBounds().x, page.getBounds().y);
                assertTrue(drawn.y >= bottom && drawn.y + drawn.height <= ReportBase.A4.height, drawn + " below " + bottom);
                bottom = drawn.y + drawn.height;
            }
        }
    }

    /** The area that the drawn items of a group (its texts, boxes, lines) cover on the page; null for an empty group. */
    static Rectangle drawn(DrawItem item, int x, int y) {
        Rectangle r = item.getBounds();
        if (!(item instanceof Bounds)) return new Rectangle(x + r.x, y + r.y, r.width, r.height);
        Rectangle all = null;
        for (DrawItem i : ((Bounds) item).getItems()) {
            Rectangle one = drawn(i, x + r.x, y + r.y);
            all = all == null ? one : one == null ? all : all.union(one);
        }
        return all;
    }

    /** Ventas > Transportes > Formatos de etiquetas: Nuevo proposes an A4 page with margins of 10, in the millimetres that the labels print from. */
    @Test
    void aNewPackageLabelFormatProposesAnA4PageInMillimetres() throws Exception {
        String[] paper = new String[1];
        EventQueue.invokeAndWait(() -> {
            LabelFormatPanel2 form = StartTest.find((PackageLabelFrame) frame.openModule("FORATBULTOS"), LabelFormatPanel2.class).get(0);
            form.newRecord();
            FieldMap m = form.getFieldMap();
            paper[0] = m.get("PAGANCHURA") + " " + m.get("PAGALTURA") + " " + m.get("PAGMARSUP") + " " + m.get("PAGMARDER");
        });
        assertEquals("210 297 10 10", paper[0]);
    }

    /**
     * Ventas > Transportes > Etiquetas pendientes of a note of nine packages in an A4 format of 4 x 2 labels (margins 10, gaps 5), to
     * the screen: page 1 holds eight labels, each drawn inside its cell of the sheet, and the ninth goes on to a second page.
     */
    @Test
    void packageLabelsOfAFourByTwoSheetEachLieInTheirCell() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPO) VALUES (5,'A')");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',5,'Transportes Rápidos SL')");
            s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO,FORATBUL,TIPO) VALUES (5,1,'A')");
            s.executeUpdate("INSERT INTO FORATBULTOS (CODIGO,NOMBRE,REMITE,DESTINO,FECHA,BULTOS,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,"
                + "PAGMARDER,PAGFILAS,PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT) VALUES (1,'A4 4x2','Remitente','Destinatario','Fecha','Bultos',210,297,10,10,"
                + "10,10,4,2,5,5)");
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,ATRANSPORTE,BULTOS) VALUES (2026,'V',9,1,"
                + "DATE '2026-03-03',1,5,9)");
            s.executeUpdate("INSERT INTO VENALBATPRN (ANYO,SERIE,NUMERO,ATRANSPORTE,IMPBUL,IMPORD) VALUES (2026,'V',9,5,TRUE,FALSE)");
        }
        EventQueue.invokeLater(() -> frame.runReport("VenAlbAtPrnBul"));
        LabelSetupPanel dialog = StartTest.waitFor(() -> StartTest.visible(LabelSetupPanel.class, d -> true));
        dialog.getParams().put("FORMATO", (Object) 1);
        dialog.owner.setDestination(ReportBase.SCREEN);
        EventQueue.invokeLater(() -> DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar"));
        ReportPreview preview = StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, p -> true));
        PreviewPanel shown = StartTest.find(preview, PreviewPanel.class).get(0);
        String pages = StartTest.find(preview, javax.swing.JLabel.class).stream().filter(l -> l.getText().startsWith("Página")).findFirst().get().getText();
        // Page 1 as the preview paints it, one pixel a point.
        BufferedImage image = new BufferedImage(ReportBase.A4.width, ReportBase.A4.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        DrawItem.render(DrawContext.forScreen(), g, shown.mainPage);
        g.dispose();
        EventQueue.invokeLater(() -> { preview.dispose(); dialog.dispose(); if (dialog.owner.printTask != null) dialog.owner.printTask.dispose(); });
        assertEquals("Página 1 de 2", pages);
        // The cells of the sheet (a label's frame may lie on their edge): 28 points of margin, (539 - 14) / 2 wide and (786 - 3 x 14) / 4
        // high, 14 apart.
        int[] inked = new int[8];
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFF) > 0x80) continue;
                int column = (x - 28) / 276, row = (y - 28) / 200;
                boolean inCell = x >= 28 && y >= 28 && column < 2 && row < 4 && (x - 28) % 276 <= 262 && (y - 28) % 200 <= 186;
                assertTrue(inCell, "ink at " + x + "," + y + " outside the cells");
                inked[row * 2 + column]++;
            }
        for (int cell = 0; cell < 8; cell++)
            assertTrue(inked[cell] > 0, "nothing in cell " + cell);
    }

    /** Ventas > Transportes > Órdenes pendientes, to PDF, of a note of 12,5 kg in an order format with the decimal comma: the kilos print as 12,5. */
    @Test
    void aPickupOrderInADecimalCommaFormatPrintsItsKilosWithAComma() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPO) VALUES (6,'A')");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',6,'Mensajería Norte SA')");
            s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO,FORATORD,TIPO) VALUES (6,1,'A')");
            s.executeUpdate("INSERT INTO FORATORDENES (CODIGO,NOMBRE,MEMBRETE,PESO,COMADECIMAL) VALUES (1,'Orden',1,'Kilos',TRUE)");
            s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,ATRANSPORTE,TPORTES,BULTOS,PESO) VALUES (2026,'V',10,1,"
                + "DATE '2026-03-03',1,6,1,1,12.5)");
            s.executeUpdate("INSERT INTO VENALBATPRN (ANYO,SERIE,NUMERO,ATRANSPORTE,IMPBUL,IMPORD) VALUES (2026,'V',10,6,FALSE,TRUE)");
        }
        ReportBase report = frame.getReport("VenAlbAtPrnOrd");
        FieldMap options = report.getFilterDialog().getFieldMap();
        options.put("FECHA", (Object) null);
        options.put("ATRANSPORTE", (Object) 6);
        File pdf = dir.resolve("orden.pdf").toFile();
        assertEquals(1, report.writePdf(pdf, options));
        String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.getPath())).getTextFromPage(1);
        assertTrue(text.matches("(?s).*Kilos: +12,5\\s.*"), text);
    }

    /** The pages of quote Q1/1's Ficha in this format, handed as QuoteBasePanel's Ficha hands the quote. */
    static List<String> quoteSheet(int format) throws Exception {
        FieldMap quote = new FieldMap("ANYO", "SERIE", "NUMERO", "FORMATO", "NOMBRE");
        quote.put("ANYO", (Object) 2026);
        quote.put("SERIE", (Object) "Q1");
        quote.put("NUMERO", (Object) 1);
        quote.put("FORMATO", (Object) format);
        return printed(() -> frame.openForm("PresupuestosFichas", quote));
    }

    /** Presupuestos > Mantenimiento, Ficha of quote Q1/1 in a format with price and amount: they print, with the base and VAT. */
    @Test
    void aQuoteSheetInANewFormatHasItsPricesAndTotal() throws Exception {
        List<String> pages = quoteSheet(1);
        assertEquals(1, pages.size(), pages.toString());
        // Price and amount of the line; VAT rate, VAT and base of the totals (the total, with its €, is drawn as shapes).
        assertTrue(pages.get(0).contains("20 40.00") && pages.get(0).contains("16 6.40 40.00"), pages.get(0));
    }

    /** The same quote, paid 'Contado' (a payment form without a type), in a format that shows the due dates: it prints with its due date and amount (base 40 and 16 % VAT). */
    @Test
    void aQuoteSheetShowsTheDueDateOfAPaymentFormWithoutAType() throws Exception {
        List<String> pages = quoteSheet(2);
        assertTrue(pages.get(0).contains("Vencimiento  05-03-2026:") && pages.get(0).contains("46.40"), pages.get(0));
    }

    /** Ventas > Albaranes > Mantenimiento: Imprimir of note V/2, Aceptar in its dialog, prints that note alone. */
    @Test
    void oneNotePrintedFromItsWindowIsOneDocument() throws Exception {
        DeliveryNoteMaster[] opened = new DeliveryNoteMaster[1];
        EventQueue.invokeAndWait(() -> opened[0] = (DeliveryNoteMaster) frame.openModule("VENALBARANES"));
        DeliveryNoteMaster window = opened[0];
        assertTrue(window.model.find(2026, "V", 2));
        List<String> pages = printed(() -> {
            Thread opening = new Thread(() -> DocumentWindowsTest.click(window.recordBar, "Imprimir"));
            opening.start();
            try {
                PrintDeliveryNoteDialog dialog = StartTest.waitFor(() -> StartTest.visible(PrintDeliveryNoteDialog.class, d -> true));
                DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The note and the copy that its client asks for.
        assertEquals(2, pages.size(), pages.toString());
        for (String page : pages)
            assertTrue(page.contains("2026-V.2") && page.contains("40,00") && !page.contains("2026-V.1"), page);
    }

    /**
     * Ventas > Contratos > Trabajos with "Sólo Pendientes de Imprimir" and format 1: two pending contract jobs print, the question
     * whether they stop being pending is asked, and Sí leaves them printed (IMPRIMIR FALSE).
     */
    @Test
    void pendingContractJobsPrintedAreNoLongerPendingAfterYes() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('D1','Mantenimiento',1,'V')");
            s.executeUpdate("INSERT INTO FORTRABAJOS (CODIGO,NOMBRE,TIPO,TRABAJO,FECHA,TOTAL,LOGOTIPO,MEMBRETE) VALUES (1,'Trabajo','N','Trabajo','Fecha','Total',1,1)");
            // Contract 1 with its action 1, and two jobs of it as Generación de partes writes them, each with its pending part.
            s.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FECHAINI,FINALIZADO) VALUES (1,1,DATE '2026-01-01',FALSE)");
            s.executeUpdate("INSERT INTO CTOSACT (CONTRATO,LINEA,FECHAINI,TIPO) VALUES (1,1,DATE '2026-01-01','T')");
            for (int n = 1; n <= 2; n++) {
                s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,SITUACION,REFERENCIA,FORMAPAGO,CAMBIO,TOTALMAT,TOTALMOB) "
                    + "VALUES (2026,'D1'," + n + ",1,DATE '2026-0" + n + "-01','0','Contrato 1',1,1,0,0)");
                s.executeUpdate("INSERT INTO CTOSPARTES (CONTRATO,LINEA,FECHA,TANYO,TDPTO,TNUMERO,IMPRIMIR) VALUES (1,1,DATE '2026-0" + n + "-01',2026,'D1'," + n + ",TRUE)");
            }
        }
        EventQueue.invokeLater(() -> frame.runReport("ContratosTrabajos"));
        JobPrintDialog dialog = StartTest.waitFor(() -> StartTest.visible(JobPrintDialog.class, d -> true));
        List<String> pages = printed(() -> EventQueue.invokeLater(() -> DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar")));
        assertEquals(2, pages.size(), pages.toString());
        JDialog question = StartTest.waitFor(() -> StartTest.visible(JDialog.class, d -> !StartTest.find(d, javax.swing.JOptionPane.class).isEmpty()));
        assertEquals("¿Desea que los trabajos impresos ya no estén pendientes de imprimir?", StartTest.find(question, javax.swing.JOptionPane.class).get(0).getMessage());
        EventQueue.invokeAndWait(() -> DocumentWindowsTest.click(question.getRootPane(), "Sí"));
        // The keys are cleared once the update is committed.
        StartTest.waitFor(() -> dialog.owner.hasPending() ? null : dialog);
        EventQueue.invokeLater(dialog::dispose);
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement();
            java.sql.ResultSet r = s.executeQuery("SELECT COUNT(*) FROM CTOSPARTES WHERE IMPRIMIR")) {
            assertTrue(r.next());
            assertEquals(0, r.getInt(1));
        }
    }

    /** Almacén > Traspasos > Mantenimiento: Imprimir of note 2026/1, format 2 of Formatos de traspaso, Aceptar: the note in that format. */
    @Test
    void aTransferNotePrintsInAFormatOfItsFormats() throws Exception {
        try (Connection c = ConnectionBase.openConnection("localhost/imprimir_2026_1", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')");
            // As Almacén > Traspasos > Formatos saves a new format with its own texts.
            s.executeUpdate("INSERT INTO FORTRASPASOS (CODIGO,NOMBRE,TITULO,XTITULO,ALMSAL,ALMENT,ALBARAN,FECHA,PAGINA,ARTICULO,CONCEPTO,UNIDADES,"
                + "LENGUAJE,FFECHA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER) VALUES (2,'Tienda','ALBARAN DE TRASPASO',TRUE,'SALE DE','ENTRA EN',"
                + "'Traspaso','Dia','Pag.','Codigo','Concepto','Unidades','es','dd/MM/yy',10,10,10,10)");
            s.executeUpdate("INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,1,DATE '2026-03-06',1,2)");
            s.executeUpdate("INSERT INTO TRASPLIN (ANYO,NUMERO,LINEA,FECHA,ALMSAL,ALMENT,ARTICULO,UNIDADES,CAJAS) VALUES (2026,1,1,DATE '2026-03-06',1,2,'1',4,0)");
        }
        TransferDialog[] opened = new TransferDialog[1];
        EventQueue.invokeAndWait(() -> opened[0] = (TransferDialog) frame.openModule("TRASPASOS"));
        TransferDialog window = opened[0];
        assertTrue(window.listPanel.find(2026, 1));
        List<String> pages = printed(() -> {
            Thread opening = new Thread(() -> DocumentWindowsTest.click(window.recordBar, "Imprimir"));
            opening.start();
            try {
                TransferNotePrintDialog dialog = StartTest.waitFor(() -> StartTest.visible(TransferNotePrintDialog.class, d -> true));
                dialog.getRecord().put("FORMATO", (Object) 2);
                DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, pages.size(), pages.toString());
        assertTrue(pages.get(0).contains("ALBARAN DE TRASPASO") && pages.get(0).contains("SALE DE") && pages.get(0).contains("ENTRA EN")
            && pages.get(0).contains("2026-1") && pages.get(0).contains("06/03/26") && pages.get(0).contains("Tienda"), pages.get(0));
    }
}
