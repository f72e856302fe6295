/*
 * Drives whole program flows through the Swing main window. Each test creates a database in its
 * own folder under the class's temporary directory, starts Fact.main on it and works the windows
 * from the event thread. It then checks the database or the files left on disk. startOn does this
 * setup for three of the tests: it points bd4.data at a new folder, creates the 2026 database,
 * runs the given inserts and waits until the main frame shows. Every test is skipped without a
 * display and disposes its frame in a finally block.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.ObjectHolder;
import lib.util.XDate;

/** First-commit classes joined where their work is asked for. */
class JoinsTest {

  /**
   * Shared by the class; each test creates its database in its own subfolder, so the tests' rows
   * never mix.
   */
  @TempDir
  static Path dir;

  /** Utilidades > Empresas: deleting a company drops its years' databases and their BDDATOS rows. */
  @Test
  void aCompanyDeletedTakesItsYearsAndTheirDatabases() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
    ProcedureRegistry.registerProcedures();
    // Opens the base database, which holds EMPRESAS and BDDATOS, rather than a year's database.
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA");
         PreparedStatement year = c.prepareStatement("CALL GEST_CREAR_EJERCICIO (?,?,?,?)")) {
      c.createStatement().executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (2,'SEGUNDA SL')");
      for (int y : new int[] { 2026, 2027 }) {
        year.setInt(1, 2); year.setInt(2, 4);
        // Dates are packed as y*10000 plus month and day, giving the first and the last day of
        // year y.
        year.setObject(3, new XDate(y * 10000 + 101)); year.setObject(4, new XDate(y * 10000 + 1231));
        year.execute();
      }
      // Committed when auto-commit is off, so the application started next sees the new company
      // and its years.
      if (!c.getAutoCommit()) c.commit();
    }
    // The file exists before the delete, so its absence later is the delete's doing.
    assertTrue(Files.exists(dir.resolve("bd4/gest_2027_2.mv.db")));
    Fact.main(new String[] { "localhost/gest", "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    try {
      EventQueue.invokeAndWait(() -> {
        CompanyModule w = (CompanyModule) frame.openModule("EMPRESAS");
        try {
          // find must locate company 2 before delete acts on it.
          assertTrue(w.companyEditor.find(2));
          w.companyEditor.delete();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA");
         ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM BDDATOS WHERE EMPRESA=2")) {
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
    assertFalse(Files.exists(dir.resolve("bd4/gest_2026_2.mv.db")));
    assertFalse(Files.exists(dir.resolve("bd4/gest_2027_2.mv.db")));
    // Company 1's database is left in place; only company 2's years are dropped.
    assertTrue(Files.exists(dir.resolve("bd4/gest_2026_1.mv.db")));
  }

  /** Fact started on a new database of its own (folder name) with the rows given. */
  static MainFrame2 startOn(String folder, String... rows) throws Exception {
    System.setProperty("bd4.data", dir.resolve(folder).toString());
    DatabaseCreator.create("localhost/gest", 2026);
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement s = c.createStatement()) {
      for (String sql : rows)
        s.executeUpdate(sql);
      // Committed when auto-commit is off, so Fact, started next on the same files, sees the rows.
      if (!c.getAutoCommit()) c.commit();
    }
    Fact.main(new String[] { "localhost/gest", "DBA", "" });
    // Waits until the frame is showing, not merely created, before the caller opens modules.
    return StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.isShowing()));
  }

  /**
   * Contabilidad > Formatos de IVA repercutido, Remesas and Cartas de cobro: F4 on the key field opens the window's
   * list (the first commit's VatOutputFormatsWindow.createMenuEntry, DirectDebitWindow.createTable,
   * CollectionLetterWindow.createMenuEntry) and the row chosen is shown.
   */
  @Test
  void theAccountingWindowsKeysOpenTheirLists() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    // Each window's list gets a row with code 2 in the second position chosen below.
    MainFrame2 frame = startOn("keys",
        "INSERT INTO FORIVAREP (CODIGO,NOMBRE) VALUES (2,'Formato dos')",
        "INSERT INTO DOMPAGOS (CODIGO,FECHA,BANCO,TOTAL) VALUES (1,DATE '2026-03-01',1,100),(2,DATE '2026-03-15',1,250.50)",
        "INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE) VALUES (1,'CARTA UNO'),(2,'CARTA DOS')");
    try {
      String[][] windows = { { "FORIVAREP", "Formatos de IVA repercutido" }, { "REMESAS", "Domiciliaciones de pagos" },
          { "CARTASCOBRO", "Formatos de cartas de cobros" } };
      for (String[] w : windows) {
        BaseForm[] form = { null };
        RecordFormFaultsTest.onEdt(() -> {
          form[0] = frame.openModule(w[0]).getForms().get(0);
          // Loads a record, so the key field holds a value before its list is opened.
          form[0].first();
        });
        // Row index 1 of the list, the entry with code 2.
        SearchListTest.choose((JComponent) form[0].getFieldMap().getField("CODIGO"), w[1], 1);
        // The module code is on both sides, so a failure message names the window that failed.
        RecordFormFaultsTest.onEdt(() -> assertEquals(w[0] + " 2", w[0] + " " + form[0].getFieldMap().get("CODIGO")));
      }
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Contabilidad > Configuración de remesas: F4 on Cuenta de gastos de correo (AccountSelector.setup) opens the
   * account chooser; the account chosen shows its name and is saved in PARCYP.
   */
  @Test
  void theRemittanceMailAccountIsChosenFromTheChooser() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    MainFrame2 frame = startOn("remesas", "INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES ('6290000001','Gastos de correo')");
    try {
      BaseForm[] form = { null };
      RecordFormFaultsTest.onEdt(() -> form[0] = frame.openModule("PARCYP").getForms().get(0));
      ObjectHolder account = form[0].getFieldMap().getField("RCUENTACOR");
      // Sent with invokeLater, so this thread stays free to answer the chooser through the hook
      // below while the event thread shows it.
      EventQueue.invokeLater(() -> ((JComponent) account).getActionMap().get("list").actionPerformed(null));
      DialogHookJoinsTest.when("Cuenta de gastos de correo", d -> {
        // Index 1 selects the second account in the chooser, the one inserted for this test.
        DialogHookJoinsTest.first(d, JList.class).setSelectedIndex(1);
        DialogHookJoinsTest.first(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
      });
      // Saved on the event thread before the frame is disposed, so PARCYP holds the account read
      // below.
      RecordFormFaultsTest.onEdt(form[0]::save);
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
         ResultSet rs = c.createStatement().executeQuery("SELECT RCUENTACOR FROM PARCYP")) {
      rs.next();
      assertEquals("6290000001", rs.getString(1));
    }
  }

  /**
   * Contabilidad > Emisión de cartas de cobro: F4 on Formato de la carta (FilterDialog.addCodeSearch, a FieldMap
   * lookup) opens the formats' list; the row chosen fills the format's code and name.
   */
  @Test
  void theLetterFormatIsChosenFromItsList() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    MainFrame2 frame = startOn("cartas", "INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE) VALUES (1,'CARTA UNO'),(2,'CARTA DOS')");
    try {
      FilterDialog[] options = { null };
      EventQueue.invokeAndWait(() -> options[0] = frame.runReport("CartasCobro").getFilterDialog());
      JComponent format = (JComponent) options[0].getFieldMap().getField("FORMATO");
      // Row index 1 of the formats' list is CARTA DOS, with code 2.
      SearchListTest.choose(format, "Formatos de cartas de cobros", 1);
      // The format's name is read from the second component of the code field's parent, the field
      // beside the code.
      RecordFormFaultsTest.onEdt(() -> assertEquals("2 CARTA DOS", options[0].getFieldMap().get("FORMATO") + " "
          + ((ObjectHolder) format.getParent().getComponent(1)).getObject()));
    } finally {
      EventQueue.invokeAndWait(frame::dispose);
    }
  }
}
