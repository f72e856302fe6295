package app.sales;

import data.jdbc.ConnectionBase;

import lib.util.XDate;

/** The dates a procedure works from: today, or a number of days from today. */
public class DateSource implements AutoCloseable {

    private ConnectionBase source;

    /** Joins the procedure the dates are for. */
    public void open(ConnectionBase source) { this.source = source; }

    /** Today plus the given number of days. */
    public XDate getDate(int days) {
        XDate today = new XDate();
        return days == 0 ? today : new XDate(today.getTime() + days * 86400000L);
    }

    @Override
    public void close() { source = null; }
}
