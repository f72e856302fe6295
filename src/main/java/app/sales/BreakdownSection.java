/*
 * Lays out pages that break each article from the query down into its materials, with cost, amount
 * and total columns added when VALORAR is set. The constructor builds a template ReportTable once.
 * Each pageAt builds a table from that template, writes the header lines and then pulls query rows
 * until the page fills. currentArticle and breakdownTotal carry over between pages, so an
 * article's materials can continue on the next page. An article's total is written when the next
 * article starts or when the query ends.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

class BreakdownSection extends PageSource {
	private SQLQuery		query;
	private ReportTable		table;
	private AddressLines	breakdownRows		= new AddressLines();
	private ArrayList		tableRows;
	private String			currentArticle;
	private BigDecimal		breakdownTotal		= Numbers.ZERO;

	private boolean			valued;
	private boolean			separate;

	final BreakdownReportWindow	owner;


	BreakdownSection(BreakdownReportWindow owner, Rectangle rect, Connection sch,
			FieldMap params) {
		super(rect);
		this.owner = owner;
		valued = params.getBoolean("VALORAR");
		if(params.indexOf("SEPARAR") > 0) {
			separate = params.getBoolean("SEPARAR");
		}
		addHeaders(params);
		buildTable(params);
		query = owner.buildQuery(sch, params);
	}

	private void addHeaders(FieldMap params) {
		breakdownRows.add("Artículo", params.get("ARTICULO"), params.get("ARTICULO_NOM"));
		breakdownRows.add("Familia", params.get("FAMILIA"), params.get("FAMILIA_NOM"));
		breakdownRows.add("Materia prima", params.get("MATPRIMA"), params.get("MATPRIMA_NOM"));
		breakdownRows.finish();
	}

	private void buildTable(FieldMap params) {
		// MULTINIVEL widens the article column from 15 to 35 characters.
		int nomlen = params.getBoolean("MULTINIVEL") ? 35 : 15;
		ReportTable t = table = new ReportTable(getSize(), FontStyle.TABLE);
		t.addColumn("MATPRIMA", FontStyle.TABLE_KEY, "Artículo", new TextFormat(nomlen));
		t.addSpacing();
		t.addColumn("NOMBRE", "Descripción");
		t.addSpacing();
		t.addColumn("UNIDADES", "Unidades", new AmountFormatter(11, 4));
		if(valued) {
			t.addSpacing();
			t.addColumn("PCOSTE", "P. coste", new AmountFormatter(6));
			t.addSpacing();
			t.addColumn("IMPORTE", "Importe", new AmountFormatter(6));
		}
		// The header rows are captured before the breakdown title columns are added, so
		// addBreakdownRows can repeat just these headers on every page.
		tableRows = t.getHeaderRows();
		t.newLine();

		// Títulos de desglose
		t.addColumn("TEXTO", FontStyle.TABLE_KEY);
		t.newLine();
		t.addColumn("ARTICULO", FontStyle.TABLE_TITLE);
		if(valued) {
			// TITCOSTE and TOTAL span from the left edge to the right edge of the PCOSTE column
			// and are right-aligned, so their labels end just before the IMPORTE value.
			Rectangle r = t.getColumnBounds("PCOSTE");
			t.addColumn("TITCOSTE", 0, r.x + r.width, Alignment.RIGHT);
		}
		t.newLine();
		if(valued) {
			Rectangle r = t.getColumnBounds("PCOSTE");
			t.addColumn("TOTAL", 0, r.x + r.width, Alignment.RIGHT);
		}
	}

	/**
	 * The loop ends only once next() leaves breakdownRows empty, and that list is a field. After
	 * the first page has drained it, later pages get only the column headers.
	 */
	private void addBreakdownRows(ReportTable t) {
		while(!breakdownRows.isEmpty()) {
			t.setValue("TEXTO", breakdownRows.next());
			t.nextRow();
		}
		t.addRows(tableRows);
	}

	/**
	 * Writes the "Total desglose" row with the rounded amounts summed by addMaterialRow. It then
	 * resets currentArticle and the total, so the next article starts from zero.
	 */
	private void closeBreakdown(ReportTable t) {
		t.setValue("TOTAL", "Total desglose:");
		t.setValue("IMPORTE", breakdownTotal);
		t.nextRow();
		currentArticle = null;
		breakdownTotal = Numbers.ZERO;
	}

	/**
	 * Returns true when the current row may be written, either because it belongs to the open
	 * article or because a new article title fits. Returning false stops pageAt's loop without
	 * consuming the row, so that article starts on the next page. nonempty is the free line count
	 * of a page right after its headers. With separate set, a new article starts only when no line
	 * has been used yet, which puts each article on its own page.
	 */
	private boolean startBreakdown(ReportTable t, int nonempty) {
		String artref = query.getString("ARTICULO");
		if(artref.equals(currentArticle)) {
			return true;
		}

		// Si empieza un nuevo artículo cerrar el anterior
		if(currentArticle != null && valued) {
			// The previous total is closed before the space check, so it lands on the current page
			// even when the new article moves to the next one.
			closeBreakdown(t);
		}

		// Si queda poco espacio, terminar página
		if(t.remainingLines() < 3 || (separate && t.remainingLines() < nonempty)) {
			return false;
		}

		currentArticle = artref;
		t.nextRow();
		t.setValue("ARTICULO", "Desglose:     " + artref + "   :   " + query.get("NOMBRE"));
		if(valued) {
			t.setValue("TITCOSTE", "Coste actual:");
			t.setValue("IMPORTE", query.get("PCOSTE"));
			t.underline("ARTICULO", "IMPORTE");
		}
		t.nextRow();
		return true;
	}

	private void addMaterialRow(ReportTable t) {
		t.setValue("MATPRIMA", query.get("MATPRIMA"));
		t.setValue("NOMBRE", query.get("MNOMBRE"));
		t.setValue("UNIDADES", query.get("UNIDADES"));
		if(valued) {
			// The amount is cost times units, rounded half-up to the ESCALAC scale. For example,
			// 0.125 × 3 = 0.375 becomes 0.38 at scale 2. The rounded value is what is added to the
			// total, so the total matches the printed amounts.
			int scale = query.getInt("ESCALAC");
			BigDecimal importe = query.getBigDecimal("MPCOSTE")
					.multiply(query.getBigDecimal("UNIDADES"))
					.setScale(scale, RoundingMode.HALF_UP);
			t.setValue("PCOSTE", query.get("MPCOSTE"));
			t.setValue("IMPORTE", importe);
			t.drawRule("MATPRIMA", "IMPORTE");
			breakdownTotal = breakdownTotal.add(importe);
		} else {
			t.drawRule("MATPRIMA", "UNIDADES");
		}
		// Advancing only after the row is written is what moves pageAt's loop forward.
		query.next();
	}

	@Override
	public PageBox pageAt(int pageNum) {
		PageBox box = toPageBox();
		// Each page builds its own table from the template held in table.
		ReportTable t = new ReportTable(table);
		addBreakdownRows(t);
		box.add(t);

		// nonempty serves both as the threshold for separate pages and as the test for whether
		// this page received any row.
		int nonempty = t.remainingLines();
		while(query.hasNext() && t.remainingLines() > 0 && startBreakdown(t, nonempty)) {
			addMaterialRow(t);
		}

		// Si se acaba el SQLQuery pendiente poner el total del último desglose
		if(!query.hasNext() && currentArticle != null && valued && t.remainingLines() > 0) {
			closeBreakdown(t);
		}

		// Returns null when no line was used after the headers, which ends the page sequence.
		return t.remainingLines() < nonempty ? box : null;
	}
}
