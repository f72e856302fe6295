package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Scrolls to the bottom of the page; JScrollBar clamps the value to the last position.
 */
class ScrollBottomAction extends AbstractAction {

    final PreviewPanel owner;

    ScrollBottomAction ( PreviewPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed ( ActionEvent ev ) {
        owner.verticalBar.setValue( owner.verticalBar.getMaximum() );
    }
}
