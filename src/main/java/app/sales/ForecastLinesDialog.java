package app.sales;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import lib.util.XArray;

/**
 * Turns purchase forecasts (COMPREVISION) of the order's supplier into lines of the order: the
 * forecasts chosen in the list go to COMPREVISION_PEDLIN, which adds the lines and gives the new
 * totals of the order.
 */
class ForecastLinesDialog extends BaseDialog {

  final PurchaseFrame context;
  private final DefaultListModel<String> items = new DefaultListModel<>();
  private final JList<String> list = new JList<>(items);
  /** The forecasts listed: code, article, units, user, delivery date and client. */
  private final List<XArray> forecasts = new ArrayList<>();

  ForecastLinesDialog(PurchaseFrame context) {
    super(context, context.title + " - Generar líneas de previsión");
    this.context = context;
    list.setVisibleRowCount(15);
    getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
  }

  /** Lists the forecasts of the order's supplier and shows the dialog (show() comes here). */
  @Override
  public void showDialog() {
    execute(() -> {
      items.clear();
      forecasts.clear();
      try (PreparedStatement st = getConnection().prepareStatement(
          "SELECT CODIGO,ARTICULO,UNIDADES,USUARIO,FENTREGA,CLIENTE FROM COMPREVISION WHERE PROVEEDOR=? ORDER BY CODIGO")) {
        st.setObject(1, context.orderForm.customerField.getObject());
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
          XArray f = new XArray();
          for (int i = 1; i <= 6; i++)
            f.add(rs.getObject(i));
          forecasts.add(f);
          items.addElement(f.get(0) + "  " + f.get(1) + "  " + f.get(2) + (f.get(4) == null ? "" : "  " + f.get(4)));
        }
      }
    });
    if (items.isEmpty())
      showMessage("El proveedor no tiene previsiones de compra.");
    else
      super.showDialog();
  }

  @Override
  public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
      java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {
    int[] chosen = list.getSelectedIndices();
    if (chosen.length == 0)
      return;
    XArray supplies = new XArray();
    for (int i : chosen)
      supplies.add(forecasts.get(i));
    OrderFormBase h = context.orderForm;
    try (PreparedStatement st = getConnection().prepareStatement("CALL COMPREVISION_PEDLIN (?,?,?,?,?,?,?,?,?,?)")) {
      int p = 1;
      st.setObject(p++, h.year.getObject());
      st.setObject(p++, h.series.getObject());
      st.setObject(p++, h.number.getObject());
      st.setObject(p++, h.customerField.getObject());
      FieldMap values = h.getFieldMap();
      for (String column : new String[] { "CAMBIO", "TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO" })
        st.setObject(p++, values.get(column));
      st.setObject(p++, supplies);
      st.execute();
    }
    h.reload();
  }
}
