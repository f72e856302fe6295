/*
 * Moves the owning preview panel's vertical scroll bar to its minimum, showing the top of the
 * page.
 */
package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Scrolls to the top of the page.
 */
class ScrollTopAction extends AbstractAction {

    final PreviewPanel owner;

    ScrollTopAction ( PreviewPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed ( ActionEvent ev ) {
        owner.verticalBar.setValue( owner.verticalBar.getMinimum() );
    }
}
