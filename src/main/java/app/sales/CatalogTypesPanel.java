/*
 * Window for customer types that holds a CustomerTypeForm and three detail panels for its clients,
 * categories and articles; typesPanel must be assigned first because the ClientTypesPanel
 * constructor reads it.
 */
package app.sales;

public class CatalogTypesPanel extends BaseWindow {

	CustomerTypeForm typesPanel;
	ClientTypesPanel clientTypesPanel;
	DetailPanel categoriesPanel;
	DetailPanel articlesPanel;

	public CatalogTypesPanel(AppContext appContext) {
		super(appContext);
		setResizable(true);
		typesPanel = new CustomerTypeForm(this);
		clientTypesPanel = new ClientTypesPanel(this);
		categoriesPanel = new DetailPanel(this,"WCATCLITIPOS","WCATEGORIAS","CATEGORIA","Categoría");
		articlesPanel = new DetailPanel(this,"WARTCLITIPOS","ARTICULOS","ARTICULO","Artículo");
		typesPanel.setMaster(null);
		typesPanel.buildLayout();
	}
}
