/*
 * Builds a sales commission report in two passes over the same object. The first run call takes
 * the filters, reads the commission-on-payment setting, creates the temporary table #COMISIONES
 * and walks the matching invoices. For each invoice it reads the delivery notes and jobs billed on
 * it, groups their amounts by commission rate, converts and discounts them, and adds them into one
 * table row per participant, invoice and rate. The second run call has no arguments: it opens that
 * table joined with invoice and contact data, and nextRow turns each row into base, rate and
 * commission. The query and statement fields are shared state that close releases and resets at
 * the start of each pass.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

public class CommissionReport extends RowSource
{
    /**
     * The invoice whose current row is being processed; processInvoice, accumulateCommissions and
     * collectBases all read its key, exchange rate and discount columns.
     */
    private SQLQuery invoices;
    private SQLQuery deliveryNotes;
    private SQLQuery lineQuery;
    private SQLQuery jobs;
    private SQLQuery commissions;
    private PreparedStatement insertStatement;
    private PreparedStatement updateStatement;
    /**
     * Participant code to report on, or null for every representative or zone head; it is written
     * as a literal into the source queries.
     */
    private Integer representative;
    /**
     * When false, the early-payment discount is left out of the commission base.
     */
    private boolean paysCommissionOnPayment;
    private boolean byRepresentative;
    private boolean byZoneHead;

    /**
     * A single row object, refilled and returned by every nextRow call, so a caller must use it
     * before asking for the next one.
     */
    private final SQLRow row = new SQLRow(rowType);

    /**
     * A call with arguments is the loading pass and yields no columns; the argument-less reading
     * pass yields the report columns.
     */
    @Override
    public SQLRowType getRowType(XArray arguments)
    {
        return arguments.size() > 0 ? EMPTY_ROW_TYPE : rowType;
    }

    @Override
    public void run(XArray arguments) throws SQLException
    {
        // Arguments in order: representative, from, to, include delivery notes, include jobs, by
        // representative, by zone head, series list.
        Iterator iterator = arguments.iterator();
        // Releases whatever the previous pass left open, so both passes start with null query and
        // statement fields.
        close();

        if (!isFirstPass())
        {
            assert !iterator.hasNext();

            // The reading pass relies on #COMISIONES having been filled by the loading pass on the
            // same connection.
            openCommissions();
            return;
        }

        representative = (Integer) iterator.next();
        XDate from = (XDate) iterator.next();
        XDate to = (XDate) iterator.next();
        boolean deliveryNote = (Boolean) iterator.next();
        boolean job = (Boolean) iterator.next();

        // At least one document type is required, otherwise no source query would exist and the
        // table would stay empty.
        if (!deliveryNote && !job)
            throw new SQLException("Se debe seleccionar al menos un tipo de venta.");

        byRepresentative = (Boolean) iterator.next();
        byZoneHead = (Boolean) iterator.next();

        // This check also keeps buildSourceQuery and openLineQuery from building an empty
        // condition list, whose substring would fail.
        if (!byRepresentative && !byZoneHead)
            throw new SQLException("Se debe seleccionar al menos un tipo de comisión.");

        XArray series = (XArray) iterator.next();
        assert !iterator.hasNext();

        loadCommissions(from, to, series, deliveryNote, job);
    }

    /**
     * Order matters: the table must exist and the invoice query must be open before
     * processInvoices; a source query left null makes processInvoice skip that document type.
     */
    private void loadCommissions(XDate from, XDate to, XArray series, boolean deliveryNote, boolean job)
    throws SQLException
    {
        readCommissionOnPaymentFlag();
        createCommissionTable();
        openInvoices(from, to, series);

        if (deliveryNote)
        {
            // Delivery notes need the line query as well, because their base is built line by line
            // at each line's rate.
            deliveryNotes = buildSourceQuery("VENALBARANES", "ANYO,SERIE,NUMERO,TOTALBARAN");
            openLineQuery();
        }

        if (job)
        {
            jobs = buildSourceQuery("TRABAJOS", "IMPORTEFAC,PREFACMAT,PREFACMOB,TOTALMAT,TOTALMOB");
        }

        processInvoices();
    }

    private void readCommissionOnPaymentFlag() throws SQLException
    {
        Statement statement = createStatement2();
        // Only the first row of the parameter table with CODIGO 1 is read.
        ResultSet rs = statement.executeQuery("SELECT COMISPPAG FROM PARVENTAS WHERE CODIGO=1");
        rs.next();
        paysCommissionOnPayment = rs.getBoolean("COMISPPAG");
        statement.close();
    }

    private void createCommissionTable() throws SQLException
    {
        try (Statement statement2 = createStatement2())
        {
            // The primary key holds one row per participant, invoice and rate, so later documents
            // with the same rate on the same invoice are added into the existing row instead of
            // inserted.
            statement2.executeUpdate(
            "CREATE TABLE #COMISIONES ("+
                "REPRESENTANTE INTEGER NOT NULL,"+
                "ANYO          INTEGER NOT NULL,"+
                "SERIE         CHAR(2) NOT NULL,"+
                "NUMERO        INTEGER NOT NULL,"+
                "PORCENT       DECIMAL(2) NOT NULL,"+
                "BASE          DECIMAL(2) NOT NULL,"+
                "PRIMARY KEY (REPRESENTANTE,ANYO,SERIE,NUMERO,PORCENT)"+
            ")");
        }
    }

    private void openInvoices(XDate from, XDate to, XArray series)
    {
        StringBuilder b = new StringBuilder(); // incrementally build the query parts

        // The join with IVAREP supplies the invoice's exchange rate in I.CAMBIO.
        b.append("SELECT ANYO,SERIE,NUMERO,DTOCOM,DTOESP,DTOPPAG,I.CAMBIO ");
        b.append("FROM VENFACTURAS,IVAREP I ");
        b.append("WHERE ANYO=I.ANYO AND SERIE=I.SERIE AND NUMERO=I.NUMERO ");

        // A non-null series list must have at least one element, because the first next call is
        // unconditional; each element gets its own placeholder, for example two series give "AND
        // (SERIE=? OR SERIE=?)".
        if (series != null)
        {
            Iterator iterator = series.iterator();
            iterator.next();
            b.append("AND (SERIE=?");

            while (iterator.hasNext())
            {
                iterator.next();
                b.append(" OR SERIE=?");
            }

            b.append(")");
        }

        b.append("ORDER BY FECHA,ANYO,SERIE,NUMERO");
        StringBuilder indexes = new StringBuilder();

        // Date bounds go into the INDEX clause as range limits, which include both ends.
        if (from != null)
            indexes.append(",FECHA>'"+from+"'");

        if (to != null)
            indexes.append(",FECHA<'"+to+"'");

        if (indexes.length() > 0)
            b.append(" INDEX "+indexes.substring(1));

        invoices = newQuery(b.toString());

        // Placeholders are bound in the same order they were written, starting at 1, so parameter
        // n matches the n-th series element.
        if (series != null)
        {
            int parameter = 1;
            Iterator iterator = series.iterator();

            while (iterator.hasNext())
                invoices.set(parameter++, iterator.next());
        }

        invoices.run();
    }

    /**
     * Selects a document table's rows billed on one invoice, with the participant columns for the
     * chosen commission kinds; the index parameters are bound per invoice in processInvoice.
     */
    private SQLQuery buildSourceQuery(String table, String fields)
    {
        StringBuilder b = new StringBuilder();
        b.append("SELECT ");
        b.append(fields);

        if (byRepresentative)
            b.append(",REPRESENTANTE,COMISION");

        if (byZoneHead)
            b.append(",JEFEZONA,COMISIONJ");

        b.append(" FROM "+table);
        final String OR = " OR ";
        StringBuilder conditions = new StringBuilder();

        // Each condition starts with " OR ", and the first one is stripped later. For example, on
        // TRABAJOS with both kinds and representative 7 this yields "COMISION<>0 AND
        // REPRESENTANTE=7 OR COMISIONJ<>0 AND JEFEZONA=7".
        if (byRepresentative)
        {
            conditions.append(OR);

            // Only jobs are filtered by a nonzero header rate; delivery notes are filtered per
            // line in openLineQuery.
            if (table.equals("TRABAJOS"))
                conditions.append("COMISION<>0 AND ");

            conditions.append("REPRESENTANTE");

            if (representative == null)
                conditions.append("<>NULL");
            else
                conditions.append("="+representative);
        }

        if (byZoneHead)
        {
            conditions.append(OR);

            if (table.equals("TRABAJOS"))
                conditions.append("COMISIONJ<>0 AND ");

            conditions.append("JEFEZONA");

            if (representative == null)
                conditions.append("<>NULL");
            else
                conditions.append("="+representative);
        }

        b.append(" WHERE "+conditions.substring(OR.length()));
        b.append(" ORDER BY FACANYO,FACSERIE,FACNUMERO");
        // The FACANYO, FACSERIE and FACNUMERO key links a document to the invoice it was billed
        // on.
        b.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

        return newQuery(b.toString());
    }

    /**
     * Prepares, but does not run, the lines query; collectBases binds each delivery note's own key
     * and reruns it.
     */
    private void openLineQuery()
    {
        StringBuilder b = new StringBuilder(); // incrementally build the query parts
        b.append("SELECT UNIDADES,PRECIO,DESCUENTO ");

        if (byRepresentative)
            b.append(",COMISION");

        if (byZoneHead)
            b.append(",COMISIONJ");

        b.append(" FROM VENALBLIN");
        b.append(" WHERE TIPOLIN<>'I' AND (");
        final String OR = " OR ";
        StringBuilder conditions = new StringBuilder();

        if (byRepresentative)
            conditions.append(OR+"COMISION<>0");

        if (byZoneHead)
            conditions.append(OR+"COMISIONJ<>0");

        b.append(conditions.substring(OR.length())+") ");
        b.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
        b.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
        lineQuery = newQuery(b.toString());
    }

    /**
     * For each invoice, delivery notes are handled before jobs; both use the invoice's current
     * row, so the invoice query advances only after both.
     */
    private void processInvoices() throws SQLException
    {
        while (invoices.hasNext())
        {
            processInvoice(deliveryNotes);
            processInvoice(jobs);

            invoices.next();
        }
    }

    /**
     * A null query means that document type was not selected.
     */
    private void processInvoice(SQLQuery query) throws SQLException
    {
        if (query == null)
            return; // doesn't include this kind of document

        Integer year = invoices.getInteger("ANYO");
        String series = invoices.getString("SERIE");
        Integer number = invoices.getInteger("NUMERO");

        showProgress("Factura "+year+"."+series+"."+number);

        { int parameter = 1;
            query.set(parameter++, year);
            query.set(parameter++, series);
            query.set(parameter++, number);
        } query.run();

        // A single document can credit both its representative and its zone head, each with their
        // own rate column.
        while (query.hasNext())
        {
            if (byRepresentative)
                if (query.get("REPRESENTANTE") != null)
                    accumulateCommissions(query, "REPRESENTANTE", "COMISION");

            if (byZoneHead)
                if (query.get("JEFEZONA") != null)
                    accumulateCommissions(query, "JEFEZONA", "COMISIONJ");

            query.next();
        }
    }

    /**
     * Adds the document's bases, one per rate, into #COMISIONES for this participant and invoice,
     * updating first and inserting only when no row matched.
     */
    private void accumulateCommissions(SQLQuery query, String participant, String field)
    throws SQLException
    {
        Integer representative = query.getInteger(participant);
        Map bases = collectBases(query, field);
        Integer year = invoices.getInteger("ANYO");
        String series = invoices.getString("SERIE");
        Integer number = invoices.getInteger("NUMERO");

        // Both statements are prepared on first use and kept until close. Their parameters follow
        // the same order (base, participant, rate, year, series, number), which lets
        // updateCommission fill either one.
        if (updateStatement == null)
            updateStatement = prepareStatement2(
            "UPDATE #COMISIONES SET BASE=BASE+? "+
            "WHERE REPRESENTANTE=? AND PORCENT=? AND "+
            "ANYO=? AND SERIE=? AND NUMERO=?");

        if (insertStatement == null)
            insertStatement = prepareInsert("#COMISIONES",
                "BASE","REPRESENTANTE","PORCENT",
                "ANYO","SERIE","NUMERO");

        Iterator<Map.Entry<BigDecimal,BigDecimal>> baseIterator = bases.entrySet().iterator();

        while (baseIterator.hasNext())
        {
            Map.Entry<BigDecimal,BigDecimal> base = baseIterator.next();
            BigDecimal percent = base.getKey(), total = base.getValue();

            // Example: a second delivery note on the same invoice with the same participant and 5%
            // rate updates the row and raises its BASE; a new rate inserts a new row.
            if (!updateCommission(updateStatement, total, representative, percent, year, series, number))
                /* no previous record */ updateCommission(insertStatement, total, representative, percent, year, series, number);
        }
    }

    /**
     * Returns true when the statement changed at least one row, which is how a failed UPDATE is
     * detected.
     */
    private boolean updateCommission(
        PreparedStatement statement,
        BigDecimal total,
        Integer representative,
        BigDecimal percent,
        Integer year,
        String series,
        Integer number)
    throws SQLException
    {
        { int parameter = 1;
            statement.setObject(parameter++, total);
            statement.setObject(parameter++, representative);
            statement.setObject(parameter++, percent);
            statement.setObject(parameter++, year);
            statement.setObject(parameter++, series);
            statement.setObject(parameter++, number);
        }

        return statement.executeUpdate() != 0;
    }

    /**
     * Returns a map from commission rate to the converted and discounted base for the current
     * document, reading the rate from the column named by rate.
     */
    private Map collectBases(SQLQuery query, String rate)
    {
        Map bases = new HashMap();

        // For delivery notes, collectBases runs once per participant, so a note crediting both
        // kinds reads its lines twice, each time with a different rate column.
        if (query == deliveryNotes)
        {
            int parameter = 1;
            lineQuery.set(parameter++, query.get("ANYO"));
            lineQuery.set(parameter++, query.get("SERIE"));
            lineQuery.set(parameter++, query.get("NUMERO"));
            lineQuery.run();

            while (lineQuery.hasNext())
            {
                BigDecimal percent = lineQuery.getBigDecimal(rate);
                BigDecimal quantity = lineQuery.getBigDecimal("UNIDADES");
                BigDecimal unitPrice = lineQuery.getBigDecimal("PRECIO");
                BigDecimal discount = lineQuery.getBigDecimal("DESCUENTO");

                // A line with no rate of its own takes the delivery note's header rate.
                if (percent == null) // use the rate on the header
                    percent = query.getBigDecimal(rate);

                if (percent.signum() > 0)
                {
                    BigDecimal total = ArticlePricing.applyDiscountTotal(quantity, unitPrice, discount);
                    // Sums line amounts with the same rate. Example: two 5% lines of 100 and 50
                    // end as one entry 5 -> 150; lines with zero or negative rates add nothing.
                    BigDecimal oldTotal = (BigDecimal) bases.put(percent, total);

                    if (oldTotal != null)
                        bases.put(percent, oldTotal.add(total));
                }

                lineQuery.next();
            } // loop through the lines of the document
        }
        else
        {
            assert query == jobs;
            BigDecimal percent = query.getBigDecimal(rate);
            BigDecimal total = query.getBigDecimal("IMPORTEFAC");

            // The job amount comes from the invoiced amount when present, then from billed
            // materials plus labour, and otherwise from the material and labour totals.
            if (total == null)
            {
                BigDecimal materials = query.getBigDecimal("PREFACMAT");

                if (materials != null)
                    total = materials.add(query.getBigDecimal("PREFACMOB"));
                else
                    total = query.getBigDecimal("TOTALMAT").add(query.getBigDecimal("TOTALMOB"));
            }

            bases.put(percent, total);
        } // job invoice

        BigDecimal exchangeRate = invoices.getBigDecimal("I.CAMBIO");
        BigDecimal invoiceDiscountForCommissions = invoices.getBigDecimal("DTOCOM");
        BigDecimal invoiceExtraDiscount = invoices.getBigDecimal("DTOESP");
        // Without commission on payment, a zero payment discount leaves the chain unchanged at
        // that step.
        BigDecimal paymentDiscount = Numbers.ZERO;

        if (paysCommissionOnPayment)
            paymentDiscount = invoices.getBigDecimal("DTOPPAG");

        Iterator<Map.Entry<BigDecimal,BigDecimal>> baseIterator = bases.entrySet().iterator();

        while (baseIterator.hasNext())
        {
            Map.Entry<BigDecimal,BigDecimal> base = baseIterator.next();
            BigDecimal total = base.getValue();

            // Converts with the invoice exchange rate and rounds to cents before discounting.
            // Example: 150 at rate 1.1 gives 165.00; a rate of exactly 1 skips both the conversion
            // and the rounding.
            if (exchangeRate.compareTo(Numbers.ONE) != 0)
                total = total.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);

            // Compute the chained discount over the converted amount.

            total = ArticlePricing.applyDiscountChain(total, invoiceDiscountForCommissions, invoiceExtraDiscount, paymentDiscount);
            // setValue updates the map entry in place, so the returned map holds the final bases
            // under the same rates.
            base.setValue(total);
        }

        return bases;
    }

    private void openCommissions()
    {
        // Representative and customer names both come from CONTACTOS, told apart by TIPO 'R' and
        // 'C'; the ordering groups rows by representative, then invoice, then rate.
        commissions = newQuery(
        "SELECT REPRESENTANTE,R.NOMBREF,ANYO,SERIE,NUMERO," +

            "F.FECHA,F.CLIENTE,C.NOMBREF,BASE,PORCENT "+
        "FROM #COMISIONES,VENFACTURAS F,CONTACTOS R,CONTACTOS C "+
        "WHERE ANYO=F.ANYO AND SERIE=F.SERIE AND NUMERO=F.NUMERO AND "+
            "'R'=R.TIPO AND REPRESENTANTE=R.CODIGO AND "+
            "'C'=C.TIPO AND F.CLIENTE=C.CODIGO "+
        "ORDER BY REPRESENTANTE,ANYO,SERIE,NUMERO,PORCENT");
        commissions.run();
    }

    @Override
    public SQLRow nextRow()
    {
        // A null return ends the report.
        if (!commissions.hasNext())
            return null;

        BigDecimal base = commissions.getBigDecimal("BASE");
        BigDecimal percent = commissions.getBigDecimal("PORCENT");
        // Example: base 1234.50 at 5% gives 6172.50 / 100 = 61.725, rounded half up to 61.73.
        BigDecimal commission = base.multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);

        // The representative column shows the code and the name joined by " : ".
        row.set("REPRESENTANTE", commissions.get("REPRESENTANTE")+" : "+commissions.get("R.NOMBREF"));
        // The two-argument form takes the column of the same name from the query; the
        // three-argument form names the source column.
        row.set("ANYO", commissions);
        row.set("SERIE", commissions);
        row.set("NUMERO", commissions);
        row.set("FECHA", commissions, "F.FECHA");
        row.set("CLIENTE", commissions, "F.CLIENTE");
        row.set("NOMBRE", commissions, "C.NOMBREF");
        row.set("BASE", base);
        row.set("PORCENT", percent);
        row.set("COMISION", commission);
        // The query advances only after the row is filled, so the next call reads the next table
        // row.
        commissions.next();
        return row;
    }

    /**
     * Resetting the fields to null makes the next pass prepare its statements again and lets
     * processInvoice skip document types that are not reopened.
     */
    @Override
    public void close() throws SQLException
    {
        closeResource(invoices);
        invoices = null;
        closeResource(deliveryNotes);
        deliveryNotes = null;
        closeResource(lineQuery);
        lineQuery = null;
        closeResource(jobs);
        jobs = null;
        closeResource(insertStatement);
        insertStatement = null;
        closeResource(updateStatement);
        updateStatement = null;
        closeResource(commissions);
        commissions = null;
    }

    /**
     * The report columns; nextRow fills every one of them on each row.
     */
    private static final SQLRowType rowType;

    static
    {
        rowType = new SQLRowType();
        rowType.add("REPRESENTANTE", Types.CHAR);
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("BASE", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
        rowType.add("COMISION", Types.DECIMAL);
    }
}
