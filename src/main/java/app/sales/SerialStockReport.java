/*
 * Lists stock per article, warehouse and series. The constructor sets up a type filter on TIPOSART
 * and creates the options dialog. Both the page and the row outputs get their data from
 * buildQuery. buildQuery adds each filter only when its field is not blank, runs the SQL and
 * returns an open cursor.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class SerialStockReport extends ReportBase {
  ManagementParams types;
  TypeFilter typeFilter;

  public SerialStockReport(AppContext context, ManagementParams cache) {
    super(context, "Listado de stocks por series");
    this.types = cache;
    typeFilter = new TypeFilter(context);
    typeFilter.setVisibleRows(5);
    typeFilter.setTable("TIPOSART");
    // The dialog's layout reads typeFilter, so the filter must be set up before the dialog is
    // created.
    new SerialStockOptionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle rectangle, Connection conn, FieldMap filterMap) {
    return new StockSerieSection(this, rectangle, conn, filterMap);
  }

  @Override
  public ReportRows createRows(ReportOutput output, Connection conn, FieldMap filterMap) throws IOException {
    return new SerialStockRows(this, output, conn, filterMap);
  }

	SQLQuery buildQuery(Connection conn, FieldMap filterMap) {
    // A null selection adds no type check and binds no parameters.
    XArray types = typeFilter.getSelectedTypes();
    StringBuilder builder = new StringBuilder();
    // Each fragment ends with a space because the next one begins without one.
    builder.append("SELECT ARTICULO,A.NOMBRE,A.UNICAJA,");
    builder.append("SERIE,ALMACEN,STOCKUNI,STOCKCAJ ");
    builder.append("FROM ARTSERALM,ARTICULOS A ");
    if (types != null) {
      // Its two placeholders are bound at the end: 1 to the match-all flag, 2 to the selected
      // types.
      builder.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
    }
    builder.append("WHERE ARTICULO=A.CODIGO ");
    if (!filterMap.isBlank("FAMILIA"))
      builder.append("AND A.FAMILIA=" + quoted(filterMap.getValue("FAMILIA")) + " ");
    if (!filterMap.isBlank("ALMACEN"))
      builder.append("AND ALMACEN=" + filterMap.getValue("ALMACEN") + " ");
    if (!filterMap.isBlank("SERIE"))
      builder.append("AND SERIE=" + quoted(filterMap.getValue("SERIE")) + " ");
    if (types != null) {
      builder.append("AND TIPOS_COMPROBAR ");
    }
    // The index on CEROUNI=FALSE limits the list to one side of that flag, and the article range
    // adds inclusive bounds to the same INDEX clause.
    builder.append("ORDER BY CEROUNI,ARTICULO,ALMACEN,SERIE ");
    builder.append("INDEX CEROUNI=FALSE");
    if (!filterMap.isBlank("ARTINI"))
      builder.append(",ARTICULO>" + quoted(filterMap.getValue("ARTINI")));
    if (!filterMap.isBlank("ARTFIN"))
      builder.append(",ARTICULO<" + quoted(filterMap.getValue("ARTFIN")));
    SQLQuery query = new SQLQuery(conn, builder.toString());
    if (types != null) {
      query.set(1, typeFilter.isMatchAll());
      query.set(2, types);
    }
    query.run();
    return query;
  }

  /**
   * Doubles single quotes and wraps the value, e.g. AB'1 becomes 'AB''1'.
   */
  private static String quoted(Object value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }
}
