/*
 * Serves a web front end's commands against the sales database. run takes one sentence whose first
 * element is a command code, dispatches it to a handler, and the handler reads the remaining
 * elements as positional arguments. Handlers fill the single shared row, whose columns are laid
 * out in rowType, and set rowReady; nextRow then returns that row once. Before each command run
 * clears the row and the flag, and it brackets the handler with sudoBeginIfUser and sudoEndIfUser
 * for "WEBUSER". Commands look up connection and mail settings, log in representatives or clients,
 * sign clients up, update profiles and passwords, and send mail through a lazily created Mailer
 * that close releases.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.Transaction;
import data.jdbc.TypedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.Md5Util;
import lib.util.XArray;
import lib.util.XDate;

public class WebAccess extends TypedConnection {
  /**
   * Created by the first EMAIL command and reused by later ones; close releases it.
   */
  private Mailer mailer;
  /**
   * True only while row holds a result from the last command; nextRow consumes it.
   */
  private boolean rowReady;

  /**
   * A single row is reused by every command, and run resets it to nulls, so fields loaded by an
   * earlier command never show up in a later result.
   */
  private final SQLRow row = newRowOf (rowType);

  /**
   * Column layout of the result row; every field name passed to row.set must be declared here.
   */
  private static final SQLRowType rowType = new SQLRowType ();

  static {
    // REPRESENTANTE is set only by a representative login. CODIGO holds the WEBCONEX code after
    // CONNECT and the client code after a login, signup or e-mail check.
    rowType.add ("REPRESENTANTE", Types.INTEGER);
    rowType.add ("CODIGO"       , Types.INTEGER);
    rowType.add ("RAIZ"         , Types.CHAR);
    rowType.add ("ANYO"         , Types.INTEGER);
    rowType.add ("EMPRESA"      , Types.INTEGER);

    rowType.add ("NOMBRE"   , Types.CHAR);

    rowType.add ("EMAIL"      , Types.CHAR);
    rowType.add ("TIPONIF"    , Types.INTEGER);
    rowType.add ("DNICIF"     , Types.CHAR);
    rowType.add ("DOMICILIO"  , Types.CHAR);
    rowType.add ("DOMICILIO2" , Types.CHAR);
    rowType.add ("CPOSTAL"    , Types.CHAR);
    rowType.add ("POBLACION"  , Types.CHAR);
    rowType.add ("PROVINCIA"  , Types.CHAR);
    rowType.add ("PAIS"       , Types.CHAR);
    rowType.add ("TELEFONO"   , Types.CHAR);
    rowType.add ("IVA"        , Types.BIT);
    rowType.add ("REQUIV"     , Types.BIT);
    rowType.add ("WEBIVAINCL" , Types.BIT);
    rowType.add ("WEBCOMPRA"  , Types.CHAR);
    // Holds an XArray of the client's types, or null when the client has none.
    rowType.add ("CLITIPOS"   , Types.ARRAY);

    rowType.add ("MAILFROM", Types.CHAR);
    rowType.add ("MAILSMTP", Types.CHAR);
    rowType.add ("MAILPORT", Types.INTEGER);
    rowType.add ("MAILSECUR", Types.CHAR);
    rowType.add ("MAILTRUST", Types.BIT);
    rowType.add ("MAILUSER", Types.CHAR);
    rowType.add ("MAILPASS", Types.BINARY);
  }

  @Override
  public void run (XArray sentences) throws SQLException {
    // Exactly one sentence is expected per call. Each handler consumes the remaining elements in a
    // fixed order and asserts that none are left over.
    assert sentences.size() == 1;
    Iterator sentence = ((XArray) sentences.get (0)).iterator();
    String code = (String) sentence.next();

    // Cleared before dispatch, so a command that throws leaves nextRow returning null.
    rowReady = false;
    row.setNulls();

    sudoBeginIfUser ("WEBUSER");
    try {
      // An unknown command code raises AssertionError rather than SQLException.
      if ("CONNECT".equals (code))
        handleConnect (sentence);
      else if ("LOGIN".equals (code))
        handleLogin (sentence);
      else if ("CLIENTE".equals (code))
        handleClient (sentence);
      else if ("EMAIL".equals (code))
        handleEmail (sentence);
      else if ("SIGNUP".equals (code))
        handleSignup (sentence);
      else if ("UPDATE".equals (code))
        handleUpdate (sentence);
      else if ("CHECK_EMAIL".equals (code))
        handleCheckEmail (sentence);
      else if ("WEBPASS".equals (code))
        handlePasswordChange (sentence);
      else if ("UPDATE_REP".equals (code))
        handleRepPasswordUpdate (sentence);
      else
        throw new AssertionError();
    } finally {
      // In the finally block, so the sudo bracket is closed even when a handler throws.
      sudoEndIfUser ("WEBUSER");
    }
  }

  private void handleConnect (Iterator sentence) throws SQLException {
    String clientId = (String) sentence.next();
    assert !sentence.hasNext();

    // The order matters. loadConnectionInfo supplies CODIGO, RAIZ and EMPRESA for loadFiscalYear's
    // URL, and loadMailConfig also needs the ANYO that loadFiscalYear stores.
    loadConnectionInfo (clientId);
    loadFiscalYear();
    loadMailConfig();

    rowReady = true;
  }

  private void loadConnectionInfo (String clientId) throws SQLException {
    try (PreparedStatement stmt = prepareStatement2 ("SELECT CODIGO,RAIZ,EMPRESA FROM WEBCONEX WHERE CLIENTE=?")) {
      stmt.setObject (1, clientId);
      ResultSet rs = stmt.executeQuery();

      // A client id with no WEBCONEX entry fails the whole CONNECT.
      if (!rs.next())
        throw new SQLException ("No se puede acceder a: " + clientId);
      row.set ("CODIGO" , rs);
      row.set ("RAIZ" , rs);
      row.set ("EMPRESA" , rs);
    }
  }

  private void loadFiscalYear() throws SQLException {
    Integer sw = row.getInteger ("CODIGO");
    String baseUrl = row.getString ("RAIZ");
    Integer company = row.getInteger ("EMPRESA");
    // With CODIGO 3 and RAIZ "ventas" the URL is "3/ventas"; with a null CODIGO it is just
    // "ventas".
    String url =  (sw == null ? "" : sw + "/") + baseUrl;
    
    try (
      Connection conn = openConnection (url, "DBA");
      Statement stmt = conn.createStatement();
    ) {
      // Only the first row is read, so one row per fetch is enough.
      stmt.setFetchSize (1);
      // Rows are restricted to the company and sorted by ANYO descending, so the first row carries
      // the latest year.
      String sql = "SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=" + company;
      ResultSet rs = stmt.executeQuery (sql);
      if (!rs.next())
        throw new SQLException ("No se ha definido el acceso.");
      row.set ("ANYO", rs);
    }
  }

  private void loadMailConfig() throws SQLException {
    Integer sw = row.getInteger ("CODIGO");
    String baseUrl = row.getString ("RAIZ");
    Integer year = row.getInteger ("ANYO");
    Integer company = row.getInteger ("EMPRESA");
    // With RAIZ "ventas", ANYO 24 and EMPRESA 2 the database name is "ventas_24_2", which becomes
    // "3/ventas_24_2" when CODIGO is 3.
    String database = baseUrl + "_" + year + "_" + company;
    String url =  (sw == null ? "" : sw + "/") + database;

    try (
      Connection conn = openConnection (url, "DBA");
      Statement stmt = conn.createStatement();
    ) {
      // Mail settings come only from the PARWEB record with code 1.
      String sql = "SELECT MAILFROM,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS " +
                   "FROM PARWEB WHERE CODIGO=1";
      ResultSet rs = stmt.executeQuery (sql);
      if (!rs.next())
        throw new SQLException ("No hay configuración.");
      row.set ("MAILFROM", rs);
      row.set ("MAILSMTP", rs);
      row.set ("MAILPORT", rs);
      row.set ("MAILSECUR", rs);
      row.set ("MAILTRUST", rs);
      row.set ("MAILUSER", rs);
      row.set ("MAILPASS", rs);
    }
  }

  private void handleLogin (Iterator sentence) throws SQLException {
    String id = (String) sentence.next();
    String password = (String) sentence.next();
    assert !sentence.hasNext();
    // A missing id or password is rejected with the same message as a wrong password.
    if (id == null || password == null)
      throw new SQLException ("Acceso denegado.");

    // This statement is passed on to loginClient, which uses it to query the client types.
    try (Statement stmt = createStatement2()) {
      // Representatives are tried first. The client lookup runs only when no representative
      // contact has that e-mail. A representative found with a wrong password throws at once,
      // without falling back to clients.
      if (!loginRepresentative (id, password))
        loginClient (id, password, stmt);
    }
  }

  private void loginClient (String id, String password, Statement stmt)
      throws SQLException {
    String sql = "SELECT " +
                   "CODIGO,NOMBREF,EMAIL,C.MONEDA,C.WEBPASS,C.IVA,C.REQUIV,C.WEBIVAINCL,C.WEBCOMPRA" +
                   ",TIPONIF,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,P.NOMBRE,TELEFONO1 " +
                      "FROM CONTACTOS,CLIENTES C,PAISES P WHERE CODIGO=C.CODIGO AND CODPAIS=P.CODIGO " +
                      "ORDER BY TIPO,EMAIL,CODIGO INDEX TIPO='C',EMAIL=?";
    try (PreparedStatement query = prepareStatement2 (sql)) {
      query.setObject (1, id);
      ResultSet rs = query.executeQuery();
      if (!rs.next())
        throw new SQLException ("Acceso denegado.");
      byte[] bytes = (byte[]) rs.getObject ("C.WEBPASS");
      // WEBPASS stores a digest, so the typed password is checked with Md5Util.matches. A null
      // digest means web access is not enabled.
      if (bytes == null || !Md5Util.matches (bytes, password))
        throw new SQLException ("Acceso denegado.");

      // The row is filled before the duplicate check. If that check throws, rowReady stays false
      // and nothing is returned.
      loadClientFields (rs);
      // A second client contact with the same e-mail makes the login fail instead of picking one
      // of them.
      if (rs.next())
        throw new SQLException ("Hay más de un cliente con el mismo e-mail.");
      // Must run after loadClientFields, because loadClientTypes reads CODIGO from the row.
      // Running a new query on stmt also leaves the prepared query's rs untouched.
      loadClientTypes (stmt);

      rowReady = true;
    }
  }

  private void loadClientFields (ResultSet rs) throws SQLException {
    // Only clients whose currency column is 1 can be loaded; any other value rejects the login or
    // lookup.
    if (rs.getInt ("C.MONEDA") != 1)
      throw new SQLException ("El cliente " + rs.getObject ("CODIGO") + " no tiene moneda contable (1).");

    // The contact's free-text PAIS wins. The country table's name is used only when that text is
    // null.
    String country = rs.getString ("PAIS");
    if (country == null)
      country = rs.getString ("P.NOMBRE");

    row.set ("CODIGO", rs);
    // The three-argument set copies a differently named result column into a row field.
    row.set ("NOMBRE", rs, "NOMBREF");
    row.set ("EMAIL", rs);
    row.set ("TIPONIF", rs);
    row.set ("DNICIF", rs);
    row.set ("DOMICILIO", rs);
    row.set ("DOMICILIO2", rs);
    row.set ("CPOSTAL", rs);
    row.set ("POBLACION", rs);
    row.set ("PROVINCIA", rs);
    row.set ("PAIS", country);
    row.set ("TELEFONO", rs, "TELEFONO1");
    

    row.set ("IVA", rs, "C.IVA");
    row.set ("REQUIV", rs, "C.REQUIV");
    row.set ("WEBIVAINCL", rs, "C.WEBIVAINCL");
    row.set ("WEBCOMPRA", rs, "C.WEBCOMPRA");
  }

  private boolean loginRepresentative (String id, String password)
      throws SQLException {
    String sql = "SELECT CODIGO,NOMBREF,R.WEBPASS FROM CONTACTOS,REPRESENTANTES R " +
                       "WHERE CODIGO=R.CODIGO ORDER BY TIPO,EMAIL,CODIGO INDEX TIPO='R',EMAIL=?";
    try (PreparedStatement query = prepareStatement2 (sql)) {
      query.setObject (1, id);
      ResultSet rs = query.executeQuery();
      if (!rs.next())
        return false;
      byte[] bytes = (byte[]) rs.getObject ("R.WEBPASS");
      if (bytes == null || !Md5Util.matches (bytes, password))
        throw new SQLException ("Acceso denegado.");

      // Only REPRESENTANTE and NOMBRE are filled; all client fields stay null.
      row.set ("REPRESENTANTE", rs, "CODIGO");
      row.set ("NOMBRE", rs, "NOMBREF");
      rowReady = true;
      return true;
    }
  }

  private void handleClient (Iterator sentence) throws SQLException {
    // The first argument is the client code and the second the representative code.
    Integer clientId = (Integer) sentence.next();
    Integer repId = (Integer) sentence.next();
    assert !sentence.hasNext();

    try (Statement stmt = createStatement2()) {
      // The C.REPRESENTANTE condition means a client is found only when it belongs to the given
      // representative.
      String sql = "SELECT " +
                     "CODIGO,NOMBREF,EMAIL,C.MONEDA,C.IVA,C.REQUIV,C.WEBIVAINCL,C.WEBCOMPRA," +
                        "TIPONIF,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,P.NOMBRE,TELEFONO1 " +
                        "FROM CONTACTOS,CLIENTES C,PAISES P " +
                        "WHERE TIPO='C' AND CODIGO=" + clientId + " AND CODIGO=C.CODIGO " +
                        "AND CODPAIS=P.CODIGO AND C.REPRESENTANTE=" + repId;
      ResultSet rs = stmt.executeQuery (sql);
      if (!rs.next())
        throw new SQLException ("Acceso denegado.");

      loadClientFields (rs);
      // Called after loadClientFields has finished with rs, because running another query on the
      // same Statement closes its open ResultSet.
      loadClientTypes (stmt);
      rowReady = true;
    }
  }

  private void loadClientTypes (Statement stmt)
      throws SQLException {
    XArray sw = null;
    // Relies on CODIGO having been set in the row by loadClientFields.
    String sql = "SELECT TIPO FROM CLITIPOS WHERE CLIENTE=" + row.get ("CODIGO");
    ResultSet rs = stmt.executeQuery (sql);
    while (rs.next()) {
      // The array is created only when the first type arrives, so a client without types gets null
      // rather than an empty array.
      if (sw == null)
        sw = new XArray();
      sw.add (rs.getObject ("TIPO"));
    }
    row.set ("CLITIPOS", sw);
  }

  private void handleEmail (Iterator sentence) throws SQLException {
    String address = (String) sentence.next();
    String header = (String) sentence.next();
    String body = (String) sentence.next();
    assert !sentence.hasNext();

    // The mailer copies its settings from this connection the first time it is needed.
    if (mailer == null) {
      mailer = new Mailer();
      mailer.copyFrom (this);
    }
    // The mailer's signature is appended to the body after a blank line.
    mailer.sendMail (address, header, body + "\n\n" + mailer.getSignature());
  }

  private void handleSignup (Iterator sentence) throws SQLException {
    String name = (String) sentence.next();
    String address = (String) sentence.next();
    String password = (String) sentence.next();
    Integer nifType = (Integer) sentence.next();
    String nif = (String) sentence.next();
    String domicile = (String) sentence.next();
    String domicile2 = (String) sentence.next();
    String postCode = (String) sentence.next();
    String city = (String) sentence.next();
    String province = (String) sentence.next();
    String countryName = (String) sentence.next();
    String tel = (String) sentence.next();
    assert !sentence.hasNext();

    // The insert and both duplicate checks share one transaction, and commit is reached only when
    // both checks pass.
    try (Transaction trn = beginTransaction()) {
      try (
        PreparedStatement stmt1 = prepareStatement2 ("SELECT TIPOCLI,WEBIVAINCL,WEBCOMPRA FROM PARWEB WHERE CODIGO=1");
        ClientInserter inserter = new ClientInserter();
        PreparedStatement stmt2 = prepareStatement2 ("SELECT IVA,REQUIV FROM CLIENTES WHERE CODIGO=?");
      ) {
        ResultSet rs = stmt1.executeQuery();
        // Signup needs the PARWEB record with code 1 for the default client type and the web
        // settings.
        if (!rs.next())
          throw new SQLException ("Error al leer la configuración.");

        inserter.copyFrom(this);
        Integer clientId = inserter.insertClientRecord (null, (Integer) rs.getObject ("TIPOCLI"),
            name, null, domicile, domicile2, postCode, city, province,
            countryName, nif, findCountryCode (countryName), nifType, tel,
            null, null, address, null,
            null, new XDate(), null, Integer.valueOf (1),
            null, null, address, password,
            rs.getBoolean ("WEBIVAINCL"), rs.getString ("WEBCOMPRA")
        );

        // Both checks run after the insert, so the new record is counted. One existing client with
        // the same e-mail plus the new one gives two rows, and the check throws before commit.
        checkDuplicateEmail (address);
        checkDuplicateNif (nif);
        trn.commit();

        // After the commit, the IVA and REQUIV values stored for the new client are read back.
        stmt2.setObject (1, clientId);
        ResultSet rs2 = stmt2.executeQuery();
        rs2.next();
        row.set ("CODIGO", clientId);

        row.set ("IVA", rs2);
        row.set ("REQUIV", rs2);
        // WEBIVAINCL and WEBCOMPRA come from the PARWEB result, the same values given to the
        // inserter.
        row.set ("WEBIVAINCL", rs);
        row.set ("WEBCOMPRA", rs);
        rowReady = true;
      }
    }
  }

  private void handleUpdate (Iterator sentence) throws SQLException {
    Integer id = (Integer) sentence.next();
    String address = (String) sentence.next();
    String oldPassword = (String) sentence.next();
    String newPassword = (String) sentence.next();
    String domicile = (String) sentence.next();
    String domicile2 = (String) sentence.next();
    String postCode = (String) sentence.next();
    String city = (String) sentence.next();
    String province = (String) sentence.next();
    String countryName = (String) sentence.next();
    String tel = (String) sentence.next();
    assert !sentence.hasNext();

    // A password change is requested when either password field is non-empty. In that case the old
    // password must match the stored digest.
    boolean change = oldPassword != null && oldPassword.length() > 0
                       || newPassword != null && newPassword.length() > 0;

    String sql = "SELECT EXCLUSIVE WEBPASS,FACMAIL,C.EMAIL FROM CLIENTES,CONTACTOS C " +
                   "WHERE CODIGO=? AND 'C'=C.TIPO AND CODIGO=C.CODIGO";
    String emailFac;
    try (PreparedStatement stmt = prepareStatement2 (sql)) {
      stmt.setObject (1, id);
      ResultSet rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException ("Error al comprobar los datos.");
      byte[] bytes = (byte[]) rs.getObject ("WEBPASS");
      // The check is skipped when no change is requested, so a profile-only update needs no
      // password.
      if (change && (bytes == null || oldPassword == null || !Md5Util.matches (bytes, oldPassword)))
        throw new SQLException ("La contraseña actual es incorrecta.");
      emailFac = rs.getString ("FACMAIL");
      if (checkDuplicateInvoiceEmail (emailFac, rs.getString ("C.EMAIL")))
        emailFac = address;
    }

    try (
      Transaction trn = beginTransaction();
      PreparedStatement stmt = prepareStatement2 (
        "UPDATE CONTACTOS SET EMAIL=?,DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,CODPAIS=?,PAIS=?,TELEFONO1=? WHERE TIPO='C' AND CODIGO=?"
      );
    ) {
      // The running index keeps the setObject calls aligned with the placeholders in order.
      int i = 0;

      stmt.setObject (++i, address);
      stmt.setObject (++i, domicile);
      stmt.setObject (++i, domicile2);
      stmt.setObject (++i, postCode);
      stmt.setObject (++i, city);
      stmt.setObject (++i, province);
      // CODPAIS can become null when the name is unknown or ambiguous, while PAIS still keeps the
      // name as typed.
      stmt.setObject (++i, findCountryCode (countryName));
      stmt.setObject (++i, countryName);
      stmt.setObject (++i, tel);
      stmt.setObject (++i, id);

      // No row updated means no client contact has this code.
      if (stmt.executeUpdate() == 0)
        throw new SQLException ("No se han actualizado los datos.");
      // An empty new password leaves WEBPASS unchanged and updates only FACMAIL.
      updateClientAccount (id, emailFac, newPassword);
      // Checked after the update, so the client's own new address counts once and a second holder
      // makes the update throw before commit.
      checkDuplicateEmail (address);
      trn.commit();
    }
  }

  private void updateClientAccount (Integer id, String emailFac, String password)
      throws SQLException {
    boolean change = password != null && password.length() > 0;

    StringBuilder b = new StringBuilder();
    // The SQL is built to match the parameters set below: three placeholders when the password
    // changes, otherwise two.
    b.append ("UPDATE CLIENTES SET FACMAIL=?");
    if (change)
      b.append (",WEBPASS=?");
    b.append (" WHERE CODIGO=?");

    try (PreparedStatement stmt = prepareStatement2 (b.toString())) {
      int i = 0;

      stmt.setObject (++i, emailFac);
      if (change)
        stmt.setObject (++i, Md5Util.digestString (password));
      stmt.setObject (++i, id);

      if (stmt.executeUpdate() == 0)
        throw new SQLException ("No se han actualizado los datos.");
    }
  }

  private void checkDuplicateEmail (String address) throws SQLException {
    String sql = "SELECT EMAIL FROM CONTACTOS ORDER BY TIPO,EMAIL,CODIGO INDEX TIPO='C',EMAIL=?";
    try (PreparedStatement stmt = prepareStatement2 (sql)) {
      // Only two rows are needed to tell whether the address is shared.
      stmt.setFetchSize (2);
      stmt.setObject (1, address);
      ResultSet rs = stmt.executeQuery();
      // One match is allowed, since it is normally the caller's own record; two or more throw.
      if (rs.next() && rs.next())
        throw new SQLException ("Hay al menos dos clientes con el mismo e-mail: " + address);
    }
  }

  /** True when the invoice e-mail is the contact's own, so it follows the contact's new address. */
  private static boolean checkDuplicateInvoiceEmail (String invoiceEmail, String contactEmail) {
    return invoiceEmail != null && invoiceEmail.equalsIgnoreCase (contactEmail);
  }

  private void checkDuplicateNif (String nif) throws SQLException {
    // A missing NIF skips the check, so clients without one never collide.
    if (nif == null)
      return;

    String sql = "SELECT DNICIF FROM CONTACTOS ORDER BY DNICIF,TIPO,CODIGO INDEX DNICIF=?,TIPO='C'";
    try (PreparedStatement stmt = prepareStatement2 (sql)) {
      stmt.setFetchSize (2);
      stmt.setObject (1, nif);
      ResultSet rs = stmt.executeQuery();
      if (rs.next() && rs.next())
        throw new SQLException (
            "Hay al menos dos clientes con el mismo NIF: " + nif + "\n" +
                                    "Por favor, contacte con nosotros."
        );
    }
  }

  private String findCountryCode (String countryName)
      throws SQLException {
    if (countryName == null)
      return null;
    // Spain is resolved to "ES" without a query.
    if ("ESPAÑA".equalsIgnoreCase (countryName))
      return "ES";

    String sql = "SELECT CODIGO FROM PAISES WHERE NOMBRE LIKE ?";
    try (PreparedStatement stmt = prepareStatement2 (sql)) {
      stmt.setFetchSize (1);
      // Spaces become wildcards and the name is wrapped in them, so "costa rica" becomes
      // "%costa%rica%".
      stmt.setObject (1, "%" + countryName.replace (' ', '%') + "%");
      ResultSet rs = stmt.executeQuery();
      if (!rs.next())
        return null;
      String id = rs.getString ("CODIGO");
      // More than one matching country yields null rather than an arbitrary pick.
      if (rs.next())
        return null;
      return id;
    }
  }

  /**
   * Succeeds only when the e-mail belongs to exactly one client contact and that client has a web
   * password; the client code is returned in the row.
   */
  private void handleCheckEmail (Iterator sentence) throws SQLException {
    String address = (String) sentence.next();
    assert !sentence.hasNext();

    String sql = "SELECT CODIGO,C.WEBPASS FROM CONTACTOS,CLIENTES C " +
                       "WHERE CODIGO=C.CODIGO ORDER BY TIPO,EMAIL,CODIGO INDEX TIPO='C',EMAIL=?";
    try (PreparedStatement stmt = getConnection().prepareStatement (sql)) {
      // Two rows are enough to detect a shared address.
      stmt.setFetchSize (2);
      stmt.setObject (1, address);
      ResultSet rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException ("El e-mail no está registrado.");
      Integer id = (Integer) rs.getObject ("CODIGO");
      Object sw = rs.getObject ("C.WEBPASS");
      if (rs.next())
        throw new SQLException ("Hay más de un cliente con el mismo e-mail.");
      // A client without a stored password digest has no web access, even though the e-mail is
      // registered.
      if (sw == null)
        throw new SQLException ("El e-mail no tiene permiso de acceso.");
      row.set ("CODIGO", id);
      rowReady = true;
    }
  }

  /**
   * Stores the digest of the given password for the client code. Commit happens only when a row
   * was actually updated.
   */
  private void handlePasswordChange (Iterator sentence) throws SQLException {
    Integer id = (Integer) sentence.next();
    String password = (String) sentence.next();
    assert !sentence.hasNext();

    try (Transaction trn = new Transaction (getConnection())) {
      String sql = "UPDATE CLIENTES SET WEBPASS=? WHERE CODIGO=?";
      try (PreparedStatement stmt = getConnection().prepareStatement (sql)) {
        stmt.setObject (1, Md5Util.digestString (password));
        stmt.setObject (2, id);
        if (stmt.executeUpdate() == 0)
          throw new SQLException ("No se ha podido actualizar la contraseña.");
        trn.commit();
      }
    }
  }

  /**
   * Representatives must supply their current password. It is compared with the stored digest
   * before the new digest is written in the same transaction.
   */
  private void handleRepPasswordUpdate (Iterator sentence) throws SQLException {
    Integer id = (Integer) sentence.next();
    String oldPassword = (String) sentence.next();
    String newPassword = (String) sentence.next();
    assert !sentence.hasNext();

    try (Transaction trn = beginTransaction()) {
      String sql = "SELECT EXCLUSIVE WEBPASS FROM REPRESENTANTES WHERE CODIGO=?";
      try (
        PreparedStatement stmt1 = prepareStatement2 (sql);
        PreparedStatement stmt2 = prepareStatement2 ("UPDATE REPRESENTANTES SET WEBPASS=? WHERE CODIGO=?");
      ) {
        stmt1.setObject (1, id);
        ResultSet rs = stmt1.executeQuery();
        if (!rs.next())
          throw new SQLException ("Error al comprobar la contraseña.");
        if (!Md5Util.matches ((byte[]) rs.getObject ("WEBPASS"), oldPassword))
          throw new SQLException ("La contraseña actual es incorrecta.");
        stmt2.setObject (1, Md5Util.digestString (newPassword));
        stmt2.setObject (2, id);
        if (stmt2.executeUpdate() == 0)
          throw new SQLException ("No se ha actualizado la contraseña.");
        trn.commit();
      }
    }
  }

  // The loaded row is returned only once after a successful command.
  @Override
  public SQLRow nextRow() {
    // The flag is read and cleared together, so a second call after one command returns null.
    boolean f = rowReady;
    rowReady = false;
    return f ? row : null;
  }

  @Override
  public void close() throws SQLException {
    // Only the Mailer is released here; it exists only if an EMAIL command has run.
    closeResource (mailer);
  }
}
