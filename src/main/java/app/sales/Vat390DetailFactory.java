/*
 * Ties a VAT panel to its document: each createPage call returns a TableObservationCursor that
 * reads layout and queries through that panel.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

class Vat390DetailFactory extends BaseDocument2 {
	final VatPanel parent;
	
	Vat390DetailFactory(VatPanel session,FieldMap fields) {
		super(session,fields);
		this.parent=session;		
		}
	
	@Override public PageSource createPage(Rectangle bounds,Connection conn,
			FieldMap fields) {
		return new TableObservationCursor(this,bounds,conn,fields);
		}
	}
