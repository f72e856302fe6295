package app.sales;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import lib.util.ObjectHolder;

/**
 * The account chooser of an account field: lists the accounts of the chart (CUENTAS) that have
 * the field's number of digits, the ones that take entries, and puts the chosen code in the field.
 */
public class AccountDialog {

  final ObjectHolder field;
  final int length;
  final String title;

  public AccountDialog(ObjectHolder field, int length, String title) {
    this.field = field;
    this.length = length;
    this.title = title;
  }

  /** The accounts of the field's length, as "code  name", in code order. */
  List<Object[]> accounts(Connection con) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY CODIGO");
         ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Object code = rs.getObject(1);
        if (String.valueOf(code).trim().length() == length)
          rows.add(new Object[] { code, rs.getString(2) });
      }
    }
    return rows;
  }

  /**
   * Shows the list over the given connection; with an account chosen, its code goes in the field.
   *
   * @return whether an account was chosen
   */
  public boolean open(Component parent, Connection con) throws SQLException {
    List<Object[]> rows = accounts(con);
    String[] items = new String[rows.size()];
    for (int i = 0; i < items.length; i++)
      items[i] = rows.get(i)[0] + "  " + (rows.get(i)[1] == null ? "" : String.valueOf(rows.get(i)[1]).trim());
    JList<String> list = new JList<>(items);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setVisibleRowCount(15);
    if (JOptionPane.showConfirmDialog(parent, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || list.getSelectedIndex() < 0)
      return false;
    field.setObject(rows.get(list.getSelectedIndex())[0]);
    return true;
  }
}
