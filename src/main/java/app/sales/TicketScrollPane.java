/*
 * Scroll pane whose preferred width is the table's minimum width plus the pane's own frame, with
 * the height fixed at 50. For example, pane 320, viewport 300 and table 280 give 300.
 */
package app.sales;

import java.awt.Component;
import java.awt.Dimension;

class TicketScrollPane extends SmoothScrollPane {
	final ChoiceField table;
	final PosSalePanel owner;

	TicketScrollPane(PosSalePanel owner, Component view, ChoiceField aTable) {
		super(view);
		this.owner = owner;
		table = aTable;
	}

	@Override
	public Dimension getPreferredSize() {
		int innerDiff = getWidth() - getViewport().getWidth();
		int width = table.getMinimumSize().width + innerDiff;
		return new Dimension(width, 50);
	}
}
