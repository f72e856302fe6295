/*
 * Shows one family's articles as image buttons wrapped in rows, built from an XArray whose element
 * 0 is the family title and whose remaining elements come in triples of code, name and icon bytes.
 * Pressing a button puts its code into the side panel's article field and runs the article check
 * as if focus had left.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JViewport;

import lib.util.XArray;

/**
 * Panel contenedor de botones de artículos asociados a una familia.
 */
class FamilyPanel extends JPanel {

	/** Número de artículos de la familia. */
	private int itemCount;

	final OrderWindow frame;

	FamilyPanel(OrderWindow frame, XArray items) {
		super(new FlowLayout(FlowLayout.CENTER, 0, 0));

		this.frame = frame;
		// Cada artículo ocupa tres posiciones: código, nombre e imagen
		itemCount = (items.size() - 1) / 3;
		// Starts at 1 to skip the title. The loop reads three elements per pass, so it expects the
		// size to be 1 plus a multiple of three.
		int n = 1;
		while (n < items.size()) {
			String code = (String) items.get(n++);
			String name = (String) items.get(n++);
			byte[] icon = (byte[]) items.get(n++);
			add(createButton(code, name, icon));
		}
	}

	private SearchField createButton(String code, String name, byte[] icon) {
		SearchField button = PressableButton.createImageButton(frame.preferredSize, code, name, icon);
		button.addActionListener(e -> {
			frame.sidePanel.article.setText(code);
			frame.sidePanel.onArticleEntered(true);
		});
		return button;
	}

	@Override
	public Dimension getPreferredSize() {
		if (itemCount <= 0)
			return super.getPreferredSize();

		// The width comes from the enclosing scroll viewport, so rows wrap to the visible width
		// and the panel grows only downward.
		int width = ((JViewport) getParent()).getWidth();
		int rowItems = width / frame.preferredSize.width;
		if (rowItems == 0)
			return super.getPreferredSize();

		// Rows use ceiling division: 7 items at 3 per row give 2 full rows plus a remainder of 1,
		// so 3 rows.
		int rowCount = itemCount / rowItems;
		if (itemCount % rowItems > 0)
			rowCount++;

		return new Dimension(width, rowCount * frame.preferredSize.height);
	}
}
