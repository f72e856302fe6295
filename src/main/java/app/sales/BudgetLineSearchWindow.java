package app.sales;

/**
 * Muestra una ventana para la búsqueda de líneas de presupuesto.
 */

public class BudgetLineSearchWindow extends BaseDialog3 {
	
	Session source;
	
	public BudgetLineSearchWindow(AppContext parent, Session source) {
		super(parent,"Búsqueda de líneas de presupuesto");
		this.source = source;
		// The search window is created with this dialog as owner and reads source from it.
		new BudgetSearchWindow(this);
	}
	
}
