/*
 * Builds the article classification window: a type form with its articles panel inside it. Both
 * panels must exist before typePanel.buildLayout runs, because that layout asks articlesPanel for
 * its component.
 */
package app.sales;

/**
	Clasificación de artículos.
*/

public class
ArticleTypeFrame
extends
	BaseWindow
{
	
	ArticleTypePanel typePanel;
	ArticleTypeArticlesPanel articlesPanel;
	
	public
	ArticleTypeFrame(
			final AppContext context)
	{
		super(context);
		this.setResizable(true);
		this.typePanel = new ArticleTypePanel(this);
		this.articlesPanel = new ArticleTypeArticlesPanel(this);
		this.typePanel.buildLayout();
	}
	
	public static
	FormDescriptor
	buildTypesTable(
			final AppContext context)
	{
		return new FormDescriptor(context, "Tipos de clasificación de artículos", "TIPOSART", -10, 40);
	}
}
