package app.sales;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Rows of cells written to a file chosen by its extension: ".xlsx" gives an Excel workbook with
 * one sheet (numbers and dates as typed cells); ".csv" gives text separated by semicolons;
 * any other extension gives text separated by tabs. Text files are UTF-8 and use the decimal
 * comma. Nothing reaches an .xlsx file before close.
 */
public class ReportOutput implements AutoCloseable {

    private final File file;
    private XSSFWorkbook book;
    private Sheet sheet;
    private CellStyle dateStyle;
    private PrintWriter text;
    private char separator;
    private final List<Object> row = new ArrayList<>();
    private int rows;

    public ReportOutput(File file) throws FileNotFoundException, UnsupportedEncodingException {
        this.file = file;
        String name = file.getName().toLowerCase();
        if (name.endsWith(".xlsx")) {
            book = new XSSFWorkbook();
            sheet = book.createSheet("Listado");
            dateStyle = book.createCellStyle();
            dateStyle.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
        } else {
            text = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            separator = name.endsWith(".csv") ? ';' : '\t';
        }
    }

    public File getFile() { return file; }

    /** True when the file is an Excel workbook. */
    public boolean isExcel() { return book != null; }

    /** Adds a cell to the current row. */
    public void addCell(Object value) { row.add(value); }

    public void addCell(String value) { row.add(value); }

    public void write(Object value) { addCell(value); }

    public void write(String value) { addCell(value); }

    public void write(BigDecimal value) { addCell(value); }

    /** Number of cells in the current row so far. */
    public int getCellCount() { return row.size(); }

    /** Number of rows written so far. */
    public int getRowCount() { return rows; }

    /** Ends the current row, writing its cells. */
    public void newRow() {
        if (book != null) {
            Row r = sheet.createRow(rows);
            for (int i = 0; i < row.size(); i++) {
                Object v = row.get(i);
                if (v == null) continue;
                org.apache.poi.ss.usermodel.Cell c = r.createCell(i);
                if (v instanceof Number) c.setCellValue(((Number) v).doubleValue());
                else if (v instanceof Boolean) c.setCellValue(((Boolean) v).booleanValue());
                else if (v instanceof Date && !(v instanceof XTime)) {
                    c.setCellValue((Date) v);
                    c.setCellStyle(dateStyle);
                }
                else c.setCellValue(v.toString());
            }
        } else {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) b.append(separator);
                b.append(textOf(row.get(i)));
            }
            text.print(b.append("\r\n"));
        }
        rows++;
        row.clear();
    }

    private String textOf(Object v) {
        if (v == null) return "";
        String s;
        if (v instanceof BigDecimal) s = ((BigDecimal) v).toPlainString().replace('.', ',');
        else if (v instanceof Double || v instanceof Float) s = new BigDecimal(v.toString()).toPlainString().replace('.', ',');
        else if (v instanceof Boolean) s = ((Boolean) v) ? "Sí" : "No";
        else if (v instanceof XDate) s = ((XDate) v).getDMY();
        else s = v.toString();
        // A text cell that holds the separator, a quote or a line break is quoted.
        if (s.indexOf(separator) >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
            s = '"' + s.replace("\"", "\"\"") + '"';
        return s;
    }

    /** Writes a pending row, and with an Excel file the whole workbook; then closes the file. */
    @Override
    public void close() throws IOException {
        if (!row.isEmpty()) newRow();
        if (book != null) {
            try (FileOutputStream out = new FileOutputStream(file)) { book.write(out); }
            finally { book.close(); book = null; }
        } else if (text != null) {
            text.close();
            boolean failed = text.checkError();
            text = null;
            if (failed) throw new IOException("Error writing " + file);
        }
    }
}
