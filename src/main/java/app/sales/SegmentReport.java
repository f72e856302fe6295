package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * <p>Segments report.</p>
 */
class SegmentReport extends PageSource {

	/**
	 * 	<p>Query cursor.</p>
	 */
	private SQLQuery cursor;
	
	/**
	 * 	<p>Report table template.</p>
	 */
	private ReportTable sheet;
	
	/**
	 * 	<p>Main row columns.</p>
	 */
	private ArrayList headers;

	/**
	 * 	<p>Concept row columns.</p>
	 */
	private ArrayList conceptHeaders;
	
	/**
	 * 	<p>Filter text lines.</p>
	 */
	private AddressLines filters = new AddressLines();
	
	/**
	 * 	<p>Observations to write.</p>
	 */
	private LinkedList pendingObservations;
	
	/**
	 * 	<p>Processor.</p>
	 */
	final ProcedureReport report;
	
	/**
	 * 	<p>Creates report.</p>
	 * 	@param report instance
	 * 	@param size page size
	 * 	@param conn connection
	 * 	@param param parameters (SEGUIM, OBSERV, FECHAINI, FECHAFIN, OPERARIO, OPERARIO_NOM, CLAVES)
	 */
	SegmentReport(ProcedureReport report, Rectangle size, Connection conn, FieldMap param) {
		super(size);
		this.report = report;
		setupSheet(param);
		setupFilters(param);
		cursor = report.runQuery(conn, param);
		if (param.getFlag("OBSERV")) {
			pendingObservations = new LinkedList();
		}
	}
	
	/**
	 * 	<p>Configures report table.</p>
	 * 	@param param parameters, as follows: flags SEGUIM
	 */
	private void setupSheet(FieldMap param) {
		boolean segmented = !"N".equals(param.getValue("SEGUIM"));
		// Main rows are emphasised only when segment rows come under them.
		FontStyle fs = segmented ? FontStyle.EMPHASIS : FontStyle.PLAIN;
		ReportTable sh = sheet = new ReportTable(getSize(), fs);
		report.processRow(sh, param);
		headers = sh.getLineColumns();
		sh.newLine();
		if (segmented) {
			// segment line starts below the second main column
			sh.setIndent(sh.getColumn((String) headers.get(1)).x);
			sh.addColumn("FECHA", FontStyle.PLAIN, "Fecha", new DateFormatter());
			sh.addSpacing();
			// The code width comes from the operator digit setting; concept codes use three
			// digits.
			sh.addColumn("OPERARIO", FontStyle.PLAIN, "", new IntegerFormat(report.context.getOperatorDigits()));
			sh.addSpacing();
			sh.addColumn("OPERARIO_NOM", FontStyle.PLAIN, "Operario", -4);
			sh.addSpacing();
			sh.addColumn("SEGTIPO", FontStyle.PLAIN, "", new IntegerFormat(3));
			sh.addSpacing();
			sh.addColumn("SEGTIPO_NOM", FontStyle.PLAIN, "Concepto", -3);
			conceptHeaders = sh.getLineColumns();
			sh.newLine();
			// Observations start under the operator name column, not at the segment indent.
			sh.setIndent(sh.getColumn("OPERARIO_NOM").x);
			sh.addColumn("OBSERV", FontStyle.NOTE);
			sh.newLine();
		}
		sh.addColumn("TEXTO", FontStyle.TEXT);
		sh.newLine();
	}

	/**
	 * <p>Configures filter lines.</p>
	 * @param param parameters
	 */
	private void setupFilters(FieldMap param) {
		filters.addRange(
			"Fecha",
			param.getString("FECHAINI"),
			param.getString("FECHAFIN")
		);
		filters.addCode(
			"Operario",
			param.getString("OPERARIO"),
			param.getString("OPERARIO_NOM")
		);
		filters.addLine("Observaciones", param.getString("CLAVES"));
		addListFilter("Incluir conceptos", report.includeConcepts);
		addListFilter("Excluir conceptos", report.excludeConcepts);
		report.applyRow(filters);
		// Resets the reader so that writeHeader starts from the first filter line.
		filters.reset();
	}
	
	/**
	 * <p>Adds filter line for concept list.</p>
	 * @param title filter title
	 * @param list table with values to add
	 */
	private void addListFilter(String title, CodeTable list) {
		XArray segcodes = report.listCodes(list);
		// A null or empty list adds no line at all, not even an empty one.
		if (segcodes == null || segcodes.isEmpty()) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		Iterator is = segcodes.iterator();
		// The first code goes in without a separator; codes 3, 7, 9 give "3, 7, 9".
		buf.append(is.next());
		while (is.hasNext()) {
			buf.append(", " + is.next());
		}
		filters.addLine(title, buf.toString());		
	}

	/**
	 * <p>Writes sheet header.</p>
	 * @param sh sheet
	 */
	private void writeHeader(ReportTable sh) {
		filters.reset();
		while (!filters.atEnd()) {
			sh.setValue("TEXTO", (Object) filters.nextLine());
			sh.addRow();
		}
		sh.addTitles(headers);
		// Concept titles exist only in segmented mode.
		if (conceptHeaders != null) {
			sh.addTitles(conceptHeaders);
		}
	}
	
	/**
	 * <p>Writes pending observations, if any, as long as space is available.</p>
	 * @param sh sheet
	 */
	private void writePendingObservations(ReportTable sh) {
		if (pendingObservations == null) {
			return;
		}
		while (sh.getFreeRows() > 0 && !pendingObservations.isEmpty()) {
			sh.setValue("OBSERV", pendingObservations.removeFirst());
			sh.addRow();
		}
	}
	
	/**
	 * <p>Writes main row.</p>
	 * @param sh sheet
	 */
	private void writeSegmentRow(ReportTable sh) {
		ReportBase.fillRow(cursor, headers, sh);
	}
	
	/**
	 * <p>Writes concept row.</p>
	 * @param sh sheet
	 */
	private void writeConceptRow(ReportTable sh) {
		ReportBase.fillRow(cursor, conceptHeaders, sh);
		if (pendingObservations == null) {
			return;
		}
		// Replaces any leftover list; lines that do not fit stay pending for the next page.
		pendingObservations = sh.wrapText("OBSERV", cursor.getString("OBSERV"));
		writePendingObservations(sh);
	}
	
	/**
	 * 	{@inheritDoc}
	 */
	@Override
	public PageBox pageAt(int page) {
		PageBox bx = toPageBox();
		ReportTable sh = new ReportTable(sheet);
		writeHeader(sh);
		int minheight = sh.getFreeRows();
		bx.addTable(sh);
		// Observations wrapped past the end of the previous page go first, so they stay beside
		// their concept.
		writePendingObservations(sh);
		// Stops with one free row left, so a main row always has room for at least one row after
		// it.
		while (sh.getFreeRows() > 1 && cursor.hasNext()) {
			if (report.validateQuery(cursor)) {
				writeSegmentRow(sh);
			} else {
				writeConceptRow(sh);
			}
			cursor.next();			
		}
		// Returns null when no row fit after the header, marking the end of pages.
		return sh.getFreeRows() < minheight ? bx : null;
	}

}
