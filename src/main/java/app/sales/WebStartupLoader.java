/*
 * Builds one row of startup data for the web shop: company name, PARWEB display and ordering
 * settings, the visible category tree with the client types of each category, and the tax rates.
 * run fills the shared row through four loaders in sequence, each writing its own columns, and
 * sets ready only if all of them succeed. nextRow returns the row once, and close releases the
 * prepared statements that the loaders cache between runs.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class WebStartupLoader extends TypedConnection {
  
  @Override
  public void run(XArray params) throws SQLException {
    // The loaders run between sudoBeginIfUser and sudoEndIfUser for WEBUSER. The finally makes the
    // end call happen even when a loader throws; ready then stays false, so nextRow returns null.
    sudoBeginIfUser("WEBUSER");
    try {
      loadCompany();
      loadWebParams();
      loadCategories();
      loadIvaTypes();
      this.ready = true;
    } finally {
      sudoEndIfUser("WEBUSER");
    }
  }
  
  private void loadCompany() throws SQLException {
    // The database name is taken as <product>_..._<company code>
    String url = getConnection().getMetaData().getURL();
    // Example: a URL ending in /abc_x_12 gives s1 abc_x_12, product abc from before the first
    // underscore and company code 12 from after the last. The name needs an underscore and digits
    // after the last one, or substring or parseInt throws.
    String s1 = url.substring(url.lastIndexOf('/') + 1);
    int p1 = s1.indexOf('_');
    int p2 = s1.lastIndexOf('_');
    String prod = s1.substring(0, p1);
    Integer code = Integer.parseInt(s1.substring(p2 + 1));
    // The company list is read from the product's database, opened here as DBA and closed together
    // with the statement when the block ends.
    try (Connection c2 = connectWithUser(prod, "DBA");
         PreparedStatement st = c2.prepareStatement("SELECT NOMBRE FROM EMPRESAS WHERE CODIGO=?")) {
      st.setObject(1, code);
      ResultSet rs = st.executeQuery();
      rs.next();
      this.row.set("EMPRESA", rs, "NOMBRE");
    }
  }
  
  private void loadWebParams() throws SQLException {
    // Prepared once and reused until close; settings row 1 is joined to its logo through LOGOTIPO.
    if (this.webStatement == null) {
      this.webStatement = prepareStatement2("SELECT NOMBRE,TITULO,L.IMAGEN,LOGOALTO,LOGOFONDO,LOGOCOLOR,PEDSERIE,ABIERTA,"
                      + "SIGNUP,VERPVP,CARRITO,IVANOMBRE,ALMACEN,WEB,CONTACTO,CONDICIONES,COOKIES,PIE,TRANSBANC,"
                      + "TPVURL,TPVFUC,TPVCLAVE,TPVNUM "
                      + "FROM PARWEB,LOGOTIPOS L "
                      + "WHERE CODIGO=1 AND LOGOTIPO=L.CODIGO");
    }
    ResultSet rs = this.webStatement.executeQuery();
    rs.next();
    this.row.set("NOMBRE", rs);
    this.row.set("TITULO", rs);
    this.row.set("LOGOTIPO", rs, "L.IMAGEN");
    this.row.set("LOGOALTO", rs);
    this.row.set("LOGOFONDO", rs);
    this.row.set("LOGOCOLOR", rs);
    this.row.set("PEDSERIE", rs);
    this.row.set("ABIERTA", rs);
    this.row.set("SIGNUP", rs);
    this.row.set("VERPVP", rs);
    this.row.set("CARRITO", rs);
    this.row.set("IVANOMBRE", rs);
    this.row.set("ALMACEN", rs);
    this.row.set("WEB", rs);
    this.row.set("CONTACTO", rs);
    this.row.set("CONDICIONES", rs);
    this.row.set("COOKIES", rs);
    this.row.set("PIE", rs);
    // The TPV columns are not copied into the row; they only decide TARJETA.
    this.row.set("TRANSBANC", readTransbanc(rs));
    this.row.set("TARJETA", Boolean.valueOf(hasTpvConfig(rs)));
  }
  
  private String readTransbanc(ResultSet rs) throws SQLException {
    String trimmed;
    String raw = rs.getString("TRANSBANC");
    // Example: ' abc ' becomes abc, while null or all blanks become null, so a blank value is
    // stored as absent.
    return (raw == null || (trimmed = raw.trim()).isEmpty()) ? null : trimmed;
  }
  
  private boolean hasTpvConfig(ResultSet rs) throws SQLException {
    // TARJETA is true only when all four are non-null; an empty string still counts as set.
    return (rs.getObject("TPVURL") != null && rs.getObject("TPVFUC") != null && rs.getObject("TPVCLAVE") != null
           && rs.getObject("TPVNUM") != null);
  }
  
  private void loadCategories() throws SQLException {
    if (this.categoriasStatement == null)
      this.categoriasStatement = prepareStatement2("SELECT * FROM WCATEGORIAS WHERE NOT OCULTA ORDER BY PADRE,LINEA");
    XArray categorias = new XArray();
    // Each entry holds code, name, parent, description, keywords, details and the list of client
    // types, in that order. Hidden categories are skipped and the rest come ordered by PADRE, then
    // LINEA.
    this.row.set("CATEGORIAS", categorias);
    ResultSet rs = this.categoriasStatement.executeQuery();
    while (rs.next()) {
      String cod = rs.getString("CODIGO");
      XArray param = new XArray(5);
      param.add(cod);
      param.add(rs.getObject("NOMBRE"));
      param.add(rs.getObject("PADRE"));
      param.add(rs.getObject("DESCRIP"));
      param.add(rs.getObject("KEYWORDS"));
      param.add(rs.getObject("DETALLES"));
      // Runs one extra query per category on its own statement, while the result set of
      // categoriasStatement is still being walked.
      param.add(loadCategoryTypes(cod));
      categorias.add(param);
    }
  }

  private XArray loadCategoryTypes(String cat) throws SQLException {
    if (this.tiposStatement == null)
      this.tiposStatement = prepareStatement2("SELECT TIPO FROM WCATCLITIPOS WHERE CATEGORIA=?");
    XArray tipos = new XArray();
    this.tiposStatement.setObject(1, cat);
    ResultSet rs = this.tiposStatement.executeQuery();
    while (rs.next())
      tipos.add(rs.getObject("TIPO"));
    return tipos;
  }
  
  private void loadIvaTypes() throws SQLException {
    if (this.ivaStatement == null)
      this.ivaStatement = prepareStatement2("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS ORDER BY CODIGO");
    XArray tipos = new XArray();
    this.row.set("IVATIPOS", tipos);
    ResultSet rs = this.ivaStatement.executeQuery();
    while (rs.next()) {
      // Entries are [PORCENT, REQUIV] in CODIGO order, without the code itself, so a position
      // equals the code minus one only when codes run unbroken from 1. The assert checks the 1 to
      // 4 range only when assertions are enabled.
      int ct = rs.getInt("CODIGO");
      assert (ct >= 1 && ct <= 4);
      XArray tipo = new XArray();
      tipo.add(rs.getBigDecimal("PORCENT"));
      tipo.add(rs.getBigDecimal("REQUIV"));
      tipos.add(tipo);
    }
  }
  
  @Override
  public SQLRow nextRow() {
    // Hands the row out once per successful run, then null until run succeeds again.
    boolean b = this.ready;
    this.ready = false;
    return b ? this.row : null;
  }

  @Override
  public void close() throws SQLException {
    // Nulling each field makes the next run prepare the statement again.
    closeResource(this.webStatement);
    this.webStatement = null;
    closeResource(this.categoriasStatement);
    this.categoriasStatement = null;
    closeResource(this.tiposStatement);
    this.tiposStatement = null;
    closeResource(this.ivaStatement);
    this.ivaStatement = null;
  }
  
  private PreparedStatement webStatement;
  private PreparedStatement ivaStatement;
  private PreparedStatement categoriasStatement;
  private PreparedStatement tiposStatement;
  private boolean ready;
  private final SQLRow row = newRowOf(ROW_TYPE);
  private static final SQLRowType ROW_TYPE = new SQLRowType();
  
  static {
    // ROW_TYPE is static, so this block fills it before any instance builds its row from it.
    ROW_TYPE.add("EMPRESA", Types.CHAR);
    ROW_TYPE.add("NOMBRE", Types.CHAR);
    ROW_TYPE.add("TITULO", Types.CHAR);
    ROW_TYPE.add("LOGOTIPO", Types.BINARY);
    ROW_TYPE.add("LOGOALTO", Types.INTEGER);
    ROW_TYPE.add("LOGOFONDO", Types.INTEGER);
    ROW_TYPE.add("LOGOCOLOR", Types.INTEGER);
    ROW_TYPE.add("PEDSERIE", Types.CHAR);
    ROW_TYPE.add("ABIERTA", Types.BIT);
    ROW_TYPE.add("SIGNUP", Types.BIT);
    ROW_TYPE.add("VERPVP", Types.BIT);
    ROW_TYPE.add("CARRITO", Types.BIT);
    ROW_TYPE.add("ALMACEN", Types.INTEGER);
    ROW_TYPE.add("IVANOMBRE", Types.CHAR);
    ROW_TYPE.add("WEB", Types.CHAR);
    ROW_TYPE.add("CONTACTO", Types.CHAR);
    ROW_TYPE.add("CONDICIONES", Types.CHAR);
    ROW_TYPE.add("COOKIES", Types.CHAR);
    ROW_TYPE.add("PIE", Types.CHAR);
    ROW_TYPE.add("TRANSBANC", Types.CHAR);
    ROW_TYPE.add("TARJETA", Types.BIT);
    ROW_TYPE.add("CATEGORIAS", Types.ARRAY);
    ROW_TYPE.add("IVATIPOS", Types.ARRAY);
  }
}
