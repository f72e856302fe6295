/*
 * Produces the invoice listing as plain rows: a header row, then one row per nextRow call. The
 * query returns each invoice row with FACTURA set and, when breakdown is on, the delivery notes
 * that follow it. Invoice columns are cached, so every delivery note line repeats its invoice's
 * data.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class InvoiceListRows extends ReportRows
{
    private SQLQuery query;
    private boolean showBreakdown;

    /**
     * The columns of the most recent invoice row. They are repeated on each following row where
     * FACTURA is null.
     */
    private Object invoiceNumber;
    private Object invoiceDate;
    private Object clientCode;
    private Object clientName;
    private Object paymentForm;
    private Object taxBase;
    private Object taxes;
    private Object invoiceTotal;

    final InvoiceListReport report;

    InvoiceListRows(InvoiceListReport report, ReportOutput dst, Connection conn, FieldMap params) throws IOException
    {
        super(dst);
        this.report = report;
        // The breakdown flag must match the DESGLOSAR value passed to runQuery, because it decides
        // both the extra headers and how the cursor advances.
        showBreakdown = params.flag("DESGLOSAR");

        query = report.runQuery(conn, params);

        addHeader("Factura");
        addHeader("Fecha");
        addHeader("Cliente");
        addHeader("Nombre");
        addHeader("Forma de pago");
        addHeader("Base imponible");
        addHeader("Impuestos");
        addHeader("Total factura");

        if (showBreakdown) {
            addHeader("Albarán");
            addHeader("Fecha");
            addHeader("Referencia");
            addHeader("Portes");
            addHeader("Embalajes");
            addHeader("Total albarán");
        }

        endRow();
    }

    @Override
    public boolean nextRow() throws IOException
    {        
        if (!query.hasNext()) {
            return false;
        }

        Object o = query.get("FACTURA");

        // A row with FACTURA starts a new invoice. Its values are cached and the cursor moves on,
        // so the breakdown columns below come from the following row.
        if (o != null) 
        {
            invoiceNumber = o;
            invoiceDate = query.get("FACFECHA");
            clientCode = query.get("CLIENTE");
            clientName = query.get("NOMBRE");
            paymentForm = query.get("FORMAPAGO");
            taxBase = query.get("BASE"); 
            taxes = query.get("IMPUESTOS");
            invoiceTotal = query.get("TOTAL");
            query.next();
        }

        addValue(invoiceNumber);
        addValue(invoiceDate);
        addValue(clientCode);
        addValue(clientName);
        addValue(paymentForm);
        addValue(taxBase); 
        addValue(taxes);
        addValue(invoiceTotal);

        // For example, with rows invoice A, note 1, note 2, invoice B: the first call outputs A
        // with note 1, the second A with note 2, and the third starts B.
        if (showBreakdown)
        {
            Object deliveryNote = query.get("ALBARAN");

            addValue(deliveryNote);
            addValue(query.get("FECHA"));
            addValue(query.get("REFERENCIA"));
            addValue(query.get("PORTES"));
            addValue(query.get("EMBALAJES"));
            addValue(query.get("TOTALBARAN"));

            // The cursor advances only past a row that held a delivery note. Any other row, such
            // as the next invoice, is left for the next call.
            if (deliveryNote != null) {
                query.next();
            }
        }

        endRow();
        return true;
    }
}
