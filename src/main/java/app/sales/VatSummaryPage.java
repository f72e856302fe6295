/*
 * Lays out the purchase invoice summary from the PurchaseInvoiceReport query. The constructor
 * reads DESGLOSAR and ORDEN, builds a ReportTable template with an invoice section, a totals
 * section and, when splitting, a delivery-note section, and then runs the query. Each pageAt
 * copies the template and consumes rows while space remains, carrying the supplier and grand sums
 * in fields. Once the query is exhausted and there is room, it adds totals and the classification
 * notes. The cursor and the sums are shared, so each call continues where the last one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class VatSummaryPage extends PageSource
{
	private boolean splitByInvoice;
	private boolean groupBySupplier;
	private SQLQuery query;
	private ReportTable layout;
	private ArrayList invoiceRows, deliveryRows;
	
	private Object currentSupplier;
	private AddressLines notes;
	private BigDecimal 
	supplierBase = Numbers.ZERO, grandBase = Numbers.ZERO,
	supplierTax = Numbers.ZERO, grandTax = Numbers.ZERO,
	supplierTotal = Numbers.ZERO, grandTotal = Numbers.ZERO;
	
	final PurchaseInvoiceReport owner;
	
	VatSummaryPage(final PurchaseInvoiceReport report, Rectangle rect,
	Connection c, FieldMap params)
	{
		super(rect);
		owner = report;
		splitByInvoice = params.getBoolean("DESGLOSAR");
		// An ORDEN value of PROVEEDOR,FECHA,NUMERO turns on supplier subtotals;
		// FECHA,PROVEEDOR,NUMERO does not.
		groupBySupplier = params.getString("ORDEN").startsWith("PROVEEDOR");
		addHeaders(params);
		addColumns(params);	
		query = report.createQuery(c, params);
	}
	
	private void addHeaders(FieldMap params)
	{
		// Without SELECCION, notes stays null and addNotes prints nothing.
		if (!params.getBoolean("SELECCION") /* Incluir selección en listado */) return;		
		notes = new AddressLines();
		notes.load(owner.typeList, "proveedores");
		notes.reset();
	}
	
	// Columnas de la tabla, cabeceras y subtotales de registro, proveedor y factura.
	private void addColumns(FieldMap params)
	{
		layout = new ReportTable(getSize(), FontStyle.HEADER);
		
		// The invoice columns use bold styles only when delivery notes are split out.
		FontStyle s1 = splitByInvoice ? FontStyle.BOLD : FontStyle.REGULAR; // Estilo fuente
		FontStyle s2 = splitByInvoice ? FontStyle.BOLD_LEFT : FontStyle.LEFT; // Estilo fuente izquierda

		AmountFormatter numero = new AmountFormatter(9,2); // Cantidades
		AmountFormatter total = new AmountFormatter(10,2); 		
		
		layout.addColumn("IVA", s1, "Registro IVA", "1234-WW-123456");
		layout.addSpace(4);
		layout.addColumn("FACFECHA", s1, "Fecha", new DateFormatter(false));
		layout.endRow();
		
		layout.addColumn("PROVEEDOR", s1, "", new IntegerFormat(owner.session.getCodeLength()));
		layout.endRow();
		
		layout.addColumn("NOMBRE", s1, "Proveedor");
		layout.endRow();
		
		layout.addColumn("FACTURA", s2, "Factura", new TextFormat(20));
		layout.addSpace(4);
		layout.addColumn("BASE", s1, "B. imponible", total);
		layout.addSpace(4);
		
		layout.addColumn("IMPUESTOS", s1, "Impuestos", numero);
		layout.addSpace(4);
		
		layout.addColumn("TOTAL", s1, "Total", total);

		// invoiceRows keeps this section's rows so that pageAt can fill them for each invoice and
		// the header can repeat them.
		invoiceRows = layout.getRows();
		layout.endSection();
		
		// Cabeceras y totales
		Rectangle r = layout.getBounds("FACTURA");
		// TITULOTOT is right-aligned to end where FACTURA ends, so the totals labels sit just
		// before the BASE column.
		layout.addColumn("TITULOTOT", 0, r.x+r.width, Alignment.RIGHT);
		layout.addColumn("TEXTO", FontStyle.TITLE);
		layout.endSection();
		
		if (splitByInvoice)
		{
			layout.addSpace(layout.getBounds("FACFECHA").x);
			
			layout.addColumn("ALBARAN", "Albarán");
			layout.endRow();

			layout.addColumn("FECHA", "Fecha", new DateFormatter());
			layout.endRow();
			
			layout.addColumn("PORTES", "Portes", numero);
			layout.endRow();

			layout.addColumn("EMBALAJES", "Embalajes", numero);
			layout.endRow();
			
			layout.addColumn("TOTALBARAN", "Total", numero);
			layout.endRow();

			r = layout.getBounds("TOTAL");
			// Pads the delivery section by the width from BASE's left edge to TOTAL's right edge.
			layout.addSpace(r.x+r.width-layout.getBounds("BASE").x);
			deliveryRows = layout.getRows();
			layout.endSection();
		}
		
		// Titulo listado Linea de cada fecha
		if (!params.isEmpty("FECHAINI") || !params.isEmpty("FECHAFIN"))
		{
			// With only FECHAFIN set, TEXTO gets just the Hasta text; with both, the Desde text is
			// added first and the Hasta text is set afterwards.
			if (!params.isEmpty("FECHAINI"))
			layout.addText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
			if (!params.isEmpty("FECHAFIN"))
				layout.setValue("TEXTO", (Object) ("Hasta  " + params.getDate("FECHAFIN").getDMY()));
			layout.addBlankLine();
			layout.addBlankLine();
		}
		
		// Cabezera invoyces y delivery notes
		layout.addRows(invoiceRows);
		// deliveryRows is null unless DESGLOSAR is set, and in that case the header has no
		// delivery titles.
		if (deliveryRows != null) 
		{
			layout.addBlankLine();
			layout.addRows(deliveryRows);
		}
	}
	
	// Total proveedor invoice
	private void addSupplierTotals(ReportTable t)
	{
		// Before the first supplier, and after a supplier's totals are printed, currentSupplier is
		// null, so nothing is added.
		if (currentSupplier == null) return;
		
		t.addBlankLine();
		t.setValue("TITULOTOT", (Object) "Total proveedor:");
		t.setValue("BASE", supplierBase); // Base imponible
		t.setValue("IMPUESTOS", supplierTax); // Impuestos
		t.setValue("TOTAL", supplierTotal); // Total
		
		if (splitByInvoice) t.addSumTotal("IVA", "TOTAL"); // Si desglosa Base y total
		else t.addTotalLine("BASE", "TOTAL"); // Sino no
		
		t.addBlankLine();
		currentSupplier = null;
		supplierTotal = supplierTax = supplierBase = Numbers.ZERO;
	}
	
	// total general
	private void addGrandTotals(ReportTable t)
	{
		// grandBase becomes null once the grand total is printed, so a later call skips it.
		if (grandBase == null) return;
		if (splitByInvoice || !groupBySupplier) t.addBlankLine();
		
		t.setValue("TITULOTOT", (Object) "Total general:");
		t.setValue("BASE", grandBase);
		t.setValue("IMPUESTOS", grandTax);
		t.setValue("TOTAL", grandTotal);
		t.addTotalLine("BASE", "TOTAL");
		grandBase = null;
	}
	
	private void addNotes(ReportTable t)
	{
		if (notes != null)
		while (t.rowsLeft() > 0 && !notes.isExhausted())
		{
			t.setValue("TEXTO", (Object) notes.nextLine());
			t.addBlankLine();
		}
	}
	
	@Override
	public PageBox pageAt(int number) throws SQLException
	{
		// free is the capacity of the empty page; it is compared at the end to tell whether
		// anything was added.
		PageBox result = toPageBox();
		ReportTable table = new ReportTable(layout);
		int free = table.rowsLeft();
		result.add(table);

		while (query.hasNext() && table.rowsLeft() > 0)
		{
			if (query.get("FACTURA") != null) // Invoices.
			{
				if (groupBySupplier)
				{
					Object supplier = query.get("PROVEEDOR");
					if (!supplier.equals(currentSupplier))
					{
						// A new supplier needs at least 4 free rows for the previous supplier's
						// totals and the next invoice; with fewer, the row stays unread for the
						// next page.
						if (table.rowsLeft() < 4) break;
						addSupplierTotals(table);
						currentSupplier = supplier;
					}
				}
				
				if (splitByInvoice) 
				{
					if (table.rowsLeft() < 1) break;
					table.addBlankLine();
				}
				
				if (table.rowsLeft() < 1) break;
				ReportBase.addRows(query, invoiceRows, table);
				
				if (splitByInvoice && table.rowsLeft() > 0) table.addBlankLine();
				
				// Sums are taken only after the row is placed, so a row deferred by a break is
				// counted once, on the page that prints it.
				BigDecimal base = query.getBigDecimal("BASE");
				BigDecimal tax = query.getBigDecimal("IMPUESTOS");
				BigDecimal amount = query.getBigDecimal("TOTAL");
				
				if (groupBySupplier)
				{
					supplierBase = supplierBase.add(base);
					supplierTax = supplierTax.add(tax);
					supplierTotal = supplierTotal.add(amount);
				}
				grandBase = grandBase.add(base);
				grandTax = grandTax.add(tax);
				grandTotal = grandTotal.add(amount);
			}
			else if (query.get("ALBARAN") != null) // Entrega
			{
				if (table.rowsLeft() < 1) break;
				ReportBase.addRows(query, deliveryRows, table);
			}
			else throw new SQLException();
			// The cursor advances only after a row is placed; a row with neither FACTURA nor
			// ALBARAN throws SQLException.
			query.next();
		}
		
		// Totals and notes wait until the query is exhausted and more than 5 rows are free;
		// otherwise they go to a later page.
		if (!query.hasNext() && table.rowsLeft() > 5) // Último registro previene encabezado suelto.
		{
			addSupplierTotals(table);
			addGrandTotals(table);
			addNotes(table);
		}
		// Returns null when this call added nothing, for example after all rows, totals and notes
		// are out.
		return table.rowsLeft() < free ? result : null;
	}
}
