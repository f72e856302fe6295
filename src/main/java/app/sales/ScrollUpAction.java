package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Scrolls up by one unit increment; JScrollBar clamps the value at its minimum.
 */
class ScrollUpAction extends AbstractAction {

    final PreviewPanel owner;

    ScrollUpAction ( PreviewPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed ( ActionEvent ev ) {
        owner.verticalBar.setValue( owner.verticalBar.getValue() - owner.verticalBar.getUnitIncrement() );
    }
}
