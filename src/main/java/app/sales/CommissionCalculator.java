/*
 * Computes sales commissions in two passes over a row source. The first call to run reads the
 * selection parameters and creates the temporary table #COMISIONES. It then walks the collected
 * payments in date and code order. Each payment is resolved into a row weighted by its share of
 * the invoice's payments; a payment with no invoice link of its own is resolved through the
 * grouped or unpaid payments it points to. Each row is matched to the delivery notes or jobs of
 * its invoice and written as one table row per representative and percent. The second call opens a
 * report query over that table, and nextRow returns its rows one at a time; close, called at the
 * start of every run, releases all statements and clears per-run state without dropping
 * #COMISIONES.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.RowSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

public class CommissionCalculator extends RowSource {

    //
    // Común
    //

    @Override
    public SQLRowType getRowType(XArray params) {
        // A non-empty parameter list marks the calculation pass, which yields no rows; the empty
        // list of the report pass gets the report columns that nextRow fills.
        return params.size() > 0 ? EMPTY_ROW_TYPE : reportRowType;
    }

    @Override
    public void run(XArray params) throws SQLException {
        Iterator param = params.iterator();

        // Resetting first means each pass starts with no open statements, a null lastPaymentCode
        // and no series filter, so fetchNextPayment begins at the selected payment date.
        close();
        if (isFirstPass()) {
            // Parámetros de entrada:
            representativeCode = (Integer) param.next();
            // Together with the representative code above, parameters are positional:
            // representative (null for all), start payment date, end date (null for no upper
            // limit), the two sale type flags, the two commission type flags and the series list.
            paymentDate = XDate.get(param.next());
            toDate = XDate.get(param.next());
            boolean deliveryNotes = (Boolean) param.next();
            boolean jobs = (Boolean) param.next();
            if (! deliveryNotes && ! jobs) {
                throw new SQLException("Se debe seleccionar al menos un tipo de venta.");
            }
            repCommission = (Boolean) param.next();
            bossCommission = (Boolean) param.next();
            // Rejecting the case where both flags are false also guarantees that buildSaleQuery
            // and buildLineQuery always have at least one OR condition to strip.
            if (! repCommission && ! bossCommission) {
                throw new SQLException("Se debe seleccionar al menos un tipo de comisión.");
            }
            XArray series = (XArray) param.next();
            assert ! param.hasNext();

            calculate(series, deliveryNotes, jobs);
        } else {
            assert ! param.hasNext();

            // The report pass reads the #COMISIONES rows written by the calculation pass; close,
            // called above, does not drop that table.
            openReportQuery();
        }
    }

    @Override
    public SQLRow nextRow() {
        // Returns null once the report query is exhausted; the same outputRow instance is refilled
        // on every call, so a caller must use its values before asking for the next row.
        if (! reportQuery.hasNext()) {
            return null;
        }
        // The representative column joins the code and the contact name, so code 12 gives "12 : "
        // followed by the name.
        outputRow.set("REPRESENTANTE", reportQuery.get("REPRESENTANTE") + " : " + reportQuery.get("RX.NOMBREF"));
        outputRow.set("DOCUMENTO", reportQuery, "C.DOCUMENTO");
        outputRow.set("FECHA", reportQuery, "I.FECHAREG");
        outputRow.set("CLIENTE", reportQuery, "I.CONCOD");
        outputRow.set("NOMBRE", reportQuery, "CX.NOMBREF");
        // Columns with the same name in the query and the report are copied with the two-argument
        // form.
        outputRow.set("FECHAPAG", reportQuery);
        outputRow.set("IMPORTE", reportQuery);
        outputRow.set("BASE", reportQuery);
        outputRow.set("PORCENT", reportQuery);
        outputRow.set("COMISION", reportQuery);

        // The cursor moves only after copying, so the next call starts on the following record.
        reportQuery.next();

        return outputRow;
    }

    @Override
    public void close() throws SQLException {
        representativeCode = null;
        toDate = null;
        paymentDate = null;
        lastPaymentCode = null;
        seriesFilter = null;
        pendingRows.clear();
        pendingCodes.clear();

        closeResource(paymentStatement);
        paymentStatement = null;
        closeResource(unpaidStatement);
        unpaidStatement = null;
        closeResource(groupStatement);
        groupStatement = null;
        closeResource(otherPaymentsStatement);
        otherPaymentsStatement = null;
        closeResource(deliveryNoteQuery);
        deliveryNoteQuery = null;
        closeResource(lineQuery);
        lineQuery = null;
        closeResource(jobQuery);
        jobQuery = null;
        closeResource(updateStatement);
        updateStatement = null;
        closeResource(insertStatement);
        insertStatement = null;
        closeResource(reportQuery);
        reportQuery = null;
    }

    //
    // Cálculo de Comisiones
    //

    private PreparedStatement paymentStatement;      // Siguiente cobro de la SQL
    private PreparedStatement unpaidStatement;       // Búsqueda de impagados
    private PreparedStatement groupStatement;        // Búsqueda de agrupados
    private PreparedStatement otherPaymentsStatement;// Búsqueda de otros cobros
    private PreparedStatement updateStatement;
    private PreparedStatement insertStatement;
    private SQLQuery deliveryNoteQuery;              // Búsqueda de albaranes
    private SQLQuery lineQuery;                      // Búsqueda de líneas
    private SQLQuery jobQuery;                       // y de trabajos
    private SQLQuery reportQuery;                    // Consulta de la tabla #COMISIONES

    private Integer representativeCode;              // Seleccionado
    private XDate paymentDate;                       // Seleccionado
    private XDate toDate;                            // Seleccionado
    /**
     * Code of the last payment read by fetchNextPayment; together with paymentDate it forms the
     * resume point of the payment scan, which is why paymentDate is overwritten as the scan
     * advances.
     */
    private Integer lastPaymentCode;                 // Último procesado
    /**
     * Read from PARVENTAS; when set, the early payment discount F.DTOPPAG is selected and applied
     * to the commission base.
     */
    private boolean paidCommission;                  // Desde parámetros
    private boolean repCommission;                   // Seleccionado
    private boolean bossCommission;                  // Seleccionado
    /**
     * Null means no series filter, which is how loadSeries leaves it when no series are given.
     */
    private HashSet seriesFilter;                    // Series de IVAREP

    /**
     * Payment rows built by addPaymentRow and consumed in order by nextCommissionRow.
     */
    private RingDeque pendingRows = new RingDeque(); // Se llenan al ir leyendo cada cobro
    /**
     * Payment codes with no invoice link, still to be resolved by fetchPaymentsByCode.
     */
    private RingDeque pendingCodes = new RingDeque();// Tirando de la cola de pendientes
    private final SQLRow outputRow = new SQLRow(reportRowType);

    /**
     * Order matters: the commission flag must be loaded before the sale queries are built, because
     * buildSaleQuery adds F.DTOPPAG only when it is set, and the table and its statements must
     * exist before applyCommissions runs.
     */
    private void calculate(XArray series, boolean deliveryNotes, boolean jobs) throws SQLException {
        // Preparación de los procesos de cálculo:
        loadSeries(series);
        loadCommissionFlag();
        createCommissionTable();
        // A query left null for an unselected sale type makes fillSaleMap skip it.
        if (deliveryNotes) {
            deliveryNoteQuery = buildSaleQuery("VENALBARANES",
                                               "ANYO,SERIE,NUMERO,TOTALBARAN");
            buildLineQuery();
        }
        if (jobs) {
            jobQuery = buildSaleQuery("TRABAJOS",
                                      "IMPORTEFAC,PREFACMAT,PREFACMOB,TOTALMAT,TOTALMOB");
        }

        // Bucle principal: para cada fila de la SQL, se calculan las comisiones:
        SQLRow row;
        // One map is reused for every payment; applyCommissions clears it each time.
        TreeMap map = new TreeMap();
        while ((row = nextCommissionRow()) != null) {
            applyCommissions(row, map);
        }
    }

    private void applyCommissions(SQLRow row, TreeMap map) throws SQLException {
        // paymentDate here is the date of the payment last read by fetchNextPayment, so the
        // progress text advances with the scan.
        showProgress("Fecha de Pago: " + paymentDate.getDMY() + "...");
        map.clear();
        // Jobs are looked up only when no delivery note matched the payment's invoice; a payment
        // matching neither writes nothing.
        if (   ! fillSaleMap(deliveryNoteQuery, row, map)
            && ! fillSaleMap(jobQuery, row, map))
        {
                return;
        }
        // The payment amount is converted with the invoice rate, so 100.00 at 1.1000 gives 110.00;
        // it is stored as IMPORTE in each inserted row.
        BigDecimal payAmount = row.getBigDecimal("IMPORTE")
                                  .multiply(row.getBigDecimal("CAMBIO"))
                                  .setScale(2, RoundingMode.HALF_UP);
        // Each map value is one representative and percent pair, so a payment yields one table row
        // per pair, matching the table's primary key.
        for (Iterator r = map.values().iterator(); r.hasNext();) {
            SQLRow c = (SQLRow) r.next();

            Integer representativeCode = (Integer) c.get("REPRESENTANTE");
            Integer paymentCode = (Integer) row.get("CODIGO");
            BigDecimal percent = c.getBigDecimal("PORCENT");

            int i = 1;
            updateStatement.setObject(i++, representativeCode);
            updateStatement.setObject(i++, paymentCode);
            updateStatement.setObject(i++, percent);
            // A row is inserted only when the update finds no existing row for this
            // representative, payment and percent, which together form the table's primary key.
            if (updateStatement.executeUpdate() == 0) {
                // The base is scaled by the payment's share of the invoice: a base of 1000.00 with
                // PESO 0.2500 gives 250.00, and at 5 percent the commission is 250.00 × 5 / 100 =
                // 12.50.
                BigDecimal base = c.getBigDecimal("BASE")
                                   .multiply(row.getBigDecimal("PESO"))
                                   .setScale(2, RoundingMode.HALF_UP);
                BigDecimal commission = base.multiply(percent)
                                            .divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);

                i = 1;
                insertStatement.setObject(i++, representativeCode);
                insertStatement.setObject(i++, paymentCode);
                insertStatement.setObject(i++, row.get("ANYO"));
                insertStatement.setObject(i++, row.get("SERIE"));
                insertStatement.setObject(i++, row.get("NUMERO"));
                // The payment date stored is the one last read by fetchNextPayment, not a date
                // taken from the row.
                insertStatement.setObject(i++, paymentDate);
                insertStatement.setObject(i++, payAmount);
                insertStatement.setObject(i++, base);
                insertStatement.setObject(i++, percent);
                insertStatement.setObject(i++, commission);
                insertStatement.executeUpdate();
            }
        }
    }

    /**
     * Binds the payment's invoice year, series and number to the sale query's index placeholders.
     * Returns true when at least one sale document row matched, even if no commission was added
     * for it.
     */
    private boolean fillSaleMap(SQLQuery sqlQuery, SQLRow row, TreeMap map) {
        if (sqlQuery == null) {
            return false;
        }
        boolean done = false;
        int i = 1;
        sqlQuery.set(i++, row.get("ANYO"));
        sqlQuery.set(i++, row.get("SERIE"));
        sqlQuery.set(i++, row.get("NUMERO"));
        sqlQuery.run();
        while (sqlQuery.hasNext()) {
            done = true;
            // A document row adds the representative's commission, the area boss's, or both; when
            // both share the same code and percent, addCommissionRows merges them into one entry.
            if (repCommission && sqlQuery.get("REPRESENTANTE") != null) {
                addCommissionRows(map, sqlQuery, amountsByPercent(sqlQuery, "COMISION"), "REPRESENTANTE");
            }
            if (bossCommission && sqlQuery.get("JEFEZONA") != null) {
                addCommissionRows(map, sqlQuery, amountsByPercent(sqlQuery, "COMISIONJ"), "JEFEZONA");
            }
            sqlQuery.next();
        }
        return done;
    }

    /**
     * Groups the document's commissionable amount by commission percent, reading the percent from
     * lineField.
     */
    private Map amountsByPercent(SQLQuery sqlQuery, String lineField) {
        Map byPercent = new HashMap();
        // Delivery notes are split by line, while a job contributes a single amount.
        if (sqlQuery == deliveryNoteQuery) {
            int i = 1;
            lineQuery.set(i++, sqlQuery.get("ANYO"));
            lineQuery.set(i++, sqlQuery.get("SERIE"));
            lineQuery.set(i++, sqlQuery.get("NUMERO"));
            lineQuery.run();
            while (lineQuery.hasNext()) {
                BigDecimal percent = lineQuery.getBigDecimal(lineField);
                BigDecimal qty = lineQuery.getBigDecimal("UNIDADES");
                BigDecimal price = lineQuery.getBigDecimal("PRECIO");
                BigDecimal discount = lineQuery.getBigDecimal("DESCUENTO");

                // A line without its own percent falls back to the document's percent.
                if (percent == null) {
                    percent = sqlQuery.getBigDecimal(lineField);
                }
                // Lines at a zero or negative percent contribute nothing.
                if (percent.signum() > 0) {
                    BigDecimal amount = ArticlePricing.applyDiscountTotal(qty, price, discount);
                    // put returns the previous amount for the same percent; when there was one,
                    // the sum replaces the single amount just stored, so lines of 40.00 and 60.00
                    // at 5 percent give 100.00.
                    BigDecimal prior = (BigDecimal) byPercent.put(percent, amount);

                    if (prior != null) {
                        byPercent.put(percent, prior.add(amount));
                    }
                }
                lineQuery.next();
            }
        } else {
            assert sqlQuery == jobQuery;
            BigDecimal percent = sqlQuery.getBigDecimal(lineField);
            BigDecimal amount = sqlQuery.getBigDecimal("IMPORTEFAC");
            // The job amount falls back from the invoiced amount to pre-invoiced materials plus
            // labour, and then to their totals.
            if (amount == null) {
                if (sqlQuery.getBigDecimal("PREFACMAT") != null) {
                    amount = sqlQuery.getBigDecimal("PREFACMAT").add(sqlQuery.getBigDecimal("PREFACMOB"));
                } else {
                    amount = sqlQuery.getBigDecimal("TOTALMAT").add(sqlQuery.getBigDecimal("TOTALMOB"));
                }
            }
            byPercent.put(percent, amount);
        }
        return byPercent;
    }

    /**
     * Converts each percent's amount with the invoice rate, applies the invoice discounts, and
     * adds the result to the map under the key representative:percent.
     */
    private void addCommissionRows(TreeMap map, SQLQuery sqlQuery, Map byPercent, String key) {
        Integer representativeCode = sqlQuery.getInteger(key);
        BigDecimal comdto1 = sqlQuery.getBigDecimal("F.DTOCOM");
        BigDecimal comdto2 = sqlQuery.getBigDecimal("F.DTOESP");
        // Without the early payment setting the third discount is zero, so only the first two
        // discounts apply.
        BigDecimal comdto3 = Numbers.ZERO;
        BigDecimal rate = sqlQuery.getBigDecimal("I.CAMBIO");
        if (paidCommission) {
            comdto3 = sqlQuery.getBigDecimal("F.DTOPPAG"); // Si se descuenta el pronto pago en factura.
        }
        for (Iterator b = byPercent.entrySet().iterator(); b.hasNext();) {
            Map.Entry e = (Map.Entry) b.next();

            BigDecimal percent = (BigDecimal) e.getKey();
            BigDecimal amount = (BigDecimal) e.getValue();
            // A rate of exactly 1 leaves the amount and its scale untouched; any other rate
            // multiplies and rounds to two decimals, so 100.00 at 1.2000 gives 120.00.
            if (rate.compareTo(Numbers.ONE) != 0) {
                amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            }
            amount = ArticlePricing.applyDiscountChain(amount, comdto1, comdto2, comdto3);

            // The key parameter is reused for the map key, so representative 7 at 5.00 gives
            // "7:5.00"; the TreeMap orders these keys as strings.
            key = representativeCode + ":" + percent;
            SQLRow row = (SQLRow) map.get(key);
            if (row == null) {
                row = new SQLRow(commissionRowType);
                row.set("REPRESENTANTE", representativeCode);
                row.set("PORCENT", percent);
                row.set("BASE", amount);
                map.put(key, row);
            } else {
                // Amounts for the same pair from several documents or lines of one invoice
                // accumulate into a single base.
                row.set("BASE", row.getBigDecimal("BASE").add(amount));
            }
        }
    }

    /**
     * With no series given, seriesFilter stays null and addPaymentRow accepts every series.
     */
    private void loadSeries(XArray series) {
        if (series != null && ! series.isEmpty()) {
            seriesFilter = new HashSet();
            for (Iterator s = series.iterator(); s.hasNext();) {
                seriesFilter.add((String) s.next());
            }
        }
    }

    /**
     * Reads the single sales settings row with code 1 and closes the statement right after.
     */
    private void loadCommissionFlag() throws SQLException {
        PreparedStatement parametrosVentas
            = prepareStatement2("SELECT COMISPPAG FROM PARVENTAS WHERE CODIGO=1");
        ResultSet rsPVentas = parametrosVentas.executeQuery();
        rsPVentas.next();
        paidCommission = rsPVentas.getBoolean("COMISPPAG");
        parametrosVentas.close();
    }

    private void createCommissionTable() throws SQLException {
        showProgress("Creando tabla COMISIONES...");

        // Amounts use two decimals. The primary key matches the update's condition, and the index
        // follows the order used by openReportQuery.
        StringBuilder where = new StringBuilder();
        where.append("CREATE TABLE #COMISIONES (");
        where.append("REPRESENTANTE INTEGER    NOT NULL,");
        where.append("COBRO         INTEGER    NOT NULL,");
        where.append("ANYO          INTEGER    NOT NULL,");
        where.append("SERIE         CHAR(2)    NOT NULL,");
        where.append("NUMERO        INTEGER    NOT NULL,");
        where.append("FECHAPAG      DATE       NOT NULL,");
        where.append("IMPORTE       DECIMAL(2) NOT NULL,");
        where.append("BASE          DECIMAL(2) NOT NULL,");
        where.append("PORCENT       DECIMAL(2) NOT NULL,");
        where.append("COMISION      DECIMAL(2) NOT NULL,");
        where.append("PRIMARY KEY (REPRESENTANTE,COBRO,PORCENT),");
        where.append("INDEX (REPRESENTANTE,ANYO,SERIE,NUMERO,FECHAPAG,PORCENT))");

        try (Statement ddl = createStatement2()) {
            ddl.executeUpdate(where.toString());
        }

        // Both statements stay open for the whole scan and are released by close.
        updateStatement = prepareStatement2("UPDATE #COMISIONES WHERE REPRESENTANTE=? AND COBRO=? AND PORCENT=?");
        insertStatement = prepareStatement2("INSERT INTO #COMISIONES (REPRESENTANTE,COBRO,ANYO,SERIE,NUMERO,FECHAPAG,IMPORTE,BASE,PORCENT,COMISION) VALUES (?,?,?,?,?,?,?,?,?,?)");
    }

    /**
     * Joins a sale document table to its invoice in VENFACTURAS and to IVAREP, selecting only the
     * columns that the enabled commission types read.
     */
    private SQLQuery buildSaleQuery(String documentType, String fields) {
        StringBuilder select = new StringBuilder();
        select.append("SELECT " + fields + ",F.DTOCOM,F.DTOESP,I.CAMBIO");
        if (paidCommission) {
            select.append(",F.DTOPPAG");
        }
        if (repCommission) {
            select.append(",REPRESENTANTE,COMISION");
        }
        if (bossCommission) {
            select.append(",JEFEZONA,COMISIONJ");
        }
        select.append(" FROM " + documentType + ",VENFACTURAS F,IVAREP I");
        select.append(" WHERE FACANYO=F.ANYO AND FACSERIE=F.SERIE");
        select.append(" AND FACNUMERO=F.NUMERO");
        select.append(" AND F.ANYO=I.ANYO AND F.SERIE=I.SERIE");
        select.append(" AND F.NUMERO=I.NUMERO");

        // Each condition is prefixed with OR and the first prefix is stripped below. With both
        // types and representative 12 this gives REPRESENTANTE=12 OR JEFEZONA=12; for jobs each
        // side also requires a non-zero percent.
        StringBuilder where = new StringBuilder();
        String  OR = " OR ";
        if (repCommission) {
            where.append(OR);
            if (documentType.equals("TRABAJOS")) {
                where.append("COMISION<>0 AND ");
            }
            where.append("REPRESENTANTE");
            // A null representative selects every document that has a representative assigned.
            if (representativeCode == null) {
                where.append("<>NULL");
            } else {
                where.append("=" + representativeCode);
            }
        }
        if (bossCommission) {
            where.append(OR);
            if (documentType.equals("TRABAJOS")) {
                where.append("COMISIONJ<>0 AND ");
            }
            where.append("JEFEZONA");
            if (representativeCode == null) {
                where.append("<>NULL");
            } else {
                where.append("=" + representativeCode);
            }
        }
        select.append(" AND " + where.substring(OR.length()));
        select.append(" ORDER BY FACANYO,FACSERIE,FACNUMERO");
        // The three placeholders are bound by fillSaleMap with year, series and number, in that
        // order.
        select.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

        return newQuery(select.toString());
    }

    private void buildLineQuery() {
        StringBuilder selectVenalblin = new StringBuilder();
        selectVenalblin.append("SELECT UNIDADES,PRECIO,DESCUENTO ");
        if (repCommission) {
            selectVenalblin.append(",COMISION");
        }
        if (bossCommission) {
            selectVenalblin.append(",COMISIONJ");
        }
        selectVenalblin.append(" FROM VENALBLIN");
        selectVenalblin.append(" WHERE TIPOLIN<>'I' AND (");

        String  OR = " OR ";
        StringBuilder where = new StringBuilder();
        if (repCommission) {
            where.append(OR + "COMISION<>0");
        }
        if (bossCommission) {
            where.append(OR + "COMISIONJ<>0");
        }
        // Strips the leading OR, so the rep type alone gives "(COMISION<>0)".
        selectVenalblin.append(where.substring(OR.length()) + ") ");

        selectVenalblin.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        selectVenalblin.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
        lineQuery = newQuery(selectVenalblin.toString());
    }

    /**
     * Returns the next payment row, or null once the payment scan is exhausted and no rows remain
     * queued. A payment that yields no row, such as one excluded by series or whose code resolves
     * to nothing, makes the loop read the next one.
     */
    private SQLRow nextCommissionRow() throws SQLException {
        while (pendingRows.isEmpty() && fetchNextPayment()) {
            // La cola con los identificadores de cobro puede irse vaciando y/o llenando.
            // De lo segundo se encarga el método al que se llama.
            while (! pendingCodes.isEmpty()) {
                fetchPaymentsByCode();
            }
        }
        return pendingRows.isEmpty() ? null : (SQLRow) pendingRows.removeFirst();
    }

    /**
     * Reads one more payment past the resume point. It queues that payment's row, or its code when
     * it has no invoice link, and returns false when no payment remains.
     */
    private boolean fetchNextPayment() throws SQLException {
        if (paymentStatement == null) {
            // Se leen los cobros de IVAREP que tengan sentido en la comisión:
            //  - Se excluyen los cobros de gasto.
            //  - Se excluyen los cobros hijos de un agrupado (GRUPO no nulo).
            // El cobro padre sirve para identificar tanto a los hijos (GRUPO=COBRO)
            // como a los impagados (IMPAGADO=COBRO), por lo que debe ir en la SQL.
            StringBuilder select = new StringBuilder();
            select.append("SELECT CODIGO,FECHAPAG,IMPORTE,");
            select.append("I.ANYO,I.SERIE,I.NUMERO,V.CAMBIO ");
            select.append("FROM COBROS,COBROSIVA I,IVAREP V ");
            // The outer join keeps payments with no COBROSIVA row; their null invoice columns mark
            // them for resolution by fetchPaymentsByCode.
            select.append("WHERE CODIGO*=I.COBRO AND I.ANYO=V.ANYO ");
            select.append("AND I.SERIE=V.SERIE AND I.NUMERO=V.NUMERO ");
            select.append("AND SITUACION='2' AND NOT IMPAGASTO AND GRUPO=NULL ");
            select.append("ORDER BY FECHAPAG,CODIGO ");
            // The scan resumes from the bound date and code; toDate, when given, is written into
            // the index range as a literal.
            select.append("INDEX FECHAPAG>?,CODIGO>?");
            if (toDate != null) {
                select.append(",FECHAPAG<'" + toDate + "'");
            }

            paymentStatement = prepareStatement2(select.toString());
            // Each execution needs only the first row.
            paymentStatement.setFetchSize(1);
        }
        // Null on the first read, so the scan starts at the selected date; after that the code is
        // advanced by one past the last payment read.
        if (lastPaymentCode != null) {
            lastPaymentCode++;
        }

        int i = 1;
        paymentStatement.setObject(i++, paymentDate);
        paymentStatement.setObject(i++, lastPaymentCode);

        ResultSet rs = paymentStatement.executeQuery();
        boolean has = rs.next();
        if (has) {
            // Both resume values are overwritten with the row just read, which also changes the
            // date shown as progress and stored as FECHAPAG.
            paymentDate = (XDate) rs.getObject("FECHAPAG");
            lastPaymentCode = (Integer) rs.getObject("CODIGO");

            if (rs.getObject("I.ANYO") == null) {
                pendingCodes.add(lastPaymentCode);
            } else {
                addPaymentRow(rs);
            }
        }
        return has;
    }

    /**
     * Resolves one queued code. A payment with an invoice link becomes a row, and an unpaid one
     * queues the payment it refers to. Otherwise the payments grouped under it are read, queuing
     * in turn those without an invoice link. nextCommissionRow keeps calling this until the queue
     * is empty.
     */
    private void fetchPaymentsByCode() throws SQLException {
        if (unpaidStatement == null) {
            // Se buscan los datos de la factura de un cobro retrasado que es un padre impagado.
            // En caso de que lo fuera, pediremos los cobros hijos.
            unpaidStatement = prepareStatement2("SELECT CODIGO,IMPAGADO,IMPORTE,I.ANYO,I.SERIE,I.NUMERO,V.CAMBIO FROM COBROS,COBROSIVA I,IVAREP V WHERE CODIGO*=I.COBRO AND I.ANYO=V.ANYO AND I.SERIE=V.SERIE AND I.NUMERO=V.NUMERO AND NOT IMPAGASTO ORDER BY CODIGO INDEX CODIGO=?");
            unpaidStatement.setFetchSize(1);
        }
        Integer originalCode = (Integer) pendingCodes.removeFirst();
        unpaidStatement.setObject(1, originalCode);

        ResultSet rs = unpaidStatement.executeQuery();
        // A code that is not found is dropped.
        if (! rs.next()) {
            return;
        } else if (rs.getObject("I.ANYO") != null) {
            addPaymentRow(rs);
            return;
        }

        Integer unpaidCode = (Integer) rs.getObject("IMPAGADO");
        if (unpaidCode != null) {
            pendingCodes.add(unpaidCode);
        } else {
            // Se buscan los cobros hijos del padre, ya que no es un impago.
            if (groupStatement == null) {
                groupStatement = prepareStatement2("SELECT CODIGO,IMPORTE,I.ANYO,I.SERIE,I.NUMERO,V.CAMBIO FROM COBROS,COBROSIVA I,IVAREP V WHERE CODIGO*=I.COBRO AND I.ANYO=V.ANYO AND I.SERIE=V.SERIE AND I.NUMERO=V.NUMERO AND NOT IMPAGASTO ORDER BY GRUPO INDEX GRUPO=?");
            }
            groupStatement.setObject(1, originalCode);
            rs = groupStatement.executeQuery();
            while (rs.next()) {
                if (rs.getObject("I.ANYO") == null) {
                    pendingCodes.add((Integer) rs.getObject("CODIGO"));
                }  else {
                    addPaymentRow(rs);
                }
            }
        }
    }

    /**
     * Builds a queued payment row, skipping series outside the filter, and weighs the payment by
     * its share of all payments on the same invoice.
     */
    private void addPaymentRow(ResultSet rs) throws SQLException {
        Integer paymentCode = (Integer) rs.getObject("CODIGO");
        Integer year = (Integer) rs.getObject("I.ANYO");
        String series = rs.getString("I.SERIE");
        Integer saleCode = (Integer) rs.getObject("I.NUMERO");
        BigDecimal amount = rs.getBigDecimal("IMPORTE");
        BigDecimal rate = rs.getBigDecimal("V.CAMBIO");
        if (   seriesFilter != null
            && ! seriesFilter.contains(series))
        {
            return;
        }
        if (otherPaymentsStatement == null) {
            otherPaymentsStatement
                = prepareStatement2("SELECT C.IMPORTE FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO AND COBRO<>? ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        int i = 1;
        otherPaymentsStatement.setObject(i++, paymentCode);
        otherPaymentsStatement.setObject(i++, year);
        otherPaymentsStatement.setObject(i++, series);
        otherPaymentsStatement.setObject(i++, saleCode);

        ResultSet rsOtherPayments = otherPaymentsStatement.executeQuery();
        // Sums this payment and every other payment of the same invoice.
        BigDecimal totalSaleAmount = amount;
        while (rsOtherPayments.next()) {
            totalSaleAmount = totalSaleAmount.add(rsOtherPayments.getBigDecimal(1));
        }
        SQLRow row = new SQLRow(collectionRowType);
        row.set("CODIGO", paymentCode);
        row.set("ANYO", year);
        row.set("SERIE", series);
        row.set("NUMERO", saleCode);
        row.set("IMPORTE", amount);
        row.set("CAMBIO", rate);
        // PESO is 1 when the total equals this payment, otherwise its share at four decimals, so
        // 250.00 out of 1000.00 gives 0.2500.
        row.set("PESO", totalSaleAmount.compareTo(amount) == 0
                            ? Numbers.ONE
                            : amount.divide(totalSaleAmount, 4, RoundingMode.HALF_UP));
        pendingRows.add(row);
    }

    /**
     * Joins #COMISIONES to payments for the document, to IVAREP for the customer and registration
     * date, and to contacts for the customer and representative names. The result is ordered by
     * representative, document, payment date and percent, and the query is run at once for
     * nextRow.
     */
    private void openReportQuery() {
        StringBuilder select = new StringBuilder();
        select.append("SELECT REPRESENTANTE,RX.NOMBREF,");
        select.append("C.DOCUMENTO,ANYO,SERIE,NUMERO,");
        select.append("I.FECHAREG,I.CONCOD,CX.NOMBREF,");
        select.append("FECHAPAG,IMPORTE,BASE,PORCENT,COMISION ");
        select.append("FROM #COMISIONES,COBROS C,IVAREP I,CONTACTOS CX,REPRESENTANTES R,CONTACTOS RX ");
        select.append("WHERE REPRESENTANTE=R.CODIGO AND COBRO=C.CODIGO ");
        select.append("AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO ");
        select.append("AND ANYO=I.ANYO AND SERIE=I.SERIE AND NUMERO=I.NUMERO ");
        select.append("AND I.CONTIP=CX.TIPO AND I.CONCOD=CX.CODIGO ");
        select.append("ORDER BY REPRESENTANTE,");
        select.append("ANYO,SERIE,NUMERO,FECHAPAG,PORCENT");
        reportQuery = newQuery(select.toString());
        reportQuery.run();
    }

    //
    // report. Consulta para generar el listado de comisiones desde la tabla #COMISIONES
    //

    private static final SQLRowType reportRowType = new SQLRowType();

    static {
        // Column names and order match what nextRow sets.
        reportRowType.add("REPRESENTANTE",  Types.CHAR);
        reportRowType.add("DOCUMENTO",      Types.CHAR);
        reportRowType.add("FECHA",          Types.DATE);
        reportRowType.add("CLIENTE",        Types.INTEGER);
        reportRowType.add("NOMBRE",         Types.CHAR);
        reportRowType.add("FECHAPAG",       Types.DATE);
        reportRowType.add("IMPORTE",        Types.DECIMAL);
        reportRowType.add("BASE",           Types.DECIMAL);
        reportRowType.add("PORCENT",        Types.DECIMAL);
        reportRowType.add("COMISION",       Types.DECIMAL);
    }

    //
    // collectionRowType. Estructura de las filas de cobro que se generan con tirando de la SQL.
    //

    private static final SQLRowType collectionRowType = new SQLRowType();

    static {
        // Built by addPaymentRow and read by applyCommissions and fillSaleMap.
        collectionRowType.add("CODIGO",         Types.INTEGER);
        collectionRowType.add("ANYO",           Types.INTEGER);
        collectionRowType.add("SERIE",          Types.CHAR);
        collectionRowType.add("NUMERO",         Types.INTEGER);
        collectionRowType.add("IMPORTE",        Types.DECIMAL);
        collectionRowType.add("CAMBIO",         Types.DECIMAL);
        collectionRowType.add("PESO",           Types.DECIMAL);
    }

    //
    // commissionRowType. Estructura de las filas de comisión.
    //

    private static final SQLRowType commissionRowType = new SQLRowType();

    static {
        // Map values built by addCommissionRows, one for each representative and percent pair.
        commissionRowType.add("REPRESENTANTE",  Types.INTEGER);
        commissionRowType.add("PORCENT",        Types.DECIMAL);
        commissionRowType.add("BASE",           Types.DECIMAL);
    }
}
