/*
 * Exercises stored procedures, the SII submitter and the saved-query window against one database
 * shared by the whole class. createDatabase builds company 1's 2026 database under a temporary
 * folder and registers the web tables, and the tests read and write it through open(). Because the
 * tests share its rows, each one writes under its own keys (series T, series V, query 1) and then
 * reads back what the code under test stored. Two tests start local HTTP services on a free port
 * and point the parameter tables at them. The SII test also answers SMTP on its own thread to
 * capture the mail it sends.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XorStringCodec;

/** Parts of the program that nothing reached before, run as their callers run them. */
class JoinedPartsTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Set before the database is created, so its files land under the temporary folder; JoinsTest
    // checks files such as bd4/gest_2027_2.mv.db in such a folder.
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    // The year's database is named from the base name, the year and the company code, which is why
    // open() asks for gest_2026_1.
    DatabaseCreator.create("localhost/gest", 2026);
    WebTableRegistry.registerClasses();
  }

  private static Connection open() throws Exception {
    return ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
  }

  /** A cart line added twice holds the sum; SET answers the change in units. */
  @Test
  void webCartAddsToItsLineAndSetAnswersTheChange() throws Exception {
    try (Connection c = open(); Statement st = c.createStatement()) {
      // Shop parameter row with code 1, written before any WEB_CARRITO call; only the listed
      // columns are given values.
      st.executeUpdate("INSERT INTO PARWEB (CODIGO,LASTMOD,TITULO,LOGOTIPO,LOGOALTO,LOGOFONDO,LOGOCOLOR,MAILFROM,MAILSMTP,MAILTRUST,"
        + "TIPOCLI,PEDSERIE,SIGNUP,VERPVP,STOCK,ALMACEN,TPVORDER,IVANOMBRE,NOMBRE,CARRITO,WEBIVAINCL,WEBCOMPRA,ABIERTA) "
        + "VALUES (1,0,'Tienda',1,40,0,0,'t@example.com','127.0.0.1',FALSE,1,'P',FALSE,TRUE,FALSE,1,0,'IVA','Tienda',TRUE,FALSE,'P',TRUE)");
      // TAZA is priced 5 in PVENTA1, the PRECIO expected on its cart line below.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,TIPOIVA,ESCALAV,REQUIV) VALUES ('TAZA','Taza',5,1,2,FALSE)");
      PreparedStatement add = c.prepareStatement("CALL WEB_CARRITO (?,?,?)");
      // Two ADD calls of 2 and 3 units; the check below expects UNIDADES 5 (2+3) on the line read
      // first.
      for (int units : new int[] { 2, 3 }) {
        add.setString(1, "ADD"); add.setString(2, "TAZA"); add.setInt(3, units);
        add.execute();
      }
      // The one-argument call with a null argument answers the cart's lines as a result set.
      PreparedStatement cart = c.prepareStatement("CALL WEB_CARRITO (?)");
      cart.setObject(1, null);
      ResultSet rs = cart.executeQuery();
      assertTrue(rs.next());
      assertEquals("TAZA|5|5", rs.getString("ARTICULO").trim() + "|" + rs.getBigDecimal("UNIDADES").intValue()
        + "|" + rs.getBigDecimal("PRECIO").intValue());
      // SET to 1 on a line holding 5 answers UNIDADES -4 (1-5), the change rather than the new
      // total.
      add.setString(1, "SET"); add.setString(2, "TAZA"); add.setInt(3, 1);
      rs = add.executeQuery();
      assertTrue(rs.next());
      assertEquals(-4, rs.getBigDecimal("UNIDADES").intValue());
    }
  }

  /**
   * TBAI_ENVIAR sends the series' pending invoices: the TicketBAI stand-in receives the one whose
   * VAT is its rate of the base and refuses the other with the reason; both answers are kept and
   * only the refused invoice stays pending. An invoice annulled then has its cancellation sent and
   * kept apart.
   */
  @Test
  void ticketBaiKeepsEachAnswerAndTheRefusedInvoiceStaysPending() throws Exception {
    // Done before CALL TBAI_ENVIAR, which this test is the first to use.
    ProcedureRegistry.registerProcedures();
    // Port 0 takes a free port, read back from getAddress() to build the endpoint.
    com.sun.net.httpserver.HttpServer service = TbaiService.start(0);
    try (Connection c = open(); Statement st = c.createStatement()) {
      EngineTransactionsTest.certificate(c);
      // The company tax id; the accepted invoice's TBAI code is expected to start with TBAI-
      // followed by it.
      st.executeUpdate("UPDATE PARCONT SET DNICIF='B12345674'");
      String address = "'http://127.0.0.1:" + service.getAddress().getPort() + "/'";
      // Both addresses point at the local service, wrapped in quotes as SQL string literals.
      st.executeUpdate("UPDATE PARVENTAS SET TBAIALTA=" + address + ",TBAIBAJA=" + address);
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE,MONEDA,IVA,REQUIV,BLOQUEADO,TIPO) VALUES (8,'Luis',1,TRUE,FALSE,FALSE,'C')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS,CPOSTAL,DOMICILIO) "
        + "VALUES ('C',8,'Luis','12345678Z',1,'ES','48001','Gran Vía 1')");
      // Two invoices in series T, both with base 100 at 16%: number 1 has VAT 16 (100 × 16%),
      // number 2 has 61, which the service refuses with the message asserted below.
      for (int n = 1; n <= 2; n++) {
        st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ENVIAR,BRUTO4) VALUES (2026,'T'," + n + ",8,CURRENT_DATE,TRUE,0)");
        st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,HORAREG,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,"
          + "RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,"
          + "SIIENVIO) VALUES (2026,'T'," + n + ",CURRENT_DATE,CURRENT_TIME,'C',8,1,0,0,16,100," + (n == 1 ? 16 : 61)
          + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE)");
      }
      PreparedStatement send = c.prepareStatement("CALL TBAI_ENVIAR (?,?)");
      send.setString(1, "T");
      send.setObject(2, null);
      // The procedure's rows are read through and ignored; only what it stores is checked.
      for (ResultSet rs = send.executeQuery(); rs.next(); ) { }
      // Each stored answer is joined to its invoice to read ENVIAR beside it, in order of number,
      // so invoice 1 comes first.
      ResultSet rs = st.executeQuery("SELECT NUMERO,TBAI,XMLRES,V.ENVIAR FROM TBAIFAC,VENFACTURAS V "
        + "WHERE ANYO=V.ANYO AND SERIE=V.SERIE AND NUMERO=V.NUMERO AND SERIE='T' ORDER BY NUMERO");
      assertTrue(rs.next());
      // The accepted invoice gets a TBAI code and ENVIAR turns false, while the refused one has no
      // code and keeps ENVIAR true.
      assertTrue(rs.getString(2).startsWith("TBAI-B12345674-"));
      assertTrue(new String(rs.getBytes(3), "UTF-8").contains("<Estado>00</Estado>"));
      assertEquals(false, rs.getBoolean(4));
      assertTrue(rs.next());
      assertEquals(null, rs.getString(2));
      assertTrue(new String(rs.getBytes(3), "UTF-8").contains("La cuota 61.00 no es el 16.00% de la base 100.00."));
      assertEquals(true, rs.getBoolean(4));
      // Invoice 1 annulled (as VENFACTURAS_ANULAR leaves it): its cancellation goes to TBAINUL, its record stays.
      st.executeUpdate("INSERT INTO IVANUL (ANYO,SERIE,NUMERO) VALUES (2026,'T',1)");
      // ENVIAR is set again so the second pass sends invoice 1, now listed in IVANUL.
      st.executeUpdate("UPDATE VENFACTURAS SET ENVIAR=TRUE WHERE SERIE='T' AND NUMERO=1");
      for (rs = send.executeQuery(); rs.next(); ) { }
      // Pairs the cancellation's sent XML with the first send's XML for the same number, showing
      // the TBAIFAC record is still there.
      rs = st.executeQuery("SELECT N.XMLENV,F.XMLENV FROM TBAINUL N,TBAIFAC F WHERE N.NUMERO=F.NUMERO AND N.SERIE='T' AND F.SERIE='T'");
      assertTrue(rs.next());
      assertTrue(new String(rs.getBytes(1), "UTF-8").contains("AnulaTicketBai"));
      assertTrue(new String(rs.getBytes(2), "UTF-8").contains("T:TicketBai "));
      // Leaves PARKEYSTORE empty; the SII test inserts its own keystore under CODIGO 1.
      st.executeUpdate("DELETE FROM PARKEYSTORE");
    }
    // Stopped with no delay once the connection is closed.
    service.stop(0);
  }

  /**
   * The SII stand-in accepts the invoice whose VAT is its rate of the base and refuses the other;
   * the submitter keeps both answers in the books and mails the refusal.
   */
  @Test
  void siiAnswersAreKeptInTheBooks() throws Exception {
    com.sun.net.httpserver.HttpServer service = SiiService.start(0);
    // The SII address reaches the submitter through the fact.sii system property.
    System.setProperty("fact.sii", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
    List<String> mail = new ArrayList<>();
    // Port 0 gives a free port, passed to the mailer through MAILPORT below.
    ServerSocket smtp = new ServerSocket(0);
    Thread listener = new Thread(() -> {
      try (Socket s = smtp.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        Writer out = new OutputStreamWriter(s.getOutputStream());
        out.write("220 x\r\n"); out.flush();
        int auth = 0;
        // The loop ends on QUIT or when the client closes; QUIT itself is neither stored nor
        // answered.
        for (String l; (l = in.readLine()) != null && !l.equals("QUIT"); ) {
          mail.add(l);
          // After DATA, message lines get no reply; only DATA itself and the closing "." are
          // answered.
          if (mail.contains("DATA") && !l.equals(".") && !l.equals("DATA"))
            continue;
          out.write((l.equals("AUTH LOGIN") || auth == 2 ? "334" : auth == 1 ? "235" : l.equals("DATA") ? "354" : "250") + " ok\r\n");
          out.flush();
          // Counts down the two lines that follow AUTH LOGIN, never going below 0.
          auth = l.equals("AUTH LOGIN") ? 2 : Math.max(0, auth - 1);
        }
      } catch (Exception e) { }
    });
    listener.start();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // Loading from null makes an empty keystore, which is then written out with the password
    // clave.
    keys.load(null, null);
    ByteArrayOutputStream store = new ByteArrayOutputStream();
    keys.store(store, "clave".toCharArray());
    try (Connection c = open(); Statement st = c.createStatement()) {
      st.executeUpdate("UPDATE PARIVA SET SIIAUTO=TRUE,SIIPROD=TRUE,SIIDIAS=0,MAILTO='conta@example.com',MAILFROM='sii@example.com',"
        + "MAILSMTP='127.0.0.1',MAILPORT=" + smtp.getLocalPort() + ",MAILUSER='u',MAILPASS=X'01',MAILTRUST=FALSE");
      PreparedStatement ps = c.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (1,?,?)");
      ps.setBytes(1, store.toByteArray());
      // The password is stored as XorStringCodec's encoding of the string used to save the
      // keystore.
      ps.setBytes(2, XorStringCodec.encode("clave"));
      ps.executeUpdate();
      // Series V, the series of the two IVAREP rows below, is marked for SII sending.
      st.executeUpdate("UPDATE IVASREP SET SIIOK=TRUE WHERE CODIGO='V'");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES ('C',7,'Ana','12345678Z',1,'ES')");
      // Two invoices with base 100 at 21%: number 1 has VAT 21, number 2 has 25. Each row gets a
      // different date built from n.
      for (int n = 1; n <= 2; n++)
        st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,"
          + "RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,"
          + "SIIENVIO) VALUES (2026,'V'," + n + ",DATE '2026-01-1" + n + "','C',7,1,0,0,21,100," + (n == 1 ? 21 : 25)
          + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE)");
      SiiSubmitter sii = new SiiSubmitter();
      sii.setConnection(c);
      // The checks below read only what connect stored in the books and what the SMTP thread
      // recorded.
      assertTrue(sii.connect("Empresa", "B12345674"));
      ResultSet rs = st.executeQuery("SELECT NUMERO,ESTADO,OBSERV FROM SIIIVAREP ORDER BY NUMERO");
      List<String> books = new ArrayList<>();
      while (rs.next())
        books.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
      // Only the refused record carries OBSERV, the reason 25 is not 21% of 100.
      assertEquals(List.of("1|Correcto|null", "2|Incorrecto|La cuota 25.00 no es el 21.00% de la base 100.00."), books);
      rs = st.executeQuery("SELECT ESTADO FROM SIIENVIOS WHERE NOMBRE='Facturas emitidas'");
      assertTrue(rs.next());
      // One accepted record and one refused give the submission the state "Parcialmente correcto".
      assertEquals("Parcialmente correcto", rs.getString(1));
    }
    // Waits up to 5 seconds for the SMTP thread to end, so the mail lines are complete before they
    // are read here.
    listener.join(5000);
    service.stop(0);
    assertTrue(mail.contains("RCPT TO:<conta@example.com>"));
  }

  /**
   * Utilidades > Consultas SQL: the header's fields keep their width beside the record bar, and
   * each parameter is kept under the query it belongs to, by its number.
   */
  @Test
  void aSavedQueryKeepsItsParametersAndItsFieldsTheirWidth() throws Exception {
    // Skipped where there is no display, since the test drives real windows.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    Fact.main(new String[] { "localhost/gest", "DBA", "" });
    MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
    try {
      // A one-element array, so the lambda run on the event thread can hand the window back.
      QueryWindow[] w = new QueryWindow[1];
      EventQueue.invokeAndWait(() -> w[0] = (QueryWindow) frame.openModule("QUERYDEF"));
      EventQueue.invokeAndWait(() -> {
        // The name field is shown at its preferred width, the width asserted in the test's
        // description.
        assertEquals(w[0].mainPage.name.getPreferredSize().width, w[0].mainPage.name.getWidth());
        try {
          w[0].mainPage.newRecord();
          FieldMap query = w[0].mainPage.getFieldMap();
          query.getEntry("CODIGO").setObject(1);
          query.getEntry("NOMBRE").setObject("CLIENTES");
          query.getEntry("FICHERO").setObject("clientes.csv");
          query.getEntry("SENTENCIA").setObject("SELECT NOMBRE FROM CLIENTES WHERE PROVINCIA=?");
          w[0].mainPage.save();
          // The window's third form, which holds the query's parameters.
          BaseForm params = w[0].getForms().get(2);
          // Two parameters with INDICE 1 and 2, each saved as a new line of the parameters form.
          for (String name : new String[] { "PROVINCIA", "POBLACION" }) {
            BaseWindow.newLine(params);
            params.getFieldMap().getEntry("INDICE").setObject(name.equals("PROVINCIA") ? 1 : 2);
            params.getFieldMap().getEntry("NOMBRE").setObject(name);
            params.getFieldMap().getEntry("LENGTH").setObject(20);
            params.save();
          }
          // A change to the second parameter is kept on it alone.
          params.getFieldMap().getEntry("LENGTH").setObject(30);
          params.save();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } finally {
      // Disposed in finally, so a failed check still closes the main frame.
      EventQueue.invokeAndWait(frame::dispose);
    }
    try (Connection c = open(); Statement st = c.createStatement()) {
      // Read by INDICE: both rows carry query 1's code, and the second row's LENGTH is 30 while
      // the first keeps 20.
      ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE,LENGTH FROM QUERYPAR ORDER BY INDICE");
      List<String> rows = new ArrayList<>();
      while (rs.next())
        rows.add(rs.getInt(1) + "|" + rs.getString(2).trim() + "|" + rs.getInt(3));
      assertEquals(List.of("1|PROVINCIA|20", "1|POBLACION|30"), rows);
    }
  }
}
