package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** Collections: the letters of the pending receipts, and the menus that the permissions grant. */
class CollectionsTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
  }

  /** The main window's context, reduced to the connection and the company's parameters. */
  static AppContext context(Connection c, Session session) {
    return (AppContext) Proxy.newProxyInstance(CollectionsTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
        (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? c : m.getReturnType() == Session.class ? session : null);
  }

  /**
   * Contabilidad > Emisión de cartas de cobro of the pending receipts: a letter for each client in
   * the words of the format, with its receipts and their total; a paid receipt and one that comes
   * from an unpaid receipt are left out.
   */
  @Test
  void theLettersOfThePendingReceiptsTotalEachClient() throws Exception {
    // The options window is a dialog, which needs a display (xvfb-run on a server).
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (2,'C',1),(3,'C',1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION,CODPAIS) VALUES "
          + "('C',2,'Ana Pérez','Mayor 3','28001','Madrid','ES'),('C',3,'Bar Luis','Sol 1','41001','Sevilla','ES')");
      st.executeUpdate("INSERT INTO COBROS (CLIENTE,FECHAVEN,CODIGO,IMPORTE,DOCUMENTO,FECHADOC,SITUACION,IMPAGADO) VALUES "
          + "(2,'2026-03-10',1,121.00,'V-1','2026-02-10','0',NULL),(2,'2026-04-10',2,60.50,'V-1','2026-02-10','0',NULL),"
          + "(3,'2026-03-15',3,242.50,'V-2','2026-02-15','0',NULL),(3,'2026-01-15',4,99.00,'V-0','2026-01-02','2',NULL),"
          + "(3,'2026-05-15',5,30.00,'V-3','2026-02-20','0',3)");
      st.executeUpdate("INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE,LOCALIDAD,TOTAL,TEXTO,LENGUAJE,FFECHA,FFECHAEF,COMADECIMAL) VALUES "
          + "(1,'Recordatorio','Madrid','Total pendiente','Le recordamos sus vencimientos.','es','d ''de'' MMMM ''de'' yyyy','dd-MM-yyyy',TRUE)");
      Session session = new ManagementParams(c).getEnvironment();
      CollectionLetterModule letters = new CollectionLetterModule(context(c, session), session);
      FieldMap options = new FieldMap();
      options.put("FECHA", (Object) new XDate(20260331));
      options.put("FORMATO", (Object) 1);
      options.put("PENDIENTE", (Object) Boolean.TRUE);
      options.put("GESTIPO", (Object) "#");

      File file = dir.resolve("cartas.pdf").toFile();
      assertEquals(2, letters.writePdf(file, options));
      List<String> pages = new ArrayList<>();
      PdfReader reader = new PdfReader(file.getPath());
      for (int i = 1; i <= 2; i++)
        pages.add(new PdfTextExtractor(reader).getTextFromPage(i));
      reader.close();
      assertTrue(pages.get(0).contains("Ana Pérez") && pages.get(0).contains("Madrid, 31 de marzo de 2026"), pages.get(0));
      assertTrue(pages.get(0).contains("Le recordamos sus vencimientos."), pages.get(0));
      assertTrue(pages.get(0).contains("10-04-2026") && pages.get(0).contains("Total pendiente") && pages.get(0).contains("181,50"), pages.get(0));
      assertTrue(pages.get(1).contains("Bar Luis") && pages.get(1).contains("242,50"), pages.get(1));
      assertFalse(pages.get(1).contains("99,00") || pages.get(1).contains("30,00"), pages.get(1));
    }
  }

  /**
   * A new database lists each entry of the menu tree in MENUS once (the price option of step
   * 7.3.7 among them), so that Utilidades > Permisos de menús can grant or take it away.
   */
  @Test
  void aNewDatabaseListsTheMenuEntriesThatThePermissionsGrant() throws Exception {
    try (Connection c = ConnectionBase.openConnection("localhost/gest", "DBA"); Statement st = c.createStatement()) {
      List<String> codes = new ArrayList<>();
      ResultSet rs = st.executeQuery("SELECT CODIGO FROM MENUS");
      while (rs.next())
        codes.add(rs.getString(1).trim());
      assertTrue(codes.containsAll(List.of("FRM_CLIENTES", "INF_FichasClientes", "PRO_ComFacturasRecibir", "OPC_VALORAR_INF_VENTAS")), codes.toString());
      assertEquals(new MenuTree().getCodes().size(), codes.size());
      assertEquals(1, codes.stream().filter("OPC_FRM_ARTICULOS_VER_PRECIOS"::equals).count());
    }
  }

  /** A bank saved in Personal > Bancos > Mantenimiento gets the BANCOS row that the lookups of the banks read. */
  @Test
  void aBankSavedInItsWindowIsFoundByTheBanksLookups() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      Session session = new ManagementParams(c).getEnvironment();
      TrackingForm banks = new TrackingForm(context(c, session), session);
      FieldMap fields = banks.container.getFieldMap();
      fields.put("CODIGO", (Object) 7);
      fields.put("NOMBREF", (Object) "BANCO SIETE");
      banks.container.update();
      ResultSet rs = st.executeQuery("SELECT NOMBRE,TIPO FROM BANCOS WHERE CODIGO=7");
      assertTrue(rs.next());
      assertEquals("BANCO SIETE B", rs.getString(1).trim() + " " + rs.getString(2).trim());
    }
  }

  /**
   * Contabilidad > Emisión de órdenes de pagos, Menú > Emitir una orden para los pagos
   * seleccionados: the order form's Total emisión is the total of the payments selected.
   */
  @Test
  void theOrderOfTheSelectedPaymentsShowsTheirTotal() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA) VALUES (5,'P',1)");
      st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE) VALUES "
          + "(1,'P',5,'2026-03-10','F-1','0',300.00),(2,'P',5,'2026-03-20','F-2','0',150.25),(3,'P',5,'2026-03-30','F-3','0',80.00)");
      Session session = new ManagementParams(c).getEnvironment();
      PaymentOrdersWindow window = new PaymentOrdersWindow(context(c, session), session);
      javax.swing.JTable rows = window.orderPanel.grid.grid;
      assertEquals(3, rows.getRowCount());
      rows.setRowSelectionInterval(0, 1);
      Object[] total = new Object[1];
      DialogHookJoinsTest.later(() -> window.orderPanel.loadData());
      DialogHookJoinsTest.when(window.getTitle(), d -> {
        total[0] = DialogHookJoinsTest.first(d, DecimalField.class).getAmount();
        d.dispose();
      });
      assertEquals(new java.math.BigDecimal("450.25"), total[0]);
    }
  }
}
