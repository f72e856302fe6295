/*
 * Turns the rows of the operator profit query into report pages, writing one line per operator and
 * grouping consecutive rows that share a department. The constructor builds a template ReportTable
 * once and runs the query. Each pageAt call copies that template, consumes rows while lines
 * remain, and leaves the query on the first row not yet written, so the next call resumes there.
 * Department and report accumulators live in fields, so they carry across pages, and
 * currentDepartment holds the open department so a change can be detected. Grand totals are
 * written only after the query is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Genera las páginas del informe de beneficios por operario, agrupadas
 * por departamento.
 */
class OperatorProfitPage extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	/**
	 * Null means no department is open, either before the first row or right after its totals row
	 * was written.
	 */
	private String currentDepartment;
	/**
	 * Read from BENEFVENT and passed to every computeMargin call for rows and totals.
	 */
	private boolean withBenefits;
	final OperatorProfitReport owner;

	/*
	 * Acumulados del departamento en curso y generales.
	 */
	private BigDecimal operatorPeriodTotal = Numbers.ZERO;
	/**
	 * operatorPeriodTotal, operatorExtraTotal, finishedSaleTotal and cancelledSaleTotal are the
	 * current department's sums and are reset after its totals row; periodTotal, extraTotal,
	 * finishedSale and cancelledSale run over the whole report.
	 */
	private BigDecimal operatorExtraTotal = Numbers.ZERO;
	/**
	 * Set to null once the grand totals row is written, which marks it as done.
	 */
	private BigDecimal periodTotal = Numbers.ZERO;
	private BigDecimal extraTotal = Numbers.ZERO;
	private BigDecimal finishedSaleTotal = Numbers.ZERO;
	private BigDecimal cancelledSaleTotal = Numbers.ZERO;
	private BigDecimal finishedSale = Numbers.ZERO;
	private BigDecimal cancelledSale = Numbers.ZERO;

	/**
	 * Crea un generador de página para {@link OperatorProfitReport}.
	 */
	OperatorProfitPage(OperatorProfitReport owner, Rectangle internalArea,
	                   Connection c, FieldMap report)
	{
		super(internalArea);
		this.owner = owner;
		withBenefits = report.getBoolean("BENEFVENT");
		buildTable(report);
		// The query runs after the table is built, and pageAt reads from it starting at its
		// current row.
		query = owner.runQuery(c, report);
	}

	private void buildTable(FieldMap report)
	{
		AmountFormatter euros11 = new AmountFormatter(11, 2);
		AmountFormatter euros10 = new AmountFormatter(10, 2);
		ReportTable tabla = table = new ReportTable(contentArea(), FontStyle.BODY);

		tabla.addColumn("OPERARIO", "",
				new IntegerFormat(owner.operator.codeLength()));
		tabla.addSeparator();
		tabla.addTextColumn("O.NOMBRE", "Operario");
		tabla.addSeparator();
		tabla.addColumn("PERIODOI", "Periodo", euros11);
		tabla.addSeparator();
		tabla.addColumn("EXTRAI", "Extra", euros10);
		tabla.addSeparator();
		tabla.addColumn("COSTE", "Total", euros11);
		tabla.addSeparator();
		tabla.addColumn("VENTAFIN", "Finalizado", euros11);
		tabla.addSeparator();
		tabla.addColumn("VENTANUL", "Anulado", euros10);
		tabla.addSeparator();
		tabla.addColumn("VENTA", "Total", euros11);
		tabla.addSeparator();
		tabla.addColumn("BENEFICIO", "Beneficio", euros10);
		tabla.addSeparator();
		tabla.addColumn("PORCENT", "%", new AmountFormatter(6, 2));

		// Widths are captured after only the data columns are added, then handed back to
		// setColumnWidths at the end of the method.
		ArrayList anchos = tabla.columnWidths();

		tabla.endLayoutRow();
		tabla.addLine("TEXTO", FontStyle.CAPTION);
		tabla.endLayoutRow();
		tabla.addLine("DEPARTAMENTO", FontStyle.GROUP_TITLE);
		tabla.endLayoutRow();

		// The total label cell starts at 0 and ends where the name column ends.
		Rectangle rect = tabla.bounds("O.NOMBRE");
		/** La etiqueta del total llega hasta el final de la columna del nombre. */
		tabla.addCell("TOTAL",
			0, rect.x + rect.width, Alignment.RIGHT);
		// A spanning cell covers PERIODOI through COSTE. With PERIODOI at x=100 and COSTE at x=250
		// with width 60, its width is 250+60-100 = 210.
		rect = tabla.bounds("PERIODOI");
		Rectangle rect2 = tabla.bounds("COSTE");
		tabla.addCell("TCOSTE",
			rect.x,
			rect2.x + rect2.width - rect.x,
			Alignment.CENTER);
		rect = tabla.bounds("VENTAFIN");
		rect2 = tabla.bounds("VENTA");
		tabla.addCell("TVENTA",
			rect.x,
			rect2.x + rect2.width - rect.x,
			Alignment.CENTER);

		tabla.setValue("TEXTO",
			"Desde  "
			+ report.getDate("FECHAINI").getDMY()
			+ "  Hasta  "
			+ report.getDate("FECHAFIN").getDMY());
		tabla.newLine();
		tabla.setHeading("TCOSTE", "Coste");
		tabla.underline("TCOSTE", "TCOSTE");
		tabla.setHeading("TVENTA", "Venta");
		tabla.underline("TVENTA", "TVENTA");
		tabla.newLine();

		tabla.setColumnWidths(anchos);
	}

	/**
	 * Escribe los totales del departamento en curso, si lo hay. Si no
	 * caben, cierra la página.
	 */
	private void addDepartmentTotals(ReportTable table)
	{
		// Two lines are needed: a blank line and the totals row. If they do not fit,
		// currentDepartment stays set, so a later call writes these totals on the next page.
		if (currentDepartment == null)
			;	// nada que totalizar
		else if (table.remainingLines() < 2)
			table.breakPage();
		else {
			// Cost is period plus extra, and sale is finished plus cancelled. For example,
			// 1200+300 = 1500 and 1800+200 = 2000 give a profit of 500.
			BigDecimal cost = operatorPeriodTotal.add(operatorExtraTotal);
			BigDecimal sale = finishedSaleTotal.add(cancelledSaleTotal);
			table.newLine();
			table.setValue("TOTAL", "Total "
			               + currentDepartment + ":");
			table.setValue("PERIODOI", operatorPeriodTotal);
			table.setValue("EXTRAI", operatorExtraTotal);
			table.setValue("COSTE", cost);
			table.setValue("VENTAFIN", finishedSaleTotal);
			table.setValue("VENTANUL", cancelledSaleTotal);
			table.setValue("VENTA", sale);
			table.setValue("BENEFICIO", sale.subtract(cost));
			table.setValue("PORCENT",
					ArticlePricing.computeMargin(withBenefits, cost, sale));
			table.writeTotalRow("PERIODOI", "PORCENT");
			// Clearing the sums and currentDepartment keeps the row from being written twice and
			// starts the next department at zero.
			cancelledSaleTotal = finishedSaleTotal = operatorExtraTotal
				= operatorPeriodTotal = Numbers.ZERO;
			currentDepartment = null;
		}
	}

	/**
	 * Escribe los totales generales, si no se han escrito ya. Si no
	 * caben, cierra la página.
	 */
	private void addGrandTotals(ReportTable table)
	{
		// Null periodTotal means the grand totals row was already written by an earlier call.
		if (periodTotal == null)
			;	// ya escritos
		else if (table.remainingLines() < 2)
			table.breakPage();
		else {
			BigDecimal cost = periodTotal.add(extraTotal);
			BigDecimal sale = finishedSale.add(cancelledSale);
			table.newLine();
			table.setValue("TOTAL", "Total general:");
			table.setValue("PERIODOI", periodTotal);
			table.setValue("EXTRAI", extraTotal);
			table.setValue("COSTE", cost);
			table.setValue("VENTAFIN", finishedSale);
			table.setValue("VENTANUL", cancelledSale);
			table.setValue("VENTA", sale);
			table.setValue("BENEFICIO", sale.subtract(cost));
			table.setValue("PORCENT",
					ArticlePricing.computeMargin(withBenefits, cost, sale));
			table.writeTotalRow("PERIODOI", "PORCENT");
			periodTotal = null;
		}
	}

	/**
	 * Si quedan filas en el query y caben cuatro líneas, lee el
	 * departamento y escribe su cabecera; si no caben, cierra la página.
	 */
	private void addDepartmentHeader(ReportTable table)
	{
		// Four free lines are required, although the header itself uses only three newLine calls.
		if (! query.hasNext())
			; // no quedan departamentos
		else if (table.remainingLines() < 4)
			table.breakPage();
		else {
			// The department is taken from the current row, which stays unconsumed so the loop in
			// pageAt then writes it as the first operator of the group.
			currentDepartment = query.getString("DEPARTAMENTO");
			table.newLine();
			table.setValue("DEPARTAMENTO", "Departamento  "
			               + currentDepartment + "  :  "
			               + query.getString("D.NOMBRE"));
			table.newLine();
			table.newLine();
		}
	}

	/**
	 * Mientras haya filas y espacio, escribe la línea de cada operario;
	 * en cada cambio de departamento escribe los totales del anterior y la
	 * cabecera del nuevo.
	 */
	@Override
	public PageBox pageAt(int number) {
		PageBox page = toPageBox();
		ReportTable table;
		// Each page works on a copy, so the template's rows and widths stay the same for every
		// page.
		table = new ReportTable(this.table);
		// Compared at the end to tell whether this call wrote anything.
		int initialRows = table.remainingLines();
		page.addTable(table);

		while (query.hasNext()
			/** ... If there IS space remaining. */
			&& table.remainingLines() >= 1)
		{
			// On the first row currentDepartment is null, so any non-null department takes the
			// else branch and gets a header.
			if (lib.util.ObjectEquality.isEqual(
				currentDepartment, query.get("DEPARTAMENTO"))) {
				/*
				 * Mismo departamento que la fila anterior.
				 */
			} else {
				// If either the totals or the header did not fit, no row has been consumed; the
				// next call sees the same row, retries the totals if still pending, then writes
				// the header.
				addDepartmentTotals(table);
				addDepartmentHeader(table);
				if (table.remainingLines() < 1)
					break;
			}

			// Per-row cost, sale, profit and margin are computed here from the four amounts the
			// query returns.
			BigDecimal operatorPeriod = query.getBigDecimal("PERIODOI");
			BigDecimal operatorExtra = query.getBigDecimal("EXTRAI");
			BigDecimal saleFinished = query.getBigDecimal("VENTAFIN");
			BigDecimal saleCancelled = query.getBigDecimal("VENTANUL");
			BigDecimal cost = operatorPeriod.add(operatorExtra);
			BigDecimal sale = saleFinished.add(saleCancelled);

			table.setValue("OPERARIO", query.get("OPERARIO"));
			table.setValue("O.NOMBRE", query.get("O.NOMBRE"));
			table.setValue("PERIODOI", operatorPeriod);
			table.setValue("EXTRAI", operatorExtra);
			table.setValue("COSTE", cost);
			table.setValue("VENTAFIN", saleFinished);
			table.setValue("VENTANUL", saleCancelled);
			table.setValue("VENTA", sale);
			table.setValue("BENEFICIO", sale.subtract(cost));
			table.setValue("PORCENT",ArticlePricing.computeMargin(withBenefits, cost, sale));
			table.writeRow();

			// Each amount goes into both the department sum and the report sum.
			operatorPeriodTotal = operatorPeriodTotal.add(operatorPeriod);
			periodTotal = periodTotal.add(operatorPeriod);
			operatorExtraTotal = operatorExtraTotal.add(operatorExtra);
			extraTotal = extraTotal.add(operatorExtra);
			finishedSaleTotal = finishedSaleTotal.add(saleFinished);
			finishedSale = finishedSale.add(saleFinished);
			cancelledSaleTotal = cancelledSaleTotal.add(saleCancelled);
			cancelledSale = cancelledSale.add(saleCancelled);

			// The row is advanced only after it has been written and accumulated, which is what
			// lets an interrupted page resume on it.
			query.next();
		}

		// With no rows left, the open department is closed and then the grand totals follow. Each
		// method checks space and its own flag, so a later call finishes whatever did not fit
		// here.
		if (! query.hasNext()) {
			addDepartmentTotals(table);
			addGrandTotals(table);
		}

		// Null is returned only when this call wrote no line, for example once every row and both
		// totals are already out.
		return (table.remainingLines() < initialRows)
			? page
			: null;
	}
}
