/*
 * Finds the cost of one article serial. run first looks for the newest purchase line of that
 * article and serial dated after the given date. If there is none, it falls back to the serial's
 * own cost when the serial type enables per-serial prices, and otherwise to the article's gross
 * plus fixed cost. The result goes into a buffer row that nextRow hands out once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Sub-service to look up an article serial's cost price.
  * IN: article, serial, date
  * OUT: PCOSTE
  */
public class SerialCostLookup extends TypedConnection
{
    // statements
    private PreparedStatement serialCostStmt;
    private PreparedStatement articleCostStmt;
    // work variables
    private boolean found;
    // buffer row
    private final SQLRow row = newRowOf(rowType);
    private static final SQLRowType rowType;

    static
    {
		rowType = new SQLRowType();
        rowType.add("PCOSTE", Types.DECIMAL);
    }

    @Override
    public void run(XArray iterator) throws SQLException
    {
        Iterator<Object> it = iterator.iterator();
        String article = (String) it.next();
        String serial = (String) it.next();
        XDate date = XDate.get(it.next());
        assert !it.hasNext();

        if (serialCostStmt == null)
        {
            serialCostStmt = prepareStatement2(
                "SELECT COSTEMC "+
				"FROM COMALBLIN "+
				"ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC "+
				"INDEX ARTICULO=?,ARTSERIE=?,FECHA>?");
            serialCostStmt.setFetchSize(1);
        }
        // Parameters are bound in the order of the INDEX clause: article, serial, then the lower
        // date bound.
        int k=1;
        serialCostStmt.setObject(k++, article);
        serialCostStmt.setObject(k++, serial);
        serialCostStmt.setObject(k++, date);
        ResultSet rs2 = serialCostStmt.executeQuery();
        BigDecimal cost;
        if (rs2.next())
        {
            // A purchase line wins, and the return skips the fallback query.
            row.set("PCOSTE", rs2, "COSTEMC");
            found = true;
            return;
        }

        if (articleCostStmt == null)
        {
            // The *= outer joins keep the article row even when no ARTSERIES row exists for the
            // serial, and in that case S.PCOSTE is null.
            articleCostStmt = prepareStatement2(
                "SELECT COSTEBRUTO,COSTEFIJO,T.PRECIOSER,S.PCOSTE " +
                "FROM ARTICULOS,ARTSERTIP T,ARTSERIES S " +
                "WHERE CODIGO=? AND SERTIP=T.CODIGO " +
                "AND CODIGO*=S.ARTICULO AND ?*=S.SERIE");
        }

        articleCostStmt.setObject(1, article);
        articleCostStmt.setObject(2, serial);
        ResultSet rs = articleCostStmt.executeQuery();
        rs.next();
        boolean serialPrices = rs.getBoolean("T.PRECIOSER");
        // The serial's own cost is used only when its type has T.PRECIOSER set.
        cost = (serialPrices) ? rs.getBigDecimal("S.PCOSTE") : null;
        // if S.PCOSTE is null, get COSTE from article
        if (cost == null)
        {
            // For example, a gross cost of 8.00 and a fixed cost of 1.50 give 9.50.
            cost = rs.getBigDecimal("COSTEBRUTO").
                add(rs.getBigDecimal("COSTEFIJO"));
        }

        row.set("PCOSTE", cost);
        found = true;
    }

    @Override
    public SQLRow nextRow()
    {
        // Returns the row once per run, and null on the next call.
        boolean b = found;
        found = false;
        return (b) ? row : null;
    }

    @Override
    public void close() throws SQLException
    {
        closeResource(serialCostStmt);  serialCostStmt = null;
        closeResource(articleCostStmt); articleCostStmt = null;
    }
}
