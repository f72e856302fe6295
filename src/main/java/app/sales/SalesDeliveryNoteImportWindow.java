package app.sales;

/**
 * Importación de albaranes de venta desde un archivo CSV (IMPORTAR_VENALBARANES).
 */
public class SalesDeliveryNoteImportWindow extends BaseDialog3 {

	final PurchaseImportWindow.ImportOptions options;

	public SalesDeliveryNoteImportWindow(AppContext context, Session session) {
		super(context, "Importación de albaranes de venta");
		options = new PurchaseImportWindow.ImportOptions(this, "IMPORTAR_VENALBARANES");
	}
}
