package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Report type that hands the page view to ProductionReport and the sheet output to
 * ManufactureListingRows, both with the same parameters.
 */
class ManufactureReportType extends BaseDocument2
{
	final ManufacturingListReport owner;

	ManufactureReportType(ManufacturingListReport owner,FieldMap params)
	{	super(owner,params);
		this.owner=owner;
	}

	/** Whether the report adds columns of its own after the series date: the list report adds none. */
	boolean hasExtraColumns()
	{	return false;
	}

	@Override
	public PageSource createPage(Rectangle imgrect,Connection con,FieldMap params)
	{	return new ProductionReport(this,imgrect,con,params);
	}

	@Override
	public ReportRows createSheet(ReportOutput out,Connection con,FieldMap params) throws IOException
	{	return new ManufactureListingRows(this,out,con,params);
	}
}
