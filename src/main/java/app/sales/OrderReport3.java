/*
 * Builds a paged sales-order printout from the database. The constructor reads the order header
 * and the mail account, then sets up the layout. It then loads every fetched order line into
 * titleRows in print order: line rows, wrapped text, blank padding, carry-over and footer totals,
 * and comments. Layout notes go into extraRows, and the page count is computed from both lists.
 * pageAt is then called with a page index: each call writes the address, info block and as many
 * rows as fit, repeats the whole document for extra copies, and returns null at the end. Amounts
 * are summed per VAT slot in vatAmounts, which footer discounts and charges change before the
 * grand total prints on each copy's last page.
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

import lib.util.SmtpMailer;
import lib.util.TextUtils;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

import static app.sales.Numbers.HUNDRED;
import static app.sales.Numbers.ONE;
import static app.sales.Numbers.ZERO;

/** Sales order document. */
class OrderReport3 extends PageSource {

    /**
     * Shared print model. This class fills its settings, layout, totals rates, showTotals,
     * grouped, headerFields and dataSource while loading, and reads or updates breakRow and
     * rowFilter while paging.
     */
    final PedidoPrintModel context;

    /** Sections of the order. */

    private Integer clientId;
    private XDate orderDate;
    private XDate serviceDate;
    /**
     * Null means the layout has no UNIDADES column, so no units total is kept; otherwise it starts
     * at zero and grows in accumulateLine.
     */
    private BigDecimal unitsTotal;
    /**
     * Slot 0 collects amounts that writeTotal adds no VAT to: all line amounts when showTotals is
     * off, and charges whose VAT addCharge already added. Slots 1 to 4 match the VAT types read by
     * vatRateAt.
     */
    private BigDecimal[] vatAmounts = { ZERO, ZERO, ZERO, ZERO, ZERO }; /*index = IVA type*/

    /** Header fields. */

    private String orderRef;
    private String supplierName;
    private String currencySymbol;
    private String deliveryName;
    private String deliveryContact;
    private String deliveryAddress;
    private String deliveryAddress2;
    private String deliveryZip;
    private String deliveryCity;
    private String deliveryProvince;
    private String deliveryCountry;
    private String deliveryPhone;
    private String deliveryFax;
    private String taxId;
    private String comments;

    /** Lines to display. */

    private XArray titleRows = new XArray();
    /**
     * Note rows built from the layout's observations; they are written after titleRows through
     * ReportBase.fillPage and are counted in computePages.
     */
    private XArray extraRows = new XArray();

    /** Report table. */

    private ReportTable table;
    /**
     * Next position in extraRows, taken from ReportBase.fillPage after each page and reset to zero
     * when a copy starts.
     */
    private int extraIndex;

    /** Copies. */

    private int copies;
    /**
     * Counts extra passes already started. The first pass runs with this at zero, so NUMCOPIAS of
     * 2 gives three passes over the rows.
     */
    private int copiesDone;

    /** Current page reference. */

    private int lineIndex;
    /**
     * Page number within the current copy, shown against pageCount; it restarts at 1 for each
     * copy.
     */
    private int pageNo;
    /**
     * Computed once, so every copy shows the same page count.
     */
    private int pageCount;

    /** Print prices? */

    private boolean priced;

    /** Print only pending units? */

    private boolean pendingOnly;


    /** Creates a new {@code OrderReport3}. */

    OrderReport3(PedidoPrintModel context, Rectangle detailRows, XMap settings) throws SQLException {
        super(detailRows);
        this.context = context;
        // Settings are created only when the model has none, so a ManagementParams the caller
        // already set is kept; loadLines and the VAT fallbacks read from it.
        if (context.settings == null) {
            context.settings = new ManagementParams(context.connection());
        }
        // The header must load first: it fills the model's VAT rates and the showTotals and
        // grouped flags, which accumulateLine and addCharge use during loadLines.
        Integer year = settings.getInteger("ANYO");
        String series = settings.getString("SERIE");
        Integer number = settings.getInteger("NUMERO");
        loadHeader(year, series, number);
        /* Layout. */
        Integer layout = settings.getInteger("FORMATO");
        // The layout must exist before priced, unitsTotal and loadLines are set up, since all of
        // them query its lineSection columns.
        context.layout = new OrderPrintLayout(context, detailRows, layout);
        // Prices count only when VALORAR is set and the line section has at least one of PRECIO,
        // NETO or IMPORTE; otherwise no amounts are stored or summed.
        priced = settings.getBoolean("VALORAR")
            && (context.layout.lineSection.hasColumn("PRECIO")
                || context.layout.lineSection.hasColumn("NETO")
                || context.layout.lineSection.hasColumn("IMPORTE"));
        pendingOnly = settings.getBoolean("PENDIENTE");
        copies = settings.getInteger("NUMCOPIAS");
        unitsTotal = context.layout.lineSection.hasColumn("UNIDADES") ? ZERO : null;
        // Loading lines also builds the footer rows, so computePages must run after it to count
        // them.
        loadLines(year, series, number);
        computePages();
    }


    /* Header */


    /** Loads the order header. */

    private void loadHeader(Integer year, String series, Integer number) throws SQLException {
        // One query joins the order with its series VAT rates, client, contacts, representative,
        // freight type, payment method, currency and project. All joins are plain equalities, so a
        // missing row in any of them gives the not-found exception.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FPEDIDO,FSERVICIO,REFERENCIA,Y.NOMBRE,OBSERV,DTOCOM,DTOESP,DTOPPAG,");
        sql.append("PORTES,EMBALAJES,CLIENTE,");
        sql.append("ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,");
        sql.append("EPROVINCIA,EPAIS,ETELEFONO,");
        sql.append("C.ENOMBREF,C.ENOMBREC,C.EDOMICILIO,C.EDOMICILIO2,C.ECPOSTAL,");
        sql.append("C.EPOBLACION,C.EPROVINCIA,C.EPAIS,C.ETELEFONO,");
        sql.append("C.PROVEEDOR,CC.FAX,CC.DNICIF,CC.CONTACTO,C.IVA,C.REQUIV,I.IVAPOR1,I.IVAPOR2,I.IVAPOR3,I.IVAPOR4,");
        sql.append("TPORTES.NOMBRE,F.NOMBRE,M.SIMBOLO,");
        sql.append("RC.NOMBREF,RC.EMAIL,");
        sql.append("R.MAILBCC,R.MAILSMTP,R.MAILPORT,R.MAILSECUR,R.MAILTRUST,R.MAILUSER,R.MAILPASS ");
        sql.append("FROM VENPEDIDOS,VENPEDSER S,IVASREP I,TPORTES,CLIENTES C,CONTACTOS CC,");
        sql.append("REPRESENTANTES R,CONTACTOS RC,FORMASPAGO F,MONEDAS M,PROYECTOS Y ");
        sql.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO ");
        sql.append("AND CLIENTE=C.CODIGO AND C.TIPO=CC.TIPO AND C.CODIGO=CC.CODIGO ");
        sql.append("AND REPRESENTANTE=R.CODIGO AND R.TIPO=RC.TIPO AND R.CODIGO=RC.CODIGO ");
        sql.append("AND TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO AND C.MONEDA=M.CODIGO ");
        sql.append("AND PROYECTO=Y.CODIGO");
        try (PreparedStatement stmt = context.prepare(sql.toString())) {
            int idx = 1;
            // Bound in the order of the three placeholders in the WHERE clause.
            stmt.setObject(idx++, year);
            stmt.setObject(idx++, series);
            stmt.setObject(idx++, number);
            ResultSet rst = stmt.executeQuery();
            if (!rst.next()) {
                throw new SQLException("No se ha encontrado el pedido.");
            }
            // For example, year 7, series A and number 15 give the reference 7-A.15.
            orderRef = year + "-" + series + "." + number;
            currencySymbol = rst.getString("M.SIMBOLO");
            orderDate = (XDate) rst.getDate("FPEDIDO");
            serviceDate = (XDate) rst.getDate("FSERVICIO");
            clientId = (Integer) rst.getObject("CLIENTE");
            context.showTotals = rst.getBoolean("C.IVA");
            context.grouped = rst.getBoolean("C.REQUIV");
            // Slot i-1 of the model's totals array takes column IVAPOR i; vatRateAt falls back to
            // the general VAT table when a value is null.
            for (int i = 1; i <= context.totals.length; i++) {
                context.totals[i - 1] = rst.getBigDecimal("I.IVAPOR" + i);
            }
            // The order's own delivery name decides the source for all nine delivery fields: when
            // ENOMBREF is null, every one is read from the client's C. columns, even if other
            // order-level fields are filled.
            String prefix = rst.getString("ENOMBREF") == null ? "C." : "";
            deliveryName = rst.getString(prefix + "ENOMBREF");
            deliveryContact = rst.getString(prefix + "ENOMBREC");
            deliveryAddress = rst.getString(prefix + "EDOMICILIO");
            deliveryAddress2 = rst.getString(prefix + "EDOMICILIO2");
            deliveryZip = rst.getString(prefix + "ECPOSTAL");
            deliveryCity = rst.getString(prefix + "EPOBLACION");
            deliveryProvince = rst.getString(prefix + "EPROVINCIA");
            deliveryCountry = rst.getString(prefix + "EPAIS");
            deliveryPhone = rst.getString(prefix + "ETELEFONO");
            supplierName = rst.getString("C.PROVEEDOR");
            deliveryFax = rst.getString("CC.FAX");
            taxId = rst.getString("CC.DNICIF");
            comments = rst.getString("OBSERV");
            /* Header fields. */
            context.headerFields.put("CONTACTO", rst.getString("CC.CONTACTO"));
            context.headerFields.put("REFERENCIA", buildReference(rst));
            context.headerFields.put("REPRESENTANTE", rst.getString("RC.NOMBREF"));
            context.headerFields.put("TPORTES", rst.getString("TPORTES.NOMBRE"));
            context.headerFields.put("FORMAPAGO", rst.getString("F.NOMBRE"));
            /* Discounts and freight. */
            context.headerFields.put("DTOCOM", rst.getBigDecimal("DTOCOM"));
            context.headerFields.put("DTOESP", rst.getBigDecimal("DTOESP"));
            context.headerFields.put("DTOPPAG", rst.getBigDecimal("DTOPPAG"));
            context.headerFields.put("PORTES", rst.getBigDecimal("PORTES"));
            context.headerFields.put("EMBALAJES", rst.getBigDecimal("EMBALAJES"));
            /* Mail account. */
            loadMailSettings(rst);
        }
    }

    /** Reads the sales representative's mail account. */

    private void loadMailSettings(ResultSet rst) throws SQLException {
        // All mail columns are read before the check. A mailer is attached only when both sender
        // and SMTP host are non-blank; otherwise dataSource keeps its previous value.
        String fromAddress = rst.getString("RC.EMAIL");
        String bccAddress = rst.getString("R.MAILBCC");
        String host = rst.getString("R.MAILSMTP");
        Integer port = (Integer) rst.getObject("R.MAILPORT");
        String security = rst.getString("R.MAILSECUR");
        boolean trustAll = rst.getBoolean("R.MAILTRUST");
        String user = rst.getString("R.MAILUSER");
        byte[] password = rst.getBytes("R.MAILPASS");
        /* Only when the sender address and the SMTP host are set. */
        if (fromAddress != null && host != null && !fromAddress.trim().isEmpty() && !host.trim().isEmpty()) {
            context.dataSource = new SmtpMailer(
                    host, port, user, password, security, trustAll, fromAddress, bccAddress);
        }
    }

    /** Builds the reference from the client reference and the project name. */

    private String buildReference(ResultSet rst) throws SQLException {
        // REFERENCIA R1 with project P gives R1 - P. When only one is present it is returned
        // alone, and when both are null the result is null.
        String reference = rst.getString("REFERENCIA");
        String project = rst.getString("Y.NOMBRE");
        if (reference == null) {
            return project;
        }
        if (project == null) {
            return reference;
        }
        return reference + " - " + project;
    }


    /* Lines */


    /** Adds the order observations. */

	private void addTitleRows(String comments) {
    	// Null comments add nothing, not even the separator.
    	if (comments == null) {
    		return ;
    	}
    	// A null entry prints as a blank row, separating the lines from the comments when
    	// ReportBase.needsSeparator asks for it.
    	if (ReportBase.needsSeparator(titleRows, context.layout.lineSection))
    		titleRows.add(null);
        /* Split lines that do not fit the design. */
        int colCount = context.layout.lineSection.columnCount();
        LinkedList lines = context.layout.lineSection.wrapValues("NOMBRE", comments);
        for (String row : (LinkedList<String>) lines) {
            if (row.length() == 0 && titleRows.size() % colCount <= 0) {
                continue; /* discard empty lines at page start */
            }
            titleRows.add(row);
        }
    }

	/** Stores the page notes. */

	private void addExtraRows(String text) {
		// Null text adds nothing; otherwise the rows come from ReportBase.buildExtraRows for the
		// line section.
		if (text != null) {
			extraRows.addAll(ReportBase.buildExtraRows(context.layout.lineSection, text));
		}
	}

    /** Creates a report line from the order-line record. */

    private FieldMap buildLine(SQLQuery query) {
        // Builds one line from the current query row. Keys are filled even if the layout lacks the
        // column; price keys are filled only when priced is set.
        FieldMap line = context.lineFields.newRow();
		/* Build the description. */
        StringBuilder descrip = buildDescription(query);
		/* Discounts. */
        String discountText;
        // The discount stays in its column when no discount label is set, when there is no
        // discount, or when the line section's hasValue check on DESCUENTO accepts the text.
        // Otherwise the column shows ... and the full text moves to a labelled line in the
        // description, where it is wrapped with the rest.
        String discount = DiscountGroup.formatDiscounts(query, context.layout.commaDecimal);
        if (context.layout.discount == null || discount == null || context.layout.lineSection.hasValue("DESCUENTO", discount)) {
            discountText = discount;
        }
        else {
            discountText = "...";
            descrip.append("\n" + context.layout.discount + ":  " + discount);
        }
        /* Values. */
        line.put("SUREFERENCIA", query.get("R.REFERENCIA"));
        line.put("ARTICULO", query.get("ARTICULO"));
        line.put("NOMBRE", descrip.toString());
        line.put("UBICACION", buildLocation(query));
        // The serial gets its own key only when the serial type's IMPRIMIR flag is set, matching
        // the check in buildDescription.
        if (query.getBoolean("T.IMPRIMIR")) {
            line.put("ARTSERIE", query.get("ARTSERIE"));
        }
        BigDecimal units = query.getBigDecimal("UNIDADES");
        BigDecimal unitBox = query.getBigDecimal("A.UNICAJA");
        BigDecimal unitPrice = query.getBigDecimal("PRECIO");
        BigDecimal discountRate = query.getBigDecimal("DESCUENTO");
        // With pendingOnly, units become ordered minus served minus cancelled, clamped at zero.
        // For example, 10 ordered, 3 served and 2 cancelled give 5, while 10, 8 and 4 give -2 and
        // then 0. IMPORTE below uses these reduced units.
        if (pendingOnly) {
            units = units.subtract(query.getBigDecimal("UNISERVIDO").add(
                query.getBigDecimal("UNIANULADO")));
            if (units.signum() < 0) {
                units = ZERO;
            }
        }
        // UNICAJA is stored as a positive value, and only when it is set and non-zero;
        // StockLookup.boxCountAbs derives the box count from the units and the box size.
        if (unitBox != null && unitBox.signum() != 0) {
            line.put("UNICAJA", unitBox.abs());
        }
        line.put("CAJAS", StockLookup.boxCountAbs(units, unitBox, null));
        line.put("UNIDADES", units);
        line.put("MEDIDA", query.get("A.MEDIDA"));
        line.put("DESCUENTO", discountText);
        line.put("TIPOIVA", query.get("TIPOIVA"));
        if (priced) {
            line.put("PRECIO", unitPrice);
            // NETO is the discounted price of one unit, while IMPORTE uses the line's units.
            line.put("NETO", ArticlePricing.applyDiscountTotal(ONE, unitPrice, discountRate));
            line.put("IMPORTE", ArticlePricing.applyDiscountTotal(units, unitPrice, discountRate));
        }
        return line;
    }

    /** Builds the line description. */

    private StringBuilder buildDescription(SQLQuery query) {
        // Lines with no article use their own NOMBRE. Article lines use the translation for the
        // layout's language, then the article's DESCRIP, then its NOMBRE.
        Object articleId = query.get("ARTICULO");
        Object observ = query.get("OBSERV");
        StringBuilder descrip = new StringBuilder();
        if (articleId == null) {
			/* Order line without article. */
            descrip.append(query.get("NOMBRE"));
        } else {
			/* Article translation (falls back to the article description). */
            Object translation = query.get("I.DESCRIP");
            if (translation == null) {
                translation = query.get("A.DESCRIP");
            }
            descrip.append(translation == null ? query.get("A.NOMBRE") : translation);
        }
        // The line observations follow on the same line after a space; each optional labelled
        // extra below starts a new line.
        if (observ != null) {
            descrip.append(" ");
            descrip.append(observ);
        }
		/* Options. */
        if (context.layout.reference != null && query.get("R.REFERENCIA") != null) {
            descrip.append("\n" + context.layout.reference + ": " + query.get("R.REFERENCIA"));
        }
        if (context.layout.serial != null && query.getBoolean("T.IMPRIMIR")) {
            descrip.append("\n" + context.layout.serial + ": " + query.get("ARTSERIE"));
        }
        if (context.layout.barcode != null && query.get("A.CBARRAS") != null) {
            descrip.append("\n" + context.layout.barcode + ": " + query.get("A.CBARRAS"));
        }
        return descrip;
    }

    /** Gets the line location (serial or warehouse). */

    private String buildLocation(SQLQuery query) {
        // The serial's location is used first, then the article's warehouse location for the
        // warehouse chosen in loadLines.
        String location = query.getString("S.UBICACION");
        return location != null ? location : query.getString("M.UBICACION");
    }

    /** Adds the line to the units and per-VAT-type totals. */

    private void accumulateLine(FieldMap line) {
        // Units are summed only when unitsTotal exists. With showTotals off, every amount goes to
        // slot 0, so writeTotal adds no VAT to it; otherwise TIPOIVA picks the slot.
        if (unitsTotal != null) {
            unitsTotal = unitsTotal.add(line.getDecimal("UNIDADES"));
        }
        if (priced) {
            int index = context.showTotals ? line.getInt("TIPOIVA") : 0;
            BigDecimal amount = line.getDecimal("IMPORTE");
            vatAmounts[index] = vatAmounts[index].add(amount);
        }
    }

    /** Pads the page with empty rows up to its end and adds the carry-over row. */

    private void padToPageEnd() {
        // hasTotals must match the value computed in loadLines, because both use it to size the
        // page. With 30 rows per page and totals, lines fill 28 rows; this method then adds one
        // blank row and the carry-over row, so the next line starts a new page. A page with only
        // 25 rows used gets four blank rows instead.
        boolean hasTotals = unitsTotal != null || priced && context.layout.lineSection.hasColumn("IMPORTE");
        // The position comes from titleRows.size(), so it also counts rows added outside
        // loadLines' own counter.
        int pos = titleRows.size() % context.layout.lineSection.columnCount();
        int maxPos = context.layout.lineSection.columnCount() - (hasTotals ? 2 : 0);
        // At a page start nothing is padded, but the carry-over row is still added when totals
        // exist.
        if (pos > 0) {
            while (pos++ <= maxPos) {
                titleRows.add(null);
            }
        }
        if (hasTotals) {
            // The carry-over row shows the running units and the sum of all VAT slots as they
            // stand, which is why loadLines calls accumulateLine only after the page break.
            titleRows.add(totalsRow(context.layout.carryOver));
        }
    }

    /** Loads the lines of the order. */

    private void loadLines(Integer year, String series, Integer number) {
        // maxPos is the number of rows a page takes before the reserved ones: two fewer than
        // columnCount() when totals are printed.
        boolean hasTotals = unitsTotal != null || priced && context.layout.lineSection.hasColumn("IMPORTE");
        int pos = 0;
        int maxPos = context.layout.lineSection.columnCount() - (hasTotals ? 2 : 0);
        // The sales warehouse number is written into the SQL text, so only that warehouse's
        // ARTICALM row is used for the location.
        int warehouse = context.settings.getSalesParams().getWarehouse();
        StringBuilder sql = new StringBuilder();
        /* Order lines. */
        sql.append("SELECT ARTICULO,NOMBRE,ARTSERIE,T.IMPRIMIR,"); /*Articles*/
        sql.append("S.UBICACION,M.UBICACION,"); /*Locations*/
        sql.append("OBSERV,UNIDADES,UNISERVIDO,UNIANULADO,"); /*Order line*/
        sql.append("PRECIO,DESCUENTO,DTO1,DTO2,DTO3,"); /*Order line*/
        sql.append("A.UNICAJA,A.MEDIDA,A.NOMBRE,A.DESCRIP,A.CBARRAS,"); /*Article (fallback)*/
        sql.append("I.DESCRIP,R.REFERENCIA,TIPOIVA "); /*Translation*/
        sql.append("FROM VENPEDLIN,ARTICULOS A,ARTSERIES S,ARTSERTIP T,");
        sql.append("ARTIDIOMAS I,ARTICALM M,VENPEDIDOS P,CLIREFART R ");
        sql.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO ");
        sql.append("AND ARTSERIE*=S.SERIE AND S.TIPO=T.CODIGO ");
        sql.append("AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA ");
        sql.append("AND ARTICULO*=M.ARTICULO AND " + warehouse + "*=M.ALMACEN ");
        sql.append("AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
        sql.append("AND P.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO ");
        // With pendingOnly, lines already marked SERVIDO are left out, and buildLine also reduces
        // the units of the lines that remain.
        if (pendingOnly) {
            sql.append("AND SERVIDO=FALSE "); /*Only pending units*/
        }
        sql.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        // Placeholders are bound in text order: first the language in the translation join, then
        // year, series and number in the INDEX clause.
        sql.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
        try (SQLQuery query = context.query(sql.toString())) {
            int idx = 1;
            query.set(idx++, context.layout.language);
            query.set(idx++, year);
            query.set(idx++, series);
            query.set(idx++, number);
            query.run();
			/*
			 * Process the lines, splitting each description over as many rows as needed.
			 */
            while (query.hasNext()) {
                // buildLine reads the current row; query.next() at the bottom of the loop advances
                // before hasNext is checked again.
                FieldMap line = buildLine(query);
                // The description is split to fit the NOMBRE column. The first piece stays in the
                // line row and the rest become text rows.
                LinkedList nameRows = context.layout.lineSection.wrapValues("NOMBRE", line.getString("NOMBRE"));
                // When saveEnabled is off, a description that wraps gets a trailing null, which
                // prints as a blank row before the next line; the blank is dropped if it would
                // open a page.
                if (!context.layout.saveEnabled && nameRows.size() > 1) {
                    nameRows.add(null);
                }
                // A line never starts in the reserved rows: once pos reaches maxPos, the page is
                // first closed with padding and the carry-over row.
                if (pos >= maxPos) {
                    padToPageEnd();
                    pos = 0;
                }
                // Summing after the page break keeps this line out of the previous page's
                // carry-over total.
                accumulateLine(line);
                line.put("NOMBRE", nameRows.removeFirst());
                titleRows.add(line);
                pos++;
                // Continuation rows may spill over. When the page fills, it is padded and closed,
                // and the same row is tried again on the new page with pos at zero.
                while (!nameRows.isEmpty()) {
                    if (pos < maxPos) {
                        String text = (String) nameRows.removeFirst();
						/* Discard empty row at start of page. */
                        if (pos <= 0 && (text == null || text.length() <= 0)) {
                            continue;
                        }
                        pos++;
                        titleRows.add(text);
                    } else {
                        padToPageEnd();
                        pos = 0;
                    }
                }
                /* Next line. */
                query.next();
            }
            // After all lines come the order comments, then the layout notes, then the footer,
            // which also applies discounts and charges to vatAmounts.
            addTitleRows(comments);
            addExtraRows(context.layout.observations);
            addTotals(hasTotals);
        }
    }


    /* Sections */


    /** Adds the trailer rows (totals, discounts, freight, packaging). */

    private void addTotals(boolean hasTotals) {
        // Without totals, no footer rows are made and no discount or charge touches vatAmounts.
        // The total row is built before the discounts, so it shows the undiscounted sum.
        XArray footer = new XArray();
        if (hasTotals) {
			/* Total amount. */
            footer.add(totalsRow(context.layout.totalAmount));
			/* Discounts. */
            if (priced) {
                // Discounts run in this order, and each works on the amounts left by the one
                // before. For example, 10% then 5% on 100.00 take 10.00 and then 4.50.
                addDiscount(footer, context.layout.commercialDiscount, "DTOCOM");
                addDiscount(footer, context.layout.specialDiscount, "DTOESP");
                addDiscount(footer, context.layout.paymentDiscount, "DTOPPAG");
				/* Freight, packaging. */
                SalesParams params = context.settings.getSalesParams();
                // Each charge carries the VAT type set in the sales parameters for freight or
                // packaging.
                addCharge(footer, context.layout.shipping, context.headerFields.getDecimal("PORTES"),
                    params.getIvaPortsId());
                addCharge(footer, context.layout.packaging, context.headerFields.getDecimal("EMBALAJES"),
                    params.getIvaPackagingId());
            }
        }
        /* Appends the footer and the notes after the lines. */
        ReportBase.appendRows(titleRows, footer, extraRows, context.layout.lineSection,
            context.layout.bodyOffset);
    }

    /** Applies the commercial, special or payment discount. */

    private void addDiscount(XArray columns, String text, String fieldName) {
        // A missing label or a zero rate skips the discount entirely.
        BigDecimal dto = context.headerFields.getDecimal(fieldName);
        if (text == null || dto.signum() == 0) {
            return;
        }
        BigDecimal importe = ZERO;
        // The discount is rounded per slot to two decimals, half up, and subtracted from that
        // slot, so writeTotal later adds VAT to the discounted base. For example, a slot of 200.00
        // at 5% loses 10.00 and keeps 190.00.
        for (int i = 0; i < vatAmounts.length; i++) {
            BigDecimal dtoImporte = vatAmounts[i].multiply(dto).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            vatAmounts[i] = vatAmounts[i].subtract(dtoImporte);
            importe = importe.add(dtoImporte);
        }
        // Without an IMPORTE column, the slots are still reduced but no footer row is shown;
        // otherwise the row shows the summed discount as a negative amount.
        if (context.layout.lineSection.hasColumn("IMPORTE")) {
            FieldMap line = context.lineFields.newRow();
            columns.add(line);
            line.put("TITULO", text + "  " + context.layout.qtyFormat.format(dto) + " %:");
            line.put("IMPORTE", importe.negate());
        }
    }

    /** Applies transport or packaging. */

    private void addCharge(XArray columns, String text, BigDecimal amount, Integer ivaType) {
        // A zero charge adds neither a row nor an amount.
        if (amount.signum() == 0) {
            return;
        }
        if (context.layout.lineSection.hasColumn("IMPORTE")) {
            FieldMap line = context.lineFields.newRow();
            columns.add(line);
            line.put("TITULO", text + ":");
            line.put("IMPORTE", amount);
        }
		/* Apply VAT if needed. */
        int index = ivaType == null || !context.showTotals ? 0 : ivaType;
        // With taxIncluded, the VAT is added here, plus the surcharge for grouped clients, and the
        // result goes to slot 0 so that writeTotal does not add VAT to it again.
        if (index > 0 && context.layout.taxIncluded) {
            BigDecimal vatRate = vatRateAt(index);
            if (context.grouped) {
                vatRate = vatRate.add(surchargeAt(index));
            }
            amount = ArticlePricing.addVat(amount, vatRate, 2);
            index = 0;
        }
        vatAmounts[index] = vatAmounts[index].add(amount);
    }

    /** Returns the percentage of the line's VAT type. */

    private BigDecimal vatRateOf(FieldMap line) {
        return vatRateAt(line.getInt("TIPOIVA"));
    }

    /** Returns the percentage of the given VAT column. */

    private BigDecimal vatRateAt(int col) {
        // col is a VAT type from 1 upward and maps to index col-1 of the rates read from the
        // series. A null rate falls back to the general VAT table entry with that code.
        BigDecimal vat = context.totals[col - 1];
        if (vat == null) {
            vat = context.settings.getGeneralParams().vatRates().byCode(col).getRate();
        }
        return vat;
    }

    /** Returns the surcharge of the line's VAT type. */

    private BigDecimal surchargeOf(FieldMap line) {
        return surchargeAt(line.getInt("TIPOIVA"));
    }

    /** Returns the surcharge of the given column. */

    private BigDecimal surchargeAt(int col) {
        // The surcharge always comes from the general VAT table, while the rate first tries the
        // series value.
        return context.settings.getGeneralParams().vatRates().byCode(col).getSurcharge();
    }

    /** Creates a totals row with the units and the amount. */

    private FieldMap totalsRow(String text) {
        // The amount is the plain sum of all slots at call time, with no VAT added. Units are null
        // when no units total is kept, which leaves that cell empty.
        BigDecimal total = ZERO;
        for (BigDecimal value : vatAmounts) {
            total = total.add(value);
        }
        FieldMap line = context.lineFields.newRow();
        line.put("TITULO", text + ":");
        line.put("UNIDADES", unitsTotal);
        line.put("IMPORTE", total);
        return line;
    }


    /* Pages */


    /** Pre-calculates the number of pages. */

    private void computePages() {
        // Counts over all title and note rows once; each copy repeats the same pages.
        pageCount = ReportBase.countPages(titleRows, extraRows, context.layout.lineSection,
            context.layout.bodyOffset);
        pageNo = 0;
    }


    /* Generator */


    /** Tells if the report is complete. */

    private boolean isFinished() {
        // Finished only when the last copy's rows and notes are all written.
        return !hasPendingContent() && !hasPendingCopies();
    }

    /** Tells if pending content exists. */

    private boolean hasPendingContent() {
        // Rows left, notes left, or a table that ReportBase.isComplete does not report as complete
        // all count as pending content.
        return lineIndex < titleRows.size() || extraIndex < extraRows.size()
            || !ReportBase.isComplete(table, context.layout.bodyOffset);
    }

    /** Tells if pending copies exist. */

    private boolean hasPendingCopies() {
        // The first pass runs with copiesDone at zero, so copies counts the passes after it: a
        // value of 2 gives three passes in total.
        return copiesDone < copies;
    }

    /** Advances to the next page, or starts the next copy. */

    private void advancePage(int pages) {
        // Pending content means the same copy goes on to the next page. Otherwise a new copy
        // starts: both read positions rewind so the same rows are written again, and numbering
        // restarts at 1.
        if (hasPendingContent()) {
            pageNo++;
        } else if (hasPendingCopies()) {
            extraIndex = 0;
            lineIndex = 0;
            pageNo = 1;
            copiesDone++;
        } else {
            // pageAt checks isFinished first, so this branch is not reached through it.
            throw new AssertionError();
        }
        /* First page of a copy. */
        if (copiesDone > 0 && context.breakRow == Integer.MAX_VALUE) {
            context.breakRow = pages;
        }
    }

    /** Fills the client section with the delivery details. */

    private void writeHeader(PageBox page) {
        // Delivery lines are added in a fixed order, and each is skipped when null. Zip and city
        // share one line with two spaces between them, such as 12345  Town, or either appears
        // alone.
        ReportTable addrTable = context.layout.clientSection.newTable();
        String value;
        if ((value = deliveryName) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        if ((value = deliveryContact) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        if ((value = deliveryAddress) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        if ((value = deliveryAddress2) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        if (deliveryZip != null || deliveryCity != null) {
            StringBuilder linea = new StringBuilder();
            if (deliveryZip != null) {
                linea.append(deliveryZip + "  ");
            }
            if (deliveryCity != null) {
                linea.append(deliveryCity);
            }
            addrTable.put("TEXTO", (Object) linea.toString());
        }
        if ((value = deliveryProvince) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        if ((value = deliveryCountry) != null) {
            addrTable.put("TEXTO", (Object) value);
        }
        // The client-code cell uses the address table's bounds and is aligned to its bottom-right
        // corner, over the same area.
        Cell clientCode = new Cell(addrTable.getBounds());
        clientCode.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
        clientCode.setValue((Object) ("C\u00f3d: " + clientId + " "));
        page.addTable(addrTable);
        page.addCell(clientCode);
    }

    /** Writes the order header fields. */

    private void writeInfoBlock(PageBox page) {
        // PAGINA shows the page within the current copy against the fixed count, for example 2  /
        // 3.
        ReportTable distribTable = context.layout.orderSection.newTable();
        distribTable.put("PEDIDO", (Object) orderRef);
        distribTable.put("FECHAP", orderDate);
        distribTable.put("PAGINA", (Object) (pageNo + "  /  " + pageCount));
        distribTable.putField("FECHAS", serviceDate);
        distribTable.putField("PROVEEDOR", (Object) supplierName);
        distribTable.putField("TELEFONO", (Object) deliveryPhone);
        distribTable.putField("FAX", (Object) deliveryFax);
        distribTable.putField("DNICIF", (Object) taxId);
        page.addTable(distribTable);
    }

    /** Write the report table. */

    private void writeTable(PageBox page) {
        // A new table is made for each page and kept in the field, because writeRows,
        // advanceExtraRows and the completion checks all use it.
        table = context.layout.lineSection.newTable();
        page.addTable(table);
        /* Content. */
        writeRows();
        // Notes go after the rows, continuing from extraIndex on whatever room the page has left.
        advanceExtraRows();
    }

    /** Writes the pending rows into the table. */

    private void writeRows() {
        // Columns that fillCell fills on totals rows, when the table has them.
        String[] headers = { "ARTICULO", "ARTSERIE", "UBICACION", "CAJAS", "UNICAJA", "UNIDADES",
            "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE", };
        Rectangle bounds = table.columnBounds("NOMBRE");
        // Totals titles are printed right-aligned across the NOMBRE column's span.
        table.addTitle("TITULO", FontStyle.TITLE, bounds.x, bounds.width, Alignment.RIGHT);
        // Stops when the page is full; lineIndex keeps the position, so the next page continues at
        // the next entry.
        while (lineIndex < titleRows.size() && table.availableRows() > 0) {
            Object entry = titleRows.get(lineIndex++);
            // Entries that are not FieldMap, including null padding, go to the text branch and
            // fill only NOMBRE.
            if (entry instanceof FieldMap) {
                FieldMap line = (FieldMap) entry;
                // A non-null TITULO marks a totals row from totalsRow, addDiscount or addCharge.
                if (!line.isNull("TITULO")) {
                    /* Totals row. */
                    table.put("TITULO", line.get("TITULO"));
                    table.putField("UNIDADES", line.get("UNIDADES"));
                    table.putField("IMPORTE", line.get("IMPORTE"));
                    table.flushRow();
                    for (String col : headers) {
                        if (table.hasColumn(col)) {
                            table.fillCell(col, col);
                        }
                    }
                } else {
                    /* Order line. */
                    table.putField("SUREFERENCIA", line.get("SUREFERENCIA"));
                    table.putField("ARTICULO", line.get("ARTICULO"));
                    table.put("NOMBRE", line.get("NOMBRE"));
                    table.putField("ARTSERIE", line.get("ARTSERIE"));
                    table.putField("UBICACION", line.get("UBICACION"));
                    BigDecimal total = line.getDecimal("UNIDADES");
                    // Zero or missing units leave all quantity, price and VAT cells blank; a zero
                    // price also leaves the price cells blank.
                    if (total != null && total.signum() != 0) {
                        table.putField("CAJAS", line.get("CAJAS"));
                        table.putField("UNICAJA", line.get("UNICAJA"));
                        table.putField("UNIDADES", total);
                        table.putField("MEDIDA", line.get("MEDIDA"));
                        BigDecimal price = line.getDecimal("PRECIO");
                        if (price != null && price.signum() != 0) {
                            table.putField("PRECIO", price);
                            table.putField("DESCUENTO", line.get("DESCUENTO"));
                            table.putField("NETO", line.get("NETO"));
                            table.putField("IMPORTE", line.get("IMPORTE"));
                        }
                        writeVatLine(line);
                    }
                    table.endRow();
                }
            } else {
                /* Text row. */
                table.put("NOMBRE", (Object) (String) entry);
                table.flushRow();
            }
        }
    }

    /** Prints the VAT rate of the line. */

    private void writeVatLine(FieldMap line) {
        // The rate is printed only when the table has an IVAPOR column, VAT totals are on, and the
        // line has a VAT type.
        if (!table.hasColumn("IVAPOR") || !context.showTotals || line.isNull("TIPOIVA")) {
            return;
        }
        if (context.grouped) {
            // For grouped clients, rate and surcharge are joined: a bare + when their formatted
            // lengths add up to more than 9, otherwise + with spaces. Formatted values 21 and 5.2
            // give 21 + 5.2, since 2 plus 3 is 5.
            int valueLen = 9;
            StringBuilder value = new StringBuilder();
            value.append(TextUtils.formatDecimal(vatRateOf(line), context.layout.commaDecimal));
            String recargo = TextUtils.formatDecimal(surchargeOf(line), context.layout.commaDecimal);
            value.append(value.length() + recargo.length() > valueLen ? "+" : " + ");
            value.append(recargo);
            table.put("IVAPOR", (Object) value.toString());
        } else {
            table.put("IVAPOR", vatRateOf(line));
        }
    }

    /** Continues with the page notes. */

    private void advanceExtraRows() {
        // fillPage returns the next notes position after filling the room left on the page.
        extraIndex = ReportBase.fillPage(titleRows, lineIndex, extraRows, extraIndex, table);
    }

    /** Prints the order total. */

    private void writeTotal(PageBox page) {
        // No grand total is printed when prices are not printed.
        if (!priced) {
            return;
        }
        BigDecimal importe = ZERO;
        for (BigDecimal total : vatAmounts) {
            importe = importe.add(total);
        }
        /* VAT included. */
        if (context.layout.taxIncluded) {
            // Slot 0 is skipped because its amounts carry no VAT or already include it. Each other
            // slot adds its VAT, plus its surcharge for grouped clients, each rounded to two
            // decimals half up; slot 1 at 100.00 with 21 and 5.2 adds 21.00 and 5.20.
            for (int i = 1; i < vatAmounts.length; i++) {
                importe = importe.add(
                    vatAmounts[i].multiply(vatRateAt(i)).divide(HUNDRED, 2, RoundingMode.HALF_UP));
                if (context.grouped) {
                    importe = importe.add(
                        vatAmounts[i].multiply(surchargeAt(i)).divide(HUNDRED, 2, RoundingMode.HALF_UP));
                }
            }
        }
        Cell totalCell = context.layout.totalsBlock.newCell();
        totalCell.setValue((Object) (context.layout.priceFormat.format(importe) + "  " + currencySymbol));
        page.addCell(totalCell);
    }

    /** Extra document fields. */

    private void writeExtraFields(PageBox page) {
        // Only keys declared by the contact section's field set are filled, each from the header
        // value with the same key; a null or absent value leaves the field unset.
        FieldSet extras = context.layout.contactSection.newFieldSet();
        page.addFieldSet(extras);
        Iterator keys = extras.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = context.headerFields.get(key);
            if (value != null) {
                extras.setValue(key, value);
            }
        }
    }

    /** Reuse the interleaved padding page. */

    private PageBox reusePage(int pages) {
        // The page index is recorded in rowFilter, and the layout's duplex page object is returned
        // instead of a new page.
        context.rowFilter.add(pages);
        return context.layout.duplexPage;
    }

    /* Report */

    /** Returns the given page, or null when the report is finished. */

    @Override
    public PageBox pageAt(int pages) {
        if (isFinished()) {
            return null;
        }
		/* Use the interleaved padding page. */
        if (!hasPendingContent() && context.layout.duplexPage != null && pages % 2 == 0) {
            return reusePage(pages);
        }
		/* Page selection. */
        PageBox page = context.layout.createDuplexPage();
        advancePage(pages);
        writeHeader(page);
        writeInfoBlock(page);
        writeTable(page);
        // The last page of each copy gets the second page part, the grand total and the extra
        // fields.
        if (!hasPendingContent()) {
            page.attach(context.layout.secondPage);
            writeTotal(page);
            writeExtraFields(page);
        }
        // Once an extra copy has started and the page index is at least copiesDone,
        // ReportBase.repeatBlock is applied to this page's table with the layout's copies setting.
        if (copiesDone > 0 && pages >= copiesDone) {
            ReportBase.repeatBlock(table, context.layout.bodyOffset, context.layout.copies);
        }
        return page;
    }

}
