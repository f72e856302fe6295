/*
 * Creates ContractInvoicePreview page sources for the contract invoicing preview report, passing
 * itself so that each preview can read settings.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Factory for the contract invoicing preview.
 */
public class ContractInvoicePreviewFactory extends ReportBase {

	ManagementParams settings;

	public ContractInvoicePreviewFactory(AppContext context, ManagementParams settings) {
		super(context, "Contratos - Informe previo de facturación");
		this.settings = settings;
	}

	@Override
	public PageSource createPageSource(Rectangle rectangle, Connection connection, FieldMap input) {
		// A new preview, and so a new query run, is created on each call.
		return new ContractInvoicePreview(this, rectangle, connection, input);
	}
}
