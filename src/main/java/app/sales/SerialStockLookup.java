/*
 * Lists the serials of an article that have positive total stock across warehouses. open runs a
 * query over the non-zero warehouse stock rows of the article, ordered so that each serial's rows
 * are adjacent. Each nextRow call consumes one serial's group of rows and sums its units and
 * boxes, skipping groups whose total is not positive. The units-per-box value passed to open is
 * kept in a field for boxesFor.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/** Sub-service to look up article serials with positive stock.
  * IN: ARTICULO, units per box
  * OUT: ARTSERIE,STOCKUNI,STOCKCAJ
  */
public class SerialStockLookup extends TypedConnection
{
    // queries
    private SQLQuery serialQuery;
    // work variables
    private BigDecimal boxUnits;
    // buffer row
    private final SQLRow row = newRowOf(rowType);
    private static final SQLRowType rowType;

    static
    {
		rowType = new SQLRowType();
        rowType.add("ARTSERIE", Types.CHAR);
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("STOCKCAJ", Types.INTEGER);
    }

    @Override
    public void run(XArray iterator)
    {
        Iterator<Object> it = iterator.iterator();
        String article = (String) it.next();
        BigDecimal unwhere = (BigDecimal) it.next();
        assert !it.hasNext();

        open(article,unwhere);
    }

    public void open(String article, BigDecimal unwhere)
    {
        if (serialQuery == null)
        {
            serialQuery = newQuery(
                "SELECT SERIE,STOCKUNI,STOCKCAJ "+
				"FROM ARTSERALM "+
				"ORDER BY CEROUNI,ARTICULO,SERIE,ALMACEN "+
				"INDEX CEROUNI=FALSE,ARTICULO=?");
        }
        
        // Units per box, read by boxesFor while nextRow runs.
        boxUnits = unwhere;
        serialQuery.set(1, article);
        serialQuery.run();
    }
    

    @Override
    public SQLRow nextRow()
    {
        while (serialQuery.hasNext())
        {
            // sums stock at additional warehouses
            String currentSerie = serialQuery.getString("SERIE");
            row.set("ARTSERIE", currentSerie);
            // The totals start again for each serial.
            BigDecimal totalUnits = Numbers.ZERO;
            int totalBoxes = 0;
            while (serialQuery.hasNext() &&
                currentSerie.equals(serialQuery.getString("SERIE")))
            {
                totalUnits = totalUnits.add(serialQuery.getBigDecimal("STOCKUNI"));
                // Boxes are computed from this warehouse's units alone,
                // and added once per warehouse row.
                totalBoxes += boxesFor(serialQuery.getBigDecimal("STOCKUNI"));
                serialQuery.next();
            }

            // A serial whose warehouses sum to zero or less, such as 5 and -5, is skipped, and the
            // outer loop goes on to the next serial.
            if (totalUnits.signum() > 0)
            {
                row.set("STOCKUNI", totalUnits);
                row.set("STOCKCAJ", new Integer(totalBoxes));
                return row;
            }
        }
        return null;
    }

    private int boxesFor(BigDecimal units)
    {
        // Uses the box count of the current warehouse row. A null result from StockLookup.boxCount
        // counts as 0 boxes.
        Integer stockBoxes = serialQuery.getInteger("STOCKCAJ");
        Integer boxes = StockLookup.boxCount(units,boxUnits,stockBoxes);
        return (boxes == null) ? 0:boxes.intValue();
    }

    @Override
    public void close() throws SQLException
    {
        closeResource(serialQuery);  serialQuery = null;
    }
}
