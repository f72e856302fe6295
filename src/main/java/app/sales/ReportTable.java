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
            Font big = new Font("SansSerif", Font.BOLD, 36);
            g.setFont(big);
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
    public ReportTable setValue(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable setValue(String a0, Integer a1) { return set(a0, (Object) a1); }
    // While the layout is defined, a style for a name that is no column yet lays it out.
    public ReportTable setValue(String a0, Object a1) { return defining && a1 instanceof FontStyle && !columns.containsKey(a0) ? define(a0, a1) : set(a0, a1); }
    public ReportTable setValue(String a0, String a1) { return set(a0, (Object) a1); }
    public ReportTable setValue(String a0, XDate a1) { return set(a0, (Object) a1); }
    public ReportTable setValue(String a0, XTime a1) { return set(a0, (Object) a1); }
    public ReportTable newLine() { return breakLine(); }
    public ReportTable addGap() { return gap(4); }
    public ReportTable addGap(int a0) { return gap(a0); }
    public ReportTable nextColumn() { return gap(4); }
    public ReportTable addColumn(String a0) { return define(a0); }
    public ReportTable addColumn(String a0, ColumnFormat a1) { return define(a0, a1); }
    public ReportTable addColumn(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addColumn(String a0, FontStyle a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, FontStyle a1, String a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, FontStyle a1, String a2, ColumnFormat a3) { return define(a0, a1, a2, a3); }
    public ReportTable addColumn(String a0, FontStyle a1, String a2, String a3) { return define(a0, a1, a2, a3); }
    public ReportTable addColumn(String a0, FontStyle a1, String a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable addColumn(String a0, FontStyle a1, int a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, FontStyle a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addColumn(String a0, String a1) { return define(a0, a1); }
    public ReportTable addColumn(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, String a1, LineSpacer a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, String a1, String a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, String a1, int a2) { return define(a0, a1, a2); }
    public ReportTable addColumn(String a0, int a1) { return define(a0, a1); }
    /** A separator of 8 between columns; while the layout is defined, before an untitled column after titled ones, the end of the row. */
    public ReportTable addSeparator() { if (defining) { pendingSeparator = true; return this; } return gap(8); }
    // A rule or underline over a range of columns goes on the line of the values set, which it prints.
    public ReportTable addSeparator(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addSpace() { return gap(4); }
    public ReportTable addSpace(int a0) { return gap(a0); }
    public Rectangle getBounds(String a0) { return getColumnBounds(a0); }
    public Rectangle getBounds(String a0, String a1) { return getColumnBounds(a0, a1); }
    public ReportTable endRow() { return breakLine(); }
    public ReportTable endRow(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable endColumn() { return gap(4); }
    public ReportTable nextLine() { return breakLine(); }
    public ReportTable newRow() { return breakLine(); }
    public ReportTable printLine() { return breakLine(); }
    public ReportTable printLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable put(ArrayList a0) { return addRows(a0); }
    public ReportTable put(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable put(String a0, Integer a1) { return set(a0, (Object) a1); }
    public ReportTable put(String a0, Object a1) { return defining && !columns.containsKey(a0) ? define(a0, a1) : set(a0, (Object) a1); }
    // While the layout is being defined, a name that is no column yet lays one out (titled, or in the style given).
    public ReportTable put(String a0, String a1) { return defining && !columns.containsKey(a0) ? define(a0, (Object) a1) : set(a0, (Object) a1); }
    public ReportTable put(String a0, XDate a1) { return set(a0, (Object) a1); }
    public int remainingRows() { return remainingLines(); }
    public ReportTable addSpacing() { return gap(4); }
    public ReportTable addSpacing(int a0) { return gap(a0); }
    /** A gap between two columns while the layout is defined (two make the double space); then a printed line. */
    public ReportTable nextRow() { return defining ? gap(GAP) : emit(); }
    public int linesLeft() { return remainingLines(); }
    public int rowCount() { return remainingLines(); }
    public Rectangle bounds() { return getBounds(); }
    public Rectangle bounds(String a0) { return getColumnBounds(a0); }
    public ReportTable gap() { return gap(4); }
    public ReportTable endLine() { return breakLine(); }
    public ReportTable endLine(String a0) { return emit(); }
    public ReportTable printRow() { return breakLine(); }
    public ReportTable printRow(ArrayList a0, boolean a1) { return a1 ? emitTitles(a0) : emit(); }
    public ReportTable printRow(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public int remaining() { return remainingLines(); }
    public Rectangle getColumn(String a0) { return getColumnBounds(a0); }
    public ReportTable printRange(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable add(String a0) { return define(a0); }
    public ReportTable add(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable add(String a0, FontStyle a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable add(String a0, FontStyle a1, String a2, ColumnFormat a3) { return define(a0, a1, a2, a3); }
    public ReportTable add(String a0, FontStyle a1, String a2, String a3) { return define(a0, a1, a2, a3); }
    public ReportTable add(String a0, FontStyle a1, String a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable add(String a0, Object a1) { return set(a0, (Object) a1); }
    // A name and a title lay out a column (a value given as text is cast to Object).
    public ReportTable add(String a0, String a1) { return define(a0, a1); }
    public ReportTable add(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable add(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable add(String a0, int a1) { return define(a0, a1); }
    public ReportTable add(int a0) { return gap(a0); }
    public ReportTable setText(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable setText(String a0, Object a1) { return set(a0, (Object) a1); }
    // A column's name in place of the text, as in mark(), sets nothing.
    public ReportTable setText(String a0, String a1) { return columns.containsKey(a1) ? this : set(a0, (Object) a1); }
    public ReportTable setText(String a0, XDate a1) { return set(a0, (Object) a1); }
    public Rectangle columnBounds(String a0) { return getColumnBounds(a0); }
    public ReportTable setCell(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable setCell(String a0, Object a1) { return set(a0, (Object) a1); }
    public ReportTable setCell(String a0, String a1) { return set(a0, (Object) a1); }
    public int getRemainingLines() { return remainingLines(); }
    public ReportTable addValue(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    /** Adds the value after what the column already holds in this line ("Desde ..." then "Hasta ..."). */
    public ReportTable addValue(String a0, Object a1) { return values.get(a0) == null ? set(a0, a1) : appendText(a0, String.valueOf(a1)); }
    public ReportTable addValue(String a0, String a1) { return addValue(a0, (Object) a1); }
    /** Within a group (beginGroup) a gap before the next column of the row; else the end of the layout row. */
    public ReportTable endGroup() { return grouped ? gap(4) : newLayoutRow(); }
    // Once filling has begun, the line of the values set ends the group.
    public ReportTable endGroup(ArrayList a0) { return defining ? addRows(a0) : emit(); }
    public ReportTable underline(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public ReportTable endLayoutRow() { return newLayoutRow(); }
    public ReportTable continueBox(String a0, String a1) { return mark("box", a0, a1); }
    public ReportTable addSubtotal(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addRow() { return breakLine(); }
    public ReportTable addRow(ArrayList a0) { return addRows(a0); }
    public ReportTable drawRule(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public int remainingHeight() { return remainingLines() * getLineHeight(); }
    /** Ends the row (a layout row while defining, else the printed line) and gives its columns. */
    public ArrayList finishRow() { ArrayList r = new ArrayList(currentRow()); if (defining) newLayoutRow(); else emit(); return r; }
    public ReportTable writeLine() { return emit(); }
    public ReportTable writeLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public int rowsLeft() { return remainingLines(); }
    public ReportTable nextCell() { return gap(4); }
    public ReportTable endField(String a0, String a1) { return mark("box", a0, a1); }
    public int availableLines() { return remainingLines(); }
    public ReportTable nextLayoutRow() { return newLayoutRow(); }
    public ReportTable addSpacer() { return gap(4); }
    public ReportTable addSpacer(int a0) { return gap(a0); }
    public ReportTable newColumnRow() { return newLayoutRow(); }
    public ReportTable addColumns(ArrayList a0) { return addRows(a0); }
    public ReportTable startRow() { return newLayoutRow(); }
    public ReportTable printHeaders(ArrayList a0) { return emitTitles(a0); }
    public ReportTable printUnderlined(String a0, String a1) { mark("under", a0, a1); return emit(); }
    /** Ends a section of the layout: the rows that follow are those of the next (getFields). */
    public ReportTable endSection() {
        newLayoutRow();
        sectionStart = rows.size() - 1;
        return this;
    }

    /** The first layout row of the section being defined. */
    private int sectionStart;
    public ReportTable printHeader(ArrayList a0) { return emitTitles(a0); }
    public ReportTable lineFeed() { return emit(); }
    public ReportTable printTitles(ArrayList a0) { return emitTitles(a0); }
    public LinkedList splitLines(String a0, String a1) { return wrapText(a0, a1); }
    public ReportTable endBlock() { return breakLine(); }
    /** Boxes the cells and prints the line; a box on a title given its place, like the line's others, leaves the line open. */
    public ReportTable mergeCells(String a0, String a1) {
        mark("box", a0, a1);
        boolean titles = a0.equals(a1);
        for (String n : values.keySet()) titles &= columns.containsKey(n) && columns.get(n).placed;
        return titles ? this : emit();
    }
    public ReportTable mergeCells(int from, int to) { return span(from, to - from); }
    public int availableRows() { return remainingLines(); }
    public ReportTable writeRow() { return emit(); }
    // The line of the values set, blank when none is.
    public ReportTable addBlankLine() { return emit(); }
    public ReportTable addBlankLine(String a0) { return emit(); }
    public ReportTable addColumnGap() { return gap(4); }
    public ArrayList getColumnNames() { return new ArrayList(columns.keySet()); }
    public LinkedList wrap(String a0, String a1) { return wrapText(a0, a1); }
    public int getRowsLeft() { return remainingLines(); }
    public Rectangle column(String a0) { return getColumnBounds(a0); }
    public ReportTable addField(String a0) { return define(a0); }
    public ReportTable addField(String a0, ColumnFormat a1) { return define(a0, a1); }
    public ReportTable addField(String a0, FontStyle a1, int a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable addField(String a0, int a1) { return define(a0, a1); }
    // The names of the columns of the current layout row.
    public ArrayList columnNames() { return getRowColumns(); }
    public int getFreeLines() { return remainingLines(); }
    public int getFreeLines(String a0) { return remainingLines(); }
    public ReportTable addSampleColumn(String a0, String a1, String a2) { return define(a0, a1, a2); }
    public ReportTable openBox(String a0, String a1) { mark("box", a0, a1); return emit(); }
    public ReportTable addTextColumn(String a0, String a1) { return define(a0, a1); }
    public ReportTable addTextColumn(String a0, String a1, String a2) { return define(a0, a1, a2); }
    public ReportTable addTextColumn(String a0, String a1, int a2) { return define(a0, a1, a2); }
    public ReportTable highlight(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ArrayList currentRowKeys() { return getRowColumns(); }
    public ReportTable printColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable append(String a0, String a1) { return appendText(a0, a1); }
    public ReportTable addHeader(ArrayList a0) { return emitTitles(a0); }
    public ReportTable addHeader(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable drawLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable printFields(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public int lineCount() { return remainingLines(); }
    public ReportTable printWithRule(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public ReportTable addTitles(ArrayList a0) { return emitTitles(a0); }
    public ReportTable clearColumns() { return resetColumns(); }
    public ReportTable endRowLayout() { return newLayoutRow(); }
    /** Ends the layout row: the next columns go on a row below. */
    public ReportTable addRule() { return newLayoutRow(); }
    public ReportTable nextLayoutLine() { return newLayoutRow(); }
    public ReportTable setOptional(String a0, BigDecimal a1) { return a1 == null ? this : set(a0, a1); }
    public ReportTable setOptional(String a0, Object a1) { return a1 == null ? this : set(a0, a1); }
    public ReportTable skip(int a0) { return gap(a0); }
    public ReportTable skip(int a0, int a1) { return span(a0, a1); }
    public ArrayList getRows() { return saveRows(); }
    public ReportTable flushRow() { return emit(); }
    public ReportTable printHeading(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable putCell(String a0, Object a1) { return set(a0, (Object) a1); }
    public ReportTable writeUnderlinedRow() { return emit(); }
    public ReportTable writeUnderlinedRow(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public ReportTable moveTo(int a0, int a1) { return span(a0, a1); }
    public ReportTable addLine(ArrayList a0) { return addRows(a0); }
    public ReportTable addLine(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addNumberColumn(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable endHeader() { return newLayoutRow(); }
    public ReportTable addText(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable addText(String a0, String a1) { return set(a0, (Object) a1); }
    public int getRemainingRows() { return remainingLines(); }
    public int getFreeRows() { return remainingLines(); }
    public ReportTable beginLine() { return newLayoutRow(); }
    public ReportTable addFiller(int a0) { return gap(a0); }
    public ReportTable beginRow() { return newLayoutRow(); }
    public ReportTable putField(String a0, BigDecimal a1) { return set(a0, (Object) a1); }
    public ReportTable putField(String a0, Object a1) { return set(a0, (Object) a1); }
    public ReportTable putField(String a0, XDate a1) { return set(a0, (Object) a1); }
    /** Prints the line of the values set, with a rule over the columns from a0 to a1. */
    public ReportTable linkColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable drawSeparator(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable useColumns(ArrayList a0) { return restoreRows(a0); }
    public ArrayList currentColumns() { return getRowColumns(); }
    public ReportTable setColumns(ArrayList a0) { return restoreRows(a0); }
    public ReportTable writeTotalRow(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addStyledColumn(String a0, FontStyle a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addStyledColumn(String a0, FontStyle a1, String a2) { return define(a0, a1, a2); }
    public ReportTable setSpan(int a0) { return place(a0); }
    public ReportTable setSpan(int a0, int a1) { return span(a0, a1); }
    public ReportTable setIndent(int a0) { return place(a0); }
    public ArrayList takeLines() { return takeRows(); }
    public ReportTable addLines(ArrayList a0) { return addRows(a0); }
    public ReportTable addDefaultColumn(String a0, String a1) { return define(a0, a1); }
    public ArrayList getLineColumns() { return getRowColumns(); }
    public boolean hasField(String a0) { return hasColumn(a0); }
    public ArrayList rowCells() { return getRowColumns(); }
    public ReportTable printFieldsRuled(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public LinkedList splitText(String a0, String a1) { return wrapText(a0, a1); }
    public ReportTable nextColumnRow() { return newLayoutRow(); }
    public ReportTable writeTitleLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable endPage() { return fillPage(); }
    // The names of the columns of the current layout row.
    /** The layout rows of the section, each kept apart, for setFields to make them the table's rows again. */
    public ArrayList getFields() {
        ArrayList section = new ArrayList();
        for (int i = Math.min(sectionStart, rows.size()); i < rows.size(); i++) if (!rows.get(i).isEmpty()) section.add(new ArrayList<>(rows.get(i)));
        return section;
    }
    public ReportTable setFields(ArrayList a0) { return restoreRows(a0); }
    /** Starts a layout row whose columns endGroup separates. */
    public ReportTable beginGroup() { newLayoutRow(); grouped = true; return this; }
    public ArrayList getLayout() { return saveRows(); }
    /** Prints the line of the values set (the next line of the page). */
    public ReportTable nextPage() { return emit(); }
    public ArrayList currentLine() { return getRowColumns(); }
    public Rectangle cellBounds(String a0) { return getColumnBounds(a0); }
    public ArrayList takeHeadings() { return takeRows(); }
    public ReportTable printHeadings(ArrayList a0) { return emitTitles(a0); }
    public ReportTable skipCells(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable breakPage() { return fillPage(); }
    public ReportTable markColumn(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addFormattedColumn(String a0, FontStyle a1, String a2, ColumnFormat a3) { return define(a0, a1, a2, a3); }
    public ReportTable addFormattedColumn(String a0, FontStyle a1, String a2, LineSpacer a3) { return define(a0, a1, a2, a3); }
    public ReportTable addFormattedColumn(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable separateColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable drawTotalLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable commitRow() { return emit(); }
    public ReportTable flushText(String a0) { return emit(); }
    public Rectangle getCellBounds(String a0) { return getColumnBounds(a0); }
    /** The area of the free text lines: here they go in the text column the callers name, and the table keeps its bounds. */
    public ReportTable setTextBounds(Rectangle a0) { return this; }
    public ReportTable markRange(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ArrayList getRow() { return getRowColumns(); }
    public ReportTable addWideColumn(String a0, String a1) { return define(a0, a1); }
    // While the layout is defined, the end of the layout row.
    public ReportTable finish() { return defining ? newLayoutRow() : fillPage(); }
    public ReportTable addSums(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addFormatColumn(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable nextBand() { return newLayoutRow(); }
    public ReportTable printTotal(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable addTitledColumn(String a0, FontStyle a1, String a2) { return define(a0, a1, a2); }
    public ReportTable addTitledColumn(String a0, String a1) { return define(a0, a1); }
    public ReportTable setLabel(String a0, String a1) { setTitle(a0, a1); return this; }
    public ReportTable closeGroup() { return newLayoutRow(); }
    public ReportTable setField(String a0, String a1) { return mark("rule", a0, a1); }
    public ReportTable addLayout(ArrayList a0) { return addRows(a0); }
    public ArrayList getLine() { return getRowColumns(); }
    public ReportTable highlightTotal(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable stretchNext() { return newLayoutRow(); }
    public ReportTable addTotalRow(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ArrayList captureRefs() { return saveRows(); }
    public ReportTable applyRefs(ArrayList a0) { return emitTitles(a0); }
    public ReportTable printRecord() { return emit(); }
    public ArrayList headerCells() { return getRowColumns(); }
    public ReportTable addCells(ArrayList a0) { return addRows(a0); }
    /** Places the column just added at x a0, a1 wide. */
    public ReportTable setPosition(int a0, int a1) { Column c = currentRow().get(currentRow().size() - 1); c.fixedX = a0; c.width = a1; c.placed = true; widths.clear(); return this; }
    public ReportTable addFlexColumn(String a0, String a1, int a2) { return define(a0, a1, a2); }
    public ReportTable frameColumns(String a0, String a1) { return mark("box", a0, a1); }
    public ReportTable newLineWithRule() { return emit(); }
    public ReportTable newLineWithRule(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public ReportTable setIfPresent(String a0, BigDecimal a1) { return a1 == null ? this : set(a0, a1); }
    public ReportTable setIfPresent(String a0, Object a1) { return a1 == null ? this : set(a0, a1); }
    public ArrayList columnWidths() { layout(); ArrayList l = new ArrayList(); for (Object c : getColumns()) l.add(widths.get(c)); return l; }
    public ReportTable setColumnWidths(ArrayList a0) { return this; }
    public ReportTable addHeaders(ArrayList a0) { return emitTitles(a0); }
    public Rectangle findColumn(String a0) { return getColumnBounds(a0); }
    /** Fixes the places of the columns laid out so far: those added after take the place left. */
    public ReportTable layoutColumns() { layout(); for (List<Column> r : allRows) for (Column c : r) { c.fixedX = xPositions.get(c); c.width = widths.get(c); c.placed = true; } return this; }
    /** Where the next line goes below the lines printed: the titles at the top, not printed as a line yet, left out. */
    public int getPosition() { return lines.size() * getLineHeight(); }
    public ReportTable endRowUnderlined(String a0, String a1) { mark("under", a0, a1); return emit(); }
    public ReportTable setLeft(int a0) { return place(a0); }
    public ReportTable setHeading(String a0, String a1) { setTitle(a0, a1); return this; }
    public ArrayList getColumnKeys() { return new ArrayList(columns.keySet()); }
    public ReportTable setFixed(String a0, String a1) { fixed.put(a0, a1); return overwrite(a0, a1); }
    public ReportTable addTotalLine(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public boolean hasCell(String a0, String a1) { return hasColumn(a0); }
    public LinkedList getCellChain(String a0, String a1) { return wrapText(a0, a1); }
    public ReportTable copyColumn(String a0, String a1) { if (!a0.equals(a1)) overwrite(a1, values.get(a0)); return this; }
    public int getColumnHeight(String a0) { return getLineHeight(); }
    public ReportTable blankColumn(String a0, String a1) { return clearRange(a0, a1); }
    /** As setTextBounds: the area of the free text lines, which go in the column the caller names; the table keeps its bounds. */
    public ReportTable setTextArea(Rectangle a0) { return setTextBounds(a0); }
    public int freeRows() { return remainingLines(); }
    public ReportTable showColumn(String a0, String a1) { setColumnVisible(a0, true); return this; }
    public ReportTable flushLine() { return emit(); }
    public int getRowY(String a0) { return getCurrentY(); }
    public int getBottomY() { return getCurrentY(); }
    public ReportTable println(String a0) { return emit(); }
    public ArrayList getLineFields() { return getRowColumns(); }
    public ReportTable setHeaderFields(ArrayList a0) { return restoreRows(a0); }
    public ArrayList rowsSnapshot() { return saveRows(); }
    public ReportTable setRuled(boolean a0) { setGridVisible(a0); return this; }
    public ReportTable setBordered(boolean a0) { setGridVisible(a0); return this; }
    public ReportTable closeColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ArrayList snapshot() { return saveRows(); }
    public ReportTable restore(ArrayList a0) { return restoreRows(a0); }
    public ReportTable fillCell(String a0, String a1) { return copyColumn(a0, a1); }
    public ReportTable addFields(ArrayList a0) { return addRows(a0); }
    public ArrayList getTitles() { return new ArrayList(columns.keySet()); }
    public ReportTable addPlacedColumn(String a0, FontStyle a1, int a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable setColumnLimits(int a0, int a1) { return span(a0, a1); }
    public ReportTable writeTitles(ArrayList a0) { return emitTitles(a0); }
    public ReportTable addSizedColumn(String a0, FontStyle a1, String a2, String a3) { return define(a0, a1, a2, a3); }
    public ReportTable addSizedColumn(String a0, FontStyle a1, String a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable addSizedColumn(String a0, String a1, int a2) { return define(a0, a1, a2); }
    public ReportTable setHeaderText(String a0, String a1) { setTitle(a0, a1); return this; }
    public ReportTable printSeparator(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public LinkedList setWrapped(String a0, String a1) { LinkedList l = wrapText(a0, a1); if (!l.isEmpty()) set(a0, l.removeFirst()); return l; }
    public ReportTable closeLine() { return emit(); }
    public ReportTable setLayout(ArrayList a0) { return restoreRows(a0); }
    public ReportTable setOptionalValue(String a0, Object a1) { return a1 == null ? this : set(a0, a1); }
    public ArrayList getHeaderRows() { return saveRows(); }
    public ReportTable space() { return gap(4); }
    public ArrayList titleRows() { return saveRows(); }
    public ReportTable addBlank(String a0) { return emit(); }
    public ReportTable addBlank(String a0, String a1) { return set(a0, a1); }
    public ReportTable markColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable setBounds(int a0, int a1) { return span(a0, a1); }
    public Rectangle origin() { return getBounds(); }
    public int height() { return getBounds().height; }
    public ReportTable markTotal(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable skipRest() { return fillPage(); }
    public ReportTable addColumnHeaders(ArrayList a0) { return emitTitles(a0); }
    public ReportTable expandColumn(int a0) { return gap(-1); }
    public ReportTable markTotals(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public boolean showsColumn(String a0) { return hasColumn(a0); }
    public ReportTable separator(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable endTextRow() { return emit(); }
    public ReportTable addStyledTextColumn(String a0, FontStyle a1, String a2) { return define(a0, a1, a2); }
    public ArrayList columnKeys() { return new ArrayList(columns.keySet()); }
    public ReportTable copyValue(String a0, String a1) { return overwrite(a1, values.get(a0)); }
    /** The lines left below the last printed line that holds a value of the column, or -1. */
    public int indexOf(String a0) {
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).text.containsKey(a0)) return remainingLines() + lines.size() - 1 - i;
        return -1;
    }
    public ReportTable setRow(ArrayList a0) { return restoreRows(a0); }
    public ReportTable printTotals(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable alignColumns(String a0, String a1) { mark("rule", a0, a1); return emit(); }
    public ReportTable startRecord() { return newLayoutRow(); }
    public ArrayList captureHeaders() { return saveRows(); }
    public ReportTable setHeaders(ArrayList a0) { return emitTitles(a0); }
    public ReportTable printRuled() { return emit(); }
    public ArrayList rowColumns() { return getRowColumns(); }
    public ReportTable setHeaderColumns(ArrayList a0) { return restoreRows(a0); }
    public ReportTable addSumTotal(String a0, String a1) { mark("rule", a0, a1); return emit(); }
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
    public ReportTable addCell(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addCell(String a0, int a1, Alignment a2) { return define(a0, a1, a2); }
    public ReportTable addCell(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addCell(String a0, FontStyle a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addCell(String a0, FontStyle a1, ColumnFormat a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addCell(String a0, FontStyle a1, int a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable addCellAt(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addCellAt(int a0, int a1) { return span(a0, a1); }
    public ReportTable addAlignedColumn(String a0, FontStyle a1, ColumnFormat a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addAlignedColumn(String a0, String a1, ColumnFormat a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addAlignedColumn(String a0, String a1, String a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addAlignedColumn(String a0, FontStyle a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addAlignedColumn(String a0, int a1, Alignment a2) { return define(a0, a1, a2); }
    public ReportTable addAlignedColumn(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addAligned(String a0, int a1, Alignment a2) { return define(a0, a1, a2); }
    public ReportTable addAlignedField(String a0, int a1, Alignment a2) { return define(a0, a1, a2); }
    public ReportTable addAlignedField(String a0, FontStyle a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addLabelColumn(String a0, FontStyle a1, ColumnFormat a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addLabel(String a0, int a1, Alignment a2) { return define(a0, a1, a2); }
    public ReportTable addStyledField(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addStyledField(String a0, FontStyle a1, int a2) { return define(a0, a1, a2); }
    public ReportTable addStyledField(String a0, FontStyle a1, int a2, int a3, Alignment a4) { return define(a0, a1, a2, a3, a4); }
    public ReportTable addSizedField(String a0, FontStyle a1, int a2) { return define(a0, a1, a2); }
    public ReportTable addWideField(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addSpanColumn(String a0, FontStyle a1, int a2) { return define(a0, a1, a2); }
    public ReportTable addLineColumn(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addGroup(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addTitle(String a0, FontStyle a1) { return define(a0, a1); }
    public ReportTable addTitle(String a0, FontStyle a1, int a2, int a3, Alignment a4) { return define(a0, a1, a2, a3, a4); }
    public ReportTable addFieldAt(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable addPlacedField(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable placeColumn(String a0, int a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable placeStyledColumn(String a0, FontStyle a1, int a2, int a3) { return define(a0, a1, a2, a3); }
    public ReportTable alignStyledColumn(String a0, FontStyle a1, int a2, Alignment a3) { return define(a0, a1, a2, a3); }
    public ReportTable setColumn(String a0, FontStyle a1, int a2, int a3, Alignment a4) { return define(a0, a1, a2, a3, a4); }
    public ReportTable defineStyle(String a0, FontStyle a1, int a2, int a3, Alignment a4) { return define(a0, a1, a2, a3, a4); }
    public ReportTable setStyledText(String a0, FontStyle a1, int a2, int a3, Alignment a4) { return define(a0, a1, a2, a3, a4); }
    public ReportTable formatColumn(String a0, FontStyle a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addIntegerColumn(String a0, String a1, ColumnFormat a2) { return define(a0, a1, a2); }
    public ReportTable addDateColumn(String a0, FontStyle a1, String a2, ColumnFormat a3) { return define(a0, a1, a2, a3); }
    public ReportTable setStyle(String a0, FontStyle a1) {
        if (defining && !columns.containsKey(a0)) return define(a0, (Object) a1);
        col(a0).style = a1;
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
