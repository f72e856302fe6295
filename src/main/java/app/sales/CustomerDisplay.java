/*
 * Paints the customer-facing view of the current sale in a fixed 800-unit-wide space whose height
 * comes from the panel's aspect ratio. It draws a centred total, a column header, then as many of
 * the newest ticket rows as fit, each with name, units and units times PRECIOFIN. Everything is
 * read from the owner's panel on each paint, so no copy of the ticket is kept here.
 */
package app.sales;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Ventana con el visor de cliente.
 */
class CustomerDisplay extends JDialog {

  final PosWindow owner;

  private JComponent canvas;

  int height;

  CustomerDisplay(PosWindow A, boolean fullscreen) {
    super(A.getParentWindow() instanceof java.awt.Window ? (java.awt.Window) A.getParentWindow() : null, "Punto de venta - Visor");

    owner = A;
    canvas = new DisplayPanel(this);

    setUndecorated(fullscreen);
    // Not focusable as a window, so keyboard focus stays with other windows while the display is
    // shown.
    setFocusableWindowState(false);
    setBackground(Color.black);
    getContentPane().add(canvas);
  }

  final void paintTicket(Graphics2D G) {
    String text;
    int x, w0, w1, w2;
    float f = 100f;

    G.setColor(Color.black);
    G.fillRect(0, 0, 801, height + 1);

    // Línea de total
    var normalFont = FormUtils.BASE_FONT.deriveFont(f * 0.7f);
    var bigFont = FormUtils.BASE_FONT.deriveFont(f);
    var s0 = "total: ";
    var s1 = owner.panel.totalField.getText();
    var s2 = " " + owner.context.getCurrencySymbol();

    w0 = measureWidth(G, normalFont, s0);
    w1 = measureWidth(G, bigFont, s1);
    // The total line is centred: x is half the space left after the label, the amount in the big
    // font and the currency symbol.
    x = (800 - w0 - w1 - measureWidth(G, normalFont, s2)) / 2;

    final int size = bigFont.getSize();
    G.setColor(Color.cyan);
    G.setFont(normalFont);
    G.drawString(s0, x, size);
    G.drawString(s2, x + w0 + w1, size);
    G.setFont(bigFont);
    G.setColor(Color.green);
    G.drawString(s1, x + w0, size);

    // Cabecera
    int y;
    final var smallFont = FormUtils.BASE_FONT.deriveFont(f * 0.3f);
    s0 = " Descripción ";
    s1 = " Unidades ";
    s2 = " Total ";
    AmountFormatter unitsFmt = ScaledNumberField.newScaledField(5, owner.sale);
    AmountFormatter amountFmt = new AmountFormatter(8, 2);
    w1 = measureWidth(G, smallFont, " " + unitsFmt.toString() + " ");
    w2 = measureWidth(G, smallFont, " " + amountFmt.toString() + " ");
    // Fonts are 100, 70 and 30 units, so the header baseline lands at 100 + 2 × 30 = 160, the rule
    // at 170 and the first row at 201.
    y = size + 2 * smallFont.getSize();
    G.setFont(smallFont);
    G.setColor(Color.cyan);
    G.drawString(s0, 0, y);
    w0 = measureWidth(G, smallFont, s1);
    G.drawString(s1, 800 - w2 - w0, y);
    w0 = measureWidth(G, smallFont, s2);
    G.drawString(s2, 800 - w0, y);

    // Área de líneas
    y += smallFont.getSize() / 3;
    G.drawLine(0, y, 800, y);
    y += 1 + smallFont.getSize();
    G.setColor(Color.yellow);
    final int y0 = y;

    // Bucle de visualización de líneas
    final int numLines = (height - y) / smallFont.getSize();
    final int lineCount = owner.panel.ticketPanel.getRowCount();
    final int max = Math.min(numLines, lineCount);
    // Only the newest rows are shown: with height 450 and 30-unit rows, (450 − 201) / 30 = 8 fit,
    // so 12 rows give start 4 and show rows 4 to 11.
    final int start = (lineCount < numLines) ? 0 : lineCount - numLines;
    FieldMap fieldMap;
    BigDecimal units;
    BigDecimal amount;
    // Primer bucle para mostrar los nombres, recortados antes de las columnas de importes
    G.setClip(0, 0, 800 - w1 - w2, height);
    // Names are drawn first under a clip ending before the units and amount columns, so long names
    // are cut instead of running into the figures.
    for (int k = 0; k < max; k++) {
      fieldMap = owner.panel.ticketPanel.getRow(start + k);
      text = fieldMap.getString("A.NOMBRE");
      if (text == null)
        text = fieldMap.getString("NOMBRE");
      G.drawString(" " + text, 0, y0 + k * smallFont.getSize());
    }
    // Segundo bucle para mostrar todos los importes
    G.setClip(0, 0, 800, height);
    for (int k = 0; k < max; k++) {
      fieldMap = owner.panel.ticketPanel.getRow(start + k);
      units = fieldMap.getBigDecimal("UNIDADES");
      amount = fieldMap.getBigDecimal("PRECIOFIN");
      text = " " + unitsFmt.format(units) + " ";
      w0 = measureWidth(G, smallFont, text);
      G.drawString(text, 800 - w2 - w0, y0 + k * smallFont.getSize());
      text = " " + amountFmt.format(units.multiply(amount)) + " ";
      w0 = measureWidth(G, smallFont, text);
      G.drawString(text, 800 - w0, y0 + k * smallFont.getSize());
    }
  }

  private int measureWidth(Graphics2D G, Font F, String s) {
    return (int) F.getStringBounds(s, G.getFontRenderContext()).getWidth();
  }

}
