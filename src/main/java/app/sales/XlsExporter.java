/*
 * Runs one SQL query from the command line and saves the result to an .xlsx file with Apache POI.
 * The arguments give the connection through CsvSupport.connect, the output file as the fourth, the
 * query as the fifth and an optional date format as the sixth. The workbook is filled in memory
 * and written only at the end, and every path ends the JVM through System.exit.
 */
package app.sales;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import lib.util.SystemUtil;
import lib.util.XTime;

/** A single function: query and save results into an Excel sheet. */
public class XlsExporter {

  /** The first row holds the column names, then one row per result row. */
  public static void exportXls(String[] args) {
    // With no arguments, or with -? or -help, the usage is printed and the process exits without
    // connecting.
    if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
      System.out.println("\nConsultar hacia archivo xls\n\nPARAMETROS:  URL login password archivo.xlsx consulta_sql\n"
          + "             [formatoFecha]\n\nPor defecto:  dd/mm/yyyy\n");
      System.exit(0);
    }
    for (int i = 0; i < args.length; i++) System.out.println("PARAMETRO " + i + ":  " + args[i]);
    try (XSSFWorkbook book = new XSSFWorkbook();
        Connection con = CsvSupport.connect(args);
        Statement st = con.createStatement()) {
      Sheet sheet = book.createSheet("Consulta");
      CellStyle dates = book.createCellStyle();
      dates.setDataFormat(book.createDataFormat().getFormat(CsvSupport.argOrDefault(args, 5, "dd/mm/yyyy")));
      ResultSet rs = st.executeQuery(args[4]);
      ResultSetMetaData md = rs.getMetaData();
      int cols = md.getColumnCount();
      Row header = sheet.createRow(0);
      for (int i = 1; i <= cols; i++) header.createCell(i - 1).setCellValue(md.getColumnName(i));
      int n = 1;
      while (rs.next()) {
        System.out.println("Guardando fila: " + n);
        Row row = sheet.createRow(n++);
        for (int i = 1; i <= cols; i++) {
          Object value = rs.getObject(i);
          // A null value creates no cell, so that row has a gap rather than an empty string.
          if (value == null) continue;
          Cell cell = row.createCell(i - 1);
          if (value instanceof Number) cell.setCellValue(((Number) value).doubleValue());
          else if (value instanceof Boolean) cell.setCellValue((Boolean) value);
          else if (value instanceof Date && !(value instanceof XTime)) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(dates);
          } else cell.setCellValue(value.toString());
        }
      }
      try (FileOutputStream out = new FileOutputStream(args[3])) {
        book.write(out);
      }
    } catch (Throwable ex) {
      // Any failure, including errors, is printed and ends the process with status 1. Because
      // System.exit does not return, the exit(0) in the finally block is reached only when the try
      // ends normally.
      SystemUtil.printError(ex);
      System.exit(1);
    } finally {
      System.exit(0);
    }
  }
}
