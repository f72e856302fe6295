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

	public void addRow(String label, Object field) { row(true, label, field); }
	/** A row with a label in a style (LABEL_STYLE): the number is no span. */
	public void addRow(String label, int style) { row(true, label); }
	/** A text in the current row, such as the label of the field that follows it. */
	public void addLabel(String item) { listItem(item); }
	/*
	 * The cells of a grid (rows started by nextRow/newLine): a cell takes one column; with three
	 * numbers after it, the first is the number of columns it spans (a label over the column of
	 * the percentages); the other numbers are its alignment, which the columns give here.
	 */
	public void addCell(Object item, int a1, int a2) { row(false, item); }
	public void addRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	/** A gap between rows: the spacing, and the row that follows is a new one. */
	public void addGap(int spacing) { gap = Math.max(gap, spacing / 2); if (column > 0) newRow(); }
	public void addField(String label, Object field) { row(true, label, field); }
	public void addField(Object item) { row(false, item); }
	public void addLabeledRow(String label, Object field) { row(true, label, field); }
	public void addSpace(int span) { row(false, span); }
	public void nextRow() { newRow(); }
	public void addPair(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addCodeRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addComponent(Object item) { row(false, item); }
	public void addText(String label) { row(false, label); }
	public void addPairRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addLabeled(String label, Object field) { row(true, label, field); }
	public void addFieldPair(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addInline(String label, Object field) { row(false, label, field); }
	public void addSpacing(int span) { row(false, span); }
	public void addRowWith(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addFieldCell(Object item, int a1, int a2) { row(false, item); }
	public void addItem(Object item) { listItem(item); }
	public void append(Object item) { row(false, item); }
	public void append(String label) { row(false, label); }
	public void appendLabel(String item) { listItem(item); }
	public void addLabeledPair(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addHeader(String text) { caption(text); }
	public void newLine() { newRow(); }
	public void addLine(String label, Object field) { row(true, label, field); }
	public void addFullRow(Object item) { row(true, item); }
	public void addLabelCell(String label, int a1, int a2) { row(false, label); }
	public void addFieldWith(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addCell(String label, int a1, int a2) { row(false, label); }
	public void addFieldWithOption(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addLabeledField(String label, Object field) { row(true, label, field); }
	public void addCheck(Object item) { listItem(item); }
	public void addInlineField(String label, Object field) { row(false, label, field); }
	public void addTextCell(String label, int a1, int a2) { row(false, label); }
	public void addFields(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addComponentRow(Object item) { row(true, item); }
	public void addRow(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addItem(String item) { listItem(item); }
	public void newRow(String label, Object field) { row(true, label, field); }
	public void endRow() { newRow(); }
	public void addRow(Object item) { listItem(item); }
	public void addLookupRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void appendText(String label) { row(false, label); }
	public void addCell(String label, int span, int a2, int a3) { row(false, label, span); }
	public void addComponentCell(Object item, int a1, int a2) { row(false, item); }
	public void addAligned(Object item, int span, int a2, int a3) { row(false, item, span); }
	public void addTitle(String text) { caption(text); }
	public void addCodeField(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addCompact(String label, Object field) { row(true, label, field); }
	public void addLine(Object item) { listItem(item); }
	public void setColumns(int span) { row(false, span); }
	public void append(String label, Object field) { row(false, label, field); }
	public void addWideRow(String label, Object field) { row(true, label, field); }
	public void addCheckBox(Object item) { row(false, item); }
	public void addCell(Object item, int span, int a2, int a3) { row(false, item, span); }
	public void addSpanCell(Object item, int span, int a2, int a3) { row(false, item, span); }
	public void addWide(Object item) { listItem(item); }
	public void addColumnLabel(String label) { row(false, label); }
	public void setIcon(Object item) { row(false, item); }
	public void addRange(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addToRow(Object item) { row(false, item); }
	public void addComponentLine(Object item) { row(false, item); }
	public void addPaddedCell(Object item, int span, int a2, int a3) { row(false, item, span); }
	public void addCellLabel(String label, int a1, int a2) { row(false, label); }
	public void append(String label, Object field, Object field2) { row(false, label, field, field2); }
	public void addColumnField(Object item) { row(false, item); }
	public void addRowPair(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addCell(Object item) { row(false, item); }
	public void newRow(int span) { row(false, span); newRow(); ownRow = row; }
	public void addVerticalSpace(int span) { row(false, span); }
	public void appendField(Object item) { row(false, item); }
	/** A label in the current row, set to the RIGHT or CENTER of its cell (the number is no span). */
	public void appendAlignedLabel(String text, int alignment) { addSpanningField(new JLabel(text), 1, alignment); }
	public void appendHeader(String label) { row(false, label); }
	public void appendCell(Object item) { row(false, item); }
	public void addCodeLine(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addRow(String label) { row(true, label); }
	public void addRowWithUnit(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addLabeledField(String label, Object field, int span) { row(true, label, field, span); }
	public void addColumn(Object item) { row(false, item); }
	public void addSpanned(Object item, int span) { row(false, item, span); }
	/** A row of a check box. */
	public void addCheckRow(Object item) { row(true, item); }
	public void addRow(String label, Object field, Object field2, int span) { row(true, label, field, field2, span); }
	public void addCheck(String label, Object field) { row(true, label, field); }
	public void startRow(String label, Object field) { row(true, label, field); }
	public void startGrid() { newRow(); }
	public void addField(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void appendComponent(Object item) { row(false, item); }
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
	public void addFill(Object item) { row(false, item); }
	public void nextRow(int span) { row(false, span); }
	public void addField(Object item, int span) { row(false, item, span); }
	public void setColumnCount(int span) { row(false, span); }
	public void newRow(Object item) { row(false, item); }
	public void appendIcon(Object item) { row(false, item); }
	public void addGap() { skipCell(); }
	public void addRowWithText(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addColumn(String label) { row(false, label); }
	public void addLabelledFirst(String label, Object field) { row(true, label, field); }
	public void addLabel(String label, int span) { row(true, label, span); }
	public void nextLine(int span) { row(false, span); }
	public void addFillLabel(String label) { row(false, label); }
	public void newRowField(String label, Object field) { row(true, label, field); }
	public void addHeaderCell(String label, int a1, int a2) { row(false, label); }
	public void addFieldWithSuffix(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addLabeledShort(String label, Object field) { row(true, label, field); }
	public void addShortField(String label, Object field) { row(true, label, field); }
	public void addFieldWithText(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addLabel(String label, int a1, int a2) { row(false, label); }
	public void newRow(String label) { row(true, label); }
	public void addButtons(Object item) { row(false, item); }
	public void addPaddedTextCell(String label, int span, int a2, int a3) { row(false, label, span); }
	public void addPairWithSuffix(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addRowField(String label, Object field) { row(true, label, field); }
	public void beginGrid() { newRow(); }
	public void addIcon(Object item) { row(false, item); }
	public void addSpanning(Object item, int span) { row(false, item, span); }
	public void addLeft(String label, Object field) { row(true, label, field); }
	public void addSpacer(int span) { row(false, span); }
	public void addVerticalGap(int span) { row(false, span); }
	public void startLine(String label) { row(true, label); }
	public void addWithNote(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addRowWithSuffix(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void appendField(String label, Object field) { row(false, label, field); }
	public void addInline(Object item) { row(false, item); }
	public void addRowText(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addRow(String label, Object field, int span) { row(true, label, field, span); }
	public void addLabelCell(String label, int span, int a2, int a3) { row(false, label, span); }
	public void addColumnText(String label) { row(false, label); }
	public void addTextLine(String label) { row(true, label); }
	public void addColumnComponent(Object item) { row(false, item); }
	public void addCodeNameRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addCodeNameRowSpan(String label, Object field, Object field2, int span) { row(true, label, field, field2, span); }
	public void addRowStart(String label, Object field) { row(true, label, field); }
	public void addLeadingRow(String label, Object field) { row(true, label, field); }
	public void addTwoFieldRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	/** A caption over a column of the grid rows below it, in a row of captions over the fields (the label column left empty). */
	public void addGridHeader(String label) { if (column == 0) skipCell(); row(false, label); }
	public void nextGridRow() { newRow(); }
	public void addGridField(String label, Object field) { row(true, label, field); }
	public void addGridComponent(Object item) { row(false, item); }
	public void append(String label, Object field, String suffix) { row(false, label, field, suffix); }
	public void addRight(String label, Object field) { row(false, label, field); }
	public void addSpanLabel(String label, int span) { row(true, label, span); }
	public void addGlue() { skipCell(); }
	public void addDoubleField(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addRowWithLabel(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addCaptionedField(Object item) { row(false, item); }
	public void addNote(String label) { row(true, label); }
	public void addFieldRow(String label, Object field) { row(true, label, field); }
	public void addRowLabel(String label) { row(true, label); }
	public void addCheckBoxLine(Object item) { row(false, item); }
	public void addSectionLabel(String label) { row(true, label); }
	public void addTrailingField(Object item) { row(false, item); }
	public void addBlankRow() { newRow(); }
	public void addCheckRow(String label, Object field) { row(true, label, field); }
	public void addOption(Object item) { row(false, item); }
	public void addRange(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addRangeStart(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addPair(String label, Object field) { row(true, label, field); }
	public void addLabelled(String label, Object field) { row(true, label, field); }
	public void addTitleRow(String label) { row(true, label); }
	public void addLeadingField(Object item) { row(false, item); }
	public void addSeparator(int span) { row(false, span); }
	public void addSingleRow(String label, Object field) { row(true, label, field); }
	public void addRowWithNote(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void appendFilling(Object item) { row(false, item); }
	public void addWideRow(Object item) { row(false, item); }
	public void addAlignedLabel(String label, int span, int a2, int a3) { row(false, label, span); }
	public void addInlineCheckBox(Object item) { row(false, item); }
	public void addOptionRow(String label, Object field) { row(true, label, field); }
	public void addText(String label, int span) { row(true, label, span); }
	public void addHeader(String label, int span, int a2) { row(true, label, span, a2); }
	public void addLookup(String label, Object field, Object field2, int span) { row(true, label, field, field2, span); }
	public void addTitled(String label, Object field) { row(true, label, field); }
	public void addLabeledSpanning(String label, Object field, int span) { row(true, label, field, span); }
	public void addField(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addField(String label, Object field, int span) { row(true, label, field, span); }
	public void beginTable() { newRow(); }
	public void addFields(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addWithUnit(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addEndOfLine(String label, Object field) { row(false, label, field); newRow(); }
	public void skipColumns(int count) { for (int i = 0; i < count; i++) skipCell(); }
	public void addLineField(String label, Object field) { row(true, label, field); }
	public void skipCells(int count) { for (int i = 0; i < count; i++) skipCell(); }
	public void addSizedField(String label, Object field, int span) { row(true, label, field, span); }
	public void addLastColumn(String label) { row(false, label); }
	public void setSpan(int cells) { span(cells); }
	public void addLabeledWithNote(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addComponent(Object item, int span) { row(false, item, span); }
	public void appendToRow(Object item) { row(false, item); }
	public void addLastHeader(String text) { caption(text); }
	public void addCaption(String label) { row(true, label); }
	public void startRow(String label) { row(true, label); }
	public void appendLabeled(String label, Object field) { row(false, label, field); }
	public void addSpanningLabel(String label, int span) { row(true, label, span); }
	public void addCell(String label, Object field) { row(false, label, field); }
	public void newRowLabel(String label) { row(true, label); }
	public void addLineComponent(Object item) { row(false, item); }
	public void addLineLabel(String label) { row(true, label); }
	public void addSeparator() { skipCell(); }
	public void addFieldWithUnit(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addSpanningCell(Object item, int span, int a2, int a3) { row(false, item, span); }
	public void addTitle(String label, int span) { row(true, label, span); }
	public void addFieldPairSpan(String label, Object field, Object field2, int span) { row(true, label, field, field2, span); }
	public void addWideComponent(Object item, int span) { row(false, item, span); }
	public void addSpanningField(String label, Object field, int span) { row(true, label, field, span); }
	/** A field in the current row over that many cells, set to the RIGHT or CENTER of them. */
	public void addSpanningField(JComponent component, int span, int alignment)
	{
		row(false, component, span);
		if (component.getParent() != this)
			return;
		GridBagLayout l = (GridBagLayout) getLayout();
		GridBagConstraints c = l.getConstraints(component);
		c.anchor = alignment == RIGHT ? GridBagConstraints.EAST : alignment == CENTER ? GridBagConstraints.CENTER : c.anchor;
		l.setConstraints(component, c);
	}
	public void addUnitRow(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addBreak() { newRow(); }
	public void addFixed(Object item) { row(false, item); }
	public void addFiller() { skipCell(); }
	public void addLabeledFieldWithTag(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void endHeaders() { newRow(); }
	public void addLabeledSpan(String label, Object field, int span) { row(true, label, field, span); }
	public void startLine(String label, Object field) { row(true, label, field); }
	public void addLine(String label) { row(true, label); }
	public void addToRow(String label, Object field) { row(false, label, field); }
	public void addLabelledLast(String label, Object field) { row(true, label, field); }
	public void startRow(Object item) { row(true, item); }
	public void addEmpty() { skipCell(); }
	public void addNote(String label, int span) { row(true, label, span); }
	public void addRowWithLabel(String label, Object field, String suffix, int span) { row(true, label, field, suffix, span); }
	public void addComponentRow(String label, Object field, int span) { row(true, label, field, span); }
	public void addCheckBoxRow(String label, Object field) { row(true, label, field); }
	public void addLabeled(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void setLabelColumns(int spacing) { gap = spacing; }
	public void addColumn(String label, Object field) { row(false, label, field); }
	public void addTitleSpan(String text, int span) { caption(text, span); }
	public void addSpan(Object item, int span) { row(false, item, span); }
	public void addLabeledRow(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addItem(String label, Object field) { row(false, label, field); }
	public void addRowText(String label) { row(true, label); }
	public void setGridMode() { newRow(); }
	public void addChoice(String label, Object field) { row(true, label, field); }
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
	public void setSpacing(int spacing) { gap = spacing; }
	public void appendRight(String label, Object field) { row(false, label, field); }
	/** A row of a component (Consultas SQL: the parameter's name under its label). */
	public void addRowComponent(Object item) { newRow(); row(false, item); }
	/** A label and its field over that many cells; the label follows listItem's rule (Consultas SQL: "Tipo:" and "Por defecto:" start rows). */
	public void appendSpanning(String label, Object field, int span) { listItem(label); row(false, field, span); }
	public void addInlineText(String label) { row(false, label); }
	public void addHeading(String label) { row(true, label); }
	public void beginLine(String label, Object field) { row(true, label, field); }
	public void endLine(String label, Object field) { row(false, label, field); }
	public void addDecoratedRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addIconRow(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addSpan(String label, int span, int a2) { row(true, label, span, a2); }
	public void addWideField(Object item) { row(false, item); }
	public void addAligned(Object item, int span, int alignment) { if (item instanceof JComponent) addSpanningField((JComponent) item, span, alignment); else row(false, item, span); }
	public void addIconLabel(Object item) { row(false, item); }
	public void addAligned(Object item, int span) { row(false, item, span); }
	public void addLabeledWithIcon(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addRowWithIcon(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addSpanning(Object item, int span, int a2) { row(false, item, span, a2); }
	public void appendHint(Object item) { row(false, item); }
	public void addRowWithLabel(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addEntry(String label, Object field) { row(true, label, field); }
	public void appendButton(Object item) { row(false, item); }
	public void addCodeEntry(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addFullRow(String label, Object field) { row(true, label, field); }
	public void addLineWithUnit(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addRowWithSuffix(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addSection(String label) { row(true, label); }
	public void addInlineRow(String label, Object field) { row(false, label, field); }
	public void appendLabeledField(String label, Object field) { row(false, label, field); }
	public void addLabeledFields(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addSpacer() { skipCell(); }
	public void addCell(String item) { listItem(item); }
	public void addRow(String label, Object field, Object field2, Object field3) { row(true, label, field, field2, field3); }
	public void addRowField(Object item) { row(false, item); }
	public void addLabeledFieldWithUnit(String label, Object field, String suffix) { row(true, label, field, suffix); }
	public void addLabeled(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addSpace() { skipCell(); }
	public void addRowWithButton(String label, Object field, Object field2) { row(true, label, field, field2); }
	public void addStyledText(String label, int style) { row(true, label); }
	public void addStyledTextSpan(String label, int span, int a2) { row(true, label, span); }
	public void addFieldGroup(String label, Object field, Object field2, Object field3, Object field4) { row(true, label, field, field2, field3, field4); }
}
