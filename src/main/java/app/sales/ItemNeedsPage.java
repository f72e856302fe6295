/*
 * Prints the item needs report page by page from the same query used for export. A template table
 * defines the item columns and a family title row indented to the name column. pageAt copies that
 * template for each page and prints a family heading for family rows and one line per item row. It
 * stops a page early before a new family when space is short or when separate pages per family
 * were requested.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ItemNeedsPage extends PageSource {

	private SQLQuery rs;
	private ReportTable writer;

	private boolean separateByFamily;
	private ArrayList headerColumns;

	final ItemNeedsReport owner;

	ItemNeedsPage(ItemNeedsReport owner, Rectangle pageSize, Connection con,
			FieldMap params) {
		super(pageSize);

		this.owner = owner;

		// PAGINA is the dialog's "one page per family" checkbox.
		separateByFamily = params.getBoolean("PAGINA");

		buildHeader();

		rs = owner.queryItemNeeds(con, params);
	}

	private void buildHeader() {
		AmountFormatter amountFormat = ScaledNumberField.newScaledField(6,
				owner.options);

		ReportTable rtab = this.writer = new ReportTable(getSize(), FontStyle.BODY);

		rtab.addColumn("ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15));
		rtab.addGap();
		rtab.addColumn("NOMBRE", "Nombre");
		rtab.addGap();
		rtab.addColumn("STOCKUNI", "Stock", amountFormat);
		rtab.addGap();
		rtab.addColumn("PDTSERUNI", "Pdt. servir", amountFormat);
		rtab.addGap();
		rtab.addColumn("PDTRECUNI", "Pdt. recibir", amountFormat);
		rtab.addGap();
		rtab.addColumn("COMPREVISION", "Previsión", amountFormat);
		rtab.addGap();
		rtab.addColumn("STOCKMIN", "S. mínimo", amountFormat);
		rtab.addGap();
		rtab.addColumn("NECESARIO", "Necesario", amountFormat);

		// Only the item columns are captured, before the family row is added, and they serve both
		// as the repeated header and as the cells filled by writeRow.
		headerColumns = rtab.rowColumns();

		rtab.endRow();

		// The family title starts at the x position of the NOMBRE column.
		rtab.setIndent(rtab.column("NOMBRE").x);
		rtab.addColumn("FAMILIA", FontStyle.GROUP_TITLE, -1);
		rtab.endRow();

		rtab.setHeaderColumns(headerColumns);
	}

	@Override
	public PageBox pageAt(int pageNum) {
		boolean anyItem = false;

		PageBox page = toPageBox();
		ReportTable writer = new ReportTable(this.writer);
		page.add(writer);

		while (rs.hasNext() && writer.remainingLines() >= 1) {
			if (rs.get("FAMILIA") != null) {
				// Nueva familia
				if (writer.remainingLines() < 4 || (anyItem && separateByFamily))
					break;

				writer.newLine();

				writer.setValue("FAMILIA", (Object) ("Familia:  " + rs.get("FAMILIA")
						+ "  :  "
						+ rs.get("NOMBRE")));

				writer.newLine();
				writer.newLine();

				rs.next();
			}

			// Fills each header column from the same-named field of the current row.
			ReportBase.writeRow(rs, headerColumns, writer);
			anyItem = true;
			rs.next();
		}

		// Null, returned when no item was printed, ends paging.
		return anyItem ? page : null;
	}
}
