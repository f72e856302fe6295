/*
 * Sets up a dialog for updating cost prices on sales lines in the table named by tableName, keyed
 * by keyColumns. createTable builds the editable grid from those values. configureTable, which
 * subclasses can override, then fixes the grid's columns, joins and row filter.
 */
package app.sales;

import java.sql.Connection;
import java.util.function.Function;

import lib.util.TextUtils;

public class CostUpdateReport extends BaseDialog3 {

  protected final Session settings;
  protected final String tableName, keyColumns, title;
  final ArticleCostWindow tableRenderer;

  public CostUpdateReport(AppContext context, Session settings) {
    this(context, settings, "VENALBLIN", "ARTICULO,FECHA,ANYO,SERIE,NUMERO,LINEA",
        "Actualización de costes sobre ventas");
  }

  protected CostUpdateReport(AppContext context, Session settings,
      String tableName, String keyColumns, String title) {
    super(context, title);
    this.settings = settings;
    this.tableName = tableName;
    this.keyColumns = keyColumns;
    this.title = title;
    tableRenderer = new ArticleCostWindow(this);
  }

  protected FieldMap createParams() {
    FieldMap p = new FieldMap();
    // Every key column but the first becomes a parameter; with the default keys that gives FECHA,
    // ANYO, SERIE, NUMERO and LINEA.
    String[] keys = TextUtils.splitCsv(keyColumns);
    for (int i = 1; i < keys.length; i++) {
      p.add(keys[i]);
    }
    return p;
  }

  protected final FormGrid createTable() {
    Connection conn = getApplication().getConnection();
    FormGrid table = new CostUpdateRows(this, 9, conn, tableName, keyColumns, 1);
    configureTable(table);
    return table;
  }

  protected void configureTable(final FormGrid table) {
    table.addHiddenColumn("ANYO");
    table.addHiddenColumn("SERIE");
    table.addHiddenColumn("NUMERO");
    // The Albarán column joins year, series and number with dots; for example, 7, A and 15 give
    // 7.A.15.
    table.addComputedColumn("Albarán", 12, (Function<FieldMap, Object>) p ->
        p.get("ANYO") + "." + p.get("SERIE") + "." + p.get("NUMERO"));
    table.addColumn("FECHA", "Fecha");
    table.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
    // Client names come through two joins: CLIENTE to CLIENTES by CODIGO, then that client's TIPO
    // and CODIGO to CONTACTOS for NOMBREF.
    table.addJoin("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS X");
    table.addColumn("CLIENTE", "", settings.getClientCodeLength());
    table.addJoinedColumn("X.NOMBREF", "Cliente", 32);
    table.addColumn("PCOSTE", " Precio de coste ", 6, false, true);
    table.addHiddenColumn("NOMBRE");
    table.setFixedColumns(7);
    table.completeColumns();
    // Only lines with a nonzero UNIDADES are listed.
    table.setFilter("UNIDADES<>0");
  }

}
