/*
 * Holds the page-wide label settings, read once from the filter params and from the format row in
 * printParams. It passes itself to each LabelPageRenderer it creates. labelsPerPage is rows ×
 * columns, so 8 rows and 3 columns give 24 slots.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;

class LabelPageLayout extends BaseDocument2 {
	Integer			warehouseId;
	FieldMap		printParams;
	AmountFormatter	amountFormat;
	DateFormatter	dateFormat;
	int				rows;
	int				columns;
	int				labelsPerPage;
	int				hSpacing, vSpacing;
	int				firstIndex;

	final LabelReport owner;

	LabelPageLayout(LabelReport owner, FieldMap params, Dimension pageSize, Insets margin, FieldMap printParams) {
		super(owner, params, pageSize, margin);
		this.owner = owner;
		warehouseId = params.getInteger("ALMACEN");
		this.printParams = printParams;
		amountFormat = new AmountFormatter(6, 2);
		amountFormat.setDecimalComma(printParams.getBoolean("COMADECIMAL"));
		dateFormat = new DateFormatter(printParams.getString("FFECHACAD"), "es");
		rows			= printParams.getInt("PAGFILAS");
		columns			= printParams.getInt("PAGCOLUMNAS");
		labelsPerPage	= rows * columns;
		// The spacings go through Fonts.toUnits, the same conversion the page size and margins
		// use.
		hSpacing = Fonts.toUnits(printParams.getInt("PAGSEPHTAL"));
		vSpacing = Fonts.toUnits(printParams.getInt("PAGSEPVERT"));
		// INICIO is 1-based in the dialog. It is kept here 0-based as the slot of the first label
		// on page one.
		firstIndex = params.getInt("INICIO")-1;
	}

	@Override
	public PageSource createSection(Rectangle rect, Connection sch, FieldMap params) {
		return new LabelPageRenderer(this, rect, sch);
	}
}
