/*
 * Relays each key-typed event to the controller's onKeyTyped, without passing the event itself
 * along.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyForwarder extends KeyAdapter {

    final FormWindow panel;
    final FormController controller;

    KeyForwarder(FormController controller, FormWindow panel) {
        this.controller = controller;
        this.panel = panel;
    }

    @Override
    public void keyTyped(KeyEvent evt) {
        controller.onKeyTyped();
    }

} // class KeyForwarder
