package app.sales;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

/**
 * A chart of values in equal slots along the bottom, drawn into its area: a scale on the left
 * from the lowest to the highest value (rounded up to a round figure), its zero line, the
 * subclass's bars and one label under each slot.
 */
public abstract class ChartBase extends DrawItem {

    private static final int LEFT = 50, BOTTOM = 16, TOP = 6;

    private int count;
    private int minValue;
    private int maxValue;

    public ChartBase() { }

    public ChartBase(int count, int left, int top, int width, int height) {
        super(left, top, width, height);
        this.count = count;
    }

    public void setCount(int count) { this.count = count; }

    /** The lowest value of the chart; the scale starts there. */
    protected abstract BigDecimal minimumValue();

    /** The highest value of the chart; the scale ends at it rounded up. */
    protected abstract BigDecimal maximumValue();

    protected abstract void paintBars(Graphics2D g);

    protected abstract void drawLabel(Graphics2D g, int index);

    /** Works out the scale from the values. */
    public void computeLayout() {
        minValue = -round(minimumValue().negate());
        maxValue = round(maximumValue());
        if (maxValue == minValue) maxValue = minValue + 1;
    }

    /** The value rounded up to one or two significant digits: 1234 gives 1300, 87 gives 90. */
    private static int round(BigDecimal v) {
        double d = Math.max(0, v.doubleValue());
        if (d == 0) return 0;
        double step = Math.pow(10, Math.floor(Math.log10(d)) - 1);
        return (int) (Math.ceil(d / step) * step);
    }

    public int getMaxValue() { return maxValue; }

    /** Sets the top of the scale, so that charts drawn side by side share it. */
    public void setMaxValue(int max) { maxValue = max; }

    /** The x of the middle of a slot. */
    public int barX(int index) {
        int width = getArea().width - LEFT;
        return LEFT + width * (2 * index + 1) / (2 * Math.max(1, count));
    }

    public int valueToY(double value) {
        int h = getArea().height - BOTTOM - TOP;
        return TOP + (int) Math.round(h * (maxValue - value) / (double) (maxValue - minValue));
    }

    public int valueToY(BigDecimal value) { return valueToY(value.doubleValue()); }

    /** Draws a slot's label centred under it. */
    protected void drawText(Graphics2D g, int index, String text) {
        if (text == null) return;
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.black);
        g.drawString(text, barX(index) - fm.stringWidth(text) / 2, getArea().height - BOTTOM + fm.getAscent());
    }

    @Override
    public void draw(DrawContext ctx, Graphics2D g) {
        g.setFont(FontStyle.SMALL.getFont());
        FontMetrics fm = g.getFontMetrics();
        int right = getArea().width;
        g.setColor(Color.lightGray);
        for (int i = 0; i <= 4; i++) {
            double v = minValue + (maxValue - minValue) * i / 4.0;
            int y = valueToY(v);
            g.drawLine(LEFT, y, right, y);
            String s = new AmountFormatter(9, 0).format(BigDecimal.valueOf(Math.round(v)));
            g.drawString(s, LEFT - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
        }
        g.setColor(Color.black);
        g.drawLine(LEFT, valueToY(0.0), right, valueToY(0.0));
        g.drawLine(LEFT, TOP, LEFT, getArea().height - BOTTOM);
        paintBars(g);
        g.setColor(Color.black);
        for (int i = 0; i < count; i++) drawLabel(g, i);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(minValue);
        out.writeInt(maxValue);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        minValue = in.readInt();
        maxValue = in.readInt();
    }
}
