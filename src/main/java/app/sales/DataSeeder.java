package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import data.jdbc.ConnectionBase;
import data.jdbc.RowSource;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Creación de un ejercicio: crea la base de datos de la empresa y el año con el esquema y todos los
 * pasos de actualización, y escribe los datos de partida. Las subclases añaden sus datos a cada
 * fase (seedData, seedTaxReports, seedPrintFormats, seedTables) o copian los de otra fuente.
 */
public class DataSeeder extends RowSource {

  /** The creation hands back no rows. */
  @Override
  public SQLRowType getRowType(XArray args) {
    return EMPTY_ROW_TYPE;
  }

  @Override
  public SQLRow nextRow() {
    return null;
  }

  @Override
  public void run(XArray args) throws SQLException {
    migrate(args);
  }

  /**
   * Creates the database {@code <base>_<year>_<company>} beside the current one and records it in
   * BDDATOS. Arguments: {company, posting level, opening date, last date} (CreateYearDialog,
   * IMPORTAR_CONT); the year is the opening date's.
   */
  public void migrate(XArray args) throws SQLException {
    Integer company = (Integer) args.get(0);
    XDate start = XDate.get(args.get(2));
    Integer year = start.getAnyo();
    String url = getConnection().getMetaData().getURL();
    try (Connection target = openConnection(url + "_" + year + "_" + company)) {
      DatabaseCreator.createSchema(target, year);
      // FECHA1 to FECHA12 end the year's months from the opening one (a year opened on 1 July ends
      // its first month on 31 July and its twelfth on 30 June).
      try (PreparedStatement st = target.prepareStatement("UPDATE PARCONT SET NIVMOV=?,FECHA0=?,FECHA13=?,"
          + "FECHA1=?,FECHA2=?,FECHA3=?,FECHA4=?,FECHA5=?,FECHA6=?,FECHA7=?,FECHA8=?,FECHA9=?,FECHA10=?,"
          + "FECHA11=?,FECHA12=? WHERE CODIGO=1")) {
        st.setObject(1, args.get(1));
        st.setObject(2, start);
        st.setObject(3, XDate.get(args.get(3)));
        for (int month = 0; month < 12; month++) {
          YearMonth ym = YearMonth.of(year, start.getMes()).plusMonths(month);
          st.setObject(month + 4, new XDate(ym.getYear() * 10000 + ym.getMonthValue() * 100 + ym.lengthOfMonth()));
        }
        st.executeUpdate();
      }
      copyCompanyData(url, company, target);
      seed(target);
      if (!target.getAutoCommit()) target.commit();
    }
    try (PreparedStatement st = prepareStatement2("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)")) {
      st.setObject(1, company);
      st.setObject(2, year);
      st.executeUpdate();
    }
  }

  /**
   * The company's name, NIF and address (the parameters that Crear empresa writes) from its last
   * year; a new company has none yet.
   */
  private void copyCompanyData(String url, Integer company, Connection target) throws SQLException {
    Object last;
    try (PreparedStatement st = prepareStatement2("SELECT MAX(ANYO) FROM BDDATOS WHERE EMPRESA=?")) {
      st.setObject(1, company);
      ResultSet rs = st.executeQuery();
      last = rs.next() ? rs.getObject(1) : null;
    }
    if (last == null) return;
    String columns = "EMPRESA,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA";
    try (Connection from = openConnection(url + "_" + last + "_" + company);
        Statement in = from.createStatement();
        PreparedStatement out = target.prepareStatement(
            "UPDATE PARCONT SET " + columns.replace(",", "=?,") + "=? WHERE CODIGO=1")) {
      ResultSet rs = in.executeQuery("SELECT " + columns + " FROM PARCONT WHERE CODIGO=1");
      if (!rs.next()) return;
      for (int i = 1; i <= 7; i++) out.setObject(i, rs.getObject(i));
      out.executeUpdate();
    }
  }

  /** Writes the starting rows, each phase after the rows it refers to. */
  public void seed(Connection connection) throws SQLException {
    seedData(connection);
    seedTaxReports(connection);
    seedPrintFormats(connection);
    seedTables(connection);
  }

  /** Script of the server installation; the schema here comes from {@link SchemaSetup}. */
  protected String getScriptPath() {
    return null;
  }

  /** Catalog rows that the parameters, parties and articles refer to by code 1. */
  protected void seedData(Connection connection) throws SQLException {
    showProgress("Datos comunes...");
    try (Statement st = connection.createStatement()) {
      st.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
      st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE,SIMBOLO) VALUES (1,'Euro','€')");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (1,'Contado')");
      st.executeUpdate("INSERT INTO TARIFAS (CODIGO,NOMBRE) VALUES (1,'Tarifa general')");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (1,'General',16,4)");
      // Invoices read the types 1 to 4 of their VAT columns; REQUIV is the equivalence surcharge.
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (2,'Reducido',10,1.4)");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (3,'Superreducido',4,0.5)");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (4,'Exento',0,0)");
      st.executeUpdate("INSERT INTO LOGOTIPOS (CODIGO,NOMBRE) VALUES (1,'Logotipo')");
      st.executeUpdate("INSERT INTO MEMBRETES (CODIGO,NOMBRE) VALUES (1,'Membrete')");
    }
    copyCatalogTables(connection);
  }

  /** Copies catalogs from another source; a new company starts with the seeded ones. */
  protected void copyCatalogTables(Connection connection) throws SQLException {
  }

  /** Sales and purchase VAT series "V" and "C". */
  protected void seedTaxReports(Connection connection) throws SQLException {
    showProgress("Series de IVA...");
    LinkedHashMap sales = getCommonDefaults();
    sales.put("CODIGO", "V");
    sales.put("NOMBRE", "Ventas");
    sales.put("CONTRAP", getCounterpart());
    sales.put("TIPOFAC", "N");
    sales.put("TIPOREG", "V");
    sales.put("TIPOPER", "N");
    insertRecord(connection, "IVASREP", sales);
    LinkedHashMap purchases = new LinkedHashMap();
    purchases.put("CODIGO", "C");
    purchases.put("NOMBRE", "Compras");
    purchases.put("TIPOFAC", "N");
    purchases.put("TIPOPER", "N");
    purchases.put("ISP", false);
    insertRecord(connection, "IVASSOP", purchases);
  }

  protected void seedPrintFormats(Connection connection) throws SQLException {
    LinkedHashMap r = new LinkedHashMap();
    r.put("CODIGO", 1);
    r.put("NOMBRE", "Formato");
    // The captions that the steps give the formats they find (AlterContactCountryAndForiva,
    // ArticleUnitsMigration).
    r.put("REFERENCIA", "Referencia");
    r.put("UNIDADES", "Unidades");
    r.put("PRECIO", "Precio");
    insertRecord(connection, "FORIVAREP", r);
  }

  protected void seedTables(Connection connection) throws SQLException {
  }

  /** Column values shared by the VAT series rows. */
  protected LinkedHashMap getCommonDefaults() {
    LinkedHashMap d = new LinkedHashMap();
    d.put("ISP", false);
    d.put("NSRLOC", false);
    d.put("REBU", false);
    d.put("EXENTO", false);
    d.put("SERVICIOS", false);
    d.put("SIIOK", false);
    d.put("ALMESPANYA", true);
    return d;
  }

  /** Defaults for clients copied from a source that lacks the columns. */
  protected LinkedHashMap getSalesDefaults() {
    return new LinkedHashMap();
  }

  /** Defaults for suppliers copied from a source that lacks the columns. */
  protected LinkedHashMap getPurchaseDefaults() {
    return new LinkedHashMap();
  }

  /** Defaults for creditors copied from a source that lacks the columns. */
  protected LinkedHashMap getDocumentDefaults() {
    return new LinkedHashMap();
  }

  /** Defaults for sales agents copied from a source that lacks the columns. */
  protected LinkedHashMap getAgentDefaults() {
    return new LinkedHashMap();
  }

  /** Counterpart account of the sales VAT series. */
  protected String getCounterpart() {
    return "700";
  }

  protected Connection openConnection(String path) throws SQLException {
    return openConnection(path, "DBA");
  }

  protected void insertCarrier(PreparedStatement insert, Integer code, String name) throws SQLException {
    insert.setObject(1, code);
    insert.setObject(2, name);
    insert.executeUpdate();
  }

  /**
   * Inserts one row whose column names are the keys of the map, unless the table already has a
   * row of its key (copied from another source before the start rows).
   */
  protected static void insertRecord(Connection connection, String table, Map row) throws SQLException {
    List<String> keys = new ArrayList<>();
    try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table)) {
      while (rs.next()) keys.add(rs.getString("COLUMN_NAME"));
    }
    if (!keys.isEmpty() && row.keySet().containsAll(keys)) {
      try (PreparedStatement st = connection.prepareStatement(
          "SELECT COUNT(*) FROM " + table + " WHERE " + String.join("=? AND ", keys) + "=?")) {
        for (int i = 0; i < keys.size(); i++) {
          Object value = row.get(keys.get(i));
          st.setObject(i + 1, value instanceof Character ? value.toString() : value);
        }
        ResultSet rs = st.executeQuery();
        if (rs.next() && rs.getInt(1) > 0) return;
      }
    }
    StringBuilder cols = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (Object column : row.keySet()) {
      cols.append(cols.length() == 0 ? "" : ",").append(column);
      marks.append(marks.length() == 0 ? "?" : ",?");
    }
    try (PreparedStatement st = connection.prepareStatement(
        "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")")) {
      int i = 1;
      for (Object value : row.values())
        st.setObject(i++, value instanceof Character ? value.toString() : value);
      st.executeUpdate();
    }
  }

  protected static String columnList(String[] columns) {
    return String.join(",", columns);
  }

  protected void copyTable(String caption, Connection from, Connection to, String table, String keys)
      throws SQLException {
    copyTable(caption, from, to, table, keys, null, null, null);
  }

  protected void copyTable(String caption, Connection from, Connection to, String table, String keys,
      String excluded) throws SQLException {
    copyTable(caption, from, to, table, keys, excluded, null, null);
  }

  /**
   * Copies the rows of a table, in key order, into the same table of the target: the columns that
   * both have, less the excluded ones; each {column, SQL literal} of {@code defaults} fills a
   * target column that the source lacks (without them, the defaults of the party tables).
   * {@code condition} filters the source rows. A source row whose key the target already has (a
   * start row) replaces it. A table that either database lacks is left out.
   */
  protected void copyTable(String caption, Connection from, Connection to, String table, String keys,
      String excluded, String condition, String[][] defaults) throws SQLException {
    if (!ConnectionBase.tableExists(from, table) || !ConnectionBase.tableExists(to, table)) return;
    Set<String> skip = new HashSet<>();
    if (excluded != null) skip.addAll(Arrays.asList(excluded.split(",")));
    Set<String> targetColumns = columnsOf(to, table);
    List<String> copied = new ArrayList<>();
    for (String column : columnsOf(from, table))
      if (targetColumns.contains(column) && !skip.contains(column)) copied.add(column);
    StringBuilder cols = new StringBuilder(String.join(",", copied));
    StringBuilder values = new StringBuilder("?" + ",?".repeat(Math.max(copied.size() - 1, 0)));
    for (String[] d : defaults != null ? defaults : literals(partyDefaults(table))) {
      if (targetColumns.contains(d[0]) && !copied.contains(d[0])) {
        cols.append(',').append(d[0]);
        values.append(',').append(d[1]);
      }
    }
    String select = "SELECT " + String.join(",", copied) + " FROM " + table
        + (condition != null ? " WHERE " + condition : "") + " ORDER BY " + keys;
    boolean keyed;
    try (ResultSet rs = to.getMetaData().getPrimaryKeys(null, null, table)) {
      keyed = rs.next();
    }
    try (Statement in = from.createStatement();
        PreparedStatement out = to.prepareStatement(
            (keyed ? "MERGE" : "INSERT") + " INTO " + table + " (" + cols + ") VALUES (" + values + ")")) {
      ResultSet rs = in.executeQuery(select);
      int n = 1;
      while (rs.next()) {
        showProgress(caption + "... " + n++);
        for (int i = 1; i <= copied.size(); i++) out.setObject(i, rs.getObject(i));
        out.executeUpdate();
      }
    }
  }

  private LinkedHashMap partyDefaults(String table) {
    switch (table) {
      case "CLIENTES": return getSalesDefaults();
      case "PROVEEDORES": return getPurchaseDefaults();
      case "ACREEDORES": return getDocumentDefaults();
      case "REPRESENTANTES": return getAgentDefaults();
      default: return new LinkedHashMap();
    }
  }

  private static String[][] literals(Map values) {
    List<String[]> list = new ArrayList<>();
    for (Object e : values.entrySet()) {
      Map.Entry entry = (Map.Entry) e;
      Object v = entry.getValue();
      String literal = v instanceof String || v instanceof Character
          ? "'" + v.toString().replace("'", "''") + "'"
          : v instanceof Boolean ? v.toString().toUpperCase() : String.valueOf(v);
      list.add(new String[] {(String) entry.getKey(), literal});
    }
    return list.toArray(new String[0][]);
  }

  private static Set<String> columnsOf(Connection connection, String table) throws SQLException {
    Set<String> columns = new java.util.LinkedHashSet<>();
    try (Statement st = connection.createStatement()) {
      ResultSetMetaData md = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0").getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnName(i));
    }
    return columns;
  }

  /** Fills TAXTYPES with the Factura-e tax codes. */
  public static void fillTaxTypes(Connection connection) throws SQLException {
    String[][] types = {{"01", "IVA"}, {"02", "IPSI"}, {"03", "IGIC"}, {"04", "IRPF"}, {"05", "Otro"}};
    try (PreparedStatement st = connection.prepareStatement("INSERT INTO TAXTYPES (CODIGO,NOMBRE) VALUES (?,?)")) {
      for (String[] t : types) {
        st.setObject(1, t[0]);
        st.setObject(2, t[1]);
        st.executeUpdate();
      }
    }
  }
}
