package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/** Helper class for printing lines in the VAT register. */

class VatRegisterRows extends ReportRows
{
	private SQLQuery query;
	private boolean withDeliveryNotes; // Desglosar albaranes
	
	private Object vatRegister, invoiceDate, supplier;
	private Object supplierName, invoiceNumber, baseAmount;
	private Object taxAmount, totalAmount;
	final PurchaseInvoiceReport owner;
	
	VatRegisterRows(final PurchaseInvoiceReport report, ReportOutput out, 
	Connection c, FieldMap params) throws IOException
	{
		super(out);
		owner = report;
		withDeliveryNotes = params.getBoolean("DESGLOSAR");
		query = report.createQuery(c, params);
		// Titulos de las columnas.
		addCell("Registro IVA");
		addCell("Fecha");
		addCell("Proveedor");
		addCell("Nombre");
		addCell("Factura");
		addCell("Base imponible");
		addCell("Impuestos");
		addCell("Total factura");
		if (withDeliveryNotes)
		{			
			addCell("Albarán");
			addCell("Fecha");
			addCell("Portes");
			addCell("Embalajes");
			addCell("Total albarán");
		}
		endRow();
	}
	
	@Override
	public boolean nextRow() throws IOException
	{
		if (!query.hasNext()) return false;
		
		// A non-null FACTURA marks an invoice row (IVA is null for one without VAT record); its
		// values are cached and repeated on the delivery rows that follow it.
		if (query.get("FACTURA") != null) // La primera fila tiene datos de la factura
		{
			vatRegister = query.get("IVA");
			invoiceDate = query.get("FACFECHA");
			supplier = query.get("PROVEEDOR");
			supplierName = query.get("NOMBRE");
			invoiceNumber = query.get("FACTURA");
			baseAmount = query.get("BASE");
			taxAmount = query.get("IMPUESTOS");
			totalAmount = query.get("TOTAL");
			// The invoice row is consumed here, so with split delivery notes the next row read is
			// its first delivery note, if it has any.
			query.next();
		}
		// An invoice without delivery notes is followed by another invoice or by none: its row
		// gets empty delivery cells and leaves the next row to the next call.
		boolean delivery = query.hasNext() && query.get("FACTURA") == null;
		
		addCell(vatRegister);
		addCell(invoiceDate);
		addCell(supplier);
		addCell(supplierName);
		addCell(invoiceNumber);
		addCell(baseAmount);
		addCell(taxAmount);
		addCell(totalAmount);
		if (withDeliveryNotes && !delivery)
			for (int i = 0; i < 5; i++) addCell((Object) null);
		else if (withDeliveryNotes)
		{
			addCell(query.get("ALBARAN"));
			addCell(query.get("FECHA"));
			addCell(query.get("PORTES"));
			addCell(query.get("EMBALAJES"));
			addCell(query.get("TOTALBARAN"));
			// Advances past the delivery row; without splitting, only the invoice row was
			// consumed.
			query.next();
		}
		endRow();
		return true;
	}
}
