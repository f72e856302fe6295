/*
 * Supplies the weekly sales report. createQuery packs the date and option parameters, plus the
 * owner's three filters, into one array argument for a stored procedure. It keeps that query with
 * setQuery, and the section and rows objects later fetch it through getQuery and run it. The
 * header uses the owner's header text and the TITULO parameter.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

class WeeklySalesData extends BaseDocument2 {
	final WeeklySalesByRepresentative owner;

	WeeklySalesData(WeeklySalesByRepresentative owner, FieldMap params) {
		super(owner, params);
		this.owner = owner;
	}

	@Override
	public SQLQuery createQuery(Connection connection, FieldMap params) {
		// The stored procedure takes every parameter in a single array
		XArray dateParams = new XArray();
		// Copies the field values from position 1 up to and including the position of IMPBRUTOS,
		// so the procedure's argument order follows the field order in params. Position 0 is not
		// included.
		for (int i = 1; i <= params.indexOf("IMPBRUTOS"); ++i) dateParams.add(params.valueAt(i));
		// The filters follow as mode and selection pairs in a fixed order: client types, series,
		// then departments.
		dateParams.add(owner.clientTypeFilter.getMode());
		dateParams.add(owner.clientTypeFilter.getSelection());
		dateParams.add(owner.seriesFilter.getMode());
		dateParams.add(owner.seriesFilter.getSelection());
		dateParams.add(owner.departmentFilter.getMode());
		dateParams.add(owner.departmentFilter.getSelection());

		SQLQuery query = new SQLQuery(connection, "CALL INF_REPVENSEMANAS (?)");
		// The query is stored before binding so that later getQuery calls return this same object.
		setQuery(query);
		query.set(1, dateParams);
		return query;
	}

	@Override
	public PageSource createSection(Rectangle printArea, Connection connection, FieldMap params) {
		return new WeeklySalesSection(this, printArea, params);
	}

	@Override
	public PageSource createHeader(Rectangle printArea, Connection connection, FieldMap params) {
		return new TitleBlock(printArea, owner.getHeaderText(), params.getString("TITULO"));
	}

	@Override
	public ReportRows createRows(ReportOutput output, Connection connection, FieldMap params) throws IOException {
		return new WeeklySalesRows(this, output);
	}

}
