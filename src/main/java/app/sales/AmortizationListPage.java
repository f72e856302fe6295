/*
 * Lays out the amortization list as printed pages. The constructor notes whether the withdrawal
 * situation was chosen, builds a template table and runs the owner's query. The template has two
 * lines per item plus a total column. pageAt copies the template, prints the headings, fills items
 * from the query and closes the page with running totals. The query cursor and the four sums
 * persist across pageAt calls, so each page must be requested once and in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class AmortizationListPage extends PageSource {
	final AmortizationReport owner;
	private boolean withdrawn;
	private ReportTable table;
	private SQLQuery query;
	private ArrayList firstGroupColumns = new ArrayList();
	private ArrayList secondGroupColumns = new ArrayList();
	private BigDecimal sumCost = Numbers.ZERO,
		sumBase = Numbers.ZERO,
		sumAccumulated = Numbers.ZERO,
		sumPending = Numbers.ZERO;
	AmortizationListPage(AmortizationReport owner, Rectangle r, Connection con, FieldMap parm) {
		super(r);
		this.owner = owner;
		String situ = parm.getString("SITUACION");
		// Must be set before buildColumns, which uses it to choose the last two columns of the
		// second line.
		withdrawn = situ != null && situ.equals("FECHABAJ<>NULL");
		buildColumns();
		query = owner.buildQuery(con, parm);
	}
	private void buildColumns() {
		AmountFormatter fmtNumber = new AmountFormatter(10, 2);
		DateFormatter fmtDate = new DateFormatter();
		// The page table and its working copies use the TABLE_BODY font.
		ReportTable t = table = new ReportTable(getSize(), FontStyle.TABLE_BODY);
		t.addColumn("TIPO", "T", new IntegerFormat(2));
		t.addSpacer();
		t.addColumn("CODIGO", "Código", new IntegerFormat(6));
		t.addSpacer();
		t.addColumn("NOMBRE", FontStyle.TEXT, "Nombre");
		t.addSpacer();
		t.addColumn("COSTEINI", "Coste ini.", fmtNumber);
		t.addSpacer();
		t.addColumn("BASE", "Base", fmtNumber);
		t.addSpacer();
		t.addColumn("ACUMULADA", "A. acumulada", fmtNumber);
		t.addSpacer();
		t.addColumn("PENDIENTE", "A. pendiente", fmtNumber);
		// The column names are captured after each group so that each item line can be printed and
		// copied on its own.
		firstGroupColumns = t.columnNames();
		
		// The second line of each item starts below the name column
		t.closeGroup();
		t.addGroupAt(t.columnBounds("NOMBRE").x);
		t.addColumn("COEF", "Coef.", new AmountFormatter(5, 2));
		t.addSpacer();
		t.addColumn("VIDAUTIL", "Vida", new AmountFormatter(4, 2));
		t.addSpacer();
		t.addColumn("FECHAADQ", "Adquisición", fmtDate);
		t.addSpacer();
		t.addColumn("FECHAFIN", "Finalización", fmtDate);
		t.addSpacer();
		if (withdrawn)
			t.addColumn("FECHABAJ", "F. baja", fmtDate);
		else
			t.addColumn("FIN", "Fin", 0, Alignment.CENTER);
		t.addSpacer();
		if (withdrawn)
			t.addColumn("MOTIVOBAJ");
		else
			t.addColumn("METODO");
		secondGroupColumns = t.columnNames();
		
		t.closeGroup();
		// The total label takes the name column's position and width, leaving the amount columns
		// free for the sums.
		Rectangle r = t.columnBounds("NOMBRE");
		t.addColumn("TOTAL", r.x, r.width, Alignment.RIGHT);
	}
	@Override
	public PageBox pageAt(int page) {
		boolean any = false;
		PageBox pb = toPageBox();
		// Each page fills its own copy, so the template carries no values from one page to the
		// next.
		ReportTable t = new ReportTable(table);
		pb.setTable(t);
		t.setField("TIPO", "PENDIENTE");
		t.printRow(firstGroupColumns, false);
		// The second heading line labels the withdrawal reason or the method, matching the choice
		// made in buildColumns.
		if (withdrawn)
			t.setValue("MOTIVOBAJ", "Motivo de baja");
		else
			t.setValue("METODO", "Método");
		t.printRow(secondGroupColumns, false);
		t.setField("TIPO", "PENDIENTE");
		t.endRow();
		// Items are printed while more than 4 rows remain, so the totals still fit
		while (t.remainingRows() > 4 && query.hasNext()) {
			any = true;
			sumCost = sumCost.add(query.getBigDecimal("COSTEINI"));
			sumBase = sumBase.add(query.getBigDecimal("BASE"));
			sumAccumulated = sumAccumulated.add(query.getBigDecimal("ACUMULADA"));
			sumPending = sumPending.add(query.getBigDecimal("PENDIENTE"));
			
			ReportBase.copyField(query, firstGroupColumns, t);
			ReportBase.copyField(query, secondGroupColumns, t);
			
			t.endRow();
			query.next();
		}
		// Sums carry over between pages. If page one prints costs of 100 and 50 and more items
		// remain, its last row reads Suma y sigue: with 150. A final item of 25 on page two then
		// gives Total: with 175.
		if (query.hasNext())
			t.setValue("TOTAL", "Suma y sigue:");
		else
			t.setValue("TOTAL", "Total:");
		t.setValue("COSTEINI", sumCost);
		t.setValue("BASE", sumBase);
		t.setValue("ACUMULADA", sumAccumulated);
		t.setValue("PENDIENTE", sumPending);
		t.endRow();
		// Returns null when the page received no item, which happens once the query is exhausted
		// or when no item fits.
		return any ? pb : null;
	}
}
