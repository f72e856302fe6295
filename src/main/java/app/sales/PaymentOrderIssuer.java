package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * ORDENESPAGO_REALIZAR (payments[, order]): the payments are the codes chosen in the window or the
 * query that selects them all. With them alone it gives their TOTAL. With the order (issue date,
 * charge date, bank, post the entry, concept, counterpart, save to disk) it writes the payment
 * order (ORDENESPAGO) with its payments (PAGOSORDEN), which are paid (SITUACION 2), and, when
 * asked, the entry that pays each contact's account against the counterpart. No bank file is
 * written to disk.
 */
public class PaymentOrderIssuer extends TypedConnection {

  private SQLRow row;

  public PaymentOrderIssuer() {
    defineColumns("TOTAL DECIMAL");
  }

  @Override
  public void run(XArray args) throws SQLException {
    Object selection = args.get(0);
    List<Object> codes = new ArrayList<>();
    if (selection instanceof XArray)
      codes.addAll((XArray) selection);
    else
      try (PreparedStatement st = prepareStatement2((String) selection); ResultSet rs = st.executeQuery()) {
        while (rs.next())
          codes.add(rs.getObject("CODIGO"));
      }
    List<Object[]> payments = new ArrayList<>();
    try (PreparedStatement st = prepareStatement2("SELECT CONTIP,CONCOD,DOCUMENTO,IMPORTE FROM PAGOS WHERE CODIGO=?")) {
      for (Object code : codes) {
        st.setObject(1, code);
        try (ResultSet rs = st.executeQuery()) {
          if (rs.next())
            payments.add(new Object[] { code, rs.getObject(1), rs.getObject(2), rs.getString(3), rs.getBigDecimal(4) });
        }
      }
    }
    BigDecimal total = Numbers.ZERO;
    for (Object[] p : payments)
      total = total.add((BigDecimal) p[4]);
    row = null;
    if (args.size() < 2) {
      row = newRow();
      row.set("TOTAL", total);
      return;
    }
    if (payments.isEmpty())
      throw new SQLException("No hay pagos que emitir.");
    XArray order = (XArray) args.get(1);
    Integer code = AsientoReverser.nextCode(getConnection(), "SELECT MAX(CODIGO) FROM ORDENESPAGO");
    try (PreparedStatement st = prepareStatement2("INSERT INTO ORDENESPAGO (CODIGO,FECHA,FCARGO,BANCO) VALUES (?,?,?,?)")) {
      st.setObject(1, code);
      for (int i = 0; i < 3; i++)
        st.setObject(i + 2, order.get(i));
      st.executeUpdate();
    }
    try (PreparedStatement link = prepareStatement2("INSERT INTO PAGOSORDEN (PAGO,ORDEN) VALUES (?,?)");
        PreparedStatement paid = prepareStatement2("UPDATE PAGOS SET SITUACION='2' WHERE CODIGO=?")) {
      for (Object[] p : payments) {
        link.setObject(1, p[0]);
        link.setObject(2, code);
        link.executeUpdate();
        paid.setObject(1, p[0]);
        paid.executeUpdate();
      }
    }
    if (Boolean.TRUE.equals(order.get(3)))
      postEntry(order, payments, total);
  }

  /** The entry on the charge date: each payment to the debit of its contact's account, the total to the credit of the counterpart. */
  private void postEntry(XArray order, List<Object[]> payments, BigDecimal total) throws SQLException {
    try (AsientoReverser entry = new AsientoReverser(); LedgerLineWriter lines = new LedgerLineWriter();
        PreparedStatement account = prepareStatement2("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?")) {
      entry.attach(this);
      lines.attach(this);
      entry.newRow().set("FECHA", order.get(1));
      entry.insert();
      Object code = entry.currentRow().get("CODIGO");
      String counterpart = (String) order.get(5);
      for (Object[] p : payments) {
        account.setObject(1, p[1]);
        account.setObject(2, p[2]);
        String contactAccount = null;
        try (ResultSet rs = account.executeQuery()) {
          if (rs.next())
            contactAccount = rs.getString(1);
        }
        if (contactAccount == null)
          throw new SQLException("El contacto " + p[1] + "-" + p[2] + " no tiene cuenta contable.");
        line(lines, code, order, contactAccount, counterpart, (String) p[3], (BigDecimal) p[4], true);
      }
      line(lines, code, order, counterpart, null, null, total, false);
    }
  }

  private static void line(LedgerLineWriter lines, Object entry, XArray order, String account, String counterpart,
      String document, BigDecimal value, boolean debit) throws SQLException {
    SQLRow l = lines.newRow();
    l.set("ASIENTO", entry);
    l.set("FECHA", order.get(1));
    l.set("CUENTA", account);
    l.set("CONCEP", order.get(4));
    l.set("CONTRAP", counterpart);
    l.set("DOCUM", document);
    l.set("ESDEBE", debit);
    l.set("VALOR", value);
    lines.insert();
  }

  @Override
  public SQLRow nextRow() {
    SQLRow r = row;
    row = null;
    return r;
  }
}
