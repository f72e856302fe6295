/*
 * Writes the period sales export as plain rows. It runs the report's data query, writes a header
 * row whose first column is "Hora" or "Día" followed by four totals, and emits one row per nextRow
 * call. The query is shared through report.dataQuery(), and labels depend on the period type the
 * report set when it built the query.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;

import lib.util.XArray;
import lib.util.XMap;

class PeriodSalesRows extends ReportRows
{
    final PeriodSalesReport2 report;

    PeriodSalesRows(PeriodSalesReport2 report, ReportOutput out, XMap params) throws IOException
    {
        super(out);
        this.report = report;

        SQLQuery q = report.dataQuery();
        q.set(1, new XArray());
        q.run();

        String detail = params.getString("DETALLE");

        // DETALLE has to be "H" or "D", matching periodLabel. Any other value throws
        // AssertionError.
        if ("H".equals(detail)) {
            addHeader("Hora");
        }
        else 
        {
            if (!"D".equals(detail)) {
                throw new AssertionError();
            }
            addHeader("Día");
        }

        addHeader("Documentos");
        addHeader("Unidades");
        addHeader("Importe tickets");
        addHeader("Importe albaranes");

        endRow();
    }

    @Override
    public boolean nextRow() throws IOException
    {
        SQLQuery query = report.dataQuery();

        if (!query.hasNext()) {
            return false;
        }

        // The label comes from the report, which relies on the period type recorded in
        // createQuery.
        addValue(report.periodLabel(query.getInt("PERIODO")));
        addValue(query.getInteger("DOCUMENTOS"));
        addValue(query.getBigDecimal("UNIDADES"));
        addValue(query.getBigDecimal("TICKETS"));
        addValue(query.getBigDecimal("ALBARANES"));
        endRow();
        
        // The cursor advances only after the row is complete, so hasNext reflects the rows still
        // to export.
        query.next();
        return true;
    }
}
