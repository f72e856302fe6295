/*
 * Window that holds the company session and creates the Model 200 dialog, which reads the session
 * through this window.
 */
package app.sales;

public class Model200Window extends BaseDialog3 {
	
	Session company;

	public Model200Window(AppContext context, Session company) {
		super(context, "Modelo 200");
		this.company = company;
		
		new Model200Dialog(this);
	}
}
