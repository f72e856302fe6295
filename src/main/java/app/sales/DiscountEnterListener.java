/*
 * Turns a plain Enter in a discount field of a DiscountGroup into focus movement. An empty or zero
 * field also skips the empty or zero fields right after it. Focus then leaves the last field
 * skipped, or, when the skip reaches the group's last field, the key goes to that last field.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

class DiscountEnterListener extends KeyAdapter {

    private int fieldIndex;
    final DiscountGroup group;

    DiscountEnterListener(DiscountGroup group, int fieldIndex) {
        this.group = group;
        this.fieldIndex = fieldIndex;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER) {
            return;
        }
        if (e.getModifiersEx() != 0) {
            return;
        }
        if (e.isConsumed()) {
            return;
        }
        // Consumed so that other listeners on this field ignore the key, which the isConsumed
        // check above relies on.
        e.consume();
        BigDecimal value = group.fields[fieldIndex].getDecimal();
        int nextIndex = fieldIndex;
        // An empty discount skips the following empty fields as well
        if (value == null || value.signum() == 0) {
            for (int i = fieldIndex + 1; i < group.fields.length; i++) {
                value = group.fields[i].getDecimal();
                if (value == null || value.signum() == 0) {
                    nextIndex = i;
                    continue;
                }
                break;
            }
        }
        if (nextIndex < group.fields.length - 1) {
            group.fields[nextIndex].transferFocus();
        } else {
            DecimalField f = group.fields[group.fields.length-1];
            // The copy has the last field as its source, so that field's own Enter handling runs;
            // DiscountGroup leaves that handling switched on.
            f.dispatchEvent(new KeyEvent(
                f, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar()));
        }
    }
}
