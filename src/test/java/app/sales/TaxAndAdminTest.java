/*
 * Checks the database procedure IMPORTAR_BD and the SII submitter against databases created under
 * a temporary folder. createDatabase creates the gest company for 2026 once. Each import test then
 * creates and seeds its own 2025 source database, calls the procedure on a connection to the base
 * gest database, and reads the results from the gest_2026_1 year database. The SII test starts
 * SiiService and a minimal SMTP responder on free local ports, seeds the year's settings with
 * setUpSii, submits, and reads the state back. All tests share gest_2026_1, so rows one test adds
 * are visible to the others.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XorStringCodec;

/** The administration frame's procedures and the answers of the tax services. */
class TaxAndAdminTest {

  @TempDir
  static Path dir;

  /**
   * Creates the target company once. Each import writes into its year database, and the SII test
   * uses that same database.
   */
  @BeforeAll
  static void createDatabase() throws Exception {
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
  }

  /**
   * IMPORTAR_BD, run on the base database, finds the company's year in its BDDATOS and copies each
   * table after those its keys refer to.
   */
  @Test
  void importReadsTheYearsOfTheBaseDatabase() throws Exception {
    DatabaseCreator.create("localhost/tienda", 2025);
    // Seeds the source through its base database name, with no year suffix. FAMILIAS comes before
    // ARTICULOS and ALMACENES before ARTICALM because those rows refer to each other.
    try (Connection t = ConnectionBase.openConnection("localhost/tienda", "DBA"); Statement st = t.createStatement()) {
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F2','Menaje')");
      st.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('T1','Taza blanca','F2')");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('T1',2,5)");
    }
    try (Connection base = ConnectionBase.openConnection("localhost/gest", "DBA");
        PreparedStatement call = base.prepareStatement("CALL IMPORTAR_BD (?,?,?)")) {
      // The procedure takes three parameters: a path under the temporary folder, the integer 1 and
      // the source database's name.
      call.setString(1, dir.resolve("secuencia.txt").toString());
      call.setInt(2, 1);
      call.setString(3, "tienda");
      // The CALL is run as a query, and its result set is closed straight away.
      call.executeQuery().close();
    }
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      // AdminRulesTest.rows gives one "a|b" string per row. The article keeps its family.
      assertEquals(List.of("T1|F2"), AdminRulesTest.rows(st, "SELECT CODIGO,FAMILIA FROM ARTICULOS WHERE CODIGO='T1'"));
      // The stock of 5 in warehouse 2 reads back with two decimals.
      assertEquals(List.of("T1|5.00"), AdminRulesTest.rows(st, "SELECT ARTICULO,STOCKUNI FROM ARTICALM WHERE ALMACEN=2"));
      // PARCONT must cover the target's year, 2026, not the 2025 source's year.
      assertEquals(List.of("2026-01-01|2026-12-31"), AdminRulesTest.rows(st, "SELECT FECHA0,FECHA13 FROM PARCONT"));
    }
  }

  /** Importing a database with documents brings them with their files and keeps the company's own. */
  @Test
  void importBringsTheDocumentsWithTheirFilesBesideTheCompanysOwn() throws Exception {
    DatabaseCreator.create("localhost/origen", 2025);
    // One file is stored in each database. The source's file belongs to contact 2, and the target
    // year database's own file to contact 1, which this test does not insert.
    for (String[] doc : List.of(new String[] { "origen", "2", "albaran.pdf" }, new String[] { "gest_2026_1", "1", "propio.pdf" }))
      try (Connection c = ConnectionBase.openConnection("localhost/" + doc[0], "DBA"); Statement st = c.createStatement()) {
        FileStore files = new FileStore();
        files.setConnection(c);
        // Each file's content is its own name, so the read-back further down can compare content
        // with name. The returned code becomes the DOCCONTACTOS FILE value.
        int code = files.store(doc[2], 1, new java.io.ByteArrayInputStream(doc[2].getBytes()));
        // Only the source gets contact 2. Contact 1 is expected to exist already in a created
        // database.
        if (doc[1].equals("2"))
          st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Cliente dos','ES')");
        st.executeUpdate("INSERT INTO DOCCONTACTOS (FILE,TIPO,CODIGO) VALUES (" + code + ",'C'," + doc[1] + ")");
      }
    try (Connection base = ConnectionBase.openConnection("localhost/gest", "DBA");
        PreparedStatement call = base.prepareStatement("CALL IMPORTAR_BD (?,?,?)")) {
      call.setString(1, dir.resolve("secuencia.txt").toString());
      call.setInt(2, 1);
      // The name as the window's field gives it, in upper case.
      call.setString(3, "ORIGEN");
      call.executeQuery().close();
    }
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      FileStore files = new FileStore();
      files.setConnection(c);
      // After the import the target holds both documents: its own file for contact 1 and the
      // imported file for contact 2.
      assertEquals(List.of("1|propio.pdf", "2|albaran.pdf"),
          AdminRulesTest.rows(st, "SELECT D.CODIGO,F.NAME FROM DOCCONTACTOS D,FILES F WHERE D.FILE=F.CODE ORDER BY D.CODIGO"));
      // Each file is read under its row's code.
      for (String doc : AdminRulesTest.rows(st, "SELECT CODE,NAME FROM FILES")) {
        String[] file = doc.split("\\|");
        // Reads each file by its FILES code and name. If an imported file had kept a code the
        // target already used, the content would not match the name here.
        assertEquals(file[1], new String(files.openStream(Integer.parseInt(file[0]), file[1]).readAllBytes()));
      }
    }
  }

  /** A record that the SII service refuses is kept as refused, with its reason, without NIF too. */
  @Test
  void aRefusedSiiRecordIsKeptAsRefused() throws Exception {
    // Port 0 lets the system pick a free port, and the actual port is then read back from the
    // server's address.
    com.sun.net.httpserver.HttpServer service = SiiService.start(0);
    // The submitter is pointed at SiiService through the fact.sii property.
    System.setProperty("fact.sii", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
    ServerSocket smtp = new ServerSocket(0);
    // The SMTP responder serves a single connection, which covers the one mail the submission
    // sends.
    new Thread(() -> {
      try (Socket s = smtp.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        Writer out = new OutputStreamWriter(s.getOutputStream());
        // Greets the client with 220, as SMTP requires before any command.
        out.write("220 x\r\n"); out.flush();
        // Counts the two lines that follow AUTH LOGIN. "AUTH LOGIN" gets 334 and auth becomes 2.
        // The next line gets 334 because auth is 2, and auth drops to 1. The line after that gets
        // 235, and auth returns to 0.
        int auth = 0;
        // True after DATA has been answered with 354. The message lines are then skipped
        // unanswered until the lone "." line, which gets 250 and clears the flag.
        boolean data = false;
        // Ends at QUIT, which gets no answer, or when the client closes the stream.
        for (String l; (l = in.readLine()) != null && !l.equals("QUIT"); ) {
          if (data && !l.equals("."))
            continue;
          out.write((l.equals("AUTH LOGIN") || auth == 2 ? "334" : auth == 1 ? "235" : l.equals("DATA") ? "354" : "250") + " ok\r\n");
          out.flush();
          auth = l.equals("AUTH LOGIN") ? 2 : Math.max(0, auth - 1);
          data = l.equals("DATA");
        }
      } catch (Exception e) { }
    }).start();
    try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement st = c.createStatement()) {
      // setUpSii must run before the submitter is created, since the submission reads those
      // settings and the pending record from the database.
      setUpSii(c, smtp.getLocalPort());
      SiiSubmitter sii = new SiiSubmitter();
      sii.setConnection(c);
      sii.connect("Empresa", null);
      // Exactly one SIIIVAREP row: the refused state with the service's reason. The reason has an
      // empty value after its colon.
      assertEquals(List.of("Incorrecto|NIF del emisor no válido: ."), AdminRulesTest.rows(st, "SELECT ESTADO,OBSERV FROM SIIIVAREP"));
    } finally {
      service.stop(0);
    }
  }

  /** The SII settings of a year (automatic, mail to an SMTP listener on this port, a certificate) and invoice V/1 of client 7 pending. */
  static void setUpSii(Connection c, int smtpPort) throws Exception {
    // An empty PKCS12 store with no entries. It is saved under the same password that is written,
    // encoded, into PASSWD.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // Loading with a null stream creates an empty keystore, as the KeyStore API requires before
    // store can be called.
    keys.load(null, null);
    ByteArrayOutputStream store = new ByteArrayOutputStream();
    keys.store(store, "clave".toCharArray());
    try (Statement st = c.createStatement()) {
      // Automatic production sending with SIIDIAS 0, and mail sent to the SMTP listener on the
      // given local port.
      st.executeUpdate("UPDATE PARIVA SET SIIAUTO=TRUE,SIIPROD=TRUE,SIIDIAS=0,MAILTO='conta@example.com',MAILFROM='sii@example.com',"
        + "MAILSMTP='127.0.0.1',MAILPORT=" + smtpPort + ",MAILUSER='u',MAILPASS=X'01',MAILTRUST=FALSE");
      PreparedStatement ps = c.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (1,?,?)");
      ps.setBytes(1, store.toByteArray());
      // The keystore password is stored as the bytes XorStringCodec.encode returns.
      ps.setBytes(2, XorStringCodec.encode("clave"));
      ps.executeUpdate();
      // Only series V is marked for submission.
      st.executeUpdate("UPDATE IVASREP SET SIIOK=TRUE WHERE CODIGO='V'");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES ('C',7,'Ana','12345678Z',1,'ES')");
      // Invoice V/1 of client 7, unsent: a base of 100 at 21% gives 21 of VAT, and every other
      // bracket is zero.
      st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,"
        + "RECPOR1,RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,"
        + "SIIENVIO) VALUES (2026,'V',1,DATE '2026-01-11','C',7,1,0,0,21,100,21,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE)");
    }
  }
}
