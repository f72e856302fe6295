/*
 * Narrows the VAT panel to the representatives table; the shorter constructor always runs init,
 * the other only when asked.
 */
package app.sales;

public class RepresentativeVatPanel extends VatPanel {
	public RepresentativeVatPanel(AppContext appContext,
			AppConfig sessionConfig) {
		this(appContext,sessionConfig,true);
		}
		
	public RepresentativeVatPanel(AppContext appContext,AppConfig sessionConfig,
			boolean initDefaults) {
		super(appContext,sessionConfig,"REPRESENTANTES");
		if(initDefaults) init();
		}
	}
