/*
 * Builds a Facturae document for one invoice of the issued-invoices VAT register and returns it as
 * bytes, signed when a password is given. run takes the procedure arguments and puts either the
 * document or the error message into a single row, which nextRow hands out once. generate queries
 * the invoice first. It then writes the lines, the general discounts and the additional data into
 * separate XmlBuilder buffers by pointing the shared xml field at each one in turn, so that the
 * subclass hooks writing through xml fill the right buffer. Finally it writes the header and
 * totals and splices the buffers in. The invoice query and the prepared statements are created on
 * first use and kept until close.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;
import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XorStringCodec;

/**
 * Writes an invoice of the VAT register of issued invoices (IVAREP) as a Facturae 3.2.2 electronic
 * invoice, signed (XML-DSig, enveloped) with the certificate of PARKEYSTORE when its password is
 * given. Subclasses join their own invoice table to the invoice query and write its lines through
 * addLine; the taxes come from the register.
 * As a procedure (año, serie, número[, contraseña]) it gives one row: FACTURA, the document, or
 * ERRORES, why it could not be made.
 */
public abstract class BaseLinesReport extends TypedConnection {

  /**
   * Space-separated country codes; addTaxIdentification tests a country against them with
   * String.contains, so "FR" gives "U".
   */
  private static final String EU_COUNTRIES = "AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK";

  /** The invoice's row: the register (first table), S series, C client, D contact, and the subclass's. */
  protected SQLQuery invoice;
  /** The part of the document being written. */
  protected XmlBuilder xml;
  /**
   * Reads the company row from PARCONT; prepared by addSellerParty on its first call and reused
   * until close.
   */
  private PreparedStatement sellerStmt;
  /**
   * The buyer's administrative centres, prepared by addBuyerParty on first use and bound to the
   * client code on each call.
   */
  private PreparedStatement centresStmt;
  /**
   * The key store row, prepared by sign on first use.
   */
  private PreparedStatement keystoreStmt;
  /**
   * Running sum of the line gross amounts; generate resets it to zero and addLine adds to it, so
   * it holds only the lines of the current call.
   */
  private BigDecimal linesTotal;
  /**
   * The single row that run builds; nextRow returns it and clears it.
   */
  private SQLRow result;

  /**
   * Its text follows D.CODPAIS directly, so each extra column needs a leading comma.
   */
  protected abstract void selectInvoiceColumns(StringBuilder buf);

  /**
   * Its text follows "CONTACTOS D" in the FROM list, so each extra table needs a leading comma.
   */
  protected abstract void fromInvoiceTables(StringBuilder buf);

  /**
   * Its text follows the fixed WHERE conditions, so each extra condition needs a leading " AND".
   */
  protected abstract void joinInvoiceConditions(StringBuilder buf);

  /** Writes the lines of the invoice through addLine, in their order. */
  protected abstract void addInvoiceLines(Integer year, String series, Integer number) throws SQLException;

  /** The gross bases before the general discounts, by VAT position (0, without VAT, to 4). */
  protected abstract BigDecimal[] getGrossBases();

  /** What the taxable base holds besides the discounted gross bases (shipping, financial charges). */
  protected abstract BigDecimal getShippingTotal();

  /** Writes the GeneralDiscounts of the gross bases and returns their sum. */
  protected abstract BigDecimal getDiscountTotal(BigDecimal[] linesAmount);

  /**
   * Written as InvoiceAdditionalInformation only when addTbaiData wrote nothing; null writes no
   * AdditionalData.
   */
  protected abstract String getNotes();

  /** Writes the AdditionalData of the TicketBAI record, if any. */
  protected abstract void addTbaiData();

  /**
   * The arguments are year (Integer), series (String), number (Integer) and optional password
   * bytes. An SQLException from generate becomes the ERRORES text with FACTURA unset. Any other
   * exception, such as a wrong argument type, propagates.
   */
  @Override
  public void run(XArray args) throws SQLException {
    defineColumns("FACTURA BINARY,ERRORES CHAR");
    result = newRow();
    try {
      result.set("FACTURA", generate((Integer) args.get(0), (String) args.get(1), (Integer) args.get(2),
          args.size() > 3 ? (byte[]) args.get(3) : null));
    } catch (SQLException e) {
      result.set("ERRORES", e.getMessage());
    }
  }

  /**
   * The first call returns the row; every later call returns null, which ends the result.
   */
  @Override
  public SQLRow nextRow() {
    SQLRow row = result;
    result = null;
    return row;
  }

  /**
   * The Facturae document of the invoice.
   * @param password the certificate's password as PARKEYSTORE keeps it; null for an unsigned document
   */
  public byte[] generate(Integer year, String series, Integer number, byte[] password) throws SQLException {
    // Must come before the hooks, since addInvoiceLines, the discounts and dec all read the
    // current invoice row.
    queryInvoice(year, series, number);
    // The lines, the general discounts and the additional data are written first, each apart,
    // since the header before them carries the totals.
    linesTotal = Numbers.ZERO;
    // xml is reassigned before each hook so that addLine, the discounts and addTbaiData write into
    // items, discounts and additional; the locals keep each buffer after xml moves on.
    XmlBuilder items = xml = new XmlBuilder();
    addInvoiceLines(year, series, number);
    XmlBuilder discounts = xml = new XmlBuilder();
    BigDecimal[] gross = getGrossBases();
    BigDecimal grossTotal = sumAmounts(gross);
    BigDecimal discountTotal = getDiscountTotal(gross);
    XmlBuilder additional = xml = new XmlBuilder();
    addTbaiData();

    // Example: gross 1000, discounts 50 and shipping 20 give 970. If the lines total 1000, charges
    // is 970 - (1000 - 50) = 20.
    BigDecimal beforeTaxes = grossTotal.subtract(discountTotal).add(getShippingTotal());
    // What the lines do not hold: the financial charges.
    BigDecimal charges = beforeTaxes.subtract(linesTotal.subtract(discountTotal));
    BigDecimal taxes = Numbers.ZERO;
    // Adds the VAT and equivalence surcharge amounts of positions 1 to 4; dec reads missing values
    // as zero.
    for (int i = 1; i <= 4; i++)
      taxes = taxes.add(dec("IVAIMP" + i)).add(dec("RECIMP" + i));
    BigDecimal withheld = dec("IMPRET");
    // Example: 970 + 203.70 taxes - 0 withheld gives "1173.70".
    String total = amount(beforeTaxes.add(taxes).subtract(withheld));
    String id = year + "-" + series + "-" + number;

    // The header goes into a fresh buffer, which becomes the text that toBytes parses.
    xml = new XmlBuilder();
    xml.openTag("fe:Facturae xmlns:fe=\"http://www.facturae.gob.es/formato/Versiones/Facturaev3_2_2.xml\"");
    xml.openTag("FileHeader");
    xml.writeElement("SchemaVersion", "3.2.2");
    xml.writeElement("Modality", "I");
    xml.writeElement("InvoiceIssuerType", "EM");
    xml.openTag("Batch");
    // Called with null only to get the seller's tax id for BatchIdentifier; the query runs again
    // below to write the party.
    String seller = addSellerParty(null);
    xml.writeElement("BatchIdentifier", seller + id);
    xml.writeElement("InvoicesCount", 1);
    // All three batch totals carry the same invoice total.
    for (String name : new String[] { "TotalInvoicesAmount", "TotalOutstandingAmount", "TotalExecutableAmount" }) {
      xml.openTag(name);
      xml.writeElement("TotalAmount", total);
      xml.closeTag(name);
    }
    xml.writeElement("InvoiceCurrencyCode", "EUR");
    xml.closeTag("Batch");
    xml.closeTag("FileHeader");

    xml.openTag("Parties");
    xml.openTag("SellerParty");
    addSellerParty(xml);
    xml.closeTag("SellerParty");
    xml.openTag("BuyerParty");
    addBuyerParty();
    xml.closeTag("BuyerParty");
    xml.closeTag("Parties");

    xml.openTag("Invoices");
    xml.openTag("Invoice");
    xml.openTag("InvoiceHeader");
    xml.writeElement("InvoiceNumber", number);
    // The series code joins year and series, matching the first two parts of id.
    xml.writeElement("InvoiceSeriesCode", year + "-" + series);
    xml.writeElement("InvoiceDocumentType", "FC");
    xml.writeElement("InvoiceClass", "OO");
    xml.closeTag("InvoiceHeader");
    xml.openTag("InvoiceIssueData");
    xml.writeElement("IssueDate", invoice.getDate("FECHADOC").getYMD());
    xml.writeElement("InvoiceCurrencyCode", "EUR");
    xml.writeElement("TaxCurrencyCode", "EUR");
    xml.writeElement("LanguageName", "es");
    xml.closeTag("InvoiceIssueData");

    xml.openTag("TaxesOutputs");
    // The base without VAT holds the financial charges too.
    BigDecimal exempt = dec("BASEEX").add(dec("GASTOSF"));
    // A zero exempt base writes no rate-0 Tax; the null surcharge means no equivalence surcharge
    // is written.
    if (exempt.signum() != 0)
      addTax(Numbers.ZERO, exempt, Numbers.ZERO, null, null);
    // Only positions with a non-zero base appear, each with its rate, base, quota and equivalence
    // surcharge.
    for (int i = 1; i <= 4; i++) {
      if (dec("IVABIM" + i).signum() != 0)
        addTax(dec("IVAPOR" + i), dec("IVABIM" + i), dec("IVAIMP" + i), dec("RECPOR" + i), dec("RECIMP" + i));
    }
    xml.closeTag("TaxesOutputs");
    // Written only when IMPRET is non-zero, as tax type 04 with PORRET as rate and BASERET as
    // base.
    if (withheld.signum() != 0) {
      xml.openTag("TaxesWithheld");
      xml.openTag("Tax");
      xml.writeElement("TaxTypeCode", "04");
      xml.writeElement("TaxRate", amount(dec("PORRET")));
      addAmount("TaxableBase", dec("BASERET"));
      addAmount("TaxAmount", withheld);
      xml.closeTag("Tax");
      xml.closeTag("TaxesWithheld");
    }

    xml.openTag("InvoiceTotals");
    // The unrounded sum of the line gross amounts from addLine, rounded to cents here.
    xml.writeElement("TotalGrossAmount", amount(linesTotal));
    // Splices in the discount text that getDiscountTotal wrote while xml pointed at this buffer.
    xml.append(discounts.toString());
    // The Charge element appears only for non-zero charges, but TotalGeneralSurcharges below is
    // always written, as 0.00 when there are none.
    if (charges.signum() != 0) {
      xml.openTag("GeneralSurcharges");
      xml.openTag("Charge");
      xml.writeElement("ChargeReason", "Gastos financieros");
      xml.writeElement("ChargeAmount", amount(charges));
      xml.closeTag("Charge");
      xml.closeTag("GeneralSurcharges");
    }
    xml.writeElement("TotalGeneralDiscounts", amount(discountTotal));
    xml.writeElement("TotalGeneralSurcharges", amount(charges));
    xml.writeElement("TotalGrossAmountBeforeTaxes", amount(beforeTaxes));
    xml.writeElement("TotalTaxOutputs", amount(taxes));
    xml.writeElement("TotalTaxesWithheld", amount(withheld));
    xml.writeElement("InvoiceTotal", total);
    xml.writeElement("TotalOutstandingAmount", total);
    xml.writeElement("TotalExecutableAmount", total);
    xml.closeTag("InvoiceTotals");

    xml.openTag("Items");
    // The InvoiceLine elements, in the order addInvoiceLines wrote them.
    xml.append(items.toString());
    xml.closeTag("Items");
    String legal = invoice.getString("S.TXTLEGAL");
    if (legal != null) {
      xml.openTag("LegalLiterals");
      xml.writeElement("LegalReference", legal);
      xml.closeTag("LegalLiterals");
    }
    // Facturae takes one AdditionalData: the TicketBAI record when there is one, else the notes.
    String notes = getNotes();
    // An empty buffer means addTbaiData wrote nothing, which lets the notes take its place.
    if (additional.toString().length() > 0) {
      xml.append(additional.toString());
    } else if (notes != null) {
      xml.openTag("AdditionalData");
      xml.writeElement("InvoiceAdditionalInformation", notes);
      xml.closeTag("AdditionalData");
    }
    xml.closeTag("Invoice");
    xml.closeTag("Invoices");
    xml.closeTag("fe:Facturae");
    // xml now holds the full document, which toBytes parses and may sign.
    return toBytes(password);
  }

  /**
   * Columns without a prefix come from IVAREP; the three parameters are year, series and number.
   */
  private void queryInvoice(Integer year, String series, Integer number) throws SQLException {
    // The hooks are called only when the query is first built, so their columns stay fixed for the
    // life of the query.
    if (invoice == null) {
      StringBuilder buf = new StringBuilder("SELECT ANYO,SERIE,NUMERO,FECHADOC,BASEEX,GASTOSF,PORRET,BASERET,IMPRET");
      for (int i = 1; i <= 4; i++)
        buf.append(",IVAPOR" + i + ",IVABIM" + i + ",IVAIMP" + i + ",RECPOR" + i + ",RECIMP" + i);
      buf.append(",S.TAXTYPE,S.TXTLEGAL,C.CODIGO,C.IVA,C.FACETIPO");
      buf.append(",D.DNICIF,D.NOMBREF,D.DOMICILIO,D.CPOSTAL,D.POBLACION,D.PROVINCIA,D.CODPAIS");
      selectInvoiceColumns(buf);
      buf.append(" FROM IVAREP,IVASREP S,CLIENTES C,CONTACTOS D");
      fromInvoiceTables(buf);
      buf.append(" WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO");
      buf.append(" AND CONCOD=C.CODIGO AND CONTIP=D.TIPO AND CONCOD=D.CODIGO");
      joinInvoiceConditions(buf);
      invoice = newQuery(buf.toString());
    }
    invoice.set(1, year);
    invoice.set(2, series);
    invoice.set(3, number);
    invoice.run();
    // The Spanish message is what run puts into ERRORES.
    if (!invoice.hasNext())
      throw new SQLException("No se encuentra la factura " + year + "-" + series + "-" + number + ".");
  }

  /** Writes the seller's party to out, if given; returns the seller's tax id. */
  private String addSellerParty(XmlBuilder out) throws SQLException {
    // Only the first PARCONT row is read.
    if (sellerStmt == null)
      sellerStmt = prepareStatement2("SELECT DNICIF,EMPRESA,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA FROM PARCONT");
    ResultSet r = sellerStmt.executeQuery();
    // Fails when PARCONT has no row or its DNICIF is null.
    if (!r.next() || r.getString("DNICIF") == null)
      throw new SQLException("Falta el NIF de la empresa.");
    String nif = r.getString("DNICIF").trim();
    // out only decides whether to write; the elements go to the xml field, and at the one call
    // that passes it, out is that same buffer.
    if (out != null) {
      // The seller's person type comes from TaxIdChecker (F for a natural person, else J), and its
      // residence is always Spain.
      addTaxIdentification(TaxIdChecker.isNaturalPerson(nif) ? "F" : "J", "ES", nif);
      xml.openTag("LegalEntity");
      xml.writeElement("CorporateName", text(r.getString("EMPRESA")));
      addAddress(r.getString("DOMICILIO"), r.getString("CPOSTAL"), r.getString("POBLACION"), r.getString("PROVINCIA"), "ES");
      xml.closeTag("LegalEntity");
    }
    return nif;
  }

  private void addBuyerParty() throws SQLException {
    // A contact without a country is treated as Spain here and again in addAddress.
    String country = invoice.getString("D.CODPAIS");
    if (country == null)
      country = "ES";
    String nif = invoice.getString("D.DNICIF");
    if (nif == null)
      throw new SQLException("Falta el NIF del cliente.");
    // Only C.FACETIPO equal to "F" makes the buyer an individual; null or any other value writes a
    // legal entity.
    boolean person = "F".equals(invoice.getString("C.FACETIPO"));
    addTaxIdentification(person ? "F" : "J", country, nif.trim());
    if (centresStmt == null)
      centresStmt = prepareStatement2("SELECT ROL,CENTRO,NOMBRE,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,CODPAIS FROM CLIFACEROL WHERE CLIENTE=? ORDER BY ROL");
    centresStmt.setObject(1, invoice.get("C.CODIGO"));
    ResultSet r = centresStmt.executeQuery();
    boolean any = false;
    // The wrapper opens at the first row, so a client without centres gets no empty
    // AdministrativeCentres.
    while (r.next()) {
      if (!any)
        xml.openTag("AdministrativeCentres");
      any = true;
      xml.openTag("AdministrativeCentre");
      xml.writeElement("CentreCode", r.getString("CENTRO"));
      xml.writeElement("RoleTypeCode", r.getString("ROL"));
      xml.writeElement("Name", text(r.getString("NOMBRE")));
      addAddress(r.getString("DOMICILIO"), r.getString("CPOSTAL"), r.getString("POBLACION"), r.getString("PROVINCIA"), r.getString("CODPAIS"));
      xml.closeTag("AdministrativeCentre");
    }
    if (any)
      xml.closeTag("AdministrativeCentres");
    // text turns null into "", so the indexOf below cannot fail.
    String name = text(invoice.getString("D.NOMBREF"));
    String tag = person ? "Individual" : "LegalEntity";
    xml.openTag(tag);
    if (person) {
      // "Surnames, Name" as the program keeps people's names.
      int comma = name.indexOf(',');
      // Example: "García López, Ana" gives Name "Ana" and FirstSurname "García López". With no
      // comma, comma is -1, so the whole name goes to Name and FirstSurname is empty.
      xml.writeElement("Name", name.substring(comma + 1).trim());
      xml.writeElement("FirstSurname", comma < 0 ? "" : name.substring(0, comma).trim());
    } else {
      xml.writeElement("CorporateName", name);
    }
    addAddress(invoice.getString("D.DOMICILIO"), invoice.getString("D.CPOSTAL"), invoice.getString("D.POBLACION"),
        invoice.getString("D.PROVINCIA"), country);
    xml.closeTag(tag);
  }

  private void addTaxIdentification(String personType, String country, String nif) {
    xml.openTag("TaxIdentification");
    xml.writeElement("PersonTypeCode", personType);
    // ES gives R (resident), a listed EU code gives U, and any other code gives E.
    xml.writeElement("ResidenceTypeCode", country.equals("ES") ? "R" : EU_COUNTRIES.contains(country) ? "U" : "E");
    xml.writeElement("TaxIdentificationNumber", nif);
    xml.closeTag("TaxIdentification");
  }

  /**
   * A null country is treated as Spain. Spain gets separate PostCode and Town; other countries get
   * one PostCodeAndTown, whose trim drops the space when either part is empty.
   */
  private void addAddress(String address, String postCode, String town, String province, String country) {
    if (country == null)
      country = "ES";
    boolean spain = country.equals("ES");
    String tag = spain ? "AddressInSpain" : "OverseasAddress";
    xml.openTag(tag);
    xml.writeElement("Address", text(address));
    if (spain) {
      xml.writeElement("PostCode", text(postCode));
      xml.writeElement("Town", text(town));
    } else {
      xml.writeElement("PostCodeAndTown", (text(postCode) + " " + text(town)).trim());
    }
    xml.writeElement("Province", text(province));
    // Locale.getISO3Country turns a two-letter code into three letters ("ES" gives "ESP"); it
    // throws MissingResourceException for a code it does not know.
    xml.writeElement("CountryCode", new Locale("", country.trim()).getISO3Country());
    xml.closeTag(tag);
  }

  /**
   * A null or zero surcharge leaves out both equivalence surcharge elements.
   */
  private void addTax(BigDecimal rate, BigDecimal base, BigDecimal tax, BigDecimal surchargeRate, BigDecimal surcharge) {
    xml.openTag("Tax");
    xml.writeElement("TaxTypeCode", taxType());
    xml.writeElement("TaxRate", amount(rate));
    addAmount("TaxableBase", base);
    addAmount("TaxAmount", tax);
    if (surcharge != null && surcharge.signum() != 0) {
      xml.writeElement("EquivalenceSurcharge", amount(surchargeRate));
      addAmount("EquivalenceSurchargeAmount", surcharge);
    }
    xml.closeTag("Tax");
  }

  /**
   * Wraps one amount, rounded to cents, in the tag's TotalAmount.
   */
  private void addAmount(String tag, BigDecimal value) {
    xml.openTag(tag);
    xml.writeElement("TotalAmount", amount(value));
    xml.closeTag(tag);
  }

  /**
   * Writes a line of the invoice.
   * @param pn the delivery note or job that the line comes from, or null
   * @param date its date, yyyy-mm-dd
   * @param ref the client's reference of it
   * @param ivaPos the VAT position of the line (0 or null: without VAT)
   */
  protected void addLine(String pn, String date, String ref, BigDecimal units, BigDecimal price, BigDecimal discount,
      String articleId, String description, Integer ivaPos) {
    // units and price must be non-null. Quantity, price, cost and gross keep their own scale
    // through toPlainString; only the rates are rounded to cents.
    BigDecimal cost = units.multiply(price);
    BigDecimal gross = ArticlePricing.applyDiscountTotal(units, price, discount);
    // linesTotal is set only by generate, so addLine can be used only from addInvoiceLines.
    linesTotal = linesTotal.add(gross);
    xml.openTag("InvoiceLine");
    if (ref != null)
      xml.writeElement("ReceiverTransactionReference", ref);
    if (pn != null) {
      xml.openTag("DeliveryNotesReferences");
      xml.openTag("DeliveryNote");
      xml.writeElement("DeliveryNoteNumber", pn);
      if (date != null)
        xml.writeElement("DeliveryNoteDate", date);
      xml.closeTag("DeliveryNote");
      xml.closeTag("DeliveryNotesReferences");
    }
    xml.writeElement("ItemDescription", text(description));
    xml.writeElement("Quantity", units.toPlainString());
    xml.writeElement("UnitOfMeasure", "01");
    xml.writeElement("UnitPriceWithoutTax", price.toPlainString());
    xml.writeElement("TotalCost", cost.toPlainString());
    if (discount != null && discount.signum() != 0) {
      xml.openTag("DiscountsAndRebates");
      xml.openTag("Discount");
      xml.writeElement("DiscountReason", "Descuento");
      xml.writeElement("DiscountRate", amount(discount));
      // The discount amount is cost minus gross, whatever rounding applyDiscountTotal applied.
      xml.writeElement("DiscountAmount", cost.subtract(gross).toPlainString());
      xml.closeTag("Discount");
      xml.closeTag("DiscountsAndRebates");
    }
    xml.writeElement("GrossAmount", gross.toPlainString());
    xml.openTag("TaxesOutputs");
    xml.openTag("Tax");
    xml.writeElement("TaxTypeCode", taxType());
    // The position's rate applies only for positions above 0 when the client has C.IVA set;
    // otherwise the line shows rate 0 on the same base.
    boolean vat = ivaPos != null && ivaPos > 0 && invoice.getBoolean("C.IVA");
    xml.writeElement("TaxRate", amount(vat ? dec("IVAPOR" + ivaPos) : Numbers.ZERO));
    addAmount("TaxableBase", gross);
    xml.closeTag("Tax");
    xml.closeTag("TaxesOutputs");
    if (articleId != null)
      xml.writeElement("ArticleCode", articleId);
    xml.closeTag("InvoiceLine");
  }

  /**
   * Takes a general discount off each amount, rounded to cents as the invoice was, and writes it
   * as a Discount; a zero rate writes nothing.
   */
  protected void applyDiscount(BigDecimal[] amounts, BigDecimal rate, String reason) {
    // A null or zero rate returns without changing the amounts or writing anything.
    if (rate == null || rate.signum() == 0)
      return;
    BigDecimal total = Numbers.ZERO;
    for (int i = 0; i < amounts.length; i++) {
      // Entries must be non-null here. Example: 200.00 at 5 gives 10.00, and the amount becomes
      // 190.00. Each position is rounded on its own, so the total is the sum of rounded cents.
      BigDecimal d = amounts[i].multiply(rate).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
      // The amounts change in place, so the next applyDiscount works on the discounted values: 2
      // on 190.00 takes 3.80.
      amounts[i] = amounts[i].subtract(d);
      total = total.add(d);
    }
    xml.openTag("Discount");
    xml.writeElement("DiscountReason", reason);
    xml.writeElement("DiscountRate", amount(rate));
    xml.writeElement("DiscountAmount", amount(total));
    xml.closeTag("Discount");
  }

  /**
   * Null entries are skipped, so a missing VAT position counts as zero.
   */
  protected BigDecimal sumAmounts(BigDecimal[] amounts) {
    BigDecimal sum = Numbers.ZERO;
    for (BigDecimal a : amounts)
      if (a != null)
        sum = sum.add(a);
    return sum;
  }

  /**
   * A series without TAXTYPE uses "01"; the stored value is trimmed.
   */
  private String taxType() {
    String type = invoice.getString("S.TAXTYPE");
    return type == null ? "01" : type.trim();
  }

  /**
   * Null column values read as zero, so the sums and signum tests never see null.
   */
  private BigDecimal dec(String column) {
    BigDecimal value = invoice.getBigDecimal(column);
    return value == null ? Numbers.ZERO : value;
  }

  /**
   * Example: 2.345 gives "2.35"; toPlainString never uses exponent notation.
   */
  private static String amount(BigDecimal value) {
    return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * Null becomes "", so writeElement always receives text.
   */
  private static String text(String value) {
    return value == null ? "" : value.trim();
  }

  /** The document as UTF-8 bytes, signed with the certificate of PARKEYSTORE when a password is given. */
  private byte[] toBytes(byte[] password) throws SQLException {
    // The text is parsed into a DOM so it can be signed, then written back with a default
    // Transformer.
    try {
      Document doc = XmlDocument.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
      // The password arrives encoded, as PARKEYSTORE keeps it, and XorStringCodec decodes it
      // before use.
      if (password != null)
        sign(doc, XorStringCodec.decode(password));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      return out.toByteArray();
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw SystemUtil.toSQLException(e);
    }
  }

  private void sign(Document doc, String password) throws Exception {
    // Only the key store with CODIGO 1 is used.
    if (keystoreStmt == null)
      keystoreStmt = prepareStatement2("SELECT KEYSTORE FROM PARKEYSTORE WHERE CODIGO=1");
    ResultSet r = keystoreStmt.executeQuery();
    // Fails when the row is missing or its KEYSTORE is null.
    if (!r.next() || r.getBytes("KEYSTORE") == null)
      throw new SQLException("No se ha configurado el certificado digital.");
    sign(doc, r.getBytes("KEYSTORE"), password);
  }

  /** Signs the document (XML-DSig, enveloped) with the private key of the PKCS12 key store. */
  static void sign(Document doc, byte[] keystore, String password) throws Exception {
    // The same password opens the store and its key; the first alias holding a key entry is used.
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new ByteArrayInputStream(keystore), password.toCharArray());
    String alias = null;
    for (Enumeration<String> e = store.aliases(); e.hasMoreElements() && alias == null; ) {
      String a = e.nextElement();
      if (store.isKeyEntry(a))
        alias = a;
    }
    if (alias == null)
      throw new SQLException("El certificado digital no tiene clave privada.");
    PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
    X509Certificate cert = (X509Certificate) store.getCertificate(alias);

    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // URI "" references the whole document, and the enveloped transform keeps the signature itself
    // out of the SHA-256 digest.
    Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    // Inclusive canonicalization with an RSA-SHA256 signature method, so the key must be RSA.
    SignedInfo info = f.newSignedInfo(
        f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
    KeyInfoFactory k = f.getKeyInfoFactory();
    // KeyInfo carries the X.509 certificate, and the signature is appended as the last child of
    // the root element.
    f.newXMLSignature(info, k.newKeyInfo(Collections.singletonList(k.newX509Data(Collections.singletonList(cert)))))
        .sign(new DOMSignContext(key, doc.getDocumentElement()));
  }

  @Override
  public void close() throws SQLException {
    // Each field is cleared after closing, so a later generate prepares everything again.
    closeResource(invoice);
    invoice = null;
    closeResource(sellerStmt);
    sellerStmt = null;
    closeResource(centresStmt);
    centresStmt = null;
    closeResource(keystoreStmt);
    keystoreStmt = null;
  }
}
