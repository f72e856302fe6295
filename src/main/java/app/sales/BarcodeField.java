/*
 * Number field that tells scanner bursts from typed digits. On a forced check, characters that
 * arrived in a fast run are cut out as a product code and the rest stays as the units value. The
 * code is then added as a sale line or loaded as the current article.
 */
package app.sales;

import java.awt.Toolkit;
import java.math.BigDecimal;

import javax.swing.text.Document;

class BarcodeField extends ScaledNumberField {

  int caretStart, caretEnd;
  long lastKeyTime;
  Object savedValue;

  final PosWindow owner;

  BarcodeField(PosWindow owner) {
    super(5, owner.sale);
    this.owner = owner;
  }

  final BigDecimal getNumericValue() {
    return super.getDecimal();
  }

  @Override
  public BigDecimal getDecimal() {
    if (hasValue()) {
      var s = getText();
      setObject(null);
      setText(s);
    }
    return getNumericValue();
  }

  private void setFormattedText(String s) {
    var buf = new StringBuilder();
    final int n = s.length();
    // m marks the last separator of either kind, which becomes the only decimal comma while all
    // others are dropped, so "1.234,5" gives "1234,5" and "1.5" gives "1,5".
    final int m = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
    int i;
    char ch;
    for (i = 0; i < n; i++) {
      ch = s.charAt(i);
      if (i == m)
        buf.append(',');
      else if (ch == '.' || ch == ',')
        ;
      else
        buf.append(ch);
    }
    setText(buf.toString());
  }

  @Override
  public boolean checkValue(boolean force) {
    var s = getText();
    // Example: typing "2" and then scanning "8412345" fast at offset 1 gives caretStart 1 and
    // caretEnd 8. The code is "8412345" and the text left is "2".
    if (force && caretStart + 1 < caretEnd && s.length() >= caretEnd
        && System.currentTimeMillis() - lastKeyTime < 150) {
      var code = s.substring(caretStart, caretEnd).toUpperCase();

      s = s.substring(0, caretStart) + s.substring(caretEnd);
      setObject(null);

      if (s.length() == 0)
        setObject(savedValue == null ? Numbers.ZERO : savedValue);
      else
        setFormattedText(s);

      caretEnd = caretStart = 0;
      savedValue = null;

      FormUtils.resetInput();
      var b = super.checkValue(true);
      if (!b) {
        Toolkit.getDefaultToolkit().beep();
        Dialogs.message(owner.panel, "Punto de venta", "No se ha leído correctamente el código de barras.", "Aceptar", Dialogs.WARNING);
      }
      else {
        if (owner.panel.guardarCaja && owner.panel.modoLineas) {
          var u = getNumericValue();
          owner.panel.addLine(u, code);
        }
        else {
          owner.panel.articuloField.setObject(code);
          owner.panel.cambiarArticulo();
        }
      }

      // The scan branch always reports false to its caller.
      return false;
    }
    else {
      if (hasValue()) {
        setObject(null);
        setFormattedText(s);
      }
      caretStart = caretEnd = 0;
      return super.checkValue(force);
    }
  }

  @Override
  protected Document createDefaultModel() {
    return new BarcodeDocument(this);
  }

}
