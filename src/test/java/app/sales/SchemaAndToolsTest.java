/*
 * Tests database creation, the schema upgrade steps and Main's command-line tools against
 * databases kept in one temp folder. createDatabase points the bd4.data property at that folder
 * and builds "gest" once for the whole class, so all tests share its databases and several change
 * rows that others read. open connects as DBA, column reads the first column of a query as trimmed
 * strings, and main runs a tool in a child JVM that sees the same data folder and class path and
 * returns the tool's output.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** Main new, the upgrade steps and Main's command-line tools, on databases under a temp folder. */
class SchemaAndToolsTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Must be set before any database is created, so the files land in the temp folder; main
    // passes the same value on to each child JVM.
    System.setProperty("bd4.data", dir.resolve("bd4").toString());
    // Creating "gest" for 2026 also yields the year database "gest_2026_1", which the first test
    // opens.
    DatabaseCreator.create("localhost/gest", 2026);
  }

  private static Connection open(String name) throws SQLException {
    return ConnectionBase.openConnection("localhost/" + name, "DBA");
  }

  /**
   * String.valueOf turns an SQL NULL into "null", and trim strips CHAR padding, so 'Menaje' in a
   * CHAR(40) column compares equal to "Menaje".
   */
  private static List<String> column(Connection con, String sql) throws SQLException {
    List<String> values = new ArrayList<>();
    try (Statement st = con.createStatement()) {
      ResultSet rs = st.executeQuery(sql);
      while (rs.next()) values.add(String.valueOf(rs.getObject(1)).trim());
    }
    return values;
  }

  /** Runs a Main mode in its own JVM (the tools end with System.exit) and returns its output. */
  private static String main(String... args) throws Exception {
    // Uses the running JVM's own java binary and class path, so the child loads the same classes
    // as the test.
    List<String> cmd = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dbd4.data=" + System.getProperty("bd4.data"), "-cp", System.getProperty("java.class.path"),
        "app.sales.Main"));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout lets tests find exception names, such as FileNotFoundException,
    // in the returned text.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read in full before waitFor, so the child cannot stall on a full pipe; its
    // exit code is not checked.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  @Test
  void newCreatesEveryAreaWithStartRowsAndLastVersion() throws Exception {
    // The same checks run on the product database and on the year database.
    for (String name : List.of("gest", "gest_2026_1")) {
      try (Connection con = open(name)) {
        // SELECT * is only an existence check: a missing table makes the query throw and the test
        // fail.
        for (String table : List.of("ARTICULOS", "CLIENTES", "VENALBARANES", "VENALBLIN", "TICKETS",
            "TICKETSLIN", "TRABAJOS", "PVCANJES", "PROYECGAS", "TBAIFAC"))
          column(con, "SELECT * FROM " + table);
        // VERSIONBD holds the version of the last upgrade step applied.
        assertEquals(List.of("8.3.1"), column(con, "SELECT VERSION FROM VERSIONBD"));
        assertEquals(List.of("1"), column(con, "SELECT CODIGO FROM PARGEST"));
        assertEquals(List.of("V"), column(con, "SELECT VENSERIE FROM PARVENTAS WHERE CODIGO=1"));
        assertEquals(List.of("2026"), column(con, "SELECT ANYO FROM BDDATOS WHERE EMPRESA=1"));
        assertEquals(List.of("DBA"), column(con, "SELECT USUARIO FROM USUARIOS"));
        // 7.6.6 moved the web flags; 8.3 added the exchange series the point of sale reads.
        column(con, "SELECT ALBSCANJE,IVASCANJEADA FROM PARTPV WHERE CODIGO=1");
      }
    }
    try (Connection con = open("gest_2026_1"); Statement st = con.createStatement()) {
      // Company data set here is checked below in the 2027 database, showing that the fiscal-year
      // procedure copies it.
      st.executeUpdate("UPDATE PARCONT SET EMPRESA='Empresa Demo SL',DNICIF='B99887766',POBLACION='Madrid'");
    }
    // The fiscal-year procedure makes the next year's database beside the product's one, with the
    // company's data of its last year.
    try (Connection con = open("gest"); var call = con.prepareStatement("CALL GEST_CREAR_EJERCICIO (?,?,?,?)")) {
      // Parameters are company 1, then 10, then the first and last day of the new year, as
      // yyyymmdd numbers.
      call.setObject(1, 1);
      call.setObject(2, 10);
      call.setObject(3, new XDate(20270101));
      call.setObject(4, new XDate(20271231));
      call.executeUpdate();
      assertEquals(List.of("2026", "2027"), column(con, "SELECT ANYO FROM BDDATOS ORDER BY ANYO"));
    }
    try (Connection con = open("gest_2027_1")) {
      // FECHA0 reads back as dd-mm-yyyy, the first day passed above.
      assertEquals(List.of("01-01-2027"), column(con, "SELECT FECHA0 FROM PARCONT"));
      assertEquals(List.of("Empresa Demo SL B99887766 Madrid"),
          column(con, "SELECT TRIM(EMPRESA)||' '||TRIM(DNICIF)||' '||TRIM(POBLACION) FROM PARCONT"));
      assertEquals(List.of("Artículo"), column(con, "SELECT NOMBRE FROM ARTICULOS"));
    }
    // A second creation of the same database is refused.
    SQLException e = assertThrows(SQLException.class, () -> DatabaseCreator.create("localhost/gest", 2026));
    // The refusal is reported as an SQLException carrying this exact message.
    assertEquals("La base de datos ya existe.", e.getMessage());
  }

  @Test
  void baseStepsRunOnNew() throws Exception {
    try (Connection con = open("gest_2026_1")) {
      // FacturaeSchemaUpgrade and AddTrdudatColumn: the VAT parameters name a tax type and an account.
      assertEquals(List.of("01"), column(con, "SELECT TAXTYPE FROM PARIVA"));
      assertEquals(List.of("4750000000"), column(con, "SELECT TRDUDAT FROM PARIVA"));
      // ArticleUnitsMigration, AddCuentasImputacion, CreateMemoriasTable.
      assertFalse(ConnectionBase.columnExists(con, "IVAREPLIN", "IMPORTE"));
      // A join over the four tables only proves that these columns exist; no rows are needed.
      column(con, "SELECT L.UNIDADES,L.IVAPOR,C.IMPUTACION,R.CLIENTE,M.DATOS FROM IVAREPLIN L,CUENTAS C,CLIFACEROL R,MEMORIAS M");
    }
  }

  @Test
  void failingStepStopsCreationWithItsMessage() throws Exception {
    // "broken" is not set up by DatabaseCreator, so createSchema runs every step on it from the
    // start.
    try (Connection con = open("broken")) {
      try (Statement st = con.createStatement()) {
        // 8.2.8 creates PVCANJES: a table already under that name makes it fail.
        st.executeUpdate("CREATE TABLE PVCANJES (CODIGO INTEGER NOT NULL, PRIMARY KEY (CODIGO))");
      }
      SQLException e = assertThrows(SQLException.class, () -> DatabaseCreator.createSchema(con, 2026));
      // The message names the failing step's version and class; the second argument prints the
      // real message if the prefix differs.
      assertTrue(e.getMessage().startsWith("Error en la actualización 8.2.8 (CanjeSchemaUpgrade): "), e.getMessage());
      // Steps before the failing one stay applied: the version stops at 8.2.7.
      assertEquals(List.of("8.2.7"), column(con, "SELECT VERSION FROM VERSIONBD"));
      // Nothing after the failing step runs, so the 8.3 column is absent.
      assertFalse(ConnectionBase.columnExists(con, "PARTPV", "IVASCANJEADA"));
    }
  }

  @Test
  void webCategoriesOfEveryRootAreMigratedWithTheirArticles() throws Exception {
    try (Connection con = open("categorias")) {
      try (Statement st = con.createStatement()) {
        // The tables as 7.6 left them: two root categories, a child of the second, an article in each.
        st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(15) NOT NULL,PRIMARY KEY (CODIGO))");
        st.executeUpdate("CREATE TABLE PVARTICULOS (CODIGO INTEGER NOT NULL,PRIMARY KEY (CODIGO))");
        st.executeUpdate("CREATE TABLE WCATEGORIAS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,PADRE INTEGER,DETALLES LONG CHAR,"
            + "PRIMARY KEY (CODIGO),FOREIGN KEY (PADRE) REFERENCES WCATEGORIAS)");
        st.executeUpdate("CREATE TABLE WARTICULOS (CATEGORIA INTEGER NOT NULL,ARTICULO CHAR(15) NOT NULL,LINEA INTEGER NOT NULL,"
            + "PRIMARY KEY (CATEGORIA,ARTICULO),FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS,FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS)");
        st.executeUpdate("INSERT INTO ARTICULOS (CODIGO) VALUES ('TAZA'),('VASO')");
        st.executeUpdate("INSERT INTO WCATEGORIAS (CODIGO,NOMBRE,PADRE) VALUES (1,'Menaje',NULL),(2,'Cristal',NULL),(3,'Copas',2)");
        st.executeUpdate("INSERT INTO WARTICULOS (CATEGORIA,ARTICULO,LINEA) VALUES (1,'TAZA',1),(3,'VASO',1)");
      }
      ArticleCategoryMigration step = new ArticleCategoryMigration();
      // The step needs its connection set before apply.
      step.setConnection(con);
      step.apply();
      // COALESCE shows a NULL parent as 'null': both roots stay roots and category 3 keeps parent
      // 2.
      assertEquals(List.of("1 null", "2 null", "3 2"), column(con, "SELECT CODIGO||' '||COALESCE(PADRE,'null') FROM WCATEGORIAS ORDER BY CODIGO"));
      // Each article stays in its category, including the one under the second root.
      assertEquals(List.of("1 TAZA", "3 VASO"), column(con, "SELECT CATEGORIA||' '||ARTICULO FROM WARTICULOS ORDER BY CATEGORIA"));
    }
  }

  @Test
  void csvQueryUpdateAndDeleteRoundTrip() throws Exception {
    String csv = dir.resolve("CLIENTEST.csv").toString();
    // Arguments are mode, database, user, a fourth field passed empty, the CSV file and the query.
    String out = main("csvq", "localhost/gest", "DBA", "", csv, "SELECT CODIGO,NOMBRE,DTOCOM FROM CLIENTEST");
    assertTrue(out.contains("Guardando fila: 1"), out);
    List<String> lines = Files.readAllLines(Path.of(csv));
    // The file holds a line of column types, a line of column names, then data separated by ';',
    // with strings quoted and decimals written with a comma.
    assertEquals(List.of("\"INTEGER\";\"CHAR\";\"DECIMAL\"", "\"CODIGO\";\"NOMBRE\";\"DTOCOM\"",
        "1;\"Cliente por Defecto\";0,00"), lines);
    // csvu: line 1 updates the row of its key, line 2 has no row and is inserted.
    Files.writeString(Path.of(csv), lines.get(0) + "\n" + lines.get(1)
        + "\n1;\"Cliente \"\"general\"\"\";0,00\n2;\"Mayoristas\";5,50\n", StandardCharsets.UTF_8);
    assertTrue(main("csvu", "localhost/gest", "DBA", "", csv).contains("Actualizando fila: 2  >>  insertada"));
    try (Connection con = open("gest")) {
      assertEquals(List.of("Cliente \"general\"", "Mayoristas"), column(con, "SELECT NOMBRE FROM CLIENTEST ORDER BY CODIGO"));
      // The comma decimal "5,50" is stored as 5.50.
      assertEquals(List.of("5.50"), column(con, "SELECT DTOCOM FROM CLIENTEST WHERE CODIGO=2"));
    }
    // csvd deletes by the key column; a key without a row is reported and skipped.
    Files.writeString(Path.of(csv), lines.get(0) + "\n" + lines.get(1) + "\n2;;\n7;;\n", StandardCharsets.UTF_8);
    assertTrue(main("csvd", "localhost/gest", "DBA", "", csv).contains("Borrando fila: 2  >>  no se ha borrado"));
    try (Connection con = open("gest")) {
      assertEquals(List.of("1"), column(con, "SELECT CODIGO FROM CLIENTEST"));
    }
    // The tools bind the stored procedures: a query reads one as a table.
    main("csvq", "localhost/gest", "DBA", "", csv, "SELECT F.FACHASTA FROM CTOSLIN,CONTRATOS_FACHASTA(CONTRATO,LINEA) F");
    // CTOSLIN yields no rows here, so only the type and name lines are written; the name keeps its
    // F. qualifier.
    assertEquals(List.of("\"DATE\"", "\"F.FACHASTA\""), Files.readAllLines(Path.of(csv)));
  }

  @Test
  void csvQueryComparesColumnsWithNullLowestAfterAComma() throws Exception {
    try (Connection con = open("gest"); Statement st = con.createStatement()) {
      // PVENTA1 is NULL and PVENTA2 is 5, so each comparison involves a NULL.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTA2) VALUES (9,'Martillo',NULL,5)");
    }
    String csv = dir.resolve("ARTICULOS.csv").toString();
    main("csvq", "localhost/gest", "DBA", "", csv, "SELECT CODIGO,PVENTA1<PVENTA2,PVENTA1>PVENTA2 FROM ARTICULOS WHERE CODIGO=9");
    try (Connection con = open("gest"); Statement st = con.createStatement()) {
      // The row is deleted before the asserts, so it is gone even when one of them fails.
      st.executeUpdate("DELETE FROM ARTICULOS WHERE CODIGO=9");
    }
    List<String> lines = Files.readAllLines(Path.of(csv));
    // With NULL as the lowest value, NULL<5 gives S and NULL>5 gives N; CODIGO comes out quoted.
    assertEquals("\"9\";S;N", lines.get(lines.size() - 1));
  }

  @Test
  void backupThenRestoreBringsBackTheRows() throws Exception {
    File file = dir.resolve("copia.bd4").toFile();
    assertTrue(main("backup", "localhost/gest_2026_1", "DBA", "", file.getPath()).contains("Copia guardada"));
    try (Connection con = open("gest_2026_1"); Statement st = con.createStatement()) {
      // Emptying the table makes the restore's effect visible.
      st.executeUpdate("DELETE FROM ARTICULOS");
    }
    assertTrue(main("restore", "localhost/gest_2026_1", "DBA", "", file.getPath()).contains("Copia restaurada"));
    try (Connection con = open("gest_2026_1")) {
      // The start article created with the database is back.
      assertEquals(List.of("Artículo"), column(con, "SELECT NOMBRE FROM ARTICULOS"));
    }
    // A missing file leaves the database as it is.
    assertTrue(main("restore", "localhost/gest_2026_1", "DBA", "", "no.bd4").contains("FileNotFoundException"));
  }

  @Test
  void backupThenRestoreElsewhereBringsBackTheDocumentsFiles() throws Exception {
    File file = dir.resolve("documentos.bd4").toFile();
    int code;
    try (Connection con = open("gest_2026_1")) {
      FileStore files = new FileStore();
      files.setConnection(con);
      // store returns the code under which the document is kept; the test reads it back after the
      // restore.
      code = files.store("albaran.pdf", 3, new java.io.ByteArrayInputStream("pdf".getBytes()));
    }
    assertTrue(main("backup", "localhost/gest_2026_1", "DBA", "", file.getPath()).contains("Copia guardada"));
    // Another machine's data folder: the year's documents folder is not there.
    Files.move(FileStore.folder("gest_2026_1").toPath(), dir.resolve("otra"));
    assertTrue(main("restore", "localhost/gest_2026_1", "DBA", "", file.getPath()).contains("Copia restaurada"));
    try (Connection con = open("gest_2026_1")) {
      FileStore files = new FileStore();
      files.setConnection(con);
      // The restore recreated the document, so the same code and name read back its bytes.
      assertEquals("pdf", new String(files.openStream(code, "albaran.pdf").readAllBytes()));
    }
  }

  @Test
  void xlsAndDocumentCheck() throws Exception {
    Path xlsx = dir.resolve("a.xlsx");
    main("xls", "localhost/gest", "DBA", "", xlsx.toString(), "SELECT CODIGO,NOMBRE,PVENTA1 FROM ARTICULOS");
    try (var book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(xlsx.toFile())) {
      var sheet = book.getSheetAt(0);
      assertEquals("PVENTA1", sheet.getRow(0).getCell(2).getStringCellValue());
      // Row 0 holds the column names, so row 1 is the first article and its price stays numeric.
      assertEquals(12.0, sheet.getRow(1).getCell(2).getNumericCellValue());
    }
    try (Connection con = open("gest"); Statement st = con.createStatement()) {
      // A FILES row with no document and a contract document whose file 6 is not in FILES should
      // give two warnings.
      st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (5,'contrato.pdf')");
      st.executeUpdate("INSERT INTO DOCCONTRATOS (FILE,CODIGO) VALUES (6,1)");
    }
    String out = main("fdebug", "localhost/gest", "DBA", "");
    assertTrue(out.contains("6  >> no está en FILES") && out.contains("FILES 5  contrato.pdf  >> sin documento")
        && out.contains("Avisos: 2"), out);
  }
  @Test
  void eachDatabaseKeepsItsOwnDocuments() throws Exception {
    try (Connection base = open("gest"); Connection year = open("gest_2026_1"); Statement st = year.createStatement()) {
      FileStore baseFiles = new FileStore();
      baseFiles.setConnection(base);
      FileStore yearFiles = new FileStore();
      yearFiles.setConnection(year);
      int code = baseFiles.store("a.txt", 1, new java.io.ByteArrayInputStream(new byte[] { 'a' }));
      // The year's FILES has its own codes: the same code there names another document.
      st.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (" + code + ",'b.txt')");
      yearFiles.replace(code, "b.txt", 1, new java.io.ByteArrayInputStream(new byte[] { 'b' }));
      // Each store reads its own content under the shared code, so the two databases do not
      // overwrite each other.
      assertEquals("a", new String(baseFiles.openStream(code, "a.txt").readAllBytes()));
      assertEquals("b", new String(yearFiles.openStream(code, "b.txt").readAllBytes()));
      // Both documents are removed so later tests find neither.
      baseFiles.remove(code);
      yearFiles.remove(code);
    }
  }
}
