package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Windows that a 1400x900 screen shows whole. */
class WindowFitTest {

  @TempDir
  static Path dir;

  /**
   * Fabricación > Mantenimiento, maximized in the main window at 1400x900: the line form's
   * second row (Almacén .. Unidades, Estudio) lies inside the form, though the first row holds the
   * wide Descripción.
   */
  @Test
  void theFieldsOfARowBelowAWideFirstRowLieInsideTheForm() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
    Fact.main(new String[] { "localhost/gest", "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    try {
      ManufacturingWindow[] w = new ManufacturingWindow[1];
      EventQueue.invokeAndWait(() -> {
        frame.setBounds(0, 0, 1400, 900);
        frame.validate();
        w[0] = (ManufacturingWindow) frame.openModule("FABRICACION");
      });
      EventQueue.invokeAndWait(() -> {
        try {
          ((JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, w[0].linesPanel.units)).setMaximum(true);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      EventQueue.invokeAndWait(() -> {
        JComponent form = (JComponent) SwingUtilities.getAncestorOfClass(FormPanel2.class, w[0].linesPanel.units);
        form.getTopLevelAncestor().validate();
        for (JComponent field : new JComponent[] { w[0].linesPanel.units, w[0].linesPanel.studyUnits }) {
          Rectangle r = SwingUtilities.convertRectangle(field.getParent(), field.getBounds(), form);
          assertTrue(r.x + r.width <= form.getWidth(), r + " outside the form's width " + form.getWidth());
        }
      });
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Ventas > Albaranes > Mantenimiento > Menú > Fraccionar el albarán, in the main window at
   * 1400x900: the split editor opens in front of Albaranes, selected, and within the desktop.
   */
  @Test
  void theSplitEditorOpensInFrontWithinTheDesktop() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/fraccion", 2026);
    try (Connection c = ConnectionBase.openConnection("localhost/fraccion_2026_1", "DBA"); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN) VALUES (2026,'V',1,1,CURRENT_DATE,60)");
      s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,TIPOLIN,CAJAS) VALUES "
          + "(2026,'V',1,1,'1',3,12,'N',0),(2026,'V',1,2,'1',2,12,'N',0)");
    }
    Fact.main(new String[] { "localhost/fraccion", "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    try {
      DeliveryNoteMaster[] notes = new DeliveryNoteMaster[1];
      EventQueue.invokeAndWait(() -> {
        frame.setBounds(0, 0, 1400, 900);
        frame.validate();
        notes[0] = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
        try {
          assertTrue(notes[0].model.find(2026, "V", 1));
          notes[0].model.runAction("Fraccionar el albarán");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      EventQueue.invokeAndWait(() -> {
        JDesktopPane desk = notes[0].getDesktopPane();
        JInternalFrame editor = desk.getSelectedFrame();
        assertTrue(editor instanceof SplitDeliveryNoteEditor && desk.getIndexOf(editor) < desk.getIndexOf(notes[0]), "in front: " + (editor == null ? null : editor.getTitle()));
        assertTrue(new Rectangle(desk.getSize()).contains(editor.getBounds()), editor.getBounds() + " outside the desktop " + desk.getSize());
        // Its fields too, the Fracción fields on their own row under Cajas and Unidades (FormPanel2.addEndOfLine).
        java.util.Deque<java.awt.Component> parts = new java.util.ArrayDeque<>(java.util.List.of(editor.getContentPane()));
        while (!parts.isEmpty()) {
          java.awt.Component c = parts.pop();
          if (c instanceof java.awt.Container)
            parts.addAll(java.util.List.of(((java.awt.Container) c).getComponents()));
          if (c instanceof javax.swing.text.JTextComponent && c.isShowing())
            assertTrue(SwingUtilities.convertPoint(c, c.getWidth(), 0, editor).x <= editor.getWidth(), c.getName() + " past the editor's edge");
        }
      });
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }
}
