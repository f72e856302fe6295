/*
 * Scales the display's 800-unit drawing to the panel width and hands the graphics to paintTicket
 * after storing the matching drawing height. For example, a 1600 × 900 panel gives scale 2.0 and
 * height 450.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class DisplayPanel extends JComponent {

  final CustomerDisplay dialog;

  DisplayPanel(CustomerDisplay A) {
    dialog = A;
  }

  @Override
  public void paint(Graphics G) {
    double scale;
    final var s = getSize();
    scale = (double) s.width / 800.0;
    dialog.height = 800 * s.height / s.width;
    // Below 8 pixels of width nothing is painted.
    if (scale < 0.01)
      return;
    final var G0 = (Graphics2D) G;
    G0.scale(scale, scale);
    G0.setStroke(new BasicStroke(3));
    G0.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    G0.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    dialog.paintTicket(G0);
  }

  @Override
  public Dimension getPreferredSize() {
    return dialog.getContentPane().getSize();
  }

}
