package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/**
 * Companies and years (a year opened on 1 July, a deleted company's documents), the import of a
 * database that doesn't exist, the SII at the start after a batch that went back to pending, and
 * the web shop's empty cart, on a database as Main new makes it.
 */
class CompanyYearTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
    WebTableRegistry.registerClasses();
  }

  private static Connection open(String database) throws Exception {
    return ConnectionBase.openConnection("localhost/" + database, "DBA");
  }

  /** Crear empresa (GEST_CREAR_EMPRESA) as the window calls it; gives the message. */
  private static String createCompany(String name, int opening, int last, boolean demo) throws Exception {
    try (Connection base = open("gest");
        PreparedStatement call = base.prepareStatement("CALL GEST_CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
      Object[] args = { name, "B12345674", "ES", "Calle Mayor 1", null, "01001", "Vitoria", "Araba", null, 7,
          new XDate(opening), new XDate(last), demo };
      for (int i = 0; i < args.length; i++)
        call.setObject(i + 1, args[i]);
      ResultSet rs = call.executeQuery();
      rs.next();
      return rs.getString(1);
    }
  }

  /**
   * A batch that the service refuses whole (no NIF: no CSV) puts its invoice back to pending; the
   * next start sends it again in a batch of its own, beside the first batch's row.
   */
  @Test
  void theStartSendsAgainTheInvoicesOfABatchThatWentBackToPending() throws Exception {
    com.sun.net.httpserver.HttpServer service = SiiService.start(0);
    System.setProperty("fact.sii", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
    try (ServerSocket smtp = new ServerSocket(0); Connection c = open("gest_2026_1"); Statement st = c.createStatement()) {
      new Thread(() -> FamilyCartAndMailLogTest.listen(smtp)).start();
      TaxAndAdminTest.setUpSii(c, smtp.getLocalPort());
      // Two starts as MainFrame2.initDataModule makes them: the first without the company's NIF.
      for (String nif : new String[] { null, "B12345674" }) {
        SiiSubmitter sii = new SiiSubmitter();
        sii.setConnection(c);
        sii.connect("Empresa", nif);
      }
      assertEquals(List.of("1|CSV no recibido", "2|Correcto"),
          AdminRulesTest.rows(st, "SELECT CODIGO,ESTADO FROM SIIENVIOS WHERE NOMBRE='Facturas emitidas' ORDER BY CODIGO"));
      assertEquals(List.of("1|Incorrecto", "2|Correcto"), AdminRulesTest.rows(st, "SELECT ENVIO,ESTADO FROM SIIIVAREP ORDER BY ENVIO"));
      assertEquals(List.of("1|TRUE"), AdminRulesTest.rows(st, "SELECT NUMERO,SIIENVIO FROM IVAREP"));
    } finally {
      service.stop(0);
      System.clearProperty("fact.sii");
    }
  }

  /**
   * A company opened on 1 July ends its months from July to June; with the demonstration box
   * ticked it gets the demonstration rows.
   */
  @Test
  void aYearOpenedOnFirstJulyEndsItsMonthsFromJulyToJune() throws Exception {
    assertEquals("Se ha creado la empresa 2 con el ejercicio 2026.", createCompany("Julio SL", 20260701, 20270630, true));
    try (Connection c = open("gest_2026_2"); Statement st = c.createStatement()) {
      assertEquals(List.of("2026-07-01|2027-06-30"), AdminRulesTest.rows(st, "SELECT FECHA0,FECHA13 FROM PARCONT"));
      assertEquals(List.of("2026-07-31|2026-08-31", "2026-09-30|2026-10-31", "2026-11-30|2026-12-31",
          "2027-01-31|2027-02-28", "2027-03-31|2027-04-30", "2027-05-31|2027-06-30"),
          AdminRulesTest.rows(st, "SELECT FECHA1,FECHA2 FROM PARCONT UNION ALL SELECT FECHA3,FECHA4 FROM PARCONT "
              + "UNION ALL SELECT FECHA5,FECHA6 FROM PARCONT UNION ALL SELECT FECHA7,FECHA8 FROM PARCONT "
              + "UNION ALL SELECT FECHA9,FECHA10 FROM PARCONT UNION ALL SELECT FECHA11,FECHA12 FROM PARCONT"));
      assertEquals(List.of("1|1", "PLATO|2", "TAZA|2", "VASO|2"), AdminRulesTest.rows(st, "SELECT CODIGO,FAMILIA FROM ARTICULOS ORDER BY CODIGO"));
      assertEquals(List.of("C|1", "C|2", "P|1"), AdminRulesTest.rows(st, "SELECT TIPO,CODIGO FROM CONTACTOS ORDER BY TIPO,CODIGO"));
    }
  }

  /** Importar base de datos of a name that doesn't exist is refused and makes no database. */
  @Test
  void theImportOfAMissingDatabaseIsRefused() throws Exception {
    try (Connection base = open("gest"); PreparedStatement call = base.prepareStatement("CALL IMPORTAR_BD (?,?,?)")) {
      call.setString(1, dir.resolve("secuencia.txt").toString());
      call.setInt(2, 1);
      call.setString(3, "noexiste");
      SQLException e = assertThrows(SQLException.class, () -> call.executeQuery().close());
      assertTrue(e.getMessage().contains("No existe la base de datos: noexiste"), e.getMessage());
    }
    assertFalse(Files.exists(dir.resolve("bd4/noexiste.mv.db")));
  }

  /** A deleted company's documents go with its years' databases. */
  @Test
  void aDeletedCompanyTakesItsDocuments() throws Exception {
    String made = createCompany("Borrada SL", 20260101, 20261231, false);
    String company = made.split(" ")[5];
    try (Connection c = open("gest_2026_" + company)) {
      FileStore files = new FileStore();
      files.setConnection(c);
      files.store("envio1.eml", 1, new java.io.ByteArrayInputStream(new byte[] { 'x' }));
    }
    Path folder = dir.resolve("bd4/files/gest_2026_" + company);
    assertTrue(Files.exists(folder.resolve("1/envio1.eml")));
    try (Connection base = open("gest"); PreparedStatement call = base.prepareStatement("CALL GEST_BORRAR_EMPRESA (?)")) {
      call.setInt(1, Integer.parseInt(company));
      call.execute();
    }
    assertFalse(Files.exists(folder));
  }

  /** The cart of a new visitor, read before any ADD, is empty. */
  @Test
  void theCartOfANewVisitorIsEmpty() throws Exception {
    try (Connection c = open("gest_2026_1"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO PARWEB (CODIGO,LASTMOD,TITULO,LOGOTIPO,LOGOALTO,LOGOFONDO,LOGOCOLOR,MAILFROM,MAILSMTP,MAILTRUST,"
        + "TIPOCLI,PEDSERIE,SIGNUP,VERPVP,STOCK,ALMACEN,TPVORDER,IVANOMBRE,NOMBRE,CARRITO,WEBIVAINCL,WEBCOMPRA,ABIERTA) "
        + "VALUES (1,0,'Tienda',1,40,0,0,'t@example.com','127.0.0.1',FALSE,1,'P',FALSE,TRUE,FALSE,1,0,'IVA','Tienda',TRUE,FALSE,'P',TRUE)");
      PreparedStatement cart = c.prepareStatement("CALL WEB_CARRITO (?)");
      cart.setObject(1, null);
      assertFalse(cart.executeQuery().next());
    }
  }
}
