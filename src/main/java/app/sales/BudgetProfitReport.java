/*
 * Defines the budget profit report. The constructor keeps the ManagementParams it receives in
 * budget, and each page source it creates is a BudgetLinesSection built from this report, the
 * printable area, the connection and the field values.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Informe de beneficios de un presupuesto.
 */
public class BudgetProfitReport extends ReportBase {
	ManagementParams budget;

	public BudgetProfitReport(AppContext c, ManagementParams d) {
		super(c, "Beneficios de un presupuesto");
		budget = d;
	}

	@Override
	public PageSource createPageSource(Rectangle internalArea,
	                                            Connection c, FieldMap report)
	{
		return new BudgetLinesSection(this, internalArea, c, report);
	}

}
