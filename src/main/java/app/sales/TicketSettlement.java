/*
 * Settles one point-of-sale ticket per call to run. The ticket type decides the path. Types T, F
 * and N keep the ticket and give it a fresh number; the total may be lowered by re-pricing its
 * lines, and T and F tickets may be handed to a TBAI sender. Type A turns the ticket into a cash
 * delivery note with its own lines and a cash-register link, then deletes the ticket. After either
 * path, the lines of an order linked to the ticket are marked served or cancelled from the units
 * sold. The year and number of the resulting document are kept in ticketRow, which nextRow hands
 * out once after a run succeeds. Prepared statements and helper objects are created lazily on
 * first use and held until close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Fields from ticketType to total hold the current ticket's data and are overwritten on each run,
 * so one instance settles one ticket at a time.
 */
public class TicketSettlement extends TypedConnection {

    /**
     * Each statement below is prepared by the method that first needs it and reused until close,
     * which closes it and sets it back to null.
     */
    private PreparedStatement ticketUpdateStmt;
    private PreparedStatement lineCustomerUpdateStmt;
    private PreparedStatement linePriceUpdateStmt;
    private PreparedStatement customerQueryStmt;
    private PreparedStatement cashDeliveryInsertStmt;
    private PreparedStatement ticketLinesStmt;
    private PreparedStatement ticketArticleLinesStmt;
    private PreparedStatement tbaiQueryStmt;
    private PreparedStatement ticketOrderQueryStmt;
    private PreparedStatement orderLinesStmt;
    private PreparedStatement orderLineUpdateStmt;
    private ArticlePricing taxCalc;
    private SaleDocumentService numbering;
    private DeliveryNote deliveryNoteWriter;
    private DeliveryNoteLine deliveryLineWriter;
    private ArticleRowLoader saleLineWriter;
    private TbaiTicketSender tbaiSender;
    /**
     * Set in setConnection for each attached connection; when false, sendTbai returns at once.
     */
    private boolean tbaiEnabled;
    private String ticketType;
    private Integer ticketNumber;
    /**
     * Value returned by numbering.nextTicketNumber for the ticket date; used as ANYO of the result
     * row, the delivery note and its lines, and as ALBANYO of the cash-register link.
     */
    private Integer fiscalYear;
    private Integer warehouse;
    private Integer cashRegister;
    /**
     * Customer the ticket already had; updateTicket rewrites the line customers only when the
     * settled customer differs from this one.
     */
    private Integer defaultCustomer;
    private XDate date;
    /**
     * Ticket total as sent in the header; applyRounding compares the requested total against it.
     */
    private BigDecimal total;
    /**
     * Fallback ESCALAV read from PARGEST at most once per instance, for lines whose article gives
     * none.
     */
    private Integer defaultScale;
    /**
     * True only between a completed run and the next nextRow call.
     */
    private boolean settling;
    /** Year and number of the last settled document, returned once by nextRow. */
    private final SQLRow ticketRow = newRowOf(ROW_TYPE);
    /**
     * Static initialisers run at class load, before any instance exists, so ROW_TYPE already has
     * its two columns when the ticketRow field above is built.
     */
    private static final SQLRowType ROW_TYPE = new SQLRowType();

    static {
        ROW_TYPE.add("ANYO", Types.INTEGER);
        ROW_TYPE.add("NUMERO", Types.INTEGER);
    }

    @Override
    public void setConnection(Connection dbc) {
        super.setConnection(dbc);
        // TBAI availability is read again each time a connection is attached.
        tbaiEnabled = TbaiUtil2.isTbaiEnabled(dbc);
    }

    @Override
    public void run(XArray params) throws SQLException {

        // params must hold exactly four values, in this order: type, ticket number, header array
        // and details array.
        Iterator i = params.iterator();
        ticketType = (String) i.next();
        ticketNumber = (Integer) i.next();
        XArray header = (XArray) i.next();
        XArray details = (XArray) i.next();
        assert !i.hasNext();

        // Cleared first so that, if any step below throws, nextRow returns null instead of an
        // earlier result.
        settling = false;
        initNumbering();

        // T, F and N keep and renumber the ticket, A converts it into a delivery note, and any
        // other type fails with AssertionError.
        if(ticketType.equals("T") || ticketType.equals("F") || ticketType.equals("N")) {
            loadHeader(header);
            applyRounding(details);
            sendTbai();
        }
        else if(ticketType.equals("A")) {
            loadHeader(header);
            settleDelivery(details);
        }
        else throw new AssertionError();

        // Runs for every accepted type, after the type-specific work is done.
        updateOrderLines();
        // Set only after every step has succeeded, so exactly one later nextRow call gets the
        // result row.
        settling = true;
    }

    private void initNumbering() throws SQLException {
        // Created once and then reused; resetState is called on every run, not only when the
        // object is created.
        if(numbering == null) (numbering = new SaleDocumentService()).copyFrom(this);
        numbering.resetState();
    }

    /**
     * Load the ticket header, verify it and determine the fiscal year.
     */
    public void loadHeader(XArray header) throws SQLException {
        // header holds six values in order: warehouse, cash register, date, previous customer,
        // default customer and total.
        Iterator i = header.iterator();
        warehouse = (Integer) i.next();
        cashRegister = (Integer) i.next();
        date = XDate.get(i.next());
        Integer previousCustomer = (Integer) i.next();
        defaultCustomer = (Integer) i.next();
        total = (BigDecimal) i.next();
        assert !i.hasNext();

        // Both checks run before anything is written, and either one can stop the settlement by
        // throwing.
        numbering.checkCashRegister(warehouse, cashRegister, date);
        numbering.verifyTicketUnchanged(ticketNumber, warehouse, cashRegister, "A", date, previousCustomer, defaultCustomer, total);
        // The returned value becomes the fiscal year and is placed in ANYO of the result row
        // straight away.
        fiscalYear = numbering.nextTicketNumber(date);
        ticketRow.set("ANYO", fiscalYear);
    }

    /**
     * Rounding of the ticket total: update the header and each line.
     */
    private void applyRounding(XArray details) throws SQLException {

        // details start with seller, customer and requested total. The delivered amount and card
        // fields follow only for T and F, and notes always come last.
        Iterator i = details.iterator();
        Integer seller = (Integer) i.next();
        Integer customer = (Integer) i.next();
        BigDecimal newTotal = (BigDecimal) i.next();

        BigDecimal deliveredAmount;
        Integer accreditedCardNumber = null;
        String cardHolder = null;
        String cardAuth = null;
        if(ticketType.equals("T") || ticketType.equals("F")) {
            deliveredAmount = (BigDecimal) i.next();
            accreditedCardNumber = (Integer) i.next();
            cardHolder = (String) i.next();
            cardAuth = (String) i.next();
        }
        else {
            assert ticketType.equals("N");
            // N tickets record no delivered cash; updateTicket also sets PENDIENTE for them.
            deliveredAmount = Numbers.ZERO;
        }
        String notes = (String) i.next();
        assert !i.hasNext();

        // Short-circuit: distributeAmount runs only when the requested total differs from the
        // current one. The ticket is accepted only if re-pricing reaches the requested total
        // exactly. For example, total 10.00 re-priced to 9.99 is accepted. If no single-unit line
        // is left to absorb the missing cents, the sum falls short and the ticket is rejected.
        if(newTotal.compareTo(total) == 0
        || newTotal.compareTo(distributeAmount(newTotal)) == 0) {
            updateTicket(seller, customer, newTotal, deliveredAmount,
                accreditedCardNumber, cardHolder, cardAuth, notes);
        }
        else throw new SQLException("No se ha podido ajustar el importe del ticket.");
    }

    /**
     * Distribute the new total across the ticket lines.
     */
    private BigDecimal distributeAmount(BigDecimal newTotal) throws SQLException {

        // Only lowering is handled: newTotal must be below the current ticket total.
        assert newTotal.compareTo(total) < 0;

        ArrayList lineNumbers = new ArrayList();
        ArrayList taxTypes = new ArrayList();
        ArrayList scales = new ArrayList();
        ArrayList quantities = new ArrayList();
        ArrayList amountsWithTax = new ArrayList();
        int countSingles = 0;
        BigDecimal currentTotal = Numbers.ZERO;

        // Collects the lines with positive units. currentTotal adds up quantity times tax-included
        // price, each rounded to cents. Lines with exactly one unit are counted because only they
        // take the leftover cents later.
        for(ResultSet linesRS = queryTicketLines(); linesRS.next(); ) {
            BigDecimal quantity = linesRS.getBigDecimal("UNIDADES");
            BigDecimal amount = linesRS.getBigDecimal("PRECIOFIN");
            BigDecimal total = quantity.multiply(amount);
            if(quantity.compareTo(Numbers.ONE) == 0) ++countSingles;
            currentTotal = currentTotal.add(total.setScale(2, RoundingMode.HALF_UP));
            lineNumbers.add((Integer) linesRS.getObject("LINEA"));
            taxTypes.add((Integer) linesRS.getObject("TIPOIVA"));
            scales.add(readLineScale(linesRS));
            quantities.add(quantity);
            amountsWithTax.add(amount);
        }

        int lineCount = lineNumbers.size();
        // With no eligible lines the unchanged total is returned, so applyRounding rejects the
        // requested one.
        if(lineCount == 0) return total;

        // Part of the ticket total not covered by the collected lines. It is kept as it is, and
        // only the collected lines absorb the reduction.
        BigDecimal nonDiscountedTotal = total.subtract(currentTotal);
        BigDecimal targetTotal = newTotal.subtract(nonDiscountedTotal);
        BigDecimal newTotalLocal = Numbers.ZERO;
        for(int i=0; i<lineCount; ++i) {
            BigDecimal quantity = (BigDecimal) quantities.get(i);
            BigDecimal amount = ((BigDecimal) amountsWithTax.get(i))
                .multiply(targetTotal)
                .divide(currentTotal, 2, RoundingMode.DOWN);
            newTotalLocal = newTotalLocal.add(quantity.multiply(amount).setScale(2, RoundingMode.HALF_UP));
            amountsWithTax.set(i, amount);
        }
        assert newTotalLocal.compareTo(targetTotal) <= 0;

        // Spreads the shortfall over single-unit lines, whose line total moves by exactly the
        // amount added. Each pass gives every such line an equal share of at least one cent, cut
        // to what is still missing. In the example, 0.03 over one single line is 0.03, so 6.99
        // becomes 7.02 and the sum reaches 9.99. With no single-unit lines the shortfall stays.
        while(countSingles > 0 && newTotalLocal.compareTo(targetTotal) < 0) {
            BigDecimal amount = targetTotal.subtract(newTotalLocal)
                .divide(BigDecimal.valueOf(countSingles), 2, RoundingMode.DOWN);
            if(amount.signum() == 0) amount = CENT;
            for(int i=0; i<lineCount && newTotalLocal.compareTo(targetTotal) < 0; ++i) {
                BigDecimal quantity = (BigDecimal) quantities.get(i);
                if(quantity.compareTo(Numbers.ONE) == 0) {
                    // Never overshoots: after this cut the target is reached, which ends both
                    // loops.
                    if(newTotalLocal.add(amount).compareTo(targetTotal) > 0)
                        amount = targetTotal.subtract(newTotalLocal);
                    BigDecimal newAmount = (BigDecimal) amountsWithTax.get(i);
                    newAmount = newAmount.add(amount);
                    amountsWithTax.set(i, newAmount);
                    newTotalLocal = newTotalLocal.add(amount);
                }
            }
        }

        // Writes the prices only after all of them are computed.
        for(int i=0; i<lineCount; ++i)
            updateLinePrice((Integer) lineNumbers.get(i),
                (BigDecimal) amountsWithTax.get(i),
                (Integer) taxTypes.get(i), (Integer) scales.get(i));

        // Equals newTotal when the distribution succeeded; applyRounding makes that comparison.
        return newTotalLocal.add(nonDiscountedTotal);
    }

    private ResultSet queryTicketLines() throws SQLException {

        if(ticketLinesStmt == null) {
            // Only lines with UNIDADES>0 are returned. The *= outer join keeps lines whose article
            // is not found, and their null A.ESCALAV is handled by readLineScale.
            ticketLinesStmt = prepareStatement2(
                "SELECT LINEA,UNIDADES,PRECIOFIN,TIPOIVA,A.ESCALAV" +
                    " FROM TICKETSLIN,ARTICULOS A" +
                    " WHERE ARTICULO*=A.CODIGO AND UNIDADES>0" +
                    " ORDER BY TICKET,LINEA INDEX TICKET=?");
        }

        ticketLinesStmt.setObject(1, ticketNumber);
        return ticketLinesStmt.executeQuery();
    }

    private Integer readLineScale(ResultSet linesRS) throws SQLException {
        // The article's own scale wins. Otherwise the PARGEST row with CODIGO 1 supplies a
        // default, which is cached in defaultScale.
        Integer scale = (Integer) linesRS.getObject("A.ESCALAV");
        if(scale != null) return scale;
        if(defaultScale == null) {
            try(Statement stmt = createStatement2()) {
                ResultSet pargestRS = stmt.executeQuery("SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
                pargestRS.next();
                defaultScale = (Integer) pargestRS.getObject(1);
            }
        }
        return defaultScale;
    }

    private void updateLinePrice(Integer lineNumber, BigDecimal newAmount,
            Integer taxType, Integer scale) throws SQLException {

        if(linePriceUpdateStmt == null) {
            linePriceUpdateStmt = prepareStatement2(
                "UPDATE TICKETSLIN SET PRECIOFIN=?,PRECIO=? WHERE TICKET=? AND LINEA=?");
        }

        // Without a tax type, the net price equals the tax-included one.
        BigDecimal newNetAmount = newAmount;
        if(taxType != null) {
            BigDecimal taxRate = lookupTaxRate(taxType);
            // The net price for PRECIO is derived from the new tax-included price, at the line's
            // scale.
            newNetAmount = ArticlePricing.removeVat(newAmount, taxRate, scale);
        }

        int p = 1;
        linePriceUpdateStmt.setObject(p++, newAmount);
        linePriceUpdateStmt.setObject(p++, newNetAmount);
        linePriceUpdateStmt.setObject(p++, ticketNumber);
        linePriceUpdateStmt.setObject(p++, lineNumber);

        // Zero rows updated means the line is gone, and the settlement aborts.
        if(linePriceUpdateStmt.executeUpdate() == 0) throw new SQLException();
    }

    private void updateTicket(Integer seller, Integer customer,
            BigDecimal newTotal, BigDecimal deliveredAmount,
            Integer accreditedCardNumber, String cardHolder, String cardAuth,
            String notes) throws SQLException {

        if(ticketUpdateStmt == null) {
            ticketUpdateStmt = prepareStatement2(
                "UPDATE TICKETS SET TIPO=?,NUMERO=?,VENDEDOR=?,CLIENTE=?,TOTAL=?,ENTREGADO=?,PENDIENTE=?"
                + ",BANTARJETA=?,BANTITULAR=?,BANAUTORIZ=?,OBSERV=?"
                + " WHERE CODIGO=?"
            );
        }

        // A fresh number for this ticket type, warehouse and cash register replaces the ticket's
        // number and also becomes NUMERO of the result row.
        Integer number = numbering.nextFreeNumber(warehouse, cashRegister, ticketType, date);
        ticketRow.set("NUMERO", number);

        int p = 1;
        ticketUpdateStmt.setObject(p++, ticketType);
        ticketUpdateStmt.setObject(p++, number);
        ticketUpdateStmt.setObject(p++, seller);
        ticketUpdateStmt.setObject(p++, customer);
        ticketUpdateStmt.setObject(p++, newTotal);
        ticketUpdateStmt.setObject(p++, deliveredAmount);
        // PENDIENTE is true only for N tickets.
        ticketUpdateStmt.setObject(p++, Boolean.valueOf(ticketType.equals("N")));
        ticketUpdateStmt.setObject(p++, accreditedCardNumber);
        ticketUpdateStmt.setObject(p++, cardHolder);
        ticketUpdateStmt.setObject(p++, cardAuth);
        ticketUpdateStmt.setObject(p++, notes);
        ticketUpdateStmt.setObject(p++, ticketNumber);

        if(ticketUpdateStmt.executeUpdate() == 0) throw new SQLException();

        // Lines are reassigned only when the customer changed; a ticket with no lines then updates
        // zero rows and throws.
        if(!customer.equals(defaultCustomer)) {
            if(lineCustomerUpdateStmt == null) {
                lineCustomerUpdateStmt = prepareStatement2(
                    "UPDATE TICKETSLIN SET CLIENTE=? WHERE TICKET=?");
            }
            lineCustomerUpdateStmt.setObject(1, customer);
            lineCustomerUpdateStmt.setObject(2, ticketNumber);
            if(lineCustomerUpdateStmt.executeUpdate() == 0) throw new SQLException();
        }
    }

    /**
     * Convert the ticket into a cash delivery note.
     */
    private void settleDelivery(XArray details) throws SQLException {

        // details hold seller, series, customer, and whether to reprice lines from the customer's
        // current article prices.
        Iterator i = details.iterator();
        Integer seller = (Integer) i.next();
        String serie = (String) i.next();
        Integer customer = (Integer) i.next();
        boolean applyDiscounts = (Boolean) i.next();
        assert !i.hasNext();

        // The order matters. The customer is checked before anything is written. Ticket lines are
        // copied into the note before deleteTicketLines removes them, and the header is deleted
        // last.
        ResultSet customerRS = queryCustomer(customer, serie);
        Integer deliveryNote = createDeliveryNote(serie, customer, customerRS);
        insertCashDelivery(seller, serie, deliveryNote);
        numbering.reverseStockMovements(ticketNumber);
        writeDeliveryLines(serie, deliveryNote, applyDiscounts, customer, customerRS);
        numbering.deleteTicketLines(ticketNumber);
        numbering.deleteTicketHeader(ticketNumber);
    }

    private Integer createDeliveryNote(String serie, Integer customer,
            ResultSet customerRS) throws SQLException {

        if(deliveryNoteWriter == null) {
            (deliveryNoteWriter = new DeliveryNote()).copyFrom(this);
        }

        deliveryNoteWriter.newRow();
        SQLRow row = deliveryNoteWriter.getRow();

        row.set("ANYO", fiscalYear);
        row.set("SERIE", serie);
        row.setNull("NUMERO"); // auto-assigned

        row.set("CLIENTE", customer);
        row.set("FECHA", date);
        row.set("CAMBIO", Numbers.ONE);

        row.set("BULTOS", Integer.valueOf(0));
        row.set("PESO", Numbers.ZERO);
        row.set("PORTES", Numbers.ZERO);
        row.set("EMBALAJES", Numbers.ZERO);
        // Taken from the series row S, not from the customer.
        row.set("NOFACTURAR", customerRS, "S.NOFACTURAR");
        row.set("TOTALBARAN", Numbers.ZERO);
        row.set("IMPRIMIR", Boolean.valueOf(false));

        String[] fields = { "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "RUTA" };
        // Each value is copied from the customer row's column of the same name.
        for(String field : fields) row.set(field, customerRS);

        // Commission comes from the customer-specific REPCOMISIONES row when present, otherwise
        // from the representative R. Zone commission comes from the zone head J. Missing values
        // become zero.
        Object rateCommission = customerRS.getObject("RC.COMISION");
        Object zoneCommission = customerRS.getObject("J.COMISIONJ");
        if(rateCommission == null) rateCommission = customerRS.getObject("R.COMISION");
        row.set("REPRESENTANTE", customerRS);
        row.set("COMISION", rateCommission != null ? rateCommission : Numbers.ZERO);
        row.set("JEFEZONA", customerRS, "R.JEFEZONA");
        row.set("COMISIONJ", zoneCommission != null ? zoneCommission : Numbers.ZERO);

        deliveryNoteWriter.insert();
        // NUMERO is read back from the row after insert and becomes the result row's NUMERO,
        // replacing the ticket's number.
        Integer deliveryNote = (Integer) row.get("NUMERO");
        ticketRow.set("NUMERO", deliveryNote);

        return deliveryNote;
    }

    private ResultSet queryCustomer(Integer customer, String serie) throws SQLException {

        if(customerQueryStmt == null) {
            // Inner joins need the customer to have a representative with a zone head, while the
            // *= joins make REPCOMISIONES optional. The series is bound as the second parameter
            // against S.CODIGO.
            customerQueryStmt = prepareStatement2(
                "SELECT IVA,MONEDA,FORMAPAGO,TARIFA,DESCUENTO"
                    + ",DTOCOM,DTOESP,DTOPPAG,RUTA,BLOQUEADO"
                    + ",REPRESENTANTE,R.COMISION,R.JEFEZONA,J.COMISIONJ,RC.COMISION"
                    + ",S.NOFACTURAR"
                    + " FROM CLIENTES,REPRESENTANTES R,REPRESENTANTES J,REPCOMISIONES RC"
                    + ",VENSERIES S WHERE CODIGO=?"
                    + " AND REPRESENTANTE=R.CODIGO AND R.JEFEZONA=J.CODIGO"
                    + " AND REPRESENTANTE*=RC.REPRESENTANTE AND CODIGO*=RC.CLIENTE"
                    + " AND ?=S.CODIGO"
            );
        }

        customerQueryStmt.setObject(1, customer);
        customerQueryStmt.setObject(2, serie);
        ResultSet customerRS = customerQueryStmt.executeQuery();
        // Only the first row is read. The result set stays open and is read by createDeliveryNote
        // and writeDeliveryLines, so this statement must not run again in the meantime.
        customerRS.next();

        // Customers whose currency is not 1, and blocked customers, cannot be settled.
        if(customerRS.getInt("MONEDA") != 1)
            throw new SQLException("El cliente " + customer + " no tiene moneda contable (1).");
        if(customerRS.getBoolean("BLOQUEADO"))
            throw new SQLException("El cliente " + customer + " está bloqueado.");

        return customerRS;
    }

    private void insertCashDelivery(Integer seller, String serie, Integer deliveryNote) throws SQLException {

        if(cashDeliveryInsertStmt == null) {
            // CAJASALB.NUMERO receives the cash register number; the delivery note is identified
            // by ALBANYO, ALBSERIE and ALBNUMERO.
            cashDeliveryInsertStmt = prepareInsert("CAJASALB",
                "ALMACEN", "NUMERO", "FECHA", "HORA",
                "VENDEDOR", "ALBANYO", "ALBSERIE", "ALBNUMERO");
        }

        int p = 1;
        cashDeliveryInsertStmt.setObject(p++, warehouse);
        cashDeliveryInsertStmt.setObject(p++, cashRegister);
        cashDeliveryInsertStmt.setObject(p++, date);
        // Current clock time, while FECHA is the ticket date.
        cashDeliveryInsertStmt.setObject(p++, new XTime());
        cashDeliveryInsertStmt.setObject(p++, seller);
        cashDeliveryInsertStmt.setObject(p++, fiscalYear);
        cashDeliveryInsertStmt.setObject(p++, serie);
        cashDeliveryInsertStmt.setObject(p++, deliveryNote);

        cashDeliveryInsertStmt.executeUpdate();
    }

    private void writeDeliveryLines(String serie, Integer deliveryNote,
            boolean applyDiscounts, Integer customer, ResultSet customerRS)
            throws SQLException {

        // Delivery lines are numbered from 1 in ticket line order, independent of the ticket's
        // LINEA values.
        int lineNumber = 1;
        ResultSet linesRS = queryArticleLines();
        // The customer's IVA flag decides whether the ticket line's tax type is used.
        boolean taxIncluded = customerRS.getBoolean("IVA");

        while(linesRS.next()) {
            writeDeliveryLine(serie, deliveryNote, lineNumber++, linesRS,
                applyDiscounts, customer, taxIncluded);
        }
    }

    private ResultSet queryArticleLines() throws SQLException {

        if(ticketArticleLinesStmt == null) {
            // Also used by sumArticleUnits to total the units sold per article.
            ticketArticleLinesStmt = prepareStatement2(
                "SELECT ARTICULO,NOMBRE,ARTSERIE,UNIDADES,CAJAS"
                    + ",PCOSTE,DESCUENTO,PRECIOINI,TIPOIVA,CANON"
                    + ",A.COMISION,A.COMISIONJ"
                    + " FROM TICKETSLIN,ARTICULOS A"
                    + " WHERE ARTICULO=A.CODIGO"
                    + " ORDER BY TICKET,LINEA INDEX TICKET=?");
        }

        ticketArticleLinesStmt.setObject(1, ticketNumber);
        return ticketArticleLinesStmt.executeQuery();
    }

    private void writeDeliveryLine(String serie, Integer deliveryNote, int lineNumber,
            ResultSet linesRS, boolean applyDiscounts,
            Integer customer, boolean taxIncluded) throws SQLException {

        String article = linesRS.getString("ARTICULO");
        // The ticket line's tax type applies only when the customer's IVA flag is set. For lines
        // with an article, the article's tax type replaces it just below.
        Integer taxType = taxIncluded ? (Integer) linesRS.getObject("TIPOIVA") : null;
        BigDecimal discount = linesRS.getBigDecimal("DESCUENTO");
        BigDecimal amount = null;
        SQLRow article_ = null;

        if(article != null) {
            article_ = loadArticle(article, customer);
            taxType = (Integer) article_.get("TIPOIVA");
            // With applyDiscounts, price and discount come from the article lookup for this
            // customer at quantity 1, and no VAT is removed.
            if(applyDiscounts) {
                discount = article_.getBigDecimal("DESCUENTO");
                amount = article_.getBigDecimal("PRECIO");
            }
        }
        // Otherwise the ticket's PRECIOINI is used, with VAT removed at the article's ESCALAV, or
        // at 2 decimals when there is no article. The ticket line's discount stays.
        if(article == null || !applyDiscounts) {
            amount = linesRS.getBigDecimal("PRECIOINI");
            if(taxType != null) {
                BigDecimal taxRate = lookupTaxRate(taxType);
                int scale = (article_ == null) ? 2 : article_.getInt("ESCALAV");
                amount = ArticlePricing.removeVat(amount, taxRate, scale);
            }
        }

        if(deliveryLineWriter == null) {
            (deliveryLineWriter = new DeliveryNoteLine()).copyFrom(this);
        }
        deliveryLineWriter.newRow();
        deliveryLineWriter.setRiskEnabled(false);
        SQLRow row = deliveryLineWriter.getRow();

        row.set("ANYO", fiscalYear);
        row.set("SERIE", serie);
        row.set("NUMERO", deliveryNote);
        row.set("CLIENTE", customer);
        row.set("FECHA", date);
        row.set("LINEA", Integer.valueOf(lineNumber));
        row.set("ARTICULO", article);
        row.set("NOMBRE", linesRS);
        row.set("ALMACEN", warehouse);
        row.set("ARTSERIE", linesRS);
        row.set("UNIDADES", linesRS);
        row.set("CAJAS", linesRS);

        row.set("PRECIO", amount);
        row.set("DESCUENTO", discount);
        // The whole discount goes into DTO1; DTO2 and DTO3 are zero.
        row.set("DTO1", discount);
        row.set("DTO2", Numbers.ZERO);
        row.set("DTO3", Numbers.ZERO);
        row.set("PCOSTE", linesRS);
        row.set("TIPOIVA", taxType);
        row.set("TIPOLIN", "N");
        row.set("CANON", linesRS);
        row.set("COMISION", linesRS, "A.COMISION");
        row.set("COMISIONJ", linesRS, "A.COMISIONJ");

        deliveryLineWriter.insert();
    }

    private SQLRow loadArticle(String article, Integer customer) throws SQLException {

        if(saleLineWriter == null) {
            (saleLineWriter = new ArticleRowLoader()).copyFrom(this);
        }
        saleLineWriter.findArticle(article, "C", customer, Numbers.ONE);
        // The first row the lookup produces is taken as the article row.
        return saleLineWriter.nextRow();
    }

    /**
     * Callers hold an Integer that is auto-unboxed here, so they check it for null first.
     */
    private BigDecimal lookupTaxRate(int taxType) throws SQLException {

        if(taxCalc == null) (taxCalc = new ArticlePricing()).copyFrom(this);
        return taxCalc.getVatRate(taxType);
    }

    /**
     * Close any orders associated with this ticket.
     *
     * Grants any new units sold to the orders up to their order amount.
     */
    private void updateOrderLines() throws SQLException {

        // Null means no order is linked to this ticket.
        ResultSet orderLinesRS = queryOrderLines();
        if(orderLinesRS == null) return;

        if(orderLineUpdateStmt == null) {
            orderLineUpdateStmt = prepareStatement2(
                "UPDATE VENPEDLIN SET UNISERVIDO=?,UNIANULADO=? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
        }

        // Units sold per article across the ticket lines; each order line takes units from this
        // map.
        HashMap saleLinesArticleMap = sumArticleUnits();

        // Order lines are visited in line order. Each serves the smaller of the units still sold
        // and the units ordered, and cancels the rest when fewer were sold than ordered. Example:
        // 5 of X sold, order lines X 3 and X 4. The first is served 3 with 0 cancelled, leaving 2.
        // The second is served 2 with 2 cancelled.
        while(orderLinesRS.next()) {
            String article  = orderLinesRS.getString("ARTICULO");
            BigDecimal newTotalForArticle = (BigDecimal) saleLinesArticleMap.get(article);
            BigDecimal orderAmount = orderLinesRS.getBigDecimal("UNIDADES");

            // Articles not on the ticket get nothing served, and the whole order line is
            // cancelled.
            if(newTotalForArticle == null) newTotalForArticle = Numbers.ZERO;
            BigDecimal quantity = newTotalForArticle;
            BigDecimal cancelling = Numbers.ZERO;
            if(quantity.compareTo(orderAmount) > 0) quantity = orderAmount;
            else cancelling = orderAmount.subtract(quantity);

            // Leftover units carry over to later order lines of the same article.
            saleLinesArticleMap.put(article, newTotalForArticle.subtract(quantity));

            int p = 1;
            orderLineUpdateStmt.setObject(p++, quantity); // UNISERVIDO
            orderLineUpdateStmt.setObject(p++, cancelling); // UNIANULADO
            orderLineUpdateStmt.setObject(p++, orderLinesRS.getObject("ANYO"));
            orderLineUpdateStmt.setObject(p++, orderLinesRS.getObject("SERIE"));
            orderLineUpdateStmt.setObject(p++, orderLinesRS.getObject("NUMERO"));
            orderLineUpdateStmt.setObject(p++, orderLinesRS.getObject("LINEA"));

            // An order line that no longer matches aborts the settlement.
            if(orderLineUpdateStmt.executeUpdate() == 0) throw new SQLException();
        }
    }

    private HashMap sumArticleUnits() throws SQLException {

        HashMap saleLinesArticleMap = new HashMap();
        ResultSet rs = queryArticleLines();

        while(rs.next()) {
            String article = rs.getString("ARTICULO");
            // Lines without an article are not counted.
            if(article == null) continue;

            BigDecimal previousTotal = (BigDecimal) saleLinesArticleMap.get(article);
            BigDecimal units = rs.getBigDecimal("UNIDADES");
            saleLinesArticleMap.put(article, previousTotal == null ? units : previousTotal.add(units));
        }

        return saleLinesArticleMap;
    }

    private ResultSet queryOrderLines() throws SQLException {

        if(ticketOrderQueryStmt == null) {
            ticketOrderQueryStmt = prepareStatement2(
                "SELECT EXCLUSIVE ANYO,SERIE,NUMERO,P.ANYO FROM VENPEDTPV,VENPEDIDOS P" + 
                    " WHERE TICKET=? AND" +
                    " ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO");
        }

        ticketOrderQueryStmt.setObject(1, ticketNumber);

        ResultSet rs = ticketOrderQueryStmt.executeQuery();
        // Only the first linked order is used.
        if(!rs.next()) return null;

        Integer year = (Integer) rs.getObject("ANYO");
        String serie = rs.getString("SERIE");
        Integer number = (Integer) rs.getObject("NUMERO");

        if(orderLinesStmt == null) {
            // Returns every line of that order, sorted by LINEA.
            orderLinesStmt = prepareStatement2("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES FROM VENPEDLIN" +
                " ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
        }

        int p = 1;
        orderLinesStmt.setObject(p++, year);
        orderLinesStmt.setObject(p++, serie);
        orderLinesStmt.setObject(p++, number);

        return orderLinesStmt.executeQuery();
    }

    private void sendTbai() throws SQLException {

        // Only T and F tickets are sent; N returns here, and A never calls this.
        if(!tbaiEnabled) return;
        if(!ticketType.equals("T") && !ticketType.equals("F")) return;

        if(tbaiQueryStmt == null) {
            // Each cash register refers to one VAT setup for tickets (alias T) and one for
            // invoices (alias F); the aliases match the ticket type letters.
            tbaiQueryStmt = prepareStatement2(
                "SELECT T.TBAI,F.TBAI FROM CAJASPV,IVASREP T,IVASREP F" +
                " WHERE ALMACEN=? AND NUMERO=? AND IVASTIC=T.CODIGO AND IVASFAC=F.CODIGO");
        }

        tbaiQueryStmt.setObject(1, warehouse);
        tbaiQueryStmt.setObject(2, cashRegister);
        ResultSet tbaiRS = tbaiQueryStmt.executeQuery();
        tbaiRS.next();

        // The column label is built from the ticket type, so a T ticket reads T.TBAI and an F
        // ticket reads F.TBAI.
        if(tbaiRS.getBoolean(ticketType + ".TBAI")) {
            // TBAI is enabled for this ticket type: hand the ticket to the sender
            if(tbaiSender == null) {
                (tbaiSender = new TbaiTicketSender()).attach(this);
            }
            tbaiSender.selectRecord(ticketNumber);
        }
    }

    @Override
    public SQLRow nextRow() {
        // Hands out the result row at most once per successful run; later calls, or calls after a
        // failed run, return null.
        boolean r = settling;
        settling = false;
        return r ? ticketRow : null;
    }

    @Override
    public void close() throws SQLException {

        // Each statement is set to null so a later run prepares it again.
        closeResource(ticketUpdateStmt);
        ticketUpdateStmt = null;

        closeResource(lineCustomerUpdateStmt);
        lineCustomerUpdateStmt = null;

        closeResource(linePriceUpdateStmt);
        linePriceUpdateStmt = null;

        closeResource(customerQueryStmt);
        customerQueryStmt = null;

        closeResource(cashDeliveryInsertStmt);
        cashDeliveryInsertStmt = null;

        closeResource(ticketLinesStmt);
        ticketLinesStmt = null;

        closeResource(ticketArticleLinesStmt);
        ticketArticleLinesStmt = null;

        closeResource(tbaiQueryStmt);
        tbaiQueryStmt = null;

        closeResource(ticketOrderQueryStmt);
        ticketOrderQueryStmt = null;

        closeResource(orderLinesStmt);
        orderLinesStmt = null;

        closeResource(orderLineUpdateStmt);
        orderLineUpdateStmt = null;

        // Helper objects created lazily during runs are closed last.
        closeResource(taxCalc);
        closeResource(numbering);
        closeResource(deliveryNoteWriter);
        closeResource(deliveryLineWriter);
        closeResource(saleLineWriter);
        closeResource(tbaiSender);
    }

    /**
     * One cent, the smallest share a single-unit line receives in distributeAmount.
     */
    private static final BigDecimal CENT = new BigDecimal("0.01");
}
