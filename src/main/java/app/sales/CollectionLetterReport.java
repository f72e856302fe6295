/*
 * Collection letter document. Each printed page comes from CollectionLetterPage, while the frame
 * comes from CollectionLetterBackPage, which is built from only this report and the page bounds.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.IntSparseSet;

class CollectionLetterReport extends BaseDocument2 {
	final CollectionLetterModule owner;
	ReportBuilder reportBuilder;
	boolean ready;
	IntSparseSet dataStore = new IntSparseSet();
	CollectionLetterReport(CollectionLetterModule owner, FieldMap parm) {
		super(owner, parm);
		this.owner = owner;
	}
	@Override
	public PageSource createPage(Rectangle pageBounds, Connection con, FieldMap parm) throws SQLException {
		return new CollectionLetterPage(this, pageBounds, con, parm);
	}
	@Override
	public PageSource createFrame(Rectangle pageBounds, Connection con, FieldMap parm) {
		return new CollectionLetterBackPage(this, pageBounds);
	}
}
