/*
 * Builds a navigation tree of management screens, reports and processes by calling MenuBase's
 * addItem. Each call gives a parent code, the item's own code and a title, and may add a
 * description, an icon path and an extra string. The full-menu constructor adds a root item and
 * then runs addModules. That method runs the base part first and then attaches this class's
 * warehouse, purchases, sales, point-of-sale, jobs and web groups, followed by a documents entry
 * and the shared "other" group. Each group method registers its own code and then passes it as the
 * parent of its leaves or nested groups, so the tree's shape follows the call nesting.
 */
package app.sales;

/**
 * Entrada del menú de documentos de gestión
 * 
 */
public class NavigationMenu extends MenuBase {

    /**
     * Creación del menú completo
     */
    public NavigationMenu() {
        // Delegates to the full constructor, so an instance built without arguments always gets
        // every group this class defines.
        this(true);
    }
    
    /**
     * Creación del menú
     * @param complete True si es el menú completo
     */
    public NavigationMenu(boolean complete) {
      // The base constructor receives false whatever complete holds. The flag is never passed up
      // and only decides whether this class adds its own items.
      super(false);
      
      // When complete is false nothing else runs here, so the menu holds only what the base
      // constructor set up itself.
      if(complete) {
        //Entrada del menú de gestión
      
        String moduleCode="gest/index";
        
        // The root is the only item in this class added with a null parent. Its code "gest/index"
        // then becomes the parent of every group below, either directly or through addModules.
        addItem(null,moduleCode,"Gestión");
        // Passes null as the module code and the root code as the parent code. The override below
        // hands both to the base version before it adds this class's groups, so the base groups
        // are registered first.
        addModules(null,moduleCode);
      
        // Runs only after addModules returns, so in call order the documents entry comes after all
        // module groups under the root. This is the four-argument form with a description.
        addItem(moduleCode,"cont/documentos","Documentos","Gestión de documentos");
        
        // Runs last, with the root as parent, after the documents entry.
        addOthers(moduleCode);
      }
    }
    
    /**
     * Extends the base module list. The base version runs first with both arguments unchanged,
     * then six groups of this class are attached. moduleCode reaches only the base call, and
     * parentCode is what every group below receives.
     */
    @Override
    protected void addModules(String moduleCode,String parentCode) {
      super.addModules(moduleCode,parentCode);
      
      // Every group call below gets the same parent, so warehouse, purchases, sales, point of
      // sale, jobs and web are siblings added in this order.
      addWarehouse(parentCode);
      
      addPurchases(parentCode);
      
      addSales(parentCode);
      
      addPos(parentCode);
      
      // addJobs and addWeb are private. A subclass can replace the four protected groups by
      // overriding them, but it cannot replace these two.
      addJobs(parentCode);
      
      addWeb(parentCode);
    }

    /**
     * Replaces the base getting-started entry with a single three-argument item that has no
     * children and no description. Nothing in this class calls it; it runs wherever the base class
     * invokes it.
     */
    @Override
    protected void addGettingStarted(String parentCode) {
        //Primeros pasos
        
        addItem(parentCode,"gest/primeros_pasos","Primeros pasos");
    }

    /**
     * Personnel group: registers "gest/personal" under the given parent and hangs ten subgroups
     * off it in a fixed order. Like addGettingStarted, nothing in this class calls it directly.
     */
    @Override
    protected void addPersonnel(String parentCode) {
      //Personal

      String moduleCode="gest/personal";

      // Registered before the subgroup calls, so each of them names a parent code that has already
      // been added.
      addItem(parentCode,moduleCode,"Personal");

      // The first five calls are overrides defined in this class. The next three, addOperators,
      // addPossibleClients and addFollowUp, are private helpers that exist only here.
      addClients(moduleCode);
      
      addSuppliers(moduleCode);
      
      addCreditors(moduleCode);
      
      addSalesReps(moduleCode);
      
      addBanks(moduleCode);
      
      addOperators(moduleCode);
      
      addPossibleClients(moduleCode);
      
      addFollowUp(moduleCode);
      
      // addHumanResources and addTimeTracking are not defined in this class, so the last two
      // subgroups come from their inherited versions.
      addHumanResources(moduleCode);
      
      addTimeTracking(moduleCode);
    }
    
    
    /**
     * Clients subgroup: one group item under the given parent, then fourteen leaves under
     * "gest/clientes". Screens from the "cont/" prefix and the "gest/" prefix sit side by side in
     * the same list.
     */
    @Override
    protected void addClients(String moduleCode) {    
      String clientCode="gest/clientes";
      addItem(moduleCode,clientCode,"Clientes");
      // Four-argument form: parent, code, title and a longer description. Most leaves in this
      // group use it.
      addItem(clientCode,"cont/Frm_CLIENTES","Mantenimiento","Mantenimiento de clientes");
      addItem(clientCode,"gest/Frm_ClientesConsulta","Consulta","Consulta de clientes");
      addItem(clientCode,"cont/Frm_TIPOSCLI","Tipos de clasificación","Tipos de clasificación de clientes");
      addItem(clientCode,"cont/Inf_FichasClientes","Fichas","Fichas de clientes");
      addItem(clientCode,"gest/Frm_CLIENTEST","Tipos","Tipos de clientes");
      addItem(clientCode,"gest/Inf_VentasClientes","Ventas de artículos","Ventas de artículos por cliente");
      // Three-argument form, so only a title is supplied and no description text.
      addItem(clientCode,"gest/Inf_VentasMensualesCliente","Ventas mensuales por cliente");
      // Six-argument form: the icon path "../img/informe.png" plus a sixth string naming
      // "Pro_CosVenActualizar". That is the cost-update process registered under delivery notes,
      // whose own sixth string lists this report's code, so the two items point at each other.
      addItem(clientCode,"gest/Inf_BeneficiosClientes","Beneficios de artículos","Beneficios de artículos por cliente","../img/informe.png","Pro_CosVenActualizar");
      addItem(clientCode,"gest/Inf_ClientesConsumo","Consumo de artículos","Consumo de artículos por cliente");
      addItem(clientCode,"gest/Inf_ArticulosPdtesCliente","Articulos pendientes","Artículos pendientes de servir por cliente");
      addItem(clientCode,"gest/Frm_TARIFAS","Tarifas especiales","Mantenimiento de tarifas especiales");
      addItem(clientCode,"gest/Inf_CliTarifas","Listado de tarifas","Listado de tarifas de artículos por cliente");
      // The " / " in the title groups the two reference items by text only. Both remain direct
      // children of clientCode, and no extra tree level is created.
      addItem(clientCode,"gest/Frm_CLIREFART","Referencias de artículos / Mantenimiento","Mantenimiento de referencias de artículos por cliente");
      addItem(clientCode,"gest/Inf_CLIREFART","Referencias de artículos / Listado","Listado de referencias de artículos por cliente");           
    }

    /**
     * Suppliers subgroup, built like the clients one: a group item under "gest/proveedores"
     * followed by eleven leaves, all in the four-argument form.
     */
    @Override
    protected void addSuppliers(String moduleCode) {    
      String supplierCode="gest/proveedores";
      addItem(moduleCode,supplierCode,"Proveedores");
      addItem(supplierCode,"cont/Frm_PROVEEDORES","Mantenimiento","Mantenimiento de proveedores");
      addItem(supplierCode,"gest/Frm_ProveedoresConsulta","Consulta","Consulta de proveedores");
      addItem(supplierCode,"cont/Frm_TIPOSPRO","Tipos de clasificación","Tipos de clasificación de proveedores");
      addItem(supplierCode,"cont/Inf_FichasProveedores","Fichas","Fichas de proveedores");
      addItem(supplierCode,"gest/Frm_PROVEEDOREST","Tipos","Tipos de proveedores");
      addItem(supplierCode,"gest/Inf_ComprasProveedores","Compras de artículos","Compras de artículos por proveedor");
      addItem(supplierCode,"gest/Inf_ProveedoresConsumo","Consumo de artículos","Consumo de artículos por proveedor");
      addItem(supplierCode,"gest/Inf_ArticulosPdtesProveedor","Articulos pendientes","Artículos pendientes de recibir por proveedor");
      addItem(supplierCode,"gest/Inf_ProInventario","Listado de inventario","Listado de inventario por proveedor");
      // Tariff maintenance and the tariff list are separate leaves with distinct codes, one "Frm_"
      // and one "Inf_", under the same group.
      addItem(supplierCode,"gest/Frm_ProTarifas","Tarifas","Mantenimiento de tarifas de artículos por proveedor");
      addItem(supplierCode,"gest/Inf_ProTarifas","Listado de tarifas","Listado de tarifas de artículos por proveedor");
    }

    /**
     * Creditors subgroup: group item "gest/acreedores" and five four-argument leaves. The first
     * four leaves follow the pattern of the clients and suppliers groups.
     */
    @Override
    protected void addCreditors(String moduleCode) {    
      String creditorCode="gest/acreedores";
      addItem(moduleCode,creditorCode,"Acreedores");
      addItem(creditorCode,"cont/Frm_ACREEDORES","Mantenimiento","Mantenimiento de acreedores");
      addItem(creditorCode,"gest/Frm_AcreedoresConsulta","Consulta","Consulta de acreedores");
      addItem(creditorCode,"cont/Frm_TIPOSACR","Tipos de clasificación","Tipos de clasificación de acreedores");
      addItem(creditorCode,"cont/Inf_FichasAcreedores","Fichas","Fichas de acreedores");
      addItem(creditorCode,"gest/Frm_ACREEDOREST","Tipos","Tipos de acreedores");
    }
    
    /**
     * Sales representatives subgroup: group item "gest/representantes" and eight leaves, all
     * four-argument. Most are commission and sales reports.
     */
    @Override
    protected void addSalesReps(String moduleCode) {    
      String repCode="gest/representantes";
      addItem(moduleCode,repCode,"Representantes");
      addItem(repCode,"cont/Frm_REPRESENTANTES","Mantenimiento","Mantenimiento de representantes");
      addItem(repCode,"cont/Inf_FichasRepresentantes","Fichas","Fichas de representantes");           
      addItem(repCode,"gest/Inf_ComisionesVentas","Comisiones de ventas","Listado de comisiones de ventas");           
      addItem(repCode,"gest/Inf_ComisionesCobros","Comisiones de cobros","Listado de comisiones de cobros");           
      addItem(repCode,"gest/Inf_RepVenCli","Ventas de clientes","Ventas de clientes por representante");           
      addItem(repCode,"gest/Inf_RepVenArt","Ventas de artículos","Ventas de artículos por representante");           
      addItem(repCode,"gest/Inf_RepVenSemanas","Ventas semanales","Ventas semanales por representante");           
      addItem(repCode,"gest/Inf_ArticulosPdtesRepresentante","Pendiente de servir","Artículos pendientes de servir por representante");
    }

    /**
     * Banks subgroup: three leaves. The reconciliation leaf uses the three-argument form, so it
     * has a title but no description.
     */
    @Override
    protected void addBanks(String moduleCode) {    
      String bankCode="gest/bancos";
      addItem(moduleCode,bankCode,"Bancos");
      addItem(bankCode,"cont/Frm_BANCOS","Mantenimiento","Mantenimiento de bancos");                                       
      addItem(bankCode,"cont/Frm_BANCONCIL","Conciliaciones bancarias");                                       
      addItem(bankCode,"cont/Inf_FichasBancos","Fichas","Fichas de bancos");
    }

    /**
     * Operators subgroup, private to this class so subclasses cannot replace it. It adds eight
     * leaves under "gest/operarios"; the time-record and work-centre items give only titles.
     */
    private void addOperators(String moduleCode) {    
      String operatorCode="gest/operarios";
      addItem(moduleCode,operatorCode,"Operarios");
      addItem(operatorCode,"gest/Frm_OPERARIOS","Mantenimiento","Mantenimiento de operarios");                                 
      addItem(operatorCode,"gest/Inf_OPERHORAS","Registro horario");                                 
      addItem(operatorCode,"gest/Frm_CENTROSTRAB","Centros de trabajo");                                 
      addItem(operatorCode,"gest/Pro_DepurarOperHoras","Depuración registro horario","Depuración del registro horario");                                 
      // Has the same title as the sibling group that addPossibleClients creates, but uses a
      // different code, "gest/Frm_ClientesOper" rather than "gest/operclientes".
      addItem(operatorCode,"gest/Frm_ClientesOper","Posibles clientes","Posibles clientes por operario");                                 
      addItem(operatorCode,"gest/Inf_OperariosTrabajos","Trabajos","Listado de trabajos por operario");                                 
      addItem(operatorCode,"gest/Inf_OperariosHoras","Horas trabajos","Informe de horas en trabajos del operario");                                 
      // The operators' benefits report is one of the codes named by the labour cost-update process
      // in addJobs.
      addItem(operatorCode,"gest/Inf_BeneficiosOperarios","Beneficios","Informe de beneficios por operario");                                 
    }
    
    /**
     * Possible-clients subgroup under "gest/operclientes", with maintenance, record-card and list
     * leaves, all four-argument.
     */
    private void addPossibleClients(String moduleCode) {    
      String possibleClientCode="gest/operclientes";
      addItem(moduleCode,possibleClientCode,"Posibles clientes");
      addItem(possibleClientCode,"gest/Frm_OPERCLIENTES","Mantenimiento","Mantenimiento de posibles clientes");                                 
      addItem(possibleClientCode,"gest/Inf_FichasOperClientes","Fichas","Fichas de posibles clientes");                                 
      addItem(possibleClientCode,"gest/Inf_OPERCLIENTES","Listado","Listado de posibles clientes");                                 
    }

    /**
     * Follow-up subgroup under "gest/seguimiento", with a list leaf and a concepts leaf.
     */
    private void addFollowUp(String moduleCode) {    
      String followCode="gest/seguimiento";
      addItem(moduleCode,followCode,"Seguimiento");
      addItem(followCode,"gest/Inf_SegPersonal","Listado","Listado de seguimiento");
      addItem(followCode,"gest/Frm_SEGTIPOS","Conceptos","Conceptos de seguimiento");
    }
    
    /**
     * Warehouse group, a protected hook new to this class and not an override. Nested groups for
     * articles, breakdowns, manufacturing, warehouses and adjustments are interleaved with flat
     * leaves, in the order shown.
     */
    protected void addWarehouse(String moduleCode) {    
      // The icon path passed to configuration and format items. Each method that needs it declares
      // its own local copy with the same value.
      String config="../img/configurar.png";
      
      String warehouseCode="gest/almacen";
      addItem(moduleCode,warehouseCode,"Almacén");
      
      // These three nested groups are called before the families leaves, so in call order they
      // come first under "gest/almacen".
      addArticles(warehouseCode);
      
      addBreakdowns(warehouseCode);
      
      addManufacturing(warehouseCode);

      //Familias
      addItem(warehouseCode,"gest/Frm_FAMILIAS","Familias / Mantenimiento","Mantenimiento de familias");                            
      // Families and transfers get no group item of their own. Their titles carry a "Familias / "
      // or "Traspasos / " prefix instead, and they stay direct children of the warehouse item.
      addItem(warehouseCode,"gest/Inf_FAMILIAS","Familias / Listado","Listado de familias");                                 
      
      // Inserted between the families and transfers leaves, so the warehouses subgroup sits
      // between them in call order.
      addWarehouses(warehouseCode);
                        
      //Traspasos
      addItem(warehouseCode,"gest/Frm_TRASPASOS","Traspasos / Mantenimiento","Mantenimiento de albaranes de traspaso");
      addItem(warehouseCode,"gest/Inf_TRASPASOS","Traspasos / Listado","Listado de albaranes de traspaso");
      // Passes the config icon and the string "formatos" as the last two arguments. Most format
      // items in this class use this same pair; the purchase invoice and purchase offer formats
      // use the four-argument form without it.
      addItem(warehouseCode,"gest/Frm_FORTRASPASOS","Traspasos / Formatos","Formatos de albaranes de traspaso",config,"formatos");

      // The adjustments subgroup follows the transfer leaves and comes before the purchase and
      // sales reports.
      addAdjustments(warehouseCode);
      
      addItem(warehouseCode,"gest/Inf_ComprasArticulos","Compras","Informe de compras de artículos");                                 

      addItem(warehouseCode,"gest/Inf_ArticConsumoPro","Consumo de proveedores","Consumo de proveedores por artículo");                                  
      addItem(warehouseCode,"gest/Inf_ArticulosPdtesRecibir","Pendiente de recibir","Listado de artículos pendientes de recibir");                                 
      addItem(warehouseCode,"gest/Inf_VentasArticulos","Ventas","Informe de ventas de artículos");                            
      // Benefits report with the same icon and the same sixth string, "Pro_CosVenActualizar", as
      // the clients' benefits report. The cost-update process names this code in return.
      addItem(warehouseCode,"gest/Inf_BeneficiosArticulos","Beneficios","Informe de beneficios de artículos","../img/informe.png","Pro_CosVenActualizar");                                 
      addItem(warehouseCode,"gest/Inf_ArticConsumoCli","Consumo de clientes","Consumo de clientes por artículo");                                  
      addItem(warehouseCode,"gest/Inf_ArticulosPdtesServir","Pendiente de servir","Listado de artículos pendientes de servir");                                 
      addItem(warehouseCode,"gest/Inf_VentasMensuales","Ventas mensuales","Ventas mensuales de artículos");
      
      // Purge and configuration are the last two leaves. Configuration uses the five-argument
      // form: an icon with no sixth string.
      addItem(warehouseCode,"gest/Pro_DepurarAlmacen","Depuración","Depuración de almacén");
      addItem(warehouseCode,"gest/Frm_PARGEST","Configuración","Configuración de almacén",config);
    }

    /**
     * Articles subgroup under "gest/articulos" with seventeen leaves, covering maintenance, lists,
     * tariffs, labels, price updates and imports.
     */
    protected void addArticles(String moduleCode) {    
      String config="../img/configurar.png";
      
      String articlesCode="gest/articulos";
      addItem(moduleCode,articlesCode,"Artículos");
      // Six-argument call with a null icon. Only the sixth string, "Frm_IDIOMAS", is supplied;
      // "gest/Frm_IDIOMAS" itself is registered later, in addOthers.
      addItem(articlesCode,"gest/Frm_ARTICULOS","Mantenimiento","Mantenimiento de artículos",null,"Frm_IDIOMAS");
      addItem(articlesCode,"gest/Frm_TIPOSART","Tipos de clasificación","Tipos de clasificación de artículos");
      addItem(articlesCode,"gest/Frm_ARTSERTIP","Tipos de series","Tipos de series de artículos");
      addItem(articlesCode,"gest/Inf_ARTICULOS","Listado","Listado de artículos");
      addItem(articlesCode,"gest/Inf_ArticTarifas","Listado de tarifas","Listado de tarifas de artículos");
      addItem(articlesCode,"gest/Inf_NcsArticulos","Necesidades","Informe de necesidades de artículos");
      addItem(articlesCode,"gest/Inf_Caducidades","Caducidades","Listado de caducidades de artículos");
      addItem(articlesCode,"gest/Inf_CANONES","Cánones","Listado de cánones");
      addItem(articlesCode,"gest/Frm_TarifasArt","Tarifas especiales / Mantenimiento","Mantenimiento de tarifas especiales por artículo");
      addItem(articlesCode,"gest/Frm_TARIFASPRO","Tarifas de proveedores / Mantenimiento","Mantenimiento de tarifas de proveedores por artículo");
      addItem(articlesCode,"gest/Inf_TARIFASPRO","Tarifas de proveedores / Listado","Listado de tarifas de proveedores por artículo");
      addItem(articlesCode,"gest/Frm_ARTICETIQ","Mantenimiento de etiquetas","Mantenimiento de etiquetas de artículos");
      addItem(articlesCode,"gest/Inf_ARTICETIQ","Impresión de etiquetas","Impresión de etiquetas de artículos");
      // Label formats follow the usual format-item pattern: the config icon plus "formatos".
      addItem(articlesCode,"gest/Frm_FORARTICETIQ","Formatos de etiquetas","Formatos de etiquetas de artículos",config,"formatos");
      addItem(articlesCode,"gest/Pro_PreciosActualizar","Actualización de precios","Actualización de precios de artículos");
      addItem(articlesCode,"gest/Pro_ImportarArticulos","Importación","Importación de artículos");
      addItem(articlesCode,"gest/Pro_ImportarArtFotos","Importación de fotos","Importación de fotos de artículos");
    }
    
    /**
     * Breakdowns subgroup. Unlike most group items, this one is given a description; it has four
     * four-argument leaves.
     */
    protected void addBreakdowns(String moduleCode) {    
      String breakdownCode="gest/desgloses";
      addItem(moduleCode,breakdownCode,"Desgloses","Desgloses de artículos");
      addItem(breakdownCode,"gest/Frm_ARTICDESGL","Mantenimiento","Mantenimiento de desgloses de artículos");
      addItem(breakdownCode,"gest/Inf_ARTICDESGL","Listado","Listado de desgloses");                                 
      addItem(breakdownCode,"gest/Inf_ArticDesglComprobar","Comprobación de precios","Desgloses - Comprobación de precios");
      addItem(breakdownCode,"gest/Pro_ARTICDESGL","Actualización de precios","Desgloses - Actualización de precios");
    }

    /**
     * Manufacturing subgroup. The group item's description repeats its title word for word; it
     * adds four leaves, including a finalisation process and series.
     */
    protected void addManufacturing(String moduleCode) {    
      String manufacturingCode="gest/fabricacion";
      addItem(moduleCode,manufacturingCode,"Fabricación","Fabricación");
      addItem(manufacturingCode,"gest/Frm_FABRICACION","Mantenimiento","Mantenimiento de fabricación");
      addItem(manufacturingCode,"gest/Inf_FABRICACION","Listado","Listado de fabricación");
      addItem(manufacturingCode,"gest/Pro_FabricacionFinalizar","Finalización","Finalización de fabricaciones");
      addItem(manufacturingCode,"gest/Frm_FABSERIES","Series","Series de fabricación");
    }

    /**
     * Warehouses subgroup under "gest/almacenes" with nine leaves. Stock and traceability reports
     * come before the maintenance and list of warehouse records, and a check report comes last.
     */
    protected void addWarehouses(String moduleCode) {    
      String warehousesCode="gest/almacenes";
      addItem(moduleCode,warehousesCode,"Almacenes");
      addItem(warehousesCode,"gest/Inf_AlmInventario","Inventario","Listado de inventario de almacén");                              
      addItem(warehousesCode,"gest/Inf_AlmMovimientos","Movimientos","Listado de movimientos de almacén");                                 
      addItem(warehousesCode,"gest/Inf_AlmRecuento","Recuento","Listado de recuento de almacén");                                 
      addItem(warehousesCode,"gest/Inf_StockMaxMin","Máximos y mínimos","Listado de stocks máximos y mínimos");                                 
      addItem(warehousesCode,"gest/Inf_ARTSERALM","Stock por series","Listado de stock por series");                                 
      addItem(warehousesCode,"gest/Inf_Trazabilidad","Trazabilidad","Listado de trazabilidad");
      addItem(warehousesCode,"gest/Frm_ALMACENES","Mantenimiento","Mantenimiento de almacenes");                                 
      addItem(warehousesCode,"gest/Inf_ALMACENES","Listado","Listado de almacenes");                                 
      addItem(warehousesCode,"gest/Inf_AlmComprobacion","Comprobación","Listado de comprobación de almacén");
    }
    
    /**
     * Adjustments subgroup with a described group item and five leaves. The stock update and stock
     * import processes use the three-argument form.
     */
    protected void addAdjustments(String moduleCode) {    
      String adjustCode="gest/ajustes";
      addItem(moduleCode,adjustCode,"Ajustes","Ajustes de almacén");
      addItem(adjustCode,"gest/Frm_AJUSTES","Mantenimiento","Mantenimiento de ajustes de almacén");
      addItem(adjustCode,"gest/Frm_AJUSTIPOS","Tipos","Tipos de ajustes de almacén");
      addItem(adjustCode,"gest/Inf_AJUSTES","Listado","Listado de ajustes de almacén");
      addItem(adjustCode,"gest/Pro_StockActualizar","Actualización de stock");
      addItem(adjustCode,"gest/Pro_StockImportar","Importación de stock");
    }

    /**
     * Purchases group: one flat list of twenty-five leaves under "gest/compras". Titles prefixed
     * "Pedidos / ", "Albaranes / ", "Facturas / ", "Previsión / " and "Ofertas / " stand in for
     * nested groups, and purge and configuration come at the end.
     */
    protected void addPurchases(String moduleCode) {    
      String config="../img/configurar.png";
      
      String purchaseCode="gest/compras";
      addItem(moduleCode,purchaseCode,"Compras");
      addItem(purchaseCode,"gest/Frm_COMPEDIDOS","Pedidos / Mantenimiento","Compras - Mantenimiento de pedidos");
      addItem(purchaseCode,"gest/Pro_ComPedidosRecibir","Pedidos / Recepción","Compras - Recepción de pedidos");
      addItem(purchaseCode,"gest/Inf_COMPEDIDOS","Pedidos / Listado","Compras - Listado de pedidos");
      addItem(purchaseCode,"gest/Inf_ComPedLinFServicio","Pedidos / Artículos pendientes","Compras - Artículos pendientes por fecha de servicio");
      addItem(purchaseCode,"gest/Inf_ComPedidosDesfaseFecha","Pedidos / Desfase de fecha","Compras - Desfase de fecha en recepción de pedidos");
      addItem(purchaseCode,"gest/Inf_ComPedidosDesfaseUnidades","Pedidos / Desfase de unidades","Compras - Desfase de unidades en recepción de pedidos");
      addItem(purchaseCode,"gest/Frm_COMPEDSER","Series","Compras - Series de pedidos");
      // Order formats use the config icon and "formatos", like the warehouse transfer formats.
      addItem(purchaseCode,"gest/Frm_FORCOMPED","Pedidos / Formatos","Compras - Formatos de pedidos",config,"formatos");
      addItem(purchaseCode,"gest/Pro_ImportarComPedidos","Pedidos / Importación","Compras - Importación de pedidos");

      addItem(purchaseCode,"gest/Frm_COMALBARANES","Albaranes / Mantenimiento","Compras - Mantenimiento de albaranes");
      addItem(purchaseCode,"gest/Inf_COMALBARANES","Albaranes / Listado","Compras - Listado de albaranes");
      addItem(purchaseCode,"gest/Pro_ImportarComAlbaranes","Albaranes / Importación","Importación de albaranes de compra");
      // The invoice receipt process is added before the invoice maintenance, list and formats
      // items, so it comes first among the "Facturas / " leaves in call order.
      addItem(purchaseCode,"gest/Pro_ComFacturasRecibir","Facturas / Recepción","Compras - Recepción de facturas");
      
      addItem(purchaseCode,"gest/Frm_COMFACTURAS","Facturas / Mantenimiento","Compras - Mantenimiento de facturas");
      addItem(purchaseCode,"gest/Inf_COMFACTURAS","Facturas / Listado","Compras - Listado de facturas");
      // Four-argument form, so no icon and no sixth string are passed, unlike the order formats
      // item.
      addItem(purchaseCode,"gest/Frm_FORCOMFAC","Facturas / Formatos","Compras - Formatos de facturas");

      addItem(purchaseCode,"gest/Frm_COMPREVISION","Previsión / Mantenimiento","Mantenimiento de previsiones de compra");
      addItem(purchaseCode,"gest/Pro_COMPREVISION","Previsión / Generación","Generación de previsiones de compra");
      addItem(purchaseCode,"gest/Pro_ComPrevisionAsignar","Previsión / Asignación","Asignación de proveedor a previsiones de compra");
      addItem(purchaseCode,"gest/Inf_COMPREVISION","Previsión / Listado","Listado de previsiones de compra");

      addItem(purchaseCode,"gest/Frm_COMOFERTAS","Ofertas / Mantenimiento","Mantenimiento de ofertas de compra");
      addItem(purchaseCode,"gest/Inf_COMOFERTAS","Ofertas / Listado","Listado de ofertas de compra");
      // Offer formats also use the four-argument form, the same as invoice formats.
      addItem(purchaseCode,"gest/Frm_FORCOMOFER","Ofertas / Formatos","Formatos de ofertas de compra");
      
      addItem(purchaseCode,"gest/Pro_DepurarCompras","Depuración","Depuración de compras");
      // Configuration uses the five-argument form with the config icon and no sixth string, the
      // same as the warehouse configuration.
      addItem(purchaseCode,"gest/Frm_PARCOMPRAS","Configuración","Configuración de compras",config);
    }

    /**
     * Sales group: eight nested subgroups under "gest/ventas", then purge and configuration as the
     * last direct leaves.
     */
    protected void addSales(String moduleCode) {    
      String salesCode="gest/ventas";
      addItem(moduleCode,salesCode,"Ventas");

      addSalesOrders(salesCode);
      
      addDeliveryNotes(salesCode);
      
      addInvoicing(salesCode);
      
      // The TicketBAI subgroup is placed between invoicing and transport. Its ticket-sending
      // counterpart for the point of sale sits in addPos under a different code.
      addTicketBai(salesCode);
      
      addTransport(salesCode);
      
      addBudgets(salesCode);
     
      // addBudgets, addContracts and addInsurers are private, so these three subgroups are fixed
      // for any subclass. The other five sales subgroups are protected hooks.
      addContracts(salesCode);
      
      addInsurers(salesCode);
      
      addItem(salesCode,"gest/Pro_DepurarVentas","Depuración","Depuración de ventas");
      // Writes the icon path literally and passes "../cont/Frm_PARKEYSTORE" as the sixth string.
      // That is a relative form of the certificate item code "cont/Frm_PARKEYSTORE" registered in
      // addOthers.
      addItem(salesCode,"gest/Frm_PARVENTAS","Configuración","Configuración de ventas","../img/configurar.png","../cont/Frm_PARKEYSTORE");
    }
    
    /**
     * Sales orders subgroup under "gest/venpedidos" with a described group item and ten leaves,
     * ending with formats and import.
     */
    protected void addSalesOrders(String moduleCode) {    
      String orderCode="gest/venpedidos";
      addItem(moduleCode,orderCode,"Pedidos","Ventas - Pedidos");
      addItem(orderCode,"gest/Frm_VENPEDIDOS","Mantenimiento","Ventas - Mantenimiento de pedidos");
      addItem(orderCode,"gest/Pro_VenPedidosServir","Servicio","Ventas - Servicio de pedidos");
      addItem(orderCode,"gest/Inf_VENPEDIDOS","Listado","Ventas - Listado de pedidos");
      addItem(orderCode,"gest/Inf_NcsPedidos","Necesidades","Informe de necesidades sobre pedidos");
      addItem(orderCode,"gest/Inf_VenPedidosResumen","Resumen","Ventas - Resumen de pedidos");
      addItem(orderCode,"gest/Inf_VenPedLinFServicio","Artículos pendientes","Ventas - Artículos pendientes por fecha de servicio");
      addItem(orderCode,"gest/Inf_VenPedidosDesfaseFecha","Desfase de fecha","Ventas - Desfase de fecha en servicio de pedidos");
      addItem(orderCode,"gest/Frm_VENPEDSER","Series","Ventas - Series de pedidos");
      // Writes the icon path inline because this method has no config variable. The value is the
      // same as elsewhere, followed by "formatos".
      addItem(orderCode,"gest/Frm_FORVENPED","Formatos","Ventas - Formatos de pedidos","../img/configurar.png","formatos");
      addItem(orderCode,"gest/Pro_ImportarVenPedidos","Importación","Ventas - Importación de pedidos");   
    }
    
    
  /**
   * Delivery notes subgroup under "gest/venalbaranes" with ten leaves, including two processes
   * that use the proceso icon and cross-referencing sixth strings.
   */
  protected void addDeliveryNotes(String moduleCode) {    
    //Albaranes

    String albCode="gest/venalbaranes";
    addItem(moduleCode,albCode,"Albaranes","Ventas - Albaranes");
    addItem(albCode,"gest/Frm_VENALBARANES","Mantenimiento","Ventas - Mantenimiento de albaranes");
    addItem(albCode,"gest/Inf_VENALBARANES","Listado","Ventas - Listado de albaranes");
    addItem(albCode,"gest/Pro_VenAlbLinBuscar","Búsqueda","Búsqueda de líneas de albarán");
    addItem(albCode,"gest/Inf_VenAlbPrn","Impresión","Ventas - Impresión de albaranes");
    addItem(albCode,"gest/Frm_VENSERIES","Series","Ventas - Series de albaranes");                                    
    // The sixth string lists two codes separated by a comma: the sales configuration item and the
    // certificate item. The invoice e-mail process in addInvoicing passes the identical pair.
    addItem(albCode,"gest/Pro_VenAlbPdtesMail","Envío pdtes. e-mail","Envío de albaranes pendientes de facturar por e-mail","../img/proceso.png","Frm_PARVENTAS,../cont/Frm_PARKEYSTORE");
    // Its sixth string names both benefits reports, "Inf_BeneficiosClientes" and
    // "Inf_BeneficiosArticulos". Each of those reports names this process in return.
    addItem(albCode,"gest/Pro_CosVenActualizar","Actualiz. de costes","Actualización de costes sobre ventas","../img/proceso.png","Inf_BeneficiosClientes,Inf_BeneficiosArticulos");
    // Client routes is a three-argument leaf among four-argument siblings, so it has no
    // description.
    addItem(albCode,"gest/Frm_CLIRUTAS","Rutas de clientes");                              
    addItem(albCode,"gest/Frm_FORVENALB","Formatos","Ventas - Formatos de albaranes","../img/configurar.png","formatos");
    addItem(albCode,"gest/Pro_ImportarVenAlbaranes","Importación","Ventas - Importación de albaranes");                                    
  }

  /**
   * Invoicing subgroup under "gest/venfacturas" with ten leaves: manual and automatic invoicing, a
   * pending list, maintenance, list, printing, e-mail, archiving, series and formats.
   */
  protected void addInvoicing(String moduleCode) {    
    //Facturación

    String facCode="gest/venfacturas";
    addItem(moduleCode,facCode,"Facturación","Ventas - Facturación");
    addItem(facCode,"gest/Pro_VENFACTURAS","Manual","Ventas - Facturación manual");
    addItem(facCode,"gest/Pro_VenFacturasAuto","Automática","Ventas - Facturación automática");
    addItem(facCode,"gest/Inf_VenFacPdt","Pendiente de facturar","Listado de ventas pendientes de facturar");
    addItem(facCode,"gest/Frm_VENFACTURAS","Mantenimiento","Ventas - Mantenimiento de facturas");                                    
    addItem(facCode,"gest/Inf_VENFACTURAS","Listado","Ventas - Listado de facturas");                                    
    addItem(facCode,"gest/Inf_VenFacPrn","Impresión","Ventas - Impresión de facturas");                                    
    // Passes the same configuration and certificate pair as the pending delivery notes e-mail
    // process, with the proceso icon.
    addItem(facCode,"gest/Pro_VenFacturasMail","Envío de e-mail","Ventas - Envío de facturas por e-mail","../img/proceso.png","Frm_PARVENTAS,../cont/Frm_PARKEYSTORE");                                    
    addItem(facCode,"gest/Pro_VenFacturasArchivar","Archivo de facturas","Ventas - Archivo de facturas en la gestión de documentos");                                    
    addItem(facCode,"gest/Frm_FacSeries","Series","Ventas - Series de facturas");                                    
    addItem(facCode,"gest/Frm_FORVENFAC","Formatos","Ventas - Formatos de facturas","../img/configurar.png","formatos");
  }

  /**
   * TicketBAI subgroup with a described group item and three leaves.
   */
  protected void addTicketBai(String moduleCode) {    
    String tbaiCode="gest/ticketbai";
    addItem(moduleCode,tbaiCode,"TicketBAI","Ventas - TicketBAI");
    addItem(tbaiCode,"gest/Pro_TbaiEnviar","Envío de facturas","Proceso de envío de facturas");
    addItem(tbaiCode,"gest/Frm_TBAIENV","Consulta de envíos","Consulta de envíos a TicketBAI");
    // Five-argument form with the help icon "../img/ayuda16.png" and no sixth string. It is the
    // only use of that icon path in this class.
    addItem(tbaiCode,"gest/Pro_TbaiAbout","Acerca de TicketBAI","Acerca de TicketBAI","../img/ayuda16.png");
  }

  /**
   * Transport subgroup under "gest/transportes" with eleven leaves: packing lists, pickup orders,
   * package labels, agencies and shipment lists.
   */
  protected void addTransport(String moduleCode) {    
    String config="../img/configurar.png";
    
    String transportCode="gest/transportes";
    addItem(moduleCode,transportCode,"Transportes");
    addItem(transportCode,"gest/Frm_PackingList","Packing list / Mantenimiento","Mantenimiento de packing list");                                    
    addItem(transportCode,"gest/Frm_FORVENALBPACK","Packing list / Formatos","Mantenimiento de formatos de packing list",config,"formatos");
    // The pending pickup-order printing leaf comes before the manual printing and formats leaves.
    // The same trio of pending, manual and formats repeats for package labels starting at the
    // pending-labels leaf.
    addItem(transportCode,"gest/Inf_VenAlbAtPrnOrd","Ordenes pendientes","Impresión de órdenes de recogida pendientes");
    
    //Impresión de órdenes de recogida.
    addItem(transportCode,"gest/Inf_AtOrdenes","Órdenes manuales","Impresión manual de órdenes de recogida");                                    
    addItem(transportCode,"gest/Frm_FORATORDENES","Formatos de ordenes","Mantenimiento de formatos de órdenes de recogida",config,"formatos");

    addItem(transportCode,"gest/Inf_VenAlbAtPrnBul","Etiquetas pendientes","Impresión de etiquetas de bultos pendientes");

    //Impresión de etiquetas de bultos.
    addItem(transportCode,"gest/Inf_AtBultos","Etiquetas manuales","Impresión manual de etiquetas de bultos");                                    
    addItem(transportCode,"gest/Frm_FORATBULTOS","Formatos de etiquetas","Mantenimiento de formatos de etiquetas de bultos",config,"formatos");

    // Transport agencies are maintained here, between the label items and the two shipment reports
    // that list shipments by agency and by date.
    addItem(transportCode,"gest/Frm_ATRANSPORTES","Agencias","Agencias de transporte");
    
    addItem(transportCode,"gest/Inf_VenAlbEnvios","Envíos por agencia","Listado de envíos por agencia");
    addItem(transportCode,"gest/Inf_VenAlbEnviosFecha","Envíos por fecha","Listado de envíos por fecha");
  }
   
    /**
     * Budgets subgroup, private. It has six leaves; the formats leaf uses this method's own config
     * copy.
     */
    private void addBudgets(String moduleCode) {    
      String config="../img/configurar.png";
      
      String budgetCode="gest/presupuestos";
      addItem(moduleCode,budgetCode,"Presupuestos");
      addItem(budgetCode,"gest/Frm_PRESUPUESTOS","Mantenimiento","Mantenimiento de presupuestos");
      addItem(budgetCode,"gest/Inf_PRESUPUESTOS","Listado","Listado de presupuestos");
      addItem(budgetCode,"gest/Pro_PresupLinBuscar","Búsqueda","Búsqueda de líneas de presupuesto");
      addItem(budgetCode,"gest/Inf_PresupDesviaciones","Desviaciones","Informe de desviaciones presupuestarias");
      addItem(budgetCode,"gest/Frm_PRESUPSERIES","Series","Series de presupuestos");
      addItem(budgetCode,"gest/Frm_FORPRESUP","Formatos","Formatos de presupuestos",config,"formatos");
    }

    /**
     * Contracts subgroup, private. Its group title "Gestión de contratos" is longer than the other
     * group titles, and it adds eight leaves covering invoicing, work orders, notices and price
     * updates.
     */
    private void addContracts(String moduleCode) {    
      String contractCode="gest/contratos";
      addItem(moduleCode,contractCode,"Gestión de contratos");
      addItem(contractCode,"gest/Frm_CONTRATOS","Mantenimiento","Mantenimiento de contratos");
      addItem(contractCode,"gest/Inf_CONTRATOS","Listado","Listado de contratos");
      addItem(contractCode,"gest/Pro_ContratosFacturar","Facturación","Contratos - Facturación");                                  
      addItem(contractCode,"gest/Pro_ContratosPartes","Generación de partes","Contratos - Generación de partes");   
      addItem(contractCode,"gest/Inf_ContratosAvisos","Impresión de avisos","Contratos - Impresión de avisos");
      addItem(contractCode,"gest/Inf_ContratosTrabajos","Impresión de trabajos","Contratos - Impresión de trabajos");
      addItem(contractCode,"gest/Inf_CTOSSEGUI","Seguimiento","Listado de seguimiento de contratos");                                  
      addItem(contractCode,"gest/Pro_ContratosActualizar","Actualización de precios","Contratos - Actualización de precios");
    }

    /**
     * Insurers subgroup, private, with three leaves: maintenance, an insured-sales report and a
     * risk list.
     */
    private void addInsurers(String moduleCode) {    
      //Gestión de aseguradoras

      String insurerCode="gest/aseguradoras";
      addItem(moduleCode,insurerCode,"Aseguradoras");
      addItem(insurerCode,"gest/Frm_VENSEGUROS","Mantenimiento","Mantenimiento de empresas aseguradoras");                                  
      addItem(insurerCode,"gest/Inf_VentasAseguradas","Informe","Informe de ventas aseguradas");                                  
      addItem(insurerCode,"gest/Inf_Riesgos","Riesgos","Listado de riesgos");                                  
    }

    /**
     * Point-of-sale subgroup, a protected hook, with twenty-five leaves under "gest/tpv". Several
     * of them use the three-argument form, and the configuration-type leaves use the config icon.
     */
    protected void addPos(String moduleCode) {    
      //Gestión de TPV (terminal punto de venta)

      String config="../img/configurar.png";
      
      String posCode="gest/tpv";
      addItem(moduleCode,posCode,"TPV","TPV: terminal de punto de venta");
      addItem(posCode,"gest/Pro_TPV","Proceso","Proceso de punto de venta");                                  
      // TicketBAI ticket sending appears here under its own code, separate from the invoice
      // sending in the sales TicketBAI subgroup.
      addItem(posCode,"gest/Pro_TbaiTpvRun","TicketBAI","TicketBAI - Envío de tickets");                                  
      addItem(posCode,"gest/Frm_UnTicket","Consulta","Consulta de TPV");                                  
      addItem(posCode,"gest/Pro_NotasCobrar","Cobro de notas pendientes");                                  
      addItem(posCode,"gest/Frm_CAJASCPV","Cobros y pagos varios");                                  
      addItem(posCode,"gest/Pro_CAJASCOB","Cobros de facturas");                                  
      addItem(posCode,"gest/Frm_TICKETS","Documentos","Documentos de TPV");                                  
      addItem(posCode,"gest/Frm_CAJASPVH","Consulta de cajas");                                  
      addItem(posCode,"gest/Pro_TicketsLinBuscar","Búsqueda","Búsqueda de líneas de ticket");
      addItem(posCode,"gest/Inf_TICKETS","Listado","TPV - Listado de documentos");                                  
      addItem(posCode,"gest/Inf_TpvNotas","Listado de notas pendientes");                                  
      addItem(posCode,"gest/Inf_TpvVentas","Listado de ventas","Listado de ventas de TPV");                                  
      addItem(posCode,"gest/Inf_TpvVendedor","Ventas por vendedor","Listado de ventas por vendedor");        
      addItem(posCode,"gest/Inf_TpvPeriodo","Ventas por periodo","Informe de ventas por periodo");
      addItem(posCode,"gest/Inf_TpvRollo","Listado de rollo","Listado de rollo de tickets");                                  
      addItem(posCode,"gest/Frm_CAJASPV","Cajas","Mantenimiento de cajas de TPV");                                  
      addItem(posCode,"gest/Frm_BANTARJETAS","Tarjetas bancarias","Mantenimiento de tarjetas bancarias");                                  
      // Five-argument form with the config icon, the same as the parameters leaf at the end of
      // this group.
      addItem(posCode,"gest/Frm_PVTACTIL","Configuración TPV táctil","Configuración del TPV táctil",config);                                  
      addItem(posCode,"gest/Frm_PREFIJOSPV","Prefijos cód. barras","TPV - Prefijos de códigos de barras");
      // Ticket formats follow the common format pattern of the config icon plus "formatos".
      addItem(posCode,"gest/Frm_FORTICKETS","Formatos de tickets","Mantenimiento de formatos de tickets",config,"formatos");
      addItem(posCode,"gest/Frm_COMANDAS","Comandas","Mantenimiento de comandas");                                  
      addItem(posCode,"gest/Frm_COMANZONAS","Zonas de comandas","Mantenimiento de zonas de comandas");                                  
      addItem(posCode,"gest/Pro_PVCANJES","Facturación de tickets");                                  
      // Cost update over tickets uses the same sixth string as the delivery-note cost process,
      // naming both benefits reports.
      addItem(posCode,"gest/Pro_CosTpvActualizar","Actualización de costes","Actualización de costes sobre tickets","../img/proceso.png","Inf_BeneficiosClientes,Inf_BeneficiosArticulos");                                 
      addItem(posCode,"gest/Frm_PARTPV","Parámetros","Parámetros del punto de venta",config);                                  
    }

    /**
     * Entrada de trabajos
     */
    private void addJobs(String moduleCode) {    
      // Only the three formats leaves and the configuration leaf of the nested subgroup use this
      // icon path within the jobs tree.
      String config="../img/configurar.png";
      
      String jobsCode="gest/trabajos";
      // Jobs group, private: a described group item, twelve leaves, a nested "other" subgroup,
      // then two cost-update processes.
      addItem(moduleCode,jobsCode,"Trabajos","Gestión de avisos y trabajos");
      addItem(jobsCode,"gest/Frm_TRABAJOS","Mantenimiento","Mantenimiento de trabajos");
      addItem(jobsCode,"gest/Inf_TRABAJOS","Listado","Listado de trabajos");
      addItem(jobsCode,"gest/Inf_TrabajosVentas","Informe de ventas","Informe de ventas de trabajos");
      addItem(jobsCode,"gest/Inf_BeneficiosTrabajos","Informe de beneficios","Informe de beneficios de trabajos");
      addItem(jobsCode,"gest/Inf_TRABAMAT","Listado de materiales","Trabajos - Listado de materiales");
      addItem(jobsCode,"gest/Frm_FORTRABAJOS","Formatos de trabajos","Mantenimiento de formatos de trabajos",config,"formatos");
      addItem(jobsCode,"gest/Frm_AVISOS","Avisos / Mantenimiento","Mantenimiento de avisos");                                  
      addItem(jobsCode,"gest/Inf_AVISOS","Avisos / Listado","Listado de avisos");
      addItem(jobsCode,"gest/Frm_FORAVISOS","Avisos / Formatos","Mantenimiento de formatos de avisos",config,"formatos");
      addItem(jobsCode,"gest/Frm_PROYECTOS","Proyectos / Mantenimiento","Mantenimiento de proyectos");
      // The sixth string here includes the "gest/" prefix, while most sixth strings in this class
      // use bare names such as "Inf_BeneficiosClientes".
      addItem(jobsCode,"gest/Inf_PROYECTOS","Proyectos / Listado","Listado de proyectos","../img/informe.png","gest/Frm_PROYECTOS");
      addItem(jobsCode,"gest/Inf_PROYECSEGUI","Proyectos / Seguimiento","Listado de seguimiento de proyectos");
      // Called before the two cost-update leaves, so in call order the nested subgroup sits
      // between the project items and those processes.
      addOtherJobs(jobsCode);
      // Material costs name the article and job benefits reports, and labour costs name the
      // operator and job benefits reports. Those reports are registered in addWarehouse, addJobs
      // and addOperators.
      addItem(jobsCode,"gest/Pro_CosMatActualizar","Actualiz. de costes / Material","Actualización de costes sobre trabajos - Material","../img/proceso.png","Inf_BeneficiosArticulos,Inf_BeneficiosTrabajos");                                 
      addItem(jobsCode,"gest/Pro_CosMobActualizar","Actualiz. de costes / Mano de obra","Actualización de costes sobre trabajos - Mano de obra","../img/proceso.png","Inf_BeneficiosOperarios,Inf_BeneficiosTrabajos");                                 
    }
    
    /**
     * Subgroup under "gest/trabajos_otros" with seven maintenance leaves. It ends with job
     * configuration, which uses the config icon and no sixth string.
     */
    private void addOtherJobs(String moduleCode) {    
      String config="../img/configurar.png";
      
      String otherCode="gest/trabajos_otros";
      addItem(moduleCode,otherCode,"Otros");
      addItem(otherCode,"gest/Frm_Prefacturas","Prefacturas","Mantenimiento de prefacturas");                                  
      addItem(otherCode,"gest/Frm_DEPARTAMENTOS","Departamentos","Mantenimiento de departamentos");                                  
      addItem(otherCode,"gest/Frm_CATEGORIAS","Categorías","Mantenimiento de categorías");                                  
      addItem(otherCode,"gest/Frm_MOTIVANUL","Motivos de anulación","Mantenimiento de motivos de anulación");                                  
      addItem(otherCode,"gest/Frm_TAREAS","Tareas","Mantenimiento de tareas");                                                            
      addItem(otherCode,"gest/Frm_FESTIVOS","Festivos","Mantenimiento de días festivos");                                  
      addItem(otherCode,"gest/Frm_PARTRAB","Configuración","Configuración de trabajos",config);
    }

    /**
     * Web group, private. Its codes use the "web/" prefix instead of "gest/", and it adds five
     * leaves under "web/web".
     */
    private void addWeb(String moduleCode) {    
      String config="../img/configurar.png";
      
      String webCode="web/web";
      addItem(moduleCode,webCode,"Web","Definición de la web");
      addItem(webCode,"web/Frm_ArticulosWeb","Artículos","Mantenimiento de artículos");                                 

      addItem(webCode,"web/Frm_WCATEGORIAS","Categorías","Mantenimiento de categorías");                                 
      
      addItem(webCode,"web/Frm_TiposCliWeb","Clasificación clientes","Tipos de clasificación de clientes"); 
      
      // Web configuration uses the five-argument form with the config icon, like the other
      // configuration leaves.
      addItem(webCode,"web/Frm_PARWEB","Configuración","Configuración de la web",config);                                 

      addItem(webCode,"web/markdown","Markdown","Formato Markdown");
    }

    /**
     * Override of the shared "other" group. Unlike the module groups, the constructor calls it
     * directly, after the documents entry, and it adds fourteen leaves under "gest/otros".
     */
    @Override
    protected void addOthers(String moduleCode) {    
      //Otros
      String otherCode="gest/otros";
      addItem(moduleCode,otherCode,"Otros");

      // Most leaves here use "cont/" codes; only languages and freight types are "gest/".
      addItem(otherCode,"cont/Frm_FORMASPAGO","Formas de pago");                                 
      addItem(otherCode,"cont/Frm_FORMASPAGOT","Tipos de formas de pago");                                 
      addItem(otherCode,"cont/Frm_LOGOTIPOS","Logotipos");                                 
      addItem(otherCode,"cont/Frm_MEMBRETES","Membretes");                                 
      addItem(otherCode,"cont/Frm_MONEDAS","Monedas");                                 
      addItem(otherCode,"cont/Frm_PAISES","Países");                                 
      // The only leaf in this group that gives a title and a separate, longer description.
      addItem(otherCode,"cont/Frm_TAXTYPES","Facturae: impuestos","Facturae: tipos de impuestos");

      // This is the code that the articles maintenance leaf names in its sixth string.
      addItem(otherCode,"gest/Frm_IDIOMAS","Idiomas");                                 
      addItem(otherCode,"gest/Frm_TPORTES","Tipos de portes");                                 
      
      // aux holds one string used as both title and description. It is reassigned before each of
      // the following uses.
      String aux="Certificado digital";
      // Certificate item; its code appears in relative form in the sales configuration and e-mail
      // process entries.
      addItem(otherCode,"cont/Frm_PARKEYSTORE",aux,aux,"../img/configurar.png");                                 
      
      aux="Cambio de fecha máxima";
      addItem(otherCode,"cont/Pro_CambioFechaMax",aux,aux,"../img/configurar.png");

      // Year-end closing uses the three-argument form, with no icon or description.
      addItem(otherCode,"cont/Pro_CierreEjercicio","Cierre del ejercicio");
     
      aux="Memoria de PYMES";
      // Uses the form icon "../img/formulario.png". This memory entry and the next one are the
      // only items in this class that use that icon path.
      addItem(otherCode,"cont/Inf_MemoriaCuentas",aux,aux,"../img/formulario.png");

      aux="Memoria abreviada";
      addItem(otherCode,"cont/Inf_MemoriaCuentas",aux,aux,"../img/formulario.png");
    }
    
}
