/*
 * Builds the menu tree for the sales application on top of BaseMenuTree's helpers. The constructor
 * adds six sections under the inherited environment node (warehouse, purchases, sales, POS, jobs
 * and web), then a separate options menu through the addMenu overload that takes no parent. Each
 * section creates submenus with addMenu, whose returned node becomes the parent for further calls,
 * and fills them with addItem, addReport and addProcess entries made of a string key, a label and,
 * for some, an icon. Overridden base hooks either call super and append, or skip super and supply
 * their own entries. The protected helpers each cover one slice of a section, so a subclass can
 * swap that slice in place.
 */
package app.sales;

public class MenuTree extends BaseMenuTree {

    /**
     * Sections are added in this sequence, after the base constructor has finished. Most of these
     * methods are protected, so a subclass override runs here before that subclass's own field
     * initializers. addWebMenus is private and runs as written.
     */
    public MenuTree() {
        addWarehouseMenus();
        addPurchaseMenus();
        addSalesMenus();
        addPosMenus();
        addJobsMenus();
        addWebMenus();
        addOptionMenus();
    }

    @Override
    protected void addStaffMenus(MenuNode parent) {
        // super runs first, so the base class's staff entries come before the three submenus and
        // the e-mail log item added here.
        super.addStaffMenus(parent);
        // addMenu returns the new submenu, which the private helper fills; the string passed here
        // is the submenu's title.
        addWorkersMenu(addMenu(parent, "Operarios"));
        addPotentialClientsMenu(addMenu(parent, "Posibles clientes"));
        addFollowUpMenu(addMenu(parent, "Seguimiento"));
        addItem(parent, "ENVIOMAIL", "Registro de envíos por e-mail");
    }

    @Override
    protected void addCustomerMenus(MenuNode parent) {
        // super is not called, so this override adds none of the base version's entries and
        // supplies its own list instead.
        addItem(parent, "CLIENTES", "Mantenimiento");
        addItem(parent, "ClientesConsulta", "Consulta");
        addItem(parent, "TIPOSCLI", "Clasificación");
        addReport(parent, "FichasClientes", "Fichas");
        addItem(parent, "CLIENTEST", "Tipos");
        // The three sales reports sit between Tipos and Consumo de artículos; overriding
        // addSalesCustomerMenus changes only that block and keeps its position.
        addSalesCustomerMenus(parent);
        addReport(parent, "ClientesConsumo", "Consumo de artículos");
        addReport(parent, "ArticulosPdtesCliente", "Pendiente de servir");
        addItem(parent, "TARIFAS", "Tarifas especiales");
        addReport(parent, "CliTarifas", "Tarifas por cliente");
        // CLIREFART is passed once to addItem and once to addReport, each with its own label.
        addItem(parent, "CLIREFART", "Referencias de artículos");
        addReport(parent, "CLIREFART", "Listado ref. artículos");
    }

    /**
     * Protected hook called only from addCustomerMenus in this class, so a subclass can replace
     * just these reports.
     */
    protected void addSalesCustomerMenus(MenuNode parent) {
        addReport(parent, "VentasClientes", "Ventas de artículos");
        addReport(parent, "VentasMensualesCliente", "Ventas mensuales por cliente");
        addReport(parent, "BeneficiosClientes", "Beneficios de artículos");
    }

    @Override
    protected void addSupplierMenus(MenuNode parent) {
        // Like addCustomerMenus, this does not call super, so the base version's supplier entries
        // are not added by this override.
        addItem(parent, "PROVEEDORES", "Mantenimiento");
        addItem(parent, "ProveedoresConsulta", "Consulta");
        addItem(parent, "TIPOSPRO", "Clasificación");
        addReport(parent, "FichasProveedores", "Fichas");
        addItem(parent, "PROVEEDOREST", "Tipos");
        // Block of four supplier reports placed before the tariff entries.
        addSupplierItemMenus(parent);
        // ProTarifas is used for both an item and a report.
        addItem(parent, "ProTarifas", "Tarifas");
        addReport(parent, "ProTarifas", "Listado de tarifas");
    }

    /**
     * Protected hook for the supplier reports, called only from addSupplierMenus.
     */
    protected void addSupplierItemMenus(MenuNode parent) {
        addReport(parent, "ComprasProveedores", "Compras de artículos");
        addReport(parent, "ProveedoresConsumo", "Consumo de artículos");
        addReport(parent, "ArticulosPdtesProveedor", "Pendiente de recibir");
        addReport(parent, "ProInventario", "Inventario");
    }

    @Override
    protected void addCreditorMenus(MenuNode parent) {
        // No super call here either; this override supplies the creditor entries itself.
        addItem(parent, "ACREEDORES", "Mantenimiento");
        addItem(parent, "AcreedoresConsulta", "Consulta");
        addItem(parent, "TIPOSACR", "Clasificación");
        addReport(parent, "FichasAcreedores", "Fichas");
        addItem(parent, "ACREEDOREST", "Tipos");
    }

    @Override
    protected void addRepresentativeMenus(MenuNode parent) {
        // Keeps the base representative entries and appends seven reports after them.
        super.addRepresentativeMenus(parent);
        addReport(parent, "FichasRepresentantes", "Fichas");
        addReport(parent, "ComisionesVentas", "Comisiones de ventas");
        addReport(parent, "ComisionesCobros", "Comisiones de cobros");
        addReport(parent, "RepVenCli", "Ventas de clientes");
        addReport(parent, "RepVenArt", "Ventas de artículos");
        addReport(parent, "RepVenSemanas", "Ventas semanales");
        addReport(parent, "ArticulosPdtesRepresentante", "Pendiente de servir");
    }

    /**
     * Private and called only from addStaffMenus with the Operarios submenu, so subclasses cannot
     * override it.
     */
    private void addWorkersMenu(MenuNode parent) {
        addItem(parent, "OPERARIOS", "Mantenimiento");
        addReport(parent, "OPERHORAS", "Registro horario");
        addItem(parent, "CENTROSTRAB", "Centros de trabajo");
        // DepurarOperHoras is the only process entry in this submenu.
        addProcess(parent, "DepurarOperHoras", "Depuración registro horario");
        addItem(parent, "ClientesOper", "Posibles clientes");
        addReport(parent, "OperariosTrabajos", "Trabajos");
        addReport(parent, "OperariosHoras", "Horas trabajos");
        addReport(parent, "BeneficiosOperarios", "Beneficios");
    }

    private void addPotentialClientsMenu(MenuNode parent) {
        // OPERCLIENTES appears as both item and report; ClientesOper in the workers menu is a
        // separate key.
        addItem(parent, "OPERCLIENTES", "Mantenimiento");
        addReport(parent, "FichasOperClientes", "Fichas");
        addReport(parent, "OPERCLIENTES", "Listado");
    }

    private void addFollowUpMenu(MenuNode parent) {
        addReport(parent, "SegPersonal", "Listado");
        addItem(parent, "SEGTIPOS", "Conceptos");
    }

    protected void addWarehouseMenus() {
        // environment is the inherited root node; every section in this class except the options
        // menu hangs from it.
        MenuNode parent = addMenu(environment, "Almacén");

        MenuNode items = addMenu(parent, "Artículos");
        addItem(items, "ARTICULOS", "Mantenimiento");
        addItem(items, "TIPOSART", "Clasificación");
        addItem(items, "ARTSERTIP", "Tipos de series");
        // Hook for article reports, placed right after Tipos de series.
        addArticleMenus(items);
        addReport(items, "ArticTarifas", "Tarifas de artículos");
        addReport(items, "NcsArticulos", "Necesidades");
        // Expiry entries come between Necesidades and Cánones, supplied by the addExpiryMenus
        // hook.
        addExpiryMenus(items);
        addReport(items, "CANONES", "Cánones");
        addItem(items, "TarifasArt", "Tarifas especiales");
        // TARIFASPRO is added as item and report with the same label, so the two calls differ only
        // in the add method used.
        addItem(items, "TARIFASPRO", "Tarifas de proveedores");
        addReport(items, "TARIFASPRO", "Tarifas de proveedores");
        addItem(items, "ARTICETIQ", "Etiquetas");
        addReport(items, "ARTICETIQ", "Impresión de etiquetas");
        // The four-argument overload attaches an icon; AppIcons.config is used on format,
        // configuration, parameter and certificate entries throughout this class.
        addItem(items, "FORARTICETIQ", "Formatos de etiquetas", AppIcons.config);
        addProcess(items, "PreciosActualizar", "Actualización de precios");
        addProcess(items, "ImportarArticulos", "Importación de artículos");
        addProcess(items, "ImportarArtFotos", "Importación de fotos");

        // ARTICDESGL is passed to addItem, addReport and addProcess, giving three entries under
        // one key in Desgloses.
        MenuNode breakdowns = addMenu(parent, "Desgloses");
        addItem(breakdowns, "ARTICDESGL", "Mantenimiento");
        addReport(breakdowns, "ARTICDESGL", "Listado");
        addReport(breakdowns, "ArticDesglComprobar", "Comprobación de precios");
        addProcess(breakdowns, "ARTICDESGL", "Actualización de precios");

        // ---- Fabricación ----
        addManufacturingMenus(addMenu(parent, "Fabricación"));

        // Unlike manufacturing, the family and warehouse helpers create their own submenu, so an
        // override also decides whether that submenu exists.
        addFamilyMenus(parent);

        addWarehousesMenus(parent);

        // The caller creates Traspasos and adds the formats item after the hook, so FORTRASPASOS
        // stays last whatever addTransfersMenus adds.
        MenuNode transfers = addMenu(parent, "Traspasos");
        addTransfersMenus(transfers);
        addItem(transfers, "FORTRASPASOS", "Formatos", AppIcons.config);

        // menu holds the Ajustes submenu; addWarehousesMenus has its own local of the same name.
        MenuNode menu = addMenu(parent, "Ajustes");
        addItem(menu, "AJUSTES", "Mantenimiento");
        addItem(menu, "AJUSTIPOS", "Tipos");
        addReport(menu, "AJUSTES", "Listado");
        addProcess(menu, "StockActualizar", "Actualización de stock");
        addProcess(menu, "StockImportar", "Importación de stock");

        // Hook entries go first, then two fixed purchase reports follow.
        MenuNode purchaseReports = addMenu(parent, "Inf. de compras");
        addPurchaseReportMenus(purchaseReports);
        addReport(purchaseReports, "ArticConsumoPro", "Consumo de proveedores");
        addReport(purchaseReports, "ArticulosPdtesRecibir", "Pendiente de recibir");

        // Same layout as purchases: hook entries first, then three fixed sales reports.
        MenuNode salesReports = addMenu(parent, "Inf. de ventas");
        addSalesReportMenus(salesReports);
        addReport(salesReports, "ArticConsumoCli", "Consumo de clientes");
        addReport(salesReports, "ArticulosPdtesServir", "Pendiente de servir");
        addReport(salesReports, "VentasMensuales", "Ventas mensuales");

        // Added directly to parent after all submenus, as in the other sections.
        addProcess(parent, "DepurarAlmacen", "Depuración");

        addItem(parent, "PARGEST", "Configuración", AppIcons.config);
    }

    /**
     * Hook for article reports; this default adds only the ARTICULOS listing.
     */
    protected void addArticleMenus(MenuNode parent) {
        addReport(parent, "ARTICULOS", "Listado");
    }

    /**
     * Hook for expiry reports; this default adds a single Caducidades report.
     */
    protected void addExpiryMenus(MenuNode parent) {
        addReport(parent, "Caducidades", "Caducidades");
    }

    /**
     * Hook filling the start of Inf. de ventas.
     */
    protected void addSalesReportMenus(MenuNode parent) {
        addReport(parent, "VentasArticulos", "Ventas");
        addReport(parent, "BeneficiosArticulos", "Beneficios");
    }

    /**
     * Hook filling the start of Inf. de compras.
     */
    protected void addPurchaseReportMenus(MenuNode parent) {
        addReport(parent, "ComprasArticulos", "Compras");
    }

    /**
     * Receives the Fabricación submenu already created by addWarehouseMenus; FABRICACION is both
     * an item and a report.
     */
    protected void addManufacturingMenus(MenuNode parent) {
        addItem(parent, "FABRICACION", "Mantenimiento");
        addReport(parent, "FABRICACION", "Listado");
        addProcess(parent, "FabricacionFinalizar", "Finalización");
        addItem(parent, "FABSERIES", "Series");
    }

    /**
     * Creates Familias itself under parent, so an override that adds nothing leaves no Familias
     * submenu.
     */
    protected void addFamilyMenus(MenuNode parent) {
        MenuNode families = addMenu(parent, "Familias");
        addItem(families, "FAMILIAS", "Mantenimiento");
        addReport(families, "FAMILIAS", "Listado");
    }

    /**
     * Creates the Almacenes submenu; here the reports come before the ALMACENES maintenance item.
     */
    protected void addWarehousesMenus(MenuNode parent) {
        MenuNode menu = addMenu(parent, "Almacenes");
        addReport(menu, "AlmInventario", "Inventario");
        addReport(menu, "AlmMovimientos", "Movimientos");
        addReport(menu, "AlmRecuento", "Recuento");
        addReport(menu, "StockMaxMin", "Máximos y mínimos");
        addReport(menu, "ARTSERALM", "Stock por series");
        addReport(menu, "Trazabilidad", "Trazabilidad");
        addItem(menu, "ALMACENES", "Mantenimiento");
        addReport(menu, "ALMACENES", "Listado");
        addReport(menu, "AlmComprobacion", "Comprobación");
    }

    /**
     * Receives the Traspasos submenu; the caller adds the formats entry after this.
     */
    protected void addTransfersMenus(MenuNode parent) {
        addItem(parent, "TRASPASOS", "Mantenimiento");
        addReport(parent, "TRASPASOS", "Listado");
    }

    protected void addPurchaseMenus() {
        // The orders and invoices submenus are filled by protected hooks, the others inline.
        MenuNode parent = addMenu(environment, "Compras");

        addOrdersMenus(addMenu(parent, "Pedidos"));

        MenuNode items = addMenu(parent, "Albaranes");
        addItem(items, "COMALBARANES", "Mantenimiento");
        addReport(items, "COMALBARANES", "Listado");
        addProcess(items, "ImportarComAlbaranes", "Importación");

        addPurchaseInvoicesMenus(addMenu(parent, "Facturas"));

        MenuNode forecast = addMenu(parent, "Previsión");
        addItem(forecast, "COMPREVISION", "Mantenimiento");
        // COMPREVISION is item, process and report within Previsión.
        addProcess(forecast, "COMPREVISION", "Generación");
        addProcess(forecast, "ComPrevisionAsignar", "Asignación");
        addReport(forecast, "COMPREVISION", "Listado");

        // items is reused for the Ofertas submenu once Albaranes is filled.
        items = addMenu(parent, "Ofertas");
        addItem(items, "COMOFERTAS", "Mantenimiento");
        addReport(items, "COMOFERTAS", "Listado");
        addProcess(items, "MailComOfertas", "Envío por e-mail");
        addItem(items, "FORCOMOFER", "Formatos", AppIcons.config);

        addProcess(parent, "DepurarCompras", "Depuración");
        addItem(parent, "PARCOMPRAS", "Configuración", AppIcons.config);
    }

    /**
     * Receives the purchase Pedidos submenu created by addPurchaseMenus.
     */
    protected void addOrdersMenus(MenuNode parent) {
        addItem(parent, "COMPEDIDOS", "Mantenimiento");
        addProcess(parent, "ComPedidosRecibir", "Recepción");
        addReport(parent, "COMPEDIDOS", "Listado");
        addReport(parent, "ComPedidosFichas", "Fichas");
        addProcess(parent, "MailComPedidos", "Envío por e-mail");
        addReport(parent, "ComPedLinFServicio", "Artículos pendientes");
        addReport(parent, "ComPedidosDesfaseFecha", "Desfase de fecha");
        addReport(parent, "ComPedidosDesfaseUnidades", "Desfase de unidades");
        addItem(parent, "COMPEDSER", "Series");
        addItem(parent, "FORCOMPED", "Formatos", AppIcons.config);
        addProcess(parent, "ImportarComPedidos", "Importación");
    }

    /**
     * In Facturas the Recepción process precedes the maintenance item.
     */
    protected void addPurchaseInvoicesMenus(MenuNode parent) {
        addProcess(parent, "ComFacturasRecibir", "Recepción");
        addItem(parent, "COMFACTURAS", "Mantenimiento");
        addReport(parent, "COMFACTURAS", "Listado");
        addReport(parent, "ComFacPrn", "Impresión");
        addReport(parent, "Facturae", "Facturae");
        addItem(parent, "FORCOMFAC", "Formatos", AppIcons.config);
    }

    protected void addSalesMenus() {
        // Eight submenus, each created inline and passed to its helper, then two direct entries;
        // the invoicing, TicketBAI, quotes and contracts helpers are private and cannot be
        // overridden.
        MenuNode parent = addMenu(environment, "Ventas");

        addSalesOrdersMenus(addMenu(parent, "Pedidos"));

        addSalesDeliveryMenus(addMenu(parent, "Albaranes"));

        addSalesInvoiceMenus(addMenu(parent, "Facturación"));

        addTbaiMenus(addMenu(parent, "TicketBAI"));

        addTransportMenus(addMenu(parent, "Transportes"));

        addQuoteMenus(addMenu(parent, "Presupuestos"));

        addContractMenus(addMenu(parent, "Contratos"));

        addInsuranceMenus(addMenu(parent, "Aseguradoras"));

        addProcess(parent, "DepurarVentas", "Depuración");
        addItem(parent, "PARVENTAS", "Configuración", AppIcons.config);
    }

    protected void addPosMenus() {
        // The point-of-sale process and TicketBAI sending come first, directly under TPV.
        MenuNode parent = addMenu(environment, "TPV");

        addProcess(parent, "TPV", "Punto de venta");
        addProcess(parent, "TbaiTpvRun", "TicketBAI - envío");

        // Historial holds the ticket and cash-register history entries.
        MenuNode items = addMenu(parent, "Historial");

        addItem(items, "TICKETS", "Documentos");

        addItem(items, "CAJASPVH", "Consulta de cajas");
        addProcess(items, "TicketsLinBuscar", "Búsqueda");
        addReport(items, "TICKETS", "Listado");
        addReport(items, "TpvNotas", "Notas pendientes");
        addReport(items, "TpvVentas", "Ventas");
        addReport(items, "TpvVendedor", "Ventas por vendedor");
        addReport(items, "TpvPeriodo", "Ventas por periodo");
        addReport(items, "TpvRollo", "Rollo de tickets");

        // items is reused for the Configuración submenu.
        items = addMenu(parent, "Configuración");
        addItem(items, "CAJASPV", "Cajas");
        addItem(items, "BANTARJETAS", "Tarjetas bancarias");
        addItem(items, "PVTACTIL", "Config. TPV táctil");
        addItem(items, "PREFIJOSPV", "Prefijos cód. barras");
        addItem(items, "FORTICKETS", "Formatos de tickets", AppIcons.config);

        // Remaining entries go directly under TPV, after both submenus.
        addItem(parent, "COMANDAS", "Comandas");
        addItem(parent, "COMANZONAS", "Zonas de comandas");
        addProcess(parent, "PVCANJES", "Facturación de tickets");
        addProcess(parent, "CosTpvActualizar", "Actualiz. de costes");
        addItem(parent, "PARTPV", "Parámetros", AppIcons.config);
    }

    /**
     * VenPedidosServir sits between maintenance and the reports from addSalesOrderListMenus.
     */
    protected void addSalesOrdersMenus(MenuNode parent) {
        addItem(parent, "VENPEDIDOS", "Mantenimiento");
        addProcess(parent, "VenPedidosServir", "Servicio");
        addSalesOrderListMenus(parent);
        addItem(parent, "VENPEDSER", "Series");
        addItem(parent, "FORVENPED", "Formatos", AppIcons.config);
        addProcess(parent, "ImportarVenPedidos", "Importación");
    }

    /**
     * Hook for the order reports; whatever an override adds is followed by Series, Formatos and
     * Importación.
     */
    protected void addSalesOrderListMenus(MenuNode parent) {
        addReport(parent, "VENPEDIDOS", "Listado");
        addReport(parent, "VenPedidosFichas", "Fichas");
        addReport(parent, "NcsPedidos", "Necesidades");
        addReport(parent, "VenPedidosResumen", "Resumen");
        addReport(parent, "VenPedLinFServicio", "Artículos pendientes");
        addReport(parent, "VenPedidosDesfaseFecha", "Desfase de fecha");
    }

    /**
     * Albaranes submenu of Ventas, filled entirely here.
     */
    protected void addSalesDeliveryMenus(MenuNode parent) {
        addItem(parent, "VENALBARANES", "Mantenimiento");
        addReport(parent, "VENALBARANES", "Listado");
        addProcess(parent, "VenAlbLinBuscar", "Búsqueda");
        addReport(parent, "VenAlbPrn", "Impresión");
        addItem(parent, "VENSERIES", "Series");
        addProcess(parent, "VenAlbPdtesMail", "Envío pdtes. e-mail");
        addProcess(parent, "CosVenActualizar", "Actualiz. de costes");
        addItem(parent, "CLIRUTAS", "Rutas de clientes");
        addItem(parent, "FORVENALB", "Formatos", AppIcons.config);
        addProcess(parent, "ImportarVenAlbaranes", "Importación");
    }

    /**
     * Private, so invoicing entries are fixed; VENFACTURAS is both the Manual process and the
     * maintenance item.
     */
    private void addSalesInvoiceMenus(MenuNode parent) {
        addProcess(parent, "VENFACTURAS", "Manual");
        addProcess(parent, "VenFacturasAuto", "Automática");
        addReport(parent, "VenFacPdt", "Pendiente");
        addItem(parent, "VENFACTURAS", "Mantenimiento");
        addReport(parent, "VENFACTURAS", "Listado");
        addReport(parent, "VenFacPrn", "Impresión");
        addReport(parent, "Recibos", "Impresión de recibos");
        addProcess(parent, "VenFacturasMail", "Envío de e-mail");
        addProcess(parent, "VenFacturasArchivar", "Archivo");
        addItem(parent, "FacSeries", "Series");
        addItem(parent, "FORVENFAC", "Formatos", AppIcons.config);
    }

    /**
     * Private TicketBAI submenu; its last entry carries AppIcons.about.
     */
    private void addTbaiMenus(MenuNode parent) {
        addProcess(parent, "TbaiEnviar", "Envío");
        addItem(parent, "TBAIENV", "Consulta");
        addProcess(parent, "TbaiAbout", "Acerca de", AppIcons.about);
    }

    /**
     * Each pending and manual pair of transport reports is followed by its formats item with the
     * config icon.
     */
    protected void addTransportMenus(MenuNode parent) {
        addItem(parent, "PackingList", "Packing list");
        addItem(parent, "FORVENALBPACK", "Formatos de packing list", AppIcons.config);
        addReport(parent, "VenAlbAtPrnOrd", "Órdenes pendientes");
        addReport(parent, "AtOrdenes", "Órdenes manuales");
        addItem(parent, "FORATORDENES", "Formatos de ordenes", AppIcons.config);
        addReport(parent, "VenAlbAtPrnBul", "Etiquetas pendientes");
        addReport(parent, "AtBultos", "Etiquetas manuales");
        addItem(parent, "FORATBULTOS", "Formatos de etiquetas", AppIcons.config);
        addItem(parent, "ATRANSPORTES", "Agencias");
        addReport(parent, "VenAlbEnvios", "Envíos por agencia");
        addReport(parent, "VenAlbEnviosFecha", "Envíos por fecha");
    }

    /**
     * Private quote entries.
     */
    private void addQuoteMenus(MenuNode parent) {
        addItem(parent, "PRESUPUESTOS", "Mantenimiento");
        addReport(parent, "PRESUPUESTOS", "Listado");
        addProcess(parent, "PresupLinBuscar", "Búsqueda");
        addReport(parent, "PresupDesviaciones", "Desviaciones");
        addItem(parent, "PRESUPSERIES", "Series");
        addItem(parent, "FORPRESUP", "Formatos", AppIcons.config);
    }

    /**
     * Private contract entries, three of them processes.
     */
    private void addContractMenus(MenuNode parent) {
        addItem(parent, "CONTRATOS", "Mantenimiento");
        addReport(parent, "CONTRATOS", "Listado");
        addProcess(parent, "ContratosFacturar", "Facturación");
        addProcess(parent, "ContratosPartes", "Generación de partes");
        addReport(parent, "ContratosAvisos", "Avisos");
        addReport(parent, "ContratosTrabajos", "Trabajos");
        addReport(parent, "CTOSSEGUI", "Seguimiento");
        addProcess(parent, "ContratosActualizar", "Actualización de precios");
    }

    protected void addInsuranceMenus(MenuNode parent) {
        addItem(parent, "VENSEGUROS", "Mantenimiento");
        addReport(parent, "VentasAseguradas", "Listado");
        addReport(parent, "Riesgos", "Riesgos");
    }

    @Override
    protected void addAuxiliaryTableMenus(MenuNode parent) {
        // Base auxiliary tables first, then languages, freight types and the certificate item.
        super.addAuxiliaryTableMenus(parent);
        addItem(parent, "IDIOMAS", "Idiomas");
        addItem(parent, "TPORTES", "Tipos de portes");
        addItem(parent, "PARKEYSTORE", "Certificado digital", AppIcons.config);
    }

    protected void addJobsMenus() {
        // Direct entries first, then four submenus.
        MenuNode parent = addMenu(environment, "Trabajos");

        addItem(parent, "TRABAJOS", "Mantenimiento");
        addReport(parent, "TRABAJOS", "Listado de trabajos");
        addReport(parent, "TrabajosVentas", "Ventas");
        addReport(parent, "BeneficiosTrabajos", "Beneficios");
        addReport(parent, "TRABAMAT", "Materiales");
        addItem(parent, "FORTRABAJOS", "Formatos de trabajos", AppIcons.config);

        MenuNode items = addMenu(parent, "Avisos");
        addItem(items, "AVISOS", "Mantenimiento");
        addReport(items, "AVISOS", "Listado");
        addItem(items, "FORAVISOS", "Formatos", AppIcons.config);

        // items is reassigned for each following submenu.
        items = addMenu(parent, "Proyectos");
        addItem(items, "PROYECTOS", "Mantenimiento");
        addReport(items, "PROYECTOS", "Listado");
        addReport(items, "PROYECSEGUI", "Seguimiento");

        items = addMenu(parent, "Otros");
        addItem(items, "Prefacturas", "Prefacturas");
        addItem(items, "DEPARTAMENTOS", "Departamentos");
        addItem(items, "CATEGORIAS", "Categorías");
        addItem(items, "MOTIVANUL", "Motivos de anulación");
        addItem(items, "TAREAS", "Tareas");
        addItem(items, "FESTIVOS", "Festivos");
        addItem(items, "PARTRAB", "Configuración", AppIcons.config);

        // The two cost update processes are grouped under their own submenu.
        items = addMenu(parent, "Actualiz. de costes");
        addProcess(items, "CosMatActualizar", "Material");
        addProcess(items, "CosMobActualizar", "Mano de obra");
    }

    private void addWebMenus() {
        // Private, so the Web section is always added as listed.
        MenuNode parent = addMenu(environment, "Web");
        addItem(parent, "WCATEGORIAS", "Categorías");
        addItem(parent, "ArticulosWeb", "Artículos");
        addItem(parent, "TiposCliWeb", "Clasificación clientes");
        addItem(parent, "PARWEB", "Configuración", AppIcons.config);
    }

    /**
     * Opciones
     */
    protected void addOptionMenus() {
        // addMenu without a parent creates this node outside environment; it holds addOption
        // entries rather than items, reports or processes.
        MenuNode options = addMenu("Opciones");
        addOption(options, "CAMBIAR_CONDICIONES_COMPRAS", "Cambiar condiciones en las compras");
        addOption(options, "CAMBIAR_CONDICIONES_VENTAS", "Cambiar condiciones en las ventas");
        addOption(options, "VALORAR_INF_COMPRAS", "Valorar informes de compras");
        addOption(options, "VALORAR_INF_VENTAS", "Valorar informes de ventas");
        addOption(options, "FRM_ARTICULOS_VER_COSTES", "Ver precios de coste en el formulario de artículos");
        addOption(options, "FRM_ARTICULOS_VER_PRECIOS", "Ver precios en el formulario de artículos");
        addOption(options, "VER_COMISIONES_REPRESENTANTES", "Ver comisiones de los representantes");
    }
}
