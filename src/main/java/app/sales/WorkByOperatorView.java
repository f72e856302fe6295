/*
 * Paginates the work-by-operator listing. Each pageAt call starts a table and prints the filter
 * summary and headers. It then fills the page with grouped rows, an hours total whenever the
 * operator changes, and a grand total after the last row. The query cursor, the current operator
 * and both running totals live in fields and carry over between calls, so pages must be requested
 * in order; n is not used.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class WorkByOperatorView extends PageSource {

	private SQLQuery query;
	private ReportTable header;
	private ArrayList summaryColumns;
	private SQLRow row;
	private Integer operarioIni;
	private BigDecimal horasTotalOper;
	private BigDecimal horasTotalGnrl;
	private AddressLines filtersRecord;
	
	final WorkByOperatorReport owner;
	
	WorkByOperatorView(WorkByOperatorReport r, Rectangle z, Connection c, FieldMap params) {
		super(z);
		row = new SQLRow(WorkByOperatorReport.columns);
		operarioIni = null;
		// The operator total restarts at zero after each operator; the grand total becomes null
		// once printed, which stops it printing twice.
		horasTotalOper = Numbers.ZERO;
		horasTotalGnrl = Numbers.ZERO;
		filtersRecord = new AddressLines();
		this.owner = r;
		addSummaryFilters(params);
		buildColumns(params);
		query = owner.buildQuery(c, params);
	}
	
	private void addSummaryFilters(FieldMap f) {
		filtersRecord.addRange("Fecha", f.getValue("FECHAINI"), f.getValue("FECHAFIN"));
		filtersRecord.addValue("Operario", f.getValue("OPERARIO"), f.getValue("O.NOMBRE"));
		filtersRecord.addValue("Departamento", f.getValue("DEPARTAMENTO"), f.getValue("D.NOMBRE"));
		filtersRecord.addValue("Cliente", f.getValue("CLIENTE"), f.getValue("C.NOMBRE"));
		filtersRecord.addValue("Proyecto", f.getValue("PROYECTO"), f.getValue("P.NOMBRE"));
		filtersRecord.addValue("Motivo", f.getValue("MOTIVANUL"), f.getValue("M.NOMBRE"));
		filtersRecord.addValue("Tarea", f.getValue("TAREA"), f.getValue("T.NOMBRE"));
		if (!filtersRecord.isEmpty()) filtersRecord.addBlank();
	}
	
	
	private void buildColumns(FieldMap params) {
		header = new ReportTable(getSize(), FontStyle.TABLE);
		header.addColumn("OPERARIO", "", new IntegerFormat(owner.context.getCodeLength()));
		header.addSpacing();
		header.addColumn("O.NOMBRE", "Operario", -3);
		header.addSpacing();
		header.addColumn("FECHA", "Fecha", new DateFormatter());
		header.addSpace(4);
		header.addColumn("HORAS", "Horas", new AmountFormatter(9, 2));
		header.addSpacing();
		header.addColumn("FESTIVO", "F.", "X", Alignment.CENTER);
		header.addSpacing();
		header.addColumn("TRABAJO", "Trabajo", "1234-WW.123456");
		header.addSpace(4);
		header.addColumn("CLIENTE", "", new IntegerFormat(owner.context.getCodeLength()));
		header.addSpacing();
		header.addColumn("C.NOMBRE", "Cliente", -4);
		
		// The first band holds the per-row columns and TEXTO in a second band carries the filter
		// lines. TOTAL, in a third band, ends at FECHA's right edge so its label sits just left of
		// the HORAS column.
		summaryColumns = header.getColumnNames();
		header.nextBand();
		header.addColumn("TEXTO", FontStyle.TEXT);
		header.nextBand();

		Rectangle r = header.getColumnBounds("FECHA");
		header.addColumn("TOTAL", 0, r.x + r.width, Alignment.RIGHT);
	}

	private void writeSummary(ReportTable t) {
		// Summary lines are consumed as they print, so they appear on the first page only; headers
		// repeat on every page.
		while (!filtersRecord.isEmpty()) {
			t.setValue("TEXTO", (Object) filtersRecord.nextLine());
			t.printLine();
		}
			t.printHeaders(summaryColumns);
	}
	
	
	private void writeRow(ReportTable t) {
		
		owner.fillRow(query, row);
		operarioIni = (Integer) row.get("OPERARIO");
		BigDecimal horas = row.getBigDecimal("HORAS");
		horasTotalGnrl = horasTotalGnrl.add(horas);
		horasTotalOper = horasTotalOper.add(horas);
		
		for (String col : (ArrayList<String>) summaryColumns)
			t.setValue(col, row.get(col));
		t.printRow();
	}
	
	
	private void writeOperatorTotal(ReportTable t) {
		
		// The total prints only when an operator is pending and a line is free; otherwise
		// operarioIni stays set and the total is retried on the next page.
		if (operarioIni != null && t.remainingLines() > 0) {
			t.setValue("TOTAL", (Object) "Total:");
			t.setValue("HORAS", horasTotalOper);
			t.printTotal("HORAS", "HORAS");
			if (t.remainingLines() > 0) t.printLine();
			horasTotalOper = Numbers.ZERO;
			operarioIni = null;
		}
	}
		
	
	private void writeGrandTotal(ReportTable t) {
		
		if (horasTotalGnrl != null && t.remainingLines() > 0) {
			t.setValue("TOTAL", (Object) "Total general:");
			t.setValue("HORAS", horasTotalGnrl);
			t.printTotal("HORAS", "HORAS");
			horasTotalGnrl = null;
		}
	}
		
	
	@Override
	public PageBox pageAt(int n) {

		PageBox p = toPageBox();
		ReportTable t = new ReportTable(header);
		
		writeSummary(t);
		int tp = t.remainingLines();
		p.add(t);
		
		// When the next record belongs to another operator, the pending total is printed first,
		// clearing operarioIni, and the following pass prints the row.
		while (query.hasNext() && t.remainingLines() > 0) 
			if (operarioIni != null && !query.get("OPERARIO").equals(operarioIni))
				writeOperatorTotal(t);
			else
				writeRow(t);

		writeOperatorTotal(t);
		writeGrandTotal(t);
		
		// A page that printed nothing after its headers returns null to end paging. For example,
		// if the last row fills a page exactly, the next call prints only the two totals and the
		// call after that returns null.
		return t.remainingLines() < tp ? p : null;

	}

	
}
