/*
 * Hosts the sales invoice print frame, which owns the set of pending invoice keys shared with
 * every InvoiceReport it creates and with its dialog. The dialog reads this set to ask whether
 * printed invoices should stop being pending, and clears it. Each method that touches the set
 * locks on it.
 */
package app.sales;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.util.XArray;

public class SalesInvoicePrintFrame extends ReportBase {
    
    protected ManagementParams context;
    /**
     * TreeSet keeps the keys unique and in string order.
     */
    protected final Set pendingInvoices = new TreeSet();
    
    /**
     * Computed once, when the class loads, from the default border width.
     */
    private static final int panelWidth = 106 + 2 * UiMetrics.DEFAULT.getBorderWidth() + 3;
    
    //////////////////////////////////////////////////////////////////////
    
    public SalesInvoicePrintFrame(AppContext context,
                                  ManagementParams sessionInfo) {
        this(context, sessionInfo, true);
    }
    
    public SalesInvoicePrintFrame(AppContext context,
                                  ManagementParams sessionInfo,
                                  boolean createPanel) {
        super(context, "Ventas - Impresi\u00F3n de facturas");
        this.context = sessionInfo;
        if (createPanel)
            createPrintPanel();
    }
    
    protected void createPrintPanel() {
        // The dialog attaches itself to this frame in its constructor, so no reference is kept
        // here.
        new InvoicePrintDialog2(this, true);
    }
    
    /////////////////////////////////////////////////////////////////////
    // overridables
    
    @Override
    public ExportFormat newDataSource() {
        // Each new data source gets this same set instance, so every report shares one pending
        // collection.
        return new InvoiceReport(context, pendingInvoices);
    }
    
    final boolean hasPending() {
        synchronized (pendingInvoices) {
            return ! pendingInvoices.isEmpty();
        }
    }
    
    final XArray getPendingRows() {
        synchronized (pendingInvoices) {
            XArray rows = new XArray(pendingInvoices.size());
            // each entry is "year,series,number"
            for (Iterator it = pendingInvoices.iterator(); it.hasNext(); ) {
                // For example "23,A,15" becomes [23, "A", 15]; a fourth token throws
                // AssertionError, a missing one NoSuchElementException, and a non-numeric year or
                // number NumberFormatException.
                StringTokenizer st = new StringTokenizer((String) it.next(), ",");
                XArray row = new XArray(3);  rows.add(row);
                row.add(Integer.valueOf(st.nextToken()));
                row.add((st.nextToken()));
                row.add(Integer.valueOf(st.nextToken()));
                if (st.hasMoreTokens())  throw new AssertionError();
            }
            return rows;
        }
    }
    
    final void clearPending() {
        synchronized (pendingInvoices) {
            pendingInvoices.clear();
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public String buildDocumentName(FieldMap selectFields) {
        // Null fields or number 0 give "documento"; otherwise year 23, series A, number 15 gives
        // "Factura_23-A-15".
        if (selectFields == null || selectFields.getInt("NUMERO") == 0)
            return "documento";
        Integer year = selectFields.getInteger("ANYO");
        String series = (selectFields.getString("SERIE"));
        Integer number = selectFields.getInteger("NUMERO");
        return "Factura_" + year + "-" + series + "-" + number;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    static int getPanelWidth() {
        return panelWidth;
    }
    
} // SalesInvoicePrintFrame
