package app.sales;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Labelled fields drawn one a row, such as the payment details at the foot of a document: a page
 * takes the set from its FieldSource, fills the values by field name and adds it. A field left
 * without a value is not drawn.
 */
public class FieldSet extends DrawItem {

    private final FontStyle style;
    private final LinkedHashMap<String, String> labels;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FieldSet(Rectangle area, FontStyle style, LinkedHashMap<String, String> labels) {
        super(area);
        this.style = style;
        this.labels = new LinkedHashMap<>(labels);
    }

    /** The field names, in their order. */
    public Iterator<String> keys() { return labels.keySet().iterator(); }
    public Iterator<String> names() { return keys(); }
    public Iterator<String> fieldNames() { return keys(); }

    public FieldSet add(String name, Object value) { values.put(name, value); return this; }
    public FieldSet setValue(String name, Object value) { return add(name, value); }
    public FieldSet set(String name, Object value) { return add(name, value); }
    public FieldSet put(String name, Object value) { return add(name, value); }

    /** The area of the set, once filled, for the items drawn beside it. */
    public Rectangle build() { return new Rectangle(getBounds()); }

    /** A label with its colon, unless it already ends in one. */
    private static String labelText(String label) {
        if (label == null || label.isEmpty()) return "";
        return label.trim().endsWith(":") ? label : label + ":";
    }

    @Override
    public void draw(DrawContext ctx, Graphics2D g) {
        g.setFont(style.getFont());
        g.setColor(Color.black);
        FontMetrics fm = g.getFontMetrics();
        int h = KeyValueTable.rowHeight(style), y = 0, labelWidth = 0;
        for (String label : labels.values()) labelWidth = Math.max(labelWidth, fm.stringWidth(labelText(label)));
        for (Map.Entry<String, String> e : labels.entrySet()) {
            Object v = values.get(e.getKey());
            if (v == null) continue;
            int base = y + (h + fm.getAscent() - fm.getDescent()) / 2;
            if (e.getValue() != null && !e.getValue().isEmpty()) g.drawString(labelText(e.getValue()), 0, base);
            g.drawString(v instanceof lib.util.XDate ? ((lib.util.XDate) v).getDMY() : v.toString(), labelWidth + 6, base);
            y += h;
        }
    }
}
