/*
 * Lays out commission records as pages grouped by representative. The constructor lets the report
 * define the table and groupColumns, builds the summary lines, and runs the report's procedure.
 * Each pageAt call copies the template table, writes the summary and column headers, and then
 * fills rows from the shared query cursor. It opens and closes representative groups and keeps
 * base and commission totals as it goes. The index argument is ignored: pages follow the cursor,
 * so they must be requested in order, and the method returns null once nothing more fits or
 * remains.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;

class CommissionRepresentativeSection extends PageSource {
	
	// Query de datos
	private SQLQuery query;
	// Tabla con el detalle
	private ReportTable table;
	// Cada representante empieza en una pagina nueva y el resumen se repite en todas
	private boolean useSeparator;

	
	// Grupo de informacion de cada representante
	private String currentRepresentative;
	/**
	 * Filled by report.addExtraRows with the detail columns. These columns get headers and are
	 * written for each record.
	 */
	private ArrayList groupColumns = new ArrayList();
	
	// Totales del representante actual
	private BigDecimal baseTotal = Numbers.ZERO;
	/**
	 * Running sums for the open group. They are reset to zero when its total line is drawn.
	 */
	private BigDecimal commissionTotal = Numbers.ZERO;
	
	// Resumen del listado
	private AddressLines summary = new AddressLines();
	
	final SeriesReportBase report;

	
	/**
	 * addExtraRows must run before anything uses groupColumns or the table layouts. The query runs
	 * last, so the first pageAt starts at the first record.
	 */
	CommissionRepresentativeSection(SeriesReportBase report, Rectangle rect,
			Connection conn, FieldMap params) {
		
		super(rect);
		this.report = report;
		this.table = new ReportTable(getSize(), FontStyle.BODY);
		
		report.addExtraRows(table, groupColumns);
		buildHeader(params);
		useSeparator = params.getBoolean("PAGSEPAR");
		
		query = new SQLQuery(conn, "CALL " + report.procedureName);
		query.run();
	}


	private void buildHeader(FieldMap params) {
		summary.addRange("Fecha", params.getText("FECHAINI"), params.getText("FECHAFIN"));
		addCommissionTypeHeader(params);
		addSalesTypeHeader(params);
		addInvoiceSeriesHeader();
		summary.finish();
	}

	
	/**
	 * Each selected option is added with a leading ", ", and substring(2) removes the first one.
	 * With both flags set this gives "representante, jefe de zona". With neither set, no line is
	 * added.
	 */
	private void addCommissionTypeHeader(FieldMap params) {
		StringBuilder buf = new StringBuilder();
		if (params.getBoolean("TIPOREP"))
			buf.append(", representante");
		if (params.getBoolean("TIPOJEFE"))
			buf.append(", jefe de zona");
		if (buf.length() > 0)
			summary.add("Tipo de comisión", buf.substring(2));
	}

	
	private void addSalesTypeHeader(FieldMap params) {
		StringBuilder buf = new StringBuilder();
		if (params.getBoolean("ALBARANES"))
			buf.append(", albaranes");
		if (params.getBoolean("TRABAJOS"))
			buf.append(", trabajos");
		if (buf.length() > 0)
			summary.add("Tipo de ventas", buf.substring(2));
	}

	
	/**
	 * A null or empty series list adds no summary line. Otherwise the values are joined with ", "
	 * in list order.
	 */
	private void addInvoiceSeriesHeader() {
		XArray series = report.seriesParams();
		if (series == null || series.isEmpty())
			return;
		
		StringBuilder buf = new StringBuilder();
		for (Object ss : series)
			buf.append(", " + ss);
		summary.add("Series de facturas", buf.substring(2));
	}

	/**
	 * Prints every summary line, then the column headers. Without PAGSEPAR the summary is cleared
	 * after the first page, so later pages show only headers. With it, the summary repeats on
	 * every page.
	 */
	private void writeHeaderLines(ReportTable table) {
		
		for (String line : (Iterable<String>) summary) {
			table.setValue("TEXTO", line);
			table.nextLine();
		}
		
		table.addColumnHeaders(groupColumns);
		
		if (! useSeparator)
			summary.clear();
	}
	

	/**
	 * Returns false only when the group has ended but no line is left for its total. The caller
	 * then stops the page, and the next page draws the total. A group ends when the cursor is
	 * exhausted or the next record belongs to another representative.
	 */
	private boolean closeRepresentativeGroup(ReportTable table) {
		
		if (this.currentRepresentative != null) {
			
			if (! query.hasNext() ||
					! currentRepresentative.equals(query.get("REPRESENTANTE"))) {
				
				// Grupo terminado
				
				if (table.remainingLines() < 1)
					return false;
				
				// The percent is recomputed from the totals, not summed. For example, commission
				// 15 on base 200 gives 1500/200 = 7.50. A zero base leaves 0, which avoids
				// division by zero.
				BigDecimal percent = Numbers.ZERO;
				if (baseTotal.signum() != 0) {
					percent = commissionTotal.multiply(Numbers.HUNDRED)
							.divide(baseTotal, 2, RoundingMode.HALF_UP);
				}
				
				table.setValue("TOTAL", "Total:");
				table.setValue("BASE", baseTotal);
				table.setValue("PORCENT", percent);
				table.setValue("COMISION", commissionTotal);
				table.drawTotalLine("BASE", "COMISION");

				// Preparar valores para siguiente grupo
				this.currentRepresentative = null;
				this.baseTotal = Numbers.ZERO;
				this.commissionTotal = Numbers.ZERO;
			}
		}
		
		return true;
	}


	/**
	 * Continuing the same representative needs no space. A new group needs at least 3 free lines:
	 * a blank line, the name line and the first detail line. With PAGSEPAR it also needs the page
	 * to be untouched (remaining equals freeRows), so each representative starts a new page.
	 */
	private boolean openRepresentativeGroup(ReportTable table, int freeRows) {
		
		if (this.currentRepresentative != null &&
				this.currentRepresentative.equals(query.get("REPRESENTANTE")))
			return true;
		
		if (table.remainingLines() < 3)
			return false;
		
		if (useSeparator && table.remainingLines() < freeRows)
			return false;

		// Abre un nuevo grupo
		this.currentRepresentative = query.getString("REPRESENTANTE");
		table.nextLine();
		table.setValue("REPRESENTANTE", this.currentRepresentative);
		table.nextLine();
		
		return true;
	}

	
	@Override
	public PageBox pageAt(int index) {
		
		PageBox page = toPageBox();
		// Each page works on a fresh copy of the configured table, so line positions from earlier
		// pages do not carry over.
		ReportTable table = new ReportTable(this.table);

		writeHeaderLines(table);
		
		// Lines free after the headers. This serves both as the "page is still empty" mark for
		// separators and as the test for whether anything was written.
		int freeRows = table.remainingLines();
		
		// Cabecera y bloque inicial
		page.add(table);
		
		// Rellenar la pagina con los movimientos
		while (query.hasNext() && table.remainingLines() > 0) {
			
			// The group is closed before a new one is opened, so the previous total is printed
			// above the next representative's name.
			if (! closeRepresentativeGroup(table) ||
					! openRepresentativeGroup(table, freeRows)) {
				break;
			}

			ReportRowWriter.write(query, groupColumns, table);
			
			baseTotal = baseTotal.add(query.getBigDecimal("BASE"));
			commissionTotal = commissionTotal.add(query.getBigDecimal("COMISION"));
			
			// Totals are updated before advancing, from the record just written.
			query.next();
		}
		
		// Evitar dejar grupos abiertos que no se cierran
		if (! query.hasNext())
			closeRepresentativeGroup(table);
		
		// Si se ha escrito algo en la tabla se devuelve la pagina
		if (table.remainingLines() < freeRows)
			return page;
		
		// O terminar el informe si ha acabado
		return null;
	}
}
