/*
 * Builds the main window of a sales and stock program. It opens the data module over the login
 * connection and starts the SII submitter. It then fills the menu bar with module, report and
 * process entries, each keyed by a command string. The same strings reappear as case labels in
 * createModule, createReport, createProcess and createListing, which build a fresh window, report,
 * process dialog or listing descriptor for the key. Keys with no case here fall through to the
 * superclass. buildMenus reads dataModule, so initDataModule must run before the menus are built.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.JMenu;

/**
 * Adds the concrete menu layout and command dispatch to BaseFrame2. The base class owns the
 * connection, settings, environment and the addTopMenu/addSubmenu/add*Item helpers, and calls the
 * overrides below.
 */
public class MainFrame2 extends BaseFrame2 {

  /** Módulo de datos. */
  protected ManagementParams dataModule;

  /** Método de inicio. */
  public static void launch (String[] args,
    String appTitle,
    String appInfo) {
      
    // The index moves forward only when an argument is present. With args {"srv", "ana"} the
    // result is host "srv", user "ana" and password null. With an empty array, all three are null.
    int i = 0;
    String host = args.length > i ? args[i++] : null;
    String user = args.length > i ? args[i++] : null;
    String password = args.length > i ? args[i++] : null;    
    // The new frame is not kept in a variable here, so anything that must survive after launch
    // returns depends on what the constructor and base class do with it.
    new MainFrame2 (host, user, password, appTitle, appInfo);
  }

  /** Constructor.
    * @param host Máquina.
    * @param user Usuario.
    * @param password Contraseña. */
  public MainFrame2 (String host,
    String user,
    String password,
    String appTitle,
    String appInfo) {
    // Sets up nothing of its own: connection, window building and the calls into the overrides
    // below all come from the base constructor.
    super (host, user, password, appTitle, appInfo);
  }
  
  /**
   * Opens a second main frame on the same host. It reuses the user and password held by the
   * current session and this frame's title and info, so the new window skips asking for
   * credentials again.
   */
  @Override
  protected void openNewWindow () {
    // Credentials are taken from the live session rather than the constructor arguments, so a user
    // who logged in after launch (with null arguments) is still carried over.
    SessionInfo info = getSessionInfo();
    new MainFrame2 (getHost(), info.getUser(), info.getPassword(), getAppTitle(), getAppInfo());
  }
  
  /**
   * Creates a fresh MenuTree every time the base class asks; nothing here caches it.
   */
  @Override
  protected PanelBase createPanel () {
    return new MenuTree ();
  }
  
  /**
   * The toolbar and status bar factories both receive this frame, so they can reach its menus and
   * session.
   */
  @Override
  protected ToolbarBase createToolbar () {
    return new LeftPanelFactory (this);
  }
  
  @Override
  protected ToolbarBase createStatusBar () {
    return new StatusBarFactory (this);
  }

  /**
   * Session.useNavigationMenu() is read each time the factory is requested, choosing
   * NavigationMenu when it is true and IndexFrame otherwise. A change to that flag affects only
   * later calls.
   */
  @Override
  protected LayoutFactoryBase createLayoutFactory () {
    return Session.useNavigationMenu() ?
      new NavigationMenu () :
      new IndexFrame ();
  }

  /**
   * Any SQLException from building the data module, reading the environment or connecting the
   * submitter leaves this method without finishing. In that case dataModule or environment may
   * still be null.
   */
  @Override
  protected void initDataModule () throws SQLException {
    // The data module is built first because the environment is read from it on the next line. The
    // submitter below then needs that environment for the company name and CIF.
    this.dataModule = new ManagementParams (getConnection(), this.settings);
    this.environment = this.dataModule.getEnvironment ();
    // The SII VAT books go out unattended at the start when PARIVA says so (SIIAUTO, in
    // production); with it off, connect sends nothing.
    SiiSubmitter sii = new SiiSubmitter ();
    // The connection is handed to the submitter before connect is called, so connect runs against
    // the same database session as the rest of the frame.
    sii.setConnection (getConnection ());
    sii.connect (this.environment.getCompanyName (), this.environment.getCif ());
  }

  // Crea los menús generales de la aplicación.
  @Override
  protected void buildMenus () {
    // The base menus are created before the ones added here. Each build method below then creates
    // its own top menu through addTopMenu.
    super.buildMenus ();
    this.buildWarehouseMenu ();
    this.buildPurchasesMenu ();
    this.buildSalesMenu ();
    this.buildPosMenu ();
    this.buildJobsMenu ();
    // The Web menu is created only when the options report a web module. With it off, the
    // WCATEGORIAS, ArticulosWeb, TiposCliWeb and PARWEB entries never reach the menu, although
    // createModule still maps them.
    if (this.dataModule.getOptions().hasWebModule())
      this.buildWebMenu ();
  }

  /**
   * Extends the base area menu instead of replacing it: the base entries come first, then a
   * separator, three submenus and the ENVIOMAIL entry.
   */
  @Override
  protected void addExtraMenus (JMenu menuArea) {
    super.addExtraMenus (menuArea);
    menuArea.addSeparator ();
    // addSubmenu returns the new submenu, which is filled immediately by the matching private
    // builder. Creation and filling always happen together.
    this.buildWorkersMenu (
      this.addSubmenu (menuArea, "Operarios"));
    this.buildProspectsMenu (
      this.addSubmenu (menuArea, "Posibles clientes"));
    this.buildFollowUpMenu (
      this.addSubmenu (menuArea, "Seguimiento"));
    // ENVIOMAIL is a case in both createModule (MailModule) and createProcess (MailResendDialog).
    // Added as a module item, it opens MailModule.
    this.addModuleItem (menuArea, "ENVIOMAIL");
  }

  /**
   * Does not call super, so this list fully replaces the base clients menu. Compare
   * buildSalesRepsMenu, which keeps the base entries.
   */
  @Override
  protected void buildClientsMenu (JMenu menuArea) {
    this.addModuleItem (menuArea, "CLIENTES");
    this.addModuleItem (menuArea, "ClientesConsulta");
    this.addModuleItem (menuArea, "TIPOSCLI");
    this.addReportItem (menuArea, "FichasClientes");
    this.addModuleItem (menuArea, "CLIENTEST");
    menuArea.addSeparator ();
    // The client reports sit between two separators and come from an overridable hook, so a
    // subclass can change that block without touching the rest of the menu.
    this.addClientsReports (menuArea);
    menuArea.addSeparator ();
    // TARIFAS opens TarifaEspecialDialog as a module, while the report next to it uses a different
    // key, CliTarifas.
    this.addModuleItem (menuArea, "TARIFAS");
    this.addReportItem (menuArea, "CliTarifas");
    menuArea.addSeparator ();
    // CLIREFART is used twice: as a module it opens ClientWindow, and as a report it opens
    // CustomerArticleReport. The kind of item picks the factory, not the key alone.
    this.addModuleItem (menuArea, "CLIREFART");
    this.addReportItem (menuArea, "CLIREFART");
  }

  /** Añade entradas de informes de clientes al menú "Clientes".
    * @param menuArea Menú de clientes. */
  protected void addClientsReports (JMenu menuArea) {
    // Each key here has a case in createReport. ClientesConsumo, for example, builds a
    // ConsumptionReport with "CLIENTE" before "ARTICULO", the reverse of ArticConsumoCli.
    this.addReportItem (menuArea, "VentasClientes");
    this.addReportItem (menuArea, "VentasMensualesCliente");
    this.addReportItem (menuArea, "BeneficiosClientes");
    this.addReportItem (menuArea, "ClientesConsumo");
    this.addReportItem (menuArea, "ArticulosPdtesCliente");
  }

  /**
   * Like buildClientsMenu, this does not call super, so the base suppliers menu is fully replaced
   * by these entries.
   */
  @Override
  protected void buildSuppliersMenu (JMenu menuArea) {
    this.addModuleItem (menuArea, "PROVEEDORES");
    this.addModuleItem (menuArea, "ProveedoresConsulta");
    this.addModuleItem (menuArea, "TIPOSPRO");
    this.addReportItem (menuArea, "FichasProveedores");
    this.addModuleItem (menuArea, "PROVEEDOREST");
    menuArea.addSeparator ();
    this.addSuppliersReports (menuArea);
    menuArea.addSeparator ();
    // ProTarifas maps to SupplierRefForm as a module and to SupplierPriceReport as a report.
    // TARIFASPRO in the warehouse menu reaches the same SupplierRefForm module.
    this.addModuleItem (menuArea, "ProTarifas");
    this.addReportItem (menuArea, "ProTarifas");
  }

  /** Añade entradas de informes de proveedores al menú "Proveedores".
    * @param menuArea Menú de proveedores. */
  protected void addSuppliersReports (JMenu menuArea) {
    // ProveedoresConsumo builds the same ConsumptionReport as ClientesConsumo but with "PROVEEDOR"
    // first.
    this.addReportItem (menuArea, "ComprasProveedores");
    this.addReportItem (menuArea, "ProveedoresConsumo");
    this.addReportItem (menuArea, "ArticulosPdtesProveedor");
    this.addReportItem (menuArea, "ProInventario");
  }

  /**
   * Overrides the base creditors menu without calling super. ACREEDORES opens a RecordEditor over
   * the environment, while AcreedoresConsulta opens CreditorsWindow over the data module.
   */
  @Override
  protected void buildCreditorsMenu (JMenu menuArea) {
    this.addModuleItem (menuArea, "ACREEDORES");
    this.addModuleItem (menuArea, "AcreedoresConsulta");
    this.addModuleItem (menuArea, "TIPOSACR");
    // FichasAcreedores is the one report key that createReport builds in a block of its own
    // instead of a single constructor call.
    this.addReportItem (menuArea, "FichasAcreedores");
    this.addModuleItem (menuArea, "ACREEDOREST");
  }

  @Override
  protected void buildSalesRepsMenu (JMenu menuArea) {
    // Keeps the base sales reps entries and appends the reports after them, so removing this call
    // would drop the base items from the menu.
    super.buildSalesRepsMenu (menuArea);
    this.addReportItem (menuArea, "FichasRepresentantes");
    this.addReportItem (menuArea, "ComisionesVentas");
    this.addReportItem (menuArea, "ComisionesCobros");
    menuArea.addSeparator ();
    this.addReportItem (menuArea, "RepVenCli");
    this.addReportItem (menuArea, "RepVenArt");
    this.addReportItem (menuArea, "RepVenSemanas");
    this.addReportItem (menuArea, "ArticulosPdtesRepresentante");
  }

  /** Crea el menú de "Operarios".
    * @param menuArea Menú principal. */
  private void buildWorkersMenu (JMenu menuArea) {
    // OPERARIOS opens OperatorEditor, and its matching listing comes from OperatorEditor.listing
    // in createListing.
    this.addModuleItem (menuArea, "OPERARIOS");
    this.addReportItem (menuArea, "OPERHORAS");
    this.addModuleItem (menuArea, "CENTROSTRAB");
    // The purge process is offered only when canPurge() allows it. The separator after it is added
    // in both cases.
    if (this.canPurge())
      this.addProcessItem (menuArea, "DepurarOperHoras");
    menuArea.addSeparator ();
    // ClientesOper and OPERCLIENTES both open OperatorClientsWindow, and both use
    // OperatorClientsWindow.createList in createListing.
    this.addModuleItem (menuArea, "ClientesOper");
    this.addReportItem (menuArea, "OperariosTrabajos");
    this.addReportItem (menuArea, "OperariosHoras");
    this.addReportItem (menuArea, "BeneficiosOperarios");
  }

  /** Crea el menú "Posibles clientes".
    * @param menuArea Menú general. */
  private void buildProspectsMenu (JMenu menuArea) {
    // OPERCLIENTES is used as both a module and a report. The report case builds ClientListPrint,
    // a different class from the module window.
    this.addModuleItem (menuArea, "OPERCLIENTES");
    this.addReportItem (menuArea, "FichasOperClientes");
    this.addReportItem (menuArea, "OPERCLIENTES");
  }

  /** Crea el menú de seguimiento.
    * @param menuArea Menú general. */
  private void buildFollowUpMenu (JMenu menuArea) {
    // SegPersonal builds ContactTrackingReport, and SEGTIPOS opens a SimpleListing whose title and
    // numbers match its FormDescriptor in createListing.
    this.addReportItem (menuArea, "SegPersonal");
    this.addModuleItem (menuArea, "SEGTIPOS");
  }

  /** Crea los menús relacionados con el almacén y artículos. */
  protected void buildWarehouseMenu () {
    // The Almacén menu is built top to bottom in this order. The submenus whose contents come from
    // hooks keep their position even when a subclass overrides the hook.
    JMenu warehouseMenu = this.addTopMenu ("Almacén");

    JMenu articlesMenu = this.addSubmenu (warehouseMenu, "Artículos");
    this.addModuleItem (articlesMenu, "ARTICULOS");
    this.addModuleItem (articlesMenu, "TIPOSART");
    this.addModuleItem (articlesMenu, "ARTSERTIP");
    // This hook and addExpiryEntries are protected single-report methods, so a subclass can add or
    // drop entries at these exact points in the articles list.
    this.addArticleEntries           (articlesMenu);
    this.addReportItem (articlesMenu, "ArticTarifas");
    this.addReportItem (articlesMenu, "NcsArticulos");
    this.addExpiryEntries            (articlesMenu);
    this.addReportItem (articlesMenu, "CANONES");
    articlesMenu.addSeparator ();
    // TarifasArt opens PriceUpdateDialog, while TARIFASPRO opens SupplierRefForm as a module and
    // SupplierPriceReport2 as a report.
    this.addModuleItem (articlesMenu, "TarifasArt");
    this.addModuleItem (articlesMenu, "TARIFASPRO");
    this.addReportItem (articlesMenu, "TARIFASPRO");
    articlesMenu.addSeparator ();
    this.addModuleItem (articlesMenu, "ARTICETIQ");
    this.addReportItem (articlesMenu, "ARTICETIQ");
    this.addModuleItem (articlesMenu, "FORARTICETIQ");
    articlesMenu.addSeparator ();
    // These three keys are process items. PreciosActualizar builds PriceUpdateWindow, and the two
    // imports build PhotoImportForm and ArticleImportForm.
    this.addProcessItem (articlesMenu, "PreciosActualizar");
    this.addProcessItem (articlesMenu, "ImportarArticulos");
    this.addProcessItem (articlesMenu, "ImportarArtFotos");
    // ARTICDESGL appears three times in this submenu and resolves to three classes:
    // ArticleCostList (module), BreakdownReportWindow (report) and PriceBreakdownReport (process).
    JMenu menuDesgloses = this.addSubmenu (warehouseMenu, "Desgloses");
    this.addModuleItem (menuDesgloses, "ARTICDESGL");
    this.addReportItem (menuDesgloses, "ARTICDESGL");
    this.addReportItem (menuDesgloses, "ArticDesglComprobar");
    menuDesgloses.addSeparator ();
    this.addProcessItem (menuDesgloses, "ARTICDESGL");
    // Here the submenu is created inline and handed to the hook. addFamiliesEntries and
    // addWarehouseEntries, called next, instead create their own submenus from the parent menu.
    this.addManufacturingEntries (
      this.addSubmenu (warehouseMenu,
      "Fabricación"));
    this.addFamiliesEntries (warehouseMenu);
    this.addWarehouseEntries (warehouseMenu);
    // The transfers hook fills the submenu first, and FORTRASPASOS is appended after whatever the
    // hook added.
    JMenu menuTransfer = this.addSubmenu (warehouseMenu, "Traspasos");
    this.addTransfersEntries (menuTransfer);
    this.addModuleItem (menuTransfer, "FORTRASPASOS");
    JMenu menuAdjustments = this.addSubmenu (warehouseMenu, "Ajustes");
    this.addModuleItem (menuAdjustments, "AJUSTES");
    this.addModuleItem (menuAdjustments, "AJUSTIPOS");
    this.addReportItem (menuAdjustments, "AJUSTES");
    menuAdjustments.addSeparator ();
    // StockActualizar builds StockUpdateWindow with the data module, and StockImportar builds
    // StockImportWindow with only the frame.
    this.addProcessItem (menuAdjustments, "StockActualizar");
    this.addProcessItem (menuAdjustments, "StockImportar");
    warehouseMenu.addSeparator ();
    // Each report submenu gets its overridable hook entries first, then the fixed entries. A
    // subclass overriding addPurchaseReports or addSalesReports changes only the top part.
    JMenu purchasesReport = this.addSubmenu (warehouseMenu, "Inf. compras");
    this.addPurchaseReports (purchasesReport);
    // ArticConsumoPro and ArticConsumoCli build ConsumptionReport with "ARTICULO" first and
    // "PROVEEDOR" or "CLIENTE" second.
    this.addReportItem (purchasesReport, "ArticConsumoPro");
    this.addReportItem (purchasesReport, "ArticulosPdtesRecibir");
    JMenu menuSales = this.addSubmenu (warehouseMenu, "Inf. ventas");
    this.addSalesReports (menuSales);
    this.addReportItem (menuSales, "ArticConsumoCli");
    this.addReportItem (menuSales, "ArticulosPdtesServir");
    this.addReportItem (menuSales, "VentasMensuales");
    warehouseMenu.addSeparator ();
    // The warehouse purge is gated by canPurge() like the other Depurar entries, while PARGEST is
    // always added.
    if (this.canPurge ())
      this.addProcessItem (warehouseMenu, "DepurarAlmacen");
    this.addModuleItem (warehouseMenu, "PARGEST");
  }

  /** Añade el informe de artículos.
    * @param menuArea Menú de artículos. */
  protected void addArticleEntries (JMenu menuArea) {
    // Adds the report variant of ARTICULOS; the module variant is added directly in
    // buildWarehouseMenu.
    this.addReportItem (menuArea, "ARTICULOS");
  }

  /** Añade entradas relacionadas con caducidades.
    * @param menuArea Menú de artículos. */
  protected void addExpiryEntries (JMenu menuArea) {
    // Caducidades builds ExpiryReport over the data module.
    this.addReportItem (menuArea, "Caducidades");
  }

  /** Añade nuevas entradas a los informes de ventas.
    * @param menuArea Menú de informes de ventas. */
  protected void addSalesReports (JMenu menuArea) {
    // Sales reports placed at the top of the "Inf. ventas" submenu, ahead of the fixed entries.
    this.addReportItem (menuArea, "VentasArticulos");
    this.addReportItem (menuArea, "BeneficiosArticulos");
  }

  /** Añade nuevas entradas a los informes de compras.
    * @param menuArea Menú de informes de compras. */
  protected void addPurchaseReports (JMenu menuArea) {
    // The single purchases report at the top of "Inf. compras", ahead of ArticConsumoPro and
    // ArticulosPdtesRecibir.
    this.addReportItem (menuArea, "ComprasArticulos");
  }

  /** Crea entradas de menú para la fabricación.
    * @param menuArea Menú general. */
  protected void addManufacturingEntries (JMenu menuArea) {
    // FABRICACION maps to ManufacturingWindow as a module and ManufacturingListReport as a report.
    // FabricacionFinalizar is a process that builds ManufacturingFinishWindow.
    this.addModuleItem (menuArea, "FABRICACION");
    this.addReportItem (menuArea, "FABRICACION");
    this.addProcessItem (menuArea, "FabricacionFinalizar");
    this.addModuleItem (menuArea, "FABSERIES");
  }

  /** Crea entradas de menú para las familias.
    * @param menuArea Menú general. */
  protected void addFamiliesEntries (JMenu menuArea) {
    // Creates its own "Familias" submenu under the given menu, so the caller passes the parent
    // menu, not a prepared submenu.
    JMenu menuFamily = this.addSubmenu (menuArea, "Familias");
    this.addModuleItem (menuFamily, "FAMILIAS");
    this.addReportItem (menuFamily, "FAMILIAS");
  }

  /** Crea entradas de menú para los almacenes.
    * @param menuArea Menú principal de almacén. */
  protected void addWarehouseEntries (JMenu menuArea) {
    // Also creates its own submenu. Inventory, movement and count reports come first, the
    // ALMACENES module and listing report in the middle, and the check report last.
    JMenu almacenesMenu = this.addSubmenu (menuArea, "Almacenes");
    this.addReportItem (almacenesMenu, "AlmInventario");
    this.addReportItem (almacenesMenu, "AlmMovimientos");
    this.addReportItem (almacenesMenu, "AlmRecuento");
    this.addReportItem (almacenesMenu, "StockMaxMin");
    this.addReportItem (almacenesMenu, "ARTSERALM");
    this.addReportItem (almacenesMenu, "Trazabilidad");
    almacenesMenu.addSeparator ();
    this.addModuleItem (almacenesMenu, "ALMACENES");
    this.addReportItem (almacenesMenu, "ALMACENES");
    almacenesMenu.addSeparator ();
    // AlmComprobacion builds WarehouseCheckReport over the data module.
    this.addReportItem (almacenesMenu, "AlmComprobacion");
  }

  /** Crea entradas de menú para los traspasos.
    * @param menuArea Menú general. */
  protected void addTransfersEntries (JMenu menuArea) {
    // Adds only the module and report for TRASPASOS; FORTRASPASOS is added by the caller after
    // this returns.
    this.addModuleItem (menuArea, "TRASPASOS");
    this.addReportItem (menuArea, "TRASPASOS");
  }

  /** Crea los menús relacionadas con las compras. */
  protected void buildPurchasesMenu () {
    // The Compras menu is built in the order orders, delivery notes, invoices, then forecast and
    // offers, followed by the purge and settings entries.
    JMenu purchases = this.addTopMenu ("Compras");

    JMenu menuPedidos = this.addSubmenu (purchases, "Pedidos");
    this.addOrdersEntries (menuPedidos);
    JMenu deliveryNotes = this.addSubmenu (purchases, "Albaranes");
    this.addModuleItem (deliveryNotes, "COMALBARANES");
    this.addReportItem (deliveryNotes, "COMALBARANES");
    // ImportarComAlbaranes is a process that builds PurchaseNoteImportForm with the data module.
    this.addProcessItem (deliveryNotes, "ImportarComAlbaranes");
    JMenu invoicesMenu = this.addSubmenu (purchases, "Facturas");
    this.addInvoicesEntries (invoicesMenu);
    purchases.addSeparator ();

    JMenu forecastMenu = this.addSubmenu (purchases, "Previsión");
    this.addModuleItem (forecastMenu, "COMPREVISION");
    // COMPREVISION appears as module, process and report: PurchaseForecastForm,
    // PurchaseForecastFrame and PrevisionesCompraReport respectively.
    this.addProcessItem (forecastMenu, "COMPREVISION");
    this.addProcessItem (forecastMenu, "ComPrevisionAsignar");
    this.addReportItem (forecastMenu, "COMPREVISION");
    JMenu offersMenu = this.addSubmenu (purchases, "Ofertas");
    this.addModuleItem (offersMenu, "COMOFERTAS");
    this.addReportItem (offersMenu, "COMOFERTAS");
    // MailComOfertas builds PurchaseOfferEmail through createProcess.
    this.addProcessItem (offersMenu, "MailComOfertas");
    this.addModuleItem (offersMenu, "FORCOMOFER");
    purchases.addSeparator ();
    // The purchases purge is offered only when canPurge() allows it; the PARCOMPRAS settings entry
    // is always added.
    if (this.canPurge())
      this.addProcessItem (purchases, "DepurarCompras");
    this.addModuleItem (purchases, "PARCOMPRAS");
  }

  /** Crea entradas de menú para los pedidos de compras.
    * @param menuArea Menú general. */
  protected void addOrdersEntries (JMenu menuArea) {
    // COMPEDIDOS as a module opens PurchaseFrame. ComPedidosRecibir is the process that builds
    // OrderReceptionWindow.
    this.addModuleItem (menuArea, "COMPEDIDOS");
    this.addProcessItem (menuArea, "ComPedidosRecibir");
    menuArea.addSeparator ();
    // COMPEDIDOS as a report builds OrderListReport with "Compras"; the sales order list uses the
    // same class with "Ventas".
    this.addReportItem (menuArea, "COMPEDIDOS");
    this.addReportItem (menuArea, "ComPedidosFichas");
    this.addProcessItem (menuArea, "MailComPedidos");
    this.addReportItem (menuArea, "ComPedLinFServicio");
    // The two purchase-order offset reports use different classes: DateOffsetReport with "Compras"
    // and DiscrepancyReport with the environment.
    this.addReportItem (menuArea, "ComPedidosDesfaseFecha");
    this.addReportItem (menuArea, "ComPedidosDesfaseUnidades");
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "COMPEDSER");
    this.addModuleItem (menuArea, "FORCOMPED");
    // ImportarComPedidos builds PurchaseImportWindow, whereas the sales imports build anonymous
    // SalesWindow subclasses.
    this.addProcessItem (menuArea, "ImportarComPedidos");
  }

  /** Crea entradas de menú para las facturas de compras.
    * @param menuArea Menú general. */
  protected void addInvoicesEntries (JMenu menuArea) {
    // The receiving process comes before the COMFACTURAS module and reports in this submenu.
    this.addProcessItem (menuArea, "ComFacturasRecibir");
    this.addModuleItem (menuArea, "COMFACTURAS");
    this.addReportItem (menuArea, "COMFACTURAS");
    this.addReportItem (menuArea, "ComFacPrn");
    // Facturae has no case in createReport, so it is resolved by the superclass.
    this.addReportItem (menuArea, "Facturae");
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "FORCOMFAC");
  }

  /** Crea los menús relacionados con las ventas. */
  protected void buildSalesMenu () {
    // The Ventas menu builds orders, delivery notes and invoicing first. Optional TicketBAI, then
    // transport, quotes, contracts and insurers follow after a separator.
    JMenu ventasMenu = this.addTopMenu ("Ventas");
    JMenu menuPedidos = this.addSubmenu (ventasMenu, "Pedidos");
    this.addSalesOrderEntries     (menuPedidos);
    JMenu menuAlbaranes = this.addSubmenu (ventasMenu, "Albaranes");
    this.addDeliveryEntries       (menuAlbaranes);
    JMenu menuFacturas = this.addSubmenu (ventasMenu, "Facturación");
    this.addSalesInvoiceEntries   (menuFacturas);
    // The TicketBAI submenu exists only when the options say TicketBAI is in use. The separator
    // after it is added either way, so the menu layout stays the same apart from this one submenu.
    if (this.dataModule.getOptions().usesTicketBai()) {
      // Sólo si TicketBAI está activo.
      JMenu tbaiMenu = this.addSubmenu (ventasMenu, "TicketBAI");
      this.addTicketBaiEntries (tbaiMenu);
    }
    ventasMenu.addSeparator ();
    JMenu transportes = this.addSubmenu (ventasMenu, "Transportes");
    this.addTransportEntries      (transportes);
    JMenu menuPresupuestos = this.addSubmenu (ventasMenu, "Presupuestos");
    this.addQuoteEntries          (menuPresupuestos);
    JMenu menuContratos = this.addSubmenu (ventasMenu, "Contratos");
    this.addContractEntries       (menuContratos);
    JMenu menuAseguradoras = this.addSubmenu (ventasMenu, "Aseguradoras");
    this.addInsuranceEntries      (menuAseguradoras);
    ventasMenu.addSeparator ();
    // The sales purge is gated by canPurge(); PARVENTAS is always added.
    if (this.canPurge())
      this.addProcessItem (ventasMenu, "DepurarVentas");
    this.addModuleItem (ventasMenu, "PARVENTAS");
  }

  /** Crea los menús relacionados con el TPV. */
  private void buildPosMenu () {
    // Private, so subclasses cannot replace the TPV menu. The "TPV" process builds PosWindow over
    // the data module.
    JMenu posMenu = this.addTopMenu ("TPV");
    this
      .addProcessItem (posMenu, "TPV");
    // TicketBAI del TPV.
    if (this.dataModule.getOptions().usesTicketBai())
      this.addProcessItem (posMenu, "TbaiTpvRun");

    // Historial de tickets.
    JMenu posTickets = this.addSubmenu (posMenu, "Historial");
    // TICKETS as a module opens SalesDocumentFrame and as a report PosDocumentReport. CAJASPVH
    // opens CashRegisterWindow.
    this.addModuleItem (posTickets, "TICKETS");
    this.addModuleItem (posTickets, "CAJASPVH");
    this
      .addProcessItem (posTickets, "TicketsLinBuscar");
    this
      .addReportItem (posTickets, "TICKETS");
    // Each Tpv report key here has a case in createReport. TpvPeriodo and TpvVentas take only the
    // frame, while the others also take the environment or data module.
    this.addReportItem (posTickets, "TpvNotas");
    this.addReportItem (posTickets, "TpvVentas");
    this.addReportItem (posTickets, "TpvVendedor");
    this.addReportItem (posTickets, "TpvPeriodo");
    this.addReportItem (posTickets, "TpvRollo");
    // Configuración del TPV.
    JMenu posConfiguration = this.addSubmenu (posMenu, "Configuración");
    // The configuration submenu lists only module items, each paired with a createListing case
    // built from the same class.
    this
      .addModuleItem (posConfiguration, "CAJASPV");
    this
      .addModuleItem (posConfiguration, "BANTARJETAS");
    this
      .addModuleItem (posConfiguration, "PVTACTIL");
    this
      .addModuleItem (posConfiguration, "PREFIJOSPV");
    this
      .addModuleItem (posConfiguration, "FORTICKETS");

    posMenu.addSeparator ();
    // COMANDAS opens OrderWindow with the data module. COMANZONAS opens ComandaZonaWindow with the
    // environment.
    this.addModuleItem (posMenu, "COMANDAS");
    this.addModuleItem (posMenu, "COMANZONAS");
    posMenu.addSeparator ();
    // PVCANJES builds TicketInvoiceFrame and CosTpvActualizar builds TicketCostUpdate, both as
    // processes.
    this
      .addProcessItem (posMenu, "PVCANJES");
    this
      .addProcessItem (posMenu, "CosTpvActualizar");
    this.addModuleItem (posMenu, "PARTPV");
  }

  /** Añade entradas de menú para pedidos de ventas.
    * @param menuArea Menú general. */
  protected void addSalesOrderEntries (JMenu menuArea) {
    // The order module and the serve process come first, then a separator and the reports hook,
    // then the series, format and import entries.
    this.addModuleItem (menuArea, "VENPEDIDOS");
    this.addProcessItem (menuArea, "VenPedidosServir");
    menuArea.addSeparator ();
    // The sales order reports come from an overridable hook placed between two separators.
    this.addSalesOrderReports (menuArea);
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "VENPEDSER");
    this.addModuleItem (menuArea, "FORVENPED");
    this.addProcessItem (menuArea, "ImportarVenPedidos");
  }

  /** Añade entradas a los informes de pedidos de venta.
    * @param menuArea Menú general. */
  protected void addSalesOrderReports (JMenu menuArea) {
    // VenPedidosFichas is also the target that printReport uses for a single VENPEDIDOS order.
    this.addReportItem (menuArea, "VENPEDIDOS");
    this.addReportItem (menuArea, "VenPedidosFichas");
    this.addReportItem (menuArea, "NcsPedidos");
    this.addReportItem (menuArea, "VenPedidosResumen");
    this.addReportItem (menuArea, "VenPedLinFServicio");
    this.addReportItem (menuArea, "VenPedidosDesfaseFecha");
  }

  /** Crea entradas de menú para albaranes de venta.
    * @param menuArea Menú general. */
  protected void addDeliveryEntries (JMenu menuArea) {
    // VENALBARANES maps to DeliveryNoteMaster as a module and DeliveryNoteReport as a report.
    // VenAlbPrn builds DeliveryNotePrintReport.
    this.addModuleItem (menuArea, "VENALBARANES");
    this.addReportItem (menuArea, "VENALBARANES");
    this.addProcessItem (menuArea, "VenAlbLinBuscar");
    this.addReportItem (menuArea, "VenAlbPrn");
    this.addModuleItem (menuArea, "VENSERIES");
    menuArea.addSeparator ();
    this.addProcessItem (menuArea, "VenAlbPdtesMail");
    // CosVenActualizar is a process here, and createProcess builds CostUpdateReport for it.
    this.addProcessItem (menuArea, "CosVenActualizar");
    this.addModuleItem (menuArea, "CLIRUTAS");
    this.addModuleItem (menuArea, "FORVENALB");
    // ImportarVenAlbaranes resolves to an anonymous SalesWindow subclass bound to VENSERIES and
    // IMPORTAR_VENALBARANES.
    this.addProcessItem (menuArea, "ImportarVenAlbaranes");
  }

  /** Crea las entradas de menú para facturas de venta.
    * @param menuArea Menú general. */
  private void addSalesInvoiceEntries (JMenu menuArea) {
    // VENFACTURAS is used three times: the process builds ManualInvoicingDialog, the module
    // InvoiceWindow and the report InvoiceListReport.
    this.addProcessItem (menuArea, "VENFACTURAS");
    // VenFacturasAuto also exists as a report (AutoInvoicePreview), but the menu adds it only as a
    // process, which builds AutoBillingWindow.
    this.addProcessItem (menuArea, "VenFacturasAuto");
    this.addReportItem (menuArea, "VenFacPdt");
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "VENFACTURAS");
    this.addReportItem (menuArea, "VENFACTURAS");
    this.addReportItem (menuArea, "VenFacPrn");
    this.addReportItem (menuArea, "Recibos");
    this.addProcessItem (menuArea, "VenFacturasMail");
    this.addProcessItem (menuArea, "VenFacturasArchivar");
    menuArea.addSeparator ();
    // FacSeries opens VatSeriesDialog with the data module, the same class createModule builds for
    // IVASREP.
    this.addModuleItem (menuArea, "FacSeries");
    this.addModuleItem (menuArea, "FORVENFAC");
  }

  /** Añade entradas relacionadas con TicketBAI. */
  private void addTicketBaiEntries (JMenu menuArea) {
    // Each entry is reached only through the TicketBAI submenu, which buildSalesMenu creates only
    // when TicketBAI is in use.
    this.addProcessItem (menuArea, "TbaiEnviar");
    this.addModuleItem (menuArea, "TBAIENV");
    this.addProcessItem (menuArea, "TbaiAbout");
  }

  /** Crea entradas de menu para transportes de venta.
    * @param menuArea Menú general. */
  protected void addTransportEntries (JMenu menuArea) {
    // Packing, pickup orders, package labels and shipments are grouped by separators. Each group
    // pairs print reports with a FOR* format module.
    this.addModuleItem (menuArea, "PackingList");
    this.addModuleItem (menuArea, "FORVENALBPACK");
    menuArea.addSeparator ();
    this.addReportItem (menuArea, "VenAlbAtPrnOrd");
    this.addReportItem (menuArea, "AtOrdenes");
    this.addModuleItem (menuArea, "FORATORDENES");
    menuArea.addSeparator ();
    this.addReportItem (menuArea, "VenAlbAtPrnBul");
    this.addReportItem (menuArea, "AtBultos");
    this.addModuleItem (menuArea, "FORATBULTOS");
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "ATRANSPORTES");
    this.addReportItem (menuArea, "VenAlbEnvios");
    this.addReportItem (menuArea, "VenAlbEnviosFecha");
  }
  
  /** Crea entradas de menú para presupuestos.
    * @param menuArea Menú general. */
  private void addQuoteEntries (JMenu menuArea) {
    // PRESUPUESTOS opens QuoteBasePanel as a module and BudgetReport as a report. PresupLinBuscar
    // is a process.
    this.addModuleItem (menuArea, "PRESUPUESTOS");
    this.addReportItem (menuArea, "PRESUPUESTOS");
    this.addProcessItem (menuArea, "PresupLinBuscar");
    this.addReportItem (menuArea, "PresupDesviaciones");
    menuArea.addSeparator ();
    this.addModuleItem (menuArea, "PRESUPSERIES");
    this.addModuleItem (menuArea, "FORPRESUP");
  }

  /** Crea entradas de menú para contratos de venta, con
    * entrada específica para partes de trabajo.
    * @param menuArea Menú general. */
  private void addContractEntries (JMenu menuArea) {
    // CONTRATOS is added as a module and a report. ContratosFacturar is added as a process, so it
    // builds ContractBillingWindow rather than the ContractInvoicePreviewFactory report.
    this.addModuleItem (menuArea, "CONTRATOS");
    this.addReportItem (menuArea, "CONTRATOS");
    this.addProcessItem (menuArea, "ContratosFacturar");
    menuArea.addSeparator ();
    // ContratosPartes is likewise added as a process (ContractPartsWindow), although createReport
    // also maps it to PartsPreviewFactory.
    this.addProcessItem (menuArea, "ContratosPartes");
    this.addReportItem (menuArea, "ContratosAvisos");
    this.addReportItem (menuArea, "ContratosTrabajos");
    this.addReportItem (menuArea, "CTOSSEGUI");
    menuArea.addSeparator ();
    this.addProcessItem (menuArea, "ContratosActualizar");
  }

  /** Crea entradas de menú para aseguradoras de venta.
    * @param menuArea Menú general. */
  protected void addInsuranceEntries (JMenu menuArea) {
    // VENSEGUROS opens a SimpleListing with numbers 2 and 40, matching its FormDescriptor in
    // createListing.
    this.addModuleItem (menuArea, "VENSEGUROS");
    this.addReportItem (menuArea, "VentasAseguradas");
    this.addReportItem (menuArea, "Riesgos");
  }

  /** Añade entradas de menú comunes.
    * @param m Menú general. */
  @Override
  protected void addCommonEntries (JMenu m) {
    // The base common entries come first and these three are appended after them.
    super.addCommonEntries (m);
    this.addModuleItem (m, "IDIOMAS");
    this.addModuleItem (m, "TPORTES");
    this.addModuleItem (m, "PARKEYSTORE");
  }

  /** Crea los menús relacionados con los trabajos. */
  protected void buildJobsMenu () {
    // The Trabajos menu puts the job module, reports and format first, then the notices, projects,
    // other tables and cost update submenus.
    JMenu trabajosMenu = this.addTopMenu ("Trabajos");
    this.addModuleItem (trabajosMenu, "TRABAJOS");
    this.addReportItem (trabajosMenu, "TRABAJOS");
    this.addReportItem (trabajosMenu, "TrabajosVentas");
    this.addReportItem (trabajosMenu, "BeneficiosTrabajos");
    this.addReportItem (trabajosMenu, "TRABAMAT");
    this.addModuleItem (trabajosMenu, "FORTRABAJOS");
    trabajosMenu.addSeparator ();
    JMenu menuAvisos = this.addSubmenu (trabajosMenu, "Avisos");
    this.addModuleItem (menuAvisos, "AVISOS");
    this.addReportItem (menuAvisos, "AVISOS");
    this.addModuleItem (menuAvisos, "FORAVISOS");
    JMenu menuProyectos = this.addSubmenu (trabajosMenu, "Proyectos");
    this.addModuleItem (menuProyectos, "PROYECTOS");
    this.addReportItem (menuProyectos, "PROYECTOS");
    this.addReportItem (menuProyectos, "PROYECSEGUI");
    JMenu menuOtros = this.addSubmenu (trabajosMenu, "Otros");
    // Prefacturas opens ProformaInvoiceFrame over the data module; its listing comes from
    // ProformaInvoiceFrame.createPrefacturaWindow.
    this.addModuleItem (menuOtros, "Prefacturas");
    this.addModuleItem (menuOtros, "DEPARTAMENTOS");
    this.addModuleItem (menuOtros, "CATEGORIAS");
    this.addModuleItem (menuOtros, "MOTIVANUL");
    this.addModuleItem (menuOtros, "TAREAS");
    menuOtros.addSeparator ();
    this.addModuleItem (menuOtros, "FESTIVOS");
    this.addModuleItem (menuOtros, "PARTRAB");
    JMenu costMenu = this.addSubmenu (trabajosMenu, "Actualiz. de costes");
    // Both cost updates are processes that build windows over the environment.
    this.addProcessItem (costMenu, "CosMatActualizar");
    this.addProcessItem (costMenu, "CosMobActualizar");
  }

  /** Crea los menús relacionados con el módulo web. */
  private void buildWebMenu () {
    // Reached only from buildMenus when the options report a web module.
    JMenu webMenu = this.addTopMenu ("Web");
    this.addModuleItem (webMenu, "WCATEGORIAS");
    this.addModuleItem (webMenu, "ArticulosWeb");
    this.addModuleItem (webMenu, "TiposCliWeb");
    this.addModuleItem (webMenu, "PARWEB");
  }

  /**
   * Matches the exact, case-sensitive command string and returns a new instance on every call. A
   * null command makes the String switch throw a NullPointerException before any case is tried.
   * Several keys share a class, for example FacSeries and IVASREP, ProTarifas and TARIFASPRO,
   * ClientesOper and OPERCLIENTES.
   */
  @Override
  protected BaseWindow createModule (String command) {

    switch (command) {
      case "ACREEDORES"       : return new RecordEditor (this, this.environment);
      case "AcreedoresConsulta": return new CreditorsWindow (this, this.dataModule);
      case "ACREEDOREST"      : return new CreditorTypeList (this);
      case "AJUSTES"          : return new WarehouseAdjustmentList (this, this.dataModule);
      case "AJUSTIPOS"        : return new AdjustmentTypeList (this);
      case "ALMACENES"        : return new WarehouseList (this, this.environment);
      case "ARTICDESGL"       : return new ArticleCostList (this, dataModule);
      case "ARTICETIQ"        : return new LabelModule (this);
      case "ARTICULOS"        : return new ArticleEditor (this, this.dataModule);
      case "ArticulosWeb"     : return new WebArticleWindow (this);
      case "ARTSERTIP"        : return new SeriesTypeWindow (this);
      case "ATRANSPORTES"     : return new TransportAgencyWindow (this, this.environment);
      case "AVISOS"           : return new AvisosWindow (this, this.environment);
      case "BANCOS"           : return new TrackingForm (this, this.environment);
      case "BANTARJETAS"      : return new BankCardsWindow (this, this.environment);
      case "CAJASCPV"         : return new MiscCashForm (this, this.environment);
      case "CAJASPV"          : return new PosCashForm (this, this.environment);
      case "CAJASPVH"         : return new CashRegisterWindow (this, this.environment);
      case "CATEGORIAS"       : return new CategoryWindow (this);
      case "CENTROSTRAB"      : return new WorkCenterWindow (this);
      case "CLIENTES"         : return new ClientForm (this, this.dataModule);
      case "ClientesConsulta" : return new ContractFrame (this, this.dataModule);
      case "ClientesOper"     : return new OperatorClientsWindow (this, this.environment);
      case "CLIENTEST"        : return new ClientTypeWindow (this);
      case "CLIREFART"        : return new ClientWindow (this, this.environment);
      // The title and the two numbers passed to SimpleListing here match the FormDescriptor built
      // for the same key in createListing. The same holds for IDIOMAS, MOTIVANUL, SEGTIPOS, TAREAS
      // and VENSEGUROS, so changing one side means checking the other.
      case "CLIRUTAS"         : return new SimpleListing (this, "Rutas de clientes", command, 2, 30);
      case "COMALBARANES"     : return new PurchaseDeliveryNotesWindow (this, this.dataModule);
      case "COMANDAS"         : return new OrderWindow (this, this.dataModule);
      case "COMANZONAS"       : return new ComandaZonaWindow (this, this.environment);
      case "COMFACTURAS"      : return new PurchaseInvoiceWindow (this, this.environment);
      case "COMOFERTAS"       : return new PurchaseOfferWindow (this, this.dataModule);
      case "COMPEDIDOS"       : return new PurchaseFrame (this, this.dataModule);
      case "COMPEDSER"        : return new OrderSeriesForm (this);
      case "COMPREVISION"     : return new PurchaseForecastForm (this, this.dataModule);
      case "CONTACTOS"        : return new TrackingForm2 (this, this.environment);
      case "CONTRATOS"        : return new ContractForm (this, this.dataModule);
      case "DEPARTAMENTOS"    : return new DepartmentWindow (this, this.environment);
      case "ENVIOMAIL"        : return new MailModule (this);
      case "FABRICACION"      : return new ManufacturingWindow (this, this.dataModule);
      case "FABSERIES"        : return new ManufacturingSeriesWindow (this);
      case "FacSeries"        : return new VatSeriesDialog (this, this.dataModule);
      case "FAMILIAS"         : return new FamilyWindow (this, this.dataModule);
      case "FESTIVOS"         : return new HolidayFrame (this);
      case "FORARTICETIQ"     : return new LabelFormatFrame (this);
      case "FORATBULTOS"      : return new PackageLabelFrame (this, this.environment);
      case "FORATORDENES"     : return new PickupFormatPanel (this, this.environment);
      case "FORAVISOS"        : return new NoticeFormsForm (this);
      case "FORCOMFAC"        : return new PurchaseInvoiceForms (this);
      case "FORCOMOFER"       : return new PurchaseOfferFormForms (this);
      case "FORCOMPED"        : return new PurchaseFormats (this);
      case "FORTRABAJOS"      : return new JobFormatFrame (this);
      case "FORPRESUP"        : return new BudgetFormats (this);
      case "FORTICKETS"       : return new TicketFormatFrame (this);
      case "FORTRASPASOS"     : return new TransferNoteFormats (this);
      case "FORVENALB"        : return new SalesNoteFormats (this);
      case "FORVENALBPACK"    : return new PackingFormatDialog (this);
      case "FORVENFAC"        : return new InvoiceFormatsDialog (this);
      case "FORVENPED"        : return new SalesOrderFormat (this);
      case "IDIOMAS"          : return new SimpleListing (this, "Idiomas", command, -5, 30);
      case "IVASREP"          : return new VatSeriesDialog(this, dataModule);
      case "MOTIVANUL"        : return new SimpleListing (this, "Motivos de anulación", command, 2, 30);
      case "OPERARIOS"        : return new OperatorEditor (this, this.environment);
      case "OPERCLIENTES"     : return new OperatorClientsWindow (this, this.environment);
      case "PackingList"      : return new PackingListForm (this, this.dataModule);
      case "PARCOMPRAS"       : return new ConfigurationForm (this, this.environment);
      case "PARGEST"          : return new ShippingConfigForm (this);
      case "PARKEYSTORE"      : return new CertificateWindow (this);
      case "PARTPV"           : return new PosSettingsForm (this);
      case "PARTRAB"          : return new TasksSettingsDialog (this);
      case "PARVENTAS"        : return new ProjectSettingsDialog (this, this.environment);
      case "PARWEB"           : return new WebParams (this);
      case "Prefacturas"      : return new ProformaInvoiceFrame (this, this.dataModule);
      case "PREFIJOSPV"       : return new BarcodePrefixPanel (this);
      case "PRESUPSERIES"     : return new QuoteSeriesPanel (this);
      case "PRESUPUESTOS"     : return new QuoteBasePanel (this, this.dataModule);
      case "PROVEEDORES"      : return new SupplierForm (this, this.environment);
      case "ProveedoresConsulta": return new SupplierDetailWindow (this, this.dataModule);
      case "PROVEEDOREST"     : return new SupplierTypesModule (this);
      case "ProTarifas"       : return new SupplierRefForm (this, this.dataModule);
      case "PROYECTOS"        : return new ProjectPanel (this, this.environment);
      case "PVTACTIL"         : return new TouchPosConfigForm (this);
      case "REPRESENTANTES"   : return new SupplierCommissionsWindow (this, this.dataModule);
      case "SEGTIPOS"         : return new SimpleListing (this, "Conceptos de seguimiento", command, 3, 30);
      case "TAREAS"           : return new SimpleListing (this, "Tareas", command, -10, 30);
      case "TARIFAS"          : return new TarifaEspecialDialog (this, this.environment);
      case "TarifasArt"       : return new PriceUpdateDialog (this, this.environment);
      case "TARIFASPRO"       : return new SupplierRefForm (this, this.dataModule);
      case "TBAIENV"          : return new TicketBaiSubmissionsWindow (this);
      case "TICKETS"          : return new SalesDocumentFrame (this, this.dataModule);
      case "TIPOSART"         : return new ArticleTypeFrame (this);
      case "TiposCliWeb"      : return new CatalogTypesPanel (this);
      case "TPORTES"          : return new ShippingTypesFrame (this);
      case "TRABAJOS"         : return new JobWindow (this, this.dataModule);
      case "TRASPASOS"        : return new TransferDialog (this, this.dataModule);
      case "UnTicket"         : return new PendingNotesQuery (this, this.dataModule);
      case "VENALBARANES"     : return new DeliveryNoteMaster (this, this.dataModule);
      case "VENFACTURAS"      : return new InvoiceWindow (this, this.dataModule);
      case "VENPEDIDOS"       : return new SalesOrderWindow (this, this.dataModule);
      case "VENPEDSER"        : return new SalesSeriesForm (this);
      case "VENSEGUROS"       : return new SimpleListing (this, "Aseguradoras de ventas", command, 2, 40);
      case "VENSERIES"        : return new DeliverySeriesForm (this);
      case "WCATEGORIAS"      : return new WebCategoryForm (this);
    }
    // Keys not matched above, including those added only by the base menus, are resolved by the
    // superclass.
    return super.createModule (command);
  }

  /**
   * Matches report keys the same way createModule matches module keys, creating a new report per
   * call and deferring unknown keys to the superclass. Some keys here also exist as module or
   * process keys and resolve to different classes.
   */
  @Override
  protected ReportBase createReport (String command) {

    switch (command) {
      case "AJUSTES"          : return new StockAdjustmentReport (this, this.dataModule);
      // ALMACENES is the only QueryReport case; its three numbers belong to that constructor and
      // are not shared with other cases here.
      case "ALMACENES"        : return new QueryReport (this, "Listado de almacenes", command, 3, 40, 2);
      case "AlmComprobacion"  : return new WarehouseCheckReport (this, this.dataModule);
      case "AlmInventario"    : return new InventoryReport (this, this.dataModule);
      case "AlmMovimientos"   : return new MovementsReport (this, this.dataModule);
      case "AlmRecuento"      : return new StockCountReport (this, this.dataModule);
      case "ARTICDESGL"       : return new BreakdownReportWindow (this);
      case "ArticDesglComprobar": return new PriceCheckReport (this);
      case "ArticTarifas"     : return new TariffListReport (this, this.dataModule);
      // ConsumptionReport takes the two grouping names in order. ArticConsumoCli passes
      // "ARTICULO","CLIENTE" while ClientesConsumo passes "CLIENTE","ARTICULO", so swapping the
      // arguments turns one report into the other.
      case "ArticConsumoCli"  : return new ConsumptionReport (this, this.dataModule, "ARTICULO", "CLIENTE");
      case "ArticConsumoPro"  : return new ConsumptionReport (this, this.dataModule, "ARTICULO", "PROVEEDOR");
      case "ARTICETIQ"        : return new LabelReport (this, this.environment);
      case "ARTICULOS"        : return new ArticleListReport (this, this.dataModule);
      case "ArticulosPdtesCliente": return new PendingArticlesReport (this, this.dataModule, "CLIENTE");
      case "ArticulosPdtesProveedor": return new PendingArticlesReport (this, this.dataModule, "PROVEEDOR");
      // PendingOrdersReport is the same class for ArticulosPdtesRecibir ("recibir") and
      // ArticulosPdtesServir ("servir"); only the string selects the side.
      case "ArticulosPdtesRecibir": return new PendingOrdersReport (this, this.dataModule, "recibir");
      case "ArticulosPdtesRepresentante": return new PendingRepReport (this, this.dataModule);
      case "ArticulosPdtesServir": return new PendingOrdersReport (this, this.dataModule, "servir");
      case "ARTSERALM"        : return new SerialStockReport (this, this.dataModule);
      case "AtBultos"         : return new ManualLabelsReport (this, this.environment);
      case "AtOrdenes"        : return new ManualPickupOrdersFrame (this, this.environment);
      case "AVISOS"           : return new AvisosReport (this, this.environment);
      case "AvisosPrn"        : return new NoticePrintReport (this);
      case "BeneficiosArticulos": return new ArticleProfitReport (this, this.dataModule);
      case "BeneficiosClientes": return new ClientProfitReport (this, this.dataModule);
      case "BeneficiosOperarios": return new OperatorProfitReport (this, this.environment);
      case "BeneficiosPresupuesto": return new BudgetProfitReport (this, this.dataModule);
      case "BeneficiosTrabajos": return new JobBenefitReport (this, this.environment);
      case "Caducidades"      : return new ExpiryReport (this, this.dataModule);
      case "CANONES"          : return new CanonListing (this);
      case "ClientesConsumo"  : return new ConsumptionReport (this, this.dataModule, "CLIENTE", "ARTICULO");
      case "CLIREFART"        : return new CustomerArticleReport (this, this.environment);
      case "CajaTPV"          : return new CashBoxReport (this, this.environment);
      case "CliTarifas"       : return new ArticleRatesReport (this, this.environment);
      case "COMALBARANES"     : return new PurchaseNoteReport (this, this.dataModule);
      case "ComFacPrn"        : return new PurchaseInvoicePrint (this, this.dataModule);
      case "COMFACTURAS"      : return new PurchaseInvoiceReport (this, this.environment);
      case "ComisionesVentas" : return new SalesCommissionReport (this, this.environment);
      case "ComisionesCobros" : return new CollectionCommissionReport (this, this.environment);
      // OrderListReport, DateOffsetReport and PendingServiceReport each serve purchases and sales
      // through a "Compras" or "Ventas" argument.
      case "COMPEDIDOS"       : return new OrderListReport (this, this.dataModule, "Compras");
      case "COMOFERTAS"       : return new OfferListReport (this, this.dataModule);
      case "ComOfertasFichas" : return new OfferReport (this, this.dataModule);
      case "ComPedidosDesfaseFecha": return new DateOffsetReport (this, this.dataModule, "Compras");
      case "ComPedidosDesfaseUnidades": return new DiscrepancyReport (this, this.environment);
      case "ComPedidosFichas" : return new PedidoPrintReport (this, this.dataModule);
      case "ComPedLinFServicio": return new PendingServiceReport (this, this.dataModule, "Compras");
      case "ComprasArticulos" : return new PurchaseArticlesReport (this, this.dataModule);
      case "ComprasProveedores": return new SupplierReport (this, this.dataModule);
      case "COMPREVISION"     : return new PrevisionesCompraReport (this, this.dataModule);
      case "CONTACTOS"        : return new ContactsReport (this, this.environment, true);
      case "CONTRATOS"        : return new ContractListReport (this, this.dataModule);
      case "ContratosAvisos"  : return new ContractNoticePrintJob (this);
      case "ContratosFacturar": return new ContractInvoicePreviewFactory (this, this.dataModule);
      case "ContratosPartes"  : return new PartsPreviewFactory (this, this.environment);
      case "ContratosTrabajos": return new JobPrintReport (this, this.dataModule);
      case "CTOSSEGUI"        : return new ContractTrackingReport (this, this.environment);
      case "FABRICACION"      : return new ManufacturingListReport (this, this.dataModule);
      case "FAMILIAS"         : return new FamilyListing (this);
      // This case needs a block because the report must be configured after construction, unlike
      // every other case in this switch.
      case "FichasAcreedores" : {
        // The creditors' record report is the suppliers' one over ACREEDORES, with its TIPOSACR
        // classification and no management section.
        SupplierVatPanel report = new SupplierVatPanel (this, this.environment, "ACREEDORES");
        // setProcedure runs before init, so the procedure name is already in place when init is
        // called.
        report.setProcedure ("GEST_INF_FICHAS_ACREEDORES");
        report.init ();
        return report;
      }
      case "FichasClientes"   : return new CustomerRecordForm (this, this.dataModule);
      case "FichasOperClientes": return new FichaPosibleCliente (this, this.environment);
      case "FichasProveedores": return new SupplierRecordReport (this, this.environment);
      case "FichasRepresentantes": return new RepresentativeRecordReport (this, this.environment);
      case "Recibos"          : return new ReceiptWindow (this, this.environment);
      case "NcsArticulos"     : return new ItemNeedsReport (this, this.dataModule);
      case "NcsPedidos"       : return new OrderNeedsReport (this, this.dataModule);
      case "NotasCobrar"      : return new NoteReceiptPrint (this, this.dataModule);
      case "OperariosHoras"   : return new OperarioHoursReport (this, this.environment);
      case "OperariosTrabajos": return new WorkByOperatorReport (this, this.environment);
      case "OPERCLIENTES"     : return new ClientListPrint (this, this.environment);
      case "OPERHORAS"        : return new TimeLogReport (this, this.environment);
      case "PackingList"      : return new PackingListReport (this, this.dataModule);
      case "PRESUPUESTOS"     : return new BudgetReport (this, this.dataModule);
      case "PresupuestosFichas": return new BudgetReport3 (this, this.dataModule);
      case "PresupDesviaciones": return new BudgetDeviationReport (this);
      case "ProInventario"    : return new InventoryBySupplierReport (this, this.dataModule);
      case "ProTarifas"       : return new SupplierPriceReport (this, this.environment);
      case "ProveedoresConsumo": return new ConsumptionReport (this, this.dataModule, "PROVEEDOR", "ARTICULO");
      case "PROYECSEGUI"      : return new ProjectTrackingReport (this, this.environment);
      case "PROYECTOS"        : return new ProjectListReport (this);
      case "RepVenArt"        : return new SalesByRepReport (this, this.dataModule);
      case "RepVenCli"        : return new SalesByRepReport2 (this, this.environment);
      case "RepVenSemanas"    : return new WeeklySalesByRepresentative (this, this.environment);
      case "Riesgos"          : return new RiskReport (this, this.environment);
      case "SegPersonal"      : return new ContactTrackingReport (this, this.environment);
      case "StockMaxMin"      : return new StockLevelReport (this, this.dataModule);
      case "TARIFASPRO"       : return new SupplierPriceReport2 (this, this.environment);
      case "TICKETS"          : return new PosDocumentReport (this, this.dataModule);
      case "Trazabilidad"     : return new TraceabilityReport (this, this.dataModule);
      case "TpvRollo"         : return new RollTicketListing (this, this.dataModule);
      case "TpvNotas"         : return new PendingNotesReport (this, this.environment);
      case "TpvPeriodo"       : return new PeriodSalesReport (this);
      case "TpvFactura"       : return new TicketInvoicePrinter (this, this.dataModule);
      case "TpvTickets"       : return new TicketPrinting (this, this.dataModule);
      case "TpvVendedor"      : return new SellerSalesReport (this, this.environment);
      case "TpvVentas"        : return new SalesReport (this);
      case "TRABAJOS"         : return new JobListReport (this, this.dataModule);
      case "TrabajosPrn"      : return new PrintJobReport (this, this.dataModule);
      case "TrabajosVentas"   : return new WorkSalesReport (this, this.environment);
      case "TRABAMAT"         : return new MaterialReport (this, this.dataModule);
      case "TRASPASOS"        : return new TransferNoteListing (this, this.dataModule);
      case "TraspasosFichas"  : return new TransferNoteReport (this, this.dataModule);
      case "VENALBARANES"     : return new DeliveryNoteReport (this, this.dataModule);
      case "VenAlbAtPrnBul"   : return new PendingLabelsPanel (this, this.environment);
      case "VenAlbAtPrnOrd"   : return new PickupOrdersWindow (this, this.environment);
      case "VenAlbEnvios"     : return new AgencyShipmentReport (this, this.environment);
      case "VenAlbEnviosFecha": return new ShipmentListReport (this, this.environment);
      case "VenAlbPrn"        : return new DeliveryNotePrintReport (this, this.dataModule);
      case "VenFacPdt"        : return new PendingSalesReport (this, this.environment);
      case "VenFacPrn"        : return new SalesInvoicePrintFrame (this, this.dataModule);
      // VENFACTURAS here builds the dated InvoiceListReport. printReport sends a single invoice to
      // "VenFacPrn" instead.
      case "VENFACTURAS"      : return new InvoiceListReport (this, this.environment);
      case "VenFacturasAuto"  : return new AutoInvoicePreview (this, this.environment);
      case "VENPEDIDOS"       : return new OrderListReport (this, this.dataModule, "Ventas");
      case "VenPedidosDesfaseFecha": return new DateOffsetReport (this, this.dataModule, "Ventas");
      case "VenPedidosFichas" : return new PedidoReport (this, this.dataModule);
      case "VenPedidosResumen" : return new OrderSummaryReport (this, this.dataModule);
      case "VenPedLinFServicio": return new PendingServiceReport (this, this.dataModule, "Ventas");
      case "VentasArticulos"  : return new ArticleSalesReport (this, this.dataModule);
      case "VentasAseguradas" : return new InsuredSalesReport (this, this.environment);
      case "VentasClientes"   : return new ClientSalesReport (this, this.dataModule);
      case "VentasMensuales"  : return new MonthlySalesReport (this, this.dataModule);
      case "VentasMensualesCliente": return new MonthlySalesByClientReport (this, this.environment);
    }
    // Keys not matched here, such as Facturae, are resolved by the superclass.
    return super.createReport (command);
  }

  /**
   * Prints one document that a client's list (Clientes > Consulta) names by its table, with its
   * key: the table's name in createReport is the menus' dated listing, so the invoice goes to its
   * one-invoice print and the order to its sheet, which opens on it for the format.
   */
  @Override
  public ReportBase printReport (String command, FieldMap values) {

    // Only two keys are redirected. printReport("VENFACTURAS", v) becomes
    // super.printReport("VenFacPrn", v), which skips this override on the way.
    // printReport("VENPEDIDOS", v) goes to runReport("VenPedidosFichas", v). Any other key reaches
    // super.printReport unchanged.
    switch (command) {
      case "VENFACTURAS"      : return super.printReport ("VenFacPrn", values);
      case "VENPEDIDOS"       : return this.runReport ("VenPedidosFichas", values);
    }
    return super.printReport (command, values);
  }

  /**
   * Builds a new process dialog per call for the exact command string and defers unknown keys to
   * the superclass. Several keys here (ARTICDESGL, COMPREVISION, VENFACTURAS, VenFacturasAuto)
   * also exist in the other factories with different classes.
   */
  @Override
  protected BaseDialog3 createProcess (String command) {

    switch (command) {
      case "ARTICDESGL"       : return new PriceBreakdownReport (this, this.dataModule);
      case "CAJASCOB"         : return new PaymentCollectionReport (this, this.environment);
      case "ComFacturasRecibir": return new InvoiceReceiptFrame (this, this.dataModule);
      case "ComPedidosRecibir": return new OrderReceptionWindow (this, this.dataModule);
      case "ComPreciosActualizar": return new CostPriceUpdateDialog (this, this.dataModule);
      case "COMPREVISION"     : return new PurchaseForecastFrame (this);
      case "ComPrevisionAsignar": return new SupplierAssignDialog (this, this.environment);
      case "ContratosActualizar": return new ContractPriceWindow (this, this.environment);
      case "ContratosFacturar": return new ContractBillingWindow (this, this.environment);
      case "ContratosPartes"  : return new ContractPartsWindow (this, this.environment);
      case "CosMatActualizar" : return new MaterialCostUpdateWindow (this, this.environment);
      case "CosMobActualizar" : return new LaborCostUpdateWindow (this, this.environment);
      case "CosTpvActualizar" : return new TicketCostUpdate (this, this.environment);
      case "CosVenActualizar" : return new CostUpdateReport (this, this.environment);
      case "DepurarAlmacen"   : return new WarehousePurgeWindow (this, this.environment);
      case "DepurarCompras"   : return new PurchasePurgeWindow (this, this.environment);
      case "DepurarOperHoras" : return new TimesheetPurgeWindow (this, this.environment);
      case "DepurarVentas"    : return new SalesPurgeWindow (this, this.environment);
      case "ENVIOMAIL"        : return new MailResendDialog (this);
      case "FabricacionFinalizar" : return new ManufacturingFinishWindow (this);
      case "FirmaManual"      : return new SignatureDialog (this);
      case "ImportarArtFotos" : return new PhotoImportForm (this);
      case "ImportarArticulos": return new ArticleImportForm (this);
      case "ImportarComAlbaranes": return new PurchaseNoteImportForm (this, this.dataModule);
      case "ImportarComPedidos" : return new PurchaseImportWindow (this, this.environment);
      // The sales imports are the sales window with its CSV import dialog over each procedure.
      case "ImportarVenAlbaranes" : return new SalesWindow (this, this.environment, "albarán", "VENSERIES", "IMPORTAR_VENALBARANES", "Importación de albaranes") { };
      case "ImportarVenPedidos" : return new SalesWindow (this, this.environment, "pedido", "VENPEDSER", "IMPORTAR_VENPEDIDOS", "Importación de pedidos") { };
      case "MailComFacturas"  : return new PurchaseInvoiceEmailWindow (this);
      case "MailComOfertas"   : return new PurchaseOfferEmail (this);
      case "MailComPedidos"   : return new PurchaseOrderEmail (this);
      case "MailPresupuestos" : return new QuoteEmail (this);
      case "MailTrabajos"     : return new JobEmail (this);
      case "MailVenAlbaranes" : return new DeliveryNoteEmail (this);
      case "MailVenFacturas"  : return new InvoiceEmail (this);
      case "MailVenPedidos"   : return new SalesMailForm (this);
      case "NotasCobrar"      : return new PendingNotesWindow (this, this.environment);
      case "PreciosActualizar": return new PriceUpdateWindow (this);
      case "PresupLinBuscar"  : return new BudgetLineSearchWindow (this, this.environment);
      case "PVCANJES"         : return new TicketInvoiceFrame (this, this.environment);
      case "StockActualizar"  : return new StockUpdateWindow (this, this.dataModule);
      case "StockImportar"    : return new StockImportWindow (this);
      case "TbaiAbout"        : return new AboutDialog (this);
      case "TbaiEnviar"       : return new InvoiceSendDialog (this, this.dataModule);
      case "TbaiTpvRun"       : return new TicketBaiService (this);
      case "TicketsLinBuscar" : return new TicketLineSearch(this, this.environment);
      case "TPV"              : return new PosWindow (this, this.dataModule);
      case "VenAlbFraccionar" : return new SplitDeliveryNote (this, this.dataModule);
      case "VenAlbLinBuscar"  : return new DeliveryLineSearchDialog (this, this.environment);
      case "VenAlbPdtesMail"  : return new DeliveryNoteMailDialog (this, this.environment);
      case "VENFACTURAS"      : return new ManualInvoicingDialog (this, this.dataModule);
      case "VenFacturasArchivar": return new InvoiceArchiveWindow (this, this.environment);
      case "VenFacturasAuto"  : return new AutoBillingWindow (this, this.dataModule);
      case "VenFacturasMail"  : return new EmailInvoicesFrame (this, this.environment);
      case "VenPedidosServir" : return new OrderServiceFrame (this, this.dataModule);
    }
    // Keys not matched here are resolved by the superclass.
    return super.createProcess (command);
  }

  /**
   * Mostly delegates to a static builder on the same class that createModule uses for the key, so
   * a module and its listing stay defined together. The plain FormDescriptor cases mirror the
   * SimpleListing cases in createModule.
   */
  @Override
  protected FormDescriptor createListing (String command) {

    switch (command) {
      case "ACREEDOREST"      : return CreditorTypeList.createDefinition (this);
      case "AJUSTES"          : return WarehouseAdjustmentList.createDefinition (this);
      case "AJUSTIPOS"        : return AdjustmentTypeList.createDefinition (this);
      case "ALMACENES"        : return WarehouseList.createDefinition (this);
      case "ARTCOLORES"       : return SeriesTypeWindow.createColorTable (this);
      case "ARTICETIQ"        : return LabelModule.buildTableConfig (this);
      // ArticleEditor provides four different builders. ARTSERALM and ArtSerAlmMultiple differ
      // only in the boolean passed, false and true.
      case "ARTICULOS"        : return ArticleEditor.createArticleSeriesTab (this, this.dataModule);
      // ArticulosRefProveedor and ReferenciasProveedores both return
      // SupplierRefForm.createReferenceGrid, so the two keys give the same listing.
      case "ArticulosRefProveedor": return SupplierRefForm.createReferenceGrid (this);
      case "ARTSERALM"        : return ArticleEditor.createWarehouseSeriesTab (this, this.dataModule, false);
      case "ArtSerAlmMultiple": return ArticleEditor.createWarehouseSeriesTab (this, this.dataModule, true);
      case "ArtSerAlmStock"   : return ArticleEditor.createWarehouseSeriesDialog (this, this.dataModule);
      case "ARTSERIES"        : return ArticleEditor.createSeriesDialog (this, this.dataModule);
      case "ARTSERTIP"        : return SeriesTypeWindow.createSeriesTypeTable (this);
      case "ARTTALLAS"        : return SeriesTypeWindow.createSizeTable (this);
      case "ATRANSPORTES"     : return TransportAgencyWindow.createCatalog (this, this.environment);
      case "AVISOS"           : return AvisosWindow.createListDefinition (this, this.environment);
      case "BANTARJETAS"      : return BankCardsWindow.createBankCardsWindow (this, this.environment);
      case "CAJASCPV"         : return MiscCashForm.createDefinition (this);
      case "CAJASPV"          : return PosCashForm.createDefinition (this);
      case "CAJASPVH"         : return CashRegisterWindow.buildQuery (this);
      case "CATEGORIAS"       : return new FormDescriptor (this, "Categorías", command, 2, 30);
      case "CENTROSTRAB"      : return new FormDescriptor (this, "Centros de trabajo", command, 3, 40);
      case "CLIENTEST"        : return ClientTypeWindow.createTypesCatalog (this);
      case "ClientesOper"     : return OperatorClientsWindow.createList (this, this.environment);
      case "CLIRUTAS"         : return new FormDescriptor (this, "Rutas de clientes", command, 2, 30);
      case "COMALBARANES"     : return PurchaseDeliveryNotesWindow.createDeliveryNotesList (this, this.environment);
      case "ComAlbaranesPdtesProveedor": return PurchaseDeliveryNotesWindow.createPendingNotesList (this);
      case "COMANDAS"         : return OrderWindow.listing (this);
      case "COMANPDTPAG"      : return OrderWindow.unpaidListing (this);
      case "COMANZONAS"       : return ComandaZonaWindow.listing (this);
      case "COMFACTURAS"      : return PurchaseInvoiceWindow.listing (this, this.environment);
      case "COMOFERTAS"       : return PurchaseOfferWindow.createOfferGrid (this, this.environment);
      // OrderWindow2 builds both purchase and sales order listings. "COMPRAS" here and "VENTAS"
      // below choose the side for the orders, pending orders, pending summary and pending lines
      // queries.
      case "COMPEDIDOS"       : return OrderWindow2.createOrdersQuery (this, this.environment, "COMPRAS");
      case "ComPedidosPdtes"  : return OrderWindow2.createPendingOrdersQuery (this, this.environment, "COMPRAS");
      case "ComPedidosPdtesProveedor": return OrderWindow2.createPendingSummaryQuery (this, this.environment, "COMPRAS");
      case "ComPedidosLineasPdtes": return OrderWindow2.createPendingLinesQuery (this, "COMPRAS");
      case "COMPEDSER"        : return OrderSeriesForm.createSeriesTable (this);
      case "COMPREVISION"     : return PurchaseForecastForm.createForecastTable (this, this.dataModule);
      case "CONTRATOS"        : return ContractForm.createContractTable (this, this.environment);
      case "DEPARTAMENTOS"    : return DepartmentWindow.listing (this);
      case "FABRICACION"      : return ManufacturingWindow.listing (this);
      case "FabricacionSituacion": return ManufacturingWindow.situationListing (this);
      case "FABSERIES"        : return ManufacturingSeriesWindow.buildSeriesTable (this);
      case "FAMILIAS"         : return FamilyWindow.buildTable (this);
      case "FESTIVOS"         : return HolidayFrame.createDefinition (this);
      case "FORARTICETIQ"     : return LabelFormatFrame.createDefinition (this);
      case "FORATBULTOS"      : return PackageLabelFrame.createDefinition (this);
      case "FORATORDENES"     : return PickupFormatPanel.createFormat (this);
      case "FORAVISOS"        : return NoticeFormsForm.listing (this);
      case "FORCOMFAC"        : return PurchaseInvoiceForms.buildDescriptor (this);
      case "FORCOMOFER"       : return PurchaseOfferFormForms.buildDescriptor (this);
      case "FORCOMPED"        : return PurchaseFormats.createDescriptor (this);
      case "FORTRABAJOS"      : return JobFormatFrame.createDescriptor (this);
      case "FORPRESUP"        : return BudgetFormats.createDescriptor (this);
      case "FORTICKETS"       : return TicketFormatFrame.createDescriptor (this);
      case "FORTRASPASOS"     : return TransferNoteFormats.createDescriptor (this);
      case "FORVENALB"        : return SalesNoteFormats.createDescriptor (this);
      case "FORVENALBPACK"    : return PackingFormatDialog.createFormat (this);
      case "FORVENFAC"        : return InvoiceFormatsDialog.createFormDefinition (this);
      case "FORVENPED"        : return SalesOrderFormat.buildDefinition (this);
      case "IDIOMAS"          : return new FormDescriptor (this, "Idiomas", command, -5, 30);
      case "MOTIVANUL"        : return new FormDescriptor (this, "Motivos de anulación", command, 2, 30);
      case "NotasPdtes"       : return PendingNotesQuery.buildPendingView (this, this.environment);
      case "OPERARIOS"        : return OperatorEditor.listing (this, this.environment);
      case "OPERCLIENTES"     : return OperatorClientsWindow.createList (this, this.environment);
      case "TRABAJOS"         : return JobWindow.listing (this, this.environment);
      case "PackingList"      : return PackingListForm.createPackingGrid (this, this.environment);
      case "PackingListPdt"   : return PackingListForm.createUnpackedGrid (this, this.environment);
      case "Prefacturas"      : return ProformaInvoiceFrame.createPrefacturaWindow (this, this.environment);
      case "PREFIJOSPV"       : return BarcodePrefixPanel.buildQuery (this);
      case "PRESUPSERIES"     : return QuoteSeriesPanel.buildQuery (this);
      case "PRESUPUESTOS"     : return QuoteBasePanel.buildQuery (this, this.environment);
      case "PROVEEDOREST"     : return SupplierTypesModule.createTypeDefinition (this);
      case "PROYECTOS"        : return ProjectPanel.buildTable (this, this.environment);
      case "PVTACTIL"         : return TouchPosConfigForm.createBrowseGrid (this);
      case "ReferenciasProveedores": return SupplierRefForm.createReferenceGrid (this);
      case "SEGTIPOS"         : return new FormDescriptor (this, "Conceptos de seguimiento", command, 3, 30);
      case "TAREAS"           : return new FormDescriptor (this, "Tareas", command, -10, 30);
      case "TARIFAS"          : return TarifaEspecialDialog.crearVentana (this);
      case "TBAIENV"          : return TicketBaiSubmissionsWindow.createSubmissionsDef (this);
      case "TICKETS"          : return SalesDocumentFrame.buildDocumentsTable (this, this.environment);
      case "TicketsDiaTipo"   : return PendingNotesQuery.newTicketsView (this, this.environment);
      case "TIPOSART"         : return ArticleTypeFrame.buildTypesTable (this);
      case "TPORTES"          : return ShippingTypesFrame.buildTable (this);
      case "TRASPASOS"        : return TransferDialog.buildTransferList (this);
      case "VenAlbaranesPdtesCliente": return DeliveryNoteMaster.buildPendingView (this);
      case "VENALBARANES"     : return DeliveryNoteMaster.buildListView (this, this.environment);
      case "VENFACTURAS"      : return InvoiceWindow.listing (this, this.environment);
      case "VENPEDIDOS"       : return OrderWindow2.createOrdersQuery (this, this.environment, "VENTAS");
      case "VenPedidosPdtes"  : return OrderWindow2.createPendingOrdersQuery (this, this.environment, "VENTAS");
      case "VenPedidosPdtesCliente": return OrderWindow2.createPendingSummaryQuery (this, this.environment, "VENTAS");
      // VenPedidosPdtesSerie is the one pending sales listing not built by OrderWindow2; it comes
      // from SalesOrderWindow.
      case "VenPedidosPdtesSerie": return SalesOrderWindow.pendingBySeriesListing (this, this.environment);
      case "VenPedidosLineasPdtes": return OrderWindow2.createPendingLinesQuery (this, "VENTAS");
      case "VENPEDSER"        : return SalesSeriesForm.listing (this);
      case "VENSEGUROS"       : return new FormDescriptor (this, "Aseguradoras de ventas", command, 2, 40);
      case "VENSERIES"        : return DeliverySeriesForm.listing (this);
      case "WCATEGORIAS"      : return WebCategoryForm.describe (this);
    }
    // Keys not matched here are resolved by the superclass.
    return super.createListing (command);
  }
}
