/*
 * Lays out an inventory listing page by page from one stored-procedure result. The constructor
 * reads the options, builds a template ReportTable once and runs the query. Each pageAt call
 * copies the template and consumes query rows until the page is full. It prints a header for each
 * family row, the article rows, and the series or warehouse detail rows under them. The query
 * cursor and the family and grand-total accumulators are fields that carry over between calls, so
 * pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

class MovementsPage extends PageSource {

	final InventoryReport owner;
	private SQLQuery query;
	private ReportTable table;
	private boolean seriesMode;
	private boolean groupByFamily;
	private boolean withPrices;
	private String warehouse;
	private XDate date;
	private BigDecimal familyUnits;
	private BigDecimal familyAmount;
	private BigDecimal totalUnits = Numbers.ZERO;
	private BigDecimal totalAmount = Numbers.ZERO;

	MovementsPage(InventoryReport owner, Rectangle pageSize, Connection connection, FieldMap params)
	{
		super(pageSize);

		this.owner = owner;

		// The warehouse caption combines the code parameter with the name text shown in the
		// owner's filter dialog. Setting a warehouse also forces grouping by family.
		if(!params.isEmpty("ALMACEN"))
			warehouse = params.getString("ALMACEN") + " : " + owner.filterDialog.warehouseName.getDisplayText();

		seriesMode = params.getBoolean("ARTSERIES");
		groupByFamily = params.getBoolean("AGRUPAR") || warehouse != null;
		withPrices = !params.isEmpty("VALORAR");
		date = params.getDate("FECHA");

		buildTable(params);
		query = owner.runQuery(connection, params);
	}

	private void buildTable(FieldMap params)
	{
		String title = owner.articleTitle(seriesMode, groupByFamily);
		// A smaller font is used when prices add two extra columns.
		FontStyle tableStyle = withPrices ? FontStyle.SMALL : FontStyle.NORMAL;

		table = new ReportTable(getSize(), tableStyle);
		table.addColumn("ARTICULO", FontStyle.BOLD, "Código", new TextFormat(15));
		table.addSeparator();
		table.addColumn("NOMBRE", title);
		table.addSeparator();
		table.addColumn("CAJAS", "Cajas", new IntegerFormat(7));
		table.addSeparator();
		table.addColumn("UNIDADES", "Unidades", ScaledNumberField.newScaledField(7, owner.owner));

		if(withPrices) {
			table.addSeparator();
			table.addColumn("PRECIO", owner.priceTitle(params), new AmountFormatter(6));
			table.addSeparator();
			table.addColumn("IMPORTE", "Importe", new AmountFormatter(10, 2));
		}

		// The main column row is saved before the extra rows are added and restored at the end.
		// Without that, detail rows would use the family/total/text layout.
		ArrayList mainColumns = table.getRow();
		table.newRow();
		table.moveTo(-1);
		table.addField("ALMACEN", new IntegerFormat(3));
		table.addSpace(0, table.getBounds("ARTICULO").width);
		table.moveTo(table.getBounds("NOMBRE").x);
		table.addField("FAMILIA", FontStyle.TITLE, -1);
		table.newRow();

		if(seriesMode)
			owner.addSerieColumn(table, mainColumns);

		Rectangle rect = table.getBounds("CAJAS");
		// TOTAL is right-aligned so it ends at the right edge of the CAJAS column, just left of
		// the unit and amount totals.
		table.addField("TOTAL", 0, rect.x + rect.width, Alignment.RIGHT);

		if(date != null || warehouse != null) {
			table.addField("TEXTO", FontStyle.BOLD, -1);
			table.newRow();

			if(date != null)
				table.setValue("TEXTO", "  Fecha:  " + date.getDMY());

			if(warehouse != null)
				table.setValue("TEXTO", "Almacén:  " + warehouse);

			table.nextLine();
			table.nextLine();
		}

		table.setRow(mainColumns);
	}

	/**
	 * Needs two rows, one blank and one for the header. Returning false ends the page without
	 * consuming the family row, so the header moves to the next page. It also opens a new family
	 * by zeroing both accumulators.
	 */
	private boolean checkFamilyHeader(ReportTable table)
	{
		if(table.remainingRows() < 2)
			return false;

		table.nextLine();

		table.setValue("FAMILIA", "Familia:  " + query.get("FAMILIA") + "  :  " + query.get("NOMBRE"));
		table.nextLine();

		familyUnits = familyAmount = Numbers.ZERO;
		return true;
	}

	/**
	 * A null familyUnits means no family is open, before the first family or after a close, so
	 * nothing is printed but true is returned. Setting both fields to null afterwards means a
	 * retry on the next page, after checkFamilyHeader failed, does not print the totals twice.
	 */
	private boolean closeFamilyTotals(ReportTable table)
	{
		if(table.remainingRows() < 2)
			return false;

		if(familyUnits != null) {
			table.nextLine();
			table.setValue("TOTAL", "Total familia:");
			table.setValue("UNIDADES", familyUnits);

			if(withPrices)
				table.setValue("IMPORTE", familyAmount);

			table.printRange("UNIDADES", withPrices ? "IMPORTE" : "UNIDADES");
			familyAmount = familyUnits = null;
		}

		return true;
	}

	/**
	 * Runs at most once: totalUnits becomes null after printing. With one row or fewer left it
	 * prints nothing.
	 */
	private void closeGrandTotal(ReportTable table)
	{
		if(totalUnits != null && table.remainingRows() > 1) {
			table.nextLine();
			table.setValue("TOTAL", "Total general:");
			table.setValue("UNIDADES", totalUnits);

			if(withPrices)
				table.setValue("IMPORTE", totalAmount);

			table.printRange("UNIDADES", withPrices ? "IMPORTE" : "UNIDADES");
			totalUnits = null;
		}
	}

	@Override
	public PageBox pageAt(int pageIndex) throws SQLException
	{
		PageBox box = toPageBox();
		ReportTable table = new ReportTable(this.table);
		int startRows = table.remainingRows();
		box.add(table);

		// A break leaves the current row unconsumed for the next page, while continue still
		// advances the query.
		for(; query.hasNext() && table.remainingRows() > 0; query.next()) {
			if(query.get("FAMILIA") != null) {
				if(!closeFamilyTotals(table) || !checkFamilyHeader(table))
					break;

				continue;
			}

			String codeColumn = "ARTICULO";
			String amountColumn = "UNIDADES";

			String articleCode = query.getString("ARTICULO");
			BigDecimal units = query.getBigDecimal("UNIDADES");

			// Only article rows add to the family and grand totals. Series and warehouse rows are
			// detail lines beneath an article and are printed without being summed.
			if(articleCode != null) {
				table.setValue(codeColumn, articleCode);
				table.setValue("NOMBRE", query.get("NOMBRE"));

				familyUnits = familyUnits.add(units);
				totalUnits = totalUnits.add(units);

				if(withPrices) {
					BigDecimal amount = query.getBigDecimal("IMPORTE");
					familyAmount = familyAmount.add(amount);
					totalAmount = totalAmount.add(amount);
				}
			}
			else if(seriesMode) {
				assert groupByFamily;

				codeColumn = "ARTSERIE";
				owner.fillSerie(table, query);
			}
			else {
				assert !groupByFamily;

				codeColumn = "ALMACEN";
				table.setValue(codeColumn, query.get("ALMACEN"));
				table.setValue("NOMBRE", query.get("NOMBRE"));
			}

			table.setValue("CAJAS", query.get("CAJAS"));
			table.setValue("UNIDADES", units);

			if(withPrices) {
				table.setValue("PRECIO", query.get("PRECIO"));
				table.setValue("IMPORTE", query.get("IMPORTE"));
				amountColumn = "IMPORTE";
			}

			table.printRange(codeColumn, amountColumn);

			// Blank line after the last detail row of an article.
			if(articleCode == null && table.remainingRows() > 0 && query.hasNext2())
				if(query.get2("ARTICULO") != null)
					table.nextLine();
		}

		// When the rows run out but there is no room to close the family, nothing is printed here.
		// The next call, with the query already exhausted, prints the totals on a new page.
		if(!query.hasNext() && closeFamilyTotals(table))
			closeGrandTotal(table);

		// A null result means this call printed nothing, which signals that there are no more
		// pages.
		return table.remainingRows() >= startRows ? null : box;
	}
}
