package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lib.util.XDate;
import lib.util.XTime;

/**
 * A table printed on a report page. It is first laid out: named columns placed left to right on
 * one or more layout rows, each with a style, a title, a width (in points, from a sample text or
 * a ColumnFormat's widest text, or -1 to share the width left on the row) and an alignment,
 * with gaps between them; a row wider than the page, or that leaves a titled shared column
 * narrower than its title and twenty letters (than its title alone where the row could not hold
 * twenty letters for each, or the page wraps the column's texts), is narrowed to give each such
 * column them, and a page that prints it is drawn as much smaller. Then it is filled: values are
 * set by column name and each printed line takes one line height below the column titles, until no lines
 * remain on the page; the values of several layout rows share a printed line where their columns
 * don't overlap. A
 * range of columns of the next printed line can carry a rule or a box.
 * A table built from another copies its layout and the lines printed on it, for the next page;
 * column titles printed as a line take the place of the titles drawn at the top.
 */
public class ReportTable extends DrawItem {

    /** A column of the layout; one without a name is a gap. */
    public static class Column {
        String name;
        FontStyle style;
        String title;
        int width;
        int fixedX = -1;
        /** Given its place (left edge and width): keeps it and leaves the flow of the row alone. */
        boolean placed;
        /** Its page wraps its texts, so that none is cut. */
        boolean wrapped;
        Alignment alignment;
        ColumnFormat format;
        VerticalAlignment verticalAlignment;
        boolean visible = true;
        int row;
        /** The part of their size its texts are drawn at: less than 1 where its row is narrowed. */
        double scale = 1;

        public String getName() { return name; }

        @Override public String toString() { return name; }
    }

    /** A printed line: column texts, the style of each and the ranges ruled or boxed. */
    static class Line {
        Map<String, String> text = new LinkedHashMap<>();
        List<String[]> marks = new ArrayList<>();
        boolean titles;
    }

    static final int GAP = 4;

    private FontStyle style;
    private List<List<Column>> rows = new ArrayList<>();
    // Every layout row made, the column positions are worked out on: rows taken out of the
    // layout keep their places.
    private List<List<Column>> allRows = new ArrayList<>();
    private Map<String, Column> columns = new LinkedHashMap<>();
    private List<Line> lines = new ArrayList<>();
    private Map<String, Object> values = new HashMap<>();
    private Map<String, Object> fixed = new HashMap<>();
    private List<String[]> marks = new ArrayList<>();
    private int headerHeight = -1;
    /** The rows whose titles are drawn at the top; null for every row. */
    private java.util.Set<List<Column>> headRows;
    private boolean gridVisible = true;
    private boolean headerVisible = true;
    private boolean defining;
    private int cursorX = -1;
    private boolean grouped;

    public ReportTable(FontStyle style) { this(new Dimension(0, 0), style); }

    public ReportTable(Dimension size, FontStyle style) {
        super(0, 0, size.width, size.height);
        this.style = style;
        rows.add(makeRow());
    }

    public ReportTable(Rectangle bounds, FontStyle style) {
        super(bounds.x, bounds.y, bounds.width, bounds.height);
        this.style = style;
        rows.add(makeRow());
    }

    public ReportTable(int x, int y, int width, int height, FontStyle style) { this(new Rectangle(x, y, width, height), style); }

    /** A table with the layout of another and the lines printed on it. */
    public ReportTable(ReportTable other) {
        super(other.getBounds().x, other.getBounds().y, other.getBounds().width, other.getBounds().height);
        style = other.style;
        allRows.addAll(other.allRows);
        for (List<Column> r : other.rows) { List<Column> c = new ArrayList<>(r); rows.add(c); allRows.add(c); }
        columns.putAll(other.columns);
        fixed.putAll(other.fixed);
        // Lines printed on a template, such as the filters and the titles, head every copy.
        lines.addAll(other.lines);
        headerHeight = other.headerHeight;
        gridVisible = other.gridVisible;
        headerVisible = other.headerVisible;
    }

    public Rectangle getBounds() { return getArea(); }

    // ---- layout

    /** The row that the columns being added are laid over, or -1. */
    private int overlayRow = -1;

    private List<Column> currentRow() { return rows.get(rows.size() - 1); }

    private List<Column> makeRow() {
        List<Column> r = new ArrayList<>();
        allRows.add(r);
        return r;
    }

    /** Adds a column to the current layout row; sample, format or width give its width. */
    ReportTable define(String name, FontStyle st, String title, String sample, ColumnFormat format,
                       int x, int width, Alignment alignment) {
        // Columns added once the table is in use (a copy, or after lines were printed) go on a
        // layout row of their own, laid over the others, so the columns already placed keep their place.
        if (!defining && !currentRow().isEmpty()) {
            rows.add(makeRow());
            overlayRow = rows.size() - 2;
        }
        if (pendingSeparator) {
            pendingSeparator = false;
            boolean titled = false;
            for (Column o : currentRow()) titled |= o.title != null;
            if (name != null && title == null && titled && x < 0 && cursorX < 0) newLayoutRow(); else gap(8);
        }
        if (pendingBreak) {
            pendingBreak = false;
            // A line break between two titled columns of the row separates them; else the column starts a row.
            boolean titled = false;
            for (Column o : currentRow()) titled |= o.title != null;
            if (title != null && titled && x < 0 && cursorX < 0) gap(GAP); else if (!currentRow().isEmpty()) newLayoutRow();
        }
        Column c = new Column();
        c.name = name;
        c.style = st == null ? style : st;
        c.title = title;
        c.format = format;
        if (format != null && sample == null) sample = format.toString();
        if (sample != null) width = (int) Math.ceil(c.style.stringWidth(sample)) + 2;
        if (title != null && width >= 0 && !title.isEmpty())
            width = Math.max(width, (int) Math.ceil(c.style.stringWidth(title)) + 2);
        c.width = width;
        // A column given its left edge and width keeps that place, out of the flow of the row.
        c.placed = x >= 0 && width >= 0;
        if (x < 0 && cursorX >= 0) x = cursorX;
        c.fixedX = x;
        cursorX = -1;
        c.alignment = alignment != null ? alignment
            : (format instanceof AmountFormatter || format instanceof IntegerFormat) ? Alignment.RIGHT : Alignment.LEFT;
        // An overlay column prints on the line of the row it is laid over.
        c.row = overlayRow >= 0 ? overlayRow : rows.size() - 1;
        currentRow().add(c);
        if (name != null) columns.put(name, c);
        // The places worked out so far change with the new column.
        widths.clear();
        defining = true;
        return this;
    }

    ReportTable define(String name, Object... args) {
        FontStyle st = null; String title = null; String sample = null; ColumnFormat format = null;
        Alignment alignment = null; Integer a = null, b = null;
        for (Object o : args) {
            if (o instanceof FontStyle) st = (FontStyle) o;
            else if (o instanceof ColumnFormat) format = (ColumnFormat) o;
            else if (o instanceof Alignment) alignment = (Alignment) o;
            else if (o instanceof VerticalAlignment) { }
            else if (o instanceof String) { if (title == null) title = (String) o; else sample = (String) o; }
            else if (o instanceof Integer) { if (a == null) a = (Integer) o; else b = (Integer) o; }
        }
        // Two numbers place the column: its left edge and its width.
        if (b != null) return define(name, st, title, sample, format, a, b, alignment);
        return define(name, st, title, sample, format, -1, a != null ? a : (sample == null && format == null ? -1 : 0), alignment);
    }

    /** A gap of the given width between columns; -1 takes the width left on the row. */
    public ReportTable gap(int width) {
        define(null, null, null, null, null, -1, width, Alignment.LEFT);
        return this;
    }

    /**
     * Ends the line: while the layout is defined, the next column starts a new layout row, unless
     * both it and the row are titled (a gap then separates them); once filling has begun, prints
     * the current line.
     */
    ReportTable breakLine() {
        if (defining) pendingBreak = true;
        else emit();
        return this;
    }

    private boolean pendingBreak, pendingSeparator;

    public ReportTable newLayoutRow() {
        overlayRow = -1;
        grouped = false;
        pendingBreak = pendingSeparator = false;
        if (!currentRow().isEmpty()) rows.add(makeRow());
        cursorX = -1;
        return this;
    }

    /** Places the next column at x, relative to the table (after a line break, on a new row). */
    public ReportTable place(int x) {
        if (pendingSeparator) { pendingSeparator = false; gap(8); }
        if (pendingBreak) newLayoutRow();
        cursorX = x;
        return this;
    }

    /** A gap of x before the next column (at the start of a row, the next column is at x); -1 takes the width left. */
    public ReportTable moveTo(int x) { return gap(x); }

    /**
     * Lays the columns of the current layout row between x and x + width (those of shared width take
     * what the others leave: a total label ends where the amount it tells of starts) and starts a
     * new row; on an empty row it places the next column at x.
     */
    public ReportTable span(int x, int width) {
        if (pendingSeparator) { pendingSeparator = false; gap(8); }
        if (pendingBreak) { pendingBreak = false; gap(GAP); }
        List<Column> r = currentRow();
        if (r.isEmpty()) return place(x);
        layoutRow(r, x, x + width);
        for (Column c : r) { c.fixedX = xPositions.get(c); c.width = widths.get(c); c.placed = true; }
        return newLayoutRow();
    }

    /** Places the columns of each layout row; those of negative width share what is left, by weight. */
    public void layout() {
        for (List<Column> r : allRows) layoutRow(r, 0, getBounds().width);
    }

    private void layoutRow(List<Column> r, int from, int to) {
        int used = from, weights = 0, lead = 0, need = 0;
        boolean flow = true;
        for (Column c : r) {
            if (c.placed) continue;
            // A gap that starts the row places it.
            if (used == from && weights == 0 && c.name == null && c.width > 0) lead = c.width;
            if (c.fixedX >= 0) { used = c.fixedX; flow = false; }
            if (c.width < 0) weights -= c.width; else used += c.width;
            if (c.width < 0) need += least(c);
        }
        // A row wider than its place, or whose share leaves a titled shared column (a name)
        // narrower than its title and twenty letters (than its title alone where the row could
        // not hold twenty letters for each, or the page wraps its texts), narrows its columns and
        // gaps alike so that each such column has them; its texts are drawn as much smaller.
        boolean cramped = used > to;
        for (Column c : r) cramped |= !c.placed && c.width < 0 && (to - used) * -c.width / weights < (need > to - from - lead || c.wrapped ? title(c) : least(c));
        double scale = flow && weights > 0 && cramped && used + need > to && to > from + lead ? (double) (to - from - lead) / (used + need - from - lead) : 1;
        Map<Column, Integer> given = new HashMap<>();
        used = from;
        for (Column c : r) {
            if (c.placed) continue;
            if (c.fixedX >= 0) used = c.fixedX;
            if (c.width < 0) continue;
            given.put(c, lead > 0 && used == from ? c.width : (int) (c.width * scale));
            used += given.get(c);
        }
        // A titled shared column that its share leaves narrower than it needs gets what it needs.
        int rest = Math.max(0, to - used), left = rest, shares = weights;
        for (Column c : r)
            if (scale < 1 && !c.placed && c.width < 0 && rest * -c.width / weights < least(c) * scale) {
                given.put(c, (int) Math.ceil(least(c) * scale));
                left -= given.get(c);
                shares += c.width;
            }
        int pos = from;
        for (Column c : r) {
            if (c.placed) { xPositions.put(c, c.fixedX); widths.put(c, c.width); continue; }
            if (c.fixedX >= 0) pos = c.fixedX;
            xPositions.put(c, pos);
            int w = given.containsKey(c) ? given.get(c) : c.fixedX >= 0 && weights == -c.width ? Math.max(0, to - pos) : Math.max(0, left) * -c.width / shares;
            pos += w;
            widths.put(c, w);
            c.scale = scale;
        }
    }

    /** The width of a named column's title, or 0. */
    private static int title(Column c) {
        return c.name == null || c.title == null || c.title.isEmpty() ? 0 : (int) Math.ceil(c.style.stringWidth(c.title)) + 2;
    }

    /** What a titled shared column needs: its title and twenty letters. */
    private static int least(Column c) {
        return title(c) == 0 ? 0 : Math.max(title(c), (int) Math.ceil(c.style.stringWidth(new TextFormat(20).toString())) + 2);
    }

    private Map<Column, Integer> widths = new HashMap<>();
    private Map<Column, Integer> xPositions = new HashMap<>();

    private Column col(String name) {
        Column c = columns.get(name);
        if (c == null) throw new IllegalArgumentException("Columna inexistente: " + name);
        if (!widths.containsKey(c)) layout();
        return c;
    }

    /** Column bounds relative to the table: x and width, down the whole table. */
    public Rectangle getColumnBounds(String name) {
        Column c = col(name);
        return new Rectangle(xPositions.get(c), 0, widths.get(c), getBounds().height);
    }

    /** Bounds that reach from the first column to the last. */
    public Rectangle getColumnBounds(String from, String to) {
        Rectangle r = getColumnBounds(from);
        return r.union(getColumnBounds(to));
    }

    public boolean hasColumn(String name) { return columns.containsKey(name); }

    /** The columns and gaps of the current layout row, in order. */
    public ArrayList getColumns() {
        return new ArrayList(currentRow());
    }

    public ArrayList getRowColumns() {
        ArrayList list = new ArrayList();
        for (Column c : currentRow()) if (c.name != null) list.add(c.name);
        return list;
    }

    /** Takes the layout rows out of the table, leaving it with one empty row. */
    public ArrayList takeRows() {
        ArrayList taken = saveRows();
        rows.clear();
        headRows = null;
        sectionStart = 0;
        rows.add(makeRow());
        return taken;
    }

    public ArrayList saveRows() {
        ArrayList copy = new ArrayList();
        for (List<Column> r : rows) if (!r.isEmpty()) copy.add(new ArrayList<>(r));
        return copy;
    }

    public ReportTable restoreRows(ArrayList saved) {
        rows.clear();
        headRows = null;
        sectionStart = 0;
        rows.add(makeRow());
        return addRows(saved);
    }

    /**
     * Adds saved layout rows, or one row made of the given columns; once lines are printed, prints
     * their titles as a line there, each row's once.
     */
    public ReportTable addRows(ArrayList saved) {
        if (saved == null) return this;
        boolean nested = !saved.isEmpty() && saved.get(0) instanceof List;
        List<List> add = new ArrayList<>();
        if (nested) add.addAll(saved); else add.add(saved);
        if (!defining && (!lines.isEmpty() || !values.isEmpty())) {
            // The values set print before the titles.
            if (!values.isEmpty()) emit();
            for (List r : add) {
                Line t = new Line();
                for (Object o : r) { Column c = columns.get(nameOf(o)); if (c != null && c.title != null) t.text.put(c.name, c.title); }
                boolean printed = String.join("", t.text.values()).isEmpty();
                for (Line l : lines) printed |= l.titles && l.text.keySet().equals(t.text.keySet());
                if (!printed) emitTitles(r);
            }
            return this;
        }
        for (List r : add) {
            // A row of the layout given again moves to the end: it is the active row, once.
            List<String> again = new ArrayList<>();
            for (Object o : r) if (nameOf(o) != null) again.add(nameOf(o));
            List<Column> same = null;
            for (List<Column> row : rows) if (!again.isEmpty() && again.equals(namesOf(row))) same = row;
            rows.removeIf(row -> !again.isEmpty() && again.equals(namesOf(row)));
            if (rows.isEmpty()) rows.add(makeRow());
            if (!currentRow().isEmpty()) rows.add(makeRow());
            // In a table in use, the rows given are those whose titles head it.
            if (!defining) { if (headRows == null) headRows = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()); headRows.add(currentRow()); }
            // A row given again by its names keeps its gaps.
            if (same != null) { currentRow().addAll(same); continue; }
            for (Object o : r) {
                Column c = o instanceof Column ? (Column) o : columns.get(String.valueOf(o));
                if (c != null) currentRow().add(c);
            }
        }
        return this;
    }

    private static String nameOf(Object o) { return o instanceof Column ? ((Column) o).name : o == null ? null : String.valueOf(o); }

    private static List<String> namesOf(List<Column> row) {
        List<String> names = new ArrayList<>();
        for (Column c : row) if (c.name != null) names.add(c.name);
        return names;
    }

    public ReportTable resetColumns() {
        rows.clear();
        headRows = null;
        sectionStart = 0;
        rows.add(makeRow());
        return this;
    }

    public int getColumnCount() { return columns.size(); }

    public int getColumnWidth(int index) { return getColumnBounds(nameAt(index)).width; }

    private String nameAt(int index) { return new ArrayList<>(columns.keySet()).get(index); }

    public int getColumnIndex(String name) { return new ArrayList<>(columns.keySet()).indexOf(name); }

    public FontStyle getColumnStyle(String name) { return col(name).style; }

    public void setFormat(String name, ColumnFormat format) { col(name).format = format; }

    public void setVerticalAlignment(String name, VerticalAlignment alignment) { col(name).verticalAlignment = alignment; }

    public void setColumnVisible(String name, boolean visible) { col(name).visible = visible; }

    public boolean isColumnVisible(String name) { return columns.containsKey(name) && columns.get(name).visible; }

    public void setTitle(String name, String title) { col(name).title = title; }

    public void setWidth(String name, int width) {
        // While the layout is defined, a name that is no column yet lays one out of that width.
        if (defining && !columns.containsKey(name)) { define(name, width); return; }
        col(name).width = width;
        layout();
    }

    public void setGridVisible(boolean visible) { gridVisible = visible; }

    public void setHeaderVisible(boolean visible) { headerVisible = visible; }

    public void setHeaderHeight(int height) { headerHeight = height; }

    // ---- filling

    public int getLineHeight() { return KeyValueTable.rowHeight(style); }

    /** Height of the column titles at the top. */
    public int getHeaderHeight() {
        if (headerHeight >= 0) return headerHeight;
        if (!headerVisible) return 0;
        for (Line l : lines) if (l.titles) return 0;
        int n = 0;
        for (List<Column> r : rows) {
            if (headRows != null && !headRows.contains(r)) continue;
            for (Column c : r) if (c.title != null && !c.title.isEmpty()) { n++; break; }
        }
        return n * getLineHeight();
    }

    /** Lines that still fit on the page. */
    public int remainingLines() {
        int h = getLineHeight();
        if (h <= 0) return 0;
        return Math.max(0, (getBounds().height - getHeaderHeight() - lines.size() * h) / h);
    }

    /** Lines that fit on the page below the titles. */
    public int getLineCount() {
        int h = getLineHeight();
        return h <= 0 ? 0 : Math.max(0, (getBounds().height - getHeaderHeight()) / h);
    }

    /** Lines printed so far. */
    public int getPrintedLines() { return lines.size(); }

    /** Where the next line goes, relative to the table. */
    public java.awt.Point getCursor() { return new java.awt.Point(0, getCurrentY()); }

    /** Text printed large across the table, such as a copy or a void mark. */
    public void addStamp(String text) { stamps.add(text); }

    private final List<String> stamps = new ArrayList<>();

    public int getCurrentY() { return getHeaderHeight() + lines.size() * getLineHeight(); }

    /** Sets a cell of the line; a value given to a cell that holds one goes on the cell's next line (no value, nothing). */
    public ReportTable set(String name, Object value) {
        if (values.get(name) != null) { if (value != null) stacked.computeIfAbsent(name, k -> new ArrayList<>()).add(value); return this; }
        return overwrite(name, value);
    }

    /** Sets a cell of the line, in place of what it holds. */
    ReportTable overwrite(String name, Object value) {
        defining = false;
        values.put(name, value);
        return this;
    }

    private Map<String, List<Object>> stacked = new HashMap<>();

    public boolean isBlank(String name) { return values.get(name) == null; }

    /** Adds text to what the column holds, separated by a space. */
    public ReportTable appendText(String name, String text) {
        Object old = values.get(name);
        return overwrite(name, old == null ? text : text == null ? old : old + " " + text);
    }

    /** The next printed line carries a mark on the columns from..to: rule, underline or box. */
    public ReportTable mark(String kind, String from, String to) {
        // A text in place of the last column is the value of the first.
        if (!columns.containsKey(to)) return set(from, to);
        defining = false;
        marks.add(new String[] { kind, from, to });
        return this;
    }

    /**
     * Prints the values set and clears them: the values of a layout row share the printed line of
     * another row's when their columns don't overlap (a total label laid left of its amounts), else
     * they go on the next line.
     */
    public ReportTable emit() {
        defining = false;
        pendingBreak = pendingSeparator = false;
        List<Line> byRow = pending();
        if (byRow.isEmpty()) byRow.add(new Line());
        boolean first = true;
        for (Line line : byRow) {
            if (remainingLines() <= 0) break;
            if (first) line.marks.addAll(marks);
            first = false;
            lines.add(line);
        }
        values.clear();
        stacked.clear();
        marks.clear();
        return this;
    }

    /** The lines of the values set and not yet printed. */
    private List<Line> pending() {
        Map<Integer, Map<Column, Object>> byRow = new java.util.TreeMap<>();
        // Fixed values go on every line that has values set.
        Map<String, Object> all = new LinkedHashMap<>(values);
        if (!values.isEmpty()) fixed.forEach(all::putIfAbsent);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            Column c = columns.get(e.getKey());
            if (c == null || !c.visible || e.getValue() == null) continue;
            byRow.computeIfAbsent(c.row, k -> new LinkedHashMap<>()).put(c, e.getValue());
        }
        if (!byRow.isEmpty()) layout();
        List<Line> result = new ArrayList<>();
        List<List<int[]>> used = new ArrayList<>();
        for (Map<Column, Object> row : byRow.values()) {
            int i = 0;
            for (; i < result.size(); i++) if (!overlaps(used.get(i), row.keySet())) break;
            if (i == result.size()) { result.add(new Line()); used.add(new ArrayList<>()); }
            for (Map.Entry<Column, Object> e : row.entrySet()) {
                result.get(i).text.put(e.getKey().name, text(e.getKey(), e.getValue()));
                used.get(i).add(new int[] { xPositions.get(e.getKey()), xPositions.get(e.getKey()) + widths.get(e.getKey()) });
            }
        }
        // Values stacked on a cell go on the lines below its own.
        for (Map.Entry<String, List<Object>> e : stacked.entrySet()) {
            Column c = columns.get(e.getKey());
            int i = 0;
            while (i < result.size() && !result.get(i).text.containsKey(e.getKey())) i++;
            if (c == null || !c.visible || i == result.size()) continue;
            for (Object v : e.getValue()) {
                if (++i == result.size()) result.add(new Line());
                result.get(i).text.put(c.name, text(c, v));
            }
        }
        // A text of several lines goes down the cell's lines.
        for (int i = 0; i < result.size(); i++)
            for (Map.Entry<String, String> e : new ArrayList<>(result.get(i).text.entrySet())) {
                String[] parts = e.getValue().split("\n", -1);
                result.get(i).text.put(e.getKey(), parts[0]);
                for (int k = 1; k < parts.length; k++) {
                    if (i + k == result.size()) result.add(new Line());
                    result.get(i + k).text.put(e.getKey(), parts[k]);
                }
            }
        return result;
    }

    private boolean overlaps(List<int[]> used, java.util.Collection<Column> cols) {
        for (Column c : cols) {
            int x = xPositions.get(c), e = x + widths.get(c);
            for (int[] u : used) if (x < u[1] && u[0] < e) return true;
        }
        return false;
    }

    /** Prints the titles of the given columns as a line. */
    public ReportTable emitTitles(List names) {
        // The values set print before the titles.
        if (!values.isEmpty()) emit();
        defining = false;
        Line line = new Line();
        line.titles = true;
        // Saved layout rows give the columns of each.
        List flat = new ArrayList();
        for (Object o : names) if (o instanceof List) flat.addAll((List) o); else flat.add(o);
        for (Object o : flat) {
            String n = o instanceof Column ? ((Column) o).name : String.valueOf(o);
            Column c = columns.get(n);
            if (c != null && c.title != null) line.text.put(n, c.title);
        }
        if (remainingLines() > 0) lines.add(line);
        return this;
    }

    /** Uses up the lines left, so that the page ends. */
    public ReportTable fillPage() {
        while (remainingLines() > 0) lines.add(new Line());
        return this;
    }

    private static String text(Column c, Object value) {
        if (value == null) return "";
        // A text of several lines keeps its line breaks.
        if (value instanceof String && ((String) value).indexOf('\n') >= 0) return (String) value;
        if (c.format != null && !(value instanceof String && !(c.format instanceof TextFormat))) return c.format.format(value);
        if (value instanceof XDate) return ((XDate) value).getDMY();
        if (value instanceof BigDecimal) return new AmountFormatter(12, 2).format(value);
        return value.toString();
    }

    /** Splits a text into the lines that fit in the column's width. */
    public LinkedList wrapText(String name, String text) {
        LinkedList result = new LinkedList();
        if (text == null) return result;
        Column c = col(name);
        // A column its page wraps needs no twenty letters: a layout narrowed for them is made
        // again, the columns placed at another's bounds (a row under it) keeping to them.
        if (!c.wrapped) {
            c.wrapped = true;
            if (c.scale < 1) {
                Map<Column, Integer> x0 = new HashMap<>(xPositions), w0 = new HashMap<>(widths);
                xPositions.clear(); widths.clear(); layout();
                for (Column p : columns.values())
                    for (Column d : x0.keySet())
                        if (p != d && p.fixedX >= 0 && p.fixedX == x0.get(d) && p.width == w0.get(d)) { p.fixedX = xPositions.get(d); p.width = widths.get(d); }
                xPositions.clear(); widths.clear(); layout();
            }
        }
        int width = Math.max(1, widths.get(c) - 2);
        for (String para : text.replace("\r", "").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && c.style.stringWidth(next) * c.scale > width) {
                    result.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(next);
            }
            result.add(line.toString());
        }
        return result;
    }

    // ---- drawing

    @Override
    public void draw(DrawContext ctx, Graphics2D g) {
        layout();
        // Values set and not printed yet (a one-row table filled in place) show as its next line.
        List<Line> shown = new ArrayList<>(lines);
        shown.addAll(pending());
        int h = getLineHeight();
        Color lineColor = Fonts.lineColor();
        int header = getHeaderHeight();
        // The texts of the page are drawn at the size of the most narrowed row printed on it.
        fit = 1;
        for (Line line : shown) for (String name : line.text.keySet()) fit = Math.min(fit, columns.get(name).scale);
        for (List<Column> r : rows)
            if (header > 0 && (headRows == null || headRows.contains(r)))
                for (Column c : r) if (c.title != null && !c.title.isEmpty()) fit = Math.min(fit, c.scale);
        if (header > 0) {
            int y = 0;
            for (List<Column> r : rows) {
                if (headRows != null && !headRows.contains(r)) continue;
                boolean any = false;
                for (Column c : r) {
                    if (c.title == null || c.title.isEmpty() || !c.visible) continue;
                    any = true;
                    drawText(g, c, c.title, y, h, null);
                }
                if (any) y += h;
            }
            if (gridVisible) {
                g.setColor(lineColor);
                g.drawLine(0, header - 1, getBounds().width - 1, header - 1);
            }
        }
        int y = header;
        for (Line line : shown) {
            for (Map.Entry<String, String> e : line.text.entrySet()) drawText(g, columns.get(e.getKey()), e.getValue(), y, h, line);
            for (String[] m : line.marks) {
                Rectangle r = getColumnBounds(m[1], m[2]);
                g.setColor(lineColor);
                if ("box".equals(m[0])) g.drawRect(r.x, y, r.width - 1, h - 1);
                else if ("under".equals(m[0])) g.drawLine(r.x, y + h - 1, r.x + r.width - 1, y + h - 1);
                else g.drawLine(r.x, y, r.x + r.width - 1, y);
            }
            y += h;
        }
        for (String stamp : stamps) {
            g.setFont(new Font("SansSerif", Font.BOLD, 36));
            g.setColor(Color.lightGray);
            int w = g.getFontMetrics().stringWidth(stamp);
            g.drawString(stamp, (getBounds().width - w) / 2, getBounds().height / 2);
        }
    }

    private double fit = 1;

    private void drawText(Graphics2D g, Column c, String text, int y, int h, Line line) {
        if (text == null || text.isEmpty()) return;
        int w = widths.containsKey(c) ? widths.get(c) : c.width;
        int left = xPositions.containsKey(c) ? xPositions.get(c) : 0;
        // A text that runs on past its column stops a gap before the text of a next column on its
        // line; over empty columns it runs on.
        int end = Integer.MAX_VALUE;
        if (line != null)
            for (Map.Entry<String, String> e : line.text.entrySet()) {
                Column n = columns.get(e.getKey());
                if (n != c && !e.getValue().isBlank() && xPositions.containsKey(n) && xPositions.get(n) > left) end = Math.min(end, Math.max(left + w, textX(g, n, e.getValue()) - GAP));
            }
        FontMetrics fm = g.getFontMetrics(c.style.getFont().deriveFont((float) (c.style.getFont().getSize2D() * fit)));
        int baseline = y + (h + fm.getAscent() - fm.getDescent()) / 2;
        int x = textX(g, c, text), tw = g.getFontMetrics().stringWidth(text);
        g.setColor(Color.black);
        java.awt.Shape clip = g.getClip();
        if (c.width < 0 && tw > w) g.clipRect(left, y, w, h);
        else if (x + tw > end) g.clipRect(Math.min(x, left), y, end - Math.min(x, left), h);
        g.drawString(text, x, baseline);
        g.setClip(clip);
    }

    /** Sets the font that a column's text is drawn in, and gives where the text starts. */
    private int textX(Graphics2D g, Column c, String text) {
        Font font = c.style.getFont().deriveFont((float) (c.style.getFont().getSize2D() * fit));
        g.setFont(font);
        int w = widths.containsKey(c) ? widths.get(c) : c.width;
        int tw = g.getFontMetrics().stringWidth(text);
        // A text wider than its column, where the column's row is narrowed, is drawn smaller still
        // (to half its size) on the same line to fit; a column that shares the width left (a name)
        // cuts it at its end instead. A column whose row kept its widths draws it at the size of
        // its line, running on as on a page not drawn smaller.
        if (c.scale < 1 && c.width >= 0 && tw > w - 2) {
            g.setFont(font.deriveFont(font.getSize2D() * Math.max(0.5f, (w - 2f) / tw)));
            tw = g.getFontMetrics().stringWidth(text);
        }
        int left = xPositions.containsKey(c) ? xPositions.get(c) : 0;
        if (c.alignment == Alignment.RIGHT) return left + w - tw - 1;
        if (c.alignment == Alignment.CENTER) return left + (w - tw) / 2;
        return left + 1;
    }

    // ---- the same operations under the names the reports use
    public ReportTable setValue(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable setValue(String name, Integer value) { return set(name, (Object) value); }
    // While the layout is defined, a style for a name that is no column yet lays it out.
    public ReportTable setValue(String name, Object value) { return defining && value instanceof FontStyle && !columns.containsKey(name) ? define(name, value) : set(name, value); }
    public ReportTable setValue(String name, String value) { return set(name, (Object) value); }
    public ReportTable setValue(String name, XDate value) { return set(name, (Object) value); }
    public ReportTable setValue(String name, XTime value) { return set(name, (Object) value); }
    public ReportTable newLine() { return breakLine(); }
    public ReportTable addGap() { return gap(GAP); }
    public ReportTable addGap(int width) { return gap(width); }
    public ReportTable nextColumn() { return gap(GAP); }
    public ReportTable addColumn(String name) { return define(name); }
    public ReportTable addColumn(String name, ColumnFormat format) { return define(name, format); }
    public ReportTable addColumn(String name, FontStyle style) { return define(name, style); }
    public ReportTable addColumn(String name, FontStyle style, ColumnFormat format) { return define(name, style, format); }
    public ReportTable addColumn(String name, FontStyle style, String title) { return define(name, style, title); }
    public ReportTable addColumn(String name, FontStyle style, String title, ColumnFormat format) { return define(name, style, title, format); }
    public ReportTable addColumn(String name, FontStyle style, String title, String sample) { return define(name, style, title, sample); }
    public ReportTable addColumn(String name, FontStyle style, String title, int width) { return define(name, style, title, width); }
    public ReportTable addColumn(String name, FontStyle style, int width) { return define(name, style, width); }
    public ReportTable addColumn(String name, FontStyle style, int width, Alignment alignment) { return define(name, style, width, alignment); }
    public ReportTable addColumn(String name, String title) { return define(name, title); }
    public ReportTable addColumn(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable addColumn(String name, String title, LineSpacer spacer) { return define(name, title, spacer); }
    public ReportTable addColumn(String name, String title, String sample) { return define(name, title, sample); }
    public ReportTable addColumn(String name, String title, int width) { return define(name, title, width); }
    public ReportTable addColumn(String name, int width) { return define(name, width); }
    /** A separator of 8 between columns; while the layout is defined, before an untitled column after titled ones, the end of the row. */
    public ReportTable addSeparator() { if (defining) { pendingSeparator = true; return this; } return gap(8); }
    // A rule or underline over a range of columns goes on the line of the values set, which it prints.
    public ReportTable addSeparator(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addSpace() { return gap(GAP); }
    public ReportTable addSpace(int width) { return gap(width); }
    public Rectangle getBounds(String name) { return getColumnBounds(name); }
    public Rectangle getBounds(String from, String to) { return getColumnBounds(from, to); }
    public ReportTable endRow() { return breakLine(); }
    public ReportTable endRow(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable endColumn() { return gap(GAP); }
    public ReportTable nextLine() { return breakLine(); }
    public ReportTable newRow() { return breakLine(); }
    public ReportTable printLine() { return breakLine(); }
    public ReportTable printLine(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable put(ArrayList saved) { return addRows(saved); }
    public ReportTable put(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable put(String name, Integer value) { return set(name, (Object) value); }
    public ReportTable put(String name, Object value) { return defining && !columns.containsKey(name) ? define(name, value) : set(name, value); }
    // While the layout is being defined, a name that is no column yet lays one out (titled, or in the style given).
    public ReportTable put(String name, String value) { return defining && !columns.containsKey(name) ? define(name, (Object) value) : set(name, (Object) value); }
    public ReportTable put(String name, XDate value) { return set(name, (Object) value); }
    public int remainingRows() { return remainingLines(); }
    public ReportTable addSpacing() { return gap(GAP); }
    public ReportTable addSpacing(int width) { return gap(width); }
    /** A gap between two columns while the layout is defined (two make the double space); then a printed line. */
    public ReportTable nextRow() { return defining ? gap(GAP) : emit(); }
    public int linesLeft() { return remainingLines(); }
    public int rowCount() { return remainingLines(); }
    public Rectangle bounds() { return getBounds(); }
    public Rectangle bounds(String name) { return getColumnBounds(name); }
    public ReportTable gap() { return gap(GAP); }
    public ReportTable endLine() { return breakLine(); }
    public ReportTable endLine(String a0) { return emit(); }
    public ReportTable printRow() { return breakLine(); }
    public ReportTable printRow(ArrayList names, boolean titles) { return titles ? emitTitles(names) : emit(); }
    public ReportTable printRow(String from, String to) { mark("rule", from, to); return emit(); }
    public int remaining() { return remainingLines(); }
    public Rectangle getColumn(String name) { return getColumnBounds(name); }
    public ReportTable printRange(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable add(String name) { return define(name); }
    public ReportTable add(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable add(String name, FontStyle style, ColumnFormat format) { return define(name, style, format); }
    public ReportTable add(String name, FontStyle style, String title, ColumnFormat format) { return define(name, style, title, format); }
    public ReportTable add(String name, FontStyle style, String title, String sample) { return define(name, style, title, sample); }
    public ReportTable add(String name, FontStyle style, String title, int width) { return define(name, style, title, width); }
    public ReportTable add(String name, Object value) { return set(name, value); }
    // A name and a title lay out a column (a value given as text is cast to Object).
    public ReportTable add(String name, String title) { return define(name, title); }
    public ReportTable add(String name, FontStyle style) { return define(name, style); }
    public ReportTable add(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable add(String name, int width) { return define(name, width); }
    public ReportTable add(int width) { return gap(width); }
    public ReportTable setText(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable setText(String name, Object value) { return set(name, value); }
    // A column's name in place of the text, as in mark(), sets nothing.
    public ReportTable setText(String name, String value) { return columns.containsKey(value) ? this : set(name, (Object) value); }
    public ReportTable setText(String name, XDate value) { return set(name, (Object) value); }
    public Rectangle columnBounds(String name) { return getColumnBounds(name); }
    public ReportTable setCell(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable setCell(String name, Object value) { return set(name, value); }
    public ReportTable setCell(String name, String value) { return set(name, (Object) value); }
    public int getRemainingLines() { return remainingLines(); }
    public ReportTable addValue(String name, BigDecimal value) { return set(name, (Object) value); }
    /** Adds the value after what the column already holds in this line ("Desde ..." then "Hasta ..."). */
    public ReportTable addValue(String name, Object value) { return values.get(name) == null ? set(name, value) : appendText(name, String.valueOf(value)); }
    public ReportTable addValue(String name, String value) { return addValue(name, (Object) value); }
    /** Within a group (beginGroup) a gap before the next column of the row; else the end of the layout row. */
    public ReportTable endGroup() { return grouped ? gap(GAP) : newLayoutRow(); }
    // Once filling has begun, the line of the values set ends the group.
    public ReportTable endGroup(ArrayList saved) { return defining ? addRows(saved) : emit(); }
    public ReportTable underline(String from, String to) { mark("under", from, to); return emit(); }
    public ReportTable endLayoutRow() { return newLayoutRow(); }
    public ReportTable continueBox(String from, String to) { return mark("box", from, to); }
    public ReportTable addSubtotal(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addRow() { return breakLine(); }
    public ReportTable addRow(ArrayList saved) { return addRows(saved); }
    public ReportTable drawRule(String from, String to) { mark("rule", from, to); return emit(); }
    public int remainingHeight() { return remainingLines() * getLineHeight(); }
    /** Ends the row (a layout row while defining, else the printed line) and gives its columns. */
    public ArrayList finishRow() { ArrayList r = new ArrayList(currentRow()); if (defining) newLayoutRow(); else emit(); return r; }
    public ReportTable writeLine() { return emit(); }
    public ReportTable writeLine(String from, String to) { mark("rule", from, to); return emit(); }
    public int rowsLeft() { return remainingLines(); }
    public ReportTable nextCell() { return gap(GAP); }
    public ReportTable endField(String from, String to) { return mark("box", from, to); }
    public int availableLines() { return remainingLines(); }
    public ReportTable nextLayoutRow() { return newLayoutRow(); }
    public ReportTable addSpacer() { return gap(GAP); }
    public ReportTable addSpacer(int width) { return gap(width); }
    public ReportTable newColumnRow() { return newLayoutRow(); }
    public ReportTable addColumns(ArrayList saved) { return addRows(saved); }
    public ReportTable startRow() { return newLayoutRow(); }
    public ReportTable printHeaders(ArrayList names) { return emitTitles(names); }
    public ReportTable printUnderlined(String from, String to) { mark("under", from, to); return emit(); }
    /** Ends a section of the layout: the rows that follow are those of the next (getFields). */
    public ReportTable endSection() {
        newLayoutRow();
        sectionStart = rows.size() - 1;
        return this;
    }

    /** The first layout row of the section being defined. */
    private int sectionStart;
    public ReportTable printHeader(ArrayList names) { return emitTitles(names); }
    public ReportTable lineFeed() { return emit(); }
    public ReportTable printTitles(ArrayList names) { return emitTitles(names); }
    public LinkedList splitLines(String name, String text) { return wrapText(name, text); }
    public ReportTable endBlock() { return breakLine(); }
    /** Boxes the cells and prints the line; a box on a title given its place, like the line's others, leaves the line open. */
    public ReportTable mergeCells(String from, String to) {
        mark("box", from, to);
        boolean titles = from.equals(to);
        for (String n : values.keySet()) titles &= columns.containsKey(n) && columns.get(n).placed;
        return titles ? this : emit();
    }
    public ReportTable mergeCells(int from, int to) { return span(from, to - from); }
    public int availableRows() { return remainingLines(); }
    public ReportTable writeRow() { return emit(); }
    // The line of the values set, blank when none is.
    public ReportTable addBlankLine() { return emit(); }
    public ReportTable addBlankLine(String a0) { return emit(); }
    public ReportTable addColumnGap() { return gap(GAP); }
    public ArrayList getColumnNames() { return new ArrayList(columns.keySet()); }
    public LinkedList wrap(String name, String text) { return wrapText(name, text); }
    public int getRowsLeft() { return remainingLines(); }
    public Rectangle column(String name) { return getColumnBounds(name); }
    public ReportTable addField(String name) { return define(name); }
    public ReportTable addField(String name, ColumnFormat format) { return define(name, format); }
    public ReportTable addField(String name, FontStyle style, int x, int width) { return define(name, style, x, width); }
    public ReportTable addField(String name, int width) { return define(name, width); }
    // The names of the columns of the current layout row.
    public ArrayList columnNames() { return getRowColumns(); }
    public int getFreeLines() { return remainingLines(); }
    public int getFreeLines(String a0) { return remainingLines(); }
    public ReportTable addSampleColumn(String name, String title, String sample) { return define(name, title, sample); }
    public ReportTable openBox(String from, String to) { mark("box", from, to); return emit(); }
    public ReportTable addTextColumn(String name, String title) { return define(name, title); }
    public ReportTable addTextColumn(String name, String title, String sample) { return define(name, title, sample); }
    public ReportTable addTextColumn(String name, String title, int width) { return define(name, title, width); }
    public ReportTable highlight(String from, String to) { mark("rule", from, to); return emit(); }
    public ArrayList currentRowKeys() { return getRowColumns(); }
    public ReportTable printColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable append(String name, String text) { return appendText(name, text); }
    public ReportTable addHeader(ArrayList names) { return emitTitles(names); }
    public ReportTable addHeader(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable drawLine(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable printFields(String from, String to) { mark("rule", from, to); return emit(); }
    public int lineCount() { return remainingLines(); }
    public ReportTable printWithRule(String from, String to) { mark("under", from, to); return emit(); }
    public ReportTable addTitles(ArrayList names) { return emitTitles(names); }
    public ReportTable clearColumns() { return resetColumns(); }
    public ReportTable endRowLayout() { return newLayoutRow(); }
    /** Ends the layout row: the next columns go on a row below. */
    public ReportTable addRule() { return newLayoutRow(); }
    public ReportTable nextLayoutLine() { return newLayoutRow(); }
    public ReportTable setOptional(String name, BigDecimal value) { return value == null ? this : set(name, value); }
    public ReportTable setOptional(String name, Object value) { return value == null ? this : set(name, value); }
    public ReportTable skip(int width) { return gap(width); }
    public ReportTable skip(int x, int width) { return span(x, width); }
    public ArrayList getRows() { return saveRows(); }
    public ReportTable flushRow() { return emit(); }
    public ReportTable printHeading(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable putCell(String name, Object value) { return set(name, value); }
    public ReportTable writeUnderlinedRow() { return emit(); }
    public ReportTable writeUnderlinedRow(String from, String to) { mark("under", from, to); return emit(); }
    public ReportTable moveTo(int x, int width) { return span(x, width); }
    public ReportTable addLine(ArrayList saved) { return addRows(saved); }
    public ReportTable addLine(String name, FontStyle style) { return define(name, style); }
    public ReportTable addNumberColumn(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable endHeader() { return newLayoutRow(); }
    public ReportTable addText(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable addText(String name, String value) { return set(name, (Object) value); }
    public int getRemainingRows() { return remainingLines(); }
    public int getFreeRows() { return remainingLines(); }
    public ReportTable beginLine() { return newLayoutRow(); }
    public ReportTable addFiller(int width) { return gap(width); }
    public ReportTable beginRow() { return newLayoutRow(); }
    public ReportTable putField(String name, BigDecimal value) { return set(name, (Object) value); }
    public ReportTable putField(String name, Object value) { return set(name, value); }
    public ReportTable putField(String name, XDate value) { return set(name, (Object) value); }
    /** Prints the line of the values set, with a rule over the columns from the first named to the second. */
    public ReportTable linkColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable drawSeparator(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable useColumns(ArrayList saved) { return restoreRows(saved); }
    public ArrayList currentColumns() { return getRowColumns(); }
    public ReportTable setColumns(ArrayList saved) { return restoreRows(saved); }
    public ReportTable writeTotalRow(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addStyledColumn(String name, FontStyle style, ColumnFormat format) { return define(name, style, format); }
    public ReportTable addStyledColumn(String name, FontStyle style, String title) { return define(name, style, title); }
    public ReportTable setSpan(int x) { return place(x); }
    public ReportTable setSpan(int x, int width) { return span(x, width); }
    public ReportTable setIndent(int x) { return place(x); }
    public ArrayList takeLines() { return takeRows(); }
    public ReportTable addLines(ArrayList saved) { return addRows(saved); }
    public ReportTable addDefaultColumn(String name, String title) { return define(name, title); }
    public ArrayList getLineColumns() { return getRowColumns(); }
    public boolean hasField(String name) { return hasColumn(name); }
    public ArrayList rowCells() { return getRowColumns(); }
    public ReportTable printFieldsRuled(String from, String to) { mark("under", from, to); return emit(); }
    public LinkedList splitText(String name, String text) { return wrapText(name, text); }
    public ReportTable nextColumnRow() { return newLayoutRow(); }
    public ReportTable writeTitleLine(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable endPage() { return fillPage(); }
    // The names of the columns of the current layout row.
    /** The layout rows of the section, each kept apart, for setFields to make them the table's rows again. */
    public ArrayList getFields() {
        ArrayList section = new ArrayList();
        for (int i = Math.min(sectionStart, rows.size()); i < rows.size(); i++) if (!rows.get(i).isEmpty()) section.add(new ArrayList<>(rows.get(i)));
        return section;
    }
    public ReportTable setFields(ArrayList saved) { return restoreRows(saved); }
    /** Starts a layout row whose columns endGroup separates. */
    public ReportTable beginGroup() { newLayoutRow(); grouped = true; return this; }
    public ArrayList getLayout() { return saveRows(); }
    /** Prints the line of the values set (the next line of the page). */
    public ReportTable nextPage() { return emit(); }
    public ArrayList currentLine() { return getRowColumns(); }
    public Rectangle cellBounds(String name) { return getColumnBounds(name); }
    public ArrayList takeHeadings() { return takeRows(); }
    public ReportTable printHeadings(ArrayList names) { return emitTitles(names); }
    public ReportTable skipCells(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable breakPage() { return fillPage(); }
    public ReportTable markColumn(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addFormattedColumn(String name, FontStyle style, String title, ColumnFormat format) { return define(name, style, title, format); }
    public ReportTable addFormattedColumn(String name, FontStyle style, String title, LineSpacer spacer) { return define(name, style, title, spacer); }
    public ReportTable addFormattedColumn(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable separateColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable drawTotalLine(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable commitRow() { return emit(); }
    public ReportTable flushText(String a0) { return emit(); }
    public Rectangle getCellBounds(String name) { return getColumnBounds(name); }
    /** The area of the free text lines: here they go in the text column the callers name, and the table keeps its bounds. */
    public ReportTable setTextBounds(Rectangle bounds) { return this; }
    public ReportTable markRange(String from, String to) { mark("rule", from, to); return emit(); }
    public ArrayList getRow() { return getRowColumns(); }
    public ReportTable addWideColumn(String name, String title) { return define(name, title); }
    // While the layout is defined, the end of the layout row.
    public ReportTable finish() { return defining ? newLayoutRow() : fillPage(); }
    public ReportTable addSums(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addFormatColumn(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable nextBand() { return newLayoutRow(); }
    public ReportTable printTotal(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable addTitledColumn(String name, FontStyle style, String title) { return define(name, style, title); }
    public ReportTable addTitledColumn(String name, String title) { return define(name, title); }
    public ReportTable setLabel(String name, String title) { setTitle(name, title); return this; }
    public ReportTable closeGroup() { return newLayoutRow(); }
    public ReportTable setField(String from, String to) { return mark("rule", from, to); }
    public ReportTable addLayout(ArrayList saved) { return addRows(saved); }
    public ArrayList getLine() { return getRowColumns(); }
    public ReportTable highlightTotal(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable stretchNext() { return newLayoutRow(); }
    public ReportTable addTotalRow(String from, String to) { mark("rule", from, to); return emit(); }
    public ArrayList captureRefs() { return saveRows(); }
    public ReportTable applyRefs(ArrayList names) { return emitTitles(names); }
    public ReportTable printRecord() { return emit(); }
    public ArrayList headerCells() { return getRowColumns(); }
    public ReportTable addCells(ArrayList saved) { return addRows(saved); }
    /** Places the column just added at x, width wide. */
    public ReportTable setPosition(int x, int width) { Column c = currentRow().get(currentRow().size() - 1); c.fixedX = x; c.width = width; c.placed = true; widths.clear(); return this; }
    public ReportTable addFlexColumn(String name, String title, int width) { return define(name, title, width); }
    public ReportTable frameColumns(String from, String to) { return mark("box", from, to); }
    public ReportTable newLineWithRule() { return emit(); }
    public ReportTable newLineWithRule(String from, String to) { mark("under", from, to); return emit(); }
    public ReportTable setIfPresent(String name, BigDecimal value) { return value == null ? this : set(name, value); }
    public ReportTable setIfPresent(String name, Object value) { return value == null ? this : set(name, value); }
    public ArrayList columnWidths() { layout(); ArrayList l = new ArrayList(); for (Object c : getColumns()) l.add(widths.get(c)); return l; }
    public ReportTable setColumnWidths(ArrayList widths) { return this; }
    public ReportTable addHeaders(ArrayList names) { return emitTitles(names); }
    public Rectangle findColumn(String name) { return getColumnBounds(name); }
    /** Fixes the places of the columns laid out so far: those added after take the place left. */
    public ReportTable layoutColumns() { layout(); for (List<Column> r : allRows) for (Column c : r) { c.fixedX = xPositions.get(c); c.width = widths.get(c); c.placed = true; } return this; }
    /** Where the next line goes below the lines printed: the titles at the top, not printed as a line yet, left out. */
    public int getPosition() { return lines.size() * getLineHeight(); }
    public ReportTable endRowUnderlined(String from, String to) { mark("under", from, to); return emit(); }
    public ReportTable setLeft(int x) { return place(x); }
    public ReportTable setHeading(String name, String title) { setTitle(name, title); return this; }
    public ArrayList getColumnKeys() { return new ArrayList(columns.keySet()); }
    public ReportTable setFixed(String name, String value) { fixed.put(name, value); return overwrite(name, value); }
    public ReportTable addTotalLine(String from, String to) { mark("rule", from, to); return emit(); }
    public boolean hasCell(String name, String a1) { return hasColumn(name); }
    public LinkedList getCellChain(String name, String text) { return wrapText(name, text); }
    public ReportTable copyColumn(String from, String to) { if (!from.equals(to)) overwrite(to, values.get(from)); return this; }
    public int getColumnHeight(String a0) { return getLineHeight(); }
    public ReportTable blankColumn(String from, String to) { return clearRange(from, to); }
    /** As setTextBounds: the area of the free text lines, which go in the column the caller names; the table keeps its bounds. */
    public ReportTable setTextArea(Rectangle bounds) { return setTextBounds(bounds); }
    public int freeRows() { return remainingLines(); }
    public ReportTable showColumn(String name, String a1) { setColumnVisible(name, true); return this; }
    public ReportTable flushLine() { return emit(); }
    public int getRowY(String a0) { return getCurrentY(); }
    public int getBottomY() { return getCurrentY(); }
    public ReportTable println(String a0) { return emit(); }
    public ArrayList getLineFields() { return getRowColumns(); }
    public ReportTable setHeaderFields(ArrayList saved) { return restoreRows(saved); }
    public ArrayList rowsSnapshot() { return saveRows(); }
    public ReportTable setRuled(boolean visible) { setGridVisible(visible); return this; }
    public ReportTable setBordered(boolean visible) { setGridVisible(visible); return this; }
    public ReportTable closeColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ArrayList snapshot() { return saveRows(); }
    public ReportTable restore(ArrayList saved) { return restoreRows(saved); }
    public ReportTable fillCell(String from, String to) { return copyColumn(from, to); }
    public ReportTable addFields(ArrayList saved) { return addRows(saved); }
    public ArrayList getTitles() { return new ArrayList(columns.keySet()); }
    public ReportTable addPlacedColumn(String name, FontStyle style, int x, int width) { return define(name, style, x, width); }
    public ReportTable setColumnLimits(int x, int width) { return span(x, width); }
    public ReportTable writeTitles(ArrayList names) { return emitTitles(names); }
    public ReportTable addSizedColumn(String name, FontStyle style, String title, String sample) { return define(name, style, title, sample); }
    public ReportTable addSizedColumn(String name, FontStyle style, String title, int width) { return define(name, style, title, width); }
    public ReportTable addSizedColumn(String name, String title, int width) { return define(name, title, width); }
    public ReportTable setHeaderText(String name, String title) { setTitle(name, title); return this; }
    public ReportTable printSeparator(String from, String to) { mark("rule", from, to); return emit(); }
    public LinkedList setWrapped(String name, String text) { LinkedList l = wrapText(name, text); if (!l.isEmpty()) set(name, l.removeFirst()); return l; }
    public ReportTable closeLine() { return emit(); }
    public ReportTable setLayout(ArrayList saved) { return restoreRows(saved); }
    public ReportTable setOptionalValue(String name, Object value) { return value == null ? this : set(name, value); }
    public ArrayList getHeaderRows() { return saveRows(); }
    public ReportTable space() { return gap(GAP); }
    public ArrayList titleRows() { return saveRows(); }
    public ReportTable addBlank(String a0) { return emit(); }
    public ReportTable addBlank(String name, String value) { return set(name, value); }
    public ReportTable markColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable setBounds(int x, int width) { return span(x, width); }
    public Rectangle origin() { return getBounds(); }
    public int height() { return getBounds().height; }
    public ReportTable markTotal(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable skipRest() { return fillPage(); }
    public ReportTable addColumnHeaders(ArrayList names) { return emitTitles(names); }
    public ReportTable expandColumn(int a0) { return gap(-1); }
    public ReportTable markTotals(String from, String to) { mark("rule", from, to); return emit(); }
    public boolean showsColumn(String name) { return hasColumn(name); }
    public ReportTable separator(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable endTextRow() { return emit(); }
    public ReportTable addStyledTextColumn(String name, FontStyle style, String title) { return define(name, style, title); }
    public ArrayList columnKeys() { return new ArrayList(columns.keySet()); }
    public ReportTable copyValue(String from, String to) { return overwrite(to, values.get(from)); }
    /** The lines left below the last printed line that holds a value of the column, or -1. */
    public int indexOf(String name) {
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).text.containsKey(name)) return remainingLines() + lines.size() - 1 - i;
        return -1;
    }
    public ReportTable setRow(ArrayList saved) { return restoreRows(saved); }
    public ReportTable printTotals(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable alignColumns(String from, String to) { mark("rule", from, to); return emit(); }
    public ReportTable startRecord() { return newLayoutRow(); }
    public ArrayList captureHeaders() { return saveRows(); }
    public ReportTable setHeaders(ArrayList names) { return emitTitles(names); }
    public ReportTable printRuled() { return emit(); }
    public ArrayList rowColumns() { return getRowColumns(); }
    public ReportTable setHeaderColumns(ArrayList saved) { return restoreRows(saved); }
    public ReportTable addSumTotal(String from, String to) { mark("rule", from, to); return emit(); }
    private ReportTable clearRange(String from, String to) { boolean in = false; for (String n : columns.keySet()) { if (n.equals(from)) in = true; if (in) values.remove(n); if (n.equals(to)) break; } return this; }


    // Columns described by any of: a style, a title, a sample text, a format, a width or a left
    // edge and a width, an alignment.
    public ReportTable addColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addStyledColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addFormattedColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addSizedColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addTitledColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addTextColumn(String name, Object... args) { return define(name, args); }
    public ReportTable addField(String name, Object... args) { return define(name, args); }
    public ReportTable add(String name, Object... args) { return define(name, args); }
    public ReportTable addCell(String name, Object... args) { return define(name, args); }
    // A text given to a column already laid out is its value.
    public ReportTable addLine(String name, Object... args) { return columns.containsKey(name) && args.length == 1 && args[0] instanceof String ? set(name, args[0]) : define(name, args); }
    public ReportTable addHeader(String name, Object... args) { return define(name, args); }
    public ReportTable put(String name, Object... args) { return define(name, args); }
    public ReportTable addText(String name, Object... args) { return define(name, args); }
    public ReportTable add(int x, int width) { return place(x); }
    public ReportTable put(int width) { return gap(width); }

    // ---- placed and styled columns
    public ReportTable addCell(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable addCell(String name, int width, Alignment alignment) { return define(name, width, alignment); }
    public ReportTable addCell(String name, FontStyle style) { return define(name, style); }
    public ReportTable addCell(String name, FontStyle style, ColumnFormat format) { return define(name, style, format); }
    public ReportTable addCell(String name, FontStyle style, ColumnFormat format, Alignment alignment) { return define(name, style, format, alignment); }
    public ReportTable addCell(String name, FontStyle style, int x, int width) { return define(name, style, x, width); }
    public ReportTable addCellAt(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable addCellAt(int x, int width) { return span(x, width); }
    public ReportTable addAlignedColumn(String name, FontStyle style, ColumnFormat format, Alignment alignment) { return define(name, style, format, alignment); }
    public ReportTable addAlignedColumn(String name, String title, ColumnFormat format, Alignment alignment) { return define(name, title, format, alignment); }
    public ReportTable addAlignedColumn(String name, String title, String sample, Alignment alignment) { return define(name, title, sample, alignment); }
    public ReportTable addAlignedColumn(String name, FontStyle style, int width, Alignment alignment) { return define(name, style, width, alignment); }
    public ReportTable addAlignedColumn(String name, int width, Alignment alignment) { return define(name, width, alignment); }
    public ReportTable addAlignedColumn(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable addAligned(String name, int width, Alignment alignment) { return define(name, width, alignment); }
    public ReportTable addAlignedField(String name, int width, Alignment alignment) { return define(name, width, alignment); }
    public ReportTable addAlignedField(String name, FontStyle style, int width, Alignment alignment) { return define(name, style, width, alignment); }
    public ReportTable addLabelColumn(String name, FontStyle style, ColumnFormat format, Alignment alignment) { return define(name, style, format, alignment); }
    public ReportTable addLabel(String name, int width, Alignment alignment) { return define(name, width, alignment); }
    public ReportTable addStyledField(String name, FontStyle style) { return define(name, style); }
    public ReportTable addStyledField(String name, FontStyle style, int width) { return define(name, style, width); }
    public ReportTable addStyledField(String name, FontStyle style, int x, int width, Alignment alignment) { return define(name, style, x, width, alignment); }
    public ReportTable addSizedField(String name, FontStyle style, int width) { return define(name, style, width); }
    public ReportTable addWideField(String name, FontStyle style) { return define(name, style); }
    public ReportTable addSpanColumn(String name, FontStyle style, int width) { return define(name, style, width); }
    public ReportTable addLineColumn(String name, FontStyle style) { return define(name, style); }
    public ReportTable addGroup(String name, FontStyle style) { return define(name, style); }
    public ReportTable addTitle(String name, FontStyle style) { return define(name, style); }
    public ReportTable addTitle(String name, FontStyle style, int x, int width, Alignment alignment) { return define(name, style, x, width, alignment); }
    public ReportTable addFieldAt(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable addPlacedField(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable placeColumn(String name, int x, int width, Alignment alignment) { return define(name, x, width, alignment); }
    public ReportTable placeStyledColumn(String name, FontStyle style, int x, int width) { return define(name, style, x, width); }
    public ReportTable alignStyledColumn(String name, FontStyle style, int width, Alignment alignment) { return define(name, style, width, alignment); }
    public ReportTable setColumn(String name, FontStyle style, int x, int width, Alignment alignment) { return define(name, style, x, width, alignment); }
    public ReportTable defineStyle(String name, FontStyle style, int x, int width, Alignment alignment) { return define(name, style, x, width, alignment); }
    public ReportTable setStyledText(String name, FontStyle style, int x, int width, Alignment alignment) { return define(name, style, x, width, alignment); }
    public ReportTable formatColumn(String name, FontStyle style, ColumnFormat format) { return define(name, style, format); }
    public ReportTable addIntegerColumn(String name, String title, ColumnFormat format) { return define(name, title, format); }
    public ReportTable addDateColumn(String name, FontStyle style, String title, ColumnFormat format) { return define(name, style, title, format); }
    public ReportTable setStyle(String name, FontStyle style) {
        if (defining && !columns.containsKey(name)) return define(name, (Object) style);
        col(name).style = style;
        return this;
    }

    // ---- where the next column starts
    // The column just added takes the place of the bounds given.
    public ReportTable alignTo(Rectangle r) { return setPosition(r.x, r.width); }
    public ReportTable alignWith(Rectangle r) { return setPosition(r.x, r.width); }
    public ReportTable place(int x, int width) { return span(x, width); }
    public ReportTable indent(int x) { return place(x); }
    public ReportTable setOffset(int x) { return place(x); }
    public ReportTable skipTo(int x) { return place(x); }
    public ReportTable skipTo(int x, int width) { return span(x, width); }
    public ReportTable setLeftMargin(int x) { return place(x); }
    public ReportTable setRange(int x, int width) { return span(x, width); }
    public ReportTable setLimits(int x, int width) { return span(x, width); }
    public ReportTable moveColumn(int x, int width) { return span(x, width); }
    public ReportTable addGroupAt(int x) { return place(x); }
    /** A group of columns starting at x, on a row of its own. */
    public ReportTable addGroup(int x) { newLayoutRow(); return place(x); }
    public ReportTable addSpan(int width) { return gap(width); }
    public ReportTable addSpan(int x, int width) { return span(x, width); }
    public ReportTable addSpace(int x, int width) { return span(x, width); }

    // ---- values
    public ReportTable putText(String name, String text) { return set(name, text); }
    public ReportTable appendValue(String name, String text) { return appendText(name, text); }
    public ReportTable setPrefix(String name, String text) { Object old = values.get(name); return overwrite(name, old == null ? text : text + old); }
    public ReportTable print(String from, String to) { mark("rule", from, to); return emit(); }
}
