/*
 * Turns one stored-procedure result into printable, mailable delivery note pages. In that result,
 * a header row (ANYO not null) starts each note and the rows after it, with ANYO null, are its
 * lines. pageAt drives everything: when the current note has no rows, footer or copies left,
 * startDocument reads the next header, buffers the note's rows into lines and extras, and counts
 * its pages. Otherwise advancePage moves to the next page or the next copy. Each page copies the
 * line table and adds header, title and rows, then the footer once every buffered row is placed.
 * baseTotals and surchargeTotals are filled while buffering and read by the VAT summary. setFooter
 * closes each finished PDF, mails it and starts the next one.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lib.util.CloseableHolder;
import lib.util.FileAttachment;
import lib.util.SmtpSession;
import lib.util.NumericHolder;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Page source whose pageAt hands out pages one at a time and returns null once the query and the
 * current note's rows, footer and copies are all used up.
 */
public class DeliveryNotePages extends PageSource {

    /**
     * Entries are FieldMap rows (article, fiscal address or summary rows), plain strings for
     * wrapped text, or null for blank filler rows; fillTableRows reads them in order from
     * lineIndex.
     */
    protected XArray lines = new XArray(); // Lineas a imprimir
    /**
     * Filled by addNoteLines and by ReportBase.appendRows; ReportBase.fillPage places them after
     * lines, starting at extraIndex.
     */
    protected XArray extras = new XArray(); // Lineas añadidas
    /**
     * Set only by initQuery; when true, configureMailer returns without reading the R.* mail
     * columns of the header row.
     */
    private boolean mailOnly; // Solo enviar por correo electronico
    /**
     * Set at the start of every note and every copy and cleared only by addFooterIfDone, so
     * hasPendingRows stays true and another page is made when the footer did not fit.
     */
    private boolean footerPending; // Espera pie
    /**
     * For duplex layouts, resolveFormat makes a fresh print area here; pageAt returns it for even
     * page indexes once nothing is pending, otherwise it is null.
     */
    private PageBox sharedPage; // Página compartida (duplex)
    /**
     * Taken from NUMCOPIAS only when fetchKey is null, otherwise 0, so batch modes print no extra
     * copies.
     */
    private int copyCount; // Número de copias a imprimir
    /**
     * Starts at 1 when fetchKey is "Copias", so every page of that run is treated as a copy;
     * advancePage raises it by one each time a pass ends.
     */
    private int copyIndex; // Indice copia actual (0=original, >0=copia)

    /**
     * Reset to 1 for each note and each copy; shown with pageCount as "pageNo  /  pageCount" in
     * the title block.
     */
    private int pageNo; // Número página actual
    /**
     * Computed once per note by initPageCount from the filled buffers, so every copy repeats the
     * same count.
     */
    private int pageCount; // Número de página total
    /**
     * Position in lines; it only moves forward within one pass and goes back to 0 for a new note
     * or copy.
     */
    protected int lineIndex; // Indice línea actual
    protected int extraIndex; // Indice linea extra
    /**
     * Indexed by tax type 0 to 4. Lines without VAT, and lines whose VAT is folded into the price,
     * go to index 0. buildBody resets the array for each note and addVatSummary reads it.
     */
    private BigDecimal[] baseTotals = new BigDecimal[] {Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO }; // Totales bases (0 sin iva, ...)
    /**
     * Same indexing as baseTotals, but holds only amounts that carry the REQUIV surcharge; slot 0
     * stays null because every loop over it starts at 1.
     */
    private BigDecimal[] surchargeTotals = new BigDecimal[] { null, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO }; // Totales recargos por iva (indices desde 1)
    /**
     * Value of the OBTENER parameter, null when a single note is requested; compared to "Copias"
     * to decide copy marking.
     */
    private Object fetchKey; // Tipo de obtención datos
    private SQLQuery query; // Consulta a realizar
    private SmtpSession mailer; // Correo electrónico
    /**
     * Shared report state: header and line field maps, cached layouts, page builders, parameters
     * and the current mail sheet.
     */
    final DeliveryNoteReport2 context; // Informe al que pertenecen estas páginas


    /**
     * Creates the report's ManagementParams on first use, because vatRate, surchargeRate and the
     * sales mail settings read them later. The query already runs here, so the first pageAt call
     * finds the cursor ready.
     */
    protected DeliveryNotePages(DeliveryNoteReport2 report, Rectangle rectangle, XMap params) throws SQLException {
        super(rectangle);
        context = report;
        if(report.parameters == null)
            report.parameters = new ManagementParams(report.getConnection());
        initQuery(params);
    }

    /**
     * Picks one of three parameter sets and packs it into a single list bound to the only
     * placeholder of the CALL, so the order of the adds fixes the order in which the values are
     * passed.
     */
    private void initQuery(XMap params) {
        XArray pars = new XArray();
        // Mail mode: one value, and mailOnly suppresses per-note SMTP settings.
        if(params.containsKey("VenAlbPdtesMail")) {
            mailOnly = true;
            pars.add(params.get("VenAlbPdtesMail"));
        } else if(params.containsKey("OBTENER")) {
            fetchKey = params.get("OBTENER");
            pars.add(params.get("ALBPRN"));
            pars.add(params.get("PDTFACT"));
            pars.add(params.get("ANYO"));
            pars.add(params.get("SERIE"));
            pars.add(params.get("NUMINI"));
            pars.add(params.get("NUMFIN"));
            pars.add(params.get("CLIENTE"));
            pars.add(params.get("FECHAINI"));
            pars.add(params.get("FECHAFIN"));
        } else {
            pars.add(params.get("ANYO"));
            pars.add(params.get("SERIE"));
            pars.add(params.get("NUMERO"));
            pars.add(params.get("ALBVALOR"));
            pars.add(params.get("NUMCOPIAS"));
            pars.add(params.get("FORMATO"));
        }
        query = context.newQuery("CALL " + context.getReportName() + " (?)");
        context.bindQuery(query);
        query.set(1, pars);
        query.run();
    }

    /**
     * True only when no result rows remain and the current note has no rows, footer or copies
     * left; pageAt then returns null and setFooter closes the mail session.
     */
    private boolean isExhausted() {
        return !query.hasNext() && !hasMorePages();
    }

    private boolean hasMorePages() {
        return hasPendingRows() || hasMoreCopies();
    }

    /**
     * footerPending keeps a note open after its last row, until the footer is placed.
     */
    private boolean hasPendingRows() {
        return lineIndex < lines.size() || extraIndex < extras.size() || footerPending;
    }

    private boolean hasMoreCopies() {
        return copyIndex < copyCount;
    }

    /**
     * Only called when hasMorePages is true. Either moves to the next page of the same pass, or
     * restarts the same buffers and totals for another copy. With copyCount 2 and copyIndex 0, the
     * original is followed by copies 1 and 2, and then 2 < 2 ends the note.
     */
    private void advancePage() {
        if(hasPendingRows()) {
            pageNo++;
        } else {
            if(!hasMoreCopies())
                throw new AssertionError();
            // Buffers and totals are not rebuilt, so each copy prints exactly what the original
            // printed.
            extraIndex = 0;
            lineIndex = 0;
            footerPending = true;
            pageNo = 1;
            copyIndex++;
        }
    }

    /**
     * Needs the cursor on a header row. Copies its columns into headerFields by position
     * (1-based), chooses the layout, then advances the cursor so buildBody starts on the first
     * line row.
     */
    private DeliveryNoteLayout prepareNext(int pageIndex) {
        if(query.get("ANYO") == null)
            throw new AssertionError();
        // Reading NUMCOPIAS from the header row must happen before query.next below.
        copyCount = fetchKey == null ? query.getInt("NUMCOPIAS") : 0;
        copyIndex = "Copias".equals(fetchKey) ? 1 : 0;
        // Each header field is filled from the column of the same name in the current row.
        for(int i = 1; i <= context.headerFields.size(); i++)
            context.headerFields.setAt(i, query.get(context.headerFields.nameAt(i)));
        // Notes flagged PENDIENTE are added to the report's selected keys.
        if(query.getBoolean("PENDIENTE"))
            recordSentKey(context.headerFields);
        DeliveryNoteLayout layout = resolveFormat(pageIndex);
        // Only normal layouts without an amount column merge package, weight and volume into one
        // header field.
        if(!layout.hasAmountColumn && layout.isNormalType)
            appendPackageInfo(layout);
        // Reads the R.* columns of the current row, so it must run before the cursor moves.
        configureMailer();
        query.next();
        return layout;
    }

    /**
     * context.sheet is replaced only when both address and host are non-blank; otherwise the sheet
     * from an earlier note stays in place.
     */
    private void configureMailer() {
        if(mailOnly)
            return;
        String email = query.getString("R.EMAIL");
        String bcc = query.getString("R.MAILBCC");
        String smtpHost = query.getString("R.MAILSMTP");
        Integer port = query.getInteger("R.MAILPORT");
        String security = query.getString("R.MAILSECUR");
        boolean trust = query.getBoolean("R.MAILTRUST");
        String user = query.getString("R.MAILUSER");
        byte[] pass = query.getBytes("R.MAILPASS");
        if(email != null && smtpHost != null && !email.trim().isEmpty() && !smtpHost.trim().isEmpty())
            context.sheet = new SmtpMailer(smtpHost, port, user, pass, security, trust, email, bcc);
    }

    /**
     * Builds the key "ANYO,SERIE,NUMERO", for example ANYO 7, SERIE B, NUMERO 15 gives "7,B,15",
     * and adds it while holding the set's lock. Does nothing when selectedKeys is null.
     */
    private void recordSentKey(FieldMap headerFields) {
        if(context.selectedKeys != null)
            synchronized(context.selectedKeys) {
                StringBuilder key = new StringBuilder(14);
                key.append(headerFields.get("ANYO"));
                key.append(',');
                key.append(headerFields.get("SERIE"));
                key.append(',');
                key.append(headerFields.get("NUMERO"));
                context.selectedKeys.add(key.toString());
            }
    }

    /**
     * Overwrites BULTOS, or PESO when packages are hidden, with a combined display string. For
     * example, BULTOS 3 and PESO 12.5 give "3", six spaces, the weight label, ":  " and the
     * formatted weight. Later reads of that field see this string, not the original value.
     */
    private void appendPackageInfo(DeliveryNoteLayout layout) {
        if(layout.showPackages) {
            StringBuilder sb = new StringBuilder();
            if(!context.headerFields.isEmpty("BULTOS"))
                sb.append(context.headerFields.get("BULTOS").toString());
            if(!context.headerFields.isEmpty("PESO") && layout.showWeight) {
                sb.append("      " + layout.weight + ":  ");
                sb.append(layout.percentField.format(context.headerFields.getBigDecimal("PESO")));
            }
            if(!context.headerFields.isEmpty("VOLUMEN") && layout.showVolume)
                sb.append("      " + layout.volume + ":  " + context.headerFields.get("VOLUMEN"));
            context.headerFields.put("BULTOS", sb.toString());
        } else if(layout.showWeight) {
            StringBuilder sb = new StringBuilder();
            if(!context.headerFields.isEmpty("PESO"))
                sb.append(layout.percentField.format(context.headerFields.getBigDecimal("PESO")));
            if(!context.headerFields.isEmpty("VOLUMEN") && layout.showVolume)
                sb.append("      " + layout.volume + ":  " + context.headerFields.get("VOLUMEN"));
            context.headerFields.put("PESO", sb.toString());
        }
    }

    private void initPageCount(DeliveryNoteLayout layout) {
        // Needs lines and extras to be complete, so it runs after buildBody.
        pageCount = ReportBase.countPages(lines, extras, layout.lineTable, layout.signHeight);
        pageNo = 1;
    }

    /**
     * Builds one article row from the current result row. When the layout shows VAT-inclusive
     * prices, it folds VAT (and the surcharge if it applies) into PRECIO and books the line under
     * tax type 0. When totalAmount is not null it also sets NETO and IMPORTE and adds the amount
     * to the base totals.
     */
    private FieldMap buildLineFields(DeliveryNoteLayout layout, NumericHolder totalAmount) {
        FieldMap line = context.lineFields.create();
        for(String fieldName : (ArrayList<String>) context.lineFieldNames)
            line.put(fieldName, query.get(fieldName));
        BigDecimal units = line.getBigDecimal("UNIDADES");
        BigDecimal price = line.getBigDecimal("PRECIO");
        BigDecimal discount = line.getBigDecimal("DESCUENTO");
        boolean requiv = context.headerFields.getFlag("REQUIV");
        // A null REQUIV on the line counts as true; only an explicit false exempts the line when
        // the header has REQUIV set.
        Boolean reqValue = (Boolean) query.get("REQUIV");
        // Tax type 0 is used when the header IVA flag is off, whatever TIPOIVA says.
        int taxType = context.headerFields.getFlag("IVA") ? line.getInt("TIPOIVA") : 0;
        if(taxType > 0) {
            BigDecimal vatRate = vatRate(taxType);
            line.put("IVAPOR", vatRate); // Añadir valor a los campos
            if(layout.vatIncluded) {
                if(requiv && (reqValue == null || reqValue))
                    vatRate = vatRate.add(surchargeRate(taxType));
                price = ArticlePricing.addVat(price, vatRate, query.getInt("ESCALAV"));
                line.put("PRECIO", price);
                // After the VAT is folded into the price, the line is booked as tax type 0 so its
                // VAT is not counted again in the summary.
                taxType = 0;
            }
        }
        if(totalAmount != null) {
            // NETO is the discounted price of one unit.
            line.put("NETO", ArticlePricing.applyDiscountTotal(Numbers.ONE, price, discount));
            BigDecimal amount = ArticlePricing.applyDiscountTotal(units, price, discount);
            // Surcharge bases get the same amount as the VAT base, but only for taxed lines that
            // carry the surcharge.
            if(taxType > 0 && requiv && (reqValue == null || reqValue))
                surchargeTotals[taxType] = surchargeTotals[taxType].add(amount);
            baseTotals[taxType] = baseTotals[taxType].add(amount);
            line.put("IMPORTE", amount);
        }
        String name = line.getString("NOMBRE");
        String discountText = DiscountGroup.formatDiscounts(line, layout.decimalComma);
        // If the discount text does not fit its cell, it goes under the article name as "label:
        // text" and the column shows "...". This only happens on valued notes whose layout has a
        // discount label.
        if(layout.discount != null && discountText != null && context.headerFields.getFlag("ALBVALOR") && !layout.lineTable.hasCell("DESCUENTO", discountText)) {
            line.put("NOMBRE", name + "\n" + layout.discount + ":  " + discountText);
            discountText = "...";
        }
        line.put("DESCUENTO", discountText);
        context.setupParameters(line);
        return line;
    }

    /**
     * A header override IVAPOR<n> (for example IVAPOR2 for type 2) takes priority; otherwise the
     * general tax table row n supplies the percentage.
     */
    private BigDecimal vatRate(int index) {
        BigDecimal rate = context.headerFields.getBigDecimal("IVAPOR" + index);
        if(rate == null)
            rate = context.parameters.getGeneralParams().getTaxTable().getTaxRow(index).getVatPercent();
        return rate;
    }

    /**
     * Same lookup as vatRate, using RECPOR<n> and the tax table's surcharge percentage.
     */
    private BigDecimal surchargeRate(int index) {
        BigDecimal rate = context.headerFields.getBigDecimal("RECPOR" + index);
        if(rate == null)
            rate = context.parameters.getGeneralParams().getTaxTable().getTaxRow(index).getSurchargePercent();
        return rate;
    }

    /**
     * Adds each line value to the running total with the same key, skipping null values. A total
     * keeps the type of its starting value (Integer or BigDecimal), and the line value is cast to
     * that type. IMPORTE, when present, goes into totalAmount.
     */
    private void accumulateTotals(FieldMap line, Map totalTypes, NumericHolder totalAmount) {
        for(Map.Entry entry : (Set<Map.Entry>) totalTypes.entrySet()) {
            Object value = line.get((String) entry.getKey());
            if(value != null) {
                if(value instanceof Integer)
                    entry.setValue(((Integer) entry.getValue()).intValue() + ((Integer) value).intValue());
                else
                    entry.setValue(((BigDecimal) entry.getValue()).add((BigDecimal) value));
            }
        }
        BigDecimal amount = line.getBigDecimal("IMPORTE");
        if(amount != null)
            totalAmount.add(amount);
    }

    /**
     * Null text adds nothing. A row holding only DIRFISCAL prints centred across the name column
     * in fillTableRows.
     */
    private void addAddressLine(String text) {
        if(text != null) {
            FieldMap map = context.lineFields.create();
            map.put("DIRFISCAL", text);
            lines.add(map);
        }
    }

    /**
     * Writes the fiscal name and address as rows ahead of the articles, only when the layout has a
     * fiscal-address label and NOMBREF is set.
     */
    private void addAddressBlock(DeliveryNoteLayout layout) {
        String name = context.headerFields.getString("NOMBREF");
        if(layout.fiscalAddress != null && name != null) {
            String text = layout.fiscalAddress + ":    ";
            // If label + name + label is wider than the name cell, the label takes its own row and
            // the name goes below it; for example, a measured 230 against a 200-wide cell gives
            // two rows.
            if((int) FontStyle.HEADER.measureWidth(text + name + text) > layout.lineTable.getCellBounds("NOMBRE").width) {
                lines.add(layout.fiscalAddress + ":");
                addAddressLine(context.headerFields.getString("NOMBREF"));
            } else {
                FieldMap map = context.lineFields.create();
                map.put("NOMBRE", text);
                map.put("DIRFISCAL", name);
                lines.add(map);
            }
            addAddressLine(context.headerFields.getString("NOMBREC"));
            addAddressLine(context.headerFields.getString("DOMICILIO"));
            addAddressLine(context.headerFields.getString("DOMICILIO2"));
            StringBuilder sb = new StringBuilder();
            String text2;
            // Postal code and town share one row, separated by two spaces; the row is skipped when
            // both are null.
            if((text2 = context.headerFields.getString("CPOSTAL")) != null)
                sb.append(text2 + "  ");
            if((text2 = context.headerFields.getString("POBLACION")) != null)
                sb.append(text2);
            if(sb.length() > 0)
                addAddressLine(sb.toString());
            addAddressLine(context.headerFields.getString("PROVINCIA"));
            if(layout.isNormalType)
                addAddressLine(context.headerFields.getString("PAIS"));
            // Empty string ends the block with one blank row before the articles.
            lines.add("");
        }
    }

    /**
     * Splits text into chunks that fit the name cell, adding a null separator first if ReportBase
     * asks for one. columnCount holds the table's row count, so empty chunks are dropped whenever
     * lines.size() is a multiple of it (for example 40 entries with 20 rows per page), which keeps
     * a page from starting blank.
     */
    private void addWrappedNote(DeliveryNoteLayout layout, String text) {
        if(text != null) {
            if(ReportBase.needsSeparator(lines, layout.lineTable))
                lines.add(null);
            int columnCount = layout.lineTable.getRowCount();
            for(String part : (LinkedList<String>) layout.lineTable.getCellChain("NOMBRE", text)) {
                if(part.length() == 0 && lines.size() % columnCount <= 0)
                    continue;
                lines.add(part);
            }
        }
    }

    /**
     * Used for non-normal layouts. Builds contact and shipping details as text. A field with
     * newLine true starts a new line; one with false follows on the same line after four spaces.
     * With phone "Tel" 555 shown, reference hidden and route "Ruta" R1 shown, the text is "\nTel:
     * 555\nRuta:  R1".
     */
    private void addContactBlock(DeliveryNoteLayout layout) {
        StringBuilder sb = new StringBuilder("\n");
        appendField(sb, layout.showPhone, layout.phone, "TELEFONO", true);
        appendField(sb, layout.showReference, layout.reference, "REFERENCIA", true);
        appendField(sb, layout.showRoute, layout.route, "RUTA", false);
        appendField(sb, layout.showAgency, layout.agency, "AGENCIA", true);
        appendField(sb, layout.showCarriage, layout.carrier, "TPORTES", false);
        appendField(sb, layout.showPackages, layout.packages, "BULTOS", true);
        appendField(sb, layout.showWeight, layout.weight, "PESO", false);
        appendField(sb, layout.showVolume, layout.volume, "VOLUMEN", false);
        // A length of 1 means only the leading newline is there, so no field was shown and nothing
        // is added.
        if(sb.length() > 1)
            addWrappedNote(layout, sb.toString());
    }

    private void appendField(StringBuilder sb, boolean show, String label, String key, boolean newLine) {
        // The line break is added even when the field itself is hidden, but never twice in a row.
        if(newLine && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
            sb.append('\n');
        if(show && !context.headerFields.isEmpty(key)) {
            if(!newLine && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
                sb.append("    ");
            sb.append(label + ":  " + context.headerFields.get(key));
        }
    }

    /**
     * A null target adds nothing, which lets the discount and charge steps update the totals
     * without printing rows. Otherwise a row is added only when there are totals to show or the
     * amount is non-zero.
     */
    private void addSummaryRow(XArray target, String label, Map totalTypes, BigDecimal totalAmount) {
        if(target != null && (totalTypes != null && !totalTypes.isEmpty() || totalAmount != null && totalAmount.signum() != 0)) {
            FieldMap row = context.lineFields.create();
            target.add(row);
            row.put("TITULO", label + ":");
            if(totalTypes != null)
                for(Map.Entry entry : (Set<Map.Entry>) totalTypes.entrySet())
                    row.put((String) entry.getKey(), entry.getValue());
            if(totalAmount != null && totalAmount.signum() != 0)
                row.put("IMPORTE", totalAmount);
        }
    }

    /**
     * Expects a non-null percentage. Takes it off every base and every surcharge base, each
     * rounded to 2 decimals HALF_UP. For 5% on bases 100.00 and 33.33, that is 5.00 and 1.67
     * (1.6665 rounded), and the row shows -6.67. Surcharge reductions are not added to the printed
     * total.
     */
    private void addDiscountRow(XArray target, DeliveryNoteLayout layout, String label, BigDecimal discount) {
        if(discount.signum() != 0) {
            BigDecimal discountTotal = Numbers.ZERO;
            for(int i = 0; i < baseTotals.length; i++) {
                BigDecimal discountAmount = baseTotals[i].multiply(discount).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                baseTotals[i] = baseTotals[i].subtract(discountAmount);
                discountTotal = discountTotal.add(discountAmount);
            }
            for(int i = 1; i < surchargeTotals.length; i++) {
                BigDecimal surchargeDiscount = surchargeTotals[i].multiply(discount).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                surchargeTotals[i] = surchargeTotals[i].subtract(surchargeDiscount);
            }
            addSummaryRow(target, label + "  " + layout.vatField.format(discount) + " %", null, discountTotal.negate());
        }
    }

    /**
     * Adds a carriage or packaging charge using the tax type configured in the sales parameters; a
     * null type, or a header without IVA, gives 0. With VAT-inclusive layouts the printed amount
     * already includes VAT and surcharge, and it is booked under type 0.
     */
    private void addTaxRow(XArray target, DeliveryNoteLayout layout, String label, BigDecimal amount, Integer taxTypeObj) {
        boolean requiv = context.headerFields.getFlag("REQUIV");
        int taxType = taxTypeObj != null && context.headerFields.getFlag("IVA") ? taxTypeObj.intValue() : 0;
        if(taxType > 0 && layout.vatIncluded) {
            BigDecimal vatRate = vatRate(taxType);
            if(requiv)
                vatRate = vatRate.add(surchargeRate(taxType));
            amount = ArticlePricing.addVat(amount, vatRate, 2);
            taxType = 0;
        }
        addSummaryRow(target, label, null, amount);
        baseTotals[taxType] = baseTotals[taxType].add(amount);
        // The surcharge here follows the header REQUIV flag only, since there is no per-line flag
        // for these charges.
        if(taxType > 0 && requiv)
            surchargeTotals[taxType] = surchargeTotals[taxType].add(amount);
    }

    /**
     * Builds the closing rows of a note: the order list when the position is "P", then, for valued
     * notes with an amount column, the subtotal, three discounts and two charges, in that order.
     * The discounts reduce the bases before the charges are added. appendRows then places these
     * rows together with extras.
     */
    private void addItemsSection(DeliveryNoteLayout layout, Set orderNums, Map totalTypes, NumericHolder totalAmount) {
        XArray target = new XArray();
        if("P".equals(layout.orderPosition) && !orderNums.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(layout.orders);
            sb.append(": ");
            Iterator iter = orderNums.iterator();
            // orderNums is non-empty here, so the first next() has an element. For orders 12 and
            // 15 the text is "<orders label>: 12, 15".
            sb.append(iter.next());
            while(iter.hasNext()) {
                sb.append(", ");
                sb.append(iter.next());
            }
            target.addAll(layout.lineTable.getCellChain("NOMBRE", sb.toString()));
        }
        if(context.headerFields.getFlag("ALBVALOR") && layout.hasAmountColumn) {
            boolean blindPrint = totalTypes.isEmpty() && totalAmount == null;
            // With a null list the rows are not printed, but addDiscountRow and addTaxRow still
            // adjust baseTotals.
            XArray list = blindPrint ? null : target;
            addSummaryRow(list, layout.sum, totalTypes, (BigDecimal) NumericHolder.unwrap(totalAmount)); // Añadir suma parcial
            addDiscountRow(list, layout, layout.commercialDiscount, context.headerFields.getBigDecimal("DTOCOM")); // Añadir descuento comercial
            addDiscountRow(list, layout, layout.specialDiscount, context.headerFields.getBigDecimal("DTOESP")); // Añadir descuento especial
            addDiscountRow(list, layout, layout.paymentDiscount, context.headerFields.getBigDecimal("DTOPPAG")); // Añadir descuento pronto pago
            addTaxRow(list, layout, layout.carriageCost, context.headerFields.getBigDecimal("PORTES"), context.parameters.getSalesParams().getIvaPortsId()); // Añadir portes
            addTaxRow(list, layout, layout.packagingCost, context.headerFields.getBigDecimal("EMBALAJES"), context.parameters.getSalesParams().getIvaPackagingId()); // Añadir embalaje
        } else if(!totalTypes.isEmpty())
            addSummaryRow(target, layout.sum, totalTypes, null);
        ReportBase.appendRows(lines, target, extras, layout.lineTable, layout.signHeight);
    }

    /**
     * Closes a full page. If the page is partly used, it pads with nulls up to one row short of
     * the row count when there are totals, then adds a "sum follows" row with the running totals.
     * With 20 rows, 13 used and totals present, 6 nulls fill rows 14 to 19 and the carried row is
     * row 20.
     */
    private void padSection(DeliveryNoteLayout layout, Map totalTypes, NumericHolder totalAmount) {
        boolean hasTotals = !totalTypes.isEmpty() || totalAmount != null;
        int offset = lines.size() % layout.lineTable.getRowCount();
        int pageLimit = layout.lineTable.getRowCount() - (hasTotals ? 1 : 0);
        if(offset > 0)
            while(offset++ < pageLimit)
                lines.add(null);
        if(hasTotals) {
            FieldMap row = context.lineFields.create();
            row.put("TITULO", layout.sumFollows + ":");
            lines.add(row);
            // Values are copied as they are now; later accumulations replace the map entries with
            // new objects, so this row keeps the figures of the page it closes.
            for(Map.Entry entry : (Set<Map.Entry>) totalTypes.entrySet())
                row.put((String) entry.getKey(), entry.getValue());
            if(totalAmount != null)
                row.put("IMPORTE", totalAmount.getValue());
        }
    }

    /**
     * Buffers one note: the address block, then every line row up to the next header row or the
     * end, inserting carry-forward rows at page breaks. After that come the contact block, OBSERV,
     * the observations in extras, and the closing summary.
     */
    private void buildBody(DeliveryNoteLayout layout) throws SQLException {
        int linesInCol = 0;
        int n = layout.lineTable.getRowCount(); // Registros totales que puedo añadir
        addAddressBlock(layout);
        // Totals are per note, so they are cleared before any line is read.
        for(int i = 0; i < baseTotals.length; i++)
            baseTotals[i] = Numbers.ZERO; // Inicializar
        for(int i = 1; i < surchargeTotals.length; i++)
            surchargeTotals[i] = Numbers.ZERO; // Inicializar
        Set orderNums = "P".equals(layout.orderPosition) ? new LinkedHashSet() : null;
        Map totalTypes = this.context.hiddenColumnDefaults(layout); // Tipos de totales interiores
        // Amounts are totalled only for valued notes whose layout has an amount column; elsewhere
        // totalAmount stays null and lines carry no IMPORTE.
        NumericHolder totalAmount = context.headerFields.getFlag("ALBVALOR") && layout.hasAmountColumn ? new NumericHolder(Numbers.ZERO) : null;
        // With totals, two rows per page are kept free for carried and closing rows; for example
        // 20 rows gives a limit of 18. Without totals the whole page can hold lines.
        int pageLimit = n - ((totalTypes.isEmpty() && totalAmount == null ? 0 : 1) != 0 ? 2 : 0); // Último registro para ser el de totales
        // A non-null ANYO marks the next note's header, so the cursor stops on it for the next
        // prepareNext.
        while(query.hasNext() && query.get("ANYO") == null) {
            FieldMap row = buildLineFields(layout, totalAmount);
            LinkedList cellTexts = layout.lineTable.getCellChain("NOMBRE", row.getString("NOMBRE"));
            if(layout.orderPosition != null) {
                String ordNum = row.getString("PEDNUMERO");
                if(ordNum != null) {
                    // "L" prints the order number as an extra line under the article; "P" collects
                    // it for one list at the end of the note.
                    if("L".equals(layout.orderPosition))
                        cellTexts.add(layout.orders + ": " + ordNum);
                    else if("P".equals(layout.orderPosition))
                        orderNums.add(ordNum);
                    else
                        throw new AssertionError();
                }
            }
            // In normal, non-economy layouts a multi-line article is followed by a blank
            // separator, but only when query.hasNext2 reports more rows.
            if(!layout.economyMode && cellTexts.size() > 1 && layout.isNormalType && query.hasNext2())
                cellTexts.add(null);
            // A new page starts when the column is full, or when it has reached the limit and more
            // rows follow, so the last article may use the reserved rows.
            if(linesInCol >= n || linesInCol >= pageLimit && query.hasNext2()) { // Iniciar nueva página
                padSection(layout, totalTypes, totalAmount);
                linesInCol = 0;
            }
            // Totals are added after any page break, so the carried row holds only the rows that
            // were already printed.
            accumulateTotals(row, totalTypes, totalAmount);
            row.put("NOMBRE", cellTexts.isEmpty() ? "" : (String) cellTexts.removeFirst());
            lines.add(row);
            linesInCol++;
            // The remaining name chunks become plain rows. When the limit is reached mid-article,
            // the page is closed and the chunks continue on the next page, skipping blank chunks
            // at its top.
            for(; !cellTexts.isEmpty(); ) {
                if(linesInCol < pageLimit) {
                    String text = (String) cellTexts.removeFirst();
                    if(linesInCol <= 0 && (text == null || text.length() <= 0))
                        continue;
                    linesInCol++;
                    lines.add(text);
                } else {
                    padSection(layout, totalTypes, totalAmount);
                    linesInCol = 0;
                }
            }
            query.next();
        }
        if(!layout.isNormalType)
            addContactBlock(layout);
        // OBSERV goes into lines and the layout observations into extras, so the note text prints
        // before the summary and the observations after it.
        addWrappedNote(layout, this.context.headerFields.getString("OBSERV"));
        addObservations(layout);
        addItemsSection(layout, orderNums, totalTypes, totalAmount);
    }

    /**
     * Joins the layout text and, when shown, the payment-method note with a newline; when both are
     * empty nothing is added.
     */
    private void addObservations(DeliveryNoteLayout layout) {
        StringBuilder obs = new StringBuilder();
        if(layout.observations != null)
            obs.append(layout.observations.trim());
        if(layout.showPaymentNote && !context.headerFields.isEmpty("FPOBSERV")) {
            if(obs.length() > 0)
                obs.append('\n');
            obs.append(context.headerFields.getString("FPOBSERV"));
        }
        addNoteLines(layout.lineTable, layout.observationFont, obs.length() == 0 ? null : obs.toString());
    }

    /**
     * Split text is appended to extras, so it prints after every entry in lines.
     */
    protected void addNoteLines(KeyValueTable table, FontStyle observationFont, String notes) {
        if(notes != null)
            extras.addAll(ReportBase.splitText(table, notes));
    }

    /**
     * Resets the buffers before reading a new note. The order matters: prepareNext reads the
     * header and moves the cursor, buildBody consumes the note's line rows, and initPageCount
     * needs the filled buffers.
     */
    private DeliveryNoteLayout startDocument(int pageIndex) throws SQLException {
        extraIndex = lineIndex = 0;
        footerPending = true;
        lines.clear();
        extras.clear();
        DeliveryNoteLayout layout = prepareNext(pageIndex);
        buildBody(layout);
        initPageCount(layout);
        return layout;
    }

    /**
     * When the current note continues, its layout is resolved again, which registers a page
     * builder for the index and refreshes sharedPage.
     */
    private DeliveryNoteLayout nextDocument(int pageIndex) throws SQLException {
        if(hasMorePages()) {
            advancePage();
            return resolveFormat(pageIndex);
        } else
            return startDocument(pageIndex);
    }

    /**
     * Passes the non-null delivery address fields to one header cell in fixed order, with postal
     * code and town joined by two spaces. Normal layouts add a second cell, aligned bottom-right,
     * holding the customer label and number.
     */
    private void addHeader(PageBox page, DeliveryNoteLayout layout) {
        Cell cell = layout.headerBox.createCell();
        page.add(cell);
        String text;
        if((text = context.headerFields.getString("ENOMBREF")) != null)
            cell.setText((Object) text);
        if((text = context.headerFields.getString("ENOMBREC")) != null)
            cell.setText((Object) text);
        if((text = context.headerFields.getString("EDOMICILIO")) != null)
            cell.setText((Object) text);
        if((text = context.headerFields.getString("EDOMICILIO2")) != null)
            cell.setText((Object) text);
        StringBuilder sb = new StringBuilder();
        if((text = context.headerFields.getString("ECPOSTAL")) != null)
            sb.append(text + "  ");
        if((text = context.headerFields.getString("EPOBLACION")) != null)
            sb.append(text);
        if(sb.length() > 0)
            cell.setText((Object) sb.toString());
        if((text = context.headerFields.getString("EPROVINCIA")) != null)
            cell.setText((Object) text);
        if(layout.isNormalType) {
            if((text = context.headerFields.getString("EPAIS")) != null)
                cell.setText((Object) text);
            cell = layout.headerBox.createCell();
            cell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
            cell.setText((Object) (layout.customer + ": " + context.headerFields.get("CLIENTE")));
            page.add(cell);
        }
    }

    private void addTitleBlock(PageBox page, DeliveryNoteLayout layout) {
        // For ANYO 7, SERIE B and NUMERO 15 the note number is "7-B.15"; page 2 of 5 shows "2  /
        // 5".
        String noteNum = context.headerFields.get("ANYO") + "-" + context.headerFields.get("SERIE") + "." + context.headerFields.get("NUMERO");
        String pageNum = this.pageNo + "  /  " + this.pageCount;
        XDate date = context.headerFields.getDate("FECHA");
        if(layout.isNormalType) {
            ReportTable table = layout.headerTable.copyTable();
            table.setValue("ALBARAN", (Object) noteNum);
            table.setValue("FECHA", date);
            table.setValue("PAGINA", (Object) pageNum);
            table.setText("PROVEEDOR", context.headerFields.get("PROVEEDOR"));
            table.setText("DNICIF", context.headerFields.get("DNICIF"));
            table.setText("TELEFONO", context.headerFields.get("TELEFONO"));
            // Normal layouts fill a copy of the header table; the others place four labelled
            // areas.
            context.adjustFilter(table, context.headerFields);
            page.add(table);
        } else {
            String customer = context.headerFields.get("CLIENTE").toString();
            addLabelledText(page, layout.topLeftArea, layout.deliveryNote, noteNum);
            addLabelledText(page, layout.topRightArea, layout.date, layout.dateFormatter.format(date));
            addLabelledText(page, layout.bottomLeftArea, layout.customer, customer);
            addLabelledText(page, layout.bottomRightArea, layout.pageNumber, pageNum);
        }
    }

    /**
     * Order matters: lines first, then extras from where they stopped, then the footer only if
     * both are used up and there is room.
     */
    private void addTableSection(PageBox page, DeliveryNoteLayout layout, ReportTable table) {
        fillTableRows(table);
        addRemainingRows(page, layout, table);
        addFooterIfDone(page, layout, table);
    }

    /**
     * Places lines entries until the buffer ends or the table is full. Address rows, summary rows
     * and article rows are told apart by which of DIRFISCAL and TITULO are set. Plain strings and
     * nulls become rows holding only a name.
     */
    private void fillTableRows(ReportTable table) {
        Rectangle columnBounds = table.getColumnBounds("NOMBRE"); // Ancho columna
        // The address and title columns reuse the bounds of the name column, so these rows span
        // the same width.
        table.setColumn("DIRFISCAL", FontStyle.HEADER, columnBounds.x, columnBounds.width, Alignment.CENTER);
        table.setColumn("TITULO", FontStyle.TITLE, columnBounds.x, columnBounds.width, Alignment.RIGHT);
        while(lineIndex < lines.size() && table.remainingRows() > 0) {
            Object value = lines.get(lineIndex++);
            if(value instanceof FieldMap) {
                FieldMap map = (FieldMap) value;
                if(!map.isEmpty("DIRFISCAL")) {
                    table.setValue("NOMBRE", map.get("NOMBRE")); // Línea de direccion fiscal
                    table.setValue("DIRFISCAL", map.get("DIRFISCAL"));
                    table.nextRow();
                } else if(!map.isEmpty("TITULO")) { // Línea final sección
                    table.setValue("TITULO", map.get("TITULO"));
                    Object obj;
                    HashSet nextFields = new HashSet();
                    context.addIfVisible(nextFields, table, "ARTSERIE");
                    context.addIfVisible(nextFields, table, "UBICACION");
                    context.addIfVisible(nextFields, table, "SUREFERENCIA");
                    if(table.hasColumn("GRUPO"))
                        if((obj = map.get("GRUPO")) != null) {
                            table.setValue("GRUPO", obj);
                            nextFields.add("GRUPO");
                        }
                    if(table.hasColumn("CAJAS"))
                        if((obj = map.get("CAJAS")) != null) {
                            table.setValue("CAJAS", obj);
                            context.addIfVisible(nextFields, table, "GRUPO");
                            nextFields.add("CAJAS");
                        }
                    if(table.hasColumn("UNICAJA"))
                        if((obj = map.get("UNICAJA")) != null) {
                            table.setValue("UNICAJA", obj);
                            context.addIfVisible(nextFields, table, "UNICAJA");
                            nextFields.add("UNICAJA");
                        }
                    if(table.hasColumn("UNIDADES"))
                        if((obj = map.get("UNIDADES")) != null) {
                            table.setValue("UNIDADES", obj);
                            context.addIfVisible(nextFields, table, "GRUPO");
                            context.addIfVisible(nextFields, table, "CAJAS");
                            nextFields.add("UNIDADES");
                        }
                    if(table.hasColumn("IMPORTE"))
                        if((obj = map.get("IMPORTE")) != null) {
                            table.setValue("IMPORTE", obj);
                            context.addIfVisible(nextFields, table, "GRUPO");
                            context.addIfVisible(nextFields, table, "CAJAS");
                            context.addIfVisible(nextFields, table, "UNICAJA");
                            context.addIfVisible(nextFields, table, "UNIDADES");
                            context.addIfVisible(nextFields, table, "MEDIDA");
                            context.addIfVisible(nextFields, table, "PRECIO");
                            context.addIfVisible(nextFields, table, "DESCUENTO");
                            context.addIfVisible(nextFields, table, "NETO");
                            nextFields.add("IMPORTE");
                        }
                    context.addVisibleFields(nextFields, table, map);
                    table.nextRow();
                    for(String nameField : (HashSet<String>) nextFields)
                        table.copyValue(nameField, nameField);
                } else { // Línea completa
                    BigDecimal units = map.getBigDecimal("UNIDADES");
                    BigDecimal price = map.getBigDecimal("PRECIO");
                    table.setText("ARTICULO", map.get("ARTICULO"));
                    table.setValue("NOMBRE", map.get("NOMBRE"));
                    table.setText("ARTSERIE", map.get("ARTSERIE"));
                    table.setText("UBICACION", map.get("UBICACION"));
                    table.setText("SUREFERENCIA", map.get("SUREFERENCIA"));
                    table.setText("GRUPO", map.get("GRUPO"));
                    table.setText("CAJAS", map.get("CAJAS"));
                    table.setText("UNICAJA", map.get("UNICAJA"));
                    context.applyFilter(table, map);
                    // Needs a non-null UNIDADES. Zero units hide units and measure, and also hide
                    // IMPORTE below.
                    if(units.signum() != 0) {
                        table.setText("UNIDADES", units);
                        table.setText("MEDIDA", map.get("MEDIDA"));
                    }
                    // Price, discount and net print only on valued notes with a non-zero price.
                    if(price != null && price.signum() != 0 && context.headerFields.getFlag("ALBVALOR")) {
                        table.setText("PRECIO", price);
                        table.setText("DESCUENTO", map.get("DESCUENTO"));
                        table.setText("NETO", map.get("NETO"));
                        if(units.signum() != 0)
                            table.setText("IMPORTE", map.get("IMPORTE"));
                    }
                    table.setText("IVAPOR", map.get("IVAPOR"));
                    table.endRow();
                }
            } else {
                table.setValue("NOMBRE", (Object) (String) value);
                table.nextRow();
            }
        }
    }

    /**
     * ReportBase.fillPage returns the extras index at which the next page continues.
     */
    protected void addRemainingRows(PageBox page, DeliveryNoteLayout layout, ReportTable table) {
        extraIndex = ReportBase.fillPage(lines, lineIndex, extras, extraIndex, table);
    }

    /**
     * Non-valued, non-normal layouts leave areas 1 to 3 blank and show only the total label in
     * area 4, with no value.
     */
    private void addTotalsBlock(PageBox page, DeliveryNoteLayout layout) {
        if(layout.extraArea4 != null) {
            addLabelledText(page, layout.extraArea1, null, null);
            addLabelledText(page, layout.extraArea2, null, null);
            addLabelledText(page, layout.extraArea3, null, null);
            addLabelledText(page, layout.extraArea4, layout.totalGross, null);
        }
    }

    /**
     * For valued notes, works out VAT per tax type at 2 decimals HALF_UP and the surcharge from
     * the surcharge bases. The grand total is bases plus VAT plus surcharge. Base 100 at 21% gives
     * 21.00; with a 5.2% surcharge on 100 it adds 5.20, for a total of 126.20.
     */
    private void addVatSummary(PageBox page, DeliveryNoteLayout layout) {
        if(context.headerFields.getFlag("ALBVALOR") && layout.hasAmountColumn) {
            boolean requiv = context.headerFields.getFlag("REQUIV");
            ReportTable summaryTable = null;
            BigDecimal totalBase = Numbers.ZERO;
            BigDecimal totalVat = Numbers.ZERO;
            BigDecimal totalSurcharge = Numbers.ZERO;
            BigDecimal grandTotal = Numbers.ZERO;
            if(layout.isNormalType) {
                summaryTable = layout.summaryTable.copyTable();
                page.add(summaryTable);
            }
            // Base 0 is its own row only when prices are shown without VAT.
            if(baseTotals[0].signum() != 0) {
                totalBase = grandTotal = baseTotals[0];
                if(layout.isNormalType && !layout.vatIncluded) {
                    summaryTable.setValue("BASE", baseTotals[0]);
                    summaryTable.nextRow();
                }
            }
            for(int i = 1; i < baseTotals.length; i++)
                if(baseTotals[i].signum() != 0) {
                    BigDecimal vatPercent = vatRate(i);
                    BigDecimal vatAmount = baseTotals[i].multiply(vatPercent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                    grandTotal = grandTotal.add(baseTotals[i]).add(vatAmount);
                    totalBase = totalBase.add(baseTotals[i]);
                    totalVat = totalVat.add(vatAmount);
                    if(layout.isNormalType) {
                        summaryTable.setValue("BASE", baseTotals[i]);
                        summaryTable.setValue("IVAPOR", vatPercent);
                        summaryTable.setValue("IVAIMP", vatAmount);
                    }
                    if(requiv) {
                        BigDecimal surchargePercent = surchargeRate(i);
                        BigDecimal surchargeAmount = surchargeTotals[i].multiply(surchargePercent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                        grandTotal = grandTotal.add(surchargeAmount);
                        totalSurcharge = totalSurcharge.add(surchargeAmount);
                        if(layout.isNormalType) {
                            summaryTable.setValue("RECPOR", surchargePercent);
                            summaryTable.setValue("RECIMP", surchargeAmount);
                        }
                    }
                    if(layout.isNormalType)
                        summaryTable.nextRow();
                }
            // The grand total is formatted with the base format and followed by the note's
            // currency.
            String currencyLabel = layout.baseField.format(grandTotal) + "  " + context.headerFields.get("MONEDA");
            if(layout.isNormalType) {
                Cell cell = layout.totalBox.createCell();
                cell.setText((Object) currencyLabel);
                page.add(cell);
            } else if(layout.extraArea4 != null) {
                // With VAT-inclusive prices, the breakdown areas stay blank and only the total
                // shows.
                if(layout.vatIncluded) {
                    addLabelledText(page, layout.extraArea1, null, null);
                    addLabelledText(page, layout.extraArea2, null, null);
                    addLabelledText(page, layout.extraArea3, null, null);
                } else {
                    addLabelledText(page, layout.extraArea1, layout.taxBase, layout.baseField.format(totalBase));
                    addLabelledText(page, layout.extraArea2, layout.vatAmount, layout.baseField.format(totalVat));
                    addLabelledText(page, layout.extraArea3, layout.surchargeAmount, layout.baseField.format(totalSurcharge));
                }
                addLabelledTextStyled(page, layout.extraArea4, layout.totalGross, currencyLabel, FontStyle.TOTAL);
            }
        } else if(!layout.isNormalType)
            addTotalsBlock(page, layout);
    }

    /**
     * Fills a field set from headerFields by name. BigDecimal values are formatted with the
     * percent format, and null values leave the field unset.
     */
    private void addFieldGroup(PageBox page, DeliveryNoteLayout layout, FieldSource fieldSource) {
        FieldSet deliveryFieldSet = fieldSource.createFieldSet();
        page.add(deliveryFieldSet);
        Iterator iterator = deliveryFieldSet.fieldNames();
        while(iterator.hasNext()) {
            String name = (String) iterator.next();
            Object value = context.headerFields.get(name);
            if(value instanceof BigDecimal)
                value = layout.percentField.format(value);
            if(value != null)
                deliveryFieldSet.setValue(name, value);
        }
    }

    private void addLabelledText(PageBox printArea, Rectangle area, String label, String value) {
        addLabelledTextStyled(printArea, area, label, value, FontStyle.NORMAL);
    }

    /**
     * Prints "label:    value" centred. A null value prints only the label, left-aligned after
     * four spaces; a null label drops the prefix.
     */
    private void addLabelledTextStyled(PageBox printArea, Rectangle area, String label, String value, FontStyle textStyle) {
        Alignment align = Alignment.CENTER;
        String prefix = label == null ? "" : label + ":    ";
        if(value == null) { // Texto sin label
            prefix = "    " + prefix;
            value = "";
            align = Alignment.LEFT;
        }
        TextBlock paragraph = new TextBlock(area, prefix + value, textStyle, Fonts.getLabelFont(), Color.black, Fonts.getValueFont());
        paragraph.setAlignment(align, VerticalAlignment.CENTER);
        printArea.add(paragraph);
    }

    private void addFooterIfDone(PageBox page, DeliveryNoteLayout layout, ReportTable table) {
        // Placed only when both buffers are used up, the footer is still pending and the table has
        // room for signHeight; otherwise footerPending stays true and pageAt makes another page
        // for it.
        if(lineIndex >= lines.size() && extraIndex >= extras.size() && footerPending && ReportBase.hasSpaceFor(table, layout.signHeight)) { // Incluir total en esta página
            page.add(layout.pagePanel);
            addSignature(page, layout);
            addVatSummary(page, layout);
            if(layout.isNormalType) {
                addFieldGroup(page, layout, layout.deliveryBlock);
                if(layout.hasAmountColumn)
                    addFieldGroup(page, layout, layout.secondDeliveryBlock);
            }
            footerPending = false;
        }
    }

    /**
     * Adds the FIRMA signature only when the layout has a signature box. The inset keeps a quarter
     * of the width free on each side, so a width of 200 gives a margin of 50 and an inner width of
     * 100, with 4 units off the height. The drawing starts two normal text lines down.
     */
    private void addSignature(PageBox page, DeliveryNoteLayout layout) {
        String sign = context.headerFields.getString("FIRMA");
        if(layout.signatureBox != null && sign != null) {
            Rectangle signBounds = layout.signatureBox.getSize();
            int xMargin = signBounds.width / 4;
            Rectangle inset = new Rectangle(xMargin, 4, signBounds.width - 2 * xMargin, signBounds.height - 4);
            int x = 0;
            int y = 2 * FontStyle.NORMAL.getHeight();
            page.add(new SignatureItem(signBounds, x, y, inset, sign));
        }
    }

    /**
     * Builds a new page when rows are pending, when there is no shared page, or for an odd index.
     * Otherwise it returns the blank duplex back page. Copy marking applies once copyIndex is
     * positive and pageIndex is at least copyIndex.
     */
    @Override
    public PageBox pageAt(int pageIndex) throws SQLException {
        if(isExhausted())
            return null;
        if(hasPendingRows() || sharedPage == null || (pageIndex % 2) != 0) {
            DeliveryNoteLayout layout = nextDocument(pageIndex);
            PageBox page = layout.createPrintArea();
            ReportTable dataTable = layout.lineTable.copyTable();
            page.add(dataTable);
            addHeader(page, layout);
            addTitleBlock(page, layout);
            addTableSection(page, layout, dataTable);
            if(copyIndex > 0 && pageIndex >= copyIndex)
                ReportBase.markCopies(dataTable, layout.signHeight, layout.copies);
            return page;
        }
        return sharedPage;
    }

    /**
     * Caches one layout per FORMATO value, building it from the current query the first time.
     * Keeps context.pages as one builder per page index. If the index skips a slot, a null is
     * added first: with 3 entries and pageIndex 5, a null goes to slot 4 and the builder to slot
     * 5.
     */
    private DeliveryNoteLayout resolveFormat(int pageIndex) {
        Integer printerModel = (Integer) context.headerFields.get("FORMATO");
        DeliveryNoteLayout layout = (DeliveryNoteLayout) context.fieldSettings.get(printerModel);
        if(layout == null) {
            layout = context.createQuery(getBounds(), query);
            context.fieldSettings.put(printerModel, layout);
        }
        if(pageIndex > context.pages.size()) {
            if(pageIndex > 1 + context.pages.size())
                context.pages.add(null);
            boolean isCopy = "Copias".equals(fetchKey) || copyIndex > 0;
            context.pages.add(new PrintAreaBuilder(layout, isCopy));
            assert pageIndex == context.pages.size();
        }
        // sharedPage is rebuilt on every call, so a duplex back page never carries content from
        // earlier pages.
        sharedPage = layout.duplex ? layout.createPrintArea() : null;
        return layout;
    }

    @Override
    public DocumentFile getFooter() throws IOException {
        // Each note is written to a new temporary PDF whose name starts with "Albaran_".
        return context.createDocument(File.createTempFile("Albaran_", ".pdf"));
    }

    /**
     * While the current note still has pages or copies, the same document is returned. Otherwise
     * the PDF is closed and mailed to FACMAIL with the subject "ANYO-SERIE.NUMERO". The temp file
     * is deleted whether the mail succeeds or not. Then the run ends, or the page list is cleared
     * and a new document starts on the same file path.
     */
    @Override
    public DocumentFile setFooter(DocumentFile df) throws IOException, SQLException {
        if(hasMorePages())
            return df;
        df.close();
        File file = df.getFile();
        try {
            String emailTo = context.headerFields.getString("FACMAIL");
            Integer year = context.headerFields.getInteger("ANYO");
            String series = context.headerFields.getString("SERIE");
            Integer num = context.headerFields.getInteger("NUMERO");
            String subject = year + "-" + series + "." + num;
            // Two attempts: the first IOException is swallowed and the send retried; a second one
            // propagates. sendMail's socket and interrupted-I/O exceptions are IOException
            // subclasses, so both are retried.
            for(int retry = 0; retry < 2; retry++)
                try {
                    // If sendMail throws, the holder closes the session so the retry opens a fresh
                    // one; clearResource after a successful send keeps the session open for the
                    // next note.
                    try (CloseableHolder closeablely = new CloseableHolder(this::closeMailer)) {
                        sendMail(emailTo, subject, file); // Enviar correo electrónico
                        closeablely.clearResource();
                    }
                    break;
                } catch(IOException ex) {
                    if(retry == 1)
                        throw ex;
                }
        } finally {
            if(file != null)
                FileUtils.delete(file);
        }
        if(isExhausted()) {
            closeMailer();
            return null;
        }
        context.pages.clear(); // Limpiar páginas anteriores
        return context.createDocument(file); // Siguiente
    }

    /**
     * The layout was cached by resolveFormat for this FORMATO. The text "<note label>: 7-B.15" is
     * used both as subject and as attachment name. The session opens on first use and is reused,
     * and every send result is logged with the customer number.
     */
    private void sendMail(String emailTo, String subject, File file) throws InterruptedIOException, SocketException, SQLException {
        Integer printerModel = (Integer) context.headerFields.get("FORMATO");
        DeliveryNoteLayout layout = (DeliveryNoteLayout) context.fieldSettings.get(printerModel);
        String text = layout.deliveryNote + ": " + subject;
        if(mailer == null)
            mailer = context.parameters.getSalesParams().getMailConfig().openSession();
        MailLog.record(context.getConnection(), mailer.send(emailTo, text, layout.mailText, buildAttachment(file, text)),
            emailTo, "C", context.headerFields.getInteger("CLIENTE"));
    }

    private FileAttachment buildAttachment(File file, String text) {
        text = Attachments.documentName(text);
        return new FileAttachment(file, text);
    }

    /**
     * mailer is set to null even if close throws, so the next send opens a new session.
     */
    private void closeMailer() {
        if(mailer != null)
            try {
                mailer.close();
            } finally {
                mailer = null;
            }
    }

}
