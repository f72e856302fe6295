/*
 * Lays out and produces one label print job from a label-format row and a print request. The
 * constructor copies the format's date and number settings, sheet grid, gaps and 1-based start
 * position into fields, then computeLayout sizes the boxes inside a fixed page. Those rectangles,
 * together with the formatters and grid values, stay on the job, which hands itself to each
 * ShipmentPage that createPage builds.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;

class LabelPrintJob
	extends BaseDocument2
{
	FieldMap params;
	DateFormatter dateFormat;
	AmountFormatter numberFormat;
	int rows;
	int columns;
	int labelsPerPage;
	int horizontalGap;
	int verticalGap;
	int startIndex;
	Dimension pageSize = new Dimension(440,330);
	Rectangle mainRect;
	Rectangle extraRect;
	Rectangle headerRect;
	Rectangle leftRect;
	Rectangle rightRect;
	final PendingLabelsPanel owner;

	LabelPrintJob(
		PendingLabelsPanel owner,
		FieldMap request,
		Dimension paper,
		Insets margin,
		FieldMap format)
	{
		super(owner,request,paper,margin);
		this.owner = owner;
		this.params = format;
		dateFormat = new DateFormatter(
			format.getString("FFECHA"),
			format.getString("LENGUAJE"));
		// Minimum decimals of zero lets whole weights print without a fractional part.
		numberFormat = new AmountFormatter(9,3);
		numberFormat.setDecimalComma(format.getBoolean("COMADECIMAL"));
		numberFormat.setMinDecimals(0);
		rows = format.getInt("PAGFILAS");
		columns = format.getInt("PAGCOLUMNAS");
		// Labels per sheet is the product of the grid, for example 3 rows by 4 columns gives 12.
		labelsPerPage = rows * columns;
		horizontalGap = Fonts.scale(format.getInt("PAGSEPHTAL"));
		verticalGap = Fonts.scale(format.getInt("PAGSEPVERT"));
		// INICIO is 1-based in the request and stored 0-based here, so a start of 1 becomes index
		// 0.
		startIndex = request.getInt("INICIO") - 1;
		computeLayout();
	}

	private void
	computeLayout()
	{
		LayoutBox fecha = new LayoutBox();
		LayoutBox refe = null;
		LayoutBox des = new LayoutBox();
		LayoutBox remite = new LayoutBox();
		LayoutBox destino = new LayoutBox();
		// The refe box exists only when the format sets XESTACION, so extraRect stays null
		// otherwise.
		if (params.getBoolean("XESTACION"))
		{
			refe = new LayoutBox();
		}
		StackBox main, hms;
		main = new StackBox(false);
		main.add(remite,-1);
		main.add(destino,-2);

		hms = new StackBox(0,0,pageSize.width,pageSize.height,true);
		hms.add(fecha,-1);
		if (refe != null)
		{
			hms.add(refe,25);
		}
		hms.add(des,-1);
		hms.add(main,65);
		// Bounds are read only after this call, so each rectangle reflects the boxes' final
		// positions within the page.
		hms.layout();

		mainRect = fecha.getBounds();
		headerRect = des.getBounds();
		if (refe != null)
		{
			extraRect = refe.getBounds();
		}
		leftRect = remite.getBounds();
		rightRect = destino.getBounds();
	}

	@Override
	public PageSource
	createPage(Rectangle paper, Connection c, FieldMap request)
	{
		return new ShipmentPage(this,paper,c,request);
	}
}
