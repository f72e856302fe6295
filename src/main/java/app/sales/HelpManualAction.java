package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound only to the Manual button's shortcut.
 */
class HelpManualAction extends AbstractAction {
    final AppToolBar toolBar;

    HelpManualAction(AppToolBar toolBar) {
        this.toolBar = toolBar;
    }

    // нажимает кнопку Ayuda, если она доступна, иначе кнопку Manual
    @Override
    public void actionPerformed(ActionEvent e) {
        (toolBar.helpButton.isEnabled() ? toolBar.helpButton : toolBar.manualButton).doClick();
    }
}
