/*
 * Adds the committer's action listener to its form's event dispatcher when the watched text field
 * gains focus, and removes it when focus is lost. The listener is therefore registered only while
 * that field holds focus.
 */
package app.sales;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class CommitFocusListener implements FocusListener {
    final CodeTable owner;
    final FocusCommitter committer;  // ссылка на внешний класс

    CommitFocusListener(FocusCommitter committer, CodeTable owner) {
        this.committer = committer;
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // добавляем обработчик UI-событий
        committer.owner.getEvents().dispatcher.addListener(committer.listener);
    }

    @Override
    public void focusLost(FocusEvent e) {
        // снимаем обработчик UI-событий
        committer.owner.getEvents().dispatcher.removeListener(committer.listener);
    }
}
