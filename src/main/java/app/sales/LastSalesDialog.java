package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import lib.util.ObjectHolder;

/**
 * Últimas ventas de un artículo a un cliente (líneas de sus albaranes, de la más reciente a la
 * más antigua). Accepting a sale copies its price and discounts into the line being edited.
 */
class LastSalesDialog extends BaseDialog {

  private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

  /** Whether the line takes the three discounts apart, or one discount that sums them up. */
  private final boolean threeDiscounts;
  private final DefaultTableModel model = new DefaultTableModel(
      new Object[] { "Fecha", "Albarán", "Unidades", "Precio", "Dto. 1", "Dto. 2", "Dto. 3" }, 0) {
    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };
  private final JTable table = new JTable(model);
  private final List<BigDecimal[]> sales = new ArrayList<>();
  private ObjectHolder price;
  private ObjectHolder[] discounts;

  /**
   * @param session the data module of the window (unused by the list itself)
   */
  LastSalesDialog(AppContext context, Object session, boolean threeDiscounts) {
    super(context, "Últimas ventas");
    this.threeDiscounts = threeDiscounts;
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /** Shows the sales of the article to the client, for a line with three discounts. */
  void showSale(Object client, ObjectHolder article, ObjectHolder price, ObjectHolder discount1,
      ObjectHolder discount2, ObjectHolder discount3) {
    show(client, article, price, new ObjectHolder[] { discount1, discount2, discount3 });
  }

  /** Shows the sales of the article to the client, for a line with one discount. */
  void open(Object client, ObjectHolder article, ObjectHolder price, ObjectHolder discount) {
    show(client, article, price, new ObjectHolder[] { discount });
  }

  private void show(Object client, ObjectHolder article, ObjectHolder price, ObjectHolder[] discounts) {
    this.price = price;
    this.discounts = discounts;
    model.setRowCount(0);
    sales.clear();
    if (client == null || article.getObject() == null)
      return;
    execute(() -> {
      try (PreparedStatement st = getConnection().prepareStatement(
          "SELECT V.FECHA,V.ANYO,V.SERIE,V.NUMERO,UNIDADES,PRECIO,DTO1,DTO2,DTO3 FROM VENALBLIN,VENALBARANES V"
              + " WHERE ARTICULO=? AND V.CLIENTE=? AND ANYO=V.ANYO AND SERIE=V.SERIE AND NUMERO=V.NUMERO"
              + " ORDER BY V.FECHA DESC,V.ANYO DESC,V.NUMERO DESC")) {
        st.setObject(1, article.getObject());
        st.setObject(2, client);
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
          BigDecimal[] sale = { rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getBigDecimal(8), rs.getBigDecimal(9) };
          sales.add(sale);
          model.addRow(new Object[] { rs.getObject(1),
              rs.getObject(2) + "/" + String.valueOf(rs.getObject(3)).trim() + "/" + rs.getObject(4),
              rs.getObject(5), sale[0], sale[1], sale[2], sale[3] });
        }
      }
    });
    if (sales.isEmpty())
      showMessage("No hay ventas del artículo al cliente.");
    else
      showDialog();
  }

  /** Copies the price and discounts of the sale chosen into the line. */
  @Override
  public void accept() {
    int row = table.getSelectedRow();
    if (row < 0)
      return;
    BigDecimal[] sale = sales.get(row);
    price.setObject(sale[0]);
    if (threeDiscounts && discounts.length == 3) {
      for (int i = 0; i < 3; i++)
        discounts[i].setObject(sale[i + 1]);
    } else {
      discounts[0].setObject(combined(sale[1], sale[2], sale[3]));
    }
  }

  /** The single discount that three discounts in a row make. */
  static BigDecimal combined(BigDecimal... discounts) {
    BigDecimal net = BigDecimal.ONE;
    for (BigDecimal d : discounts)
      if (d != null)
        net = net.multiply(BigDecimal.ONE.subtract(d.divide(HUNDRED)));
    return BigDecimal.ONE.subtract(net).multiply(HUNDRED).setScale(2, RoundingMode.HALF_UP);
  }
}
