/*
 * Turns a temporary client into a permanent contact. ClientInserter.insertContact creates the
 * record and returns its code. The temporary client's segments, types and documents are then
 * copied under that code, and its documents and record are deleted. The code is handed out as a
 * single CLIENTE row through nextRow. Statements are prepared on first use and reused across runs
 * until close releases them.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Inserts a client and returns its code ('CLIENTE').
 */
public class ClientInsert extends TypedConnection {

  private PreparedStatement segmentQuery;
  private PreparedStatement contactInsert;
  private PreparedStatement typeQuery;
  private PreparedStatement docQuery;
  private PreparedStatement docDelete;
  private PreparedStatement docInsert;
  private PreparedStatement typeInsert;
  private PreparedStatement clientDelete;

  /**
   * Created on the first run and kept for later runs; it produces the new client's code.
   */
  private ClientInserter codeGenerator;

  private boolean pending;
  private final SQLRow row = newRowOf(rowType);
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("CLIENTE", Types.INTEGER);
  }

  @Override
  public void run(XArray in) throws SQLException {

    /* Parameter In:
    array:XArray
    tmp:Integer
    referencia:String
    nombre:String
    nif:String
    direccion:String
    poblacion:String
    codpos:String
    provincia:String
    pais:String
    telefono:String
    fax:String
    serpos:Integer
    email:String
    web:String
    banco:String
    ccc:String
    cuenta:String
    nacimiento:XDate
    observ:String
     */

    Iterator<?> it = in.iterator();
    Integer tmp = (Integer) it.next();
    String referencia = (String) it.next();
    String nombre = (String) it.next();
    String nif = (String) it.next();
    String direccion = (String) it.next();
    String poblacion = (String) it.next();
    String codpos = (String) it.next();
    String provincia = (String) it.next();
    String pais = (String) it.next();
    String telefono = (String) it.next();
    String fax = (String) it.next();
    Integer serpos = (Integer) it.next();
    String email = (String) it.next();
    String web = (String) it.next();
    String banco = (String) it.next();
    String ccc = (String) it.next();
    String cuenta = (String) it.next();
    XDate nacimiento = XDate.get(it.next());
    String observ = (String) it.next();
    assert !it.hasNext();

    // create the client record and get its new code
    if (codeGenerator == null) {
      codeGenerator = new ClientInserter();
      codeGenerator.copyFrom(this);
    }
    Integer code = codeGenerator.insertContact(1, referencia, nombre, nif, direccion, poblacion,
        codpos, provincia, pais, telefono, fax, serpos, email, web, banco, ccc, cuenta,
        nacimiento, observ, 1);

    // These copies need the new code, so they run after the insert. The temporary client is
    // deleted only after its segments, types and documents have been copied.
    insertSegments(tmp, code);
    insertTypes(tmp, code);
    insertDocuments(tmp, code);
    deleteClient(tmp);

    row.set("CLIENTE", code);
    // Set last, so a step that throws does not mark this run's code as ready.
    pending = true;
  }

  private void insertSegments(Integer tmp, Integer code) throws SQLException {
    // copy segments from temp client
    if (segmentQuery == null) {
      segmentQuery = prepareStatement2(
          "SELECT OPERARIO,LINEA,FECHA,SEGTIPO,OBSERV FROM OPERCLISEG "
          + "ORDER BY CLIENTE,LINEA INDEX CLIENTE=?");
    }
    if (contactInsert == null) {
      contactInsert = prepareInsert("CONTACTOSEG", "CONTIP", "CONCOD",
          "OPERARIO", "LINEA", "FECHA", "SEGTIPO", "OBSERV");
    }
    // Segments are read for the temporary client tmp, ordered by line.
    segmentQuery.setObject(1, tmp);
    ResultSet rs = segmentQuery.executeQuery();

    // CONTIP and CONCOD stay the same for the whole copy, so they are bound once at positions 1
    // and 2. Each row refills positions 3 to 7 with its five columns, which is why index2 restarts
    // from index on every row.
    int index = 1;
    contactInsert.setObject(index++, "C");
    contactInsert.setObject(index++, code);
    while (rs.next()) {
      int index2 = index;
      for (int column = 1; column <= 5; ++column) {
        contactInsert.setObject(index2++, rs.getObject(column));
      }
      contactInsert.executeUpdate();
    }
  }

  private void insertTypes(Integer tmp, Integer code) throws SQLException {
    if (typeQuery == null) {
      typeQuery = prepareStatement2(
          "SELECT TIPO FROM OPERCLITIPOS ORDER BY CLIENTE,TIPO INDEX CLIENTE=?");
    }
    if (typeInsert == null) {
      typeInsert = prepareInsert("CLITIPOS", "CLIENTE", "TIPO");
    }

    typeQuery.setObject(1, tmp);
    ResultSet rs = typeQuery.executeQuery();

    // The new code stays bound at position 1 and only TIPO at position 2 changes per row, so each
    // temporary type becomes one CLITIPOS row.
    typeInsert.setObject(1, code);
    while (rs.next()) {
      typeInsert.setObject(2, rs.getObject(1));
      typeInsert.executeUpdate();
    }
  }

  private void insertDocuments(Integer tmp, Integer code) throws SQLException {
    // copy documents from temp client
    if (docQuery == null) {
      docQuery = prepareStatement2(
          "SELECT FILE,NOMBRE,FECHA,OBSERV FROM DOCOPERCLIENTES ORDER BY CODIGO INDEX CODIGO=?");
    }
    if (docDelete == null) {
      docDelete = prepareStatement2("DELETE FROM DOCOPERCLIENTES WHERE CODIGO=?");
    }
    if (docInsert == null) {
      docInsert = prepareInsert("DOCCONTACTOS", "FILE", "NOMBRE", "FECHA", "OBSERV", "TIPO",
          "CODIGO");
    }

    docQuery.setObject(1, tmp);
    ResultSet rs = docQuery.executeQuery();

    // The query selects four columns, so TIPO and CODIGO land at positions 5 and 6, matching the
    // order given to prepareInsert. They are bound before the loop because they are the same for
    // every row.
    int docCols = rs.getMetaData().getColumnCount();
    docInsert.setObject(docCols + 1, "C");
    docInsert.setObject(docCols + 2, code);
    while (rs.next()) {
      for (int column = 1; column <= docCols; ++column) {
        docInsert.setObject(column, rs.getObject(column));
      }
      docInsert.executeUpdate();
    }

    // delete all client documents, even if none was copied
    docDelete.setObject(1, tmp);
    docDelete.executeUpdate();
  }

  private void deleteClient(Integer tmp) throws SQLException {
    // delete temp client, must exist
    if (clientDelete == null) {
      clientDelete = prepareStatement2("DELETE FROM OPERCLIENTES WHERE CODIGO=?");
    }
    clientDelete.setObject(1, tmp);
    if (clientDelete.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  /**
   * Returns the code row once after a successful run and null on every later call until the next
   * run, so callers read exactly one row.
   */
  @Override
  public SQLRow nextRow() {
    boolean ret = pending;
    pending = false;
    return ret ? row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(segmentQuery);
    segmentQuery = null;
    closeResource(contactInsert);
    contactInsert = null;
    closeResource(typeQuery);
    typeQuery = null;
    closeResource(typeInsert);
    typeInsert = null;
    closeResource(docQuery);
    docQuery = null;
    closeResource(docDelete);
    docDelete = null;
    closeResource(docInsert);
    docInsert = null;
    closeResource(clientDelete);
    clientDelete = null;
    closeResource(codeGenerator);
  }
}
