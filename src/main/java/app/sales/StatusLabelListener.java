/*
 * Makes a click on the label it listens to toggle the notice page's No facturar checkbox.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StatusLabelListener extends MouseAdapter {
final AvisoPage owner;

StatusLabelListener(AvisoPage owner) {
 this.owner = owner;
}

@Override
public void mouseClicked(MouseEvent event) {
owner.noBill.doClick();
}
}
