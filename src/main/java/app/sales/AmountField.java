package app.sales;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import lib.util.ObjectHolder;

/**
 * Colour of a printed series or of a background, held as its RGB value (an Integer). The button
 * shows the colour and opens the colour chooser.
 */
public class AmountField extends JButton implements ObjectHolder {

  private Integer rgb;

  public AmountField() {
    setPreferredSize(new Dimension(60, 20));
    setFocusable(true);
    addActionListener(e -> {
      Color c = JColorChooser.showDialog(this, "Color", rgb == null ? Color.white : new Color(rgb));
      if (c != null)
        setObject(c.getRGB());
    });
  }

  @Override
  public Object getObject() {
    return rgb;
  }

  @Override
  public void setObject(Object o) {
    rgb = o == null ? null : ((Number) o).intValue();
    setBackground(rgb == null ? null : new Color(rgb));
  }
}
