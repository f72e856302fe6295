/*
 * Tests of the administration side against one database built for the whole class in a temporary
 * directory: the company database "localhost/gest" and the year database "localhost/gest_2026_1".
 * Each test opens its own DBA connection, seeds rows with plain SQL, then calls a stored procedure
 * or drives a Swing window and compares what is read back. The helpers call and rows build a CALL
 * statement and flatten result rows into strings for assertEquals. Because every test shares the
 * same tables, each one picks its own codes or code ranges so that rows seeded by another test,
 * whichever runs first, do not show up in its results.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lib.util.XMap;

/** The record reports of suppliers, creditors and prospects, the invoices' archive, the menu permissions and the users' accesses. */
class AdminRulesTest {

  /**
   * Static, so the one directory and the database inside it outlive each test and are shared by
   * all of them.
   */
  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Set before the database is created, so the data folder sits under the temporary directory.
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    // Creates the company database with year 2026; the tests open it as "localhost/gest" and its
    // year as "localhost/gest_2026_1".
    DatabaseCreator.create("localhost/gest", 2026);
  }

  /** Runs a procedure on these arguments. */
  static void call(Connection c, String procedure, Object... args) throws Exception {
    // One "?" and then ",?" for each further argument; three arguments give "CALL P (?,?,?)". With
    // no arguments, repeat(-1) throws IllegalArgumentException, so at least one argument is
    // required.
    try (PreparedStatement ps = c.prepareStatement("CALL " + procedure + " (?" + ",?".repeat(args.length - 1) + ")")) {
      // JDBC parameters are numbered from 1, hence i + 1.
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      ps.execute();
    }
  }

  /** The first two columns of each row, joined by "|". */
  static List<String> rows(Statement st, String sql) throws Exception {
    List<String> rows = new ArrayList<>();
    // A NULL in column 2 is concatenated as "null", so queries wanting one value add NULL as a
    // second column and expect "x|null".
    ResultSet rs = st.executeQuery(sql);
    while (rs.next())
      rows.add(rs.getString(1) + "|" + rs.getString(2));
    return rows;
  }

  /** The Fichas of suppliers and of creditors hand back each one's economic data. */
  @Test
  void supplierAndCreditorRecordsHandBackTheEconomicData() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,IVA,FORMAPAGO,MONEDA,DFPAGO1,RETENCION,TPORTES) VALUES (201,'P',TRUE,1,1,5,15,1)");
      st.executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPO,IVA,FORMAPAGO,DFPAGO1) VALUES (301,'A',TRUE,1,10)");
      st.executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPO,IVA,FORMAPAGO) VALUES (302,'A',FALSE,1)");
      // NOMBREF is "N" plus the code, e.g. {"P","201"} inserts ('P',201,'N201').
      for (String[] contact : new String[][] { { "P", "201" }, { "A", "301" }, { "A", "302" } })
        st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('" + contact[0] + "'," + contact[1] + ",'N" + contact[1] + "')");
      for (String name : new String[] { "PROVEEDORES", "ACREEDORES" }) {
        // Procedure name from the table: GEST_INF_FICHAS_PROVEEDORES, then
        // GEST_INF_FICHAS_ACREEDORES.
        PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_" + name + " (?)");
        XMap options = new XMap();
        options.put("ALFABETICO", false);
        // FIN 399 with no INICIO leaves out codes 401 to 404, which the classification test adds
        // to the same tables.
        options.put("FIN", 399);
        ps.setObject(1, options);
        ResultSet rs = ps.executeQuery();
        List<String> found = new ArrayList<>();
        while (rs.next())
          found.add(rs.getString("CODIGO") + " " + rs.getString("FORMAPAGO_NOM") + " " + rs.getString("DFPAGO1") + " " + rs.getBoolean("IVA"));
        // Creditor 302 was inserted without DFPAGO1, so its payment day reads back null, and its
        // IVA is false as inserted.
        assertEquals(name.equals("PROVEEDORES") ? List.of("201 Contado 5 true") : List.of("301 Contado 10 true", "302 Contado null false"), found);
      }
    }
  }

  /** The Fichas of suppliers and of creditors list only the records of the classification chosen. */
  @Test
  void supplierAndCreditorRecordsKeepToTheClassificationChosen() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      for (String name : new String[] { "PROVEEDORES", "ACREEDORES" }) {
        // For "PROVEEDORES", kind is "P" and key is "PROVEEDOR" (11 chars minus 2); for
        // "ACREEDORES", "A" and "ACREEDOR". key names the record column of the link table.
        String kind = name.substring(0, 1), key = name.substring(0, name.length() - 2);
        // The first three letters name both tables: TIPOSPRO / PROTIPOS and TIPOSACR / ACRTIPOS.
        st.executeUpdate("INSERT INTO TIPOS" + name.substring(0, 3) + " (CODIGO,NOMBRE) VALUES ('PAR','Pares'),('IMPAR','Impares')");
        for (int code = 401; code <= 404; code++) {
          st.executeUpdate("INSERT INTO " + name + " (CODIGO,TIPO) VALUES (" + code + ",'" + kind + "')");
          st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('" + kind + "'," + code + ",'N" + code + "')");
          // Even codes 402 and 404 get PAR, odd codes 401 and 403 get IMPAR.
          st.executeUpdate("INSERT INTO " + name.substring(0, 3) + "TIPOS (" + key + ",TIPO) VALUES (" + code + ",'" + (code % 2 == 0 ? "PAR" : "IMPAR") + "')");
        }
        PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_" + name + " (?)");
        XMap options = new XMap();
        options.put("ALFABETICO", false);
        // INICIO 401 with no FIN leaves out 201, 301 and 302 from the other supplier and creditor
        // test.
        options.put("INICIO", 401);
        options.put("TIPTODOS", true);
        // Only PAR is chosen, so the expected codes are 402 and 404.
        options.put("TIPTIPOS", lib.util.XArray.valueOf("PAR"));
        ps.setObject(1, options);
        ResultSet rs = ps.executeQuery();
        List<String> found = new ArrayList<>();
        while (rs.next())
          found.add(rs.getString("CODIGO"));
        assertEquals(List.of("402", "404"), found, name);
      }
    }
  }

  /** The Fichas of clients list only the clients of the classification chosen (CLITIPOS is keyed by CLIENTE). */
  @Test
  void clientRecordsKeepToTheClassificationChosen() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('MAYOR','Mayoristas')");
      for (int code = 501; code <= 502; code++) {
        st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (" + code + ",'C')");
        st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C'," + code + ",'N" + code + "')");
      }
      st.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (502,'MAYOR')");
      PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_CLIENTES (?)");
      XMap options = new XMap();
      // Every detail section is turned off, so the listing holds the clients' own rows.
      for (String detail : new String[] { "ALFABETICO", "VENTAS", "COBROS", "PEDIDOS" })
        options.put(detail, false);
      options.put("INICIO", 501);
      options.put("TIPTODOS", true);
      options.put("TIPTIPOS", lib.util.XArray.valueOf("MAYOR"));
      ps.setObject(1, options);
      ResultSet rs = ps.executeQuery();
      List<String> found = new ArrayList<>();
      while (rs.next())
        if (rs.getString("TABLA") == null || rs.getString("TABLA").isEmpty()) found.add(rs.getString("CODIGO"));
      assertEquals(List.of("502"), found);
    }
  }

  /** The Fichas of prospects list each one's follow-ups once, with no empty row after the last. */
  @Test
  void prospectRecordsListTheirFollowUpsOnce() throws Exception {
    // Registers the procedures before INF_FICHAS_OPERCLIENTES is called below; this is the only
    // test here that calls it.
    ProcedureRegistry.registerProcedures();
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',1,'ANA')");
      st.executeUpdate("INSERT INTO SEGTIPOS (CODIGO,NOMBRE) VALUES (1,'Llamada')");
      st.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,NOMBREF) VALUES (1,'UNO')");
      st.executeUpdate("INSERT INTO OPERCLISEG (CLIENTE,LINEA,OPERARIO,FECHA,SEGTIPO,OBSERV) VALUES (1,1,1,'2026-03-02',1,'a'),(1,2,1,'2026-03-10',1,'b')");
      PreparedStatement ps = c.prepareStatement("CALL INF_FICHAS_OPERCLIENTES (?)");
      XMap options = new XMap();
      options.put("OPERCLISEG", true);
      ps.setObject(1, options);
      ResultSet rs = ps.executeQuery();
      List<String> found = new ArrayList<>();
      while (rs.next())
        found.add(rs.getString("CODIGO") + " " + rs.getString("TABLA") + " " + rs.getString("OPERCLISEG_OBSERV"));
      // The prospect's own row (null TABLA), then its follow-ups with the 10 March one first, and
      // nothing after them.
      assertEquals(List.of("1 null null", "null OPERCLISEG b", "null OPERCLISEG a"), found);
    }
  }

  /** Archiving an invoice twice keeps its XML and its PDF linked, and no file unlinked. */
  @Test
  void archivingTwiceKeepsTheXmlAndThePdfLinked() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      // Sets the company tax id in PARCONT for every row.
      st.executeUpdate("UPDATE PARCONT SET DNICIF='B12345674'");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE,MONEDA,IVA,REQUIV,BLOQUEADO,TIPO) VALUES (8,'Luis',1,TRUE,FALSE,FALSE,'C')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES ('C',8,'Luis','12345678Z',1,'ES')");
      st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG,PGASFIN,GASTOSF,"
        + "BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4) VALUES (2026,'V',1,8,CURRENT_DATE,0,0,0,0,0,0,0,0,100,0,0,0)");
      // The tax line matches the invoice: base 100 at 21% gives 21.
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,"
        + "RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,"
        + "SIIENVIO,IMPRET,BASERET,PORRET) VALUES (2026,'V',1,CURRENT_DATE,CURRENT_DATE,'C',8,1,0,0,21,100,21,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE,0,0,0)");
      // Archived twice, so the second run is checked for leaving the links and the file count
      // unchanged.
      for (int run = 0; run < 2; run++)
        try (PreparedStatement ps = c.prepareStatement("CALL VENFACTURAS_ARCHIVAR (?,?,?)")) {
          ps.setObject(1, 2026);
          ps.setObject(2, "V");
          ps.setObject(3, 1);
          ps.execute();
        }
      // The first run stores the XML as file 1 and the PDF as file 2.
      assertEquals(List.of("1|Factura_2026-V-1.xml", "2|Factura_2026-V-1.pdf"),
        rows(st, "SELECT FILE,F.NAME FROM DOCIVAREP,FILES F WHERE FILE=F.CODE ORDER BY FILE"));
      // Two rows in FILES: the second run added no file. No other test here inserts into FILES.
      assertEquals(List.of("2|null"), rows(st, "SELECT COUNT(*),NULL FROM FILES"));
    }
  }

  /** A user granted one Contabilidad entry may be granted it, and finds just that in the side tree. */
  @Test
  void aRestrictedUserFindsOnlyHisEntryInTheSideTree() throws Exception {
    // MENUS is read from the company database, not the year database.
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA"); Statement st = c.createStatement()) {
      assertEquals(List.of("INF_BalanceSumas|null"), rows(st, "SELECT CODIGO,NULL FROM MENUS WHERE CODIGO='INF_BalanceSumas'"));
    }
    UserRights rights = new UserRights("PEPE", false, Set.of("INF_BalanceSumas"));
    MenuTree tree = new MenuTree();
    // A dynamic proxy answers getRights with the rights above and null for every other AppContext
    // method, so the tree sees these rights and nothing else.
    tree.attach((AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] { AppContext.class },
      (proxy, m, args) -> "getRights".equals(m.getName()) ? rights : null));
    assertEquals(List.of("INF_BalanceSumas"), tree.getCodes());
  }

  /**
   * Utilidades > Usuarios, user LUIS: Nuevo: Accesos, Empresa 2 and Año 2026 in the fields below the grid, Guardar: Accesos
   * writes his ACCESOS row and lists it beside the one given in Utilidades > Accesos a las bases de datos; Borrar: Accesos
   * on its row takes it away and off the list; Borrar on LUIS drops him and leaves the form empty.
   */
  @Test
  void anAccessGivenInUsuariosIsWrittenAndTakenAway() throws Exception {
    // Needs a display; the test is skipped when headless.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    StartTest.userAdmin("localhost/gest", "CREATE", "LUIS", "LUIS GOMEZ", "CONTA", "luis1", true, 5, 1, false, false);
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (2,'SEGUNDA SL')");
      st.executeUpdate("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (2,2026)");
      // Committed when auto-commit is off, so the connections the application opens see company 2
      // and its year.
      if (!c.getAutoCommit()) c.commit();
    }
    // Starts the application on the company database as DBA, then waits until its main frame
    // shows.
    Fact.main(new String[] { "localhost/gest", "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.isShowing()));
    String sql = "SELECT EMPRESA,ANYO FROM ACCESOS WHERE USUARIO='LUIS' ORDER BY EMPRESA";
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA"); Statement st = c.createStatement()) {
      // All steps run in order on the event thread. Runnable cannot throw checked exceptions, so
      // they are wrapped.
      EventQueue.invokeAndWait(() -> {
        try {
          // The Accesos window gives LUIS company 1, year 2026, the row he already holds when the
          // Usuarios form saves the second one.
          UserAdminWindow years = (UserAdminWindow) frame.openModule("ACCESOS");
          assertTrue(years.master.find(1, 2026));
          BaseWindow.newLine(years.users);
          years.users.getFields().getField("USUARIO").setObject("LUIS");
          years.users.save();
          UsersWindow w = (UsersWindow) frame.openModule("USUARIOS");
          assertTrue(w.presenter.find("LUIS"));
          BaseWindow.newLine(w.toolbar);
          ObjectHolder company = w.toolbar.getFields().getField("EMPRESA");
          // The EMPRESA field must be inside the Usuarios window itself.
          assertTrue(SwingUtilities.isDescendingFrom((Component) company, w));
          company.setObject(2);
          w.toolbar.getFields().getField("ANYO").setObject(2026);
          w.toolbar.save();
          // Company 1 from Accesos and company 2 from Usuarios, ordered by EMPRESA.
          assertEquals(List.of("1|2026", "2|2026"), rows(st, sql));
          ColumnSet grid = w.toolbar.formSupport.grid;
          // Two rows in the grid, with 2026 in column 2 of the second.
          assertEquals("2 2026", grid.model.getRowCount() + " " + grid.model.getValueAt(1, 2));
          // Borrar: Accesos on that row, then Borrar on LUIS himself: each record gone leaves the window.
          grid.grid.setRowSelectionInterval(1, 1);
          // No confirmation dialog, which would block the event thread during the click.
          w.toolbar.setConfirmDelete(false);
          DocumentWindowsTest.click(w.recordBar, "Borrar: Accesos");
          assertEquals(List.of("1|2026"), rows(st, sql));
          assertEquals(1, grid.model.getRowCount());
          // The record bar's Borrar also needs its confirmation turned off, this time on the
          // presenter.
          w.presenter.setConfirmDelete(false);
          DocumentWindowsTest.click(w.recordBar, "Borrar");
          assertEquals(List.of(), rows(st, "SELECT LOGIN,NAME FROM SYS.USERS WHERE LOGIN='LUIS'"));
          assertEquals(List.of(), rows(st, sql));
          // After the user is dropped, the form is left on a new record with an empty login.
          assertTrue(w.presenter.isNewRecord() && w.presenter.login.getObject() == null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } finally {
      // Disposed in finally, so a failed step does not leave the main frame open for later tests.
      EventQueue.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Utilidades > Accesos a las bases de datos, Borrar of a company's year 2027, then Utilidades > Empresas, Borrar of the
   * company: each takes the users' accesses to it, which a year or company made again under its number would open to them.
   */
  @Test
  void aDeletedYearAndCompanyTakeTheirAccesses() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA"); Statement st = c.createStatement()) {
      call(c, "GEST_CREAR_EMPRESA", "Tercera SL", "B12345674", "ES", null, null, null, null, null, null, 10, new XDate(20260101), new XDate(20261231), false);
      // The new company is taken to be the highest CODIGO; the "N|null" row is split to read N.
      int code = Integer.parseInt(rows(st, "SELECT MAX(CODIGO),NULL FROM EMPRESAS").get(0).split("\\|")[0]);
      // Adds year 2027 to the new company, beside its 2026.
      call(c, "GEST_CREAR_EJERCICIO", code, 10, new XDate(20270101), new XDate(20271231));
      // MARTA gets 2026 and 2027, RAUL only 2026.
      st.executeUpdate("INSERT INTO ACCESOS (USUARIO,EMPRESA,ANYO) VALUES ('MARTA'," + code + ",2026),('RAUL'," + code + ",2026),('MARTA'," + code + ",2027)");
      if (!c.getAutoCommit()) c.commit();
      String sql = "SELECT USUARIO,ANYO FROM ACCESOS WHERE EMPRESA=" + code + " ORDER BY ANYO,USUARIO";
      // Both windows are built on this same connection, not opened from a main frame.
      UserAdminWindow years = new UserAdminWindow(RecordSaveTest.context(c));
      CompanyModule companies = new CompanyModule(RecordSaveTest.context(c));
      RecordFormFaultsTest.onEdt(() -> {
        assertTrue(years.master.find(code, 2027));
        years.master.delete();
      });
      // Deleting year 2027 removed only MARTA's 2027 row; the 2026 accesses remain.
      assertEquals(List.of("MARTA|2026", "RAUL|2026"), rows(st, sql));
      RecordFormFaultsTest.onEdt(() -> {
        assertTrue(companies.companyEditor.find(code));
        companies.companyEditor.delete();
      });
      // Deleting the company removed its remaining accesses for both users.
      assertEquals(List.of(), rows(st, sql));
    }
  }
}
