/*
 * Paginates the summary of hours per operator, optionally broken down by day, with optional hour
 * and amount totals after each operator. The constructor builds a template table holding the
 * filter lines and column titles, runs the report query and opens the first group. pageAt then
 * copies the template for each page and writes records, while writeGroupTotals decides between
 * records whether the current operator's totals are due. The running totals, rates and current
 * operator are shared between these steps and reset by readGroupStart.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class WorkHoursSummaryPage extends PageSource {
	private SQLQuery query;
	private ReportTable template;
	private boolean showAmount;
	private boolean showDetail;
	private Integer currentOperario;
	private BigDecimal totalMinimum, totalNormal, totalFestivo, hourlyRate,
		extraRate;
	final OperarioHoursReport report;

	WorkHoursSummaryPage(OperarioHoursReport report, Rectangle bounds,
			Connection conn, FieldMap params) {
		super(bounds);
		this.report = report;
		showAmount = params.getBoolean("VALORAR");
		showDetail = params.getBoolean("DETALLAR");
		buildHeader(params);
		query = report.runQuery(conn,params);
		readGroupStart();
	}

	/**
	 * The template already holds the filter text rows and column titles, so each page copy starts
	 * below them.
	 */
	private void buildHeader(FieldMap params) {
		AmountFormatter amountFormat1 = new AmountFormatter(7,2);
		AmountFormatter amountFormat2 = new AmountFormatter(9,2);
		ReportTable table;
		template = new ReportTable(getSize(),FontStyle.TABLE_BODY);
		table = template;
		table.addColumn("OPERARIO","",new IntegerFormat(report.context.operarioDigits()));
			table.endColumn();
		table.addColumn("NOMBRE","Operario");
			table.endColumn();
		if(showDetail) {
			table.addColumn("FECHA","Fecha",new DateFormatter());
				table.endColumn();
		}
		table.addColumn("NORMAL","Normal",amountFormat1);
			table.endColumn();
		table.addColumn("FESTIVO","Festivo",amountFormat1);
			table.endColumn();
		table.addColumn("HORAS","Total",amountFormat2);
			table.endColumn();
		table.addColumn("MINIMO","Mínimo",amountFormat1);
			table.endColumn();
		table.addColumn("EXTRA","Extra",amountFormat2);
			table.endColumn();
		table.addColumn("FALTA","Falta",amountFormat1);
		ArrayList refs = table.captureRefs();
		table.newRow();
		table.addColumn("TEXTO",FontStyle.ITALIC_TEXT);
		table.newRow();
		Rectangle prev = table.columnBounds("NOMBRE");
		// The TOTAL label is right-aligned to end at the name column's edge, next to the numeric
		// columns.
		table.placeColumn("TOTAL",0,prev.x +prev.width,Alignment.RIGHT);
		table.setValue("TEXTO","       Fecha:  desde  " +
				params.getDate("FECHAINI").getDMY() + "  hasta  " +
				params.getDate("FECHAFIN").getDMY());
		if(!params.isEmpty("OPERARIO")) {
			table.setValue("TEXTO","    Operario:  " +
					params.getValue("OPERARIO") + " : " +
					params.getValue("O.NOMBRE"));
		}
		if(!params.isEmpty("DEPARTAMENTO")) {
			table.setValue("TEXTO","Departamento:  " +
					params.getValue("DEPARTAMENTO") + " : " +
					params.getValue("D.NOMBRE"));
		}
		table.finishRow();
		table.finishRow();
		table.applyRefs(refs);
	}

	/**
	 * Opens a group from the current record, taking its operator and rates. A null operator means
	 * no records remain.
	 */
	private void readGroupStart() {
		if(query.hasNext()) {
			currentOperario = (Integer)query.get("OPERARIO");
			hourlyRate = query.getBigDecimal("PHORA");
			extraRate = query.getBigDecimal("PHORAEXTRA");
			totalMinimum = totalNormal = totalFestivo = Numbers.ZERO;
		} else {
			currentOperario = null;
		}
	}

	/**
	 * Totals are due once the next record belongs to another operator or none remains. Returns
	 * false only when they are due but do not fit; the group then stays open so the next page
	 * writes them first.
	 */
	private boolean writeGroupTotals(ReportTable table) {
		if(!showAmount && !showDetail) {
			return true;
		}
		if(currentOperario == null) {
			return true;
		}
		if(query.hasNext() && currentOperario.equals(query.get(
				"OPERARIO"))) {
			return true;
		}
		if(table.remainingRows() < (showDetail ? 2 : 1)) {
			return false;
		}
		BigDecimal horas = totalNormal.add(totalFestivo);
		BigDecimal extra, falta;
		// Hours up to the minimum count as ordinary and the rest as extra. For example, normal 30
		// plus holiday 12 against a minimum of 40 gives 40 hours and 2 extra, while 35 hours in
		// total gives 5 missing.
		if(horas.compareTo(totalMinimum) < 0) {
			extra = Numbers.ZERO;
			falta = totalMinimum.subtract(horas);
		} else {
			extra = horas.subtract(totalMinimum);
			falta = Numbers.ZERO;
			horas = totalMinimum;
		}
		if(showDetail) {
			table.setValue("TOTAL","Total horas:");
			table.setValue("NORMAL",totalNormal);
			table.setValue("FESTIVO",totalFestivo);
			table.setValue("HORAS",horas);
			table.setValue("MINIMO",totalMinimum);
			table.setValue("EXTRA",extra);
			table.setValue("FALTA",falta);
			table.skipCells(showDetail ? "FECHA" : "NORMAL","FALTA");
		}
		if(showAmount) {
			table.setValue("TOTAL","Importe:");
			// Amounts are the capped ordinary hours times the hourly rate and the extra hours
			// times the extra rate.
			table.setValue("HORAS",horas.multiply(hourlyRate));
			table.setValue("EXTRA",extra.multiply(extraRate));
			table.skipCells(showDetail ? "FECHA" : "NORMAL","FALTA");
		}
		if(table.remainingRows() > 0) {
			table.finishRow();
		}
		readGroupStart();
		return table.remainingRows() > 0;
	}

	@Override
	public PageBox pageAt(int index) {
		PageBox page = toPageBox();
		ReportTable table = new ReportTable(template);
		int rows = table.remainingRows();
		page.addTable(table);
		// The group check runs before each record, so the previous operator's totals are written
		// before the next operator's first row.
		while(query.hasNext() && table.remainingRows() >= 1
				&& writeGroupTotals(table)) {
			BigDecimal min = query.getBigDecimal("MINIMO");
			BigDecimal normal = query.getBigDecimal("NORMAL");
			BigDecimal festivo = query.getBigDecimal("FESTIVO");
			totalMinimum = totalMinimum.add(min);
			totalNormal = totalNormal.add(normal);
			totalFestivo = totalFestivo.add(festivo);
			table.setValue("OPERARIO",query.get("OPERARIO"));
			table.setValue("NOMBRE",query.get("NOMBRE"));
			if(showDetail) {
				table.setValue("FECHA",query.get("FECHA"));
			}
			table.setValue("NORMAL",query.get("NORMAL"));
			table.setValue("FESTIVO",query.get("FESTIVO"));
			table.setValue("HORAS",query.get("HORAS"));
			table.setValue("MINIMO",query.get("MINIMO"));
			table.setValue("EXTRA",query.get("EXTRA"));
			table.setValue("FALTA",query.get("FALTA"));
			table.flushRow();
			query.next();
		}
		// Writes the last group's totals once records run out; when they don't fit, the next page
		// writes them.
		writeGroupTotals(table);
		// A page that gained no rows returns null, which ends the report.
		return table.remainingRows() < rows ? page : null;
	}
}
