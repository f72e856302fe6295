/*
 * Lays out one image button per product and wraps them to the viewport width. Clicking a button
 * adds a sale line with the typed units or loads that product as the current article, the same
 * split BarcodeField makes.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;
import javax.swing.JViewport;

import lib.util.XArray;

class ProductButtonPanel extends JPanel {

  private int rowCount;
  final PosWindow owner;

  ProductButtonPanel(PosWindow owner, XArray data) {
    super(new FlowLayout(FlowLayout.CENTER, 0, 0));

    this.owner = owner;
    // Entry 0 is skipped and each later triple is code, name and image bytes, so seven entries
    // give two buttons.
    rowCount = (data.size() - 1) / 3;
    int n = 1;
    while ( n < data.size() )
      add(createButton((String) data.get(n++),
          (String) data.get(n++),
          (byte[]) data.get(n++)));
  }

  private SearchField createButton(String codigo, String nombre, byte[] image) {
    SearchField btn = PressableButton.createImageButton(owner.panel.artDimension, codigo, nombre, image);

    btn.addActionListener(A -> {
      if (owner.panel.guardarCaja && owner.panel.modoLineas) {
        BigDecimal u = owner.panel.unidadesField.getDecimal();
        owner.panel.addLine(u, codigo);
      }
      else {
        owner.panel.articuloField.setObject(codigo);
        owner.panel.cambiarArticulo();
      }
    });

    return btn;
  }

  @Override
  public Dimension getPreferredSize() {
    if (rowCount <= 0)
      return super.getPreferredSize();

    int width = ((JViewport) getParent()).getWidth(),
        w = owner.panel.artDimension.width,
        h = owner.panel.artDimension.height;

    int n, rows;
    n = width / w;
    if (n == 0)
      return super.getPreferredSize();

    // Rows round up: a 500-wide viewport with 120-wide buttons fits 4 per row, so 10 buttons need
    // 3 rows.
    rows = rowCount / n;
    if (rowCount % n > 0)
      rows++;

    return new Dimension(width, h * rows);
  }

}
