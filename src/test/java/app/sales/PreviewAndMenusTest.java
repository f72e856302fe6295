/*
 * Drives two Swing scenarios end to end and checks them through the live component tree: a
 * two-page query report shown on screen, and the menu bar of the main window started through its
 * main method. Both tests skip on a headless environment and point the bd4.data property at a
 * folder under the shared temporary directory before any database is opened. Changes to components
 * are made on the event thread with EventQueue.invokeAndWait. Waits for asynchronous results go
 * through StartTest.waitFor, with a lambda that yields null until the awaited state holds. Each
 * test disposes the window it opened as its last step.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** The report preview and the main window's menus through their first-commit parts (part shell). */
class PreviewAndMenusTest {

    /**
     * Static, so there is one temporary directory for the whole class, and both tests resolve the
     * same bd4 folder under it.
     */
    @TempDir
    static Path dir;

    /** A report of two pages shows them on a PreviewPanel, one at a time, and the Down key scrolls the page. */
    @Test
    void aTwoPageReportPagesForwardAndBackAndScrollsWithTheArrowKeys() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        try (Connection c = ConnectionBase.openConnection("localhost/vista", "DBA"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE ALMACENES (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,PRIMARY KEY (CODIGO))");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (?,?)")) {
                // Two hundred rows give the listing the second page that the page label checked
                // below expects.
                for (int i = 1; i <= 200; i++) {
                    p.setInt(1, i);
                    p.setString(2, "Almacén " + i);
                    p.executeUpdate();
                }
            }
            QueryReport report = new QueryReport(ReportsTest.context(c), "Listado de almacenes", "ALMACENES", 3, 40, 2);
            report.setDestination("Pantalla");
            // The print runs on the event thread. A checked exception is wrapped so the lambda
            // compiles, and invokeAndWait rethrows it as an InvocationTargetException, which fails
            // the test.
            EventQueue.invokeAndWait(() -> {
                try { report.print(report.getFilterDialog().getFieldMap()); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            ReportPreview preview = StartTest.waitFor(() -> StartTest.visible(ReportPreview.class, w -> true));
            List<JButton> buttons = StartTest.find(preview, JButton.class);
            // The page index is zero-based: one press on ">" moves it from 0 to 1, which the label
            // shows as page 2 of 2.
            EventQueue.invokeAndWait(() -> button(buttons, ">").doClick());
            assertEquals(1, preview.getPageIndex());
            assertTrue(StartTest.labels(preview).contains("Página 2 de 2"));
            EventQueue.invokeAndWait(() -> button(buttons, "<").doClick());
            assertEquals(0, preview.getPageIndex());

            // The page takes the window's width, so its height overflows and the keys scroll it.
            PreviewPanel panel = StartTest.find(preview, PreviewPanel.class).get(0);
            // Waits until the bar's maximum exceeds its visible amount. Before that the bar has no
            // room to move, and the value checked below would stay at 0.
            StartTest.waitFor(() -> panel.verticalBar.getMaximum() > panel.verticalBar.getVisibleAmount() ? panel : null);
            // The Down key is dispatched through the key bindings from a button inside the
            // preview, so a binding on a containing component or on the window can answer it. One
            // press moves the bar from 0 to 30.
            EventQueue.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(buttons.get(0), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
            assertEquals(30, panel.verticalBar.getValue());
            EventQueue.invokeAndWait(preview::dispose);
        }
    }

    /** The main window's menus are hover menus: a top menu opens from the bar and an entry of it opens its window. */
    @Test
    void theMainWindowsMenusOpenFromTheBarAndTheirEntriesOpenTheirWindows() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/menus");
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/menus", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
        JMenuBar bar = frame.getJMenuBar();
        List<JMenu> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i));
        // The index loop reads the list while it grows, so submenus appended at its end are
        // visited too and nested menus at any depth get checked. An iterator would throw
        // ConcurrentModificationException here.
        for (int i = 0; i < menus.size(); i++)
            for (java.awt.Component k : menus.get(i).getMenuComponents())
                if (k instanceof JMenu) menus.add((JMenu) k);
        for (JMenu m : menus) assertInstanceOf(HoverMenu.class, m, m.getText());

        // The third menu of the bar, index 2, is expected to be Tablas.
        JMenu tables = bar.getMenu(2);
        assertEquals("Tablas", tables.getText());
        // A press on the bar selects the menu and its popup, as BasicMenuUI does.
        EventQueue.invokeAndWait(() -> MenuSelectionManager.defaultManager()
            .setSelectedPath(new MenuElement[] { bar, tables, tables.getPopupMenu() }));
        StartTest.waitFor(() -> tables.isPopupMenuVisible() ? tables : null);
        EventQueue.invokeAndWait(() -> tables.getItem(0).doClick());
        JDesktopPane desktop = StartTest.find(frame, JDesktopPane.class).get(0);
        // At least one internal frame on the desktop shows that the first entry opened its window.
        StartTest.waitFor(() -> desktop.getAllFrames().length > 0 ? desktop : null);
        // The lambda yields null while the popup is still showing, so this waits for the menu to
        // close after the click.
        StartTest.waitFor(() -> tables.isPopupMenuVisible() ? null : tables);
        EventQueue.invokeAndWait(frame::dispose);
    }

    /**
     * Returns the first button whose text equals the given text. Optional.get throws
     * NoSuchElementException when none matches, which fails the calling test.
     */
    private static JButton button(List<JButton> buttons, String text) {
        return buttons.stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }
}
