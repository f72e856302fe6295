/*
 * Drives the warehouse movements report. It owns the article-type filter and the filter dialog. It
 * builds the stored-procedure call from the filter values and maps movement type ids to labels.
 * Its empty decorate and prepare hooks let subclasses add output.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class MovementsReport extends ReportBase {

	protected final ManagementParams params;
	TypeFilter typeFilter;
	MovementsFilterPanel filterPanel;

	public MovementsReport(AppContext context, ManagementParams params)
	{
		this(context, params, true);
	}

	/**
	 * When showFilterNow is false, the caller must invoke showFilter itself before the filter
	 * panel exists.
	 */
	protected MovementsReport(AppContext context, ManagementParams params, boolean showFilterNow)
	{
		super(context, "Listado de movimientos de almacén");
		this.params = params;

		typeFilter = new TypeFilter(context);
		typeFilter.setVisibleRows(8);
		typeFilter.setTableName("TIPOSART");

		if(showFilterNow)
			showFilter();
	}

	protected void showFilter()
	{
		filterPanel = createFilterPanel();
		filterPanel.initialize();
	}

	protected MovementsFilterPanel createFilterPanel()
	{
		return new MovementsFilterPanel(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection connection, FieldMap params)
	{
		return new StockCountDetailPage(this, pageSize, connection, params);
	}

	@Override
	public ReportRows createRows(ReportOutput output, Connection connection, FieldMap params)
		throws IOException
	{
		return new MovementsRows(this, output, connection, params);
	}

	protected void prepareParams(AddressLines lines, FieldMap params)
	{}

	protected String getProcedureName()
	{
		return "INF_ALM_MOVIMIENTOS";
	}

	SQLQuery runQuery(Connection connection, FieldMap params)
	{
		int i;
		// For example, if indexOf returns 15, the loop appends fourteen "?," and then "?,?)",
		// giving 16 placeholders. Positions 1 to 14 take the map values and 15 and 16 take the two
		// type-filter parameters.
		int count = params.indexOf("TOTALIZAR");

		// Only the fields registered before TOTALIZAR are passed to the procedure.
		StringBuilder sb = new StringBuilder();
		sb.append("CALL " + getProcedureName() + " (");

		for(i = 1; i < count; i++)
			sb.append("?,");

		sb.append("?,?)");

		SQLQuery query = new SQLQuery(connection, sb.toString());

		for(i = 1; i < count; i++)
			query.set(i, params.getValue(i));

		query.set(i++, typeFilter.getFirstParam());
		query.set(i++, typeFilter.getSecondParam());
		query.run();

		return query;
	}

	/**
	 * The ids match the keys of the type checkboxes. Any other id gives "???", and a null id
	 * throws NullPointerException.
	 */
	String movementTypeLabel(String id)
	{
		if(id.equals("COMPRAS"))
			return "Compra";

		if(id.equals("VENTAS"))
			return "Venta";

		if(id.equals("AJUSTES"))
			return "Ajuste";

		if(id.equals("FABENT"))
			return "Acabado";

		if(id.equals("FABSAL"))
			return "M. prima";

		if(id.equals("TRASPASOS"))
			return "Traspaso";

		return "???";
	}

	/**
	 * MovementsRows calls these hooks just before the box and unit cells, so any cells they add
	 * appear between the type and quantity columns.
	 */
	protected void decorateHeader(ReportOutput output)
	{}

	protected void decorateTable(ReportTable table)
	{}

	protected void decorateHeaderRow(ReportOutput output, SQLQuery query)
	{}

	protected void decorateTableRow(ReportTable table, SQLQuery query)
	{}
}
