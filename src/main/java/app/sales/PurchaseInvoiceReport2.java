package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lib.util.IntSparseSet;
import lib.util.XMap;

/**
 * Export format for purchase invoices: a main section and a detail page source sharing the layout
 * settings.
 */
public class PurchaseInvoiceReport2 extends ExportFormat
{
	ManagementParams service;
	FieldMap headerData = new FieldMap(new String[] { "PROVEEDOR",
			"FECHA", "NUMERO", "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO",
			"DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "TELEFONO", "MONEDA",
			"EMAIL", "RECTIFD", "RECTIFM", "BRUTO", "XDTOCOM", "DTOCOM", "XDTOESP",
			"DTOESP", "XDTOPPAG", "DTOPPAG", "PORTES", "EMBALAJES", "PGASFIN",
			"GASTOSF", "RETBASE", "RETPOR", "RETIMP", "BASEEX", "IVABIM1",
			"IVAPOR1", "IVAIMP1", "RECPOR1", "RECIMP1", "IVABIM2", "IVAPOR2",
			"IVAIMP2", "RECPOR2", "RECIMP2", "IVABIM3", "IVAPOR3", "IVAIMP3",
			"RECPOR3", "RECIMP3", "IVABIM4", "IVAPOR4", "IVAIMP4", "RECPOR4",
			"RECIMP4", "FORMAPAGO", "FPOBSERV","OBSERV"});
	ArrayList lineFields = new ArrayList(Arrays.asList(new String[] {
			"ARTICULO", "ARTSERIE", "NOMBRE", "UNIDADES", "MEDIDA", "UNICAJA", 
			"CAJAS", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3","NETO","IMPORTE",
			"IVAPOR","FECHA"}));
	FieldMap lineData = new FieldMap(lineFields);
	private final int pageLength = 110;
	InvoiceLayout settings;
	/**
	 * Pages below this number use the original colour layer, the rest the copy layer.
	 */
	int pageLimit = Integer.MAX_VALUE;
	/**
	 * Page numbers in this set produce no detail page.
	 */
	IntSparseSet pager = new IntSparseSet();

	public PurchaseInvoiceReport2()
	{
		this(null);
	}

	PurchaseInvoiceReport2(ManagementParams us)
	{
		service = us;
		// Title and bold flags travel with each line in addition to the listed line fields.
		lineData.add("TITULO");
		lineData.add("NEGRITA");
	}

    @Override
    public PageSource createSection(Rectangle bounds, XMap m)
            throws SQLException
    {
        return new OfferMainPage(this, bounds, m);
    }

	@Override
	public PageSource createDetail(Rectangle bounds, XMap m)
	{
		return new PurchaseInvoicePage(this, bounds);
	}

	/**
	 * Columns marked here get a zero starting value for totals: boxes as an int, units as a
	 * decimal.
	 */
	final Map buildPrintFlags()
	{
		HashMap result = new HashMap();
		if (settings.showTotalBoxes)
			result.put("CAJAS", 0);
		if (settings.showTotalUnits)
			result.put("UNIDADES", Numbers.ZERO);
		return result;
	}

    @Override
    public lib.util.SmtpMailer getCatalog()
    {
        return service.getSettings().getMailer();
    }
}
