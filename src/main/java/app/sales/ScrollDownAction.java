package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Scrolls down by one unit increment; JScrollBar clamps the value at its maximum.
 */
class ScrollDownAction extends AbstractAction {

    final PreviewPanel owner;

    ScrollDownAction ( PreviewPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed ( ActionEvent ev ) {
        owner.verticalBar.setValue( owner.verticalBar.getValue() + owner.verticalBar.getUnitIncrement() );
    }
}
