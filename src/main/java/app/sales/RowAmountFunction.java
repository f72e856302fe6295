/*
 * Computes a unit amount from a result set's current row.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

interface RowAmountFunction {

    BigDecimal run(ResultSet rset) throws SQLException;

}
