package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Ventas > Albaranes > Menú > Fraccionar el albarán. */
class SplitEditorTest {

  @TempDir
  static Path dir;

  /**
   * A middle line taken whole, the line after it renumbered into its place: the fields show that
   * line with its own units as the fraction (5), not the fraction of the line split off (2), and
   * Aceptar in them marks it whole for the next split.
   */
  @Test
  void theLineRenumberedAfterASplitShowsItsOwnFraction() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    SplitDeliveryNoteEditor[] editor = { WindowFitTest.openSplit(dir, "fraccion", 5, 1) };
    MainFrame2 frame = (MainFrame2) javax.swing.SwingUtilities.getWindowAncestor(editor[0]);
    try {
      WindowFitTest.split(editor[0], null);
      ScaledNumberField[] fraction = new ScaledNumberField[1];
      EventQueue.invokeAndWait(() -> {
        assertEquals("[1, 2]", editor[0].lines.getRows().stream().map(r -> r.get("LINEA")).toList().toString());
        fraction[0] = StartTest.find(editor[0], ScaledNumberField.class).stream().filter(f -> f.isEnabled()).findFirst().get();
        editor[0].lines.listMode = false;
      });
      assertEquals(0, new BigDecimal("5").compareTo(fraction[0].getDecimal()), fraction[0].getDecimal() + " shown for 5 units");
      EventQueue.invokeLater(StartTest.find(editor[0], javax.swing.AbstractButton.class).stream()
          .filter(b -> "Aceptar".equals(b.getText())).findFirst().get()::doClick);
      EventQueue.invokeAndWait(() -> editor[0].lines.showList());
      WindowFitTest.split(editor[0], 2);
      try (Connection c = ConnectionBase.openConnection("localhost/fraccion_2026_1", "DBA"); Statement s = c.createStatement();
          ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(UNIDADES) FROM VENALBLIN WHERE NUMERO=1")) {
        assertTrue(rs.next());
        assertEquals("1 3.00", rs.getInt(1) + " " + rs.getBigDecimal(2), "lines and units left in note 1");
      }
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }
}
