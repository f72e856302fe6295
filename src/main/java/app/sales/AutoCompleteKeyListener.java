/*
 * Completes a text field as the user types a letter or digit. The field's text is cut at the caret
 * and the new character appended. That prefix is extended to the longest text shared by every code
 * in a sorted list that starts with it. The added characters are left selected so further typing
 * replaces them.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Escucha de teclado para completado automático.
 */
class AutoCompleteKeyListener extends KeyAdapter {

    final TextField tf;
    final ArrayList codes;
    final VariantEditor owner;

    /**
     * Asigna el completado de la función indicada.
     */
    AutoCompleteKeyListener(VariantEditor owner, TextField tf,
        ArrayList codes)
    {
        this.owner = owner;
        this.tf = tf;
        this.codes = codes;
    }

    // Overridden.
    @Override
    public void keyTyped(KeyEvent evt) {
        if (Character.isLetterOrDigit(evt.getKeyChar()) == false)
            return;
        String s = tf.getTextValue();
        // When the whole text is selected, typing replaces it, so the prefix starts from nothing.
        if (s == null || s.equals(tf.getSelectedText()))
            s = "";
        int caretPos = tf.getSelectionStart();
        s = s.substring(0, caretPos);
        s += evt.getKeyChar();
        // binarySearch needs the list sorted, and VariantController.queryCodes orders by CODIGO.
        // An exact match gives a non-negative result, which makes index negative, so the key is
        // handled normally. Example: codes A10, A12, B1 with typed A gives -1, so index 0 (A10).
        // A12 shares A1, so length becomes 2, the field shows A1, and the 1 is selected.
        int index = -1 - Collections.binarySearch(codes, s);
        if (index < 0 || index >= codes.size())
            return;
        String code = (String) codes.get(index);
        if (code.startsWith(s) == false)
            return;
        int maxSize = code.length();
        int length = maxSize;
        for (int i = index + 1; i < codes.size(); i++) {
            String other = (String) codes.get(i);
            if (other.startsWith(s) == false)
                break;
            int maxLength = Math.min(length, other.length());
            int j = s.length();
            while (j < maxLength && code.charAt(j) == other.charAt(j))
                j++;
            length = Math.min(length, j);
        }
        // Consuming the event stops the typed character from being inserted again, since the
        // completion already contains it.
        evt.consume();
        code = code.substring(0, length);
        tf.setValue(code);
        tf.setCaretPosition(length);
        tf.moveCaretPosition(caretPos + 1);
    }
}
