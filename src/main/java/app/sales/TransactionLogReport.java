/*
 * Report over the transaction log, filtered through a TransactionFilterDialog created in the
 * constructor. buildQuery calls the stored procedure INF_WALQUERY with eight parameters: the seven
 * bound filter values in order, then the column/value map built by the dialog. TransactionLogPage
 * runs that query and prints the results page by page.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class TransactionLogReport extends ReportBase
{
  public TransactionLogReport(AppContext context) {
    super(context, "Registro de transacci\u00f3n");
    new TransactionFilterDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle rectangle, Connection connection, FieldMap params)
  {
    return new TransactionLogPage(this, rectangle, connection, params);
  }
  SQLQuery buildQuery(Connection connection, FieldMap params) {
    SQLQuery query = new SQLQuery(connection, "CALL INF_WALQUERY (?,?,?,?,?,?,?,?)");
    int index = 1;
    query.set(index++, params.getValue("FECHAINI"));
    query.set(index++, params.getValue("FECHAFIN"));
    query.set(index++, params.getValue("USUARIO"));
    query.set(index++, params.getValue("TABLA"));
    query.set(index++, params.getValue("INSERT"));
    query.set(index++, params.getValue("UPDATE"));
    query.set(index++, params.getValue("DELETE"));
    // Cast relies on the filter dialog being the TransactionFilterDialog the constructor creates.
    query.set(index++, ((TransactionFilterDialog)getFilterDialog()).buildColumnFilters());
    query.run();
    return query;
  }
}
