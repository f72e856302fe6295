package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The window of the SQL queries: the QUERYDEF page, which the parameter and user pages follow.
 * The record tool bar goes at the right of the QUERYDEF header; the users allowed to run the
 * query stand beside its description, and its parameters beside the SQL sentence.
 */
public class QueryWindow extends BaseWindow
{
	/** A page that the QUERYDEF page lays out. */
	interface Page
	{
		JComponent createContentPanel();
	}

	/** The QUERYDEF page; the other pages take its current query. */
	QueryDefPage mainPage;
	JComponent buttonBar;
	Page descriptionSidePage, sqlWestPage, sqlCenterPage;

	public QueryWindow(AppContext context)
	{
		super(context);
		mainPage = new QueryDefPage(this);
		// The record tool bar that the first form got moves into the page's header.
		buttonBar = recordBar;
		buttonBar.getParent().remove(buttonBar);
		// At the right of the header the bar stands upright, as a tool bar docked there does.
		recordBar.setOrientation(javax.swing.JToolBar.VERTICAL);
		QueryUserPage users = new QueryUserPage(this);
		QueryParamPage params = new QueryParamPage(this);
		descriptionSidePage = users::createContentPanel;
		sqlWestPage = params::createContentPanel;
		// No page of its own beside the parameters: the sentence takes the room.
		sqlCenterPage = JPanel::new;
		mainPage.layoutForm();
	}

	/** The choice of a parameter's SQL type, stored as the type's name; with an empty first choice if asked. */
	TaxIdTypeField createTypeField(boolean withEmpty)
	{
		TaxIdTypeField type = new TaxIdTypeField();
		if (withEmpty)
			type.addOption("", null);
		type.addOption("Texto", "CHAR");
		type.addOption("Entero", "INTEGER");
		type.addOption("Decimal", "DECIMAL");
		type.addOption("Fecha", "DATE");
		type.addOption("Hora", "TIME");
		type.addOption("Lógico", "BIT");
		return type;
	}
}
