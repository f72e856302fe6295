package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Rules of the report and grid framework that the windows and reports stand on. */
class ReportRulesTest {

    @TempDir
    static Path dir;

    /** A page's section of two rows of fields, kept with getFields, comes back as two rows with setFields. */
    @Test
    void aSectionsRowsOfFieldsAreKeptApart() {
        ReportTable table = new ReportTable(new Dimension(500, 700), FontStyle.NORMAL);
        table.add("ARTICULO", FontStyle.SMALL, "Código", new TextFormat(15));
        table.endColumn();
        table.add("A.NOMBRE", "Artículo");
        table.newLayoutRow();
        table.add("REFERENCIA", FontStyle.SMALL, "Ref. cliente", new TextFormat(15));
        ArrayList columns = table.getFields();
        table.endSection();
        table.add("CLIENTE", FontStyle.TITLE);
        table.endSection();
        table.setFields(columns);
        // Two rows of titles over the lines: the section's, each apart; the title section's is gone.
        assertEquals(2, columns.size());
        assertEquals(2 * table.getLineHeight(), table.getHeaderHeight());
        assertTrue(table.hasColumn("A.NOMBRE"));
    }

    /** A name longer than its shared column is cut at the column's end: the amount beside it stays clear. */
    @Test
    void aLongNameIsCutAtItsColumnsEnd() {
        ReportTable table = new ReportTable(new Dimension(150, 100), FontStyle.NORMAL);
        table.addSizedColumn("NOMBRE", "Nombre", -1);
        table.addColumn("UNIDADES", "Unidades", new AmountFormatter(8, 2));
        table.endLayoutRow();
        table.setValue("NOMBRE", "Tornillo hexagonal de acero inoxidable M8 x 40 mm");
        table.nextRow();
        java.awt.Rectangle units = table.getColumnBounds("UNIDADES");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, 300, 100);
        table.draw(null, g);
        int h = table.getHeaderHeight();
        for (int x = units.x; x < units.x + units.width; x++)
            for (int y = h; y < h + table.getLineHeight(); y++)
                assertEquals(0xffffff, image.getRGB(x, y) & 0xffffff, "ink at " + x + "," + y);
    }

    /** Reloaded by an exact key, a grid lists the rows of that key only, in the key's order. */
    @Test
    void aGridReloadedByAnExactKeyListsThatKeyOnly() throws Exception {
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/informes");
        Connection c = ConnectionBase.openConnection("localhost/informes_2026_1", "DBA");
        try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A101','Camiseta'),('A102','Gorra')");
            s.executeUpdate("INSERT INTO TICKETSLIN (FECHA,ARTICULO,UNIDADES,TICKET,LINEA) VALUES "
                + "(DATE '2026-12-13','A102',2,1,1),(DATE '2026-12-13','A101',1,1,2),(DATE '2026-12-13','A101',1,2,1)");
        }
        ColumnSet lines = new ColumnSet(9, c, "TICKETSLIN", "TICKET", 1, false);
        lines.addDateColumn("FECHA", "Fecha", "ARTICULO,FECHA,TICKET,LINEA");
        lines.addTextColumn("ARTICULO", "Artículo", 15);
        lines.addNumberColumn("TICKET", "Nº", 6);
        FieldMap key = new FieldMap("ARTICULO", "FECHA", "TICKET", "LINEA");
        key.put("ARTICULO", "A101");
        lines.reload(key, true);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < lines.getRowCount(); i++)
            found.add(lines.getRow(i).getString("ARTICULO").trim() + "/" + lines.getRow(i).get("TICKET"));
        assertEquals(List.of("A101/1", "A101/2"), found);
        c.close();
    }

    /**
     * Contabilidad > Listado de IVA soportado opens with Proveedor ticked and chosen: Sujeto pasivo is enabled for
     * providers. Balance de sumas y saldos opens with Apertura ticked and Fecha fin free, as before; a click on
     * the ticked Apertura tells its listener, added after the option was ticked, and fixes Fecha fin.
     */
    @Test
    void theTickedProviderIsChosenAndAClickOnATickedOptionTellsItsListener() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/ivasop");
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/ivasop", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[2];
            EventQueue.invokeAndWait(() -> report[0] = frame.runReport("IvaSoportado"));
            FilterDialog dialog = report[0].getFilterDialog();
            assertTrue(option(dialog, "Proveedor").isSelected());
            assertEquals("P", dialog.getFieldMap().get("CONTIP"));
            assertTrue(((Component) dialog.getFieldMap().getField("CONCOD")).isEnabled());
            EventQueue.invokeAndWait(() -> report[1] = frame.runReport("BalanceSumas"));
            FilterDialog balance = report[1].getFilterDialog();
            Component end = (Component) balance.getFieldMap().getField("FECHAFIN");
            assertTrue(option(balance, "Apertura").isSelected());
            assertTrue(end.isEnabled());
            EventQueue.invokeAndWait(option(balance, "Apertura")::doClick);
            assertFalse(end.isEnabled());
            assertEquals("01-01-2026", String.valueOf(balance.getFieldMap().get("FECHAFIN")));
        } finally {
            EventQueue.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        }
    }

    private static JRadioButton option(FilterDialog dialog, String label) {
        return StartTest.find(dialog, JRadioButton.class).stream().filter(b -> b.getText().equals(label)).findFirst().get();
    }
}
