package app.sales;

/**
 * Importación de pedidos de venta desde un archivo CSV (IMPORTAR_VENPEDIDOS).
 */
public class SalesOrderImportWindow extends BaseDialog3 {

	final PurchaseImportWindow.ImportOptions options;

	public SalesOrderImportWindow(AppContext context, Session session) {
		super(context, "Importación de pedidos de venta");
		options = new PurchaseImportWindow.ImportOptions(this, "IMPORTAR_VENPEDIDOS");
	}
}
