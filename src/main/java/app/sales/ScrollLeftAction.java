/*
 * Key action that moves the preview panel's horizontal scroll bar left by one unit increment, 30
 * as the panel sets it; setValue keeps the value within the bar's range.
 */
package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollLeftAction extends AbstractAction {

    final PreviewPanel owner;

    ScrollLeftAction ( PreviewPanel owner ) { 
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed ( ActionEvent ev ) {
        owner.horizontalBar.setValue( owner.horizontalBar.getValue()
                                            - owner.horizontalBar.getUnitIncrement() );
    }
}
