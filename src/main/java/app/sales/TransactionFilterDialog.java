/*
 * Filter dialog for the transaction log report: a date range, user, table, which of insert, update
 * and delete to include, and a table of column/value pairs. The scalar fields are bound as named
 * parameters, and buildColumnFilters turns the pair table into a map for the report's query. The
 * three type checkboxes default to selected, and confirmation is refused while all are cleared.
 * After a filter is applied the pair table is emptied.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XMap;

class TransactionFilterDialog extends FilterDialog {
  TransactionFilterDialog(TransactionLogReport report) {
    super(report);
    owner = report;
    setResizable(true);
    buildFields();
    buildLayout();
  }

  private void buildFields() {
    FieldMap fields = this.getParameters();
    fields.bind("FECHAINI", this.dateFrom);
    fields.bind("FECHAFIN", this.dateTo);
    fields.bind("USUARIO", this.user);
    fields.bind("TABLA", this.table);
    fields.bind("INSERT", this.insertCheck);
    fields.bind("UPDATE", this.updateCheck);
    fields.bind("DELETE", this.deleteCheck);
    this.columnFilterTable.addColumn("COLUMNA", "Columna", 20);
    this.columnFilterTable.addColumn("VALOR", "Valor", 30);
    // The two columns must be added before finishColumns closes the table definition.
    this.columnFilterTable.finishColumns();
    this.setDefault(this.insertCheck, Boolean.valueOf(true));
    this.setDefault(this.updateCheck, Boolean.valueOf(true));
    this.setDefault(this.deleteCheck, Boolean.valueOf(true));
  }

  private void buildLayout() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addRow("Fecha inicio:", this.dateFrom);
    form.append("  Fin:", this.dateTo);
    form.addRow("Usuario:", this.user);
    form.addRow("Tabla:", this.table);
    form.addRow("Tipo:", this.insertCheck);
    form.appendComponent(this.updateCheck);
    form.appendComponent(this.deleteCheck);
    this.getContentPane().add(form, "North");
    this.getContentPane().add(this.columnFilterTable, "Center");
  }

  @Override
  public void applyFilter() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // Pairs are cleared only after the parent has applied the filter.
    super.applyFilter();
    this.columnFilterTable.clear();
  }

  @Override
  public void validateAndConfirm() throws EOFException,
      FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // At least one type must be chosen; clearing all three stops confirmation with an SQLException
    // carrying the message.
    if (!this.insertCheck.isSelected() && !this.updateCheck.isSelected()
        && !this.deleteCheck.isSelected()) {
      throw new SQLException("Es necesario seleccionar al menos un tipo.");
    }
    super.validateAndConfirm();
  }

  final XMap buildColumnFilters() {
    int rowCount = this.columnFilterTable.getRowCount();
    XMap filters = new XMap();
    for (int i = 0; i < rowCount; i++) {
      FieldMap row = this.columnFilterTable.getRow(i);
      String columnName = row.getString("COLUMNA");
      String rawValue = row.getString("VALOR");
      // Names and values are upper-cased, so a row "cliente"/"ab" becomes CLIENTE mapped to AB; an
      // empty cell stays null instead of failing.
      String columnValue = columnName != null ? columnName.toUpperCase() : null;
      String filterValue = rawValue != null ? rawValue.toUpperCase() : null;
      filters.put(columnValue, filterValue);
    }
    return filters;
  }

  final TransactionLogReport owner;
  private TextField dateFrom = new DateField();
  private TextField dateTo = new DateField();
  private TextField user = new TextField(40, true);
  private TextField table = new TextField(40, true);
  private CheckBox insertCheck = new CheckBox("Insert");
  private CheckBox updateCheck = new CheckBox("Update");
  private CheckBox deleteCheck = new CheckBox("Delete");
  private CodeTable columnFilterTable = new CodeTable(this.getContext());

}
