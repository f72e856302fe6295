/*
 * Handles a payment notification. run takes a payment id, the notification parameters and their
 * signature, and checks the signature against a key from the tax settings. Only when the signature
 * matches does it mark the staged order as paid and confirm it. The check result goes into a
 * one-column row that nextRow hands out once. All work runs switched for WEBUSER, and any failure,
 * including AssertionError, is rethrown as SQLException.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lib.util.XArray;

/**
 * Checks payment signature and records the payment confirmation.
 */
public class PaymentSignature extends TypedConnection {
  private WebOrderService payment;

  private boolean signatureReady;
  private final SQLRow resultRow = newRowOf(rowType);

  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("SIGNATURE", Types.BIT);
  }

  @Override
  public void run(XArray request) throws SQLException {
    int i = 0;
    final Integer payId = (Integer)request.get(i++);
    final String param = (String)request.get(i++);
    final String signature = (String)request.get(i++);
    assert request.size() == i;

    sudoBeginIfUser("WEBUSER");
    try {
      processPayment(payId, param, signature);
    } catch (AssertionError | Exception e) {
      throw toSqlException(e);
    } finally {
      sudoEndIfUser("WEBUSER");
    }
  }

  private void processPayment(Integer payId, String param, String signature)
  throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, SQLException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException {

    // Created on first use and sharing this connection; markPaid and confirmOrder both work
    // through it.
    if (payment == null) {
      payment = new WebOrderService();
      payment.copyFrom(this);
    }

    if (checkSignature(param, signature)) {
      markPaid(payId);
      payment.confirmOrder();
    }
  }

  private boolean checkSignature(String param, String signature)
  throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, SQLException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException {

    boolean result = false;
    // A null signature counts as invalid without parsing param; the row is filled and made ready
    // in both cases, so the caller also sees false.
    if (signature != null) {
      RedsysParams redsys = new RedsysParams();
      redsys.parseParams(param);
      // The expected signature is computed from the terminal key and the raw param, and it must
      // equal the given one exactly.
      result = signature.equals(redsys.signNotification(
        payment.getTaxSettings().getTpvClave(), param));
    }
    resultRow.set("SIGNATURE", result);
    signatureReady = true;
    return result;
  }

  private void markPaid(Integer payId) throws SQLException {
    final String message;
    payment.loadCart(payId);
    final ResultSet clientData = payment.queryCustomer(payId);
    final SQLRow payData = payment.findStagedOrder();
    // A missing staged order stops the process before the email is sent, the reference is set or
    // the cart is emptied.
    if (payData == null) throw new SQLException("No se ha encontrado el pedido.");
    message = "Pagado con tarjeta bancaria.";
    payment.sendOrderEmail(clientData, message, payData.getString("OBSERV"));
    payment.setReference(payData, message);
    payment.emptyCart();
  }

  @Override
  public SQLRow nextRow() {
    final boolean result = signatureReady;
    signatureReady = false;
    return result ? resultRow : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(payment);
  }
}
