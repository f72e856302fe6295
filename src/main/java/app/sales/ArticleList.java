/*
 * Defines the article browse list: code, name, family with its joined name and filter, and
 * barcode. Rows appear only if their computed stock in units is above zero and they are not marked
 * hidden. A Consultar toolbar button opens the selected article in a detail window that is created
 * on first use and reused afterwards. The detail window calls back into computeStock to turn units
 * into boxes.
 */
package app.sales;

import java.lang.ref.WeakReference;
import java.util.function.Function;

import javax.swing.JToolBar;

/**
 * Lista de artículos con consulta de detalle.
 */
public class ArticleList extends FormDescriptor {
  /**
   * Weak reference to the application context, read by the detail window when it is created.
   */
  WeakReference owner;

  ManagementParams settings;

  ArticleDetailWindow detail;

  /**
   * @param ctx123 contexto de la aplicación.
   * @param data   configuración.
   */
  public ArticleList(final AppContext ctx123, final ManagementParams data) {
    super(ctx123, "Artículos", "ARTICULOS", "CODIGO" , 0, data.isSearchByCode());

    this.owner = new WeakReference(ctx123);
    this.settings = data;

    addColumn("CODIGO", "Código", 15, "CODIGO");
    addTextColumn("NOMBRE", "Nombre", 35, "NOMBRE,CODIGO");

    addColumn("FAMILIA", "Familia", 10, "FAMILIA,CODIGO");
    addJoin("FAMILIA", "CODIGO", "FAMILIAS F");
    addSelect("F.NOMBRE");
    addFilter("FAMILIA,F.NOMBRE", "CODIGO,NOMBRE", ctx123.getTable("FAMILIAS"));
    addColumn("CBARRAS", "C. barras", 15, "CBARRAS,CODIGO");

    // Adds a stock source per code, so each row carries S.STOCKUNI for the row filter below.
    addFrom("STOCK_CALCULAR(CODIGO) S");
    addSelect("S.STOCKUNI");
    // Keeps only rows with positive stock, so articles with zero or negative units are left out.
    addRowFilter("S", (Function<FieldMap, Object>) g -> g.getDecimal("S.STOCKUNI").signum() > 0 );

    // Que no se muestre si marcado como oculto.
    addWhere("NOT OCULTO");
  }

  @Override
  protected void addToolbarItems(JToolBar bar) {
    addDefaultToolbarItems(bar);
    ActionButton btnconsult = createConsultButton();
    addToolbarButton(bar, btnconsult);
  }

  /* Botón para consultar el artículo seleccionado. */
  private ActionButton createConsultButton() {
    final ActionButton btn = new ActionButton(AppIcons.QUERY);
    btn.onAction(
        (x) -> openDetail());
    ButtonFactory.configure(btn, "Consultar", 70, "F");
    return btn;
  }

  private void openDetail() {
    FieldMap cursor = this.getSelectedRow();
    // With no row selected, the button does nothing.
    if (cursor == null) return;

    try {
      // Mostrar el panel del artículo seleccionado.
      final String cart = cursor.getString("CODIGO");
      // The detail window is built once and kept, so later queries only reload it.
      if (this.detail == null) this.detail = new ArticleDetailWindow(this);
      this.detail.reloadArticle(cart);
    } catch (AssertionError | Exception ex) {
      this.showError(ex);
    }
  }

  /* Cálculo de cajas a partir de unidades/caja. */
  Integer computeStock(FieldMap gCursor) {
    // Computes boxes for one table row from its STOCKUNI, A.UNICAJA and STOCKCAJ columns, so every
    // table that uses it must select all three.
    return StockLookup.boxCount(gCursor.getDecimal("STOCKUNI"), gCursor.getDecimal("A.UNICAJA"),
            gCursor.getInt("STOCKCAJ"));
  }
}
