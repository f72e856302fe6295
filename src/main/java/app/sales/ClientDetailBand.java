/*
 * Builds the paged delivery-note listing grouped by client, reading one query in which header rows
 * carry a year and, when breakdown is on, article rows follow them. The constructor reads the
 * option flags, builds a column template, prepares the filter summary and runs the query. Each
 * pageAt call copies the template, writes the summary and headings, then consumes query rows until
 * the page runs out of rows. The current client, the pending observation lines and the running
 * totals stay in fields between calls, so pages have to be requested in order. It returns null
 * once a page would hold nothing below its headings.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class ClientDetailBand extends PageSource
{
    /**
     * The three flags come from DETALLAR, DESGLOSAR and RIESGODISP. Detail adds a contact block
     * per note, breakdown adds article lines, and risk adds credit figures to each client total.
     */
    private boolean showDetail;
    private boolean showBreakdown;
    private boolean showRisk;
    
    private SQLQuery query;
    private ReportTable grid;
    private ArrayList mainColumns;
    private ArrayList articleColumns;
    /**
     * The client of the last header row that was handled. It is null until the first one, and a
     * change of client triggers that client's total.
     */
    private Integer currentClient;
    private AddressLines summary;
    /**
     * Wrapped observation lines not yet printed. pageAt prints these one row each before reading
     * any further query row, even if they spill onto the next page.
     */
    private LinkedList pendingLines;

    private AmountFormatter discountFormat;
    private AmountFormatter freightFormat;
    private AmountFormatter weightFormat;
    private AmountFormatter moneyFormat;

    private BigDecimal riskAmount;
    private BigDecimal creditLimit;
    private BigDecimal creditAvailable;

    /**
     * deliveryTotal sums the current client's notes and is reset after each client total.
     * grandTotal sums all notes and is set to null once printed, so the grand total appears only
     * once.
     */
    private BigDecimal deliveryTotal;
    private BigDecimal grandTotal;

    final DeliveryNoteReport owner;

    ClientDetailBand(DeliveryNoteReport owner, Rectangle rect, Connection conn, FieldMap params)
    {
        super(rect);
        this.summary = new AddressLines();
        this.pendingLines = new LinkedList();
        this.discountFormat = new AmountFormatter(4, 2);
        this.freightFormat = new AmountFormatter(8, 2);
        this.weightFormat = new AmountFormatter(9, 3);
        this.moneyFormat = new AmountFormatter(10, 2);
        this.deliveryTotal = Numbers.ZERO;
        this.grandTotal = Numbers.ZERO;

        this.owner = owner;
        this.showDetail = params.flag("DETALLAR");
        this.showBreakdown = params.flag("DESGLOSAR");
        this.showRisk = params.flag("RIESGODISP");

        buildColumns(params);
        buildSummary(params);
        // The query stays open and is advanced by pageAt across all pages.
        query = owner.runQuery(conn, params);
    }

    private void buildColumns(FieldMap p) 
    {
        ReportTable g;
        grid = g = new ReportTable(getSize(), FontStyle.PLAIN);

        // Header-row cells turn bold when detail or breakdown lines come after each note, so the
        // notes stand out from those lines.
        FontStyle s = (showDetail || showBreakdown) ? FontStyle.BOLD : FontStyle.PLAIN;
        AmountFormatter f = new AmountFormatter(10, 2);

        Rectangle bounds;
        int x;

        g.addColumn("ANYO", s, "Año", "1234"); g.endColumn();
        g.addColumn("SERIE", s, "S", "WW"); g.endColumn();
        g.addColumn("NUMERO", s, "Número", new IntegerFormat(6)); g.endColumn();
        g.addColumn("FECHA", s, "Fecha", new DateFormatter()); g.endColumn();
        g.addColumn("CLIENTE", s, "", new IntegerFormat(owner.company.codeLength())); g.endColumn();
        g.addColumn("C.NOMBRE", s, "Cliente", -3); g.endColumn();
        g.addColumn("REFERENCIA", s, "Referencia", -2); g.endColumn();
        g.addColumn("SITUACION", s, "Situación", "No Facturable"); g.endColumn();
        g.addColumn("TOTALBARAN", s, "Total bruto", f); 
        // The header cells are captured before endHeader, and writeLines re-adds them as the
        // column headings on every page.
        mainColumns = g.headerCells(); g.endHeader();

        bounds = g.columnBounds("SITUACION");
        // The total label column ends at the right edge of SITUACION, so its text sits just left
        // of the TOTALBARAN amount.
        g.addColumn("TOTAL", FontStyle.TOTAL, 0, bounds.x + bounds.width, Alignment.RIGHT); g.endHeader();

        // Detail and observation columns start where x points. That is the end of FECHA, or the
        // end of ARTICULO when breakdown is on.
        bounds = g.columnBounds("FECHA");
        x = bounds.x + bounds.width;

        if (showBreakdown) 
        {
            // Article lines are indented to start at the SERIE column.
            g.addSpacer(g.columnBounds("SERIE").x);

            g.addColumn("ARTICULO", FontStyle.LEFT, "Artículo", new TextFormat(15)); g.endColumn();
            g.addColumn("A.NOMBRE", FontStyle.NORMAL, "Descripción", -1); g.endColumn();

            // The article serial column is added only when ARTSERIE is set, so the article row
            // layout depends on that parameter.
            if (p.flag("ARTSERIE")) {
                g.addColumn("ARTSERIE", FontStyle.LEFT, "Serie", new TextFormat(15)); g.endColumn();
            }

            g.addColumn("TIPOLIN", FontStyle.LEFT, "T", "W", Alignment.CENTER); g.endColumn();
            g.addColumn("CAJAS", FontStyle.NORMAL, "Cajas", new IntegerFormat(5)); g.endColumn();
            g.addColumn("UNIDADES", FontStyle.NORMAL, "Unidades", ScaledNumberField.newScaledField(7, owner.company)); g.endColumn();
            g.addColumn("PRECIO", FontStyle.NORMAL, "Precio", new AmountFormatter(6)); g.endColumn();
            g.addColumn("DESCUENTO", FontStyle.NORMAL, "% Dto.", discountFormat); g.endColumn();
            g.addColumn("IMPORTE", "Importe", f);
            articleColumns = g.headerCells();
            g.endHeader();

            bounds = g.columnBounds("ARTICULO");
            x = bounds.x + bounds.width;
        }

        if (showDetail) 
        {
            // The contact block has two label/value pairs per line and starts at x, to the right
            // of the note's identifying columns.
            g.addColumn("TITULO1", x, Alignment.RIGHT); g.endColumn();
            g.addColumn("VALOR1", -3); g.endColumn();
            g.addColumn("TITULO2", -1, Alignment.RIGHT); g.endColumn();
            g.addColumn("VALOR2", -2);
            g.endHeader();
        }

        // The observation row is indented by x and ends one TOTALBARAN width short of the right
        // edge.
        g.addSpacer(x);
        g.endColumn();
        g.addColumn("OBSERV", FontStyle.LEFT); g.endColumn();
        g.addSpacer(g.columnBounds("TOTALBARAN").width);
        g.endHeader();
        // A full-width wrapping row that carries the filter summary lines.
        g.addColumn("TEXTO", FontStyle.WRAP);
        g.endHeader();
    }

    private void buildSummary(FieldMap p) 
    {
        Boolean b;
        AddressLines s = summary;

        s.add("Serie", p.value("SERIE"), p.value("SERIE_NOM"));
        s.addRange("Fecha", p.value("FECHAINI"), p.value("FECHAFIN"));
        s.add("Cliente", p.value("CLIENTE"), p.value("CLIENTE_NOM"));
        s.add("Representante", p.value("REPRESENTANTE"), p.value("R.NOMBRE"));
        s.add("Ruta",  p.value("RUTA"), p.value("RUTA_NOM"));
        s.add("Forma de pago",  p.value("FORMAPAGO"), p.value("FORMAPAGO_NOM"));
        s.add("Proyecto", p.value("PROYECTO"), p.value("PROYECTO_NOM"));
        // These parameters have three states: null leaves the line out, and true or false chooses
        // the text shown.
        if ((b = (Boolean) p.value("PENDIENTES")) != null) s.add("Situación", b.booleanValue() ? "pendientes" : "facturados");
        if ((b = (Boolean) p.value("FIRMADOS")) != null) s.add("Firmados", b.booleanValue() ? "sí" : "no");
        if ((b = (Boolean) p.value("FACTURABLES")) != null) s.add("Facturables", b.booleanValue() ? "sí" : "no");
        
        s.add(owner.filterForm, "clientes");
        s.build();
    }

    private void writeLines(ReportTable g) 
    {
        // Any remaining summary lines are printed before the column headings.
        while (!summary.isDone()) {
            g.setCell("TEXTO", summary.nextLine());
            g.newLine();
        }

        // The headings are added to each page again, because every page starts from a fresh copy
        // of the template.
        g.addCells(mainColumns);

        if (articleColumns != null) {
            g.addCells(articleColumns);
        }
    }

    private void writeClientTotal(ReportTable g) 
    {
        // A blank line comes before the total, except in detail-only mode, where writeContactInfo
        // has already ended with a blank line.
        if (!showDetail || showBreakdown) {
            g.newLine();
        }
            
        StringBuilder buf = new StringBuilder();
    
        // With risk shown the label reads, for example, "Riesgo: … Límite: … Disp: … - Total
        // cliente:". The limit and available amounts appear only when the client has a credit
        // limit.
        if (showRisk) 
        {
            buf.append("Riesgo:  ").append(moneyFormat.format(riskAmount));

            if (creditLimit != null) 
            {
                buf.append("   Límite:  ").append(moneyFormat.format(creditLimit));
                buf.append("   Disp:  ").append(moneyFormat.format(creditAvailable));
            }

            buf.append("  -  ");
        }

        buf.append("Total cliente:");
        g.setCell("TOTAL", buf.toString());

        // The client's amount goes into the total row, then the accumulator is reset so the next
        // client starts from zero.
        g.setCell("TOTALBARAN", deliveryTotal);
        g.addSubtotal("TOTALBARAN", "TOTALBARAN");
        deliveryTotal = Numbers.ZERO;
    }

    private void writeContactInfo(ReportTable g) 
    {
        SQLQuery q = query;

        g.setCell("TITULO1", "Representante:");
        g.setCell("VALOR1", q.get("REPRESENTANTE"));
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO1", "Comisión:");
        g.setCell("VALOR1", discountFormat.format(q.get("COMISION")) + " %");
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO1", "Agencia de transporte:");
        g.setCell("VALOR1", q.get("ATRANSPORTE"));
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO1", "Tipo de Portes:");
        g.setCell("VALOR1", q.get("TPORTES"));
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO1", "Portes:");
        g.setCell("VALOR1", freightFormat.format(q.get("PORTES")));
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO1", "Embalajes:");
        g.setCell("VALOR1", freightFormat.format(q.get("EMBALAJES")));
        g.endField("VALOR1", "VALOR1");

        g.setCell("TITULO2", "Ruta:");
        g.setCell("VALOR2", q.get("RUTA"));
        g.endField("VALOR2", "VALOR2");

        g.setCell("TITULO2", "Forma de pago:");
        g.setCell("VALOR2", q.get("FORMAPAGO"));
        g.endField("VALOR2", "VALOR2");

        g.setCell("TITULO2", "Descuentos:");
        g.setCell("VALOR2", discountFormat.format(q.get("DTOCOM")) + " %, " + discountFormat.format(q.get("DTOESP")) + " %, " + discountFormat.format(q.get("DTOPPAG")) + " %");
        g.endField("VALOR2", "VALOR2");

        g.setCell("TITULO2", "Bultos:");
        g.setCell("VALOR2", q.get("BULTOS"));
        g.endField("VALOR2", "VALOR2");

        g.setCell("TITULO2", "Kilos:");
        g.setCell("VALOR2", weightFormat.format(q.get("PESO")));
        g.endField("VALOR2", "VALOR2");

        g.setCell("TITULO2", "Volumen:");
        g.setCell("VALOR2", q.get("VOLUMEN"));
        g.endField("VALOR2", "VALOR2");

        // Ends the two-column contact block before the observations start.
        g.newLine();

        // The note's observations are wrapped into pending lines, which pageAt prints before
        // reading the next query row.
        pendingLines = g.wrapText("OBSERV", q.getString("OBSERV"));

        if (pendingLines.isEmpty()) {
            g.newLine();
        } 
        else 
        {
            // The "Observaciones:" heading is written only if this page still has a row. Otherwise
            // the lines continue on the next page without it.
            if (g.availableRows() > 0) {
                g.setCell("TITULO1", "Observaciones:");
            }
     
            // The empty entry prints as a blank line after the observations.
            pendingLines.add("");
        }
    }

    private void accumulateTotal() 
    {
        // Each note header adds its amount to both the client total and the grand total.
        BigDecimal total = query.getBigDecimal("TOTALBARAN");
        deliveryTotal = deliveryTotal.add(total);
        grandTotal = grandTotal.add(total);
    }

    @Override
    public PageBox pageAt(int page)
    {
        PageBox box = toPageBox();

        // Working on a copy keeps the shared template empty for later pages.
        ReportTable g = new ReportTable(grid);
        writeLines(g);

        box.setTable(g);

        int initialPendings, rows;
        // The rows left after the headings. Comparing against this later tells whether any body
        // row was written on this page.
        initialPendings = g.availableRows();
        // The minimum free rows needed to start a note: 8 with the contact block, 2 without.
        rows = showDetail ? 8 : 2;

        while (!pendingLines.isEmpty() || query.hasNext()) 
        {
            // The loop stops as soon as the page is full. All the progress lives in fields, so the
            // next call resumes from here.
            if (g.availableRows() <= 0) {
                break;
            }

            if (!pendingLines.isEmpty()) 
            {
                g.setCell("OBSERV", pendingLines.removeFirst());
                g.newLine(); 
                continue;
            }

            // Rows without a year are article lines of the previous delivery note
            if (query.get("ANYO") == null) 
            {
                // articleColumns is non-null only when breakdown is on. Each article's
                // observations become pending lines and are printed before the next row is read.
                ReportBase.fillRow(query, articleColumns, g);
                pendingLines = g.wrapText("OBSERV", query.getString("OBSERV"));
                query.next();
                continue;
            }

            // isEqual also handles the null currentClient on the very first row, which simply
            // starts the first client.
            if (!ObjectEquality.isEqual(currentClient, query.get("CLIENTE")))
            {
                if (currentClient != null) 
                {
                    // The loop stops before currentClient changes, so the next page sees the same
                    // change and writes the previous client's total there.
                    if (g.availableRows() < 2) {
                        // No queda espacio para el total de cliente
                        // y para el encabezado del nuevo cliente
                        break;
                    }

                    writeClientTotal(g);

                    if (!showBreakdown) {
                        g.newLine();
                    }
                }

                // Risk figures come from the client's first row and are printed when that client's
                // total is written.
                currentClient = (Integer) query.get("CLIENTE");

                riskAmount = query.getBigDecimal("C.RACTUAL");
                creditLimit = query.getBigDecimal("C.RLIMITE");
                creditAvailable = query.getBigDecimal("C.RDISP");
            }

            // currentClient has already changed at this point, so the next page will not repeat
            // the previous client's total.
            if (g.availableRows() < rows) {
                // No queda espacio para el detalle completo de albarán
                // Dejo el cliente para la siguiente página
                break;
            }

            // With breakdown, a blank line separates notes, except before the first body row on a
            // page.
            if (showBreakdown && (g.availableRows() < initialPendings)) {
                g.newLine();
            }

            ReportBase.fillRow(query, mainColumns, g);

            if (showDetail) {
                writeContactInfo(g);
            }

            accumulateTotal();
            query.next();
        }

        // After the last row, the final client total and the grand total need 4 rows. If they
        // don't fit, a later call with an empty loop retries here. Setting grandTotal to null
        // stops it from being printed twice.
        if (!query.hasNext() && currentClient != null && grandTotal != null) 
        {
            if (g.availableRows() >= 4) 
            {
                writeClientTotal(g);
                g.newLine();
                g.setCell("TOTAL", "Total general:");
                g.setCell("TOTALBARAN", grandTotal);
                g.addSubtotal("TOTALBARAN", "TOTALBARAN");
                grandTotal = null;
            }
        }

        // The page is returned only if something was written below the headings. Otherwise null is
        // returned.
        if (g.availableRows() < initialPendings) {
            return box;
        }

        return null;
    }
}
