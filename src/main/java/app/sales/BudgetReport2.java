/*
 * Builds a paged sales budget report for one document, keyed by year, series and number. The
 * constructor loads the header row into `owner.documentFields`, then the lines, observations,
 * notes and totals into `rows` and `notes`, and finally counts pages. While loading, each taxable
 * amount is added to `baseByRate` and `surchargeByRate`, which later drive due dates, discounts
 * and the tax summary. `pageAt` is then called with rising page indexes. It moves the `rowIndex`,
 * `noteIndex` and `copyIndex` cursors forward, draws the header, footer and line table, and adds
 * totals on the last page of each copy.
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
import lib.util.XArray;
import lib.util.XMap;

class BudgetReport2 extends PageSource {
    /**
     * Number of extra passes over the rows after the first one. Each pass resets the row and note
     * cursors in `advance`.
     */
    private int copyCount;
    /**
     * `TOTALMOB` amount from the header, forced to zero when the report is not valued. It is taxed
     * in `loadHeader` and added to `lineTotal` by `addMobTotal`.
     */
    private BigDecimal mobTotal;
    /**
     * Running sum of line `IMPORTE` values, kept only when valued. Carry-forward rows show the
     * value current at their point in `rows`; the gross row shows the final value.
     */
    private BigDecimal lineTotal = Numbers.ZERO;
    /**
     * Mixed list read by `fillRows`. It holds `FieldMap` entries (a line, a title row or a
     * due-date row), `String` continuation text, and `null` for blank lines.
     */
    private XArray rows = new XArray();
    /**
     * Note lines from `ReportBase.splitNotes`, printed after the rows run out, with `noteIndex` as
     * their cursor.
     */
    private XArray notes = new XArray();
    /**
     * Line table of the page being built, replaced by each `drawTable`. `hasPendingRows` checks
     * its remaining space.
     */
    private ReportTable table;
    private int copyIndex;
    private int rowIndex;
    private int noteIndex;
    /**
     * Page number within the current copy. `countPages` sets it to 0 so the first `advance` makes
     * it 1, and each new copy restarts it at 1.
     */
    private int pageNumber;
    /**
     * Computed once from the complete rows and notes, so every copy shows the same total.
     */
    private int pageCount;
    private boolean valued;
    // taxable base per VAT type; index 0 holds the untaxed base
    private BigDecimal[] baseByRate = { Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO };
    // index 0 carries no surcharge and is never used
    private BigDecimal[] surchargeByRate = { null, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO };
    /**
     * Guards the shape check on each due-date entry in `addPaymentSchedule`.
     */
    private static final boolean assertionsDisabled = !BudgetReport3.class.desiredAssertionStatus();
    /**
     * Shared holder of the document fields, the configuration, the line-field factory, the
     * page-break marker and the mail setup that this report fills.
     */
    final DocumentReportModule owner;

    /**
     * The steps must keep this order. `loadHeader` stores `IVA`, `REQUIV` and `IVAPOR1`–`IVAPOR4`,
     * which `readLine` reads for every line. `loadContent` needs the header bases, and
     * `countPages` needs the finished row and note lists. `NUMCOPIAS` is unboxed into an `int`, so
     * a missing value throws `NullPointerException`.
     */
    BudgetReport2(DocumentReportModule documentreportmodule, Rectangle rectangle, XMap xmap) throws SQLException {
        super(rectangle);
        owner = documentreportmodule;
        // `documentConfig` is replaced first because every later step reads its layout, labels and
        // formats.
        documentreportmodule.documentConfig = new DocumentReport(documentreportmodule, rectangle, xmap.getInteger("FORMATO"));
        copyCount = xmap.getInteger("NUMCOPIAS");
        valued = xmap.getBoolean("VALORAR");
        Integer integer = xmap.getInteger("ANYO");
        String s = xmap.getString("SERIE");
        Integer integer1 = xmap.getInteger("NUMERO");
        loadHeader(integer, s, integer1);
        loadContent(integer, s, integer1);
        countPages();
    }

    /**
     * Runs one joined query for the document and copies its columns into `owner.documentFields`.
     * It also seeds the bases with the header amount and sets up mail. If no row matches, it
     * throws `SQLException`.
     */
    private void loadHeader(Integer integer, String s, Integer integer1) throws SQLException {
        PreparedStatement preparedstatement = owner.prepare("SELECT FECHA,CLIENTE,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,DNICIF,TELEFONO,REFERENCIA,Y.NOMBRE,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,C.ENOMBREF,C.ENOMBREC,C.EDOMICILIO,C.EDOMICILIO2,C.ECPOSTAL,C.EPOBLACION,C.EPROVINCIA,C.EPAIS,C.IVA,C.REQUIV,CX.NOMBREF,CX.NOMBREC,CX.DOMICILIO,CX.DOMICILIO2,CX.CPOSTAL,CX.POBLACION,CX.PROVINCIA,CX.PAIS,CX.DNICIF,CX.TELEFONO1,CX.TELEFONO2,C.VACINID1,C.VACINIM1,C.VACFIND1,C.VACFINM1,C.VACINID2,C.VACINIM2,C.VACFIND2,C.VACFINM2,C.DFPAGO1,C.DFPAGO2,F.NOMBRE,F.OBSERV,F.TIPO,F.DIASVEN,M.SIMBOLO,TOTALMOB,RETBASE,RETPOR,RETIMP,OBSERV,G.TIPOIVA,I.IVAPOR1,I.IVAPOR2,I.IVAPOR3,I.IVAPOR4,RX.NOMBREF,RX.EMAIL,R.MAILBCC,R.MAILSMTP,R.MAILPORT,R.MAILSECUR,R.MAILTRUST,R.MAILUSER,R.MAILPASS FROM PRESUPUESTOS,PRESUPSERIES S,IVASREP I,CLIENTES C,CONTACTOS CX,REPRESENTANTES R,CONTACTOS RX,FORMASPAGO F,MONEDAS M,PROYECTOS Y,PARGEST G WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO AND CLIENTE=C.CODIGO AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO AND REPRESENTANTE=R.CODIGO AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO AND FORMAPAGO=F.CODIGO AND MONEDA=M.CODIGO AND PROYECTO=Y.CODIGO AND 1=G.CODIGO");
        Throwable throwable = null;
        try {
            // Parameters are bound in placeholder order: year, series, number.
            int i = 1;
            preparedstatement.setObject(i++, integer);
            preparedstatement.setObject(i++, s);
            preparedstatement.setObject(i++, integer1);
            ResultSet resultset = preparedstatement.executeQuery();
            if (!resultset.next())
                throw new SQLException("No se ha encontrado el registro.");
            Integer integer2 = (Integer) resultset.getObject("CLIENTE");
            // The key is joined as year-series.number. For example, year 7, series "B" and number
            // 15 give "7-B.15".
            owner.documentFields.put("DOCUMENTO", integer + "-" + s + "." + integer1);
            owner.documentFields.put("FECHA", resultset.getObject("FECHA"));
            owner.documentFields.put("CLIENTE", integer2);
            // address columns: the document's own, the client's contact or the client's shipping data
            String s1 = integer2 == null ? "" : owner.documentConfig.fiscalAddress ? "CX." : "C.E";
            // Each name is the prefix plus the column. With no client, `NOMBREF` is read from the
            // document itself; with a client it is `CX.NOMBREF` when `fiscalAddress` is set,
            // otherwise `C.ENOMBREF`.
            owner.documentFields.put("NOMBREF", resultset.getString(s1 + "NOMBREF"));
            owner.documentFields.put("NOMBREC", resultset.getString(s1 + "NOMBREC"));
            owner.documentFields.put("DOMICILIO", resultset.getString(s1 + "DOMICILIO"));
            owner.documentFields.put("DOMICILIO2", resultset.getString(s1 + "DOMICILIO2"));
            owner.documentFields.put("CPOSTAL", resultset.getString(s1 + "CPOSTAL"));
            owner.documentFields.put("POBLACION", resultset.getString(s1 + "POBLACION"));
            owner.documentFields.put("PROVINCIA", resultset.getString(s1 + "PROVINCIA"));
            owner.documentFields.put("PAIS", resultset.getString(s1 + "PAIS"));
            owner.documentFields.put("TELEFONO", getPhone(resultset));
            // With a client, the tax id comes from the client's contact row; otherwise it comes
            // from the document.
            owner.documentFields.put("DNICIF", resultset.getString(integer2 == null ? "DNICIF" : "CX.DNICIF"));
            owner.documentFields.put("REFERENCIA", getReference(resultset));
            owner.documentFields.put("FORMAPAGO", resultset.getString("F.NOMBRE"));
            owner.documentFields.put("FPOBSERV", resultset.getString("F.OBSERV"));
            owner.documentFields.put("F.TIPO", resultset.getObject("F.TIPO"));
            owner.documentFields.put("F.DIASVEN", resultset.getString("F.DIASVEN"));
            owner.documentFields.put("VACINID1", resultset.getObject("C.VACINID1"));
            owner.documentFields.put("VACINIM1", resultset.getObject("C.VACINIM1"));
            owner.documentFields.put("VACFIND1", resultset.getObject("C.VACFIND1"));
            owner.documentFields.put("VACFINM1", resultset.getObject("C.VACFINM1"));
            owner.documentFields.put("VACINID2", resultset.getObject("C.VACINID2"));
            owner.documentFields.put("VACINIM2", resultset.getObject("C.VACINIM2"));
            owner.documentFields.put("VACFIND2", resultset.getObject("C.VACFIND2"));
            owner.documentFields.put("VACFINM2", resultset.getObject("C.VACFINM2"));
            owner.documentFields.put("DFPAGO1", resultset.getObject("C.DFPAGO1"));
            owner.documentFields.put("DFPAGO2", resultset.getObject("C.DFPAGO2"));
            owner.documentFields.put("DTOCOM", resultset.getObject("DTOCOM"));
            owner.documentFields.put("DTOESP", resultset.getObject("DTOESP"));
            owner.documentFields.put("DTOPPAG", resultset.getObject("DTOPPAG"));
            owner.documentFields.put("PORTES", resultset.getObject("PORTES"));
            owner.documentFields.put("EMBALAJES", resultset.getObject("EMBALAJES"));
            owner.documentFields.put("MONEDA", resultset.getString("M.SIMBOLO"));
            // With no client, the document is treated as taxed without surcharge, so lines use
            // their own `TIPOIVA` and never add to `surchargeByRate`.
            if (integer2 == null) {
                owner.documentFields.put("IVA", Boolean.valueOf(true));
                owner.documentFields.put("REQUIV", Boolean.valueOf(false));
            } else {
                owner.documentFields.put("IVA", resultset.getObject("C.IVA"));
                owner.documentFields.put("REQUIV", resultset.getObject("C.REQUIV"));
            }
            // The retention base and percent are stored only for a valued report; the amount
            // always, as computeTaxTotal reads it for the due dates of any report.
            if (valued) {
                owner.documentFields.put("RETBASE", resultset.getObject("RETBASE"));
                owner.documentFields.put("RETPOR", resultset.getObject("RETPOR"));
            }
            owner.documentFields.put("RETIMP", resultset.getObject("RETIMP"));
            owner.documentFields.put("REPRESENTANTE", resultset.getString("RX.NOMBREF"));
            owner.documentFields.put("OBSERV", resultset.getString("OBSERV"));
            // When the report is not valued, the zero value skips the block below, so the header
            // amount never enters the bases.
            mobTotal = valued ? resultset.getBigDecimal("TOTALMOB") : Numbers.ZERO;
            // The header amount is taxed at `G.TIPOIVA` when the document is taxed, otherwise at
            // index 0. For example, type 2 and 100 add 100 to `baseByRate[2]`, and also to
            // `surchargeByRate[2]` when `REQUIV` is set.
            if (mobTotal.signum() != 0) {
                int j = 0;
                if (owner.documentFields.getBoolean("IVA"))
                    j = resultset.getInt("G.TIPOIVA");
                baseByRate[j] = baseByRate[j].add(mobTotal);
                if (j != 0 && owner.documentFields.getBoolean("REQUIV"))
                    surchargeByRate[j] = surchargeByRate[j].add(mobTotal);
            }
            // Stores the series rates `IVAPOR1` to `IVAPOR4`. A null rate makes `getIvaPercent`
            // fall back to the report configuration.
            for (int k = 1; k <= 4; k++)
                owner.documentFields.put("IVAPOR" + k, resultset.getBigDecimal("I.IVAPOR" + k));

            loadMailSettings(resultset);
        } catch (Throwable throwable1) {
            // The error is kept so that a failure while closing in `finally` is attached to it as
            // suppressed rather than replacing it.
            throwable = throwable1;
            throw throwable1;
        } finally {
            if (preparedstatement != null)
                if (throwable != null)
                    try {
                        preparedstatement.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                else
                    preparedstatement.close();
        }
    }

    /**
     * With no client, returns the document's own phone. Otherwise it joins the contact's two
     * phones: "1" and "2" give "1, 2", a single phone stands alone, and none gives null.
     */
    protected String getPhone(ResultSet resultset) throws SQLException {
        if (resultset.getObject("CLIENTE") == null)
            return resultset.getString("TELEFONO");
        StringBuilder stringbuilder = new StringBuilder();
        String s = resultset.getString("CX.TELEFONO1");
        if (s != null)
            stringbuilder.append(s);
        s = resultset.getString("CX.TELEFONO2");
        if (s != null) {
            if (stringbuilder.length() > 0)
                stringbuilder.append(", ");
            stringbuilder.append(s);
        }
        return stringbuilder.length() == 0 ? null : stringbuilder.toString();
    }

    /**
     * Reads the representative's mail settings and builds an `SmtpMailer` only when both the
     * address and the server are non-blank. Otherwise `owner.printerSetup` is left as it was.
     */
    private void loadMailSettings(ResultSet resultset) throws SQLException {
        String s = resultset.getString("RX.EMAIL");
        String s1 = resultset.getString("R.MAILBCC");
        String s2 = resultset.getString("R.MAILSMTP");
        Integer integer = (Integer) resultset.getObject("R.MAILPORT");
        String s3 = resultset.getString("R.MAILSECUR");
        boolean flag = resultset.getBoolean("R.MAILTRUST");
        String s4 = resultset.getString("R.MAILUSER");
        byte abyte0[] = resultset.getBytes("R.MAILPASS");
        if (s != null && s2 != null && !s.trim().isEmpty() && !s2.trim().isEmpty())
            owner.printerSetup = new SmtpMailer(s2, integer, s4, abyte0, s3, flag, s, s1);
    }

    /**
     * Combines the reference and the project name. "R1" and "P" give "R1 - P"; if either one is
     * null, the other is returned alone, possibly null.
     */
    private String getReference(ResultSet resultset) throws SQLException {
        String s = resultset.getString("REFERENCIA");
        String s1 = resultset.getString("Y.NOMBRE");
        if (s == null)
            return s1;
        else
            return s1 != null ? s + " - " + s1 : s;
    }

    /**
     * Lines come first so observations follow them in `rows`. Notes are added as configured
     * observations, then the payment-method remark when `showPaymentMethod` is set. `buildTotals`
     * runs last because it needs the final `lineTotal` and bases.
     */
    private void loadContent(Integer integer, String s, Integer integer1) throws SQLException {
        loadLines(integer, s, integer1);
        addObservations(owner.documentFields.getString("OBSERV"));
        addNotes(owner.documentConfig.observations);
        if (owner.documentConfig.showPaymentMethod)
            addNotes(owner.documentFields.getString("FPOBSERV"));
        buildTotals();
    }

    private void loadLines(Integer integer, String s, Integer integer1) {
        // `i` counts rows placed on the current page; `j` is its usable capacity. For example, 20
        // table lines give `j` = 18, and the 19th row starts a new page behind a carry-forward
        // row.
        int i = 0;
        // two lines per page are kept for the carried-forward subtotal
        int j = owner.documentConfig.lineTable.lineCount() - 2;
        // The first parameter is the article language for the description match; the next three
        // are the document key.
        SQLQuery sqlquery = owner.query("SELECT ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA,OBSERV,A.NOMBRE,A.DESCRIP,A.CBARRAS,A.MEDIDA,A.UNICAJA,A.REQUIV,I.DESCRIP FROM PRESUPLIN,ARTICULOS A,ARTIDIOMAS I WHERE ARTICULO=A.CODIGO AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA AND NOT INVISIBLE ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        Throwable throwable = null;
        try {
            int k = 1;
            sqlquery.set(k++, owner.documentConfig.articleLanguage);
            sqlquery.set(k++, integer);
            sqlquery.set(k++, s);
            sqlquery.set(k++, integer1);
            sqlquery.run();
            while (sqlquery.hasNext()) {
                FieldMap fieldmap = readLine(sqlquery);
                LinkedList linkedlist = owner.documentConfig.lineTable.wrap("NOMBRE", fieldmap.getString("NOMBRE"));
                // When `saveFlag` is off and a description wraps, a trailing null is queued. It
                // becomes a blank separator row, which is dropped if it would open a page.
                if (!owner.documentConfig.saveFlag && linkedlist.size() > 1)
                    linkedlist.add(null);
                // The page break is checked before `accumulate`, so the carry-forward amount
                // covers only the lines printed above it.
                if (i >= j) {
                    addSubtotalRow();
                    i = 0;
                }
                accumulate(fieldmap);
                // The first wrapped line stays in the line's `FieldMap`; the rest follow as plain
                // `String` rows.
                fieldmap.put("NOMBRE", linkedlist.removeFirst());
                rows.add(fieldmap);
                i++;
                while (!linkedlist.isEmpty()) {
                    if (i < j) {
                        String s1 = (String) linkedlist.removeFirst();
                        // Null or empty continuation text is skipped when it would be the first
                        // row of a page (`i` == 0). Anywhere else it is kept as a blank row.
                        if (i > 0 || s1 != null && s1.length() > 0) {
                            i++;
                            rows.add(s1);
                        }
                    } else {
                        // A full page here does not consume the pending text. The loop retries it
                        // on the next page.
                        addSubtotalRow();
                        i = 0;
                    }
                }
                // The cursor is moved explicitly at the end of each iteration, after `hasNext`
                // confirmed a current row.
                sqlquery.next();
            }
        } catch (Throwable throwable1) {
            throwable = throwable1;
            throw throwable1;
        } finally {
            if (sqlquery != null)
                if (throwable != null)
                    try {
                        sqlquery.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                else
                    sqlquery.close();
        }
    }

    /**
     * Turns the current query row into a line map and adds its amount to the VAT and surcharge
     * bases. This runs whether or not the report is valued, so the due dates always have bases.
     */
    private FieldMap readLine(SQLQuery sqlquery) {
        Object obj = sqlquery.get("ARTICULO");
        Object obj1 = sqlquery.get("OBSERV");
        StringBuilder stringbuilder = new StringBuilder();
        // A line without an article prints its free-text name. Otherwise the language description
        // is used, then the article description, then the article name.
        if (obj == null) {
            stringbuilder.append(sqlquery.get("NOMBRE"));
        } else {
            String s = sqlquery.getString("I.DESCRIP");
            if (s == null) {
                s = sqlquery.getString("A.DESCRIP");
                if (s == null)
                    s = sqlquery.getString("A.NOMBRE");
            }
            stringbuilder.append(s);
        }
        if (obj1 != null) {
            stringbuilder.append(" ");
            stringbuilder.append(obj1);
        }
        if (owner.documentConfig.barcode != null && sqlquery.get("A.CBARRAS") != null)
            stringbuilder.append("\n" + owner.documentConfig.barcode + ": " + sqlquery.get("A.CBARRAS"));
        // Builds the discount text that `readLine` places in the `DESCUENTO` column.
        String s1 = DiscountGroup.formatDiscounts(sqlquery, owner.documentConfig.decimalComma);
        // discounts too wide for their column go into the description
        if (owner.documentConfig.discount != null && s1 != null && !owner.documentConfig.lineTable.fits("DESCUENTO", s1)) {
            stringbuilder.append("\n" + owner.documentConfig.discount + ":  " + s1);
            // The column then shows "..." while the full text sits below the description.
            s1 = "...";
        }
        BigDecimal bigdecimal = sqlquery.getBigDecimal("UNIDADES");
        BigDecimal bigdecimal1 = sqlquery.getBigDecimal("A.UNICAJA");
        Integer integer = (Integer) sqlquery.get("CAJAS");
        BigDecimal bigdecimal2 = sqlquery.getBigDecimal("PRECIO");
        BigDecimal bigdecimal3 = sqlquery.getBigDecimal("DESCUENTO");
        BigDecimal bigdecimal4 = ArticlePricing.applyDiscountTotal(bigdecimal, bigdecimal2, bigdecimal3);
        FieldMap fieldmap = owner.lineFields.create();
        fieldmap.put("ARTICULO", obj);
        fieldmap.put("NOMBRE", stringbuilder.toString());
        fieldmap.put("CAJAS", StockLookup.boxCount(bigdecimal, bigdecimal1, integer));
        // Box size is stored only when non-zero, and always as a positive value.
        if (bigdecimal1 != null && bigdecimal1.signum() != 0)
            fieldmap.put("UNICAJA", bigdecimal1.abs());
        fieldmap.put("UNIDADES", bigdecimal);
        fieldmap.put("MEDIDA", sqlquery.get("A.MEDIDA"));
        fieldmap.put("PRECIO", bigdecimal2);
        fieldmap.put("DESCUENTO", s1);
        fieldmap.put("NETO", ArticlePricing.applyDiscountTotal(Numbers.ONE, bigdecimal2, bigdecimal3));
        fieldmap.put("IMPORTE", bigdecimal4);
        // The VAT type is 0 when the document is untaxed. Otherwise the line's `TIPOIVA` selects
        // the base. For example, type 1 and amount 50 add 50 to `baseByRate[1]`.
        int i = 0;
        if (owner.documentFields.getBoolean("IVA"))
            i = sqlquery.getInt("TIPOIVA");
        baseByRate[i] = baseByRate[i].add(bigdecimal4);
        if (i > 0) {
            fieldmap.put("IVAPOR", getIvaPercent(i));
            boolean flag = owner.documentFields.getBoolean("REQUIV");
            Boolean boolean1 = (Boolean) sqlquery.get("A.REQUIV");
            // Surcharge applies when the document has `REQUIV` and the article either leaves
            // `REQUIV` null or sets it true.
            if (flag && (boolean1 == null || boolean1.booleanValue()))
                surchargeByRate[i] = surchargeByRate[i].add(bigdecimal4);
        }
        return fieldmap;
    }

    /**
     * The series rate stored by `loadHeader` wins; when it is null, the configured rate for the
     * type `i` is used.
     */
    private BigDecimal getIvaPercent(int i) {
        BigDecimal bigdecimal = owner.documentFields.getBigDecimal("IVAPOR" + i);
        if (bigdecimal == null)
            bigdecimal = owner.reportConfig.getRate(i).getVatPercent();
        return bigdecimal;
    }

    private BigDecimal getSurchargePercent(int i) {
        return owner.reportConfig.getRate(i).getSurchargePercent();
    }

    private void accumulate(FieldMap fieldmap) {
        if (valued)
            lineTotal = lineTotal.add(fieldmap.getBigDecimal("IMPORTE"));
    }

    /**
     * Appends the wrapped document observation. A blank line goes first when `needsBlankLine` asks
     * for one. Empty wrapped lines are skipped at the start of a page: with 20 lines and 40 rows,
     * `40 % 20` is 0, so an empty line is dropped.
     */
    private void addObservations(String s) {
        if (s != null) {
            if (ReportBase.needsBlankLine(rows, owner.documentConfig.lineTable))
                rows.add(null);
            int i = owner.documentConfig.lineTable.lineCount();
            for (String s1 : (LinkedList<String>) owner.documentConfig.lineTable.wrap("NOMBRE", s)) {
                if (s1.length() != 0 || rows.size() % i > 0)
                    rows.add(s1);
            }

        }
    }

    private void addNotes(String s) {
        if (s != null)
            notes.addAll(ReportBase.splitNotes(owner.documentConfig.lineTable, s));
    }

    /**
     * Pads the current page with nulls so the carry-forward row lands on its last line. With 20
     * lines and 38 rows, `i` = 18: one null is added, then the row goes in at position 39.
     */
    private void addSubtotalRow() {
        int i = rows.size() % owner.documentConfig.lineTable.lineCount();
        int j = owner.documentConfig.lineTable.lineCount() - 1;
        do {
            if (i++ >= j)
                break;
            rows.add(null);
        } while (true);
        rows.add(makeTitleRow(owner.documentConfig.carryForward, lineTotal));
    }

    /**
     * Order matters. `addMobTotal` adds to `lineTotal` before the gross row reads it, and the
     * discounts change the bases before the charges are added, so the charges stay undiscounted.
     * The rows are cleared afterwards when hidden, but the base changes remain and still feed
     * `drawTotals`.
     */
    private void buildTotals() throws SQLException {
        XArray xarray = new XArray();
        addPaymentSchedule(xarray);
        addMobTotal(xarray);
        xarray.add(makeTitleRow(owner.documentConfig.grossAmount, lineTotal));
        addDiscount(xarray, owner.documentConfig.commercialDiscount, "DTOCOM");
        addDiscount(xarray, owner.documentConfig.specialDiscount, "DTOESP");
        addDiscount(xarray, owner.documentConfig.paymentDiscount, "DTOPPAG");
        SalesParams salesparams = owner.connectionInfo.getSalesParams();
        addCharge(xarray, owner.documentConfig.shippingCharge, owner.documentFields.getBigDecimal("PORTES"), salesparams.getIvaPortsId());
        addCharge(xarray, owner.documentConfig.packagingCharge, owner.documentFields.getBigDecimal("EMBALAJES"), salesparams.getIvaPackagingId());
        if (!valued || !owner.documentConfig.lineTable.hasColumn("IMPORTE"))
            xarray.clear();
        ReportBase.appendTotals(rows, xarray, notes, owner.documentConfig.lineTable, 110);
    }

    /**
     * Turns each due-date pair into a row with `FECHA` and `IMPORTE` for `fillRows`. A trailing
     * null then separates the schedule from the totals.
     */
    private void addPaymentSchedule(XArray xarray) throws SQLException {
        if (!owner.documentConfig.showDueDate)
            return;
        for (Iterator iterator = DueDateCalculator.calculate(owner.documentFields.getDate("FECHA"), computeTaxTotal(), owner.documentFields.getInt("F.TIPO"), owner.documentFields.getString("F.DIASVEN"), owner.documentFields.getInteger("VACINID1"), owner.documentFields.getInteger("VACINIM1"), owner.documentFields.getInteger("VACFIND1"), owner.documentFields.getInteger("VACFINM1"), owner.documentFields.getInteger("VACINID2"), owner.documentFields.getInteger("VACINIM2"), owner.documentFields.getInteger("VACFIND2"), owner.documentFields.getInteger("VACFINM2"), owner.documentFields.getInteger("DFPAGO1"), owner.documentFields.getInteger("DFPAGO2")).iterator(); iterator.hasNext();) {
            // each entry holds a due date and its amount
            XArray xarray1 = (XArray) iterator.next();
            if (!assertionsDisabled && xarray1.size() != 2)
                throw new AssertionError();
            FieldMap fieldmap = owner.lineFields.create();
            fieldmap.put("FECHA", xarray1.get(0));
            fieldmap.put("IMPORTE", xarray1.get(1));
            xarray.add(fieldmap);
        }

        xarray.add(null);
    }

    /**
     * Starts from the untaxed base minus `RETIMP`. It then adds each non-zero taxed base plus its
     * VAT, rounded half up to two places, plus the surcharge when `REQUIV` is set. For example,
     * base 100 at 21 % gives 100 + 21.00 = 121.00.
     */
    private BigDecimal computeTaxTotal() {
        boolean flag = owner.documentFields.getBoolean("REQUIV");
        BigDecimal bigdecimal = owner.documentFields.getBigDecimal("RETIMP");
        BigDecimal bigdecimal1 = baseByRate[0].subtract(bigdecimal);
        for (int i = 1; i < baseByRate.length; i++)
            if (baseByRate[i].signum() != 0) {
                bigdecimal1 = bigdecimal1.add(baseByRate[i]).add(baseByRate[i].multiply(getIvaPercent(i)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
                if (flag)
                    bigdecimal1 = bigdecimal1.add(surchargeByRate[i].multiply(getSurchargePercent(i)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
            }

        return bigdecimal1;
    }

    /**
     * Adds the header amount as its own row and into `lineTotal`. It does nothing when the report
     * is not valued or the amount is zero.
     */
    private void addMobTotal(XArray xarray) {
        if (!valued || mobTotal.signum() == 0)
            return;
        xarray.add(makeTitleRow(owner.documentConfig.totalMobile, mobTotal));
        lineTotal = lineTotal.add(mobTotal);
    }

    /**
     * A non-null `TITULO` is what makes `fillRows` print a map as a label-and-amount row followed
     * by column separators.
     */
    private FieldMap makeTitleRow(String s, BigDecimal bigdecimal) {
        FieldMap fieldmap = owner.lineFields.create();
        fieldmap.put("TITULO", s + ":");
        fieldmap.put("IMPORTE", bigdecimal);
        return fieldmap;
    }

    /**
     * Takes the percentage stored under `s1`. It is skipped when there is no label or the rate is
     * zero. Each base loses its rounded share, and the row shows the sum of those shares negated.
     * For example, bases 100 and 50 at 10 % give -15.00 and leave 90 and 45; a later 5 % then
     * applies to 90, not 100.
     */
    private void addDiscount(XArray xarray, String s, String s1) {
        BigDecimal bigdecimal = owner.documentFields.getBigDecimal(s1);
        if (s == null || bigdecimal.signum() == 0)
            return;
        BigDecimal bigdecimal1 = Numbers.ZERO;
        for (int i = 0; i < baseByRate.length; i++) {
            BigDecimal bigdecimal2 = baseByRate[i].multiply(bigdecimal).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
            baseByRate[i] = baseByRate[i].subtract(bigdecimal2);
            bigdecimal1 = bigdecimal1.add(bigdecimal2);
        }

        // Surcharge bases shrink by the same rate but do not count toward the displayed discount.
        for (int j = 1; j < surchargeByRate.length; j++) {
            surchargeByRate[j] = surchargeByRate[j].subtract(surchargeByRate[j].multiply(bigdecimal).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
        }

        FieldMap fieldmap = owner.lineFields.create();
        xarray.add(fieldmap);
        fieldmap.put("TITULO", s + "  " + owner.documentConfig.percentFormat.format(bigdecimal) + " %:");
        fieldmap.put("IMPORTE", bigdecimal1.negate());
    }

    /**
     * A non-zero charge is taxed at the given VAT id when the document is taxed, otherwise it goes
     * to the untaxed base. The row is added only when the table has an `IMPORTE` column.
     */
    private void addCharge(XArray xarray, String s, BigDecimal bigdecimal, Integer integer) {
        if (bigdecimal.signum() == 0)
            return;
        int i = 0;
        if (integer != null && owner.documentFields.getBoolean("IVA"))
            i = integer.intValue();
        baseByRate[i] = baseByRate[i].add(bigdecimal);
        if (i > 0 && owner.documentFields.getBoolean("REQUIV"))
            surchargeByRate[i] = surchargeByRate[i].add(bigdecimal);
        if (!owner.documentConfig.lineTable.hasColumn("IMPORTE"))
            return;
        FieldMap fieldmap = owner.lineFields.create();
        xarray.add(fieldmap);
        fieldmap.put("TITULO", s + ":");
        fieldmap.put("IMPORTE", bigdecimal);
    }

    /**
     * Counts pages over the complete rows and notes; the result is used for every copy.
     */
    private void countPages() {
        pageCount = ReportBase.countPages(rows, notes, owner.documentConfig.lineTable, 110);
        pageNumber = 0;
    }

    private boolean isDone() {
        return !hasPendingRows() && !hasCopiesLeft();
    }

    /**
     * Besides unprinted rows or notes, it reports pending while the current table lacks the space
     * the totals need, so they move to another page.
     */
    private boolean hasPendingRows() {
        return rowIndex < rows.size() || noteIndex < notes.size() || !ReportBase.hasSpace(table, 110);
    }

    private boolean hasCopiesLeft() {
        return copyIndex < copyCount;
    }

    /**
     * Either moves to the next page of the current copy, or rewinds the cursors for a new copy.
     * `pageAt` checks `isDone` first, so at least one branch applies there.
     */
    private void advance(int i) {
        if (hasPendingRows())
            pageNumber++;
        else if (hasCopiesLeft()) {
            noteIndex = 0;
            rowIndex = 0;
            pageNumber = 1;
            copyIndex++;
        } else {
            throw new AssertionError();
        }
        // Records the page index `i` once, for the first page of a later copy, while
        // `owner.pageBreak` still holds `Integer.MAX_VALUE`.
        if (copyIndex > 0 && owner.pageBreak == 0x7fffffff)
            owner.pageBreak = i;
    }

    /**
     * Records the index in `owner.rowFilter` and returns the configured back page in place of a
     * content page.
     */
    private PageBox skipPage(int i) {
        owner.rowFilter.add(i);
        return owner.documentConfig.backPage;
    }

    /**
     * Stacks the non-null address fields in one cell, with postal code and town sharing a line. A
     * second cell with the same bounds shows the client code at the bottom right.
     */
    private void drawHeader(PageBox pagebox) {
        Cell cell = owner.documentConfig.headerBox.create();
        String s = "";
        if ((s = owner.documentFields.getString("NOMBREF")) != null)
            cell.add((Object) s);
        if ((s = owner.documentFields.getString("NOMBREC")) != null)
            cell.add((Object) s);
        if ((s = owner.documentFields.getString("DOMICILIO")) != null)
            cell.add((Object) s);
        if ((s = owner.documentFields.getString("DOMICILIO2")) != null)
            cell.add((Object) s);
        if (!owner.documentFields.isNull("CPOSTAL") || !owner.documentFields.isNull("POBLACION")) {
            if ((s = owner.documentFields.getString("CPOSTAL")) != null)
                cell.add(s + "  ");
            if ((s = owner.documentFields.getString("POBLACION")) != null)
                cell.add(s);
            cell.newLine();
        }
        if ((s = owner.documentFields.getString("PROVINCIA")) != null)
            cell.add((Object) s);
        if ((s = owner.documentFields.getString("PAIS")) != null)
            cell.add((Object) s);
        pagebox.add(cell);
        Integer integer = (Integer) owner.documentFields.get("CLIENTE");
        if (integer != null) {
            Cell cell1 = new Cell(cell.getBounds());
            cell1.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
            cell1.add((Object) ("C\u00f3d: " + integer + " "));
            pagebox.add(cell1);
        }
    }

    private void drawFooter(PageBox pagebox) {
        ReportTable reporttable = owner.documentConfig.headerTable.create();
        reporttable.set("DOCUMENTO", owner.documentFields.get("DOCUMENTO"));
        reporttable.set("FECHA", owner.documentFields.get("FECHA"));
        // Shows the page label, for example "2  /  5".
        reporttable.set("PAGINA", (Object) (pageNumber + "  /  " + pageCount));
        reporttable.put("DNICIF", owner.documentFields.get("DNICIF"));
        reporttable.put("TELEFONO", owner.documentFields.get("TELEFONO"));
        pagebox.add(reporttable);
    }

    /**
     * Each page gets a fresh line table: rows fill it first, then notes use the space left.
     */
    private void drawTable(PageBox pagebox) {
        table = owner.documentConfig.lineTable.create();
        pagebox.add(table);
        fillRows();
        updateNoteIndex();
    }

    /**
     * Adds a right-aligned `TITULO` column over the `NOMBRE` area and the due-date columns. It
     * then prints rows until the table is full, leaving `rowIndex` at the first unprinted row. A
     * null row fails the `instanceof` test and prints as a blank line.
     */
    private void fillRows() {
        Rectangle rectangle = table.getColumnBounds("NOMBRE");
        table.addColumn("TITULO", FontStyle.TITLE, rectangle.x, rectangle.width, Alignment.RIGHT);
        table.addColumn("VENCIMIENTO", FontStyle.DUE_DATE, -1, Alignment.RIGHT);
        table.addColumn("XVENCIMIENTO", FontStyle.DUE_DATE, owner.documentConfig.amountFormat);
        table.setTextBounds(rectangle);
        for (; rowIndex < rows.size() && table.remainingRows() > 0; rowIndex++) {
            Object obj = rows.get(rowIndex);
            if (obj instanceof FieldMap) {
                FieldMap fieldmap = (FieldMap) obj;
                if (!fieldmap.isNull("TITULO")) {
                    table.set("TITULO", fieldmap.get("TITULO"));
                    if (valued)
                        table.put("IMPORTE", fieldmap.get("IMPORTE"));
                    table.newRow();
                    // After a title row, each shown numeric column gets a separator.
                    String as[] = {"CAJAS", "UNICAJA", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE"};
                    for (int i = 0; i < as.length; i++)
                        if (table.showsColumn(as[i]))
                            table.separator(as[i], as[i]);

                } else if (!fieldmap.isNull("FECHA")) {
                    String s = owner.documentConfig.dueDate + "  " + owner.documentConfig.dueDateFormat.format(fieldmap.get("FECHA")) + ":  ";
                    table.set("VENCIMIENTO", (Object) s);
                    table.set("XVENCIMIENTO", fieldmap.get("IMPORTE"));
                    table.highlight("XVENCIMIENTO", "XVENCIMIENTO");
                } else {
                    table.put("ARTICULO", fieldmap.get("ARTICULO"));
                    table.set("NOMBRE", fieldmap.get("NOMBRE"));
                    BigDecimal bigdecimal = fieldmap.getBigDecimal("UNIDADES");
                    BigDecimal bigdecimal1 = fieldmap.getBigDecimal("PRECIO");
                    // Quantities print only for non-zero units. Prices print only when valued and
                    // the price is non-zero: units 0 at price 5 show price, discount and net but
                    // no amount.
                    if (bigdecimal.signum() != 0) {
                        table.put("CAJAS", fieldmap.get("CAJAS"));
                        table.put("UNICAJA", fieldmap.get("UNICAJA"));
                        table.put("UNIDADES", bigdecimal);
                        table.put("MEDIDA", fieldmap.get("MEDIDA"));
                        if (valued && bigdecimal1.signum() != 0) {
                            table.put("IMPORTE", fieldmap.get("IMPORTE"));
                            table.put("IVAPOR", fieldmap.get("IVAPOR"));
                        }
                    }
                    if (valued && bigdecimal1.signum() != 0) {
                        table.put("PRECIO", bigdecimal1);
                        table.put("DESCUENTO", fieldmap.get("DESCUENTO"));
                        table.put("NETO", fieldmap.get("NETO"));
                    }
                    table.endRow();
                }
            } else {
                table.set("NOMBRE", (Object) (String) obj);
                table.newRow();
            }
        }

    }

    /**
     * Notes continue from `noteIndex` in whatever space the rows left.
     */
    private void updateNoteIndex() {
        noteIndex = ReportBase.fillNotes(rows, rowIndex, notes, noteIndex, table);
    }

    /**
     * When not valued, only the empty panel is drawn. Otherwise there is one row per non-zero
     * base, and the total adds each base, its VAT and any surcharge. For example, base 90 at 21 %
     * gives 18.90 and a total of 108.90. With a retention the panel splits: the left shows 108.90
     * and the right 108.90 minus `RETIMP`.
     */
    private void drawTotals(PageBox pagebox) {
        if (!valued) {
            pagebox.add(owner.documentConfig.totalPanel);
            return;
        }
        boolean flag = owner.documentFields.getBoolean("REQUIV");
        ReportTable reporttable = owner.documentConfig.baseTable.create();
        BigDecimal bigdecimal = Numbers.ZERO;
        if (baseByRate[0].signum() != 0) {
            bigdecimal = bigdecimal.add(baseByRate[0]);
            reporttable.set("BASE", baseByRate[0]);
            reporttable.newRow();
        }
        for (int i = 1; i < baseByRate.length; i++)
            if (baseByRate[i].signum() != 0) {
                reporttable.set("BASE", baseByRate[i]);
                bigdecimal = bigdecimal.add(baseByRate[i]);
                BigDecimal bigdecimal1 = getIvaPercent(i);
                BigDecimal bigdecimal3 = baseByRate[i].multiply(bigdecimal1).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                reporttable.set("IVAPOR", bigdecimal1);
                reporttable.set("IVAIMP", bigdecimal3);
                bigdecimal = bigdecimal.add(bigdecimal3);
                if (flag) {
                    BigDecimal bigdecimal2 = getSurchargePercent(i);
                    bigdecimal3 = surchargeByRate[i].multiply(bigdecimal2).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
                    reporttable.set("RECPOR", bigdecimal2);
                    reporttable.set("RECIMP", bigdecimal3);
                    bigdecimal = bigdecimal.add(bigdecimal3);
                }
                reporttable.newRow();
            }

        pagebox.add(reporttable);
        String s = owner.documentConfig.amountFormat.format(bigdecimal) + "  " + owner.documentFields.get("MONEDA");
        BigDecimal bigdecimal4 = owner.documentFields.getBigDecimal("RETIMP");
        if (bigdecimal4.signum() == 0) {
            pagebox.add(owner.documentConfig.totalPanel);
            pagebox.add(new TextBlock(owner.documentConfig.totalRect, " " + s + " ", FontStyle.TOTAL));
        } else {
            pagebox.add(owner.documentConfig.splitTotalPanel);
            ReportTable reporttable1 = owner.documentConfig.retentionBaseTable.create();
            reporttable1.set("RETBASE", owner.documentFields.getBigDecimal("RETBASE"));
            pagebox.add(reporttable1);
            ReportTable reporttable2 = owner.documentConfig.retentionVatTable.create();
            reporttable2.set("RETPOR", owner.documentFields.get("RETPOR"));
            pagebox.add(reporttable2);
            ReportTable reporttable3 = owner.documentConfig.retentionTaxTable.create();
            reporttable3.set("RETIMP", bigdecimal4);
            pagebox.add(reporttable3);
            BigDecimal bigdecimal5 = bigdecimal.subtract(bigdecimal4);
            String s1 = owner.documentConfig.amountFormat.format(bigdecimal) + " " + owner.documentFields.get("MONEDA");
            String s2 = owner.documentConfig.amountFormat.format(bigdecimal5) + " " + owner.documentFields.get("MONEDA");
            pagebox.add(new TextBlock(owner.documentConfig.leftTotalRect, " " + s1 + " ", FontStyle.SPLIT_TOTAL));
            pagebox.add(new TextBlock(owner.documentConfig.rightTotalRect, " " + s2 + " ", FontStyle.SPLIT_TOTAL));
        }
    }

    /**
     * Every named field of the payment-info set that has a non-null string in `documentFields`
     * receives that value.
     */
    private void drawFields(PageBox pagebox) {
        FieldSet fieldset = owner.documentConfig.paymentInfo.instantiate();
        pagebox.add(fieldset);
        for (Iterator iterator = fieldset.names(); iterator.hasNext();) {
            String s = (String) iterator.next();
            String s1 = owner.documentFields.getString(s);
            if (s1 != null)
                fieldset.set(s, (Object) s1);
        }

    }

    /**
     * Returns null once all copies are done. When only the back page is due and `i` is even, it
     * returns `skipPage` instead. Otherwise it advances and draws the page; the footer panel,
     * totals and fields go only on the page where a copy's rows and notes end.
     */
    @Override
    public PageBox pageAt(int i) {
        if (isDone())
            return null;
        if (!hasPendingRows() && owner.documentConfig.backPage != null && i % 2 == 0)
            return skipPage(i);
        PageBox pagebox = owner.documentConfig.createBackPage();
        advance(i);
        drawHeader(pagebox);
        drawFooter(pagebox);
        drawTable(pagebox);
        if (!hasPendingRows()) {
            pagebox.add(owner.documentConfig.footerPanel);
            drawTotals(pagebox);
            drawFields(pagebox);
        }
        // The copy label appears on pages of copies after the first, when `i` is at least
        // `copyIndex`.
        if (copyIndex > 0 && i >= copyIndex)
            ReportBase.drawLabel(table, 110, owner.documentConfig.copyLabel);

        return pagebox;
    }

}
