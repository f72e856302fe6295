/*
 * Lays out purchase delivery notes page by page from one procedure result, in which a row with
 * PROVEEDOR set is a note header and the rows with PROVEEDOR null after it are that note's lines.
 * The constructor reads the flags, builds the headerTable template and the filter summary, and
 * runs the query; each pageAt copies the template, prints any remaining summary lines, then drains
 * pending observation lines, line rows and header rows until the page is full. The query cursor,
 * pendingNotes, currentSupplier and the running totals live in fields, so each page resumes where
 * the previous one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectEquality;

class PurchaseNotePage extends PageSource {
	private boolean detailed, breakdown, totalUnits, pageBreak;
	private SQLQuery query;
	private ReportTable headerTable;
	private ArrayList headerColumns, lineColumns;
	private Integer currentSupplier;
	/**
	 * Built once in the constructor and printed in full at the top of the first page.
	 */
	private AddressLines summary=new AddressLines();
	/**
	 * Wrapped observation lines not yet printed; pageAt prints them before reading another query
	 * row, so a note's observations can continue on the next page.
	 */
	private LinkedList pendingNotes=new LinkedList();
	private AmountFormatter 
		discountFormat=new AmountFormatter(4, 2), 
		portesFormat=new AmountFormatter(8, 2);
	/**
	 * Subtotals cover the current supplier and reset after its total line; the totals cover the
	 * whole report and are set to null once the grand total is written, which stops it being
	 * written again.
	 */
	private BigDecimal 	unitsSubtotal=Numbers.ZERO, unitsTotal= Numbers.ZERO,
						amountSubtotal=Numbers.ZERO, amountTotal= Numbers.ZERO;
	final PurchaseNoteReport report;

	PurchaseNotePage(PurchaseNoteReport report, Rectangle pageSize, Connection connection, FieldMap filters) {
		super (pageSize);
		this.report=report;
		detailed=filters.getBoolean ("DETALLAR");
		breakdown=filters.getBoolean ("DESGLOSAR");	
		totalUnits=filters.getBoolean ("TOTALUDS");
		pageBreak=filters.getBoolean ("PAGINA");
		
		buildHeader (filters);
		addSummaryFields (filters);
		query=report.createQuery(connection, filters);
	}

	private void buildHeader(FieldMap filters) {
		ReportTable table=this.headerTable=new ReportTable (getSize(), FontStyle.NORMAL);
		boolean explode=detailed || breakdown;
		FontStyle headers=explode? FontStyle.GROUP: FontStyle.PLAIN,
			data=explode? FontStyle.GROUP_NUMBER: FontStyle.TEXT;
		AmountFormatter fmt=new AmountFormatter(10, 2);
		
		table.add ("PROVEEDOR", headers, "", new IntegerFormat (report.session.getCompanyCode()));
			table.endColumn();
		table.add ("P.NOMBRE", headers, "Proveedor", -2);
			table.endColumn();
		table.add ("FECHA", headers, "Fecha", new DateFormatter());
			table.endColumn();
		table.add ("NUMERO", data, "N\u00famero", new TextFormat(15));
		table.endColumn();
		table.add ("SITUACION", headers, "Situaci\u00f3n", "PendienteXX");
			table.endColumn();
		table.add ("TOTALBARAN", headers, "Total bruto", fmt);
		headerColumns=table.getFields();
		table.endSection();
	
		Rectangle columnPos=table.columnBounds("P.NOMBRE");
		// col1 is the left edge for detail titles and observations: a quarter into the supplier
		// name column (x 100, width 200 gives 150), or the right edge of the article column when
		// lines are broken down.
		int	col1=columnPos.x+columnPos.width/4;
		
		if (breakdown) {
			boolean series= filters.getBoolean ("ARTSERIE") && filters.getBoolean ("CADUCIDAD");
			FontStyle 	detailedHeaders= series? FontStyle.SMALL_DENSE: FontStyle.SMALL,
					sizes= series? FontStyle.DETAIL_DENSE: FontStyle.DETAIL;
			
			table.add (table.columnBounds("P.NOMBRE").x);
			table.add ("ARTICULO", detailedHeaders, "Art\u00edculo", new TextFormat(15));
				table.endColumn();
			table.add ("A.NOMBRE", sizes, "Descripci\u00f3n", -1);
				table.endColumn();
			if (filters.getBoolean ("ARTSERIE")) {
				table.add ("ARTSERIE", detailedHeaders, "Serie", new TextFormat(15));
					table.endColumn();
				if (filters.getBoolean ("CADUCIDAD")) {
					table.add ("CADUCIDAD", sizes, "Caducidad", new DateFormatter());
						table.endColumn();
				}
			}
			
			table.add ("CAJAS", sizes, "Cajas", new IntegerFormat(5));
				table.endColumn();
			table.add ("UNIDADES", sizes, "Unidades", ScaledNumberField.newScaledField (7, report.session));
				table.endColumn();
			table.add ("PRECIO", sizes, "Precio", new AmountFormatter (6));
				table.endColumn();
			table.add ("DESCUENTO", sizes, "% dto.", discountFormat);
				table.endColumn();
			table.add ("IMPORTE", "Importe", fmt);
			lineColumns=table.getFields();
			table.endSection();	
			columnPos=table.columnBounds("ARTICULO");
			col1=columnPos.x+columnPos.width;
		}
		
		table.add ("TOTAL", FontStyle.TITLE, -1, Alignment.RIGHT);
			table.endColumn();
		// With unit totals the PRECIO column must exist, which needs breakdown; the filter dialog
		// clears TOTALUDS whenever breakdown is turned off.
		if (totalUnits) {
			table.add ("TOTALUDS", headers, fmt);
				table.endColumn();
			table.add (0, table.columnBounds("PRECIO").x);
		} else
			table.add (0, table.columnBounds("TOTALBARAN").x);
			
		if (detailed) {
			table.add ("TITULO1", col1, Alignment.RIGHT);
				table.endColumn();
			table.add ("VALOR1", -1);
				table.endColumn();
			table.add ("TITULO2", new TextFormat ("Tipo de portesXX"), Alignment.RIGHT);
				table.endColumn();
			table.add ("VALOR2", -1);
				table.endSection();
		}
			
		table.add (col1);
			table.endColumn();
		table.add ("OBSERV", FontStyle.SMALL);
			table.endColumn();
		table.add (table.columnBounds("TOTALBARAN").width);
			table.endSection();
		table.add ("TEXTO", FontStyle.TEXT);
			table.endSection();
	}

	private void addSummaryFields (FieldMap filters) {
		AddressLines summary=this.summary;

		summary.setRange ("Fecha", filters.get ("FECHAINI"), filters.get ("FECHAFIN"));
		summary.addPair ("Proveedor", filters.get ("PROVEEDOR"), filters.get ("PROVEEDOR_NOM"));
		summary.addPair ("Proyecto", filters.get ("PROYECTO"), filters.get ("PROYECTO_NOM"));
		
		Object pendientes;

		if ((pendientes=filters.get ("PENDIENTES"))!=null)
			summary.addValue ("Situaci\u00f3n", ((Boolean) pendientes).booleanValue()? "pendientes": "facturados");
	
		summary.addFilter (report.typeList, "proveedor");
		summary.build();
	}

 	private void addPendingLines (ReportTable table) {
		// No height check here: every remaining summary line goes onto this page, and later pages
		// find the summary done.
		while (!summary.isDone()) {
			table.add ("TEXTO", (Object) summary.nextLine());
			table.newLine();
		}
			
		table.setFields (headerColumns);
		if (lineColumns!=null)
			table.setFields (lineColumns);
	}
	
	private void addSupplierDetails (ReportTable table) {
		table.add ("TITULO1", (Object) "Forma de pago:");
		table.add ("VALOR1", query.get ("FORMAPAGO"));
		table.highlight ("VALOR1", "VALOR1");
		
		table.add ("TITULO1", (Object) "Descuentos:");
		table.add ("VALOR1", 	(Object) (discountFormat.format (query.get ("DTOCOM"))+" %, "+
			discountFormat.format (query.get ("DTOESP"))+" %, "+
			discountFormat.format (query.get ("DTOPPAG"))+" %"));
		table.highlight ("VALOR1", "VALOR1");

		table.add ("TITULO2", (Object) "Tipo de portes:");
		table.add ("VALOR2", query.get ("TPORTES"));
		table.highlight ("VALOR2", "VALOR2");
		
		table.add ("TITULO2", (Object) "Portes:");
		table.add ("VALOR2", (Object) portesFormat.format ( query.get ("PORTES")));
		table.highlight ("VALOR2", "VALOR2");
		
		table.add ("TITULO2", (Object) "Embalajes:");
		table.add ("VALOR2", (Object) portesFormat.format ( query.get ("EMBALAJES")));
		table.highlight ("VALOR2", "VALOR2");
		
		table.newLine();

	
		// An empty wrap just ends with a blank line; otherwise the title is added if room is left,
		// and a blank entry is appended so a spacer follows the last note line.
		pendingNotes=table.wrapText ("OBSERV", query.getString ("OBSERV"));
		if (pendingNotes.isEmpty())
			table.newLine();
		else {
			if (table.remainingHeight()>0)
				table.add ("TITULO1", (Object) "Observaciones:");
			pendingNotes.add ("");
		}
	}

 	private void accumulateTotals() {
		// Only header rows reach here, so the amounts summed are per-note totals; units are summed
		// from line rows in pageAt.
		BigDecimal 	total=query.getBigDecimal ("TOTALBARAN");

		amountSubtotal=amountSubtotal.add (total);
		amountTotal=amountTotal.add (total);
	}
	
	private void writeSupplierTotal (ReportTable table) {
		if (!detailed || breakdown)
			table.newLine();
			
		table.add ("TOTAL", (Object) "Total proveedor:");
		if (totalUnits)
			table.add ("TOTALUDS", unitsSubtotal);
		table.add ("TOTALBARAN", amountSubtotal);
		table.highlightTotal (totalUnits? "TOTALUDS": "TOTALBARAN", "TOTALBARAN");
		
		unitsSubtotal=amountSubtotal=Numbers.ZERO;
	}
	
	private void writeGrandTotal (ReportTable table) {
		table.newLine();	
		table.add ("TOTAL", (Object) "Total general:");
		if (totalUnits)
			table.add ("TOTALUDS", unitsTotal);		
		table.add ("TOTALBARAN", amountTotal);
		table.highlightTotal (totalUnits? "TOTALUDS": "TOTALBARAN", "TOTALBARAN");
		table.newLine();
		
		amountTotal=unitsTotal=null;
	}

 
	@Override
	public PageBox pageAt (int index) {
		PageBox page=toPageBox();
		ReportTable table=new ReportTable(headerTable);
		int leftValues;
		int	minimalSpace= detailed? 5: 2;
	
		addPendingLines(table);
		page.addTable(table);
		// leftValues is the room left after the summary lines; the final test returns null when
		// nothing was added after them.
		leftValues=table.remainingHeight();
	
		while ((!pendingNotes.isEmpty() || query.hasNext()) && table.remainingHeight()>0) {
			// Pending observation lines always go first, so pendingNotes is empty whenever a new
			// query row is read.
			if (!pendingNotes.isEmpty()) {
				table.add ("OBSERV", pendingNotes.removeFirst());
				table.newLine();
				continue;
			} else if (query.get ("PROVEEDOR")==null) {
				// line row of the current note
				ReportBase.fillRow (query, lineColumns, table);
					
				BigDecimal units=query.getBigDecimal ("UNIDADES");
				unitsSubtotal=unitsSubtotal.add (units);
				unitsTotal=unitsTotal.add (units);
	
				// pendingNotes is empty at this point because the first branch drains it; the new
				// wrapped lines print before the next query row.
				pendingNotes=table.wrapText ("OBSERV", query.getString ("OBSERV"));	
				query.next();
				continue;
	
			} else if (!ObjectEquality.isEqual (currentSupplier, query.get ("PROVEEDOR"))) {
							
				// With fewer than two lines left the loop stops before currentSupplier is updated,
				// so the next page detects the same change and writes the previous supplier's
				// total there.
				if (!pageBreak && currentSupplier!=null) {
					if (table.remainingHeight() < 2)
						break;
					writeSupplierTotal(table);
						
					if (!breakdown)
						table.newLine();
				}

			
				currentSupplier=(Integer) query.get("PROVEEDOR");
			} 

			// With pageBreak, any header after the first row on a page forces a new page. Either
			// break leaves currentSupplier updated, so the next page prints this header without a
			// second supplier total.
			if ((pageBreak && table.remainingHeight()<leftValues) || table.remainingHeight()<minimalSpace)
				break;
		
			if (breakdown && table.remainingHeight()<leftValues)
				table.newLine();
			
			ReportBase.fillRow (query, headerColumns, table);

			if (detailed)			
				addSupplierDetails (table);
					
			accumulateTotals();	
			query.next();
		}
		
		
		// When fewer than four lines are left the totals wait: the next pageAt has nothing to
		// read, skips the loop, writes them at the top of its page and returns that page since its
		// height dropped. With pageBreak neither total is written.
		if (!query.hasNext() && !pageBreak && currentSupplier!=null && amountTotal!=null && table.remainingHeight()>=4) {
			writeSupplierTotal(table);
			writeGrandTotal (table);
		}
	
		return table.remainingHeight()<leftValues? page: null;
	}
	
}
