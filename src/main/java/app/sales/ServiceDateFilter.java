package app.sales;

import lib.util.XDate;

/** The condition on the service date of order lines that a listing's SQL takes. */
public class ServiceDateFilter {

    /** Adds " AND FSERVICIO op 'date'" when a date is given. */
    public static void append(StringBuilder sql, String operator, XDate date) {
        if (date != null) sql.append(" AND FSERVICIO").append(operator).append('\'').append(date).append('\'');
    }
}
