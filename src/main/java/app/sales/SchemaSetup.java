package app.sales;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import data.jdbc.ConnectionBase;

/**
 * Esquema base de la base de datos de gestión (el que precede a los pasos de actualización), leído
 * del recurso schema.sql: una sentencia del dialecto BD4 por bloque acabado en ';'.
 */
public class SchemaSetup {

  static final String RESOURCE = "schema.sql";

  /** The statements of the schema resource, in order. */
  public static List<String> statements() throws SQLException {
    try (InputStream in = SchemaSetup.class.getResourceAsStream(RESOURCE)) {
      if (in == null) throw new SQLException("No se encuentra el esquema: " + RESOURCE);
      StringBuilder sql = new StringBuilder();
      List<String> list = new ArrayList<>();
      for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("--")) continue;
        sql.append(sql.length() == 0 ? "" : " ").append(line);
        if (line.endsWith(";")) {
          list.add(sql.substring(0, sql.length() - 1));
          sql.setLength(0);
        }
      }
      return list;
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  /** Creates every table of the base schema. */
  public static void createTables(Connection connection) throws SQLException {
    try (Statement st = connection.createStatement()) {
      for (String sql : statements()) st.executeUpdate(sql);
    }
  }

  /**
   * Creates the base tables that the step's database lacks, so that a step run on an older
   * database finds the tables it alters.
   */
  public static void prepare(MigrationStep step) throws SQLException {
    Connection connection = step.getConnection();
    try (Statement st = connection.createStatement()) {
      for (String sql : statements()) {
        if (!sql.startsWith("CREATE TABLE ")) continue;
        String table = sql.substring(13, sql.indexOf(' ', 13));
        if (!ConnectionBase.tableExists(connection, table)) st.executeUpdate(sql);
      }
    }
  }
}
