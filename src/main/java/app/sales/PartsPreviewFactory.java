/*
 * Creates PartsPreview page sources for the contract parts generation preview, passing itself so
 * that each preview can read settings.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Factory for the contract parts generation preview.
 */
public class PartsPreviewFactory extends ReportBase {

	AppConfig settings;

	public PartsPreviewFactory(AppContext context, AppConfig settings) {
		super(context, "Contratos - Informe previo de generación de partes");
		this.settings = settings;
	}

	@Override
	public PageSource createPageSource(Rectangle rectangle, Connection connection, FieldMap input) {
		// Each call builds a new preview and so runs the parts query again.
		return new PartsPreview(this, rectangle, connection, input);
	}
}
