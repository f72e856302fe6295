package app.sales;

/**
 * Muestra una ventana que permite actualizar el stock.
 */

public class StockUpdateWindow extends BaseDialog3 {
	
	TypeFilter stockTable;
	int code;
	
	public StockUpdateWindow(AppContext parent, ManagementParams p) {
		super(parent,"Actualización de stock");
		// The scale unit is kept as code for the stock update panel.
		code = p.getScaleUnit();
		stockTable = new TypeFilter(parent);
		stockTable.setOptions(7);
		stockTable.setTable("TIPOSART");
		new StockUpdatePanel(this);
	}
	
}
