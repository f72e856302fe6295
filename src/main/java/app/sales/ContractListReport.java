/*
 * Defines the contract list report. It holds the options and the six-level classification filter
 * shared with its form and outputs, and opens the filter form. It also creates the paged, exported
 * and title outputs; the paged and exported ones get their rows from runQuery.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class ContractListReport extends ReportBase {

  ManagementParams options;
  ClassificationBox typeFilter;

  public ContractListReport(AppContext context, ManagementParams options) {
    super(context, "Listado de contratos");
    this.options = options;
    typeFilter = new ClassificationBox(context);
    typeFilter.setLevels(6);
    typeFilter.setSource("TIPOSCLI");
    new ContractListForm(this);
  }

  @Override
  public PageSource createPage(Rectangle pageSize, Connection db, FieldMap params) {
    return new ContractListPage(this, pageSize, db, params);
  }

  @Override
  public ReportRows createReport(ReportOutput out, Connection db, FieldMap params) throws IOException {
    return new ContractListRowSource(this, out, db, params);
  }

  @Override
  public PageSource createTitledPage(Rectangle pageSize, Connection db, FieldMap params) {
    StringBuilder sb = new StringBuilder();
    sb.append(getTitle());
    // A title of "Listado de contratos" becomes "Listado de contratos finalizados" when the
    // Finalizado choice is selected.
    if (params.getBoolean("FINALIZADO")) sb.append(" finalizados");
    else sb.append(" en curso");
    return new TitleBlock(pageSize, getTitleStyle(), sb.toString());
  }

  SQLQuery runQuery(Connection db, FieldMap params) {
    SQLQuery query = new SQLQuery(db, "CALL INF_CONTRATOS (?,?,?,?,?,?,?,?,?,?,?)");
    // the first nine call parameters are the form fields, DETALLAR being the last of them
    assert params.getInt("DETALLAR") == 9;
    int i;
    // After the loop i is 10. So the included classification codes go to parameter 10 and the
    // excluded ones to 11, filling the eleven placeholders.
    for (i=1; i<=9; i++) query.set(i, params.getValueAt(i));
    query.set(i++, typeFilter.getIncludedCodes());
    query.set(i++, typeFilter.getExcludedCodes());
    query.run();
    return query;
  }

}
