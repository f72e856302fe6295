/*
 * Renders one sales ticket or note as page content. loadQuery calls INF_TPVTICKETS for the ticket
 * code, keeps header values, and hands the query to the report. On the first page, pageAt builds a
 * queue of SQLRow objects from that query with fillRows and writes the letterhead directly into
 * the table. Each pageAt call then drains as many queued rows as fit, and a null entry in the
 * queue prints a blank line. Once the rows run out, a TBAI QR code is placed a single time, but
 * only if the page has enough lines left.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Clase para el cuerpo main de la hoja a imprimir.
 */
public class TicketBody extends PageSource {
    /**
     * Column set shared by every queued SQLRow; the names must match the columns
     * TicketReport.buildTable creates, because pageAt writes each value into the table column of
     * the same name.
     */
    protected SQLRowType rowType = new SQLRowType();
    /**
     * Pending rows, consumed from the front by pageAt; a null element stands for an empty line.
     */
    protected LinkedList rows = new LinkedList();
    private String ticketType;
    private String tbai;
    private String reference;
    private Integer number;
    private BigDecimal total;
    /**
     * Scratch buffer shared by several builders; each one resets it with setLength(0) before use.
     */
    private StringBuilder text = new StringBuilder();
    /**
     * Importe acumulado por tipo de IVA.
     */
    private TreeMap taxByRate;

    final TicketReport report;

    protected TicketBody(TicketReport report, Rectangle bounds) {
        super(bounds);
        this.report = report;
        // taxByRate exists only when XIVAPOR is true; otherwise it stays null and both
        // accumulateTax and addTaxSummary do nothing. As a TreeMap keyed by BigDecimal it orders
        // rates ascending and compares with compareTo, so 21 and 21.00 share one entry.
        if (report.params.getBoolean("XIVAPOR"))
            taxByRate = new TreeMap();
        // defineColumns reads report.showPrices, so the report must set that flag before it
        // creates this body.
        defineColumns();
    }

    /**
     * Header values come from the row the query is positioned on after run; the same query is then
     * stored in the report so pageAt can walk the following rows.
     */
    protected void loadQuery(Connection con, FieldMap params) {
        SQLQuery query = new SQLQuery(con, "CALL INF_TPVTICKETS (?)");
        query.set(1, params.get("CODIGO"));
        query.run();
        this.ticketType = query.getString("TIPO");
        this.tbai = query.getString("TBAI");
        // The reference joins year, warehouse and till; for example ANYO 7, ALMACEN 3, CAJA 1
        // gives "7-3.1".
        this.reference = query.get("ANYO") +
            "-" + query.get("ALMACEN") + "." + query.get("CAJA");
        this.number = query.getInteger("NUMERO");
        this.total = query.getBigDecimal("TOTAL");
        report.setQuery(query);
    }

    /**
     * The seven price and tax columns are registered only when prices are shown, mirroring the
     * table layout TicketReport builds under the same flag.
     */
    private void defineColumns() {
        rowType.add("NEGRITA");
        rowType.add("TEXTO");
        rowType.add("UNIDADES");
        rowType.add("CONCEPTO");
        if (report.showPrices) {
            rowType.add("PRECIO");
            rowType.add("TITULO");
            rowType.add("VALOR");
            rowType.add("TOTAL");
            rowType.add("IVAPOR");
            rowType.add("IVABIM");
            rowType.add("IVAIMP");
        }
    }

    /**
     * Anadir cabecera del membrete e imprimir logo si es necesario.
     * Crea una marca para la paginacion para capturar el logo.
     * @param table tabla a agregar filas con membrete
     * @param pageIndex numero de pagina para reconocerla la imagen
     */
    private void addLetterhead(ReportTable table, int pageIndex) {
        // Pads the TEXTO column with blank lines until it is at least as tall as the logo's
        // bounds, so the letterhead text starts below the image that TicketLogoPage draws on this
        // page.
        if (report.logo != null) {
            int rows = report.logo.getBounds().height;
            while (table.getColumnHeight("TEXTO") < rows)
                table.addBlankLine("TEXTO");
            table.newLine();
        }

        String header = report.params.getString("M.MEMBRETN");
        String body = report.params.getString("M.MEMBRETR");
        LinkedList lines;
        if (header != null) {
            lines = table.wrapText("MEMBRETE", header);
            for (String line : (LinkedList<String>) lines)
                table.setValue("MEMBRETE", line);
            table.newLine();
        }
        if (body != null) {
            lines = table.wrapText("TEXTO", body);
            for (String line : (LinkedList<String>) lines)
                table.setValue("TEXTO", line);
            table.newLine();
        }
        // The extra newLine leaves an empty line after the letterhead, but only when some
        // letterhead text was printed.
        if (header != null || body != null)
            table.newLine(); // linea en blanco despues
        // Records this page index so TicketLogoPage draws the logo on the same page; it is
        // recorded even without a logo, and TicketLogoPage checks for a null logo first.
        report.pager.add(pageIndex); // marca para almacenar el logo
    }

    /**
     * Queues two rows: the document label with its number, then the date and time. With label
     * "Ticket", XCAJA on, CAJA 2 and number 15, the first row reads "Ticket:  2 . 15".
     */
    protected void addTicketHeader(SQLQuery query) {

        text.setLength(0);
        // Type T uses the TICKET label and N uses NOTA; any other type stops rendering with an
        // AssertionError.
        if (ticketType.equals("T")) {
            text.append(report.params.get("TICKET"));
        } else if (ticketType.equals("N")) {
            text.append(report.params.get("NOTA"));
        } else {
            throw new AssertionError();
        }
        text.append(":  ");
        if (report.params.getBoolean("XCAJA")) {
            text.append(query.get("CAJA") + " . ");
        }
        text.append(number);

        SQLRow row = new SQLRow(rowType);
        row.set("TEXTO", text.toString());
        rows.add(row);

        text.setLength(0);
        text.append(report.dateFormatter.format(query.get("FECHA")));
        text.append("   ");
        text.append(report.timeFormatter.format(query.get("HORA")));

        row = new SQLRow(rowType);
        row.set("TEXTO", text.toString());
        rows.add(row);
    }

    /**
     * Queues a bold label, the client name and an empty line; it queues nothing when CLIENTE is
     * null.
     */
    private void addClient(SQLQuery query) {
        String client = query.getString("CLIENTE");
        if (client == null)
            return;
        SQLRow row = new SQLRow(rowType);
        row.set("NEGRITA", report.params.get("CLIENTE"));
        rows.add(row);
        row = new SQLRow(rowType);
        row.set("TEXTO", client);
        rows.add(row);
        rows.add(null); // empty line
    }

    /**
     * Notes are wrapped to the TEXTO column of the page table, and each wrapped line becomes its
     * own queued row under a bold label.
     */
    private void addNote(ReportTable table, SQLQuery query) {
        String notes = query.getString("OBSERV");
        if (notes == null)
            return;
        LinkedList lines;
        SQLRow row = new SQLRow(rowType);
        row.set("NEGRITA", report.params.get("OBSERV"));
        rows.add(row);
        lines = table.wrapText("TEXTO", notes);
        for (String text : (LinkedList<String>) lines) {
            row = new SQLRow(rowType);
            row.set("TEXTO", text);
            rows.add(row);
        }
        rows.add(null); // empty line
    }

    /**
     * Starts with an empty line, then reads article rows until the query ends or reaches a row
     * whose UNIDADES is null. That row is left current so addAccountPayments can continue from it.
     */
    private void addLines(SQLQuery query, boolean isNote) {
        rows.add(null);
        boolean first = true;
        BigDecimal quantity;
        BigDecimal price;
        BigDecimal initialPrice;
        BigDecimal discount;
        BigDecimal vatRate;
        BigDecimal total;
        String article;
        String series;
        LinkedList lines;
        String line;
        SQLRow row;

        while (query.hasNext() && ((quantity = query.getBigDecimal("UNIDADES")) != null)) {
            price = query.getBigDecimal("PRECIO");
            initialPrice = query.getBigDecimal("PRECIOINI");
            discount = query.getBigDecimal("DESCUENTO");
            vatRate = query.getBigDecimal("IVAPOR");
            // The line value defaults to the unit price. It becomes quantity times price only in
            // the branch below, so a quantity of one, a note, or hidden prices keep the price as
            // the value.
            total = price;
            article = query.getString("ARTICULO");
            series = query.getString("ARTSERIE");
            text.setLength(0);
            if (article != null && report.params.getBoolean("XARTICULO")) {
                text.append(article);
                text.append("  ");
            }
            text.append(query.get("CONCEPTO"));
            if (series != null && report.params.getBoolean("XARTSERIE") && query.getBoolean("IMPSERIE")) {
                text.append("  ");
                text.append(report.params.getString("ARTSERIE"));
                text.append(":");
                text.append(series);
            }
            String spec = null;

            // For a quantity of 3 at price 2.50, the total becomes 7.50. When XPRECIO is on, spec
            // holds "  x " followed by the formatted price, to be printed under the concept.
            if (!isNote && quantity.compareTo(Numbers.ONE) != 0 && report.showPrices) {
                if (report.params.getBoolean("XPRECIO"))
                    spec = "  x " + report.quantityFormat.format(price);
                total = quantity.multiply(price);
            }
            // When the charged price differs from the initial price and price and discount display
            // are both on, the text gets the initial price and a discount percentage, and spec is
            // cleared so the unit price is not printed twice.
            if (price.compareTo(initialPrice) != 0 && report.params.getBoolean("XPRECIO")
                    && report.params.getBoolean("XDESCUENTO") && report.showPrices) {
                BigDecimal discountedPrice = ArticlePricing.applyDiscount(initialPrice, discount);
                text.append("  ");
                text.append(report.params.getString("PRECIO"));
                text.append(":");
                text.append(report.quantityFormat.format(initialPrice));
                // When the stored discount does not reproduce the charged price, the shown
                // discount is recomputed from the prices: initial 10 and price 8 give 100*2/10 =
                // 20.00. The signum test avoids dividing by a zero initial price.
                if (price.compareTo(discountedPrice) != 0 && initialPrice.signum() != 0) {
                    discount = Numbers.HUNDRED.multiply(initialPrice.subtract(price))
                        .divide(initialPrice, 2, RoundingMode.HALF_UP);
                }
                text.append("  ");
                text.append(report.params.getString("DESCUENTO"));
                text.append(":");
                text.append(report.quantityFormat.format(discount));
                spec = null;
            }
            row = new SQLRow(rowType);
            // Notes put the text in TEXTO and carry no quantity; ticket lines use CONCEPTO and put
            // UNIDADES on the first wrapped row.
            String colname = isNote ? "TEXTO" : "CONCEPTO";
            lines = report.ticketTable.wrapText(colname, text.toString());
            if (!isNote) {
                row.set("UNIDADES", quantity);
            }
            // Every wrapped line is set on a row, and a fresh row is started while more lines
            // remain, so only the row of the last line receives the price spec and the value.
            while (!lines.isEmpty()) {
                if (first) {
                    rows.add(row);
                    if (isNote)
                        first = false;
                }
                line = (String) lines.removeFirst();
                row.set(colname, line);
                if (!lines.isEmpty()) {
                    row = new SQLRow(rowType);
                } else if (report.showPrices) {
                    if (!isNote) {
                        if (spec != null) {
                            // If the last concept line plus the spec is wider than CONCEPTO, a new
                            // row is queued for the spec and value. PRECIO shares CONCEPTO's
                            // position and width in the layout, so both would otherwise overlap.
                            if (FontStyle.DETAIL.stringWidth(line + spec) >
                                    report.ticketTable.getColumnBounds("CONCEPTO").width) {
                                row = new SQLRow(rowType);
                                rows.add(row);
                            }
                            row.set("PRECIO", spec);
                        }
                        row.set("VALOR", total);
                    }
                    // Tax is accumulated once per article, on its last wrapped line, and only when
                    // prices are shown.
                    accumulateTax(vatRate, total);
                }
            }
            query.next();
        }
    }

    /**
     * Sums line totals per VAT rate; the amounts include tax, which addTaxSummary splits later.
     * Lines of 12.10 and 24.20 at rate 21 leave 36.30 under key 21.
     */
    private void accumulateTax(BigDecimal rate, BigDecimal total) {
        if (taxByRate != null) {
            BigDecimal taxTotal = (BigDecimal) taxByRate.get(rate);
            taxByRate.put(rate, taxTotal == null ? total : taxTotal.add(total));
        }
    }

    /**
     * Lists rows while ACUENTA is non-null. Each row shows the formatted FECHA and a colon under
     * TITULO and the ACUENTA value under VALOR. Only the first row carries the ACUENTA label;
     * later rows start with a ditto mark.
     */
    private void addAccountPayments(SQLQuery query) {
        if (!query.hasNext())
            return;
        rows.add(null);
        SQLRow row;
        int counter = 1;
        LinkedList lines;
        String line;
        Object accountDate;
        while (query.hasNext() && ((accountDate = query.get("ACUENTA")) != null)) {
            text.setLength(0); // reset string buffer
            // counter only acts as a first-row flag: after the first pass it is 0 and never set
            // back.
            if (counter == 1) {
                counter = 0;
                text.append(report.params.get("ACUENTA"));
                text.append("  ");
            } else {
                text.append("''    ");
            }
            text.append(report.dateFormatter.format(query.get("FECHA")));
            text.append(":");
            lines = report.ticketTable.wrapText("TITULO", text.toString());
            row = new SQLRow(rowType);
            while (!lines.isEmpty()) {
                rows.add(row);
                row.set("TITULO", lines.removeFirst());
                if (lines.isEmpty()) {
                    row.set("VALOR", accountDate);
                } else {
                    row = new SQLRow(rowType);
                }
            }
            query.next();
        }
    }

    /**
     * chain names the parameter whose text becomes the label; the amount goes in the TOTAL column
     * after an empty line.
     */
    private void addTotalLine(String chain, BigDecimal value) {
        rows.add(null);
        SQLRow row = new SQLRow(rowType);
        row.set("TITULO", report.params.get(chain) + ":");
        row.set("TOTAL", value);
        rows.add(row);
    }

    /**
     * With an amount handed over, adds tendered and change rows; the change is tendered minus
     * total, so 20.00 handed for 13.45 gives 6.55.
     */
    private void addCash(BigDecimal value, BigDecimal totalCash) {
        rows.add(null);
        SQLRow row = new SQLRow(rowType);
        row.set("TEXTO", report.params.get("EFECTIVO"));
        rows.add(row);

        if (totalCash != null) {
            // Importe entregado y cambio devuelto.
            row = new SQLRow(rowType);
            row.set("TITULO", report.params.get("ENTREGADO") + ":");
            row.set("VALOR", totalCash);
            rows.add(row);
            row = new SQLRow(rowType);
            row.set("TITULO", report.params.get("DEVUELTO") + ":");
            row.set("VALOR", totalCash.subtract(value));
            rows.add(row);
        }
    }

    /**
     * value is the cash handed over. When it is null, the whole amount was paid by card and only
     * the TARJETA label is shown. Otherwise the payment is split: total 50 with 20 in cash shows
     * cash 20 and card 30.
     */
    private void addCardPayment(BigDecimal total, BigDecimal value, String titular, String numautoriz) {
        SQLRow row;
        if (value == null) {
            rows.add(null);
            row = new SQLRow(rowType);
            row.set("TEXTO", report.params.get("TARJETA"));
            rows.add(row);
        } else {
            row = new SQLRow(rowType);
            row.set("TITULO", trimToLetters("EFECTIVO") + ":");
            row.set("VALOR", value);
            rows.add(row);

            row = new SQLRow(rowType);
            row.set("TITULO", trimToLetters("TARJETA") + ":");
            row.set("VALOR", total.subtract(value));
            rows.add(row);
        }

        if (titular != null) {
            row = new SQLRow(rowType);
            row.set("TEXTO", report.params.get("TITULAR") + ":  " + titular);
            rows.add(row);
        }
        if (numautoriz != null) {
            row = new SQLRow(rowType);
            row.set("TEXTO", report.params.get("NUMAUTORIZ") + ":  " + numautoriz);
            rows.add(row);
        }
    }

    /**
     * Strips leading and trailing non-letter characters from a parameter label so a colon can
     * follow it; "- Efectivo: " becomes "Efectivo".
     */
    private String trimToLetters(String field) {
        String word = report.params.getString(field);
        int i;
        for (i = 0; i < word.length() && !Character.isLetter(word.charAt(i)); i++)
            ;
        int j;
        for (j = word.length() - 1; j >= 0 && !Character.isLetter(word.charAt(j)); j--)
            ;
        return word.substring(i, j + 1);
    }

    /**
     * Queues a header row from the IVAPOR, IVABIM and IVAIMP labels, then one row per accumulated
     * rate in ascending order. Nothing is queued when the map is null or empty.
     */
    private void addTaxSummary() {
        if (taxByRate == null || taxByRate.isEmpty())
            return;
        rows.add(null);
        SQLRow row = new SQLRow(rowType);
        row.set("IVAPOR", report.params.getString("IVAPOR"));
        row.set("IVABIM", report.params.getString("IVABIM"));
        row.set("IVAIMP", report.params.getString("IVAIMP"));
        rows.add(row);
        for (Map.Entry entry : (Set<Map.Entry>) taxByRate.entrySet()) {
            BigDecimal rate = (BigDecimal) entry.getKey();
            BigDecimal amount = (BigDecimal) entry.getValue();
            BigDecimal base = amount;
            BigDecimal vat = Numbers.ZERO;
            // Amounts include VAT, so base = 100*amount/(100+rate), rounded to 2 decimals half-up,
            // and VAT = amount - base. For example, 121.00 at 21 gives base 100.00 and VAT 21.00.
            // Rates of zero or below keep the whole amount as base with zero VAT.
            if (rate.signum() > 0) {
                base = Numbers.HUNDRED.multiply(amount).divide(
                    Numbers.HUNDRED.add(rate), 2, RoundingMode.HALF_UP);
                vat = amount.subtract(base);
            }
            row = new SQLRow(rowType);
            row.set("IVAPOR", report.rateFormat.format(rate) + " %");
            row.set("IVABIM", report.amountFormat.format(base));
            row.set("IVAIMP", report.amountFormat.format(vat));
            rows.add(row);
        }
    }

    private void addSeller(String seller) {
        if (report.params.getBoolean("XVENDEDOR")) {
            rows.add(null);
            SQLRow row = new SQLRow(rowType);
            row.set("TEXTO", report.params.get("VENDEDOR") + ":  " + seller);
            rows.add(row);
        }
    }

    private void addTable(String table) {
        if (table == null || !report.params.getBoolean("XMESA"))
            return;
        // The empty line is added only when addSeller added none, so seller and table print on
        // adjacent lines.
        if (!report.params.getBoolean("XVENDEDOR")) {
            rows.add(null);
        }
        SQLRow row = new SQLRow(rowType);
        row.set("TEXTO", report.params.get("MESA") + ":  " + table);
        rows.add(row);
    }

    private void addFooter() {
        String footer = report.params.getString("PIE");
        if (footer != null) {
            rows.add(null);
            LinkedList lines = report.ticketTable.wrapText("TEXTO", footer);
            for (String line : (LinkedList<String>) lines) {
                SQLRow row = new SQLRow(rowType);
                row.set("TEXTO", line);
                rows.add(row);
            }
        }
    }

    /**
     * Reads the ticket-level columns before the first next call, because the first result row
     * holds ticket data and later rows hold article lines and then account payments. The add calls
     * run in print order.
     */
    protected void fillRows(ReportTable table, SQLQuery query) {
        addClient(query);
        addNote(table, query);
        addTicketHeader(query);

        String seller = query.getString("VENDEDOR");
        String tableName = query.getString("MESA");
        BigDecimal totalCash = query.getBigDecimal("ENTREGADO");
        Integer bankTarj = query.getInteger("BANTARJETA");
        String titular = query.getString("BANTITULAR");
        String numautoriz = query.getString("BANAUTORIZ");
        // A non-null ACTNOTA marks the document as a note, which changes how addLines lays out its
        // text.
        boolean isNote = query.get("ACTNOTA") != null;
        query.next();
        addLines(query, isNote);
        // Type T shows either a cash or a card section, chosen by whether BANTARJETA is null. Type
        // N lists account payments and a pending amount: total 80 with 30 handed over leaves 50
        // pending, or the full total when ENTREGADO is null.
        if (report.showPrices) {
            addTotalLine("TOTAL", total);
            if (ticketType.equals("T")) {
                if (bankTarj == null) {
                    addCash(total, totalCash);
                } else {
                    addCardPayment(total, totalCash, titular, numautoriz);
                }
            } else {
                assert ticketType.equals("N");
                addAccountPayments(query);
                addTotalLine("PENDIENTE", totalCash == null ? total : total.subtract(totalCash));
            }
        }
        addTaxSummary();
        addSeller(seller);
        addTable(tableName);
        addFooter();
    }

    /**
     * Add a QR code with the TBAI text, if there is enough space left
     * on the page.
     */
    private boolean addTbaiCode(PageBox page, ReportTable table) {
        // The code needs eleven lines plus one empty line before it. It returns false when fewer
        // lines remain or when tbai is null, and clearing tbai makes the code print at most once.
        int qrHeight = 11;
        if (table.getRemainingLines() < qrHeight + 1 || tbai == null)
            return false;
        String text = tbai;
        tbai = null;
        String pageUrl = TbaiUtil2.buildQrUrl(
                report.owner.printer.getCompany().getTaxId(), text, reference, number, total);
        table.newLine();
        int y = table.getCurrentY();
        Dimension size = page.getSize();
        // The QR label spans the page width and eleven regular line heights from the current Y;
        // the table then skips the same eleven lines so later content does not overlap it.
        int qrSize = FontStyle.REGULAR.getLineHeight() * qrHeight;
        page.addComponent(new QrLabel(0,
                        y, size.width, qrSize, text, pageUrl));
        for (int i = 0; i < qrHeight; i++) {
            table.newLine();
        }
        return true;
    }

    /**
     * Metodo principal para imprimir la pagina.
     */
    @Override
    public PageBox pageAt(int pageIndex) {
        // Returns null when nothing was written and no QR code was placed, which ends the pages of
        // this body.
        SQLQuery query = report.getQuery();
        boolean any = false;

        PageBox page = toPageBox();
        ReportTable table = new ReportTable(report.ticketTable);
        page.addTable(table);

        // The queue is filled when it is empty and the query still has a row, as on the first
        // call. fillRows only queues rows while addLetterhead writes straight into the table, so
        // the letterhead prints above the queued rows.
        if (rows.isEmpty() && query.hasNext()) {
            fillRows(table, query);
            addLetterhead(table, pageIndex);
            any = true;
        }
        while ((table.getRemainingLines() > 0) && !rows.isEmpty()) {
            SQLRow row = (SQLRow) rows.removeFirst();
            if (row != null) {
                // Column indexes are 1-based, and only non-null values are written, so each row
                // fills just the columns its builder set.
                for (int i = 1; i <= rowType.getColumnCount(); i++) {
                    Object value = row.get(i);
                    if (value != null)
                        table.setValue(rowType.getName(i), value);
                }
            }
            table.newLine();
            any = true;
        }
        // The non-short-circuit | makes addTbaiCode run even after rows were written, so the QR
        // code can follow the last rows on the same page; with a full table it returns false.
        return any | addTbaiCode(page, table) ? page : null;
    }
}
