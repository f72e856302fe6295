/*
 * Prints one client's article references as a paginated table. buildTable prepares a template
 * once, and each pageAt copies it and pulls rows from a single query whose cursor persists between
 * calls, so every page continues where the previous one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class CustomerArticlePage extends PageSource {
	private ReportTable table;
	private SQLQuery query;
	private ArrayList columns;
	final CustomerArticleReport report;

	CustomerArticlePage(CustomerArticleReport report, Rectangle pageSize, Connection connection, FieldMap filters) {
		super(pageSize);
		this.report=report;
		buildTable (filters);
		query=report.createQuery (connection, filters);
	}

	private void buildTable(FieldMap filters) {
		TextFormat codefmt=new TextFormat (15);
		ReportTable table=this.table=new ReportTable(getSize(), FontStyle.NORMAL);

		table.add("ARTICULO", FontStyle.SMALL, "C\u00f3digo", codefmt);
			table.endColumn();
		table.add("A.CBARRAS", FontStyle.SMALL, "C\u00f3digo barras", codefmt);
			table.endColumn();
		table.add("A.NOMBRE", "Art\u00edculo");
			table.endColumn();
		table.add("REFERENCIA", FontStyle.SMALL, "Ref. cliente", codefmt);
			table.endColumn();
		table.add("CBARRAS", FontStyle.SMALL, "C. b. cliente", codefmt);
		// Captured before endSection, so it holds just the five article columns that fillRow fills
		// on each page.
		columns=table.getFields();
		table.endSection();
		
		table.add("CLIENTE", FontStyle.TITLE);
		table.endSection();
		table.add ("CLIENTE", (Object) ("Cliente:  "+filters.get ("CLIENTE")+"  :  "+filters.get ("NOMBRE")));
		table.newLine();
		table.newLine();
		// Switches back to the article columns after the client title line, so rows added later
		// land under them.
		table.setFields(columns);
	}

	@Override
	public PageBox pageAt(int position) {
		PageBox page=toPageBox();
		ReportTable table=new ReportTable(this.table);
		int initHeight=table.remainingHeight();
		page.addTable (table);

		while (query.hasNext() && table.remainingHeight()>0) {
			ReportBase.fillRow (query, columns, table);
			query.next();
		}
		
		// If no row was added the height is unchanged, and null is returned instead of an empty
		// page.
		return table.remainingHeight()<initHeight? page: null;
	}
}
