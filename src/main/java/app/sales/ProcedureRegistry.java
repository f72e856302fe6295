/*
 * Binds each procedure name, a fixed upper-case string, to the class that implements it, by
 * calling the inherited register once per pair. Only class literals are handed over, never
 * instances. No import statements are present, so every class named here has to be declared in
 * package app.sales, and renaming or moving one breaks this file at compile time. Nothing is
 * registered until registerProcedures is called, because the class has no static initializer that
 * calls it.
 */
package app.sales;

/** Escritura de la tabla de procedimientos. */
public class ProcedureRegistry extends Registry {

	/**
	 * Static and without parameters, so callers register the whole table in one call; any handling
	 * of a name passed twice is up to Registry.register.
	 */
	public static void registerProcedures () {
		// Entries are broadly alphabetical by procedure name, but several groups below break that
		// order, so check the whole list for an existing name before adding one.
		register("ACCESOS_ULTIMO_ANYO",UserCompanyAccessQuery.class);
		register("ALMACEN_REGISTRAR",StockMovementWriter.class);
		register("ALMACEN_SELECT",ArticleStockUpdate.class);
		register("ARTICDESGL_CALCULAR",ArticleCostRecalc.class);
		register("ARTICULO_PCOSTE",SerialCostLookup.class);
		register("ARTSERIES_COMPROBAR",SerialPriceLookup.class);
		register("ARTSERIES_CON_STOCK",SerialStockLookup.class);
		register("ARTSERIES_REGISTRAR",SerialWriter.class);
		// Bound to the collection class in this package, whose execute expects eight positional
		// parameters: almacen, numero, fecha, tarjeta, titular, autoriz, cobro and the list of
		// payments.
		register("CAJASCOB_REALIZAR",CajaCobrosProcessor.class);
		// Bound to the reopening class in this package, whose execute takes exactly three
		// parameters: almacen, numero and fecha. The name pairs with CAJASPVH_CERRAR on the next
		// line.
		register("CAJASPVH_ABRIR",CajaReopener.class);
		register("CAJASPVH_CERRAR",RegisterClosing.class);
		register("CAJASPVH_SELECT",CashRegisterSummary.class);
		register("CBARTICULO",ArticleRowLoader.class);
		register("CLIENTE_CREAR",ClientInserter.class);
		register("CLIENTE_DUPLICAR",ClientCopier.class);
		register("CLIREFART_COPIAR",ClientArticleRefSync.class);
		register("COBRO_FRACCIONAR",CollectionSplitter.class);
		register("COMANDAS_COBRAR",CommandPaymentSettler.class);
		register("COMANDAS_FINALIZAR",ComandaTicketPoster.class);
		register("COMANDAS_RECUPERAR",TicketToComandaMover.class);
		register("COMFACTURAS_DELETE",PurchaseInvoiceRemover.class);
		register("COMFACTURAS_RECIBIR",PurchaseInvoiceWriter.class);
		register("COMPEDIDOS_MOVER_PDTE",PurchaseOrderDispatcher.class);
		register("COMPEDIDOS_RECIBIR",DeliveryNoteImporter.class);
		register("COMPREVISION_GENERAR",RevisionExporter.class);
		register("COMPREVISION_PEDLIN",PurchaseOrderBuilder.class);
		register("CONTRATOS_ACTUALIZAR",ContractPriceUpdater.class);
		register("CONTRATOS_CALCULAR",ContractBillingSummary.class);
		register("CONTRATOS_FACHASTA",ContractLastBillingDate.class);
		register("CONTRATOS_FACTURAR",ContractBilling.class);
		register("CONTRATOS_PARTES",ContractBilling2.class);
		// The four DEPURAR_ names share a prefix and are listed together, each bound to a
		// different class.
		register("DEPURAR_ALMACEN",DataPurger.class);
		register("DEPURAR_COMPRAS",PurchasePurge.class);
		register("DEPURAR_OPERHORAS",OperatorHourPurge.class);
		register("DEPURAR_VENTAS",SalesPurger.class);
		register("DLG_TARIFACLI",LineTariffUpdater.class);
		register("EMPRESA_ULTIMO_ANYO",YearCompanyQuery.class);
		register("ETIQUETAS_PVP",LabelPriceUpdater.class);
		register("FABRICACION_FINALIZAR",ManufacturingClose.class);
		register("FAMILIAS_MARGENES",FamilyPriceUpdate.class);
		register("FESTIVO",HolidayCalendar.class);
		// The GEST_ names are grouped here, ahead of the FRM_ group that follows; by plain
		// alphabetical order FRM_ would sort before GEST_, and FESTIVO sits just above.
		register("GEST_BORRAR_EJERCICIO",DropDatabaseTask.class);
		register("GEST_BORRAR_EMPRESA",DeleteCompanyTask.class);
		register("GEST_CREAR_EJERCICIO",DefaultDataSeeder.class);
		register("GEST_CREAR_EMPRESA",DeliveryNoteLineSource.class);
		register("GEST_INF_FICHAS_CLIENTES",ClientReport.class);
		register("GEST_INF_FICHAS_ACREEDORES",CreditorReport.class);
		register("GEST_INF_FICHAS_PROVEEDORES",TransportReport.class);
		register("GEST_INF_FICHAS_REPRESENTANTES",ZoneCommissionReport.class);
		// The FRM_ names form the largest block with a common prefix. Some bound classes carry a
		// numeric suffix, such as CustomerForm2 or DeliveryNoteLine2, and that suffix is part of
		// the class name as written.
		register("FRM_AJUSLIN",StockAdjustment.class);
		register("FRM_AJUSTES",StockAdjustmentBrowser.class);
		register("FRM_ARTICULOS",ArticleForm.class);
		register("FRM_CLIENTES",CustomerForm2.class);
		register("FRM_COMALBARANES",PurchaseDeliveryNote.class);
		register("FRM_COMALBLIN",DeliveryNoteLine2.class);
		register("FRM_COMANLIN",ComandaRowLoader.class);
		register("FRM_COMOFERLIN",OfferLine.class);
		register("FRM_COMOFERTAS",OfferToOrder.class);
		register("FRM_CONTRATOS",Contract.class);
		register("FRM_CTOSLIN",ContractLine.class);
		register("FRM_ENVIOMAIL",MailLogProcedure.class);
		register("FRM_FABRICACION",ManufacturingOrder.class);
		register("FRM_FABRICENT",ProductionEntry.class);
		register("FRM_FABRICSAL",ProductionConsumption.class);
		register("FRM_MENPERMISOS",MenuPermissionForm.class);
		register("FRM_OPERARIOS",OperatorForm.class);
		register("FRM_OPERCLIENTES",OperatorClientForm.class);
		register("FRM_PEDIDOS",PurchaseOrderHeader.class);
		register("FRM_PEDIDOS_LIN",PurchaseOrderLine.class);
		register("FRM_PREFACMAT",JobMaterialInvoice.class);
		register("FRM_PREFACMOB",JobLaborInvoice.class);
		register("FRM_PRESUPLIN",QuoteLineEditor.class);
		register("FRM_PRESUPUESTOS",QuoteCurrencyEditor.class);
		register("FRM_REPRESENTANTES",RepresentativeSaver.class);
		register("FRM_TALLACOL",ArticleCombinationChecker.class);
		register("FRM_TRABAJOS",WorkHeaderTable.class);
		register("FRM_TRABAMAT",WorkMaterialTable.class);
		register("FRM_TRABAMOB",WorkLaborTable.class);
		register("FRM_TRASPASOS",TransferHeader.class);
		register("FRM_TRASPLIN",TransferLines2.class);
		register("FRM_VENALBARANES",DeliveryNote.class);
		register("FRM_VENALBLIN",DeliveryNoteLine.class);
		// The IMPORTAR_ names are grouped by prefix, and each one is bound to its own class.
		register("IMPORTAR_ARTICULOS",ArticleImporter.class);
		register("IMPORTAR_BD",DatabaseImporter.class);
		register("IMPORTAR_CONT",LegacyDataMigrator.class);
		register("IMPORTAR_COMALBARANES",DeliveryNoteImporter2.class);
		register("IMPORTAR_COMPEDIDOS",PurchaseOrderImporter.class);
		register("IMPORTAR_VENALBARANES",DeliveryNote2.class);
		register("IMPORTAR_VENPEDIDOS",OrderDocument.class);
		// The INF_ block runs from here until the INFORME_ names begin.
		register("INF_ALM_COMPROBACION",StockReconciler.class);
		register("INF_ALM_INVENTARIO",ArticleStockReport2.class);
		register("INF_ALM_MOVIMIENTOS",StockLedger.class);
		register("INF_ALM_RECUENTO",StockByLocation.class);
		register("INF_ART_CONSUMOS",SalesLineCursor.class);
		register("INF_ARTICDESGL",BillOfMaterials.class);
		register("INF_ARTICETIQ",LabelSource.class);
		register("INF_ARTICULOS_PDTES_SUJETO",OrderLineReport.class);
		register("INF_ARTICULOS_PDTES_REPRESENTANTE",SalesLineReport.class);
		// INF_AMORTIZ and INF_AVISOS follow the INF_ARTICULOS entries, so the alphabetical order
		// is broken within this block as well.
		register("INF_AMORTIZ",AmortizationListQuery.class);
		register("INF_AVISOS",NoticeReport.class);
		register("INF_AVISOSPRN",NoticePrintReport2.class);
		register("INF_BALANCE_COMPROBACION",TrialBalanceQuery.class);
		register("INF_BALANCE_SUMAS_Y_SALDOS",BalanceSumsQuery.class);
		register("INF_BENEFICIOS_ARTICULOS",ArticleProfitReport2.class);
		register("INF_BENEFICIOS_CLIENTES",SalesProfitReport.class);
		register("INF_BENEFICIOS_OPERARIOS",OperatorCostReport.class);
		register("INF_BENEFICIOS_TRABAJOS",JobCostReport.class);
		register("INF_CADUCIDADES",ExpiryStockReport.class);
		register("INF_CAJA_TPV",DailyCashReport.class);
		register("INF_CLITARIFAS",ArticlePriceReport.class);
		register("INF_COMALBARANES",PurchaseDeliveryReport.class);
		register("INF_COMFACPRN",PurchaseInvoicePrint2.class);
		register("INF_COMFACTURAS",InvoiceVatRows.class);
		register("INF_COMISIONES_COBROS",CommissionCalculator.class);
		register("INF_COMISIONES_VENTAS",CommissionReport.class);
		register("INF_COMPEDIDOS_DESFASE_UNIDADES",DiscrepancyReport2.class);
		register("INF_COMOFERTAS",PurchaseOfferReport.class);
		register("INF_COMPRAS_ARTICULOS",PurchaseDeliveryLineQuery.class);
		register("INF_COMPRAS_PROVEEDORES",SupplierLinesQuery.class);
		register("INF_COMVEN_ARTICULOS",SalesSummaryQuery.class);
		register("INF_COMVEN_PERSONAL",SalesSummary.class);
		register("INF_CONTRATOS",ContractReportSource.class);
		register("INF_CONTRATOS_AVISOS",ContractPartPrintMarker.class);
		register("INF_CONTRATOS_TRABAJOS",ContractPartTextMarker.class);
		register("INF_FABRICACION",FabricationReader.class);
		register("INF_FICHAS_OPERCLIENTES",ClientReader.class);
		register("INF_IMPUTACIONES",ImputationQuery.class);
		register("INF_IVA",VatListingQuery.class);
		register("INF_IVA_390",Vat390Query.class);
		register("INF_NCS_ARTICULOS",ReplenishmentReport.class);
		register("INF_NCS_PEDIDOS",StockMovementReport.class);
		register("INF_OPERARIOS_HORAS",WorkerHours.class);
		register("INF_PACKING_LIST",DeliveryNote3.class);
		register("INF_PEDIDOS",OrderReport4.class);
		register("INF_PEDIDOS_DESFASE_FECHA",DeliveryLineSource.class);
		register("INF_PEDLIN_FSERVICIO",PendingOrderLines.class);
		register("INF_PRESUPUESTOS",QuoteSummary.class);
		register("INF_PRESUP_DESVIACIONES",BudgetReport4.class);
		register("INF_PRO_INVENTARIO",StockReport.class);
		register("INF_PROYECTOS",ProjectSummary.class);
		register("INF_REPVENART",SalesRepReport.class);
		register("INF_REPVENCLI",SalesRepReport2.class);
		register("INF_REPVENSEMANAS",SalesSummary2.class);
		register("INF_SEG_PERSONAL",ContactRowSource.class);
		register("INF_SEGUIMIENTO",OperatorSegmentReport.class);
		register("INF_STOCK_MAX_MIN",StockAlertRows.class);
		register("INF_TICKETS",TicketRows.class);
		register("INF_TPV_PERIODO",SalesReport2.class);
		register("INF_TPVROLLO",TicketTaxReport.class);
		register("INF_TPVTICKETS",TicketSource.class);
		register("INF_TPVVENDEDOR",SalesSummaryReport.class);
		register("INF_TRABAJOS",WorkOrderRows.class);
		register("INF_TRABAJOSPRN",WorkOrderRows2.class);
		register("INF_TRABAMAT",WorkLogRows.class);
		register("INF_TRASPASOS",TransferReport.class);
		register("INF_TRAZABILIDAD",TraceabilityReport2.class);
		register("INF_VENALBARANES",DeliveryNoteRows2.class);
		register("INF_VENALBATPRN_ORD",LabelReader.class);
		register("INF_VENALBENVIOS_FECHA",ShipmentSummary.class);
		register("INF_VENALBPRN",SalesNoteRows.class);
		register("INF_VENFACPDT",UnbilledItemsQuery.class);
		register("INF_VENFACPRN",InvoiceRowSource.class);
		register("INF_VENFACTURAS",InvoiceReportQuery.class);
		register("INF_VENPEDIDOS_RESUMEN",OrderStatusQuery.class);
		register("INF_VENTAS_ARTICULOS",DeliveryNoteQuery.class);
		register("INF_VENTAS_ASEGURADAS",CreditInsuranceReport.class);
		register("INF_VENTAS_CLIENTES",ClientDocumentReport.class);
		register("INF_VENTAS_MENSUALES",SalesLinesReport.class);
		register("INF_VENTAS_MENSUALES_CLIENTE",MonthlySalesReport2.class);
		register("INF_WALQUERY",TransactionLogQuery.class);
		// The INFORME_ names form a separate block from the INF_ block above, even though both
		// prefixes begin with the same letters.
		register("INFORME_ARTICULOS",ArticleReport.class);
		register("INFORME_AVISOSPRN",NoticeSpec.class);
		register("INFORME_CAJA",CashBoxReportFactory.class);
		register("INFORME_COMOFERTAS_FICHAS",OfferPrintModel.class);
		register("INFORME_COMPEDIDOS_FICHAS",PedidoReportDefinition.class);
		register("INFORME_PRESUPUESTOS_FICHAS",DocumentReportModule.class);
		register("INFORME_TICKETS",DocumentListReport.class);
		register("INFORME_TPV_PERIODO",PeriodSalesReport2.class);
		register("INFORME_TRABAJOSPRN",JobReport.class);
		register("INFORME_VENPEDIDOS_FICHAS",PedidoPrintModel.class);
		register("INFORME_VENALBPRN",DeliveryNoteReport2.class);
		register("INFORME_VENFACPRN",InvoiceReport.class);
		// From here to the TPV_ names the entries are single names or small groups with a shared
		// prefix, such as PRECIOS and STOCK_.
		register("IVA_SELECT",VatRecordQuery.class);
		register("MODELO_200",Model200Query.class);
		register("NOTAS_COBRAR",PaymentAllocator.class);
		register("NOTAS_PDTES",PendingBalance.class);
		register("OPERCLIENTES_MENU",ClientInsert.class);
		register("ORDENESPAGO_REALIZAR",PaymentOrderIssuer.class);
		register("PACKING_LIST",SaleLineUnits.class);
		register("PCOSTE_ACTUALIZAR",ArticleCostUpdate.class);
		register("PRECIOS",ArticlePricing.class);
		register("PRECIOS_ACTUALIZAR",ArticleCostCalc.class);
		register("PRECIOS_CALCULAR",PurchaseCostAllocator.class);
		register("PRESUPLIN_COMPEDLIN",OrderFlag.class);
		register("PRESUPUESTOS_MENU",BudgetConverter.class);
		register("RECOVER_GEST",BalanceReconciler.class);
		register("RIESGO_UPDATE",BalanceUpdater.class);
		register("RIESGODISP_GET",CreditAvailability.class);
		register("STOCK_ACTUALIZAR",StockAdjustment2.class);
		register("STOCK_ARTSERIE",StockLevel.class);
		register("STOCK_CALCULAR",StockLookup.class);
		register("STOCK_CERO",StockRecalc.class);
		register("STOCK_IMPORTAR",StockUpdate.class);
		register("TALLACOL_PRECIO",PriceLookup.class);
		register("TARIFAS_ACTUALIZAR",PriceUpdater.class);
		register("TIPOS_COMPROBAR",TypesCheck.class);
		// The two TBAI_ entries are placed after TIPOS_COMPROBAR, although by plain alphabetical
		// order they would come before it.
		register("TBAI_ENVIAR",InvoiceSender.class);
		register("TBAI_TPVRUN",TbaiCheckTask.class);
		register("TMP_CLIVENART",TicketLineReader.class);
		register("TRABAJOS_CAMBIAR_DPTO",JobDepartmentChange.class);
		register("TRABAJOS_FACTURAR",InvoiceIssuer.class);
		register("TRABAMAT_CAMBIAR_ALMACEN",JobBillingCheck.class);
		// The TPV_ names are grouped here, after the TMP_ and TRABAJOS_ names.
		register("TPV_ACTNOTA",TicketPaymentStore.class);
		register("TPV_CAJA",CashBoxState.class);
		register("TPV_CAJASPVH",CashBoxOpener.class);
		register("TPV_CANJEAR",TicketExchange.class);
		register("TPV_FINALIZAR",TicketSettlement.class);
		register("TPV_RECUPERAR",TicketRecovery.class);
		register("TPV_REGISTRAR",SaleDocumentService.class);
		register("TPV_SERVIR_PEDIDO",OrderFulfillment.class);
		register("VENALBARANES_CAMBIAR_SERIE",DeliveryNoteSeriesChanger.class);
		register("VENALBARANES_FACTURAR",DatedInvoiceIssuer.class);
		register("VENALBARANES_FRACCIONAR",DeliveryNoteInvoicer.class);
		register("VENALBATPRN_ACTUALIZAR",PendingPrintUpdater.class);
		register("VENALBPACK_REGISTRAR",PackingListUpdater.class);
		register("VENFACTURAS_ANULAR",InvoiceRecovery.class);
		register("VENFACTURAS_ARCHIVAR",InvoiceDocumentGenerator.class);
		register("VENFACTURAS_ARCHIVAR_PRO",InvoiceBatchProcessor.class);
		register("VENFACTURAS_AUTO",InvoiceBatchCursor.class);
		register("VENFACTURAS_DELETE",InvoiceDeleter.class);
		register("VENFACTURAS_EMITIR",InvoiceGenerator.class);
		register("VENFACTURAS_XML",InvoiceLinesReport.class);
		register("VENPEDIDOS_PRESUP",OrderToDeliveryNoteCreator.class);
		register("VENPEDIDOS_SERVIR",OrderToDeliveryNoteUpdater.class);
		register("WEB_COBROS_REALIZAR",ReceiptEmailProcedure.class);
		// The names beginning with X come last, and XDEL_VENPEDIDO is placed after the XNEW_
		// names.
		register("XGET_ANYO",GetYearQuery.class);
		register("XGET_CLIENTE",GetCustomerQuery.class);
		register("XGET_STOCK",GetStockQuery.class);
		register("XNEW_ARTICULO",NewArticleProcedure.class);
		register("XNEW_AVISO",NewJobProcedure.class);
		register("XNEW_CLIENTE",NewCustomerProcedure.class);
		register("XNEW_TRABAJO",WorkOrderCreator.class);
		register("XNEW_VENPEDIDO",SalesOrderCreator.class);
		register("XDEL_VENPEDIDO",DeleteOrderProcedure.class);
	}
}
