/*
 * Loads one sales invoice, identified by year, series and number, into an InvoiceData and passes
 * it to the inherited TicketBAI register and cancel steps. loadInvoice runs one joined query and
 * reads the customer, total, operation keys, tax bases and VAT breakdown from its single row. It
 * then runs follow-up queries for rectified invoices (rectifying series only), delivery notes,
 * work orders and the last TicketBAI record. Each prepared statement is created on first use,
 * reused with new parameters and released in close.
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

import lib.util.XDate;
import lib.util.XTime;

public class TbaiInvoiceDao extends TicketBaiGenerator {

  public TbaiInvoiceDao () {
    super( "TBAIFAC", "ENVIO", "ANYO", "SERIE", "NUMERO" ); }

  /**
   * The response flag runs the send step and the request flag runs the cancel step. Cancellation
   * runs only if sending was skipped or returned an acknowledgment: both flags set with a null
   * acknowledgment sends and then stops, while request alone cancels directly.
   */
  public void process (
    Integer period,
    boolean response,
    boolean request,
    Integer invoiceYear,
    String invoiceSeries,
    Integer invoiceNumber
  ) throws SQLException {
    // At least one step must be requested; this is checked only when assertions are enabled.
    assert (response || request);
    // load invoice data
    InvoiceData invoice = loadInvoice( invoiceYear, invoiceSeries, invoiceNumber );

    // send invoice
    boolean done = true;
    if (response) {
      done = sendInvoice(
        invoice, period, invoiceYear, invoiceSeries, invoiceNumber );
    }

    // cancel invoice
    if (done && request) {
      cancelInvoice( invoice, period, invoiceYear, invoiceSeries, invoiceNumber );
    }

    // finish
    disableAutoCommit();
  }

  /**
   * Success means registerInvoice returned a non-null acknowledgment. Only then is ENVIAR cleared,
   * and the caller uses the same result to decide whether to cancel.
   */
  private boolean sendInvoice (
    InvoiceData anInvoiceData,
    Integer aPeriod,
    Integer anInvoiceYear,
    String anInvoiceSeries,
    Integer anInvoiceNumber) throws SQLException {

    String ack = registerInvoice(
        buildInvoiceXml( anInvoiceData ), aPeriod, anInvoiceYear, anInvoiceSeries, anInvoiceNumber );

    disableAutoCommit();

    if (ack != null) {
      markNotSent( anInvoiceYear, anInvoiceSeries, anInvoiceNumber );
    }

    return (ack != null);
  }

  /**
   * Unlike sendInvoice, the result of registerCancellation is not inspected, so ENVIAR is cleared
   * whenever the call returns without throwing.
   */
  private void cancelInvoice (
    InvoiceData anInvoiceData,
    Integer aPeriod,
    Integer anInvoiceYear,
    String anInvoiceSeries,
    Integer anInvoiceNumber) throws SQLException {

    registerCancellation(
        buildCancelXml( anInvoiceData ), aPeriod, anInvoiceYear, anInvoiceSeries, anInvoiceNumber );

    disableAutoCommit();

    markNotSent( anInvoiceYear, anInvoiceSeries, anInvoiceNumber );
  }

  /**
   * Prepared on the first markNotSent call and reused after that; close releases it and sets it to
   * null, so the next call prepares it again.
   */
  private PreparedStatement markNotSentStatement;

  private void markNotSent (
    Integer anInvoiceYear, String anInvoiceSeries, Integer anInvoiceNumber
  ) throws SQLException {
    if (markNotSentStatement == null) {
      markNotSentStatement = prepareStatement2(
            "UPDATE VENFACTURAS SET ENVIAR=FALSE "
          + "WHERE ANYO=? AND SERIE=? AND NUMERO=?" );
    }

    int argno = 1;
    markNotSentStatement.setObject( argno++, anInvoiceYear );
    markNotSentStatement.setObject( argno++, anInvoiceSeries );
    markNotSentStatement.setObject( argno++, anInvoiceNumber );
    // An update of zero rows means no VENFACTURAS row has this key, and that is raised as an
    // AssertionError rather than an SQLException.
    if (markNotSentStatement.executeUpdate() == 0) {
      throw new AssertionError();
    }
  }

  /**
   * Call order matters. readTotal must set invoice.total before readLines prorates it over the
   * lines, and every read helper uses the same queryInvoice row, so that ResultSet must stay on
   * its row until readVatBreakdown finishes.
   */
  private InvoiceData loadInvoice (
    Integer anInvoiceYear, String anInvoiceSeries, Integer anInvoiceNumber
  ) throws SQLException {
    ResultSet rs = queryInvoice( anInvoiceYear, anInvoiceSeries, anInvoiceNumber );
    InvoiceData invoice = new InvoiceData();

    // The identifier is the year, a hyphen, the series and a trailing dot; the number is kept
    // separately as plain digits.
    invoice.invoiceId = buildInvoiceId( anInvoiceYear, anInvoiceSeries );
    invoice.invoiceNumber = anInvoiceNumber.toString();
    invoice.date = (XDate) rs.getObject( "I.FECHAREG" );
    invoice.time = (XTime) rs.getObject( "I.HORAREG" );
    // Slots 1 to 4 take the I.IVAPOR1 to I.IVAPOR4 columns, and vatAmountAt reads them back by the
    // same 1-based number.
    for (int i = 1; i <= 4; ++i) {
      invoice.setVatAmount( i, rs.getBigDecimal( "I.IVAPOR" + i ) );
    }

    invoice.customer = readCustomer( rs );
    invoice.total = readTotal( rs );

    invoice.pending = false;

    // read invoice series data
    invoice.domestic = "N".equals( rs.getString( "S.TIPOPER" ) );
    invoice.services = rs.getBoolean( "S.SERVICIOS" );
    invoice.clientName = rs.getString( "S.NOMBRE" );
    invoice.rectified = "R".equals( rs.getString( "S.TIPOFAC" ) );

    // Only series whose TIPOFAC is R are treated as rectifying; for any other series
    // rectifiedInvoices stays null rather than empty.
    if (invoice.rectified) {
      // query data for rectified invoices
      invoice.rectifiedInvoices = loadRectifiedInvoices(
          anInvoiceYear, anInvoiceSeries, anInvoiceNumber );
    }

    // read line data
    invoice.lines = readLines(
        rs, invoice, anInvoiceYear, anInvoiceSeries, anInvoiceNumber );

    invoice.operationKeys = readOperationKeys( rs );

    invoice.taxBases = readTaxBases( rs );
    invoice.vatBreakdown = readVatBreakdown( rs );

    // get last ticketBAI code
    invoice.tbaiRecord = loadTbaiRecord( anInvoiceYear, anInvoiceSeries, anInvoiceNumber );

    return invoice;
  }

  // DATABASE ACCESS ................................................................... //

  private PreparedStatement queryStatement;

  /**
   * Selects the customer, series and contact fields plus four slots for each of the I.IVA and
   * I.REC prefixes, each with POR, BIM and IMP columns. readVatAmount builds these names from the
   * prefix, the suffix and the slot number, so the naming must stay in step.
   */
  private ResultSet queryInvoice (
      Integer anInvoiceYear,
      String anInvoiceSeries,
      Integer anInvoiceNumber
  ) throws SQLException {
      if (queryStatement == null) {
          StringBuilder scmd = new StringBuilder();
          scmd.append("SELECT CLIENTE,I.FECHAREG,I.HORAREG,");
          scmd.append("S.NOMBRE,S.TIPOFAC,S.TIPOREG,S.TIPOPER,");
          scmd.append("S.INMUEBLE,S.ISP,S.REBU,S.SERVICIOS,");
          scmd.append("C.REQUIV,X.NOMBREF,X.CPOSTAL,X.DOMICILIO,");
          scmd.append("X.DOMICILIO2,X.CODPAIS,X.TIPONIF,X.DNICIF");
          for (int i = 1; i <= 4; i++) {
              scmd.append(",I.IVAPOR" + i);
              scmd.append(",I.IVABIM" + i);
              scmd.append(",I.IVAIMP" + i);
              scmd.append(",I.RECPOR" + i);
              scmd.append(",I.RECBIM" + i);
              scmd.append(",I.RECIMP" + i);
          }
          scmd.append(",I.BASEEX,I.GASTOSF,I.CAMBIO ");
          scmd.append("FROM VENFACTURAS,IVAREP I,IVASREP S,");
          scmd.append("CLIENTES C,CONTACTOS X ");
          scmd.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
          scmd.append("AND ANYO=I.ANYO AND SERIE=I.SERIE ");
          scmd.append("AND NUMERO=I.NUMERO AND SERIE=S.CODIGO ");
          scmd.append("AND CLIENTE=C.CODIGO ");
          // The contact join only takes contacts of type C whose code is the customer code.
          scmd.append("AND 'C'=X.TIPO AND CLIENTE=X.CODIGO");
          queryStatement = prepareStatement2( scmd.toString() );
      }

      int argno = 1;
      queryStatement.setObject( argno++, anInvoiceYear );
      queryStatement.setObject( argno++, anInvoiceSeries );
      queryStatement.setObject( argno++, anInvoiceNumber );

      ResultSet rs = queryStatement.executeQuery();
      // The ResultSet is returned on its first row. The result of next is not checked, so the
      // invoice key is expected to match a joined row.
      rs.next();
      return rs;
  }

  /**
   * Throws an SQLException naming the customer code when the tax id, postal code or address is
   * null, checked in that order. A non-null second address line is appended after a space.
   */
  private CustomerInfo readCustomer( ResultSet aResultSet )
      throws SQLException {
      Integer customerCode = (Integer) aResultSet.getObject( "CLIENTE" );
      String taxId = aResultSet.getString( "X.DNICIF" );
      if (taxId == null) {
          throw new SQLException( "Cliente sin NIF: " + customerCode );
      }

      CustomerInfo customerInfo = new CustomerInfo();

      customerInfo.name = aResultSet.getString( "X.NOMBREF" );
      customerInfo.postalCode = aResultSet.getString( "X.CPOSTAL" );
      customerInfo.address = aResultSet.getString( "X.DOMICILIO" );
      if (customerInfo.postalCode == null) {
          throw new SQLException( "Cliente sin código postal: " + customerCode );
      } else if (customerInfo.address == null) {
          throw new SQLException( "Cliente sin domicilio: " + customerCode );
      }

      String secondLine = aResultSet.getString( "X.DOMICILIO2" );
      if (secondLine != null) {
          customerInfo.address += " " + secondLine;
      }
      customerInfo.countryCode = aResultSet.getString( "X.CODPAIS" );

      customerInfo.taxId = taxId;
      // Maps TIPONIF to a two-character code: 1, 3, 4 and 5 become 02, 03, 04 and 05. Any other
      // value, including 2 and the 0 that getInt returns for SQL NULL, becomes 06.
      switch (aResultSet.getInt( "X.TIPONIF" )) {
          case 1:
              customerInfo.taxIdType = "02";
              break;
          case 3:
              customerInfo.taxIdType = "03";
              break;
          case 4:
              customerInfo.taxIdType = "04";
              break;
          case 5:
              customerInfo.taxIdType = "05";
              break;
          default:
              customerInfo.taxIdType = "06";
              break;
      }

      return customerInfo;
  }

  /**
   * Adds converted I.BASEEX and I.GASTOSF, then for each slot with a non-zero base adds that base
   * with its VAT and surcharge. Example: BASEEX 50, GASTOSF 0 and slot 1 with base 100, VAT 21 and
   * surcharge 0 give 171.
   */
  private BigDecimal readTotal(ResultSet aResultSet) throws SQLException {
      BigDecimal total = readConvertedAmount( aResultSet, "I.BASEEX" )
          .add( readConvertedAmount( aResultSet, "I.GASTOSF" ) );
      for (int i = 1; i <= 4; ++i) {
          BigDecimal base = readConvertedAmount( aResultSet, "I.IVABIM" + i );
          if (base.signum() != 0) {
              BigDecimal vat = readVatAmount( aResultSet, "I.IVA", i );
              BigDecimal sur = readVatAmount( aResultSet, "I.REC", i );
              total = total.add( base ).add( vat ).add( sur );
          }
      }
      return total;
  }

  // rectified invoices

  private PreparedStatement rectifiedStatement;

  /**
   * Returns one TbaiRef for each invoice this one rectifies, in RANYO, RSERIE, RNUMERO order,
   * carrying that invoice's registered date; the list is empty when there are none.
   */
  private List loadRectifiedInvoices (
    Integer anInvoiceYear, String anInvoiceSeries, Integer anInvoiceNumber
  ) throws SQLException {
    List invoiceList = new ArrayList();
    if (rectifiedStatement == null) {
      rectifiedStatement = prepareStatement2(
          "SELECT RANYO,RSERIE,RNUMERO,I.FECHAREG "
        + "FROM IVAREPR,IVAREP I "
        + "WHERE RANYO=I.ANYO AND RSERIE=I.SERIE AND RNUMERO=I.NUMERO "
        + "ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO "
        + "INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int argno = 1;
    rectifiedStatement.setObject( argno++, anInvoiceYear );
    rectifiedStatement.setObject( argno++, anInvoiceSeries );
    rectifiedStatement.setObject( argno++, anInvoiceNumber );
    ResultSet rs = rectifiedStatement.executeQuery();
    while (rs.next()) {
      TbaiRef ref = new TbaiRef();
      ref.series = rs.getObject( "RANYO" ) + "-" + rs.getObject( "RSERIE" );
      ref.number = rs.getObject( "RNUMERO" ).toString();
      ref.date = (XDate) rs.getObject( "I.FECHAREG" );
      invoiceList.add( ref );
    }
    return invoiceList;
  }

  /**
   * Collects delivery notes first and work orders after them, each converted with I.CAMBIO. When
   * there are none, one line carries the whole total; otherwise distributeAmounts sets each line's
   * share of invoice.total.
   */
  private List readLines (
    ResultSet rs,
    InvoiceData invoice,
    Integer anInvoiceYear,
    String anInvoiceSeries,
    Integer anInvoiceNumber) throws SQLException {

    // get conversion factor
    BigDecimal conversionFactor = rs.getBigDecimal( "I.CAMBIO" );

    List lines = new ArrayList();

    addDeliveryNotes(
        lines, conversionFactor, anInvoiceYear, anInvoiceSeries, anInvoiceNumber );
    addWorkOrders(
        lines, conversionFactor, anInvoiceYear, anInvoiceSeries, anInvoiceNumber );

    // With no source documents the invoice still gets one line of quantity one, whose amount and
    // share both equal the invoice total.
    if (lines.isEmpty()) {
      InvoiceLine anInvoiceLine = new InvoiceLine();
      anInvoiceLine.quantity = Numbers.ONE;
      anInvoiceLine.description =
          "Factura " + anInvoiceYear + "-" + anInvoiceSeries + "." + anInvoiceNumber;
      anInvoiceLine.amount = anInvoiceLine.share = invoice.total;
      lines.add( anInvoiceLine );
    } else {
      distributeAmounts( lines, invoice.total );
    }

    return lines;
  }

  /**
   * Prepared on first use; finds the delivery notes whose FACANYO, FACSERIE and FACNUMERO point at
   * this invoice, ordered by their own year, series and number.
   */
  private PreparedStatement deliveryStatement;

  private void addDeliveryNotes (
      List aList,
      BigDecimal aConversionFactor,
      Integer anInvoiceYear,
      String anInvoiceSeries,
      Integer anInvoiceNumber) throws SQLException {

      if (deliveryStatement == null) {
          deliveryStatement = prepareStatement2(
                  "SELECT ANYO,SERIE,NUMERO,TOTALBARAN,"
                  + "PORTES,EMBALAJES,DTOCOM,DTOESP,DTOPPAG "
                  + "FROM VENALBARANES "
                  + "ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO "
                  + "INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?"
          );
      }

      int argno = 1;
      deliveryStatement.setObject( argno++, anInvoiceYear );
      deliveryStatement.setObject( argno++, anInvoiceSeries );
      deliveryStatement.setObject( argno++, anInvoiceNumber );

      ResultSet rs = deliveryStatement.executeQuery();
      while (rs.next()) {
          BigDecimal total = rs.getBigDecimal( "TOTALBARAN" );
          BigDecimal discountCommercial = rs.getBigDecimal( "DTOCOM" );
          BigDecimal discountSpecial = rs.getBigDecimal( "DTOESP" );
          BigDecimal discountPayment = rs.getBigDecimal( "DTOPPAG" );
          BigDecimal postage = rs.getBigDecimal( "PORTES" );
          BigDecimal packaging = rs.getBigDecimal( "EMBALAJES" );

          InvoiceLine anInvoiceLine = new InvoiceLine();
          aList.add( anInvoiceLine );
          anInvoiceLine.quantity = Numbers.ONE;
          anInvoiceLine.description =
                  "Albarán " + rs.getObject( "ANYO" )
                  + "-" + rs.getString( "SERIE" )
                  + "." + rs.getObject( "NUMERO" );
          // Postage and packaging are added after the discount chain, so no discount is applied to
          // them.
          anInvoiceLine.amount = ArticlePricing.applyDiscountChain(
                  total,
                  discountCommercial,
                  discountSpecial,
                  discountPayment
          )
                  .add( postage ).add( packaging );

          // convert to domestic currency
          if (aConversionFactor.compareTo( Numbers.ONE ) != 0) {
              // compareTo is used instead of equals so that a factor of 1.00 counts as one
              // whatever its scale. Any other factor multiplies the amount, rounded half-up to 2
              // decimals: 33.33 at 0.9 is 29.997, stored as 30.00.
              anInvoiceLine.amount
                      = anInvoiceLine.amount.multiply( aConversionFactor )
                              .setScale( 2, RoundingMode.HALF_UP );
          }
      }
  }

  /**
   * Prepared on first use; finds the work orders billed on this invoice through FACANYO, FACSERIE
   * and FACNUMERO, ordered by year, department and number.
   */
  private PreparedStatement workStatement;

  private void addWorkOrders (
      List aList,
      BigDecimal aConversionFactor,
      Integer anInvoiceYear,
      String anInvoiceSeries,
      Integer anInvoiceNumber) throws SQLException {

      if (workStatement == null) {
          workStatement = prepareStatement2(
                  "SELECT ANYO,DEPARTAMENTO,NUMERO,PREFACMAT,PREFACMOB,"
                  + "IMPORTEFAC,DTOCOM,DTOESP,DTOPPAG "
                  + "FROM TRABAJOS "
                  + "ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO "
                  + "INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?"
          );
      }

      int argno = 1;
      workStatement.setObject( argno++, anInvoiceYear );
      workStatement.setObject( argno++, anInvoiceSeries );
      workStatement.setObject( argno++, anInvoiceNumber );

      ResultSet rs = workStatement.executeQuery();
      while (rs.next()) {
          BigDecimal total = rs.getBigDecimal( "IMPORTEFAC" );
          BigDecimal discountCommercial = rs.getBigDecimal( "DTOCOM" );
          BigDecimal discountSpecial = rs.getBigDecimal( "DTOESP" );
          BigDecimal discountPayment = rs.getBigDecimal( "DTOPPAG" );

          // A null IMPORTEFAC falls back to PREFACMAT plus PREFACMOB before discounts; unlike
          // delivery notes, no postage or packaging is added.
          if (total == null) {
              total = rs.getBigDecimal( "PREFACMAT" )
                      .add( rs.getBigDecimal( "PREFACMOB" ) );
          }

          InvoiceLine anInvoiceLine = new InvoiceLine();
          aList.add( anInvoiceLine );
          anInvoiceLine.quantity = Numbers.ONE;
          anInvoiceLine.description =
                  "Trabajo " + rs.getObject( "ANYO" )
                  + "-" + rs.getString( "DEPARTAMENTO" )
                  + "." + rs.getObject( "NUMERO" );
          anInvoiceLine.amount = ArticlePricing.applyDiscountChain(
                  total,
                  discountCommercial,
                  discountSpecial,
                  discountPayment
          );

          // convert to domestic currency
          if (aConversionFactor.compareTo( Numbers.ONE ) != 0) {
              anInvoiceLine.amount
                      = anInvoiceLine.amount.multiply( aConversionFactor )
                              .setScale( 2, RoundingMode.HALF_UP );
          }
      }
  }

  /**
   * Splits aTotal over the lines in proportion to their amount, rounding each share half-up to 2
   * decimals. Any rounding remainder goes to the first line, so the shares add up exactly to
   * aTotal. If the amounts sum to zero, divide throws ArithmeticException.
   */
  private void distributeAmounts (List aList, BigDecimal aTotal) {
    BigDecimal sum = Numbers.ZERO;
    for (Iterator iter = aList.iterator(); iter.hasNext();) {
      InvoiceLine anInvoiceLine = (InvoiceLine) iter.next();
      sum = sum.add( anInvoiceLine.amount );
    }
    for (Iterator iter = aList.iterator(); iter.hasNext();) {
      InvoiceLine anInvoiceLine = (InvoiceLine) iter.next();
      anInvoiceLine.share = aTotal.multiply( anInvoiceLine.amount )
        .divide( sum, 2, RoundingMode.HALF_UP );
    }

    sum = Numbers.ZERO;
    for (Iterator iter = aList.iterator(); iter.hasNext();) {
      InvoiceLine anInvoiceLine = (InvoiceLine) iter.next();
      sum = sum.add( anInvoiceLine.share );
    }

    // Example: a total of 100 over three lines of amount 1 gives shares of 33.33 each, summing to
    // 99.99; the 0.01 difference makes the first share 33.34.
    BigDecimal diff = aTotal.subtract( sum );
    if (diff.signum() != 0) {
      // add difference to first line
      InvoiceLine anInvoiceLine = (InvoiceLine) aList.get( 0 );
      anInvoiceLine.share = anInvoiceLine.share.add( diff );
    }
  }

  /**
   * Each key is added on its own test, in this order: TIPOPER X adds 02, REBU adds 03, INMUEBLE A
   * adds 13 and isRequiv adds 51. 01 is used only when none of them applies, so a series with REBU
   * and INMUEBLE A gives 03 and 13.
   */
  private List readOperationKeys (ResultSet rs) throws SQLException {
    ArrayList list = new ArrayList();

    if ("X".equals( rs.getString( "S.TIPOPER" ) )) {
      list.add( "02" );
    }
    if (rs.getBoolean( "S.REBU" )) {
      list.add( "03" );
    }
    if ("A".equals( rs.getString( "S.INMUEBLE" ) )) {
      list.add( "13" );
    }
    if (isRequiv()) {
      list.add( "51" );
    }
    if (list.isEmpty()) {
      list.add( "01" );
    }

    return list;
  }

  private List readTaxBases (ResultSet aResultSet) throws SQLException {
    BigDecimal base = readConvertedAmount( aResultSet, "I.BASEEX" )
      .add( readConvertedAmount( aResultSet, "I.GASTOSF" ) );
    if (base.signum() == 0) {
      return Collections.emptyList();
    }

    List result = new ArrayList();
    TaxBaseEntry entry = new TaxBaseEntry();
    entry.base = base;
    switch (aResultSet.getString( "S.TIPOPER" )) {
      case "X":
        entry.code = "E2";
        break;
      case "I":
        entry.code = "E5";
        break;
      default:
        entry.code = "E6";
        break;
    }
    result.add( entry );

    return result;
  }

  /**
   * Builds one VatBreakdown for each slot with a non-zero converted base. Surcharge rate and
   * amount are filled only when the customer's C.REQUIV is true and stay null otherwise. All items
   * go into a single TaxRegimeGroup; when no slot has a base, the immutable empty list is
   * returned.
   */
  private List readVatBreakdown (ResultSet rs) throws SQLException {
    List items = new ArrayList();
    boolean requiv = rs.getBoolean( "C.REQUIV" );
    for (int i = 1; i <= 4; ++i) {
      BigDecimal base = readConvertedAmount( rs, "I.IVABIM" + i );
      if (base.signum() != 0) {
        VatBreakdown item = new VatBreakdown();
        item.base = base;
        item.vatRate = rs.getBigDecimal( "I.IVAPOR" + i );
        item.vat = readVatAmount( rs, "I.IVA", i );
        if (requiv) {
          item.surchargeRate = rs.getBigDecimal( "I.RECPOR" + i );
          item.surcharge = readVatAmount( rs, "I.REC", i );
        }
        items.add( item );
      }
    }
    if (items.isEmpty()) {
      return Collections.emptyList();
    }

    List regimes = new ArrayList();
    TaxRegimeGroup regimeGroup = new TaxRegimeGroup();
    regimeGroup.regime = rs.getBoolean( "S.ISP" ) ? "S2" : "S1";
    regimeGroup.items = items;

    regimes.add( regimeGroup );
    return regimes;
  }

  /**
   * Reads I.CAMBIO on every call. A factor equal to one by compareTo returns the stored value
   * unrounded; any other factor multiplies and rounds half-up to 2 decimals, so 100.00 at 1.1
   * gives 110.00.
   */
  private BigDecimal readConvertedAmount (ResultSet rs, String aName)
    throws SQLException {
    BigDecimal conversionFactor = rs.getBigDecimal( "I.CAMBIO" );
    if (conversionFactor.compareTo( Numbers.ONE ) == 0) {
      return rs.getBigDecimal( aName );
    } else {
      return rs.getBigDecimal( aName ).multiply( conversionFactor )
        .setScale( 2, RoundingMode.HALF_UP );
    }
  }

  /**
   * With a factor of one the stored IMP column is used as is. Otherwise the amount is worked out
   * again as the converted BIM base times the POR rate over 100, rounded half-up to 2 decimals:
   * base 100 at 1.1 becomes 110.00, and at rate 21 gives 23.10.
   */
  private BigDecimal readVatAmount (ResultSet rs, String aName, int i)
    throws SQLException {
    BigDecimal conversionFactor = rs.getBigDecimal( "I.CAMBIO" );
    if (conversionFactor.compareTo( Numbers.ONE ) == 0) {
      return rs.getBigDecimal( aName + "IMP" + i );
    } else {
      return readConvertedAmount( rs, aName + "BIM" + i )
        .multiply( rs.getBigDecimal( aName + "POR" + i ) )
        .divide( Numbers.HUNDRED, 2, RoundingMode.HALF_UP );
    }
  }

  private PreparedStatement tbaiStatement;

  /**
   * Reads only the first row, in descending ANYO, SERIE, NUMERO order, of TBAIFAC rows with a TBAI
   * value for the given series, and takes the date from the joined invoice. Returns null when no
   * row is found.
   */
  private TbaiRecord loadTbaiRecord (
          Integer anInvoiceYear,
          String anInvoiceSeries,
          Integer anInvoiceNumber
  ) throws SQLException {
      if (tbaiStatement == null) {
          String scmd = "SELECT ANYO,SERIE,NUMERO,XMLENV,F.FECHA "
                  + "FROM TBAIFAC,VENFACTURAS F "
                  + "WHERE ANYO=F.ANYO AND SERIE=F.SERIE AND NUMERO=F.NUMERO "
                  + "AND TBAI<>NULL AND SERIE=?"
                  + "ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC "
                  + "INDEX ANYO>?,SERIE>?";
          tbaiStatement = prepareStatement2( scmd );
          // Only one row is read, so the driver is asked to fetch a single row at a time.
          tbaiStatement.setFetchSize( 1 );
      }

      int argno = 1;
      // Bound in order of the ? marks: the series for SERIE=?, then the year and the series for
      // the two INDEX bounds.
      tbaiStatement.setObject( argno++, anInvoiceSeries );
      tbaiStatement.setObject( argno++, anInvoiceYear );
      tbaiStatement.setObject( argno++, anInvoiceSeries );

      ResultSet rs = tbaiStatement.executeQuery();
      if (!rs.next()) {
          return null;
      }
      TbaiRecord record = new TbaiRecord();
      // The series text uses the year of the row that was found, not the requested year, together
      // with the requested series.
      record.series
              = buildInvoiceId( (Integer) rs.getObject( "ANYO" ), anInvoiceSeries );
      record.number = rs.getObject( "NUMERO" ).toString();
      record.date = (XDate) rs.getObject( "F.FECHA" );
      record.xml = extractSignature( rs.getBytes( "XMLENV" ) );

      return record;
  }

  /**
   * Gives the year, a hyphen, the series and a trailing dot, so year 7 and series B give the text
   * 7-B. with its final dot.
   */
  private String buildInvoiceId (Integer anInvoiceYear, String anInvoiceSeries) {
      return anInvoiceYear + "-" + anInvoiceSeries + ".";
  }

  @Override
  public void close () throws SQLException {
    // The generator's own close runs first. Each statement is then released and set to null, so
    // its next use prepares it again.
    super.close();

    closeResource( queryStatement );
    queryStatement = null;
    closeResource( markNotSentStatement );
    markNotSentStatement = null;
    closeResource( rectifiedStatement );
    rectifiedStatement = null;
    closeResource( tbaiStatement );
    tbaiStatement = null;
    closeResource( deliveryStatement );
    deliveryStatement = null;
    closeResource( workStatement );
    workStatement = null;
  }

}
