/*
 * Defines the supplier price list report. It stores the session, creates the parameter dialog, and
 * supplies a page builder and an exporter that both read the already-run query from buildQuery.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class SupplierPriceReport extends ReportBase {
  Session context;

  public SupplierPriceReport(AppContext app, Session login) {
    super(app, "Tarifas de artículos por proveedor");
    context = login;

    // context is assigned first because the dialog reads owner.context.
    new SupplierPriceParamsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle bounds,
      Connection con, FieldMap params) {
    return new SupplierPriceListPage(this, bounds, con, params);
  }

  @Override
  public ReportRows createExport(ReportOutput out,
      Connection con, FieldMap params) throws IOException {
    return new SupplierPriceExport(this, out, con, params);
  }

  SQLQuery buildQuery(Connection con, FieldMap params) {
    StringBuilder sql = new StringBuilder();

    sql.append("SELECT ARTICULO,PROVEEDOR,REFERENCIA,PRECIO,DESCUENTO,");
    sql.append("FECHA,A.NOMBRE,P.NOMBREF ");
    sql.append("FROM TARIFASPRO,ARTICULOS A,CONTACTOS P ");
    sql.append("WHERE ARTICULO=A.CODIGO ");
    sql.append("AND 'P'=P.TIPO AND PROVEEDOR=P.CODIGO ");
    // Ordering by supplier and then article is what lets SupplierPriceListPage start a new page at
    // each supplier change.
    sql.append("ORDER BY PROVEEDOR,ARTICULO");

    // The INDEX clause is appended only when a supplier value is present in the parameters.
    if (params.hasValue("PROVEEDOR"))
      sql.append(" INDEX PROVEEDOR=" + params.getValue("PROVEEDOR"));

    SQLQuery query = new SQLQuery(con, sql.toString());
    query.run();
    return query;
  }
}
