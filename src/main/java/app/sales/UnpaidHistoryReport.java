/*
 * Titles the unpaid history report, opens its filter dialog on construction, and returns a new
 * UnpaidHistoryCursor from each createPage call.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

public class UnpaidHistoryReport extends ReportBase {
	AppConfig session;
	
	public UnpaidHistoryReport(AppContext appContext,AppConfig sessionConfig) {	
		super(appContext,"Histórico de impagados");
		session=sessionConfig;
		new UnpaidHistoryDialog(this);
		}
	
	@Override public PageSource createPage(Rectangle bounds,Connection conn,
			FieldMap h) { return new UnpaidHistoryCursor(this,bounds,conn,h); }
	}
