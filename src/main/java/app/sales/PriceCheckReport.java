/*
 * Price-check report that opens its options dialog on construction and builds each page with
 * ArticleCostBreakdownReport, passing no filter parameters on.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

public class PriceCheckReport extends ReportBase {

public PriceCheckReport (AppContext app) {
    super (app, "Desgloses - Comprobación de precios");
    new PriceCheckOptions (this);
    }

@Override
public PageSource createPage (Rectangle pageArea, Connection con, FieldMap params) {
    return new ArticleCostBreakdownReport (this, pageArea, con);
    }

} // public class PriceCheckReport
