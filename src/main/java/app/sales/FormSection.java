package app.sales;

import java.awt.Rectangle;

/**
 * One slot of a page split into equal rows and columns (with blank separator rows between
 * rows): the items added to it are placed relative to the slot.
 */
public class FormSection extends Bounds
{
	/**
	 * The slot at the given row index and column of an area split into that many rows (each
	 * followed by separatorRows blank rows, but the last) and columns.
	 */
	public FormSection(Rectangle area, int rows, int columns, int column, int separatorRows, int index)
	{
		super(slot(area, rows, columns, column, separatorRows, index));
	}

	static Rectangle slot(Rectangle area, int rows, int columns, int column, int separatorRows, int index)
	{
		int units = rows + Math.max(0, rows - 1) * separatorRows;
		int h = units <= 0 ? area.height : area.height / units;
		int w = columns <= 0 ? area.width : area.width / columns;
		return new Rectangle(area.x + column * w, area.y + index * (1 + separatorRows) * h, w, h);
	}
}
