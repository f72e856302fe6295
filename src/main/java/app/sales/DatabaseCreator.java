package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Year;
import java.time.YearMonth;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;
import lib.util.XDate;

/**
 * Herramienta "new": crea una base de datos de gestión con el esquema base, le aplica todos los
 * pasos de actualización en orden, anota la versión y escribe los datos de partida (parámetros,
 * usuario DBA, empresa 1 y su ejercicio). Crea también la base del ejercicio, nombre_año_1.
 */
public class DatabaseCreator {

  public static void run(String[] args) {
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
      System.out.println("\nCrear base de datos\n\nPARAMETROS:  [servidor/]base_de_datos [año]\n");
      System.exit(0);
    }
    try {
      String uri = args[0].contains("/") ? args[0] : "localhost/" + args[0];
      int year = args.length > 1 ? Integer.parseInt(args[1]) : Year.now().getValue();
      create(uri, year);
      System.out.println("Base de datos creada: " + uri);
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    }
  }

  /** Creates the database at {@code uri} and the fiscal-year database of company 1 beside it. */
  public static void create(String uri, int year) throws SQLException {
    // Steps 7.7.7 and 8.0.7 CALL RECOVER_GEST, so the procedures are bound before they run.
    ProcedureRegistry.registerProcedures();
    try (Connection con = ConnectionBase.openConnection(uri, "DBA")) {
      createDatabase(con, year);
    }
    try (Connection con = ConnectionBase.openConnection(uri + "_" + year + "_1", "DBA")) {
      createDatabase(con, year);
    }
  }

  static void createDatabase(Connection con, int year) throws SQLException {
    if (ConnectionBase.tableExists(con, "PARGEST"))
      throw new SQLException("La base de datos ya existe.");
    createSchema(con, year);
    System.out.println("Datos iniciales...");
    new DefaultDataSeeder().seed(con);
    writeStartRows(con, year);
    if (!con.getAutoCommit()) con.commit();
  }

  /**
   * Base schema and the year's accounting parameters, which the base step AddTrdudatColumn reads,
   * then every upgrade step in order (VERSIONBD ends with the last version), then the VAT
   * parameters, whose columns the steps add.
   */
  public static void createSchema(Connection con, int year) throws SQLException {
    System.out.println("Creando tablas...");
    SchemaSetup.createTables(con);
    writeYearParameters(con, year);
    System.out.println("Actualizaciones...");
    new DatabaseUpgrader73(null).upgrade(con, null);
    new UpgradeSteps8(null).upgrade(con, null);
    try (Statement st = con.createStatement()) {
      // No withholding and the plain VAT regimes (no cash-basis, no surcharge) until set.
      st.executeUpdate("INSERT INTO PARIVA (CODIGO,TAXTYPE,TRDUDAT,PORRET,REGASIR,REGCOB,REQUIV) "
          + "VALUES (1,'01','4750000000',0,FALSE,FALSE,FALSE)");
    }
  }

  /**
   * Accounting parameters of the fiscal year: FECHA0 opens it, FECHA1 to FECHA12 end its months
   * and FECHA13 is its last date. The account of 475 is the one that AddTrdudatColumn looks for
   * (PARIVA.TRDUDAT, DUA VAT paid to the tax agency).
   */
  static void writeYearParameters(Connection con, int year) throws SQLException {
    // Accounts of 10 digits, as a new company gets (CompanyCreateDialog2); clients under 430.
    try (PreparedStatement st = con.prepareStatement("INSERT INTO PARCONT (CODIGO,EMPRESA,MONEDA,FECHA0,"
        + "FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,FECHA11,FECHA12,FECHA13,"
        + "NIVMOV,GCLIENTES) VALUES (1,'Empresa',1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,10,'430')")) {
      st.setObject(1, new XDate(year * 10000 + 101));
      for (int month = 1; month <= 12; month++) {
        YearMonth ym = YearMonth.of(year, month);
        st.setObject(month + 1, new XDate(year * 10000 + month * 100 + ym.lengthOfMonth()));
      }
      st.setObject(14, new XDate(year * 10000 + 1231));
      st.executeUpdate();
    }
    try (Statement st = con.createStatement()) {
      st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4750000000','Hacienda Pública, acreedora por IVA',10)");
    }
  }

  private static void writeStartRows(Connection con, int year) throws SQLException {
    try (Statement st = con.createStatement()) {
      st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (1,'Empresa')");
      st.executeUpdate("INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES (1,'Administrador')");
      st.executeUpdate("INSERT INTO USUARIOS (USUARIO,MENPERMISO,EBUSQUEDA,EACCESO) VALUES ('DBA',1,TRUE,TRUE)");
    }
    try (PreparedStatement st = con.prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (1,?)");
        PreparedStatement access = con.prepareStatement("INSERT INTO ACCESOS (USUARIO,EMPRESA,ANYO) VALUES ('DBA',1,?)")) {
      st.setObject(1, year);
      st.executeUpdate();
      access.setObject(1, year);
      access.executeUpdate();
    }
  }
}
