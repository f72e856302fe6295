/*
 * Produces purchase offer rows for printing, each optionally followed by its item lines. run reads
 * the filters, opens the offer query and, when lines are requested, prepares a line query that
 * each offer rebinds. nextRow interleaves the two: it emits an offer, which reruns the line query
 * for that offer, then emits that offer's lines until they run out before moving on to the next
 * offer. Both kinds of row share one row object, cleared on every call.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Impresión de ofertas de compra.
 */
public class PurchaseOfferReport extends TypedConnection
{
    private SQLQuery offers;
    private SQLQuery offerLines;
    private boolean includeNotes;
    private boolean includeInternalNotes;

    @Override
    public void run(XArray arguments) throws SQLException
    {
        // Arguments in order: year, number, provider, status, show lines, include notes, include
        // internal notes, from, to.
        Iterator iterator = arguments.iterator();

        Integer year = (Integer) iterator.next();
        Integer number = (Integer) iterator.next();
        Integer provider = (Integer) iterator.next();
        String status = (String) iterator.next();
        boolean displayLines = (Boolean) iterator.next();
        includeNotes = (Boolean) iterator.next();
        includeInternalNotes = (Boolean) iterator.next();
        XDate from = XDate.get(iterator.next());
        XDate to = XDate.get(iterator.next());
        assert !iterator.hasNext();

        // Closing first leaves offerLines null when lines are not requested this time, which
        // nextRow and fillOffer rely on.
        close();

        openOffers(year, number, provider, status, from, to);

        if (displayLines)
            openOfferLines();
    }

    private void openOffers(Integer year, Integer number, Integer provider, String status, XDate from, XDate to)
    {
        StringBuilder b = new StringBuilder();
        b.append("SELECT ANYO,NUMERO,PROVEEDOR,");
        b.append("P.NOMBREF,P.TELEFONO1,FECHA,SITUACION,TOTAL");

        if (includeNotes)
            b.append(",OBSERV");

        if (includeInternalNotes)
            b.append(",OBSINT");

        b.append(" FROM COMOFERTAS,CONTACTOS P WHERE");
        // With both year and number a single offer is selected, and the status, date and provider
        // filters are ignored.
        boolean withKeys = year != null && number != null;

        if (withKeys)
        {
            b.append(" ANYO="+year);
            b.append(" AND NUMERO="+number);
            b.append(" AND");
        }

        b.append(" 'P'*=P.TIPO AND PROVEEDOR*=P.CODIGO");

        if (!withKeys)
        {
            if (status != null)
                b.append(" AND SITUACION=?");

            // Unlike the commission report's INDEX bounds, these date limits are plain WHERE
            // conditions that include both ends.
            if (from != null)
                b.append(" AND FECHA>='"+from+"'");

            if (to != null)
                b.append(" AND FECHA<='"+to+"'");

            if (provider != null)
            {
                b.append(" ORDER BY PROVEEDOR,FECHA,ANYO,NUMERO");
                b.append(" INDEX PROVEEDOR="+provider);
            }
            else
                b.append(" ORDER BY ANYO,NUMERO");

            // The year goes into the same INDEX clause as the provider when both are given.
            // Example: provider 12 and a year give "INDEX PROVEEDOR=12,ANYO=" followed by the
            // year; with no provider the clause starts with INDEX.
            if (year != null)
            {
                b.append(provider == null ? " INDEX " : ",");
                b.append("ANYO="+year);
            }
        }

        offers = newQuery(b.toString());

        // The status placeholder is the only parameter, so it is always number 1 and is added only
        // under this same condition.
        if (!withKeys && status != null)
            offers.set(1, status);

        offers.run();
    }

    /**
     * The line query is prepared here and rerun for each offer by fillOffer with that offer's year
     * and number.
     */
    private void openOfferLines()
    {
        StringBuilder b = new StringBuilder();
        b.append("SELECT ARTICULO,A.NOMBRE,NOMBRE,");
        b.append("UNIDADES,PRECIO,DESCUENTO");

        if (includeNotes)
            b.append(",OBSERV");

        if (includeInternalNotes)
            b.append(",OBSINT");

        b.append(" FROM COMOFERLIN,ARTICULOS A ");
        b.append(" WHERE ARTICULO=A.CODIGO");
        b.append(" ORDER BY ANYO,NUMERO,LINEA ");
        b.append(" INDEX ANYO=?,NUMERO=?");

        offerLines = newQuery(b.toString());
    }

    @Override
    public SQLRow nextRow()
    {
        // Clearing first means an offer row has empty line columns and a line row has empty offer
        // columns.
        row.setNulls();

        // Pending lines are emitted before the next offer, so each offer is followed by its own
        // lines.
        if (offerLines != null && offerLines.hasNext())
        {
            fillLine();
            return row;
        }

        if (offers != null && offers.hasNext())
        {
            fillOffer();
            return row;
        }

        return null;
    }

    /**
     * Joins the trimmed public and internal notes with a blank line. Example: "  A " and "B" give
     * "A\n\nB". An empty public note adds no separator, and if both trim to nothing OBSERV stays
     * null.
     */
    private void appendNotes(SQLQuery query)
    {
        String notes = includeNotes ? query.getString("OBSERV") : null;
        String secretNotes = includeInternalNotes ? query.getString("OBSINT") : null;

        if (notes == null && secretNotes == null)
            return;

        StringBuilder r = new StringBuilder();

        if (notes != null)
            r.append(notes.trim());

        if (secretNotes != null)
        {
            if (r.length() > 0)
                r.append("\n\n");

            r.append(secretNotes.trim());
        }

        if (r.length() > 0)
            row.set("OBSERV", r.toString());
    }

    /**
     * The amount comes from ArticlePricing.applyDiscountTotal over units, price and discount.
     */
    private void fillLine()
    {
        BigDecimal units = offerLines.getBigDecimal("UNIDADES");
        BigDecimal unitPrice = offerLines.getBigDecimal("PRECIO");
        BigDecimal discount = offerLines.getBigDecimal("DESCUENTO");
        BigDecimal total = ArticlePricing.applyDiscountTotal(units, unitPrice, discount);
        String item = offerLines.getString("ARTICULO");
        // A line with an item code takes the article's name; a line without one uses its own
        // NOMBRE text.
        String prefix = item == null ? "" : "A.";

        row.set("ARTICULO", item);
        row.set("NOMBRE", offerLines, prefix+"NOMBRE");
        row.set("UNIDADES", units);
        row.set("PRECIO", unitPrice);
        row.set("DESCUENTO", discount);
        row.set("IMPORTE", total);
        appendNotes(offerLines);
        offerLines.next();
    }

    private void fillOffer()
    {
        Integer provider = offers.getInteger("PROVEEDOR");
        String providerName = offers.getString("P.NOMBREF");
        String providerPhone = offers.getString("P.TELEFONO1");
        String status;

        // Status codes 0, 1 and 2 map to pending, accepted and rejected labels; any other value
        // prints "??".
        switch (offers.getString("SITUACION"))
        {
            case "0": status = "Pendiente";
                break;
            case "1": status = "Aceptada";
                break;
            case "2": status = "Rechazada";
                break;
            default: status = "??";
        }

        // The key is read before offers.next(), because the line query below must be bound to this
        // offer and not the following one.
        Integer year = offers.getInteger("ANYO");
        Integer number = offers.getInteger("NUMERO");
        row.set("ANYO", year);
        row.set("NUMERO", number);
        row.set("PROVEEDOR", provider);
        row.set("NOMBRE", providerName);
        row.set("TELEFONO", providerPhone);
        row.set("FECHA", offers);
        row.set("SITUACION", status);
        row.set("IMPORTE", offers, "TOTAL");
        appendNotes(offers);
        offers.next();

        if (offerLines != null)
        {
            offerLines.set(1, year);
            offerLines.set(2, number);
            offerLines.run();
        }
    }

    @Override
    public void close() throws SQLException
    {
        // Resetting to null lets the null checks in nextRow and fillOffer hold after closing.
        closeResource(offers);
        offers = null;
        closeResource(offerLines);
        offerLines = null;
    }

    /**
     * One row object for both offers and lines; nextRow returns the same object each time.
     */
    private final SQLRow row = newRowOf(rowType);

    private static final SQLRowType rowType;

    static
    {
        rowType = new SQLRowType();
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("TELEFONO", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("SITUACION", Types.CHAR);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("DESCUENTO", Types.DECIMAL);
        rowType.add("OBSERV", Types.CHAR);
    }
}
