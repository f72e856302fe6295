/*
 * Opens a window holding a single series form panel and offers a static descriptor listing
 * FABSERIES by code and name.
 */
package app.sales;

public class ManufacturingSeriesWindow extends BaseWindow {
	public ManufacturingSeriesWindow(AppContext context) {
		this(context, true);
	}
	
	public ManufacturingSeriesWindow(AppContext context, boolean setupPanels) {
		super(context);
		// With setupPanels false the window stays empty and no form is created.
		if (setupPanels) {
			final ManufacturingSeriesForm form = new ManufacturingSeriesForm(this, true);
			this.getContentPane().add(form.createFormPanel(true));
		}
	}
	
	public static FormDescriptor buildSeriesTable(AppContext context) {
		final FormDescriptor d = new FormDescriptor(context, "Series de fabricación", "FABSERIES", "CODIGO");
		d.addCodeColumn("CODIGO", " S ", 2, "CODIGO");
		d.addNameColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return d;
	}
}
