package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;

/**
 * The rows of a report for export. A subclass writes its title row in its constructor and one
 * row each time the report asks for the next (nextRow, or the same step under one of its other
 * names), answering false when there is none left. Cells go to the ReportOutput.
 */
public class ReportRows {

    private final ReportOutput output;
    private int column;

    public ReportRows(ReportOutput output) { this.output = output; }

    ReportOutput getOutput() { return output; }

    /** Writes every row the subclass has, through whichever step it defines. */
    void writeAll() throws IOException, SQLException {
        while (nextRow() || writeRow() || readRow() || advance() || writeNext() || writeNextRow()
               || printNextRow() || nextRecord() || fillRow()) { }
        if (column > 0) endRow();
    }

    // The step of each subclass, under the names they give it; none writes anything here.
    boolean nextRow() throws IOException, SQLException { return false; }
    boolean writeRow() throws IOException, SQLException { return false; }
    boolean readRow() throws IOException, SQLException { return false; }
    boolean advance() throws IOException, SQLException { return false; }
    boolean writeNext() throws IOException, SQLException { return false; }
    boolean writeNextRow() throws IOException, SQLException { return false; }
    boolean printNextRow() throws IOException, SQLException { return false; }
    boolean nextRecord() throws IOException, SQLException { return false; }
    boolean fillRow() throws IOException, SQLException { return false; }

    void addCell(Object value) { output.addCell(value); column++; }
    void addCell(String value) { addCell((Object) value); }
    void addCell(BigDecimal value) { addCell((Object) value); }
    void addCell(Integer value) { addCell((Object) value); }
    void addCell(XDate value) { addCell((Object) value); }
    void addCell(XTime value) { addCell((Object) value); }
    void addCell(boolean value) { addCell((Object) (value ? "Sí" : "No")); }
    void addValue(Object value) { addCell(value); }
    void addValue(String value) { addCell(value); }
    void addValue(BigDecimal value) { addCell(value); }
    void addValue(Integer value) { addCell(value); }
    void addValue(XDate value) { addCell(value); }
    void writeCell(Object value) { addCell(value); }
    void writeCell(String value) { addCell(value); }
    void writeCell(BigDecimal value) { addCell(value); }
    void write(Object value) { addCell(value); }
    void write(String value) { addCell(value); }
    void write(BigDecimal value) { addCell(value); }
    void write(Integer value) { addCell(value); }
    void add(Object value) { addCell(value); }
    void add(String value) { addCell(value); }
    /** A column title of the title row. */
    void addHeader(String title) { addCell(title); }
    void addColumn(String title) { addCell(title); }
    void addEmptyCell() { addCell((Object) null); }
    void addBlank() { addEmptyCell(); }
    void skipCell() { addEmptyCell(); }

    /** Zero-based index of the next cell of the current row. */
    int columnIndex() { return column; }
    int getColumnCount() { return column; }

    void endRow() { output.newRow(); column = 0; }
    void endLine() { endRow(); }
    void finishRow() { endRow(); }
}
