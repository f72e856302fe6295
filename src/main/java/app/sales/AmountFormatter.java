/*
 * Turns a number into text in four steps: it rounds to the set decimals, trims trailing zeros down
 * to the minimum, groups the integer digits from the right and puts the sign in front. toString
 * builds a pattern of nines, which padding uses as its width. In format the two separators swap
 * together, so the grouping mark is the other one of comma and point.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal amounts with a fixed number of digits, the decimals among them (ScaledNumberField: 6
 * integer digits with scale 2 give 8), grouped in thousands.
 * The decimal comma is the default; with the point, thousands are grouped with commas.
 * Decimals beyond the minimum are dropped when they are zero; with decimals -1 the value keeps
 * its own decimals, less the zeros at the end. Null prints blank.
 */
public class AmountFormatter extends ColumnFormat {

    private final int digits;
    private final int decimals;
    private final boolean signed;
    private boolean decimalComma = true;
    private boolean grouping = true;
    private boolean padded;
    private int minDecimals;

    public AmountFormatter(int digits) { this(digits, 2); }

    public AmountFormatter(int digits, int decimals) { this(digits, decimals, true); }

    public AmountFormatter(int digits, int decimals, boolean signed) {
        this.digits = digits;
        this.decimals = decimals;
        this.signed = signed;
        // The minimum starts at the scale, so nothing is trimmed until setMinDecimals lowers it;
        // with decimals -1 it starts at 0.
        this.minDecimals = Math.max(0, decimals);
    }

    public void setDecimalComma(boolean decimalComma) { this.decimalComma = decimalComma; }

    public void setCommaDecimal(boolean decimalComma) { setDecimalComma(decimalComma); }

    /**
     * With a fixed scale the minimum is capped at it; with decimals -1 the value given is kept.
     */
    public void setMinDecimals(int minDecimals) { this.minDecimals = decimals < 0 ? minDecimals : Math.min(minDecimals, decimals); }

    public void setMinimumDecimals(int minDecimals) { setMinDecimals(minDecimals); }

    public void setGrouping(boolean grouping) { this.grouping = grouping; }

    public void setPadded(boolean padded) { this.padded = padded; }

    public String format(BigDecimal value) {
        if (value == null) return "";
        BigDecimal v = decimals < 0 ? value : value.setScale(decimals, RoundingMode.HALF_UP);
        String plain = v.abs().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        String frac = dot < 0 ? "" : plain.substring(dot + 1);
        int keep = frac.length();
        while (keep > minDecimals && frac.charAt(keep - 1) == '0') keep--;
        frac = frac.substring(0, keep);
        char point = decimalComma ? ',' : '.';
        char group = decimalComma ? '.' : ',';
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (grouping && i > 0 && (whole.length() - i) % 3 == 0) b.append(group);
            b.append(whole.charAt(i));
        }
        if (frac.length() > 0) b.append(point).append(frac);
        // The sign comes from the rounded value, so -0.004 with 2 decimals prints 0,00 with no
        // minus.
        if (v.signum() < 0) b.insert(0, '-');
        String s = b.toString();
        // Padding counts against the length of the toString pattern, so the width depends on
        // digits, decimals and signed, not on the value.
        if (padded) while (s.length() < toString().length()) s = " " + s;
        return s;
    }

    @Override
    public String format(Object value) {
        if (value == null) return "";
        if (value instanceof BigDecimal) return format((BigDecimal) value);
        // Other numbers go through their text. Non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException, and blank text prints blank.
        if (value instanceof Number) return format(new BigDecimal(value.toString()));
        String text = value.toString().trim();
        return text.isEmpty() ? "" : format(new BigDecimal(text));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(signed ? "-" : "");
        int whole = decimals > 0 ? digits - decimals : digits;
        for (int i = 0; i < whole; i++) {
            if (grouping && i > 0 && (whole - i) % 3 == 0) b.append('.');
            b.append('9');
        }
        if (decimals != 0) b.append(',').append(sample('9', decimals < 0 ? 2 : decimals));
        return b.toString();
    }
}
