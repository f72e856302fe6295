package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * MODELO_200 (balance type, year, first date, last date): one row whose TEXTO is the body of the
 * Modelo 200 file: the balance of each subgroup (two digits) of the accounts 1 to 5 at the last
 * date, and the income (7), the expenses (6) and the result of the period.
 */
public class Model200Query extends TypedConnection {

  private SQLRow row;

  public Model200Query() {
    defineColumns("TEXTO CHAR");
  }

  @Override
  public void run(XArray args) throws SQLException {
    StringBuilder text = new StringBuilder("<Modelo200 Ejercicio=\"" + args.get(1) + "\" TipoBalance=\""
        + (args.get(0) == null ? "" : args.get(0)) + "\">");
    BigDecimal income = Numbers.ZERO, expenses = Numbers.ZERO;
    text.append("<Balance>");
    try (TrialBalanceQuery balance = new TrialBalanceQuery()) {
      balance.copyFrom(this);
      balance.sum(null, null, 2, XDate.get(args.get(2)), XDate.get(args.get(3)));
      for (SQLRow account; (account = balance.nextRow()) != null;) {
        String code = account.getString("CODIGO");
        BigDecimal debit = account.getBigDecimal("DEBETOT"), credit = account.getBigDecimal("HABERTOT");
        if (code.startsWith("6"))
          expenses = expenses.add(debit.subtract(credit));
        else if (code.startsWith("7"))
          income = income.add(credit.subtract(debit));
        else if (code.compareTo("6") < 0)
          text.append("<Subgrupo Codigo=\"" + code + "\" Saldo=\"" + debit.subtract(credit) + "\"/>");
      }
    }
    text.append("</Balance><PerdidasGanancias Ingresos=\"" + income + "\" Gastos=\"" + expenses + "\" Resultado=\""
        + income.subtract(expenses) + "\"/></Modelo200>");
    row = newRow();
    row.set("TEXTO", text.toString());
  }

  @Override
  public SQLRow nextRow() {
    SQLRow r = row;
    row = null;
    return r;
  }
}
