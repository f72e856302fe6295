/*
 * Holds the parameters common to a job report, plus the job's exchange rate and discounts, which
 * loadRates reads from the current row of a query.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.util.Iterator;

import lib.util.XArray;

class ReportParams {
    
    String code;
    String description;
    boolean includeLines;
    boolean includeTotals;
    boolean isInvoiced;
    boolean isPriceBased;
    
    BigDecimal exchangeRate;
    BigDecimal commercialDiscount;
    BigDecimal specialDiscount;
    BigDecimal paymentDiscount;
    
    private static final boolean assertionsOff =
        !JobCostReport.class.desiredAssertionStatus();
    
    /**
     * Reads six values in fixed order, with isPriceBased before isInvoiced; extra values raise
     * AssertionError only when assertions are on for JobCostReport.
     */
    ReportParams(XArray params) {
        Iterator<Object> it = params.iterator();
        code = (String) it.next();
        description = (String) it.next();
        includeLines = (Boolean) it.next();
        includeTotals = (Boolean) it.next();
        isPriceBased = (Boolean) it.next();
        isInvoiced = (Boolean) it.next();
        if (!assertionsOff && it.hasNext()) {
            throw new AssertionError();
        }
    }

    final void loadRates(SQLQuery select) {
        // The query must select these four T. columns and be positioned on a row.
        exchangeRate = select.getBigDecimal("T.CAMBIO");
        commercialDiscount = select.getBigDecimal("T.DTOCOM");
        specialDiscount = select.getBigDecimal("T.DTOESP");
        paymentDiscount = select.getBigDecimal("T.DTOPPAG");
    }
    
}
