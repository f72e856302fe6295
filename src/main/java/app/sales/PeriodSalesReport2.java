/*
 * Exports POS sales grouped by hour or by weekday. createQuery packs six filter values into a
 * single array argument for the procedure and records the period letter. periodLabel turns each
 * period number into an hour number or a weekday name, based on that letter, so createQuery must
 * run before any row is labelled.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;
import lib.util.XMap;

public class PeriodSalesReport2 extends ExportFormat
{
    private char periodType;

    @Override
    public SQLQuery createQuery(Connection conn, XMap p)
    {
        String period = p.getString("DETALLE");
        // DETALLE must be exactly one character: 'H' groups by hour and 'D' by weekday.
        assert(period.length() == 1); 
        periodType = period.charAt(0);

        // All six filters go in one array bound to the procedure's single placeholder, and their
        // order must match what the procedure expects.
        XArray args = new XArray();
        args.add(p.get("ALMACEN"));
        args.add(p.get("CAJA"));
        args.add(p.get("FECHAINI"));
        args.add(p.get("FECHAFIN"));
        args.add(p.get("NOTAS"));
        args.add(period);

        SQLQuery q = new SQLQuery(conn, "CALL INF_TPV_PERIODO (?)");
        prepare(q);
        q.set(1, args);
        return q;
    }

    @Override
    public PageSource createPage(Rectangle rect, XMap p)
    {
        return new RollSummaryPage(this, rect, p);
    }

    @Override
    public PageSource createTitledPage(Rectangle rect, XMap p)
    {
        // The title is set just before the titled page is built by the base class.
        setTitle("TPV - Ventas por periodo");
        return super.createTitledPage(rect, p);
    }

    @Override
    public ReportRows createRows(ReportOutput dst, XMap p) throws IOException
    {
        return new PeriodSalesRows(this, dst, p);
    }

    String periodLabel(int value)
    {
        if ('H' == periodType) {
            // Hours print as plain numbers, for example 14 gives "14".
            return Integer.toString(value);
        }
        else 
        {
            assert('D' == periodType);

            // Weekdays are numbered from 0 for Monday to 6 for Sunday. Any other number throws
            // AssertionError.
            switch (value)
            {
                case 0: return "Lunes";
                case 1: return "Martes";
                case 2: return "Miércoles";
                case 3: return "Jueves";
                case 4: return "Viernes";
                case 5: return "Sábado";
                case 6: return "Domingo";
            }

            throw new AssertionError();
        }
        
    }

}
