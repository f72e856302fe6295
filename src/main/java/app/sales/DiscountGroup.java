/*
 * Treats several discount fields as one value: getObject combines their discounts through
 * ArticlePricing.combineDiscounts, counting empty fields as zero. The constructor hands Enter
 * handling of every field but the last to a DiscountEnterListener. Static helpers write the DTO1,
 * DTO2 and DTO3 columns of a query or field map as text.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.math.BigDecimal;

import lib.util.ObjectHolder;
import lib.util.TextUtils;

public class DiscountGroup implements ObjectHolder {

    /**
     * Package-private so that each DiscountEnterListener can read the other fields of its group by
     * index.
     */
    DecimalField[] fields;  

    public DiscountGroup(DecimalField...fields) {
        this.fields = fields;
        // The bound stops before the last field, which keeps its own Enter handling and gets no
        // listener.
        for (int i = 0; i < fields.length - 1; i++) {
            fields[i].setEnterHandling(false);
            fields[i].addKeyListener(new DiscountEnterListener(this, i));
        }
    }
    
    @Override
    public Object getObject() {
        return sumValues(fields);
    }

    public static BigDecimal sumValues(ObjectHolder[] fields) {
        BigDecimal[] values = new BigDecimal[fields.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = (BigDecimal)fields[i].getObject();
            // An empty field counts as zero, so combineDiscounts always gets one non-null value
            // per field.
            if (values[i] == null) {
                values[i] = Numbers.ZERO;
            }
        }
        return ArticlePricing.combineDiscounts(values);
    }

    public static String formatDiscounts(SQLQuery q, boolean pct) {
        BigDecimal dto1 = q.getBigDecimal("DTO1");
        BigDecimal dto2 = q.getBigDecimal("DTO2");
        BigDecimal dto3 = q.getBigDecimal("DTO3");
        return formatDiscountText(dto1, dto2, dto3, pct);
    }
    
    public static String formatDiscounts(FieldMap fieldMap, boolean pct) {
        BigDecimal dto1 = fieldMap.getBigDecimal("DTO1");
        BigDecimal dto2 = fieldMap.getBigDecimal("DTO2");
        BigDecimal dto3 = fieldMap.getBigDecimal("DTO3");
        return formatDiscountText(dto1, dto2, dto3, pct);
    }

    private static String formatDiscountText(BigDecimal dto1, BigDecimal dto2, BigDecimal dto3, boolean pct) {
        String sep = "+";
        StringBuilder b = new StringBuilder();
        if (dto1 != null && dto1.signum() != 0) {
            b.append(sep + TextUtils.formatDecimal(dto1, pct));
        }
        if (dto2 != null && dto2.signum() != 0) {
            b.append(sep + TextUtils.formatDecimal(dto2, pct));
        }
        if (dto3 != null && dto3.signum() != 0) {
            b.append(sep + TextUtils.formatDecimal(dto3, pct));
        }
        // Each non-zero value is prefixed with the separator, so the leading one is cut off. With
        // DTO1 10, DTO2 null and DTO3 5, the builder holds +10+5 (values as formatDecimal writes
        // them) and 10+5 is returned. When no value is non-zero the result is null.
        return b.length() == 0 ? null : b.substring(sep.length());
    }
}
