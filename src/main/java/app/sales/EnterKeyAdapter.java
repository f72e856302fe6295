/*
 * Moves the focus to the owner's line table when an unconsumed Enter with no modifiers is pressed
 * and the table has rows.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyAdapter extends KeyAdapter {

	final DocumentLinesDialog owner;

	EnterKeyAdapter(DocumentLinesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (!e.isConsumed() && e.getModifiersEx() == 0
			&& e.getKeyCode() == KeyEvent.VK_ENTER && owner.lines.hasRows())
			owner.lines.focusTable();
	}

}
