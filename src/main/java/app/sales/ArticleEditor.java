package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ObjectEquality;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Añade/modifica datos del artículo.
 */
public class ArticleEditor extends BaseWindow {
  Session sessionInfo;
  protected ManagementParams article;
  protected ArticleEditor2 mainPage;
  protected WarehouseStockPage warehousePage;
  ArticleTypeForm costPage;
  ArticleSeriesForm commissionPage;
  StockSeriesForm tradePage;
  LanguagePage languagePage;
  CanonForm extraPage;
  BarcodePage barcodePage;
  ArticlePhotoPanel totals;
  ActionBar reportPanel;

  /**
   * Inicializa la clase con los parámetros de gestión.
   * @param info parámetros de gestión y sesión
   */
  public ArticleEditor(AppContext session, ManagementParams info) {
    // Loads the pages and data immediately; subclasses that need their own pages call the
    // three-argument form with false.
    this(session, info, true);
  }

  /**
   * Añade/modifica datos del artículo, con o sin carga de datos de formulario. 
   * @param loadData crear las hojas y cargar los datos inmediatamente o dejarlo a la clase derivada.
   */
  public ArticleEditor(AppContext session, ManagementParams info, boolean loadData) {
    super(session);
    setResizable(true);
    sessionInfo = info.getGeneralParams();
    this.article = info;
    // When false, the subclass must call initPages and loadData itself, otherwise every page field
    // stays null.
    if (loadData) {
      initPages();
      loadData();
    }
  }

  /**
   * Crea todas las hojas del formulario.
   */
  protected void initPages() {
    // The main page must be created first: the other pages bind to it and read its code and
    // unit-box fields.
    mainPage = createMainPage();
    warehousePage = new WarehouseStockPage(this);
    costPage = new ArticleTypeForm(this);
    commissionPage = createCommissionPage();
    tradePage = createTradePage();
    languagePage = new LanguagePage(this);
    this.extraPage = new CanonForm(this);
    this.barcodePage = new BarcodePage(this);
    // Needs mainPage already assigned, since it reads mainPage.code.
    this.totals = new ArticlePhotoPanel(mainPage, mainPage.code);
    reportPanel = new ActionBar(this, this.mainPage);
  }

  /**
   * Carga contenidos del formulario de artículos.
   */
  protected void loadData() {
    mainPage.buildMainTabs();
    // The main page is built before loading, so the tabs exist when the data arrives.
    mainPage.newRecord();
  }

  public static FormDescriptor createArticleSeriesTab(AppContext appContext, ManagementParams params) {
    return new ArticleList(appContext, params);
  }

  /**
   * Crea una búsqueda en las series de un artículo.
   */
  public static FormDescriptor createSeriesDialog(AppContext session, ManagementParams info) {
    FormDescriptor form = new FormDescriptor(session, "Series del artículo", "ARTSERIES", "ARTICULO,SERIE", 1, true);
    form.addTextColumn("SERIE", "Serie", 15, "ARTICULO,SERIE");
    form.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    form.addField("A.UNICAJA");
    form.addColumn("CADUCIDAD", "Caducidad", "ARTICULO,CADUCIDAD,SERIE");
    form.setSource("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
    // Marks rows whose unit stock is strictly positive; zero and negative stock give false.
    form.addColumn("D", (row) -> row.decimal("S.STOCKUNI").signum() > 0);
    form.addColumn("S.STOCKCAJ", "Cajas", 7);
    ScaledNumberField.addGridColumn(form, "S.STOCKUNI", " Unidades ", 7, info);
    return form;
  }

  /**
   * Crea una búsqueda en las series con stock de un artículo.
   */
  public static FormDescriptor createWarehouseSeriesDialog(AppContext appContext, ManagementParams info) {
    FormDescriptor form = new FormDescriptor(appContext, "Series del artículo con stock", "ARTSERALM", "SERIE", 2, true);
    form.addTextColumn("SERIE", "Serie", 15, "CEROUNI,ARTICULO,SERIE,ALMACEN");
    form.addColumn("ALMACEN", " Alm ", 3, "CEROUNI,ARTICULO,ALMACEN,SERIE");
    form.addColumn("FECHAENT", "F. entrada", "CEROUNI,ARTICULO,ALMACEN,FECHAENT,SERIE");
    form.addJoin("ARTICULO,ALMACEN", "ARTICULO,ALMACEN", "ARTICALM");
    form.addField("ARTICALM.UBICACION");
    form.addJoin("ARTICULO,SERIE", "ARTICULO,SERIE", "ARTSERIES S");
    form.addColumn("S.CADUCIDAD", "Caducidad");
    form.addField("S.UBICACION");
    // The series location wins; the warehouse location is shown only when the series has none.
    form.addTextColumn("Ubicación", 10, (row) -> {
      String location = row.text("S.UBICACION");
      return location != null ? location : row.text("ARTICALM.UBICACION");
    });
    form.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    form.addField("A.UNICAJA");
    form.addField("STOCKCAJ");
    form.addColumn("Cajas", 7, (row) -> {
      return StockLookup.boxCount(row.decimal("STOCKUNI"), row.decimal("A.UNICAJA"), row.integer("STOCKCAJ"));
    });
    ScaledNumberField.addGridColumn(form, "STOCKUNI", " Unidades ", 7, info);
    return form;
  }

  /**
   * Crea una búsqueda en las series de un artículo en el almacén.
   */
  public static FormDescriptor createWarehouseSeriesTab(AppContext appContext, ManagementParams info, boolean withStock) {
    // Same columns as the dialog with stock, but ALMACEN is in the key order and the withStock
    // flag is passed on to the descriptor.
    FormDescriptor form = new FormDescriptor(appContext, "Series del artículo en el almacén", "ARTSERALM", "SERIE", 3, true, withStock);
    form.addTextColumn("SERIE", "Serie", 15, "CEROUNI,ARTICULO,ALMACEN,SERIE");
    form.addColumn("FECHAENT", "F. entrada", "CEROUNI,ARTICULO,ALMACEN,FECHAENT,SERIE");
    form.addJoin("ARTICULO,ALMACEN", "ARTICULO,ALMACEN", "ARTICALM");
    form.addField("ARTICALM.UBICACION");
    form.addJoin("ARTICULO,SERIE", "ARTICULO,SERIE", "ARTSERIES S");
    form.addColumn("S.CADUCIDAD", "Caducidad");
    form.addField("S.UBICACION");
    form.addTextColumn("Ubicación", 10, (row) -> {
      String location = row.text("S.UBICACION");
      return location != null ? location : row.text("ARTICALM.UBICACION");
    });
    form.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    form.addField("A.UNICAJA");
    form.addField("STOCKCAJ");
    form.addColumn("Cajas", 7, (row) -> {
      return StockLookup.boxCount(row.decimal("STOCKUNI"), row.decimal("A.UNICAJA"), row.integer("STOCKCAJ"));
    });
    ScaledNumberField.addGridColumn(form, "STOCKUNI", " Unidades ", 7, info);
    return form;
  }

  /**
   * Factory methods let subclasses replace the main, commission and trade pages before the other
   * pages are built.
   */
  protected ArticleEditor2 createMainPage() {
    return new ArticleEditor2(this, true);
  }

  protected ArticleSeriesForm createCommissionPage() {
    return new ArticleSeriesForm(this, true);
  }

  protected StockSeriesForm createTradePage() {
    return new StockSeriesForm(this, true);
  }

  final boolean canViewPrices() {
    return getSession().permissions().hasPermission("FRM_ARTICULOS_VER_PRECIOS");
  }

  protected boolean canViewCosts() {
    return getSession().permissions().hasPermission("FRM_ARTICULOS_VER_COSTES");
  }

  final boolean canViewCommissions() {
    return getSession().permissions().hasPermission("VER_COMISIONES_REPRESENTANTES");
  }

  /**
   * Habilita el campo de fecha de ajuste de stock cuando cambian las cantidades.
   * @param page página de formulario.
   * @param units campo de entrada de unidades.
   * @param boxes campo de entrada de cajas.
   * @param date fecha del ajuste.
   */
  void bindAdjustmentDate(AppSession page, DecimalField units, NumberField boxes, DateField date) {
    // Stays disabled until units or boxes differ from the saved values.
    date.setEnabled(false);
    page.addValidator(date, () -> {
      XDate stockDate = date.getDate();
      // The date is required only when the stock really changed, and it may not fall before the
      // start of the current year.
      if (hasStockChanged(page)) {
        if (stockDate == null) {
          throw new SQLException("Es necesario introducir la fecha del ajuste de almacén.");
        }
        if (stockDate.compareTo(sessionInfo.getYearStart(0)) < 0) {
          throw new SQLException("La fecha de ajuste de almacén no debe ser de un ejercicio anterior.");
        }
      }
    });
    Function<Boolean, Boolean> onStockChange = (v) -> {
      // Only a change that reports true re-evaluates; the date is filled with today when the stock
      // changed and cleared when it was set back to the saved values.
      if (v) {
        boolean stockChanged = hasStockChanged(page);
        date.setEnabled(stockChanged);
        date.setObject(stockChanged ? new XDate() : null);
      }
      return true;
    };
    units.onChange(onStockChange);
    boxes.onChange(onStockChange);
  }

  /**
   * Indica si el valor del stock ha cambiado en el form.
   */
  boolean hasStockChanged(AppSession page) {
    FieldMap fields = page.fields();
    FieldMap savedFields = page.savedFields();
    // Units and boxes are compared separately, so a change in either one counts as a stock change.
    return !ObjectEquality.isEqual(fields.get("STOCKUNI"), savedFields.get("STOCKUNI"))
        || !ObjectEquality.isEqual(fields.get("STOCKCAJ"), savedFields.get("STOCKCAJ"));
  }

  /**
   * Ajusta el stock del artículo en el almacén de la página y actualiza los totales
   * de la hoja principal.
   * @param page página de formulario.
   * @param units nuevo stock en unidades.
   * @param boxes nuevo stock en cajas.
   * @param date fecha del ajuste de stock.
   */
  @SneakyThrows
  void updateStock(AppSession page, BigDecimal units, int boxes, DateField date) {
    FieldMap fields = page.fields();
    FieldMap savedFields = page.savedFields();
    BigDecimal prevStockUnits = savedFields.decimal("STOCKUNI");
    int prevStockBoxes = savedFields.integer("STOCKCAJ");
    Connection c = connection();
    // A page without SERIE means no series; the procedure call then has one fewer parameter.
    boolean hasSeries = !fields.isNull("SERIE");
    StringBuilder b = new StringBuilder();
    b.append("CALL STOCK_ACTUALIZAR (?,?,?,?,?");
    // The placeholder count must match the arguments bound below: five, or six when a series is
    // given.
    b.append(hasSeries ? ",?)" : ")");
    try (PreparedStatement pst = c.prepareStatement(b.toString())) {
      int arg = 1;
      pst.setObject(arg++, fields.get("ARTICULO"));
      if (hasSeries) {
        pst.setObject(arg++, fields.get("SERIE"));
      }
      pst.setObject(arg++, fields.get("ALMACEN"));
      pst.setObject(arg++, date.getObject());
      pst.setObject(arg++, units);
      pst.setObject(arg++, boxes);
      pst.executeUpdate();
    }
    // The main page total moves by the difference from the saved stock. For example, total 100,
    // saved 30, new 45 gives 115.
    mainPage.stockUnits.setValue(mainPage.stockUnits.getValue().add(units).subtract(prevStockUnits));
    // Boxes are recomputed from the new unit total, with the box difference added in the same way
    // as for units.
    mainPage.stockBoxes.setValue((Object) StockLookup.boxCountOrZero(
        mainPage.stockUnits.getValue(), (BigDecimal) mainPage.unitBox.getObject(), mainPage.stockBoxes.getValue() + boxes - prevStockBoxes));
  }
}
