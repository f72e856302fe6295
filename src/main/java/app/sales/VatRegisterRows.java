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
		
		Object vat = query.get("IVA");
		// A non-null IVA marks an invoice row; its values are cached and repeated on the delivery
		// rows that follow it.
		if (vat != null) // La primera fila tiene datos de la factura
		{
			vatRegister = vat;
			invoiceDate = query.get("FACFECHA");
			supplier = query.get("PROVEEDOR");
			supplierName = query.get("NOMBRE");
			invoiceNumber = query.get("FACTURA");
			baseAmount = query.get("BASE");
			taxAmount = query.get("IMPUESTOS");
			totalAmount = query.get("TOTAL");
			// The invoice row is consumed here, so with split delivery notes the next row read is
			// its first delivery note.
			query.next();
		}
		
		addCell(vatRegister);
		addCell(invoiceDate);
		addCell(supplier);
		addCell(supplierName);
		addCell(invoiceNumber);
		addCell(baseAmount);
		addCell(taxAmount);
		addCell(totalAmount);
		if (withDeliveryNotes)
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
