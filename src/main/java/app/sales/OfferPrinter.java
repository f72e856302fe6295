/*
 * Builds the printed pages of a supplier offer. The constructor reads the offer header and its
 * article lines from the database, lays every line out in advance into a flat rows list, and
 * counts the pages; pageAt then renders one page per call. The rows list mixes three kinds of
 * entry: FieldMap rows (article lines, or totals and discounts carrying TITULO), String text lines
 * and null blank lines, and each page of the lines section consumes lineCount entries.
 * Per-tax-type amounts collected while loading feed the carried-over and final totals, the
 * discount lines and the total box. The rowsPrinted and footerLinesPrinted cursors advance across
 * pageAt calls, and when a pass ends they are reset so the document prints again while copiesDone
 * is below NUMCOPIAS.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

class OfferPrinter extends PageSource {

    // Datos de la cabecera de la oferta
    private String offerNumber;
    private String currencySymbol;
    private XDate offerDate;
    private Integer providerId;
    private String supplierFullName;
    private String supplierName;
    private String address;
    private String address2;
    private String postalCode;
    private String city;
    private String province;
    private String country;
    private String notes;
    /**
     * Stays null when the lines section has no UNIDADES column, which turns off unit totalling in
     * accumulateRow and removes one reason for showing total rows.
     */
    private BigDecimal unitsTotal;

    // Importes acumulados por tipo de IVA
    private BigDecimal[] taxTotals = new BigDecimal[] {
            Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO };

    // Sección de líneas de artículos de la oferta
    private XArray rows = new XArray();
    /**
     * Recreated by writeBody for each page, so it holds the most recently rendered page;
     * hasPendingRows asks whether this layout is complete.
     */
    private ReportTable sectionLayout;

    // Líneas de texto del pie
    private XArray footerLines = new XArray();

    // Control de páginas, copias e impresión
    private int copiesRequested;
    /**
     * Counts the copy passes started; the first pass runs with zero, so NUMCOPIAS 2 gives the
     * original plus two copies, three passes in all.
     */
    private int copiesDone;
    /**
     * Index in rows of the next entry to print; advancePage sets it back to 0 when a copy starts.
     */
    private int rowsPrinted;
    private int footerLinesPrinted;
    /**
     * Page number within the current pass, set by advancePage; totalPages counts a single pass, so
     * the page text restarts for each copy.
     */
    private int currentPage;
    private int totalPages;

    // Indica si el documento tiene precios y se imprimen importes
    private boolean valued;

    final OfferPrintModel context;

    /**
     * Order matters here: valued and unitsTotal must be set before loadLines, because buildRow,
     * accumulateRow and the hasTot test read them, and computePages needs the finished rows and
     * footerLines.
     */
    OfferPrinter(OfferPrintModel model, Rectangle rTable, XMap p)
            throws SQLException {
        super(rTable);
        context = model;
        // A session is built from the model's connection only when none was given; its tax
        // settings decide showFooter, which later selects the two-rate IVAPOR text.
        if (model.session == null)
            model.session = new ManagementParams(model.connection());
        model.showFooter = model.session.settings().taxes().usesSurcharge();
        Integer year = p.getInteger("ANYO");
        Integer num = p.getInteger("NUMERO");
        loadHeader(year, num);
        model.style = new OfferReport2(model, rTable, p.getInteger("FORMATO"));
        // Amounts are valued only when VALORAR is requested and the layout has a PRECIO or IMPORTE
        // column to show them.
        valued = p.getBoolean("VALORAR")
                && (model.style.linesSection.hasColumn("PRECIO")
                        || model.style.linesSection.hasColumn("IMPORTE"));
        copiesRequested = p.getInteger("NUMCOPIAS");
        unitsTotal = model.style.linesSection.hasColumn("UNIDADES") ? Numbers.ZERO
                : null;
        loadLines(year, num); // cargar las líneas de artículos de la oferta
        computePages();
    }

    /**
     * Reads the single header row for the year and number, joined to PROVEEDORES, CONTACTOS,
     * TPORTES, FORMASPAGO and MONEDAS. If no row matches, it throws SQLException, which stops the
     * constructor. Besides filling the fields, it sets showSummary from P.IVA and fills
     * contactFields, which writeTerms and addDiscount read later.
     */
    private void loadHeader(Integer year, Integer num) throws SQLException {
        try (PreparedStatement stm = context.prepare("SELECT FECHA,REFERENCIA,"
                + "OBSERV,DTOCOM,DTOESP,DTOPPAG,PROVEEDOR,C.NOMBREF,"
                + "C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,C.POBLACION,"
                + "C.PROVINCIA,C.PAIS,C.CONTACTO,TPORTES.NOMBRE,F.NOMBRE,"
                + "M.SIMBOLO,P.IVA FROM COMOFERTAS,PROVEEDORES P,CONTACTOS C,"
                + "TPORTES,FORMASPAGO F," + "MONEDAS M WHERE "
                + "ANYO=? AND NUMERO=? AND PROVEEDOR=P.CODIGO AND "
                + "P.TIPO=C.TIPO AND P.CODIGO=C.CODIGO AND "
                + "TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO AND "
                + "P.MONEDA=M.CODIGO")) {
            stm.setObject(1, year);
            stm.setObject(2, num);
            ResultSet rs = stm.executeQuery();
            if (!rs.next())
                throw new SQLException("No se ha encontrado la oferta.");
            offerNumber = year + "." + num;
            currencySymbol = rs.getString("M.SIMBOLO");
            offerDate = (XDate) rs.getDate("FECHA");
            providerId = (Integer) rs.getObject("PROVEEDOR");
            context.showSummary = rs.getBoolean("P.IVA");
            supplierFullName = rs.getString("C.NOMBREF");
            supplierName = rs.getString("C.NOMBREC");
            address = rs.getString("C.DOMICILIO");
            address2 = rs.getString("C.DOMICILIO2");
            postalCode = rs.getString("C.CPOSTAL");
            city = rs.getString("C.POBLACION");
            province = rs.getString("C.PROVINCIA");
            country = rs.getString("C.PAIS");
            notes = rs.getString("OBSERV");
            context.contactFields.put("CONTACTO", rs.getString("C.CONTACTO"));
            context.contactFields.put("REFERENCIA", rs.getString("REFERENCIA"));
            context.contactFields.put("TPORTES", rs.getString("TPORTES.NOMBRE"));
            context.contactFields.put("FORMAPAGO", rs.getString("F.NOMBRE"));
            context.contactFields.put("DTOCOM", rs.getBigDecimal("DTOCOM"));
            context.contactFields.put("DTOESP", rs.getBigDecimal("DTOESP"));
            context.contactFields.put("DTOPPAG", rs.getBigDecimal("DTOPPAG"));
        }
    }

    /**
     * True when the current page already holds some entries (the size is not a multiple of
     * lineCount) and the last entry is not a blank. With lineCount 40, 85 entries ending in a text
     * line give true; 80 entries give false.
     */
    private boolean hasPartialRow() {
        return rows.size() % context.style.linesSection.lineCount() > 0
                && rows.get(rows.size() - 1) != null;
    }

    /**
     * Appends the offer's OBSERV text wrapped to the NOMBRE column, after a blank separator when
     * needed. Empty lines are dropped while they would open a page, so with lineCount 40 and 80
     * entries a leading empty line is skipped.
     */
    private void addNotes(String s) {
        if (s != null) {
            if (hasPartialRow())
                rows.add(null);
            int f = context.style.linesSection.lineCount();
            for (String l : (LinkedList<String>) context.style.linesSection.split("NOMBRE", s)) {
                if (l.length() > 0 || rows.size() % f > 0) // omitir en blanco
                                                           // la primera línea
                    rows.add(l);
            }
        }
    }

    /**
     * Style observations go to footerLines, not rows; they are wrapped to the lines section and
     * later placed by appendSummary and fillFooter.
     */
    private void addFooterText(String s) {
        if (s != null)
            footerLines.addAll(ReportBase.wrapText(
                    context.style.linesSection, s));
    }

    /**
     * Copies one query row into a FieldMap for the lines section. When the style has a discount
     * label and the formatted discounts are too wide for DESCUENTO, the full text moves to a new
     * description line and the column shows "..." instead.
     */
    private FieldMap buildRow(SQLQuery rs) {
        FieldMap row = context.lineFields.createRow();
        StringBuilder b = buildDescription(rs);
        String discount = DiscountGroup.formatDiscounts(rs,
                context.style.commaDecimal);
        if (context.style.discount != null && discount != null
                && !context.style.linesSection.fits("DESCUENTO",
                        discount)) {
            b.append("\n" + context.style.discount + ":  " + discount);
            discount = "...";
        }
        row.put("LINEA", rs.get("LINEA"));
        row.put("SUREFERENCIA", rs.get("R.REFERENCIA"));
        row.put("ARTICULO", rs.get("ARTICULO"));
        row.put("NOMBRE", b.toString());
        BigDecimal units = rs.getBigDecimal("UNIDADES");
        BigDecimal unicaja = rs.getBigDecimal("A.UNICAJA");
        BigDecimal price = rs.getBigDecimal("PRECIO");
        BigDecimal unitDiscount = rs.getBigDecimal("DESCUENTO");
        row.put("CAJAS", StockLookup.boxCountAbs(units, unicaja, null));
        row.put("UNIDADES", units);
        row.put("MEDIDA", rs.get("A.MEDIDA"));
        row.put("DESCUENTO", discount);
        row.put("TIPOIVA", rs.get("TIPOIVA"));
        // PRECIO and IMPORTE are set only for valued output. IMPORTE is null when units or price
        // is missing, and accumulateRow then adds nothing to the tax slot.
        if (valued) {
            row.put("PRECIO", price);
            row.put("IMPORTE", units == null || price == null ? null :
                    ArticlePricing.applyDiscountTotal(units, price,
                            unitDiscount));
        }
        return row;
    }

    /**
     * Catalogued articles use I.DESCRIP first (the language-specific join), then A.DESCRIP, then
     * A.NOMBRE; lines without an article use their own NOMBRE. Line observations follow after a
     * space, and the supplier reference goes on an extra line when the style names it.
     */
    private StringBuilder buildDescription(SQLQuery rs) {
        Object art = rs.get("ARTICULO");
        Object obs = rs.get("OBSERV");
        StringBuilder b = new StringBuilder();
        if (art == null) { // descripción libre en la línea
            b.append(rs.get("NOMBRE"));
        } else { // artículo catalogado: seleccionar la descripción
            Object s = rs.get("I.DESCRIP");
            if (s == null)
                s = rs.get("A.DESCRIP");
            b.append(s != null ? s : rs.get("A.NOMBRE"));
        }
        if (obs != null)
            b.append(" ").append(obs);
        if (context.style.subReference != null
                && rs.get("R.REFERENCIA") != null)
            b.append("\n" + context.style.subReference + ": "
                    + rs.get("R.REFERENCIA"));
        return b;
    }

    /**
     * Adds the units to unitsTotal and the line amount to taxTotals. With showSummary on, TIPOIVA
     * picks one of the four slots and must lie between 0 and 3; otherwise every amount goes to
     * slot 0.
     */
    private void accumulateRow(FieldMap r) {
        if (unitsTotal != null && r.getDecimal("UNIDADES") != null)
            unitsTotal = unitsTotal.add(r.getDecimal("UNIDADES"));
        if (valued) { // acumular el importe en la línea de su tipo de IVA
            int idx = context.showSummary ? r.getInt("TIPOIVA") : 0;
            BigDecimal imp = r.getDecimal("IMPORTE");
            if (imp != null)
                taxTotals[idx] = taxTotals[idx].add(imp);
        }
    }

    /**
     * Ends the page under construction. With totals shown, pL is lineCount minus 2, and the
     * padding stops one line short of the page end so that the carry-over total fills the last
     * line. With lineCount 40 and 10 entries on the page, 29 blanks bring it to 39 and the total
     * row makes 40.
     */
    private void closePage() {
        boolean hasTot = unitsTotal != null
                || valued && context.style.linesSection.hasColumn("IMPORTE");
        int p = rows.size() % context.style.linesSection.lineCount();
        int pL = context.style.linesSection.lineCount() - (hasTot ? 2 : 0);
        if (p > 0) // rellenar de líneas en blanco hasta encabezar la última
            while (p++ <= pL)
                rows.add(null);
        if (hasTot)
            rows.add(buildTotalRow(context.style.carryOver));
    }

    /**
     * Lays out all article lines into rows while p counts the lines used on the current page. Each
     * description is split to the NOMBRE column; its first part stays in the FieldMap and later
     * parts are added as String rows. The page is closed before a row or a continuation line would
     * pass pL, so a long description can run onto the next page.
     */
    private void loadLines(Integer year, Integer num) {
        boolean hasTot = unitsTotal != null
                || valued && context.style.linesSection.hasColumn("IMPORTE");
        int p = 0;
        int pL = context.style.linesSection.lineCount() - (hasTot ? 2 : 0);
        // The outer joins (*=) to ARTIDIOMAS and TARIFASPRO keep a line that has no translated
        // description or no supplier reference. The three placeholders take language, year and
        // number, in that order.
        SQLQuery rs = context.query("SELECT LINEA,ARTICULO,NOMBRE,OBSERV,"
                + "UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,A.UNICAJA,A.MEDIDA,"
                + "A.NOMBRE,A.DESCRIP,I.DESCRIP,R.REFERENCIA,TIPOIVA FROM COMOFERLIN,ARTICULOS A,ARTIDIOMAS I,"
                + "COMOFERTAS P,TARIFASPRO R WHERE " + "ARTICULO=A.CODIGO AND "
                + "ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA AND "
                + "ANYO=P.ANYO AND NUMERO=P.NUMERO AND " + "ARTICULO*=R.ARTICULO AND "
                + "P.PROVEEDOR*=R.PROVEEDOR ORDER BY ANYO,NUMERO,"
                + "LINEA INDEX ANYO=?,NUMERO=?");
        try {
        int param = 1;
        rs.set(param++, context.style.language);
        rs.set(param++, year);
        rs.set(param++, num);
        for (rs.run(); rs.hasNext(); rs.next()) {
            FieldMap r = buildRow(rs);
            LinkedList<String> text = context.style.linesSection.split(
                    "NOMBRE", r.getString("NOMBRE"));
            // Unless the style saves space, a multi-line description is followed by a blank line
            // so that adjacent articles stay apart.
            if (!context.style.savings && text.size() > 1)
                text.add(null); // separar con una línea en blanco
            if (p >= pL) { // comprobación de altura antes de imprimir la línea
                closePage();
                p = 0;
            }
            // The row is accumulated only after the page check, so a carry-over total written by
            // closePage covers the lines of earlier pages and not this one.
            accumulateRow(r);
            r.put("NOMBRE", text.removeFirst());
            rows.add(r);
            p++;
            while (!text.isEmpty()) {
                if (p < pL) {
                    String s = text.removeFirst();
                    // At the top of a new page (p is 0), empty or null continuation lines are
                    // dropped without being counted, so a page never opens with a blank.
                    if (p > 0 || s != null && s.length() > 0) {
                        p++;
                        rows.add(s);
                    }
                } else { // comprobación de altura antes de imprimir la línea
                    closePage();
                    p = 0;
                }
            }
        }
        } finally {
            rs.close();
        }
        // Notes, footer text and summary are added after every line, so the summary's total row
        // holds the full sums.
        addNotes(notes);
        addFooterText(context.style.observations);
        addSummary(hasTot);
    }

    /**
     * The total row is built before the discounts, so it shows the gross sum. writeTotals later
     * sums taxTotals after the discounts have reduced them.
     */
    private void addSummary(boolean hasTot) {
        XArray s = new XArray();
        if (hasTot)
            s.add(buildTotalRow(context.style.total));
        // Discounts apply in cascade, each on what the previous one left. For example, 200.00 with
        // a 10 % commercial discount loses 20.00 and becomes 180.00; a 5 % special discount then
        // takes 9.00, leaving 171.00.
        if (valued) {
            addDiscount(s, context.style.commercialDiscount,
                    "DTOCOM");
            addDiscount(s, context.style.specialDiscount,
                    "DTOESP");
            addDiscount(s, context.style.paymentDiscount, "DTOPPAG");
        }
        ReportBase.appendSummary(rows, s, footerLines,
                context.style.linesSection, context.style.blockHeight);
    }

    /**
     * Skips the discount when the style gives no label or the percentage is zero. Each tax slot is
     * reduced by its own share, rounded half up to two decimals, and the sum of the shares is
     * shown negated. The slots are reduced even when there is no IMPORTE column to show the line.
     */
    private void addDiscount(XArray s, String desc, String dct) {
        BigDecimal dctp = context.contactFields.getDecimal(dct);
        if (desc != null && dctp.signum() != 0) {
            BigDecimal impd = Numbers.ZERO;
            for (int i = 0; i < taxTotals.length; i++) {
                BigDecimal t = taxTotals[i].multiply(dctp).divide(
                        Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                taxTotals[i] = taxTotals[i].subtract(t);
                impd = impd.add(t);
            }
            if (context.style.linesSection.hasColumn("IMPORTE")) {
                FieldMap l = context.lineFields.createRow();
                s.add(l);
                l.put("TITULO",
                        desc + "  " + context.style.quantityFormat.format(dctp)
                                + " %:");
                l.put("IMPORTE", impd.negate());
            }
        }
    }

    /**
     * Sums all four tax slots at call time, so a carry-over row shows the running amount and the
     * final row shows the gross before discounts; UNIDADES is null when units are not totalled.
     */
    private FieldMap buildTotalRow(String title) {
        BigDecimal t = Numbers.ZERO;
        for (BigDecimal imp : taxTotals)
            t = t.add(imp);
        FieldMap l = context.lineFields.createRow();
        l.put("TITULO", title + ":");
        l.put("UNIDADES", unitsTotal);
        l.put("IMPORTE", t);
        return l;
    }

    /**
     * Counts the pages of one pass over rows and footerLines; copy passes repeat this count rather
     * than add to it.
     */
    private void computePages() {
        totalPages = ReportBase.countPages(rows, footerLines,
                context.style.linesSection, context.style.blockHeight);
        currentPage = 0;
    }

    private boolean isDone() {
        return !hasPendingContent();
    }

    private boolean hasPendingContent() {
        return hasPendingRows() || hasCopiesLeft();
    }

    /**
     * Rows or footer lines left, or a last page whose layout is not yet complete by blockHeight,
     * mean the current pass needs another page.
     */
    private boolean hasPendingRows() {
        return rowsPrinted < rows.size() || footerLinesPrinted < footerLines
                .size() || !ReportBase.isComplete(sectionLayout,
                        context.style.blockHeight);
    }

    private boolean hasCopiesLeft() {
        return copiesDone < copiesRequested;
    }

    /**
     * Moves to the next page of the current pass. When that pass is finished and copies remain, it
     * rewinds both cursors and starts the next copy at page 1. pageAt checks isDone first, so the
     * AssertionError branch is not reached from there.
     */
    private void advancePage(int index) {
        if (hasPendingRows()) {
            currentPage++;
        } else if (hasCopiesLeft()) {
            footerLinesPrinted = 0;
            rowsPrinted = 0;
            currentPage = 1;
            copiesDone++;
        } else {
            throw new AssertionError();
        }
        // pageLimit keeps the index of the first page printed in a copy pass; it is set only once,
        // while it still holds Integer.MAX_VALUE.
        if (copiesDone > 0 && context.pageLimit == Integer.MAX_VALUE)
            // qué página es la primera copia
            context.pageLimit = index;
    }

    /**
     * Passes each non-null address part to the TEXTO field in turn, with postal code and city
     * joined on one line by two spaces. It then overlays the provider code in a cell aligned right
     * and bottom over the same area.
     */
    private void writeHeader(PageBox page) {
        ReportTable sProv = context.style.providerSection.create();
        String s;
        if ((s = supplierFullName) != null)
            sProv.setText("TEXTO", (Object) s);
        if ((s = supplierName) != null)
            sProv.setText("TEXTO", (Object) s);
        if ((s = address) != null)
            sProv.setText("TEXTO", (Object) s);
        if ((s = address2) != null)
            sProv.setText("TEXTO", (Object) s);
        if (postalCode != null || city != null) {
            StringBuilder b = new StringBuilder();
            if (postalCode != null)
                b.append(postalCode + "  ");
            if (city != null)
                b.append(city);
            sProv.setText("TEXTO", (Object) b.toString());
        }
        if ((s = province) != null)
            sProv.setText("TEXTO", (Object) s);
        if ((s = country) != null)
            sProv.setText("TEXTO", (Object) s);
        Cell sProviderCode = new Cell(sProv.getArea());
        sProviderCode.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
        sProviderCode.setValue((Object) ("Cód: " + providerId + " "));
        page.add(sProv);
        page.add(sProviderCode);
    }

    /**
     * The page text is currentPage and totalPages of the current pass, for example "2  /  3".
     */
    private void writeOfferInfo(PageBox page) {
        ReportTable s = context.style.headerSection.create();
        s.setText("OFERTA", (Object) offerNumber);
        s.setText("FECHA", offerDate);
        s.setText("PAGINA", (Object) (currentPage + "  /  " + totalPages));
        page.add(s);
    }

    /**
     * A new lines layout is created for each page. The footer cursor is updated after the rows, so
     * footer lines fill the space the rows left.
     */
    private void writeBody(PageBox page) {
        sectionLayout = context.style.linesSection.create();
        page.add(sectionLayout);
        writeRows();
        updateFooterIndex();
    }

    /**
     * Imprime las líneas de artículos. Las filas de la lista rows pueden estar
     * a valor null o String para imprimir texto, o ser un objeto
     * FieldMap en los demás casos.<br>
     * Utiliza el formato de impresión de la sección de líneas.
     */
    private void writeRows() {
        // estilos de título y negrita sobre la columna NOMBRE
        Rectangle nombreBox = sectionLayout.getBounds("NOMBRE");
        // TITULO and NEGRITA are styles spanning the bounds of the NOMBRE column: TITULO is plain
        // and right-aligned, NEGRITA bold and left-aligned.
        sectionLayout.defineStyle("TITULO", FontStyle.PLAIN,
                nombreBox.x, nombreBox.width, Alignment.RIGHT);
        sectionLayout.defineStyle("NEGRITA", FontStyle.BOLD,
                nombreBox.x, nombreBox.width, Alignment.LEFT);
        // Stops at the end of rows or when the page layout has no lines left; rowsPrinted keeps
        // the position for the next page.
        while (rowsPrinted < rows.size() && sectionLayout.remainingLines() > 0) {
            Object row = rows.get(rowsPrinted++);
            if (row instanceof FieldMap) {
                FieldMap r = (FieldMap) row;
                // A row with TITULO is a total or discount line: its title, units and amount are
                // printed, and then each quantity and amount column present is marked.
                if (!r.isNull("TITULO")) {
                    sectionLayout.setText("TITULO", r.get("TITULO"));
                    sectionLayout.setValue("UNIDADES", r.get("UNIDADES"));
                    sectionLayout.setValue("IMPORTE", r.get("IMPORTE"));
                    sectionLayout.newLine();
                    for (String fn : new String[] { "ARTICULO", "CAJAS", "UNIDADES",
                            "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE" }) {
                        if (sectionLayout.hasField(fn))
                            sectionLayout.markColumn(fn, fn);
                    }
                } else {
                    sectionLayout.setValue("LINEA", r.get("LINEA"));
                    sectionLayout.setValue("SUREFERENCIA", r.get("SUREFERENCIA"));
                    sectionLayout.setValue("ARTICULO", r.get("ARTICULO"));
                    sectionLayout.setText("NOMBRE", r.get("NOMBRE"));
                    BigDecimal units = r.getDecimal("UNIDADES");
                    // Quantities and tax are printed only for non-zero units, and price, discount
                    // and amount only for a non-zero price, so lines without units show only line
                    // number, references and description.
                    if (units != null && units.signum() != 0) {
                        sectionLayout.setValue("CAJAS", r.get("CAJAS"));
                        sectionLayout.setValue("UNIDADES", units);
                        sectionLayout.setValue("MEDIDA", r.get("MEDIDA"));
                        BigDecimal price = r.getDecimal("PRECIO");
                        if (price != null && price.signum() != 0) {
                            sectionLayout.setValue("PRECIO", price);
                            sectionLayout.setValue("DESCUENTO", r
                                    .get("DESCUENTO"));
                            sectionLayout.setValue("IMPORTE", r.get("IMPORTE"));
                        }
                        writeTaxRow(r);
                    }
                    sectionLayout.endRow();
                }
            } else {
                // String rows print as description text and null rows as blank lines.
                sectionLayout.setText("NOMBRE", row);
                sectionLayout.newLine();
            }
        }
    }

    /**
     * Fills IVAPOR only when that column exists, the supplier shows the tax summary and the line
     * has a tax type. With surcharge in use it prints the rate and the surcharge joined by " + ",
     * or by a bare "+" when the two texts together exceed nine characters, as with two texts of
     * five characters each.
     */
    private void writeTaxRow(FieldMap r) {
        if (sectionLayout.hasField("IVAPOR")
                && context.showSummary && !r.isNull("TIPOIVA")) {
            TaxRate pt = context.session.settings().taxes()
                    .getRate(r.getInt("TIPOIVA"));
            if (context.showFooter) { // imprimir porcentajes de IVA y RE
                StringBuilder b = new StringBuilder();
                b.append(lib.util.TextUtils.formatDecimal(pt
                        .getRate(), context.style.commaDecimal));
                String s = lib.util.TextUtils.formatDecimal(
                        pt.getSurcharge(), context.style.commaDecimal);
                b.append(b.length() + s.length() > 9 ? "+" : " + ").append(
                        s);
                sectionLayout.setText("IVAPOR", (Object) b.toString());
            } else {
                sectionLayout.setText("IVAPOR", pt.getRate());
            }
        }
    }

    /**
     * fillFooter returns the new count of footer lines printed, based on how far this page got
     * through rows.
     */
    private void updateFooterIndex() {
        footerLinesPrinted = ReportBase.fillFooter(
                rows, rowsPrinted, footerLines, footerLinesPrinted, sectionLayout);
    }

    /**
     * Shown only for valued output: the sum of the tax slots after discounts, followed by two
     * spaces and the currency symbol.
     */
    private void writeTotals(PageBox page) {
        if (!valued)
            return;
        BigDecimal tot = Numbers.ZERO;
        for (BigDecimal v : taxTotals)
            tot = tot.add(v);
        Cell sCartouche = context.style.totalBox.create();
        sCartouche.setValue((Object) (context.style.amountFormat.format(tot)
                + "  " + currencySymbol));
        page.add(sCartouche);
    }

    /**
     * Each key the details section defines is filled from contactFields, which loadHeader loaded;
     * keys with no value there stay empty.
     */
    private void writeTerms(PageBox page) {
        FieldSet terms = context.style.detailsSection.createFieldSet();
        page.add(terms);
        Iterator<String> iterator = terms.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object val = context.contactFields.get(key);
            if (val != null)
                terms.setValue(key, val);
        }
    }

    /**
     * Records the index in pageCounter and returns the shared duplexLayout instead of a newly
     * built page.
     */
    private PageBox reuseCachedPage(int index) {
        context.pageCounter.add(index); // notificar omitir página
        return context.style.duplexLayout;
    }

    /**
     * Returns null once every pass is printed. When a pass has no rows left, an even index
     * receives the shared duplexLayout instead of starting the next copy there. Otherwise
     * advancePage runs before the header so the page number is current, then the body is written;
     * the last page of a pass also gets the footer page, totals and terms.
     */
    @Override
    public PageBox pageAt(int index) {
        if (isDone())
            return null;
        if (!hasPendingRows() && context.style.duplexLayout != null
                && index % 2 == 0)
            return reuseCachedPage(index);
        PageBox page = context.style.createDuplexLayout();
        advancePage(index);
        writeHeader(page);
        writeOfferInfo(page);
        writeBody(page);
        if (!hasPendingRows()) {
            page.add(context.style.footerPage);
            writeTotals(page);
            writeTerms(page);
        }
        // Pages of a copy pass whose index is not below copiesDone are stamped with the style's
        // copies text.
        if (copiesDone > 0 && index >= copiesDone)
            ReportBase.markCopy(sectionLayout,
                    context.style.blockHeight, context.style.copies);
        return page;
    }

}
