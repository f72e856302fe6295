/*
 * Builds the monthly sales report from the procedure INF_VENTAS_MENSUALES. An options dialog binds
 * its fields into the report's parameter map. createQuery sends those values, plus the mode and
 * selection of the two type filters, as one array. runQuery calls the same procedure again with
 * only the grouping flag and executes it. The page and row builders each receive the report
 * itself, so they can reach runQuery and safeDivide.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Monthly sales of the articles for a year and the year before, in units, amounts and average
 * prices, optionally grouped by client, from the procedure INF_VENTAS_MENSUALES.
 */
public class MonthlySalesReport extends ReportBase {

  ManagementParams context;
  /**
   * Each filter appears as a tab of the options dialog, and createQuery reads its mode and
   * selected types.
   */
  TypeFilter clientTypes;
  TypeFilter articleTypes;

  public MonthlySalesReport(AppContext app, ManagementParams params) {
    super(app, "Ventas mensuales");
    this.context = params;
    // Each filter is pointed at its own type table, so one tab lists client types and the other
    // article types.
    clientTypes = new TypeFilter(app);
    clientTypes.setTypeTable("TIPOSCLI");
    articleTypes = new TypeFilter(app);
    articleTypes.setTypeTable("TIPOSART");
    // The dialog is given this report through its constructor and binds its fields into the
    // report's parameters; the instance is not kept here.
    new Options();
  }

  @Override
  PageSource createPage(Rectangle area, Connection conn, FieldMap p) { return new ArticleSalesTable(this, area, conn, p); }

  @Override
  ReportRows createRows(ReportOutput out, Connection conn, FieldMap p) throws IOException { return new ArticleMonthlySalesRows(this, out, conn, p); }

  /** The procedure's first call, with its arguments in the order it reads them: it fills the table that runQuery reads. */
  @Override
  SQLQuery createQuery(Connection conn, FieldMap p) {
    // The adds follow the procedure's argument order: year, client, article, family, grouping flag
    // and gross-amounts flag, then the client filter's mode and selection, then the article
    // filter's. Moving one shifts every later argument.
    XArray args = new XArray();
    args.add(p.getInteger("ANYO"));
    args.add(p.getInteger("CLIENTE"));
    args.add(p.getString("ARTICULO"));
    args.add(p.getString("FAMILIA"));
    args.add(p.getBoolean("CLIENTES"));
    args.add(p.getBoolean("IMPBRUTOS"));
    args.add(clientTypes.getMode());
    args.add(clientTypes.getSelected());
    args.add(articleTypes.getMode());
    args.add(articleTypes.getSelected());
    // All ten values travel as one array in the single placeholder.
    SQLQuery query = new SQLQuery(conn, "CALL INF_VENTAS_MENSUALES (?)");
    query.set(1, args);
    return query;
  }

  /** The second call, grouped by client or not as the first: the rows of the table. */
  SQLQuery runQuery(Connection conn, FieldMap p) {
    XArray args = new XArray();
    // This flag comes from the same CLIENTES parameter as in createQuery, so both calls agree on
    // grouping.
    args.add(p.getBoolean("CLIENTES"));
    SQLQuery query = new SQLQuery(conn, "CALL INF_VENTAS_MENSUALES (?)");
    query.set(1, args);
    // Unlike createQuery, this executes the call before returning it.
    query.run();
    return query;
  }

  /** The quotient rounded to the decimals given, or null when either is missing or the divisor is zero. */
  BigDecimal safeDivide(BigDecimal dividend, BigDecimal divisor, int decimals) {
    // A zero divisor gives null instead of the ArithmeticException that divide would throw, so 10
    // / 0 gives null.
    if (dividend == null || divisor == null || divisor.signum() == 0) return null;
    // With HALF_UP, 1 / 8 at two decimals is 0.125, which rounds to 0.13.
    return dividend.divide(divisor, decimals, RoundingMode.HALF_UP);
  }

  /** The options: year, client, article, family, grouping and the measures printed. */
  @SuppressWarnings("serial")
  private class Options extends FilterDialog {
    private final TextField year = new NumberField(4);
    private final TextField client = new NumberField(6);
    private final TextField clientName = new TextField(40);
    private final TextField article = new TextField(15);
    private final TextField articleName = new TextField(40);
    private final TextField family = new TextField(10);
    private final TextField familyName = new TextField(30);
    private final CheckBox byClient = new CheckBox("Agrupar por cliente");
    private final CheckBox gross = new CheckBox("Calcular importes brutos");
    private final CheckBox units = new CheckBox("Unidades");
    private final CheckBox amounts = new CheckBox("Importes");
    private final CheckBox prices = new CheckBox("Precio medio");

    Options() {
      super(MonthlySalesReport.this);
      // createQuery reads ANYO, CLIENTE, ARTICULO, FAMILIA, CLIENTES and IMPBRUTOS by these names,
      // so the bind names must match it.
      FieldMap p = getParams();
      p.bind("ANYO", year);
      p.bind("CLIENTE", client);
      p.bind("CLI_NOM", clientName);
      p.bind("ARTICULO", article);
      p.bind("ART_NOM", articleName);
      p.bind("FAMILIA", family);
      p.bind("FAM_NOM", familyName);
      p.bind("CLIENTES", byClient);
      p.bind("IMPBRUTOS", gross);
      p.bind("UNIDADES", units);
      p.bind("IMPORTE", amounts);
      p.bind("PRECIO", prices);
      // Each lookup pairs a code field with the name field beside it, using the given table.
      bindLookup(client, clientName, "CLIENTES", "Cliente");
      bindLookup(article, articleName, "ARTICULOS", "Artículo");
      bindLookup(family, familyName, "FAMILIAS", "Familia");
      // The year must be filled in and starts at the current year; units and amounts start ticked.
      setRequired(year, "Año");
      setDefault(year, Integer.valueOf(new lib.util.XDate().getAnyo()));
      setDefault(units, true);
      setDefault(amounts, true);
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new FormBorder());
      panel.addField("Año:", year);
      panel.addRow("Cliente:", client, clientName);
      panel.addRow("Artículo:", article, articleName);
      panel.addRow("Familia:", family, familyName);
      panel.addSpace(2);
      panel.addField("", byClient);
      panel.addField("", gross);
      panel.addRow("Imprimir:", units, amounts, prices);
      panel.addSpace(2);
      panel.addField("Destino:", getDestinationChoice());
      TabbedPane tabs = new TabbedPane();
      tabs.addTab("Datos", panel);
      // These tabs are the report's own filter objects, so whatever is selected here is exactly
      // what createQuery sends.
      tabs.addTab("Clasificación de clientes", clientTypes);
      tabs.addTab("Clasificación de artículos", articleTypes);
      getContentPane().add(tabs);
    }
  }
}
