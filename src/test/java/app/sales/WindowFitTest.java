package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

  /**
   * Fraccionar el albarán: once a line of a three-line note is split off to a new note, the
   * editor's list shows the two lines left; right after that split, a fraction typed in the fields
   * shown under the list (the first line left) and Aceptar mark that line, and the next split takes
   * that fraction.
   */
  @Test
  void aFractionTypedRightAfterASplitIsTakenByTheNextSplit() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    SplitDeliveryNoteEditor[] editor = { openSplit(dir, "fraccion4", 2, 0) };
    MainFrame2 frame = (MainFrame2) javax.swing.SwingUtilities.getWindowAncestor(editor[0]);
    try {
      split(editor[0], null);
      EventQueue.invokeAndWait(() -> assertEquals("[2, 3]", editor[0].lines.getRows().stream().map(r -> r.get("LINEA")).toList().toString()));
      // Line 2 shown, none selected: 1 of its 2 units typed in the open Fracción field, Aceptar.
      EventQueue.invokeAndWait(() -> {
        ScaledNumberField fraction = StartTest.find(editor[0], ScaledNumberField.class).stream().filter(f -> f.isEnabled()).findFirst().get();
        fraction.requestFocusInWindow();
        fraction.setValue(new java.math.BigDecimal("1"));
        editor[0].lines.listMode = false;
      });
      EventQueue.invokeLater(StartTest.find(editor[0], javax.swing.AbstractButton.class).stream()
          .filter(b -> "Aceptar".equals(b.getText())).findFirst().get()::doClick);
      EventQueue.invokeAndWait(() -> editor[0].lines.showList());
      split(editor[0], 2);
      try (Connection c = ConnectionBase.openConnection("localhost/fraccion4_2026_1", "DBA"); Statement s = c.createStatement();
          java.sql.ResultSet rs = s.executeQuery("SELECT UNIDADES FROM VENALBLIN WHERE NUMERO=1 AND LINEA=2")) {
        assertTrue(rs.next());
        assertEquals(0, new java.math.BigDecimal("1").compareTo(rs.getBigDecimal(1)), rs.getBigDecimal(1) + " units left");
      }
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Fact started on a new database (under the folder given) whose note V/1 holds lines of 3, 2 and the units given (12,00
   * each), and its Fraccionar el albarán opened with the row given marked, the list focused.
   */
  static SplitDeliveryNoteEditor openSplit(Path dir, String database, int units, int row) throws Exception {
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/" + database, 2026);
    try (Connection c = ConnectionBase.openConnection("localhost/" + database + "_2026_1", "DBA"); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'V',1,1,'2026-12-14'," + (60 + 12 * units) + ",1,0,0,0)");
      s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOLIN,CAJAS,ALMACEN,CLIENTE,TIPOIVA,FECHA) VALUES "
          + "(2026,'V',1,1,'1',3,12,0,'N',0,1,1,1,'2026-12-14'),(2026,'V',1,2,'1',2,12,0,'N',0,1,1,1,'2026-12-14'),(2026,'V',1,3,'1'," + units + ",12,0,'N',0,1,1,1,'2026-12-14')");
    }
    Fact.main(new String[] { "localhost/" + database, "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    SplitDeliveryNoteEditor[] editor = new SplitDeliveryNoteEditor[1];
    EventQueue.invokeAndWait(() -> {
      frame.setBounds(0, 0, 1400, 900);
      DeliveryNoteMaster notes = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
      try {
        assertTrue(notes.model.find(2026, "V", 1));
        notes.model.runAction("Fraccionar el albarán");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      editor[0] = (SplitDeliveryNoteEditor) notes.getDesktopPane().getSelectedFrame();
      editor[0].lines.grid.setRowSelectionInterval(row, row);
      editor[0].lines.showList();
    });
    return editor[0];
  }

  /** Aceptar in the split editor, then in the target note's dialog: a new note dated 14-12-2026, or the note of the number given. */
  static void split(SplitDeliveryNoteEditor editor, Integer number) throws Exception {
    EventQueue.invokeLater(StartTest.find(editor, javax.swing.AbstractButton.class).stream()
        .filter(b -> "Aceptar".equals(b.getText())).findFirst().get()::doClick);
    SplitNoteDialog target = StartTest.waitFor(() -> StartTest.visible(SplitNoteDialog.class, d -> true));
    EventQueue.invokeAndWait(() -> {
      target.newNoteCheckBox.setSelected(number == null);
      if (number == null)
        target.dateField.setValue(new lib.util.XDate(20261214));
      else
        target.numberField.setValue(number);
    });
    EventQueue.invokeLater(StartTest.find(target, javax.swing.AbstractButton.class).stream()
        .filter(b -> "Aceptar".equals(b.getText())).findFirst().get()::doClick);
    StartTest.waitFor(() -> target.isShowing() ? null : target);
    EventQueue.invokeAndWait(() -> { });
  }
}
