package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;

class CostUpdateDialog extends BaseDialog {

  DecimalField costField = new DecimalField(11, 4, false); // Precio de coste.

  final ArticleCostWindow owner;

  CostUpdateDialog(ArticleCostWindow owner) {
    // Takes its frame and title from the report that owns the cost window.
    super(owner.owner, owner.owner.title);
    this.owner = owner;
    setDefault(costField, Numbers.ZERO);

    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Precio de Coste:", costField);
    panel.addSpanned(new JLabel("Pulse"), 2);
    panel.addIcon(AppIcons.ACCEPT);
    panel.addText("para actualizar todas las líneas.");
    getContentPane().add(panel);
  }

  ///<summary> Refresca el dialogo y las lineas de la ventana. </summary>
  @Override
  public void refresh() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    super.refresh();
    // Reloads the lines after the update so they show the new cost.
    owner.linesPanel.reloadRows();
  }

  ///<summary> Actualiza el precio de coste de las lineas del articulo entre las fechas
  ///indicadas. </summary>
  @Override
  public void runCostUpdate() throws SQLException {
    // Ejecutar el procedimiento almacenado que actualiza los precios de coste.
    try (PreparedStatement s = getConnection().prepareStatement("CALL PCOSTE_ACTUALIZAR (?,?,?,?,?,?)")) {
      // The parameter order must match PCOSTE_ACTUALIZAR: table, keys, article, start date, end
      // date, cost.
      int i = 1;
      s.setObject(i++, owner.owner.tableName);
      s.setObject(i++, owner.owner.keyColumns);
      s.setObject(i++, owner.article.getObject());
      // The dates are the same ones used to load the lines, so the same range is updated; null
      // dates are passed as they are.
      s.setObject(i++, owner.startDate.getObject());
      s.setObject(i++, owner.endDate.getObject());
      s.setObject(i++, costField.getObject());
      s.executeUpdate();
    }
  }
}
