/*
 * Adds one upgrade step object per version label to the base class's registrations, listed in
 * ascending label order.
 */
package app.sales;

/** Registers the schema upgrade steps from version 7.5.1 to 8.3.1. */
public class UpgradeSteps8 extends UpgradeStepsBase {

	/** Constructor from context. */
	public UpgradeSteps8(AppContext config) {
		// The context is handed unchanged to the base class.
		super(config);
	}

	@Override
	public void registerSteps() {
		// The base class registers its steps first, so the ones below come after them.
		super.registerSteps();
		// Recompresses stored article and logo images and changes CAJASPV and CANONES.
		addStep("7.5.1", new MigrateArticleImages());
		addStep("7.5.3", new AddWebCustomerFields());
		// Adds CANON to both order-line tables and web text columns to ARTICULOS.
		addStep("7.5.4", new AddCanonAndWebDescriptions());
		// Creates PARWEB, WCATEGORIAS and WARTICULOS. The 7.6.1 step below adds columns and a
		// foreign key to PARWEB, so it depends on this one having run.
		addStep("7.6", new CreateWebCatalogTables());
		// Adds web shop flags to PARWEB and WSTOCK to ARTICULOS, both set to TRUE for existing
		// rows.
		addStep("7.6.1", new AddWebStockFlags());
		addStep("7.6.2", new ArticleCategoryMigration());
		addStep("7.6.3", new WebParamsMigration());
		addStep("7.6.6", new ArticleWebMigration());
		addStep("7.6.7", new IvaNameMigration());
		addStep("7.6.8", new DocCategoryMigration());
		addStep("7.7.2", new ScheduleTimeMigration());
		addStep("7.7.3", new CashRegisterTimeMigration());
		addStep("7.7.7", new ClientFacetTypeMigration());
		addStep("7.8", new HourTrackingMigration());
		addStep("7.8.1", new WebCatalogClassMigration());
		addStep("7.8.2", new ContractPriceHistoryMigration());
		addStep("7.8.3", new RestaurantOrdersMigration());
		addStep("7.8.4", new ArticleWebKeywordsMigration());
		addStep("7.8.7", new WorkerHourlyCostMigration());
		addStep("7.8.8", new SupplierWorkOrderMigration());
		addStep("7.8.9", new HourlyPriceMigration());
		addStep("7.9.1", new WebStoreLinkMigration());
		addStep("7.9.2", new WebStoreOrderMigration());
		addStep("7.9.3", new LocationFieldMigration());
		addStep("7.9.4", new RfidOperatorMigration());
		addStep("7.9.5", new HiddenArticleMigration());
		addStep("7.9.6", new CashDrawerMigration());
		addStep("7.9.7", new AddCardGroupingColumn());
		addStep("7.9.8", new AddLabelExpiryColumns());
		addStep("7.9.9", new AddContactChannelColumns());
		addStep("8", new AddTicketBaiTables());
		addStep("8.0.3", new SchemaUpgrade());
		addStep("8.0.5", new AddWorkEndFlagMigration());
		addStep("8.0.6", new AddBarcodeAndPedidoColumnsMigration());
		addStep("8.0.7", new AddMarginAndRecoverClientesMigration());
		addStep("8.0.8", new AddTicketBaiCancelationMigration());
		addStep("8.1", new AddProyectoToAvisosMigration());
		addStep("8.1.1", new CreateFacturaComboTableMigration());
		addStep("8.1.2", new CreateWorkCentersTableMigration());
		addStep("8.1.5", new AddVatRate4ColumnsMigration());
		addStep("8.1.8", new AddVencimientoColumnsMigration());
		addStep("8.2.1", new AddRetencionColumnsMigration());
		addStep("8.2.2", new ReplaceOperarioForeignKeyMigration());
		addStep("8.2.3", new AddObservFlagColumnsMigration());
		addStep("8.2.6", new DueDateSchemaUpgrade());
		addStep("8.2.7", new TaskAndTicketSchemaUpgrade());
		addStep("8.2.8", new CanjeSchemaUpgrade());
		addStep("8.2.9", new PvCanjeSchemaUpgrade());
		addStep("8.3", new AlbaranCanjeSchemaUpgrade());
		addStep("8.3.1", new ProjectSchemaUpgrade());
	}

}
