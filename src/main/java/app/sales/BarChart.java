/*
 * Draws a bar chart of labelled decimal values by supplying the hooks ChartBase calls: minimum
 * value, maximum value, bar painting and label drawing. Labels and values are parallel lists, and
 * bar i draws values[i] above labels[i]. Externalization writes the base state, the count, every
 * label, every value and the bar colour, and readExternal reads them back in that same order. Both
 * the constructor and readExternal finish with computeLayout, so the layout always reflects the
 * current lists.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;

class BarChart extends ChartBase
{
    private ArrayList labels;
    private ArrayList values;
    private Color barColor;

    public BarChart() { }
    public BarChart(int left, int top, int width, int height, Color barColor, ArrayList labels, ArrayList values)
    {
        // The base receives the label count as the number of bars, so labels must not be null.
        super(labels.size(), left, top, width, height);
        
        assert(labels.size() == values.size());

        this.barColor = barColor;
        this.labels = labels;
        this.values = values;

        computeLayout();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        out.writeInt(labels.size());

        // All labels are written before all values, so readExternal must read them in two separate
        // loops in that same order.
        for (String s : (ArrayList<String>) labels) {
            out.writeUTF(s);
        }

        for (BigDecimal n : (ArrayList<BigDecimal>) values) {
            // Values travel as decimal strings so that each BigDecimal keeps its exact scale when
            // readExternal rebuilds it with the string constructor.
            out.writeUTF(n.toString());
        }

        out.writeInt(barColor.getRGB());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);

        int count = in.readInt();
        // The base must get the bar count before computeLayout runs at the end of this method.
        setCount(count);
        
        labels = new ArrayList(count);
        values = new ArrayList(count);

        for (int i=0; i<count; i++) {
            labels.add(in.readUTF());
        }

        for (int i=0; i<count; i++) {
            values.add(new BigDecimal(in.readUTF()));
        }

        barColor = new Color(in.readInt());
        
        computeLayout();
    }

    @Override
    protected BigDecimal minimumValue()
    {
        // Because the search starts from zero, the minimum is never above zero and the value range
        // always reaches the zero line. For example, values 3 and 5 give a minimum of 0.
        BigDecimal min = Numbers.ZERO;

        for (BigDecimal n : (ArrayList<BigDecimal>) values) {
            if (min.compareTo(n) > 0) {
                min = n;
            }
        }

        return min;
    }

    @Override
    protected BigDecimal maximumValue()
    {
        // As with the minimum, starting from zero keeps the maximum at zero or above. For example,
        // values -4 and -1 give a maximum of 0.
        BigDecimal max = Numbers.ZERO;

        for (BigDecimal n : (ArrayList<BigDecimal>) values) {
            if (max.compareTo(n) < 0) {
                max = n;
            }
        }

        return max;
    }

    @Override
    protected void paintBars(Graphics2D g)
    {
        int barCount = labels.size();

        // Each bar spans 40/55 of the distance between neighbouring bar centres, using truncating
        // integer maths. For example, a spacing of 55 px gives barHalf 20 and a bar 40 px wide,
        // centred on barX(i).
        int barHalf = 20 * (barX(1) - barX(0))/55;

        g.setStroke(new BasicStroke(.5f));

        for (int i=0; i<barCount; i++) {
            drawBar(g, (BigDecimal) values.get(i), barX(i) - barHalf, barHalf * 2);
        }
    }

    private void drawBar(Graphics2D g, BigDecimal value, int x, int width)
    {
        // Every bar grows from the zero line. A positive value gives a point above zero, and a
        // negative one a point below it.
        int zero = valueToY(0.0);
        int v = valueToY(value);
        
        // The top edge is the smaller y of the two points and the height is their distance, so
        // negative bars hang down from zero without a negative height.
        int _y = Math.min(zero, v);
        int _h = Math.abs(zero - v);

        g.setColor(barColor);
        g.fillRect(x, _y, width, _h);
        // Each bar is filled first and then outlined in black with the thin stroke that paintBars
        // set.
        g.setColor(Color.black);
        g.drawRect(x, _y, width, _h);
    }

    @Override
    protected void drawLabel(Graphics2D g, int index)
    {
        drawText(g, index, (String) labels.get(index));
    }
}
