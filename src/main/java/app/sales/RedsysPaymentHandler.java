package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;
import lib.util.XArray;

/**
 * WEB_TARJETA_INI: starts the card payment of a web order at the Redsys virtual point of sale.
 * Takes the payment (order) code and the amount; gives the signature version, the merchant
 * parameters and their signature that the web page posts to the gateway. Each payment takes the
 * next order number of PARWEB.TPVORDER, so the gateway never sees one twice.
 */
public class RedsysPaymentHandler extends TypedConnection {

  private WebSettings settings;
  private SQLRow result;

  public RedsysPaymentHandler() {
    defineColumns("VERSION CHAR,PARAMS CHAR,SIGNATURE CHAR");
  }

  @Override
  public void run(XArray request) throws SQLException {
    Integer payId = (Integer) request.get(0);
    BigDecimal amount = (BigDecimal) request.get(1);
    result = null;
    sudoBeginIfUser("WEBUSER");
    try {
      if (settings == null) {
        settings = new WebSettings();
        settings.copyFrom(this);
      }
      try (PreparedStatement ps = prepareStatement2("UPDATE PARWEB SET TPVORDER=TPVORDER+1 WHERE CODIGO=1")) {
        ps.executeUpdate();
      }
      int order;
      try (PreparedStatement ps = prepareStatement2("SELECT TPVORDER FROM PARWEB WHERE CODIGO=1")) {
        ResultSet rs = ps.executeQuery();
        rs.next();
        order = rs.getInt(1);
      }
      RedsysParams redsys = new RedsysParams();
      redsys.put("DS_MERCHANT_AMOUNT", amount.movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
      redsys.put("DS_MERCHANT_ORDER", String.format("%012d", order));
      redsys.put("DS_MERCHANT_MERCHANTCODE", settings.getTpvFuc());
      redsys.put("DS_MERCHANT_CURRENCY", "978");
      redsys.put("DS_MERCHANT_TRANSACTIONTYPE", "0");
      redsys.put("DS_MERCHANT_TERMINAL", settings.getTpvNum());
      redsys.put("DS_MERCHANT_MERCHANTURL", settings.getTpvUrl());
      redsys.put("DS_MERCHANT_MERCHANTDATA", String.valueOf(payId));
      String params = redsys.encodeParams();
      result = newRow();
      result.set("VERSION", RedsysParams.VERSION);
      result.set("PARAMS", params);
      result.set("SIGNATURE", redsys.signRequest(settings.getTpvClave(), params));
    } catch (Exception e) {
      throw toSqlException(e);
    } finally {
      sudoEndIfUser("WEBUSER");
    }
  }

  @Override
  public SQLRow nextRow() {
    SQLRow row = result;
    result = null;
    return row;
  }

  @Override
  public void close() throws SQLException {
    closeResource(settings);
    settings = null;
  }
}
