/*
 * Reads shop settings from the PARWEB, PARVENTAS, PARGEST and IVATIPOS tables on demand and caches
 * them on this instance. The PARWEB getters share loadParams, which fills all nine values in one
 * query. IVAPORTES, ESCALAU and the rates per tax code each have their own lazy load.
 * clearCartIfClosed is the only method that writes, and it neither reads nor changes the cache.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import lib.util.XorStringCodec;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WebSettings extends ConnectionBase {
  
  public void clearCartIfClosed() throws SQLException {
    try (Statement st = createStatement2()) {
      // Only the ABIERTA flag of settings row 1 is read here, fresh on each call rather than from
      // the cache; when it is false, every row of #CARRITO is deleted.
      ResultSet rs = st.executeQuery("SELECT ABIERTA FROM PARWEB WHERE CODIGO=1");
      rs.next();
      if (! rs.getBoolean("ABIERTA"))
        st.executeUpdate("DELETE FROM #CARRITO");
    }
  }
  
  public Integer getAlmacen() throws SQLException { loadParams(); return almacen; }
  
  public BigDecimal getPortesImp() throws SQLException {
    loadParams();
    return portesImp;
  }

  public BigDecimal getPortesMin() throws SQLException {
    loadParams();
    return portesMin;
  }
  
  public String getIvaNombre() throws SQLException { loadParams(); return ivaNombre; }
  
  public String getPedidoSerie() throws SQLException { loadParams(); return pedidoSerie; }

  public String getTpvUrl() throws SQLException { loadParams(); return tpvUrl; }
  public String getTpvFuc() throws SQLException { loadParams(); return tpvFuc; }
  public String getTpvClave() throws SQLException { loadParams(); return tpvClave; }
  public String getTpvNum() throws SQLException { loadParams(); return tpvNum; }
  
  private void loadParams() throws SQLException {
    // pedidoSerie doubles as the loaded flag, so while PEDSERIE is null in the table every getter
    // runs the whole query again.
    if (pedidoSerie != null)
      return;
    try (Statement st = createStatement2()) {
      ResultSet rs = st.executeQuery("SELECT ALMACEN,PEDSERIE,PORTESIMP,PORTESMIN,IVANOMBRE,TPVURL,TPVFUC,TPVCLAVE,TPVNUM "
                                     + "FROM PARWEB WHERE CODIGO=1");
      rs.next();
      this.almacen = (Integer)rs.getObject("ALMACEN");
      this.pedidoSerie = rs.getString("PEDSERIE");
      this.portesImp = rs.getBigDecimal("PORTESIMP");
      this.portesMin = rs.getBigDecimal("PORTESMIN");
      this.ivaNombre = rs.getString("IVANOMBRE");
      this.tpvUrl = rs.getString("TPVURL");
      this.tpvFuc = rs.getString("TPVFUC");
      // TPVCLAVE is stored as bytes and passed through XorStringCodec.decode before it is cached.
      this.tpvClave = XorStringCodec.decode((byte[])rs.getObject("TPVCLAVE"));
      this.tpvNum = rs.getString("TPVNUM");
    }
  }
  
  public Integer getIvaPortes() throws SQLException {
    // A separate flag is needed because a null IVAPORTES is a valid result; once loaded, later
    // callers get it, null or not, without a query.
    if (ivaPortesLoaded)
      return this.ivaPortes;
    try (Statement st = createStatement2()) {
      ResultSet rs = st.executeQuery("SELECT IVAPORTES FROM PARVENTAS WHERE CODIGO=1");
      rs.next();
      this.ivaPortes = (Integer)rs.getObject(1);
      this.ivaPortesLoaded = true;
      return this.ivaPortes;
    }
  }
  
  public int getEscalau() throws SQLException {
    // Queried again on each call for as long as the stored value is null.
    if (this.escalau == null) {
      try (Statement st = createStatement2()) {
        ResultSet rs = st.executeQuery("SELECT ESCALAU FROM PARGEST WHERE CODIGO=1");
        rs.next();
        this.escalau = (Integer)rs.getObject(1);
      }
    }
    return this.escalau;
  }
  
  public BigDecimal getPorcent(int codigo) throws SQLException {
    // Code 0 yields zero without loading anything; codes 1 to 4 map to slots 0 to 3, so
    // getPorcent(3) returns porcentajes[2].
    if (codigo == 0)
      return Numbers.ZERO;
    if (this.porcentajes == null)
      loadIvaTypes();
    return this.porcentajes[codigo - 1];
  }
  
  public BigDecimal getRecargo(int codigo) throws SQLException {
    if (codigo == 0)
      return Numbers.ZERO;
    if (this.recargos == null)
      loadIvaTypes();
    return this.recargos[codigo - 1];
  }
  
  private void loadIvaTypes() throws SQLException {
    // Fills both arrays in one pass, so the null check in either getter covers both. A row with
    // CODIGO c lands in slot c-1, and a code missing from IVATIPOS leaves its slot null.
    this.porcentajes = new BigDecimal[4];
    this.recargos = new BigDecimal[4];
    try (Statement st = createStatement2()) {
      ResultSet rs = st.executeQuery("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS");
      while (rs.next()) {
        int ct = rs.getInt("CODIGO") - 1;
        this.porcentajes[ct] = rs.getBigDecimal("PORCENT");
        this.recargos[ct] = rs.getBigDecimal("REQUIV");
      }
    }
  }
  
  private boolean ivaPortesLoaded;
  private String pedidoSerie;
  private String tpvUrl;
  private String tpvFuc;
  private String tpvClave;
  private String tpvNum;
  private Integer almacen;
  private Integer ivaPortes;
  private Integer escalau;
  private BigDecimal[] porcentajes;
  private BigDecimal[] recargos;
  private BigDecimal portesImp;
  private BigDecimal portesMin;
  private String ivaNombre;
}
