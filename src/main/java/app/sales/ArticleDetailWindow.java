/*
 * Builds a resizable, read-only article query dialog. The top shows the code and name, with panels
 * for stock and pending units; tabs below show stock per warehouse, per series and per series and
 * warehouse, plus the photo, description and remarks. The constructor creates the fields,
 * registers the lookups and the three tables in bindParams, then lays them out in buildLayout.
 * Every lookup and table is keyed by the code field, and each table loads only when its tab is
 * first shown. The owning list calls reloadArticle to set a new code, empty the tables and show
 * the dialog.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.function.Function;

import javax.swing.JPanel;

/**
 * Consulta de artículos: stock, series, foto y textos.
 */
class ArticleDetailWindow extends BaseDialog {

  private TextField codeField = new TextField(15);

  private TextField nameField = new TextField(45);

  private DecimalField unitsField;

  private NumberField boxesField;

  private DecimalField receiveField;

  private DecimalField serveField;

  private TextAreaPanel descriptionArea;

  private TextAreaPanel observationsArea;

  private ColumnSet warehouseTable;

  private ColumnSet seriesTable;

  private ColumnSet seriesWarehouseTable;

  private PhotoField photoField;

  /**
   * Parameters passed to each table when it loads; they map the ARTICULO key to the code field, so
   * every table filters by the article currently shown.
   */
  private FieldMap formParams;

  /**
   * Owning list, which supplies the application context, the unit-scale settings for the decimal
   * fields and computeStock for the box columns.
   */
  final ArticleList parent;

  ArticleDetailWindow(ArticleList owner) {
    // The list holds its context behind a weak reference, so get() is cast back to AppContext here
    // while the list is still alive.
    super((AppContext) owner.owner.get(), "Consulta de artículos");
    this.parent = owner;
    // The unit fields use ScaledNumberField so their decimal places follow the configured unit
    // scale.
    this.unitsField = new ScaledNumberField( 8, parent.settings );
    this.boxesField = new NumberField( 9 );
    this.receiveField = new ScaledNumberField( 6, parent.settings );
    this.serveField = new ScaledNumberField( 6, parent.settings );
    this.descriptionArea = new TextAreaPanel();
    this.observationsArea = new TextAreaPanel();
    this.photoField = new PhotoField();
    this.formParams = new FieldMap();

    this.setResizable( true );
    // The code, units and boxes are display-only: reloadArticle sets the code and the stock lookup
    // fills the others.
    this.codeField.setEnabled( false );
    this.unitsField.setEnabled( false );
    this.boxesField.setEnabled( false );

    // bindParams must run before buildLayout because it creates the three ColumnSet tables that
    // buildLayout adds as tabs; in the other order those tabs would receive null.
    bindParams();
    buildLayout();
  }

  private void bindParams() {
    // Only the code goes into formParams, under the ARTICULO name that the stock tables use as
    // their key column.
    this.formParams.put("ARTICULO", this.codeField);

    // Datos básicos y textos largos del artículo.
    FieldMap params = new FieldMap();
    params.put("CODIGO", this.codeField);

    params.put("NOMBRE", this.nameField);
    params.put("PDTRECUNI", this.receiveField);

    params.put("PDTSERUNI", this.serveField);
    params.put("DESCRIP", this.descriptionArea);

    params.put("OBSERV", this.observationsArea);
    // Lookup keyed by CODIGO against ARTICULOS that fills the name, the pending units to receive
    // and to serve, and both text areas.
    addLookup("CODIGO", params, "ARTICULOS");

    // Stock del artículo.
    params = new FieldMap();
    params.put("ARTICULO", this.codeField);

    params.put("STOCKUNI", this.unitsField);
    params.put("STOCKCAJ", this.boxesField);

    // List lookup keyed by ARTICULO that fills the total stock in units and in boxes.
    addListLookup("ARTICULO", params, "ALMACEN_SELECT");

    // Foto.
    params = new FieldMap();
    params.put("ARTICULO", this.codeField);

    params.put("FOTO", this.photoField);
    // The photo comes from its own lookup, so it is filled separately from the basic article data.
    addLookup("ARTICULO", params, "ARTFOTOS");

    // Stock por almacén.
    buildWarehouseTab();
    // Stock por serie.
    buildSeriesTab();
    // Series por almacén.
    buildSeriesWarehouseTab();
  }

  private void buildLayout() {
    // Código y nombre.
    FormPanel panel = new FormPanel();
    panel.addRow("Código:", this.codeField);
    panel.addRow("Nombre:", this.nameField);
    // Botón para salir.
    final ActionButton btnexit = new ActionButton(AppIcons.EXIT);
    btnexit.setToolTipText("Salir    esc");
    btnexit.onAction (
        (z) -> {
          // Closes the dialog only; the list keeps this window and reloads it on the next query.
          closeDialog();
        });
    JPanel p2 = new JPanel(new BorderLayout());
    p2.add(btnexit, BorderLayout.NORTH);

    JPanel p3 = new JPanel(new BorderLayout());
    p3.setBorder(new FormBorder());
    p3.add(panel, BorderLayout.CENTER);
    p3.add(p2, BorderLayout.EAST);

    FormPanel2 p1 = new FormPanel2();
    p1.setBorder(new FormBorder("Stock"));
    p1.addField("Cajas:", this.boxesField);
    p1.addField(" Unidades:", this.unitsField);

    FormPanel2 p2b = new FormPanel2();
    p2b.setBorder(new FormBorder("Unidades pendientes"));
    p2b.addField("Recibir:", this.receiveField);
    p2b.addField(" Servir:", this.serveField);

    JPanel p = new JPanel(new BorderLayout());
    p.add(p3, BorderLayout.NORTH);
    p.add(p1, BorderLayout.WEST);
    p.add(p2b, BorderLayout.CENTER);

    JPanel p2c = new JPanel(new BorderLayout());
    p2c.setBorder(new FormBorder());
    p2c.add(this.photoField, BorderLayout.CENTER);

    // Pestañas.
    final TabbedPane tabPanel = new TabbedPane();
    tabPanel.addTab("Almacenes", this.warehouseTable);
    tabPanel.addTab(" Series ", this.seriesTable);
    tabPanel.addTab("Series / almacén", this.seriesWarehouseTable);
    tabPanel.addTab(" Foto ", p2c);
    tabPanel.addTab("Descripción", this.descriptionArea);
    tabPanel.addTab("Observaciones", this.observationsArea);
    getContentPane().add(p, BorderLayout.NORTH);
    getContentPane().add(tabPanel, BorderLayout.CENTER);
  }

  /**
   * Tabla de stock por almacén.
   */
  private void buildWarehouseTab() {
    // Stock per warehouse: one row for each ARTICULO,ALMACEN pair, with the warehouse name joined
    // from ALMACENES.
    final ColumnSet panTable =
        this.warehouseTable  =
            new ColumnSet(9,
                    getConnection(),
                    "ARTICALM",
                    "ARTICULO,ALMACEN",
                    1,
                    false);
    panTable.setVisibleRows(9);
    panTable.addCodeColumn("ALMACEN", "", 3,
        "ARTICULO,ALMACEN");

    panTable.addJoin("ALMACEN", "CODIGO", "ALMACENES L");
    panTable.addColumn("L.NOMBRE", "Almacén", 30);
    panTable.addColumn("UBICACION", "Ubicación", 10);

    panTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    // UNICAJA and STOCKCAJ are selected only so the computed Cajas column can read them from each
    // row, together with STOCKUNI.
    panTable.addSelect("A.UNICAJA");
    panTable.addSelect("STOCKCAJ");

    // Boxes are derived for each row by the list's computeStock instead of being shown as stored.
    panTable.addComputedColumn(
        "Cajas", 7,
        (Function<FieldMap, Object>) (gCursor) -> parent.computeStock(gCursor));
    // The units column is widened by the configured scale and shows that many decimals.
    ScaledNumberField.addTableColumn(panTable,
        "STOCKUNI", " Unidades ", 7, this.parent.settings);

    setupTable(panTable);
  }

  /**
   * Tabla de stock por serie.
   */
  private void buildSeriesTab() {
    // Stock per series: the boxes and units come from the STOCK_ARTSERIE source added below, which
    // takes each row's article, series and units per box.
    final ColumnSet panTable =
        this.seriesTable =
            new ColumnSet(9,
                getConnection(),
                "ARTSERIES",
                "ARTICULO,SERIE",
                1,
                false);
    panTable.setVisibleRows(9);
    panTable.addTextColumn("SERIE", "Serie", 15,
        "ARTICULO,SERIE");

    panTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    panTable.addSelect("A.UNICAJA");
    // The expiry column sorts by ARTICULO,CADUCIDAD,SERIE.
    panTable.addSortedDateColumn("CADUCIDAD", "Caducidad",
        "ARTICULO,CADUCIDAD,SERIE");
    panTable.addColumn("UBICACION", "Ubicación",
        10);

    panTable.addFrom("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
    // Unlike the other two stock tabs, boxes here are read directly from S.STOCKCAJ rather than
    // computed.
    panTable.addIntegerColumn( "S.STOCKCAJ", "Cajas", 7 );
    ScaledNumberField.addTableColumn(panTable,
        "S.STOCKUNI", " Unidades ", 7, this.parent.settings);

    setupTable(panTable);
  }

  /**
   * Tabla de series por almacén.
   */
  private void buildSeriesWarehouseTab() {
    // Stock per series and warehouse, keyed by ARTICULO,SERIE,ALMACEN; its Cajas column is
    // computed as in the warehouse tab, from the UNICAJA and STOCKCAJ selected here.
    final ColumnSet panTable =
        this.seriesWarehouseTable  =
            new ColumnSet(9,
                    getConnection(),
                    "ARTSERALM",
                    "ARTICULO,SERIE,ALMACEN",
                    1,
                    false);
    panTable.setVisibleRows(9);
    panTable.addTextColumn("SERIE", "Serie", 15,
        "ARTICULO,SERIE,ALMACEN");
    panTable.addCodeColumn("ALMACEN", " Alm. ", 3,
        "ARTICULO,ALMACEN,SERIE");
    panTable.addDateColumn("FECHAENT", "F. entrada");

    panTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    panTable.addSelect("A.UNICAJA");
    panTable.addComputedColumn(
            "Cajas",
            9,
            (Function<FieldMap, Object>) (gCursor) ->
                    parent.computeStock(gCursor));
    panTable.addSelect("STOCKCAJ");
    ScaledNumberField.addTableColumn(panTable,
            "STOCKUNI", " Unidades ", 9, this.parent.settings);
    setupTable(panTable);
  }

  /* Carga la tabla cuando se muestra y aún no está cargada. */
  private void setupTable(final ColumnSet tbl) {
    // Initializes the table at once but defers loading until the table is actually displayed.
    tbl.initialize();
    tbl.addHierarchyListener(

            (event) -> {
              // Loads only when the showing state changed, the table is now visible and it is not
              // yet loaded, so switching back to a loaded tab runs no new query.
              if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                      && (tbl.isShowing()) && !(tbl.isLoaded())) {
                tbl.load(formParams);
              }
            });
  }

  /* Muestra el artículo con el código indicado. */
  void reloadArticle(String code) throws ValidationException,
      EOFException,
      FileNotFoundException,
      InterruptedIOException,
      UnsupportedEncodingException,
      SocketException {
    // The code is set before the tables are cleared and the dialog is shown, so the lookups and
    // table loads keyed by it use the new article.
    this.codeField.setValue(code);
    // The list's stored detail window is this same dialog, so this calls reset on its own form.
    parent.detail.reset();
    // Empties the rows of the previous article before the dialog is shown again.
    this.warehouseTable.clear();
    this.seriesTable.clear();
    this.seriesWarehouseTable.clear();

    super.showDialog();
  }
}
