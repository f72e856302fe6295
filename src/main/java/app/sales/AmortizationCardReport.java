/*
 * Lists amortization cards, each page coming from AmortizationCardPage. The session must be stored
 * in context before the options dialog is built, because that dialog reads the code length from
 * it.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

public class AmortizationCardReport extends ReportBase {
	Session context;
	public AmortizationCardReport(AppContext context, Session sessionContext) {
		super(context, "Listado de fichas de amortización");
		this.context = sessionContext;
		new AmortizationCardReportOptions(this);
	}
	@Override
	public PageSource createPage(Rectangle pageBounds, Connection con, FieldMap parm) {
		return new AmortizationCardPage(this, pageBounds, con, parm);
	}
}
