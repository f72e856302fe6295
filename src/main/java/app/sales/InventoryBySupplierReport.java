/*
 * Inventory-by-supplier listing that owns a TypeFilter on TIPOSART and, by default, the options
 * dialog. buildQuery calls the stored procedure named by procedureName with a single array
 * argument. That array holds every parameter value except ARTSERIES, VALORAR and names ending in
 * _NOM, followed by the filter's first and last values. Pages come from SupplierPriceDetailPage.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Listado de inventario.
 *
 */

public class InventoryBySupplierReport extends ReportBase {

  ManagementParams dataSource;

  protected TypeFilter filter;
  private InventoryBySupplierDialog optionsDialog;

  /**
   * Constructor general.
   */

  public InventoryBySupplierReport(
  AppContext appContext, ManagementParams dataSource) {

    // Always creates the default dialog.
    this(appContext, dataSource, true);
  }

  /**
   * Constructor.
   *
   * @param createDialog  Si es cierto se crea un cuadro de diálogo por
   *                      defecto.
   */

  public InventoryBySupplierReport(
  AppContext appContext, ManagementParams dataSource, boolean createDialog) {

    super(appContext, "Listado de inventario por proveedor");

    this.dataSource = dataSource;
    // Created before initDialog because the dialog's tabs include this filter.
    filter = new TypeFilter(appContext);
    filter.setFilterType(7);
    filter.setFilterCode("TIPOSART");

    // With false, optionsDialog stays null.
    if (createDialog)
      initDialog();
  }

  protected void initDialog() {

    optionsDialog = createOptionsDialog();
    optionsDialog.buildDialog();
  }

  /**
   * Protected factory, so a subclass can supply its own dialog.
   */
  protected InventoryBySupplierDialog createOptionsDialog() {
    return new InventoryBySupplierDialog(this);
  }

  @Override
  public PageSource createPage(
      Rectangle logicalBounds, Connection connection, FieldMap params) {

    return new SupplierPriceDetailPage(
      this, logicalBounds, connection, params);
  }

  @Override
  public SQLQuery buildQuery(Connection connection, FieldMap params) {

    SQLQuery query = new SQLQuery(
      connection, "CALL " + procedureName() + " (?)");
    XArray list = new XArray();

    // FieldMap indices run from 1 to count().
    for (int i = 1; i <= params.count(); ++i) {
      String name = params.getName(i);

      if ("ARTSERIES".equals(name))
        continue;

      if ("VALORAR".equals(name))
        continue;

      if (name.endsWith("_NOM"))
        continue;

      list.add(params.getValue(i));
    }

    // The filter range always comes last, after the kept parameters.
    list.add(filter.getFirstValue());
    list.add(filter.getLastValue());

    query.set(1, list);

    return query;
  }

  /**
   * Unlike buildQuery, this runs the query at once and passes only the ARTSERIES flag to the same
   * procedure.
   */
  SQLQuery buildSeriesQuery(Connection connection, FieldMap params) {

    SQLQuery query = new SQLQuery(
      connection, "CALL " + procedureName() + " (?)");

    XArray list = new XArray();
    list.add(params.getBoolean("ARTSERIES"));
    query.set(1, list);
    query.run();

    return query;
  }

  protected String procedureName() {

    return "INF_PRO_INVENTARIO";
  }
}
