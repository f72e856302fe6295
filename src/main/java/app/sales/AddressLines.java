package app.sales;

import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * The lines that tell a report's selection, printed at its top: "Label: value" for each filter
 * given (a code with its name, a range, the types of a classification), skipping those left
 * empty. Once built, the lines are taken one by one until none is left.
 */
public class AddressLines implements Iterable<String> {

    private final List<String> lines = new ArrayList<>();
    private int next;
    private TypeFilter typeFilter;

    public AddressLines() { }

    private static boolean blank(Object v) { return v == null || v.toString().trim().isEmpty(); }

    private static String text(Object v) {
        return v instanceof lib.util.XDate ? ((lib.util.XDate) v).getDMY() : v.toString().trim();
    }

    /** "label: value", or the value alone with an empty label; nothing when the value is empty. */
    public AddressLines addLine(String label, Object value) {
        if (blank(value)) return this;
        lines.add(label == null || label.isEmpty() ? text(value) : label + ": " + text(value));
        return this;
    }

    /** "label: code name", when a code is given. */
    public AddressLines addLine(String label, Object code, Object name) {
        if (blank(code)) return this;
        return addLine(label, blank(name) ? text(code) : text(code) + " " + text(name));
    }

    /** "label: desde X hasta Y", or the bound given alone. */
    public AddressLines addRange(String label, Object from, Object to) {
        if (blank(from) && blank(to)) return this;
        String s = blank(from) ? "hasta " + text(to) : blank(to) ? "desde " + text(from) : "desde " + text(from) + " hasta " + text(to);
        return addLine(label, s);
    }

    /** The ticked types of a classification, included or excluded. */
    public AddressLines addTypes(TypeFilter filter, String plural) {
        return filter == null ? this : addTypes(filter.getMode(), filter.getSelected(), plural);
    }

    /** The given types, included or excluded. */
    public AddressLines addTypes(boolean include, XArray types, String plural) {
        if (types == null || types.isEmpty()) return this;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < types.size(); i++) b.append(i > 0 ? ", " : "").append(types.get(i));
        return addLine("Tipos de " + plural + (include ? " incluidos" : " excluidos"), b);
    }

    public AddressLines add(Boolean include, XArray types, String plural) { return addTypes(include == null || include, types, plural); }

    public AddressLines addBlankLine() { lines.add(""); return this; }

    // The same under the names the reports use.
    public AddressLines add(String label, Object value) { return addLine(label, value); }
    public AddressLines add(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addText(String label, Object value) { return addLine(label, value); }
    public AddressLines addValue(String label, Object value) { return addLine(label, value); }
    public AddressLines addItem(String label, Object value) { return addLine(label, value); }
    public AddressLines addItem(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addFilter(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addTypes(ClassificationBox filter, String plural) { return addTypes((TypeFilter) filter, plural); }
    public AddressLines addFilter(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addListFilter(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addSeriesFilter(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addClassification(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addTypeFilter(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addList(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addInclusion(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addCodes(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addText(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addLine(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines add(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines load(TypeFilter filter, String plural) { return addTypes(filter, plural); }
    public AddressLines addValue(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addFilter(String label, Object value) { return addLine(label, value); }
    public AddressLines addCode(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addCoded(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addCodeLine(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addEntry(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addPair(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addNamed(String label, Object code, Object name) { return addLine(label, code, name); }
    public AddressLines addDateRange(String label, Object from, Object to) { return addRange(label, from, to); }
    public AddressLines addDateLine(String label, Object from, Object to) { return addRange(label, from, to); }
    public AddressLines addRangeLine(String label, Object from, Object to) { return addRange(label, from, to); }
    public AddressLines setRange(String label, Object from, Object to) { return addRange(label, from, to); }
    public AddressLines addBlank() { return addBlankLine(); }
    public AddressLines newBlock() { return addBlankLine(); }
    public AddressLines nextGroup() { return addBlankLine(); }

    /** Keeps a classification for the lines of a report that reads it. */
    public void setTypeFilter(TypeFilter filter) { typeFilter = filter; }
    public TypeFilter getTypeFilter() { return typeFilter; }

    /** Ends the building; the lines are then taken from the first. */
    public void finish() { next = 0; }
    public void build() { finish(); }
    public void complete() { finish(); }
    public void close() { finish(); }
    public void flush() { finish(); }

    /** The next line, or null when none is left. */
    public String nextLine() { return next < lines.size() ? lines.get(next++) : null; }
    public String takeLine() { return nextLine(); }
    public String next() { return nextLine(); }

    /** The line now due, taken: the reports print current() until isDone(). */
    public String current() { return nextLine(); }

    public boolean isDone() { return next >= lines.size(); }
    public boolean isExhausted() { return isDone(); }
    public boolean atEnd() { return isDone(); }
    /** No line left to take (while building, no line at all): the reports loop while it is false. */
    public boolean isEmpty() { return isDone(); }
    public int size() { return lines.size(); }

    /** Every line, from the first, whatever has been taken. */
    @Override
    public java.util.Iterator<String> iterator() { return lines.iterator(); }

    /** Takes the lines from the first again. */
    public void reset() { next = 0; }

    public void clear() { lines.clear(); next = 0; }
}
