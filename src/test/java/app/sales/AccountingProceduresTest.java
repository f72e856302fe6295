/*
 * Runs accounting procedures against a database created once for the whole class. Each test
 * inserts its own rows with execute, then runs a CALL through call, which flattens the result set
 * into strings. The database persists between tests, and rows from one test are never removed.
 * Each helper call opens and closes its own connection as DBA.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/** The accounting reports' procedures, called as the reports call them, on a new database. */
class AccountingProceduresTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    // The bd4.data property must be set before the database is created.
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    DatabaseCreator.create("localhost/gest", 2026);
  }

  /** The rows of a CALL, each as its columns' values joined by "|". */
  private static List<String> call(String sql, String columns, Object... args) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
        PreparedStatement st = con.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        st.setObject(i + 1, args[i]);
      ResultSet rs = st.executeQuery();
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        // Null becomes an empty string and other values are trimmed, so columns with no value show
        // as nothing between the bars.
        for (String column : columns.split(","))
          row.add(rs.getObject(column) == null ? "" : rs.getString(column).trim());
        rows.add(String.join("|", row));
      }
    }
    return rows;
  }

  private static void execute(String... sql) throws Exception {
    // The statements run in the given order on one statement object, so later ones can refer to
    // rows the earlier ones wrote.
    try (Connection con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
        Statement st = con.createStatement()) {
      for (String s : sql)
        st.executeUpdate(s);
    }
  }

  @Test
  void sumsAndBalancesOfTwoAccounts() throws Exception {
    execute("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('5720001','Banco',7)",
        "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('7000001','Ventas',7)",
        "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (1,1,'2026-01-10','5720001',TRUE,1000.00)",
        "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (1,2,'2026-01-10','7000001',FALSE,1000.00)",
        "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (2,1,'2026-02-05','7000001',TRUE,150.50)",
        "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (2,2,'2026-02-05','5720001',FALSE,150.50)",
        "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (3,1,'2026-03-01','5720001',TRUE,99.00)");
    // The bank account has 1000.00 debit and 150.50 credit, and sales has the reverse. The 99.00
    // entry dated 2026-03-01 is absent from the expected sums, which matches the 28-02-2026
    // argument.
    assertEquals(List.of("5720001|Banco|1000.00|150.50", "7000001|Ventas|150.50|1000.00"),
        call("CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?,?)", "CODIGO,NOMBRE,DEBE,HABER",
            "5720001", "7000001", 7, new XDate("28-02-2026"), null, false));
  }

  @Test
  void vatListingOfTwoInvoices() throws Exception {
    execute("INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOFAC,TIPOREG,TIPOPER) VALUES ('Z','Pruebas','N','V','N')",
        "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',901,'Cliente uno','11111111H')",
        "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,IVABIM1,IVAPOR1,IVAIMP1,IVABIM2,IVAPOR2,IVAIMP2)"
            + " VALUES (2026,'Z',1,'C',901,'2026-03-02',100.00,21.00,21.00,50.00,10.00,5.00)",
        "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,IVABIM1,IVAPOR1,IVAIMP1)"
            + " VALUES (2026,'Z',2,'C',901,'2026-03-09',200.00,21.00,42.00)");
    // Each invoice row carries bases, rates and taxes in its total: 100+21+50+5 = 176.00 for
    // invoice 1 and 200+42 = 242.00 for invoice 2. A second rate of invoice 1 follows as a row
    // with an empty SERIE and NUMERO.
    assertEquals(List.of("Z||||||", "|1|2|Cliente uno|100.00|21.00|176.00", "||1||50.00|10.00|", 
        "|2|1|Cliente uno|200.00|21.00|242.00", "||2|% de IVA|||", "||1|% de IVA|||"),
        call("CALL INF_IVA (?,?,?,?,?,?,?,?)", "SERIE,NUMERO,RESTO,NOMBRE,IVABIM,IVAPOR,TOTAL",
            "IVAREP", new XDate("01-01-2026"), new XDate("31-12-2026"), "Z", "C", null, new XArray(), true));
    // Keeping only rows whose first column is filled leaves the per-rate summary. At 21%, the
    // bases are 100+200 = 300.00 and the taxes are 21+42 = 63.00. At 10%, the base is 50.00 and
    // the tax is 5.00.
    assertEquals(List.of("10.00|50.00|5.00", "21.00|300.00|63.00"),
        call("CALL INF_IVA (?,?,?,?,?,?,?,?)", "POR,BIM,IMP",
            "IVAREP", new XDate("01-01-2026"), new XDate("31-12-2026"), "Z", "C", null, new XArray(), true)
            .stream().filter(r -> !r.startsWith("|")).toList());
  }

  @Test
  void transactionLogListsTheWritesMade() throws Exception {
    // The table is written three times, but the expected log lists only the UPDATE and the DELETE.
    // Both of those rows hold the value Degresivo.
    execute("INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (7,'Lineal')", "UPDATE AMORMET SET NOMBRE='Degresivo' WHERE CODIGO=7",
        "DELETE FROM AMORMET WHERE CODIGO=7");
    XMap filters = new XMap();
    filters.put("NOMBRE", "DEGRESIVO");
    // The user and table are passed in lower case, yet the log shows DBA and AMORMET.
    assertEquals(List.of("AMORMET|UPDATE|DBA|||", "|||NOMBRE|Lineal|Degresivo", "AMORMET|DELETE|DBA|||", "|||CODIGO|7|",
        "|||NOMBRE|Degresivo|"),
        call("CALL INF_WALQUERY (?,?,?,?,?,?,?,?)", "TABLA,TIPO,USUARIO,COLUMNA,VALOR,NUEVO",
            new XDate("01-01-2026"), null, "dba", "amormet", false, true, true, filters));
  }

  @Test
  void paymentOrderOfTwoPendingPayments() throws Exception {
    // Codes above 900 keep these payments apart from any other rows in PAGOS, which the query on
    // the next lines relies on.
    execute("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE) VALUES (901,'P',1,'2026-04-30','FP-1','0',300.00)",
        "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE) VALUES (902,'P',1,'2026-05-30','FP-2','0',150.25)");
    XArray payments = new XArray();
    payments.add(901);
    payments.add(902);
    // Given a query that selects the payments, the procedure returns their total: 300.00+150.25 =
    // 450.25.
    assertEquals(List.of("450.25"), call("CALL ORDENESPAGO_REALIZAR (?)", "TOTAL", "SELECT CODIGO FROM PAGOS WHERE CODIGO>900"));
    XArray order = new XArray();
    for (Object value : new Object[] { new XDate("12-12-2026"), new XDate("15-12-2026"), 1, false, null, null, false })
      order.add(value);
    // The result of this call is not checked; its effect is checked through the rows it leaves
    // behind.
    call("CALL ORDENESPAGO_REALIZAR (?,?)", "TOTAL", payments, order);
    // Both payments end up in order 1, with SITUACION moved from '0' to 2.
    assertEquals(List.of("901|1|2", "902|1|2"),
        call("SELECT PAGO,ORDEN,SITUACION FROM PAGOSORDEN,PAGOS WHERE PAGO=CODIGO ORDER BY PAGO", "PAGO,ORDEN,SITUACION"));
  }
}
