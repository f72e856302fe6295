package app.sales;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel of labelled fields in rows: each row starts with its label and goes on with the
 * fields (and any text after them, such as a unit) left to right. The many add methods that
 * callers use are one of two things: start a row with a label, or go on in the current row.
 * A number after a component is the number of cells it spans (a grid cell's numbers: see addCell).
 */
public class FormPanel2 extends JPanel
{
	public static final int STANDARD = 0, COMPACT = 1, WIDE = 2, GRID = 3, HORIZONTAL = 4, FULL_WIDTH = 5,
		SPAN = 6, REMAINDER = 7, CENTER = 8, RIGHT = 9, HEADER_STYLE = 10, LABEL_STYLE = 11;

	int row = -1, column, gap = 2;
	JComponent last;

	public FormPanel2()
	{
		super(new GridBagLayout());
	}

	public FormPanel2(int style)
	{
		this();
	}

	/**
	 * A panel narrower than its rows lays them out from its left edge, cut at their right end
	 * (GridBagLayout would center them and cut off the labels and fields they start with).
	 */
	@Override
	public void doLayout()
	{
		int width = getWidth(), min = getMinimumSize().width;
		if (width >= min)
		{
			super.doLayout();
			return;
		}
		setSize(min, getHeight());
		super.doLayout();
		setSize(width, getHeight());
	}

	/** Once built, the last row too, if begun with its label, takes its own widths (see newRow). */
	@Override
	public void addNotify()
	{
		newRow();
		super.addNotify();
	}

	/** Starts a new row. */
	public void newRow()
	{
		// A row begun with its label takes its own widths, so a wide field in it doesn't widen the columns of the other rows.
		if (labelledRow && captionRow != row && fieldRow != row && rowPanelRow != row)
		{
			JPanel cells = null;
			for (java.awt.Component c : getComponents())
			{
				GridBagConstraints k = ((GridBagLayout) getLayout()).getConstraints(c);
				if (k.gridy != row || k.gridx == 0)
					continue;
				if (cells == null)
					cells = cellsPanel(k.gridx, row);
				remove(c);
				cells.add(c);
			}
		}
		row++;
		column = 0;
		labelledRow = false;
	}

	/** A panel of cells that go left to right from column x of row y to the end of the row, spaced as the grid's cells. */
	private JPanel cellsPanel(int x, int y)
	{
		JPanel p = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2 * gap, 0));
		p.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = x;
		c.gridy = y;
		c.anchor = GridBagConstraints.WEST;
		// The flow's gaps at both ends stand for the cells' insets.
		c.insets = new Insets(gap, -gap, gap, -gap);
		add(p, c);
		return p;
	}

	/*
	 * The first-commit callers of addLabel, addItem, addCheck, addLine(Object) and addWide build
	 * lists with them: in a row they began (not one begun with its label, as by addRow), a label
	 * such as "Fecha fin:" after a field, or a check box after a check box, starts a new row.
	 */
	private void listItem(Object item)
	{
		if (!labelledRow && last != null && (last.getParent() == this ? ((GridBagLayout) getLayout()).getConstraints(last).gridy == row
			: last.getParent() == rowPanel && rowPanelRow == row)
			&& (item instanceof javax.swing.JCheckBox ? last instanceof javax.swing.JCheckBox
				: item instanceof String && ((String) item).matches("\\p{L}.*\\p{L}:\\s*") && !(last instanceof JLabel)))
			newRow();
		row(false, item);
	}

	/** Leaves the next cell of the row empty. */
	public void skipCell()
	{
		if (row < 0)
			newRow();
		column++;
	}

	/** Makes the last component span that many cells. */
	void span(int cells)
	{
		if (last == null || last.getParent() != this)
			return;
		GridBagLayout l = (GridBagLayout) getLayout();
		GridBagConstraints c = l.getConstraints(last);
		c.gridwidth = Math.max(1, cells);
		column = c.gridx + c.gridwidth;
		l.setConstraints(last, c);
	}

	/**
	 * Adds to the panel: a new row when asked (or when there is none yet), then each item in the
	 * next cell: a component as it is, a text as a label, a number as the span of the component
	 * before it.
	 */
	void row(boolean startRow, Object... items)
	{
		if (startRow || row < 0)
			newRow();
		if (startRow)
			labelledRow = true;
		for (Object o : items)
		{
			if (o instanceof Integer)
			{
				span((Integer) o);
				continue;
			}
			JComponent comp = o instanceof JComponent ? (JComponent) o
				: o instanceof javax.swing.Icon ? new JLabel((javax.swing.Icon) o)
				: new JLabel(o == null ? "" : o.toString());
			// The last cell of a row takes the rest of it, so a wide last field doesn't widen the columns of the rows below.
			GridBagConstraints p = last == null || last.getParent() != this ? null : ((GridBagLayout) getLayout()).getConstraints(last);
			if (p != null && p.gridy == row && p.gridwidth == GridBagConstraints.REMAINDER)
			{
				p.gridwidth = 1;
				((GridBagLayout) getLayout()).setConstraints(last, p);
			}
			/*
			 * The rows below the captioned fields take their own widths: after the label, their
			 * cells go left to right in a panel of the row, so the wide fields above (Descripción)
			 * don't widen their columns.
			 */
			if (!addingCaption && (fieldRow >= 0 && row > fieldRow || row == ownRow) && column > 0)
			{
				if (rowPanelRow != row)
				{
					rowPanel = cellsPanel(column, row);
					rowPanelRow = row;
				}
				if (comp instanceof javax.swing.JTextField || comp instanceof JLabel)
					comp.setMinimumSize(comp.getPreferredSize());
				rowPanel.add(comp);
				column++;
				last = comp;
				continue;
			}
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx = column++;
			c.gridy = row;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(gap, gap, gap, gap);
			// A panel narrower than it wants lays out by the minimum sizes: a field or label keeps its width (not 1 px).
			if (comp instanceof javax.swing.JTextField || comp instanceof JLabel)
				comp.setMinimumSize(comp.getPreferredSize());
			add(comp, c);
			placeUnder(comp, c, last);
			last = comp;
		}
	}

	/*
	 * Captions (addHeader, addTitle...) go on in the current row, and each stands over a field of
	 * the next row: the one that starts that row or follows an empty label, in order (a field
	 * after a label of its own, such as "Línea:", has no caption). The cells of the caption row
	 * after the captions follow the last of them.
	 */
	private final java.util.List<JComponent> captionCells = new java.util.ArrayList<>();
	private final java.util.Map<JComponent, Integer> captionColumns = new java.util.HashMap<>();
	private final java.util.List<JComponent> captions = new java.util.ArrayList<>();
	private int captionRow = -1, fieldRow = -1;
	/** The panel of the current row's cells after its label, in the rows below the captioned fields. */
	private JPanel rowPanel;
	private int rowPanelRow = -1;
	/** The row begun by newRow(int): its cells after the first take their own widths, in a panel of the row. */
	private int ownRow = -1;
	private boolean addingCaption;
	/** Whether the current row was begun with its label (row(true, ...)). */
	private boolean labelledRow;

	void caption(Object... items)
	{
		addingCaption = true;
		row(false, items);
		addingCaption = false;
		if (captionRow != row)
		{
			captionRow = row;
			fieldRow = -1;
			captionCells.clear();
			captionColumns.clear();
			captions.clear();
		}
		captions.add(last);
		captionCells.add(last);
	}

	/** Puts the next caption over a field of the row below the captions, and the cells after it beside it. */
	private void placeUnder(JComponent comp, GridBagConstraints c, JComponent before)
	{
		if (addingCaption || captionRow < 0)
			return;
		if (c.gridy == captionRow)
		{
			if (!captionCells.isEmpty())
				captionCells.add(comp);
			return;
		}
		if (fieldRow >= 0 && fieldRow != c.gridy || captionColumns.size() == captions.size())
			return;
		fieldRow = c.gridy;
		GridBagLayout l = (GridBagLayout) getLayout();
		boolean afterEmptyLabel = before instanceof JLabel && l.getConstraints(before).gridy == c.gridy
			&& (((JLabel) before).getText() == null || ((JLabel) before).getText().trim().isEmpty());
		if (comp instanceof JLabel || c.gridx > 0 && !afterEmptyLabel)
			return;
		captionColumns.put(captions.get(captionColumns.size()), c.gridx);
		int x = 0;
		for (JComponent cell : captionCells)
		{
			GridBagConstraints k = l.getConstraints(cell);
			Integer at = captionColumns.get(cell);
			k.gridx = at != null ? Math.max(at, x) : x;
			x = k.gridx + (k.gridwidth == GridBagConstraints.REMAINDER ? 1 : k.gridwidth);
			l.setConstraints(cell, k);
		}
		// A cell of the caption row before its captions (Servicio's check box over Cliente) spans the columns up to the first caption: it widens none of them.
		int first = captionColumns.get(captions.get(0));
		for (java.awt.Component cell : getComponents())
		{
			GridBagConstraints k = l.getConstraints(cell);
			if (k.gridy == captionRow && k.gridx > 0 && k.gridx < first && !captionCells.contains(cell))
			{
				k.gridwidth = first - k.gridx;
				l.setConstraints(cell, k);
			}
		}
	}

	/** A row with a label and its items: fields, texts and spans. */
	public void add(String label, Object... items) { row(true, label); row(false, items); }
	/** A row with a label and one item (Container's add(name, component) would take the label as a name). */
	@Override
	public java.awt.Component add(String label, java.awt.Component item) { add(label, new Object[] { item }); return item; }
	/** A text in the current row. */
	public void add(String text) { row(false, text); }
	/** A component in the current row (Container's add would put it by GridBagLayout's defaults, over the cell that follows). */
	@Override
	public java.awt.Component add(java.awt.Component item) { if (!(item instanceof JComponent)) return super.add(item); row(false, item); return item; }

	public void addRow(String a0, Object a1) { row(true, a0, a1); }
	/** A row with a label in a style (LABEL_STYLE): the number is no span. */
	public void addRow(String a0, int a1) { row(true, a0); }
	/** A text in the current row, such as the label of the field that follows it. */
	public void addLabel(String a0) { listItem(a0); }
	/*
	 * The cells of a grid (rows started by nextRow/newLine): a cell takes one column; with three
	 * numbers after it, the first is the number of columns it spans (a label over the column of
	 * the percentages); the other numbers are its alignment, which the columns give here.
	 */
	public void addCell(Object a0, int a1, int a2) { row(false, a0); }
	public void addRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	/** A gap between rows: the spacing, and the row that follows is a new one. */
	public void addGap(int a0) { gap = Math.max(gap, a0 / 2); if (column > 0) newRow(); }
	public void addField(String a0, Object a1) { row(true, a0, a1); }
	public void addField(Object a0) { row(false, a0); }
	public void addLabeledRow(String a0, Object a1) { row(true, a0, a1); }
	public void addSpace(int a0) { row(false, a0); }
	public void nextRow() { newRow(); }
	public void addPair(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addCodeRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addComponent(Object a0) { row(false, a0); }
	public void addText(String a0) { row(false, a0); }
	public void addPairRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addLabeled(String a0, Object a1) { row(true, a0, a1); }
	public void addFieldPair(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addInline(String a0, Object a1) { row(false, a0, a1); }
	public void addSpacing(int a0) { row(false, a0); }
	public void addRowWith(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addFieldCell(Object a0, int a1, int a2) { row(false, a0); }
	public void addItem(Object a0) { listItem(a0); }
	public void append(Object a0) { row(false, a0); }
	public void append(String a0) { row(false, a0); }
	public void appendLabel(String a0) { listItem(a0); }
	public void addLabeledPair(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addHeader(String a0) { caption(a0); }
	public void newLine() { newRow(); }
	public void addLine(String a0, Object a1) { row(true, a0, a1); }
	public void addFullRow(Object a0) { row(true, a0); }
	public void addLabelCell(String a0, int a1, int a2) { row(false, a0); }
	public void addFieldWith(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addCell(String a0, int a1, int a2) { row(false, a0); }
	public void addFieldWithOption(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addLabeledField(String a0, Object a1) { row(true, a0, a1); }
	public void addCheck(Object a0) { listItem(a0); }
	public void addInlineField(String a0, Object a1) { row(false, a0, a1); }
	public void addTextCell(String a0, int a1, int a2) { row(false, a0); }
	public void addFields(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addComponentRow(Object a0) { row(true, a0); }
	public void addRow(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addItem(String a0) { listItem(a0); }
	public void newRow(String a0, Object a1) { row(true, a0, a1); }
	public void endRow() { newRow(); }
	public void addRow(Object a0) { listItem(a0); }
	public void addLookupRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void appendText(String a0) { row(false, a0); }
	public void addCell(String a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addComponentCell(Object a0, int a1, int a2) { row(false, a0); }
	public void addAligned(Object a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addTitle(String a0) { caption(a0); }
	public void addCodeField(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addCompact(String a0, Object a1) { row(true, a0, a1); }
	public void addLine(Object a0) { listItem(a0); }
	public void setColumns(int a0) { row(false, a0); }
	public void append(String a0, Object a1) { row(false, a0, a1); }
	public void addWideRow(String a0, Object a1) { row(true, a0, a1); }
	public void addCheckBox(Object a0) { row(false, a0); }
	public void addCell(Object a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addSpanCell(Object a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addWide(Object a0) { listItem(a0); }
	public void addColumnLabel(String a0) { row(false, a0); }
	public void setIcon(Object a0) { row(false, a0); }
	public void addRange(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addToRow(Object a0) { row(false, a0); }
	public void addComponentLine(Object a0) { row(false, a0); }
	public void addPaddedCell(Object a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addCellLabel(String a0, int a1, int a2) { row(false, a0); }
	public void append(String a0, Object a1, Object a2) { row(false, a0, a1, a2); }
	public void addColumnField(Object a0) { row(false, a0); }
	public void addRowPair(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addCell(Object a0) { row(false, a0); }
	public void newRow(int a0) { row(false, a0); newRow(); ownRow = row; }
	public void addVerticalSpace(int a0) { row(false, a0); }
	public void appendField(Object a0) { row(false, a0); }
	/** A label in the current row, set to the RIGHT or CENTER of its cell (the number is no span). */
	public void appendAlignedLabel(String a0, int a1) { addSpanningField(new JLabel(a0), 1, a1); }
	public void appendHeader(String a0) { row(false, a0); }
	public void appendCell(Object a0) { row(false, a0); }
	public void addCodeLine(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addRow(String a0) { row(true, a0); }
	public void addRowWithUnit(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addLabeledField(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void addColumn(Object a0) { row(false, a0); }
	public void addSpanned(Object a0, int a1) { row(false, a0, a1); }
	/** A row of a check box. */
	public void addCheckRow(Object a0) { row(true, a0); }
	public void addRow(String a0, Object a1, Object a2, int a3) { row(true, a0, a1, a2, a3); }
	public void addCheck(String a0, Object a1) { row(true, a0, a1); }
	public void startRow(String a0, Object a1) { row(true, a0, a1); }
	public void startGrid() { newRow(); }
	public void addField(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void appendComponent(Object a0) { row(false, a0); }
	/** In the row of fields under a row of column captions (see addLabel()), goes on under the next caption. */
	public void nextLine()
	{
		if (row != fieldRow || captionRow != row - 1 || captions.isEmpty() || captionColumns.size() != captions.size())
		{
			newRow();
			return;
		}
		for (JComponent caption : captions)
			if (captionColumns.get(caption) >= column)
			{
				column = captionColumns.get(caption);
				return;
			}
		newRow();
	}
	public void addFill(Object a0) { row(false, a0); }
	public void nextRow(int a0) { row(false, a0); }
	public void addField(Object a0, int a1) { row(false, a0, a1); }
	public void setColumnCount(int a0) { row(false, a0); }
	public void newRow(Object a0) { row(false, a0); }
	public void appendIcon(Object a0) { row(false, a0); }
	public void addGap() { skipCell(); }
	public void addRowWithText(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addColumn(String a0) { row(false, a0); }
	public void addLabelledFirst(String a0, Object a1) { row(true, a0, a1); }
	public void addLabel(String a0, int a1) { row(true, a0, a1); }
	public void nextLine(int a0) { row(false, a0); }
	public void addFillLabel(String a0) { row(false, a0); }
	public void newRowField(String a0, Object a1) { row(true, a0, a1); }
	public void addHeaderCell(String a0, int a1, int a2) { row(false, a0); }
	public void addFieldWithSuffix(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addLabeledShort(String a0, Object a1) { row(true, a0, a1); }
	public void addShortField(String a0, Object a1) { row(true, a0, a1); }
	public void addFieldWithText(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addLabel(String a0, int a1, int a2) { row(false, a0); }
	public void newRow(String a0) { row(true, a0); }
	public void addButtons(Object a0) { row(false, a0); }
	public void addPaddedTextCell(String a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addPairWithSuffix(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addRowField(String a0, Object a1) { row(true, a0, a1); }
	public void beginGrid() { newRow(); }
	public void addIcon(Object a0) { row(false, a0); }
	public void addSpanning(Object a0, int a1) { row(false, a0, a1); }
	public void addLeft(String a0, Object a1) { row(true, a0, a1); }
	public void addSpacer(int a0) { row(false, a0); }
	public void addVerticalGap(int a0) { row(false, a0); }
	public void startLine(String a0) { row(true, a0); }
	public void addWithNote(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addRowWithSuffix(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void appendField(String a0, Object a1) { row(false, a0, a1); }
	public void addInline(Object a0) { row(false, a0); }
	public void addRowText(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addRow(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void addLabelCell(String a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addColumnText(String a0) { row(false, a0); }
	public void addTextLine(String a0) { row(true, a0); }
	public void addColumnComponent(Object a0) { row(false, a0); }
	public void addCodeNameRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addCodeNameRowSpan(String a0, Object a1, Object a2, int a3) { row(true, a0, a1, a2, a3); }
	public void addRowStart(String a0, Object a1) { row(true, a0, a1); }
	public void addLeadingRow(String a0, Object a1) { row(true, a0, a1); }
	public void addTwoFieldRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	/** A caption over a column of the grid rows below it, in a row of captions over the fields (the label column left empty). */
	public void addGridHeader(String a0) { if (column == 0) skipCell(); row(false, a0); }
	public void nextGridRow() { newRow(); }
	public void addGridField(String a0, Object a1) { row(true, a0, a1); }
	public void addGridComponent(Object a0) { row(false, a0); }
	public void append(String a0, Object a1, String a2) { row(false, a0, a1, a2); }
	public void addRight(String a0, Object a1) { row(false, a0, a1); }
	public void addSpanLabel(String a0, int a1) { row(true, a0, a1); }
	public void addGlue() { skipCell(); }
	public void addDoubleField(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addRowWithLabel(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addCaptionedField(Object a0) { row(false, a0); }
	public void addNote(String a0) { row(true, a0); }
	public void addFieldRow(String a0, Object a1) { row(true, a0, a1); }
	public void addRowLabel(String a0) { row(true, a0); }
	public void addCheckBoxLine(Object a0) { row(false, a0); }
	public void addSectionLabel(String a0) { row(true, a0); }
	public void addTrailingField(Object a0) { row(false, a0); }
	public void addBlankRow() { newRow(); }
	public void addCheckRow(String a0, Object a1) { row(true, a0, a1); }
	public void addOption(Object a0) { row(false, a0); }
	public void addRange(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addRangeStart(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addPair(String a0, Object a1) { row(true, a0, a1); }
	public void addLabelled(String a0, Object a1) { row(true, a0, a1); }
	public void addTitleRow(String a0) { row(true, a0); }
	public void addLeadingField(Object a0) { row(false, a0); }
	public void addSeparator(int a0) { row(false, a0); }
	public void addSingleRow(String a0, Object a1) { row(true, a0, a1); }
	public void addRowWithNote(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void appendFilling(Object a0) { row(false, a0); }
	public void addWideRow(Object a0) { row(false, a0); }
	public void addAlignedLabel(String a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addInlineCheckBox(Object a0) { row(false, a0); }
	public void addOptionRow(String a0, Object a1) { row(true, a0, a1); }
	public void addText(String a0, int a1) { row(true, a0, a1); }
	public void addHeader(String a0, int a1, int a2) { row(true, a0, a1, a2); }
	public void addLookup(String a0, Object a1, Object a2, int a3) { row(true, a0, a1, a2, a3); }
	public void addTitled(String a0, Object a1) { row(true, a0, a1); }
	public void addLabeledSpanning(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void addField(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addField(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void beginTable() { newRow(); }
	public void addFields(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addWithUnit(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addEndOfLine(String a0, Object a1) { row(false, a0, a1); newRow(); }
	public void skipColumns(int a0) { for (int i = 0; i < a0; i++) skipCell(); }
	public void addLineField(String a0, Object a1) { row(true, a0, a1); }
	public void skipCells(int a0) { for (int i = 0; i < a0; i++) skipCell(); }
	public void addSizedField(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void addLastColumn(String a0) { row(false, a0); }
	public void setSpan(int a0) { span(a0); }
	public void addLabeledWithNote(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addComponent(Object a0, int a1) { row(false, a0, a1); }
	public void appendToRow(Object a0) { row(false, a0); }
	public void addLastHeader(String a0) { caption(a0); }
	public void addCaption(String a0) { row(true, a0); }
	public void startRow(String a0) { row(true, a0); }
	public void appendLabeled(String a0, Object a1) { row(false, a0, a1); }
	public void addSpanningLabel(String a0, int a1) { row(true, a0, a1); }
	public void addCell(String a0, Object a1) { row(false, a0, a1); }
	public void newRowLabel(String a0) { row(true, a0); }
	public void addLineComponent(Object a0) { row(false, a0); }
	public void addLineLabel(String a0) { row(true, a0); }
	public void addSeparator() { skipCell(); }
	public void addFieldWithUnit(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addSpanningCell(Object a0, int a1, int a2, int a3) { row(false, a0, a1); }
	public void addTitle(String a0, int a1) { row(true, a0, a1); }
	public void addFieldPairSpan(String a0, Object a1, Object a2, int a3) { row(true, a0, a1, a2, a3); }
	public void addWideComponent(Object a0, int a1) { row(false, a0, a1); }
	public void addSpanningField(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	/** A field in the current row over that many cells, set to the RIGHT or CENTER of them. */
	public void addSpanningField(JComponent a0, int a1, int a2)
	{
		row(false, a0, a1);
		if (a0.getParent() != this)
			return;
		GridBagLayout l = (GridBagLayout) getLayout();
		GridBagConstraints c = l.getConstraints(a0);
		c.anchor = a2 == RIGHT ? GridBagConstraints.EAST : a2 == CENTER ? GridBagConstraints.CENTER : c.anchor;
		l.setConstraints(a0, c);
	}
	public void addUnitRow(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addBreak() { newRow(); }
	public void addFixed(Object a0) { row(false, a0); }
	public void addFiller() { skipCell(); }
	public void addLabeledFieldWithTag(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void endHeaders() { newRow(); }
	public void addLabeledSpan(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void startLine(String a0, Object a1) { row(true, a0, a1); }
	public void addLine(String a0) { row(true, a0); }
	public void addToRow(String a0, Object a1) { row(false, a0, a1); }
	public void addLabelledLast(String a0, Object a1) { row(true, a0, a1); }
	public void startRow(Object a0) { row(true, a0); }
	public void addEmpty() { skipCell(); }
	public void addNote(String a0, int a1) { row(true, a0, a1); }
	public void addRowWithLabel(String a0, Object a1, String a2, int a3) { row(true, a0, a1, a2, a3); }
	public void addComponentRow(String a0, Object a1, int a2) { row(true, a0, a1, a2); }
	public void addCheckBoxRow(String a0, Object a1) { row(true, a0, a1); }
	public void addLabeled(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void setLabelColumns(int a0) { gap = a0; }
	public void addColumn(String a0, Object a1) { row(false, a0, a1); }
	public void addTitleSpan(String a0, int a1) { caption(a0, a1); }
	public void addSpan(Object a0, int a1) { row(false, a0, a1); }
	public void addLabeledRow(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addItem(String a0, Object a1) { row(false, a0, a1); }
	public void addRowText(String a0) { row(true, a0); }
	public void setGridMode() { newRow(); }
	public void addChoice(String a0, Object a1) { row(true, a0, a1); }
	/**
	 * Ends a row of plain labels as a row of column captions: the fields go in the next row, the
	 * first under the first caption and, after each nextLine(), the next under the next caption.
	 * Elsewhere it leaves the next cell empty.
	 */
	public void addLabel()
	{
		java.util.List<JComponent> labels = new java.util.ArrayList<>();
		for (java.awt.Component c : getComponents())
			if (((GridBagLayout) getLayout()).getConstraints(c).gridy == row)
			{
				if (!(c instanceof JLabel))
				{
					skipCell();
					return;
				}
				if (((JLabel) c).getText() != null && !((JLabel) c).getText().trim().isEmpty())
					labels.add((JComponent) c);
			}
		if (labels.isEmpty())
		{
			skipCell();
			return;
		}
		captions.clear();
		captionCells.clear();
		captionColumns.clear();
		for (JComponent c : labels)
		{
			captions.add(c);
			captionColumns.put(c, ((GridBagLayout) getLayout()).getConstraints(c).gridx);
		}
		captionRow = row;
		newRow();
		fieldRow = row;
	}
	public void setSpacing(int a0) { gap = a0; }
	public void appendRight(String a0, Object a1) { row(false, a0, a1); }
	/** A row of a component (Consultas SQL: the parameter's name under its label). */
	public void addRowComponent(Object a0) { newRow(); row(false, a0); }
	/** A label and its field over that many cells; the label follows listItem's rule (Consultas SQL: "Tipo:" and "Por defecto:" start rows). */
	public void appendSpanning(String a0, Object a1, int a2) { listItem(a0); row(false, a1, a2); }
	public void addInlineText(String a0) { row(false, a0); }
	public void addHeading(String a0) { row(true, a0); }
	public void beginLine(String a0, Object a1) { row(true, a0, a1); }
	public void endLine(String a0, Object a1) { row(false, a0, a1); }
	public void addDecoratedRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addIconRow(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addSpan(String a0, int a1, int a2) { row(true, a0, a1, a2); }
	public void addWideField(Object a0) { row(false, a0); }
	public void addAligned(Object a0, int a1, int a2) { if (a0 instanceof JComponent) addSpanningField((JComponent) a0, a1, a2); else row(false, a0, a1); }
	public void addIconLabel(Object a0) { row(false, a0); }
	public void addAligned(Object a0, int a1) { row(false, a0, a1); }
	public void addLabeledWithIcon(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addRowWithIcon(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addSpanning(Object a0, int a1, int a2) { row(false, a0, a1, a2); }
	public void appendHint(Object a0) { row(false, a0); }
	public void addRowWithLabel(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addEntry(String a0, Object a1) { row(true, a0, a1); }
	public void appendButton(Object a0) { row(false, a0); }
	public void addCodeEntry(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addFullRow(String a0, Object a1) { row(true, a0, a1); }
	public void addLineWithUnit(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addRowWithSuffix(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addSection(String a0) { row(true, a0); }
	public void addInlineRow(String a0, Object a1) { row(false, a0, a1); }
	public void appendLabeledField(String a0, Object a1) { row(false, a0, a1); }
	public void addLabeledFields(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addSpacer() { skipCell(); }
	public void addCell(String a0) { listItem(a0); }
	public void addRow(String a0, Object a1, Object a2, Object a3) { row(true, a0, a1, a2, a3); }
	public void addRowField(Object a0) { row(false, a0); }
	public void addLabeledFieldWithUnit(String a0, Object a1, String a2) { row(true, a0, a1, a2); }
	public void addLabeled(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addSpace() { skipCell(); }
	public void addRowWithButton(String a0, Object a1, Object a2) { row(true, a0, a1, a2); }
	public void addStyledText(String a0, int a1) { row(true, a0); }
	public void addStyledTextSpan(String a0, int a1, int a2) { row(true, a0, a1); }
	public void addFieldGroup(String a0, Object a1, Object a2, Object a3, Object a4) { row(true, a0, a1, a2, a3, a4); }
}
