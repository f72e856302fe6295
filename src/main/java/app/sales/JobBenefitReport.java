/*
 * Defines the job profit report: it owns the customer-type filter and the filter dialog, and gives
 * the report framework a query, a preview, a header and a data sheet. Both query paths call the
 * same stored procedure with a single array parameter, but fill it differently. buildQuery sends
 * the positional filter values, the type selection and profitMode, while runQuery, used by the
 * data sheet, sends only six ordering and detail options.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class JobBenefitReport extends ReportBase {
	TypeFilter filter;
	Session config;
	
	boolean profitMode;

	public JobBenefitReport(AppContext c, Session conf) {
		this(c, conf, true, "Informe de beneficios de trabajos");
	}
	/**
	 * Assigns config, profitMode and filter before creating the dialog, because the dialog's
	 * constructor reads all three.
	 */
	protected JobBenefitReport(AppContext c, Session conf, boolean profitMode, String title) {
		super(c, title);
		setDefaultOption(false);
		config = conf;
		this.profitMode = profitMode;
		filter = new TypeFilter(c);
		filter.setTable("TIPOSCLI");
		new JobBenefitFilterDialog(this);
	}
	
	@Override
	public SQLQuery buildQuery(Connection c, FieldMap fields) {
		XArray p = new XArray();
		int n = fields.indexOf("BENEFVENT");
		// Copies the values of fields bound up to BENEFVENT, in the order they were bound, before
		// the filter values.
		for (int i = 1; i <= n; i++)
			p.add(fields.getAt(i));
		p.add(filter.getSelectionMode());
		p.add(filter.getSelection());
		p.add(profitMode);

		SQLQuery q = new SQLQuery(c, "CALL INF_BENEFICIOS_TRABAJOS (?)");
		q.set(1, p);
		
		return q;
	}
	
	/**
	 * The call is run here, so JobBenefitRows receives a query that has already been executed.
	 */
	SQLQuery runQuery(Connection c, FieldMap fields) {
		XArray p = new XArray();
		p.add(fields.getValue("ORDEN"));
		p.add(fields.getValue("ORDENTIPO"));
		p.add(fields.getValue("IMPBRUTOS"));
		p.add(fields.getValue("BENEFVENT"));
		p.add(fields.getValue("DETALLOBS"));
		p.add(fields.getValue("DETMATMOB"));
		SQLQuery s = new SQLQuery(c, "CALL INF_BENEFICIOS_TRABAJOS (?)");
		s.set(1, p);
		s.run();
		return s;
	}

	@Override
	public PageSource createPreview(Rectangle r, Connection c, FieldMap fields) {
		return new WorkOrderReport(this, r, c, fields);
	}

	@Override
	public PageSource createHeader(Rectangle r, Connection c, FieldMap fields) {
		return new TitleBlock(r, getHeaderText(), fields.getString("TITULO"));
	}
	
	@Override
	public ReportRows createDataSheet(ReportOutput w, Connection c, FieldMap fields) throws IOException {
		return new JobBenefitRows(this, w, c, fields);
	}
	
}
