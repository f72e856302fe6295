/*
 * Prints pickup documents, one per transport agency, from rows of a stored procedure called with
 * the filter's values. For each agency, startRecord copies the current row into the owner's field
 * defaults, builds the whole document as a list of entries and counts its pages. pageAt then emits
 * one page per call from rowIndex and overflowIndex. When the rows run out, advancePage replays
 * them as further copies, and the signature page is added once per printing. Documents are cached
 * per format in the owner's sectionMap, and a page factory is registered in pageBuilders for each
 * page index.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

class DeliveryNotePages2 extends PageSource {
    /**
     * Shape of every body row. The template itself is never written to, so adding it to rows gives
     * an empty line.
     */
    private FieldMap rowTemplate = new FieldMap("GRUPO", "DESTINO", "TITULO", "TOTAL", "VALOR", "TEXTO");
    private XArray rows = new XArray();
    private XArray overflowRows = new XArray();
    /**
     * True while the current printing still lacks its signature page. addEndPage clears it, and
     * each replay sets it again.
     */
    private boolean finalPending;
    /**
     * Blank page made by loadReport for duplex formats. pageAt returns it on even page indexes
     * once a printing's rows are done.
     */
    private PageBox cachedPage;
    /**
     * copies holds NUMCOPIAS; groupCount counts the replays so far, and a replay continues while
     * groupCount is below copies.
     */
    private int copies;
    private int groupCount;
    private int rowIndex;
    private int overflowIndex;
    /**
     * Page position within the current printing and the total computed by countPages; both are
     * printed in the header.
     */
    private int pageNumber;
    private int pageCount;
    private SQLQuery query;
    final PickupPrintJob owner;

    DeliveryNotePages2(PickupPrintJob printJob, Rectangle bounds, Connection connection, FieldMap filter) {
        super(bounds);
        this.owner = printJob;
        // The filter's values, read 1-based in field order, become one array parameter to the
        // stored procedure.
        XArray keys = new XArray(filter.fieldCount());
        for (int i = 1; i <= filter.fieldCount(); i++)
            keys.add(filter.valueAt(i));
        this.query = new SQLQuery(connection, "CALL INF_VENALBATPRN_ORD (?)");
        this.query.set(1, keys);
        this.query.run();
    }

    /**
     * Work is finished only when the cursor is exhausted and the current record has no rows,
     * overflow, signature page or replays left.
     */
    private boolean isDone() {
        return (!this.query.hasNext()) && (!hasPending());
    }

    private boolean hasPending() {
        return (hasRowsRemaining()) || (hasCopiesRemaining());
    }

    private boolean hasRowsRemaining() {
        return (this.rowIndex < this.rows.size()) || (this.overflowIndex < this.overflowRows.size()) || (this.finalPending);
    }

    private boolean hasCopiesRemaining() {
        return this.groupCount < this.copies;
    }

    /**
     * If rows remain, the same printing continues on its next page. Otherwise everything restarts
     * for a replay. Example: NUMCOPIAS 2 prints the rows with groupCount 0, then 1, then 2.
     */
    private void advancePage() {
        if (hasRowsRemaining()) {
            this.pageNumber += 1;
        } else {
            if (!hasCopiesRemaining())
                throw new AssertionError();
            this.overflowIndex = (this.rowIndex = 0);
            this.finalPending = true;
            this.pageNumber = 1;
            this.groupCount += 1;
        }
    }

    private void countPages(ShipmentDocument document) {
        // The same 80 is passed to layoutRows, fillOverflow, hasRoom and addFooter.
        this.pageCount = ReportBase.countPages(this.rows, this.overflowRows, document.bodyBlock, 80);
        this.pageNumber = 1;
    }

    /**
     * Pairs the agency address, wrapped to the DESTINO column, with the contents, date and
     * optional phone and fax captions, one address line per row. Example: a five-line address with
     * a phone number but no fax fills three caption rows, then two address-only rows, and a rule
     * closes the block.
     */
    private void addAddressRows(ShipmentDocument document) {
        LinkedList destinationLines = document.detailSection.wrap("DESTINO", this.owner.fieldDefaults.getString("ATRANSPORTE"));
        FieldMap row = this.rowTemplate.newRecord();
        // A short address leaves DESTINO null on the later caption rows.
        row.set("DESTINO", destinationLines.isEmpty() ? null : destinationLines.removeFirst());
        row.set("TOTAL", caption(document.contents, ":"));
        row.set("TEXTO", document.contentsDetail);
        this.rows.add(row);
        row = this.rowTemplate.newRecord();
        row.set("DESTINO", destinationLines.isEmpty() ? null : destinationLines.removeFirst());
        row.set("TOTAL", caption(document.date, ":"));
        row.set("TEXTO", document.localeFormat.format(this.owner.fieldDefaults.getDate("FECHA")));
        this.rows.add(row);
        if (document.agencyPhone != null) {
            row = this.rowTemplate.newRecord();
            row.set("DESTINO", destinationLines.isEmpty() ? null : destinationLines.removeFirst());
            row.set("TOTAL", document.agencyPhone + ":");
            row.set("TEXTO", this.owner.fieldDefaults.getString("AGTELEFONO"));
            this.rows.add(row);
        }
        if (document.agencyFax != null) {
            row = this.rowTemplate.newRecord();
            row.set("DESTINO", destinationLines.isEmpty() ? null : destinationLines.removeFirst());
            row.set("TOTAL", document.agencyFax + ":");
            row.set("TEXTO", this.owner.fieldDefaults.getString("AGFAX"));
            this.rows.add(row);
        }
        while (!destinationLines.isEmpty()) {
            row = this.rowTemplate.newRecord();
            row.set("DESTINO", destinationLines.removeFirst());
            this.rows.add(row);
        }
        this.rows.add("-");
    }

    private void addGroupRow(ShipmentDocument document) {
        FieldMap row = this.rowTemplate.newRecord();
        // fillRows prints a row with GRUPO set on its own line and ignores that row's other
        // fields.
        row.set("GRUPO", document.destinations);
        this.rows.add(row);
        this.rows.add("-");
    }

    /**
     * Consumes every following row with the same ATRANSPORTE, so one agency's rows must be
     * contiguous. The row that stops the loop starts the next record.
     */
    private void addShipmentRows(ShipmentDocument document) {
        addGroupRow(document);
        // line tracks the position within the page, starting after the rows already built;
        // linesPerPage is the detail section's row capacity.
        int line = this.rows.size();
        int linesPerPage = document.detailSection.remainingRows();
        BigDecimal weightSum = Numbers.ZERO;
        int packageSum = 0;
        String agency = this.query.getString("ATRANSPORTE");
        ArrayList titles = new ArrayList();
        ArrayList values = new ArrayList();
        ArrayList texts = new ArrayList();
        while ((this.query.hasNext()) && (agency.equals(this.query.get("ATRANSPORTE")))) {
            this.owner.owner.addOrderKey(this.query);
            titles.clear();
            values.clear();
            texts.clear();
            String destination = this.query.getString("DESTINO");
            String phone = this.query.getString("TELEFONO");
            String reference = this.query.getString("REFERENCIA");
            String remarks = this.query.getString("OBSERV");
            // A phone number is appended to the destination before wrapping, so it can wrap onto
            // its own line.
            if (phone != null)
                destination = destination + "  Tel: " + phone;
            LinkedList destinationLines = document.detailSection.wrap("DESTINO", destination);
            Object value;
            if ((value = this.query.get("BULTOS")) != null) {
                titles.add(document.packageCount);
                values.add(value.toString());
                // BULTOS is cast to Integer and PESO to BigDecimal, so the procedure must return
                // those types or the casts fail.
                packageSum += ((Integer) value).intValue();
            }
            if ((value = this.query.get("PESO")) != null) {
                titles.add(document.weight);
                values.add(document.labelFormat.format(value));
                weightSum = weightSum.add((BigDecimal) value);
            }
            String text;
            if ((text = this.query.getString("VOLUMEN")) != null) {
                titles.add(document.volume);
                values.add(text);
            }
            if ((text = this.query.getString("PORTES")) != null) {
                titles.add(document.shippingCharges);
                values.add(text);
            }
            if ((reference != null) || (remarks != null)) {
                StringBuilder builder = new StringBuilder();
                // The reference prints only when the format has a reference caption. Remarks print
                // either way, separated from a reference by two newlines.
                if ((document.reference != null) && (reference != null)) {
                    builder.append(document.reference + ":  " + reference);
                    if (remarks != null)
                        builder.append("\n\n");
                }
                if (remarks != null)
                    builder.append(remarks);
                texts.addAll(document.detailSection.wrap("TEXTO", builder.toString()));
            }
            // A shipment block is as tall as its longest column: address lines, caption/value
            // pairs or wrapped text.
            int lineCount = Math.max(Math.max(destinationLines.size(), titles.size()), texts.size());
            // A block that fits on one page but not on the rest of this one starts on the next page
            if ((lineCount <= linesPerPage) && (line + lineCount > linesPerPage)) {
                while (line++ < linesPerPage)
                    this.rows.add(this.rowTemplate);
                line = 0;
            }
            Iterator destinationIterator = destinationLines.iterator();
            Iterator titleIterator = titles.iterator();
            Iterator valueIterator = values.iterator();
            Iterator textIterator = texts.iterator();
            FieldMap row;
            while ((destinationIterator.hasNext()) || (titleIterator.hasNext()) || (valueIterator.hasNext()) || (textIterator.hasNext())) {
                row = this.rowTemplate.newRecord();
                this.rows.add(row);
                // line wraps back to 0 at each page boundary.
                line = (line + 1) % linesPerPage;
                if (destinationIterator.hasNext())
                    row.set("DESTINO", destinationIterator.next());
                if (titleIterator.hasNext())
                    row.set("TITULO", caption(titleIterator.next(), ":  "));
                if (valueIterator.hasNext())
                    row.set("VALOR", valueIterator.next());
                if (textIterator.hasNext())
                    row.set("TEXTO", textIterator.next());
            }
            // A rule separates shipments only when not at the top of a page and at least four
            // lines remain on it.
            if ((line > 0) && (line + 3 < linesPerPage)) {
                this.rows.add("-");
                line++;
            }
            this.query.next();
        }
        if ((document.totalPackages != null) || (document.totalWeight != null)) {
            titles.clear();
            values.clear();
            if (document.totalPackages != null) {
                titles.add(document.totalPackages);
                values.add(Integer.toString(packageSum));
            }
            if (document.totalWeight != null) {
                titles.add(document.totalWeight);
                values.add(document.labelFormat.format(weightSum));
            }
            // A separator is needed unless at the top of a page or the last entry is already a
            // rule.
            int needSeparator = (line > 0) && (!"-".equals(this.rows.get(this.rows.size() - 1))) ? 1 : 0;
            int totalLines = titles.size();
            if (needSeparator != 0)
                totalLines++;
            // Totals that would cross a page boundary move to the next page, where no separator is
            // needed.
            if ((totalLines <= linesPerPage) && (line + totalLines > linesPerPage)) {
                while (line++ < linesPerPage)
                    this.rows.add(this.rowTemplate);
                needSeparator = 0;
            }
            if (needSeparator != 0)
                this.rows.add("-");
            Iterator titleIterator = titles.iterator();
            Iterator valueIterator = values.iterator();
            while (titleIterator.hasNext()) {
                FieldMap row = this.rowTemplate.newRecord();
                this.rows.add(row);
                row.set("TOTAL", caption(titleIterator.next(), ":"));
                row.set("TEXTO", valueIterator.next());
            }
        }
    }

    private void paginateRows(ShipmentDocument document) {
        if (document.observations != null)
            this.overflowRows.addAll(ReportBase.wrapLines(document.bodyBlock, document.observations));
        ReportBase.layoutRows(this.rows, new XArray(), this.overflowRows, document.bodyBlock, 80);
    }

    /**
     * Order matters. fieldDefaults must be filled from the current row before loadReport reads
     * FORMATO and addAddressRows reads the agency fields. addShipmentRows then moves the cursor
     * past the record.
     */
    private ShipmentDocument startRecord(int pageIndex) {
        this.overflowIndex = (this.rowIndex = 0);
        this.finalPending = true;
        this.rows.clear();
        this.overflowRows.clear();
        this.copies = this.query.getInt("NUMCOPIAS");
        this.groupCount = 0;
        // Each owner field is copied by name from the current row, 1-based.
        for (int i = 1; i <= this.owner.fieldDefaults.fieldCount(); i++)
            this.owner.fieldDefaults.setAt(i, this.query.get(this.owner.fieldDefaults.nameAt(i)));
        ShipmentDocument document = loadReport(pageIndex);
        addAddressRows(document);
        addShipmentRows(document);
        paginateRows(document);
        countPages(document);
        return document;
    }

    private ShipmentDocument nextRecord(int pageIndex) {
        // While anything is pending, the same record continues and its document is reloaded for
        // this page index. Otherwise the next record starts at the cursor.
        if (hasPending()) {
            advancePage();
            return loadReport(pageIndex);
        }
        return startRecord(pageIndex);
    }

    private void fillRows(ReportTable table) {
        while ((this.rowIndex < this.rows.size()) && (table.remainingRows() > 0)) {
            Object entry = this.rows.get(this.rowIndex++);
            // Entry kinds: null is a blank line, "-" a rule across the margins, a row with GRUPO a
            // heading, and anything else an ordinary row.
            if (entry == null)
                table.newLine();
            else if ("-".equals(entry)) {
                table.drawLine("MARGENIZQ", "MARGENDER");
            } else {
                FieldMap row = (FieldMap) entry;
                if (!row.isNull("GRUPO")) {
                    table.set("GRUPO", row.get("GRUPO"));
                    table.newLine();
                } else {
                    table.set("DESTINO", row.get("DESTINO"));
                    table.set("TITULO", row.get("TITULO"));
                    table.set("VALOR", row.get("VALOR"));
                    table.set("TOTAL", row.get("TOTAL"));
                    table.set("TEXTO", row.get("TEXTO"));
                    table.newLine();
                }
            }
        }
    }

    private void fitRows(ReportTable table) {
        // Keeps the overflow position returned by fillOverflow, so the next page continues from
        // there.
        this.overflowIndex = ReportBase.fillOverflow(this.rows, this.rowIndex, this.overflowRows, this.overflowIndex, table);
    }

    private void addEndPage(PageBox page, ShipmentDocument document, ReportTable table) {
        // The signature page is added only after all rows and overflow are printed and the table
        // still has room. Otherwise finalPending stays set and keeps hasRowsRemaining true for one
        // more page.
        if ((this.rowIndex >= this.rows.size()) && (this.overflowIndex >= this.overflowRows.size()) && (this.finalPending) && (ReportBase.hasRoom(table, 80))) {
            page.add(document.signaturePage);
            this.finalPending = false;
        }
    }

    /** A caption of the format with its colon; a caption left empty prints nothing. */
    private static String caption(Object text, String colon) {
        return text == null ? "" : text + colon;
    }

    private void addPageHeader(PageBox page, ShipmentDocument document) {
        ReportTable table = new ReportTable(document.headerSection);
        page.add(table);
        // The agency name heads only the first page of each printing. Page 2 of 3 reads "2  /  3"
        // after the page caption.
        if (this.pageNumber == 1)
            table.setFixed("GRUPO", document.agencyName);
        table.setFixed("PAGINA", caption(document.pageLabel, ":  ") + this.pageNumber + "  /  " + this.pageCount);
    }

    @Override
    public PageBox pageAt(int pageIndex) {
        if (isDone())
            return null;
        // A duplex blank page is returned without loading anything, so this page index gets no
        // factory in pageBuilders.
        if ((!hasRowsRemaining()) && (this.cachedPage != null) && (pageIndex % 2 == 0))
            return this.cachedPage;
        ShipmentDocument document = nextRecord(pageIndex);
        PageBox page = document.createPage();
        addPageHeader(page, document);
        ReportTable table = new ReportTable(document.detailSection);
        page.add(table);
        fillRows(table);
        fitRows(table);
        addEndPage(page, document, table);
        // Only replays, where groupCount is above zero, get the copy label footer.
        if ((this.groupCount > 0) && (pageIndex >= this.groupCount))
            ReportBase.addFooter(table, 80, document.copyLabel);
        return page;
    }

    private ShipmentDocument loadReport(int pageIndex) {
        Integer format = (Integer) this.owner.fieldDefaults.get("FORMATO");
        ShipmentDocument document = (ShipmentDocument) this.owner.sectionMap.get(format);
        // A document is built once per FORMATO value and reused from sectionMap.
        if (document == null) {
            document = new ShipmentDocument(this.owner, this.query);
            this.owner.sectionMap.put(format, document);
        }
        // Keeps each factory at position pageIndex. Example: with three builders and page index 5
        // (page 4 was a cached blank page), a null fills slot 4 and the factory takes slot 5.
        if (pageIndex > this.owner.pageBuilders.size()) {
            if (pageIndex > 1 + this.owner.pageBuilders.size())
                this.owner.pageBuilders.add(null);
            this.owner.pageBuilders.add(new DocumentPageFactory(document, this.groupCount > 0));
            assert pageIndex == this.owner.pageBuilders.size();
        }
        // Refreshed on every load: a new page for duplex formats, null otherwise.
        this.cachedPage = (document.duplex ? document.createPage() : null);
        return document;
    }
}
