/*
 * Prints transaction log entries from the report's query as pages of a two-line table: an entry
 * line with date, time, table, type, user, host and access, and an indented change line with
 * column, old value and new value. Result rows without a date are changes belonging to the
 * preceding entry. Old and new values are wrapped into lines. Lines that do not fit stay in
 * oldValues and newValues, and the next page prints them first. The query cursor is kept across
 * pageAt calls.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class TransactionLogPage extends PageSource {
  TransactionLogPage(TransactionLogReport report, Rectangle rectangle, Connection connection, FieldMap params) {
    super(rectangle);
    this.owner = report;
    this.buildColumns();
    this.query = report.buildQuery(connection, params);
  }

  private void buildColumns() {
    FontStyle largeFont = FontStyle.LARGE;
    this.header = new ReportTable(this.getSize(), FontStyle.DEFAULT);
    this.header.addFormattedColumn("FECHA", largeFont, "Fecha", new DateFormatter());
    this.header.addSeparator();
    this.header.addFormattedColumn("HORA", largeFont, "Hora", new LineSpacer());
    this.header.addSeparator();
    this.header.addStyledColumn("TABLA", largeFont, "Tabla");
    this.header.addSeparator();
    this.header.addStyledColumn("TIPO", largeFont, "Tipo");
    this.header.addSeparator();
    this.header.addStyledColumn("USUARIO", largeFont, "Usuario");
    this.header.addSeparator();
    this.header.addStyledColumn("HOST", largeFont, "Host");
    this.header.addSeparator();
    this.header.addFormattedColumn("ACCESO", largeFont, "Acceso", new IntegerFormat(6));
    // Entry columns are saved before resetColumns so they can be used for the first line and for
    // fillRow.
    this.columns = this.header.getColumns();
    this.header.resetColumns();
    Rectangle columnArea = this.header.getColumnBounds("TABLA");
    // Change line starts at the TABLA column, and its Columna column has the same width.
    this.header.setIndent(columnArea.x);
    this.header.addColumn("COLUMNA", "Columna", columnArea.width);
    this.header.addSeparator();
    this.header.addColumn("VALOR", "Valor", -2);
    this.header.addSeparator();
    this.header.addColumn("NUEVO", "Nuevo valor", -2);
    ArrayList detailColumns = this.header.getColumns();
    this.header.resetColumns();
    this.header.addLine(this.columns);
    this.header.addLine(detailColumns);
  }

  private void fillValues(ReportTable table, String columnName, LinkedList values) {
    if (values == null) return;
    // Stops when the column has no free lines; leftover lines stay in the list for the next page.
    while (!values.isEmpty() && table.getFreeLines(columnName) > 0) {
      table.setValue(columnName, values.removeFirst());
    }
  }

  private void fillChanges(ReportTable table) {
    this.fillValues(table, "VALOR", this.oldValues);
    this.fillValues(table, "NUEVO", this.newValues);
  }

  private void addChangeRow(ReportTable table) {
    table.setValue("COLUMNA", this.query.get("COLUMNA"));
    // Old and new values are kept in fields because they may not fit on this page.
    this.oldValues = table.wrapText("VALOR", this.query.getString("VALOR"));
    this.newValues = table.wrapText("NUEVO", this.query.getString("NUEVO"));
    this.fillChanges(table);
    // Aligns the columns from COLUMNA to NUEVO, so the next row starts below the longer of the two
    // values.
    table.alignColumns("COLUMNA", "NUEVO");
  }

  @Override
  public PageBox pageAt(int pageIndex) {
    PageBox box = this.toPageBox();
    // Each page works on a fresh copy of the header.
    ReportTable table = new ReportTable(this.header);
    int initialHeight = table.getRemainingLines();
    box.addTable(table);
    // continue the values left over from the previous page
    this.fillChanges(table);
    while (this.query.hasNext() && table.getRemainingLines() > 0) {
      // rows without a date hold the column changes of the preceding entry
      if (this.query.get("FECHA") == null) {
        this.addChangeRow(table);
      } else {
        // An entry needs two lines; with fewer left the loop stops without advancing the cursor,
        // so the entry starts the next page.
        if (table.getRemainingLines() < 2) break;
        table.startRecord();
        ReportBase.fillRow(this.query, this.columns, table);
      }
      this.query.next();
    }
    // Null when nothing was written, which marks the end of the report.
    return table.getRemainingLines() < initialHeight ? box : null;
  }

  private SQLQuery query;
  private ReportTable header;
  private ArrayList columns;
  private LinkedList oldValues;
  private LinkedList newValues;
  final TransactionLogReport owner;
}
