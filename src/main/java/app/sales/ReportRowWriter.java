package app.sales;

import data.jdbc.SQLQuery;

import java.util.ArrayList;

/** Prints a line of a table from the current row of a query. */
public class ReportRowWriter {

    /** Sets the named columns of the table from the query's current row and prints the line. */
    public static void write(SQLQuery query, ArrayList columns, ReportTable table) { ReportBase.fillRow(query, columns, table); }
}
