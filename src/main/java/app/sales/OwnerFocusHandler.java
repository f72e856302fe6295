/*
 * Shows a SerialField in the look-and-feel's normal text colour while it has focus, and lets it
 * recolour itself through updateColor when focus leaves.
 */
package app.sales;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.UIManager;

class OwnerFocusHandler extends FocusAdapter {

    final SerialField owner;

    OwnerFocusHandler(SerialField owner) {

        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent evt) {

        owner.setForeground((Color) UIManager.get("TextField.foreground"));
    }

    @Override
    public void focusLost(FocusEvent evt) {

        owner.updateColor();
    }
}
