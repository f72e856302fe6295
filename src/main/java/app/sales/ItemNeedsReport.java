/*
 * Item needs report. The constructor sets up a five-level type filter on TIPOSART and creates the
 * options dialog. The report hands printing to ItemNeedsPage and export to ItemNeedsExportRows,
 * and both get their rows from queryItemNeeds.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class ItemNeedsReport extends ReportBase {

	ManagementParams options;
	TypeFilter typeFilter;

	public ItemNeedsReport(AppContext conf, ManagementParams options) {
		super(conf, "Informe de necesidades de artículos");

		this.options = options;
		this.typeFilter = new TypeFilter(conf);
		typeFilter.setLevels(5);
		typeFilter.setTable("TIPOSART");

		new ItemNeedsOptionsDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection con,
			FieldMap params) {
		return new ItemNeedsPage(this, pageSize, con, params);
	}

	@Override
	public ReportRows createExporter(ReportOutput fileWriter, Connection con,
			FieldMap params) throws IOException {
		return new ItemNeedsExportRows(this, fileWriter, con, params);
	}

	SQLQuery queryItemNeeds(Connection con, FieldMap fields) {
		// The procedure takes seven parameters: the first five entries of the filter map by
		// position, then the type filter's types and values.
		SQLQuery q = new SQLQuery(con, "CALL INF_NCS_ARTICULOS (" + "?,?,?,?,?,"
				+ "?,?)");

		int idx;

		// When the loop ends, idx is 6, which is where the two type filter parameters go.
		for (idx = 1; idx <= 5; idx++)
			q.set(idx, fields.getAt(idx));

		q.set(idx++, typeFilter.getTypes());
		q.set(idx++, typeFilter.getValues());

		q.run();

		return q;
	}

}
