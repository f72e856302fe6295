/*
 * Builds the invoice data of one point-of-sale ticket and passes it to the inherited generator for
 * table TBAITPV, keyed by CODIGO. selectRecord reads the ticket header, customer, daily VAT rates
 * and series names, then its lines. It totals exempt and taxed amounts, links the previous record
 * of the same warehouse, cash box and type, generates the XML and queues the id with
 * TbaiCheckTask. send reads back the stored XMLENV and passes it to sendRecord. Three prepared
 * statements are created on first use, reused for every ticket and released in close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Builds and sends the TicketBAI record of a point-of-sale ticket.
 */
public class TbaiTicketSender extends TicketBaiGenerator {

  private PreparedStatement ticketStatement;
  private PreparedStatement linesStatement;
  private PreparedStatement previousStatement;

  public TbaiTicketSender() {
    super("TBAITPV", "CODIGO");
  }

  public String selectRecord(Integer id) throws SQLException {
    // The generated XML is returned after the URL and id are queued with the shared checker.
    String xml = generate(buildInvoiceXml(buildTicketData(id)), id);

    String url = getConnection().getMetaData().getURL();
    TbaiCheckTask.recordError(url, id);
    return xml;
  }

  /**
   * Sends the record kept for the ticket to TicketBAI.
   *
   * @return the TicketBAI identifier, or null when the agency refused it
   */
  public String send(Integer id) throws SQLException {
    try (PreparedStatement ps = prepareStatement2("SELECT XMLENV FROM TBAITPV WHERE CODIGO=?")) {
      ps.setObject(1, id);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new SQLException("No se ha generado el registro TicketBAI del ticket " + id + ".");
      // The stored bytes are decoded as UTF-8 before they are sent.
      return sendRecord(new String(rs.getBytes("XMLENV"), java.nio.charset.StandardCharsets.UTF_8), id);
    }
  }

  private InvoiceData buildTicketData(Integer id) throws SQLException {
    InvoiceData data = new InvoiceData();
    boolean isFullInvoice;

    if (ticketStatement == null) {
      ticketStatement = prepareStatement2("SELECT" + " ANYO" + ",ALMACEN" + ",CAJA" + ",TIPO" + ",NUMERO" + ",FECHA"
          + ",HORA" + ",TOTAL" + ",CLIENTE" + ",C.NOMBREF" + ",C.CPOSTAL" + ",C.DOMICILIO" + ",C.DOMICILIO2"
          + ",C.CODPAIS" + ",C.DNICIF" + ",C.TIPONIF" + ",H.IVAPOR1" + ",H.IVAPOR2" + ",H.IVAPOR3" + ",H.IVAPOR4"
          + ",J.IVASFAC" + ",IT.NOMBRE" + ",IF.NOMBRE" + " FROM TICKETS,CONTACTOS C,CAJASPVH H,CAJASPV J,IVASREP IT,IVASREP IF"
          + " WHERE CODIGO=?" + " AND 'C'=C.TIPO AND CLIENTE=C.CODIGO" + " AND ALMACEN=H.ALMACEN AND CAJA=H.NUMERO AND FECHA=H.FECHA"
          + " AND ALMACEN=J.ALMACEN AND CAJA=J.NUMERO AND J.IVASTIC=IT.CODIGO AND J.IVASFAC=IF.CODIGO ");
    }
    ticketStatement.setObject(1, id);
    ResultSet rs = ticketStatement.executeQuery();
    rs.next();

    // For type T the series is "warehouse.box" (warehouse 3 and box 2 give "3.2") and the name
    // comes from the IVASTIC series row. For type F the series is the IVASFAC code followed by "."
    // and the name comes from that row. Any other type raises an AssertionError.
    switch (rs.getString("TIPO")) {
      case "T":
        isFullInvoice = false;
        data.invoiceId = rs.getObject("ALMACEN") + "." + rs.getObject("CAJA");
        data.clientName = rs.getString("IT.NOMBRE");
        break;
      case "F":
        isFullInvoice = true;
        data.invoiceId = rs.getString("J.IVASFAC") + ".";
        data.clientName = rs.getString("IF.NOMBRE");
        break;
      default:
        throw new AssertionError();
    }
    // The year is put in front with a hyphen, so "3.2" becomes "<ANYO>-3.2".
    data.invoiceId = rs.getObject("ANYO") + "-" + data.invoiceId;
    data.invoiceNumber = rs.getObject("NUMERO").toString();
    data.date = (XDate) rs.getObject("FECHA");
    data.time = (XTime) rs.getObject("HORA");

    // Loads the four daily rate slots from the cash-box row; a line's TIPOIVA later selects one of
    // them.
    for (int i = 1; i <= 4; ++i)
      data.setVatAmount(i, rs.getBigDecimal("H.IVAPOR" + i));

    data.customer = buildCustomer(rs);

    // A full invoice starts from zero and is summed from its lines by buildExemptTotals and
    // buildVatBreakdown, so lines must be built before both. A simplified ticket keeps its stored
    // TOTAL.
    data.total = isFullInvoice ? Numbers.ZERO : rs.getBigDecimal("TOTAL");
    data.pending = true;
    data.domestic = true;
    data.lines = buildLines(id, data, isFullInvoice);
    data.operationKeys = isGipuzkoa();
    data.taxBases = buildExemptTotals(data, isFullInvoice);
    data.vatBreakdown = buildVatBreakdown(data, isFullInvoice);

    // Reads ALMACEN, CAJA, TIPO, ANYO, NUMERO and J.IVASFAC from rs, so it must run while rs is
    // still on the header row.
    data.tbaiRecord = findPrevious(rs);

    return data;
  }

  /**
   * Returns null when the customer has no tax id. Otherwise the postal code and the first address
   * line are required, and a missing one raises an error naming the customer code.
   */
  private CustomerInfo buildCustomer(ResultSet rs) throws SQLException {
    Integer i = (Integer) rs.getObject("CLIENTE"); // id for error message

    String taxId = rs.getString("C.DNICIF");
    if (taxId == null)
      return null;

    CustomerInfo data = new CustomerInfo();
    data.name = rs.getString("C.NOMBREF");

    data.postalCode = rs.getString("C.CPOSTAL");
    data.address = rs.getString("C.DOMICILIO");
    if (data.postalCode == null)
      throw new SQLException("Cliente sin código postal: " + i);
    if (data.address == null)
      throw new SQLException("Cliente sin domicilio: " + i);

    String x = rs.getString("C.DOMICILIO2");
    if (x != null)
      data.address += " " + x;

    data.countryCode = rs.getString("C.CODPAIS");
    data.taxId = taxId;
    // TIPONIF 1, 3, 4 and 5 map to "02" to "05". Any other value, including 2, or SQL null (read
    // as 0 by getInt), maps to "06".
    switch (rs.getInt("C.TIPONIF")) {
      case 1:
        data.taxIdType = "02";
        break;
      case 3:
        data.taxIdType = "03";
        break;
      case 4:
        data.taxIdType = "04";
        break;
      case 5:
        data.taxIdType = "05";
        break;
      default:
        data.taxIdType = "06";
        break;
    }

    return data;
  }

  /**
   * Reads the visible lines in TICKET, LINEA order and prefers the article name over the line's
   * own NOMBRE. adjustment is the rate from the slot that TIPOIVA selects.
   */
  private List buildLines(Integer id, InvoiceData data, boolean isFullInvoice) throws SQLException {
    if (linesStatement == null) {
      linesStatement = prepareStatement2("SELECT"
          + " NOMBRE,A.NOMBRE,UNIDADES,PRECIO,PRECIOFIN,TIPOIVA" + " FROM TICKETSLIN,ARTICULOS A"
          + " WHERE ARTICULO=A.CODIGO" + " AND NOT INVISIBLE" + " ORDER BY TICKET,LINEA"
          + " INDEX TICKET=?");
    }
    List list = new ArrayList();

    linesStatement.setObject(1, id);
    ResultSet rs = linesStatement.executeQuery();

    InvoiceLine row;
    while (rs.next()) {
      row = new InvoiceLine();

      row.description = rs.getString("A.NOMBRE");
      if (row.description == null)
        row.description = rs.getString("NOMBRE");
      row.quantity = rs.getBigDecimal("UNIDADES");
      row.amount = rs.getBigDecimal("PRECIO");
      row.adjustment = data.vatAmountAt((Integer) rs.getObject("TIPOIVA"));
      if (isFullInvoice) {
        // Full invoice: the share is quantity × price × (100 + rate) / 100, rounded to two places
        // half-up. For example, 2 × 10.00 at 21 gives 24.20.
        row.share = row.quantity.multiply(row.amount).multiply(Numbers.HUNDRED.add(row.adjustment))
            .divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
      } else {
        // Simplified ticket: quantity × PRECIOFIN, rounded half-up. For example, 3 × 1.215 = 3.645
        // becomes 3.65.
        row.share = row.quantity.multiply(rs.getBigDecimal("PRECIOFIN")).setScale(2, RoundingMode.HALF_UP);
      }
      list.add(row);
    }
    return list;
  }

  // Only options 01 and 51
  private List isGipuzkoa() {
    List list = new ArrayList();
    if (isRequiv())
      list.add("51");
    else
      list.add("01");
    return list;
  }

  /**
   * Adds up the shares of zero-rate lines. None, or a zero sum, yields an empty list. Otherwise
   * one E6 entry is returned, and for a full invoice the sum is also added to the total.
   */
  private List buildExemptTotals(InvoiceData data, boolean isFullInvoice) {
    BigDecimal sum = Numbers.ZERO;

    Iterator iterator = data.lines.iterator();
    InvoiceLine row;
    while (iterator.hasNext()) {
      row = (InvoiceLine) iterator.next();
      if (row.adjustment.signum() == 0)
        sum = sum.add(row.share);
    }
    if (sum.signum() == 0)
      return Collections.emptyList();

    if (isFullInvoice) {
      data.total = data.total.add(sum);
    }

    List list = new ArrayList();
    TaxBaseEntry item = new TaxBaseEntry();
    item.base = sum;
    item.code = "E6";
    list.add(item);
    return list;
  }

  /**
   * Groups taxed lines by rate in ascending order, in a TreeMap that uses compareTo, so 21 and
   * 21.00 fall together. All rates go under one S1 group, and an empty map yields an empty list.
   */
  private List buildVatBreakdown(InvoiceData data, boolean isFullInvoice) {
    Map map = new TreeMap();
    BigDecimal amount, accumulated;

    Iterator d = data.lines.iterator();
    InvoiceLine line;
    while (d.hasNext()) {
      line = (InvoiceLine) d.next();
      if (line.adjustment.signum() == 0)
        continue; // only VAT-taxed goods

      accumulated = (BigDecimal) map.get(line.adjustment);
      amount = line.share;
      if (isFullInvoice)
        amount = line.quantity.multiply(line.amount).setScale(2, RoundingMode.HALF_UP);
      amount = accumulated == null ? amount : accumulated.add(amount);

      map.put(line.adjustment, amount);
    }
    if (map.isEmpty())
      return Collections.emptyList();

    List regimeGroups = new ArrayList();
    TaxRegimeGroup group = new TaxRegimeGroup();
    BigDecimal total, vat, rate;
    group.regime = "S1";
    group.items = new ArrayList();
    regimeGroups.add(group);

    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      rate = (BigDecimal) entry.getKey();
      total = (BigDecimal) entry.getValue();

      if (isFullInvoice) {
        amount = total;
        // Full invoice: a net 100.00 at rate 21 gives VAT 21.00, and 121.00 is added to the total.
        vat = amount.multiply(rate).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
        total = amount.add(vat);
      } else {
        // Simplified: a share of 121.00 at rate 21 gives base 100 × 121.00 / 121 = 100.00 and VAT
        // 21.00.
        amount = Numbers.HUNDRED.multiply(total).divide(Numbers.HUNDRED.add(rate), 2,
            RoundingMode.HALF_UP); // share includes VAT
        vat = total.subtract(amount);
      }

      if (isFullInvoice) {
        data.total = data.total.add(total);
      }

      VatBreakdown item = new VatBreakdown();
      item.vatRate = rate;
      item.base = amount;
      item.vat = vat;
      group.items.add(item);
    }
    return regimeGroups;
  }

  /**
   * Find the previous sent ticket of the same warehouse, cash box and type.
   */
  private TbaiRecord findPrevious(ResultSet x) throws SQLException {
    if (previousStatement == null) {
      // Filters on warehouse, box and type, and walks the index in descending order from the year
      // and number−1 of the current ticket. Number 57, for example, starts from 56.
      previousStatement = prepareStatement2("SELECT ANYO,NUMERO,FECHA,T.XMLENV" + " FROM TICKETS,TBAITPV T"
          + " WHERE CODIGO=T.CODIGO" + " AND ALMACEN=? AND CAJA=? AND TIPO=?"
          + " AND T.TBAI<>NULL" + " ORDER BY" + " ANYO DESC,ALMACEN DESC,CAJA DESC,TIPO DESC,NUMERO DESC"
          + " INDEX" + " ANYO>?,ALMACEN>?,CAJA>?,TIPO>?,NUMERO>?");
      // Only the first row is read, so one row per fetch is enough.
      previousStatement.setFetchSize(1);
    }

    Integer a = (Integer) x.getObject("ALMACEN");
    Integer c = (Integer) x.getObject("CAJA");
    String t = x.getString("TIPO");

    int p = 1;
    previousStatement.setObject(p++, a);
    previousStatement.setObject(p++, c);
    previousStatement.setObject(p++, t);
    previousStatement.setObject(p++, x.getObject("ANYO"));
    previousStatement.setObject(p++, a);
    previousStatement.setObject(p++, c);
    previousStatement.setObject(p++, t);
    previousStatement.setObject(p++, x.getInt("NUMERO") - 1);

    ResultSet rs = previousStatement.executeQuery();
    if (!rs.next())
      return null;

    TbaiRecord record = new TbaiRecord();
    switch (t) {
      case "T":
        record.series = a + "." + c;
        break;
      case "F":
        record.series = x.getString("J.IVASFAC") + ".";
        break;
      default:
        throw new AssertionError();
    }
    // The series is built as in buildTicketData, but with the previous row's year.
    record.series = rs.getObject("ANYO") + "-" + record.series;
    record.number = rs.getObject("NUMERO").toString();
    record.date = (XDate) rs.getObject("FECHA");
    record.xml = extractSignature(rs.getBytes("T.XMLENV"));
    // Returns null when extractSignature yields null, so the record is linked only when it carries
    // a signature.
    return record.xml == null ? null : record;
  }

  // Cleanup

  @Override
  public void close() throws SQLException {
    // The statements are nulled after closing, so later use prepares them again.
    super.close();
    closeResource(ticketStatement);
    ticketStatement = null;
    closeResource(linesStatement);
    linesStatement = null;
    closeResource(previousStatement);
    previousStatement = null;
  }
}
