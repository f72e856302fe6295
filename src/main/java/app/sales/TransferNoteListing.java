/*
 * Runs the transfer note report: it creates the classification box and the filter dialog, and
 * feeds each page a stored procedure call whose single array argument packs the filter values and
 * the classification. getProcedureName and addParams let subclasses call another procedure or
 * append arguments.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

public class TransferNoteListing extends ReportBase {
	ManagementParams context;
	ClassificationBox classifier;

	public TransferNoteListing(AppContext appContext, ManagementParams un) {
		this(appContext, un, true);
	}

	/**
	 * Passing false skips buildLayout, so no filter dialog exists until a subclass calls it.
	 */
	public TransferNoteListing(AppContext appContext, ManagementParams un, boolean initialized) {
		super(appContext, "Listado de albaranes de traspaso");
		context = un;
		classifier = new ClassificationBox(appContext, "Clasificación");
		// The classification works on four levels of the TIPOSART table.
		classifier.setLevels(4);
		classifier.setTable("TIPOSART");
		if (initialized)
			buildLayout();
	}

	protected void buildLayout() {
		createFilterDialog();
	}

	protected TransferNoteFilterDialog createFilterDialog() {
		return new TransferNoteFilterDialog(this, true);
	}

	@Override
	public PageSource createPage(Rectangle r, Connection con, FieldMap params) {
		return new TransferNotePage(this, r, con, params);
	}

	/**
	 * The procedure gets one array argument: filter values 1 to 7, then classification mode and
	 * codes, then whatever addParams appends, in that order.
	 */
	SQLQuery runQuery(Connection con, FieldMap params) {
		// The seven filter values come first, then the classification selection.
		XArray xa = new XArray();
		for (int i = 1; i <= 7; i++)
			xa.add(params.getValue(i));
		xa.add(classifier.getMode());
		xa.add(classifier.getCodes());
		addParams(xa, params);
		SQLQuery sQLQuery = new SQLQuery(con, "CALL " + getProcedureName() + "(?)");
		sQLQuery.set(1, xa);
		sQLQuery.run();
		return sQLQuery;
	}

	protected String getProcedureName() {
		return "INF_TRASPASOS";
	}

	protected void addParams(XArray xa, FieldMap params) {
	}
}
