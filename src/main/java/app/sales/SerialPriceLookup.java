/*
 * Looks up one serial of an article, together with its stock in one warehouse, and returns its
 * price, units, expiry and location. run queries the serial joined with its article, serial type
 * and warehouse stock row. When a row exists, resolvePrice chooses the price and the remaining
 * columns are copied into the buffer row that nextRow hands out once. The price stays null unless
 * the serial type enables per-serial prices. In that case it is either the last purchase price or
 * the sale price with or without IVA.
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

/** Sub-service to look up article serials prices and details.
  * IN: ARTICULO,SERIE,ALMACEN,USECOST,IVA included in price
  * OUT: PRECIO,STOCKUNI,CADUCIDAD,UBICACION
  */
public class SerialPriceLookup extends TypedConnection
{
    // statements
    private PreparedStatement serialStmt;
    private PreparedStatement priceStmt;
    // work variables
    private boolean found;
    // buffer row
    private final SQLRow row = newRowOf(rowType);
    private static final SQLRowType rowType;

    static
    {
		rowType = new SQLRowType();
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("CADUCIDAD", Types.DATE);
        rowType.add("UBICACION", Types.CHAR);
    }

    @Override
    public void run(XArray iterator) throws SQLException
    {
        Iterator<Object> it = iterator.iterator();
        String article = (String) it.next();
        String serial = (String) it.next();
        Integer warehouse = (Integer) it.next();
        boolean usecost = ((Boolean) it.next()).booleanValue();
        boolean ivaIncl = ((Boolean) it.next()).booleanValue();
        assert !it.hasNext();

        BigDecimal price;
        // Resetting found also drops a row from an earlier run that was never read.
        found = false;

        // if the query fails, result is still not found
        ResultSet rs = querySerial(article,serial,warehouse);

        if (rs.next())
        {
            // get price
            price = resolvePrice(article,serial,rs,usecost,ivaIncl);
            row.set("PRECIO", price);

            // STOCKUNI comes from the outer-joined warehouse row, so it is null when the serial
            // has no stock row in that warehouse.
            row.set("STOCKUNI", rs, "M.STOCKUNI");
            row.set("CADUCIDAD", rs);
            row.set("UBICACION", rs);
            found = true;
        }
    }
    
    // calculated or forced price
    private BigDecimal resolvePrice(String article,String serial, ResultSet rs,
        boolean usecost, boolean ivaIncl) throws SQLException
    {
        // For example, when T.PRECIOSER is false the result is null even if usecost is set.
        boolean serialPrices = rs.getBoolean("T.PRECIOSER");

        BigDecimal price=null;
        if (serialPrices)
        {
            if (usecost)
            {
                // The purchase price has no IVA-inclusive column, so a cost request must not ask
                // for IVA included.
                assert !ivaIncl;
                price = queryLastPrice(article,serial);
            }
            else
                price = rs.getBigDecimal((ivaIncl)?"PVENTAIVA":"PVENTA");
        }
        return price;
    }

    private ResultSet querySerial(String article,String serial,
        Integer warehouse) throws SQLException
    {
        if (serialStmt == null)
        {
            // The *= outer joins keep the serial row when ARTSERALM has no entry for the given
            // warehouse.
            serialStmt = prepareStatement2(
                "SELECT PVENTA,PVENTAIVA,CADUCIDAD,UBICACION," +
                "T.PRECIOSER,M.STOCKUNI "+
                "FROM ARTSERIES,ARTICULOS A,ARTSERTIP T,ARTSERALM M "+
                "WHERE ARTICULO=? AND SERIE=? AND "+
                "ARTICULO=A.CODIGO AND A.SERTIP=T.CODIGO AND "+
                "ARTICULO*=M.ARTICULO AND SERIE*=M.SERIE AND ?*=M.ALMACEN");
        }
        int k=1;
        serialStmt.setObject(k++, article);
        serialStmt.setObject(k++, serial);
        serialStmt.setObject(k++, warehouse);
        ResultSet rs = serialStmt.executeQuery();

        return rs;
    }

    private BigDecimal queryLastPrice(String article, String serial)
        throws SQLException
    {
        if (priceStmt == null)
        {
            // The newest purchase line for the article serial sorts first, so only one row is
            // fetched.
            priceStmt = prepareStatement2(
                "SELECT PRECIO "+
				"FROM COMALBLIN "+
				"ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC "+
				"INDEX ARTICULO=?,ARTSERIE=?");
            priceStmt.setFetchSize(1);
        }
        priceStmt.setObject(1, article);
        priceStmt.setObject(2, serial);
        ResultSet rs = priceStmt.executeQuery();

        // null means the serial has never been purchased.
        return rs.next()
            ? rs.getBigDecimal(1)
            : null;
    }

    @Override
    public SQLRow nextRow()
    {
        boolean b = found;
        found = false;
        return (b) ? row : null;
    }

    @Override
    public void close() throws SQLException
    {
        closeResource(serialStmt);      serialStmt = null;
        closeResource(priceStmt);       priceStmt = null;
    }
}
