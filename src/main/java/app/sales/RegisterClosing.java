/*
 * Closes a point-of-sale cash register for one warehouse, box number and date, and optionally
 * posts the day to the accounts. run reads eleven positional parameters and loads the box settings
 * and VAT rates. It then refuses to close if the day header is already closed, if the declared
 * totals differ from the computed summary, if the box was unused, if tickets are parked, or if
 * ticket or invoice numbering has a gap. Next it writes the VAT book: one record per invoice and
 * one combined record for all of the day's tickets. When posting is requested, it builds one
 * journal entry with lines for payments, miscellaneous movements, withdrawal, difference and card
 * settlements, and deletes that entry if it ends up empty. Last, it marks the header closed with
 * references to the VAT record and the journal entry.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Each run overwrites the per-closing fields below, so one instance can close several boxes in
 * turn; statements and helpers are built lazily on first use and kept until close.
 */
public class RegisterClosing extends ConnectionBase {

  // Sentencias de consulta
  private PreparedStatement stmtVatTypes;
  /**
   * Each statement is prepared on first use and reused on later runs; close releases it and sets
   * it back to null, so the next run prepares it again.
   */
  private PreparedStatement stmtCashBox;
  private PreparedStatement stmtCashBoxHeader;
  private PreparedStatement stmtParkedTickets;
  private PreparedStatement stmtTickets;
  private PreparedStatement stmtTicketLines;
  private PreparedStatement stmtUpdateTicketVat;
  private PreparedStatement stmtDiary;
  private PreparedStatement stmtTicketPayments;
  private PreparedStatement stmtMiscMovements;
  private PreparedStatement stmtContactAccount;
  private PreparedStatement stmtCloseBox;
  private PreparedStatement stmtCardCollections;
  private PreparedStatement stmtCards;

  /**
   * Helper objects are created on first use and bound to this connection (copyFrom or attach)
   * before their first call.
   */
  private CashRegisterSummary cashSummary;
  private CashBoxState boxChecker;
  private SaleDocumentService ticketSequence;
  private IvaRegister vatWriter;
  private AsientoReverser journalWriter; // 'asiento' = journal entry
  private LedgerLineWriter ledgerWriter;

  // Datos del cierre de caja
  private Integer warehouse;
  private Integer boxNumber;
  private Integer fiscalYear;
  private XDate boxDate;
  /**
   * Set from parameter 10 (whether to post the closing); it decides whether counterparts are
   * collected for the VAT book and whether any ledger line is written.
   */
  private boolean vatEnabled;

  // Cuentas contables y series asociadas a la caja
  private Integer clientId;
  /**
   * Ledger account of the box's default customer; cash and card ticket payments are posted against
   * it.
   */
  private String clientAccount;
  /**
   * Customer sales and refund accounts, used as the ticket-line counterparts when neither the
   * article nor the family names one.
   */
  private String salesAccount;
  private String refundAccount;

  // Variables de trabajo para el cierre
  private Integer vatEntryNumber;
  /**
   * Code of the journal entry created by postJournalHeader; every ledger line points to it, and it
   * goes back to null when closeJournal deletes an empty entry.
   */
  private Integer journalEntryId;
  /**
   * Next line number in the journal entry; starts at 1 each run and advances only when a line is
   * actually inserted.
   */
  private int lineCounter;
  private String vatSeries; // Serie de IVA de los tickets
  private String invoiceSeries; // Serie de IVA de las facturas
  private String boxAccount;
  private String differenceAccount;
  /**
   * Cash account from the PARCYP row with code 1; used wherever the box has no account of its own.
   */
  private String pvAccount;
  private String parcypAccount;
  private String ticketVatAccount;
  private String invoiceVatAccount;
  private Integer cashConcept;
  private Integer cardConcept;
  private Integer miscConcept;
  private Integer withdrawalConcept;
  /**
   * First and last ticket numbers from the summary; a null ticketFirst means no combined ticket
   * VAT record is written.
   */
  private Integer ticketFirst;
  private Integer ticketLast;
  /**
   * Indexed by VAT category 0 to 4: slot 0 is the exempt category with rate zero, slots 1 to 4
   * come from the day header, and equivalence rates are stored under their IVATIPOS code, so codes
   * must stay within 0..4.
   */
  private BigDecimal[] vatRates = new BigDecimal[5];
  private BigDecimal[] equivalenceRates = new BigDecimal[5];
  /**
   * Maps a card code to its TarjetaAccount; cleared in initBox, filled by accumulateCard from
   * collections, invoice payments and ticket payments, and read by postCardSettlements.
   */
  private Map cardAccounts = new TreeMap();
  /**
   * Option list reused for every VAT write; it is cleared and refilled before each one.
   */
  private XArray vatValues = new XArray();

  // Parámetros de entrada:
  // [0] almacén de la caja
  // [1] número de caja en el almacén
  // [2] fecha del cierre de caja
  // [3] importe de los cobros en efectivo
  // [4] importe de los cobros con tarjeta
  // [5] importe de los pagos en efectivo
  // [6] cambio que queda en la caja al cierre
  // [7] importe retirado de la caja
  // [8] diferencia de descuadre de caja
  // [9] código del banco en el que se ingresa lo retirado
  // [10] contabilizar el cierre (sí o no)
  @Override
  public void run(XArray params) throws SQLException {
    // The parameters are read strictly by position, so their order in params must match the list
    // above.
    Iterator it = params.iterator();
    this.warehouse = (Integer) it.next();
    this.boxNumber = (Integer) it.next();
    this.boxDate = XDate.get(it.next());
    BigDecimal cashAmount = (BigDecimal) it.next();
    BigDecimal cardAmount = (BigDecimal) it.next();
    BigDecimal cashPayments = (BigDecimal) it.next();
    BigDecimal finalChange = (BigDecimal) it.next();
    BigDecimal withdrawn = (BigDecimal) it.next();
    BigDecimal difference = (BigDecimal) it.next();
    Integer bankCode = (Integer) it.next();
    this.vatEnabled = ((Boolean) it.next()).booleanValue();
    assert !it.hasNext();

    // initBox must run first, because the checks and the VAT book need the box accounts, series
    // and fiscal year it loads.
    this.initBox();
    this.loadBoxVatAmounts();
    // The header is checked for an earlier closing before the totals are compared, so a closed box
    // fails with the "already closed" message.
    this.checkBoxTotals(cashAmount, cardAmount, cashPayments, finalChange, withdrawn, difference);
    this.checkBoxUsed();
    this.checkNoParkedTickets();
    this.checkSequenceGaps();
    // Invoices are written before tickets; each kind gets its own VAT records.
    this.writeVatBook(true);
    this.writeVatBook(false);
    if (this.vatEnabled) {
      this.postCardCollections(); // Esta función va antes que postCardSettlements
      // The journal header must exist before any ledger line is inserted, because each line
      // carries journalEntryId.
      this.postJournalHeader();
      this.postTicketPayments();
      this.postMiscMovements();
      this.postCashWithdrawal(bankCode, withdrawn);
      this.postCashDifference(difference);
      // Runs after every source of card amounts (collections, invoice payments and ticket
      // payments) has been added to cardAccounts.
      this.postCardSettlements();
      this.closeJournal();
    }
    // Runs even when posting is off; journalEntryId is then null and the header stores no journal
    // entry.
    this.updateBoxClosed(finalChange, withdrawn, bankCode);
  }

  // Obtiene información general de la caja y la inicializa
  private void initBox() throws SQLException {
    this.loadBoxSettings();
    this.loadVatRates();
    if (this.ticketSequence == null) {
      this.ticketSequence = new SaleDocumentService();
      this.ticketSequence.copyFrom(this);
    }
    // The returned value is kept as fiscalYear and written as ANYO of every VAT record and as
    // IVAANYO of the header.
    this.fiscalYear = this.ticketSequence.nextTicketNumber(this.boxDate);
    // Resets the per-run state, because the instance and its maps can be reused for another box.
    this.vatEntryNumber = null;
    this.journalEntryId = null;
    this.lineCounter = 1;
    this.cardAccounts.clear();
  }

  // Consulta las series y cuentas asociadas a la caja
  private void loadBoxSettings() throws SQLException {
    if (this.stmtCashBox == null) {
      // One query joins the box row with the PARCYP and PARTPV rows with code 1, with the ticket
      // and invoice VAT series, and with the box customer and its contact, so it yields a single
      // row per box.
      this.stmtCashBox = this.prepareStatement2("SELECT "+"IVASTIC,"+"IVASFAC,"+
        "CUENTACAJA,"+"CUDFCAJA,"+"CUENTACPV,"+"PARCYP.CUENTACAJA,"+
        "T.CONTRAP,"+"F.CONTRAP,"+"PARTPV.CONEFECTIVO,"+"PARTPV.CONTARJETA,"+
        "PARTPV.CONVARIOS,"+"PARTPV.CONCIERRE,"+"CLIENTE,"+"X.CUENTA,"+
        "C.CUVENTAS,"+"C.CUABONOS "+"FROM "+"CAJASPV,"+"PARCYP,"+"IVASREP T,"+
        "IVASREP F,"+"PARTPV,"+"CLIENTES C,"+"CONTACTOS X "+
        "WHERE ALMACEN=? AND NUMERO=? "+"AND 1=PARCYP.CODIGO "+
        "AND 1=PARTPV.CODIGO "+"AND CLIENTE=C.CODIGO "+"AND C.TIPO=X.TIPO "+
        "AND CLIENTE=X.CODIGO " + "AND IVASTIC=T.CODIGO "+"AND IVASFAC=F.CODIGO");
    }
    this.stmtCashBox.setObject(1, this.warehouse);
    this.stmtCashBox.setObject(2, this.boxNumber);
    ResultSet row = this.stmtCashBox.executeQuery();
    row.next();
    this.vatSeries = row.getString("IVASTIC");
    this.invoiceSeries = row.getString("IVASFAC");
    this.boxAccount = row.getString("CUENTACAJA");
    this.differenceAccount = row.getString("CUDFCAJA");
    this.pvAccount = row.getString("CUENTACPV");
    // Fallback cash account, used by the posting methods when CUENTACAJA is null.
    this.parcypAccount = row.getString("PARCYP.CUENTACAJA");
    this.ticketVatAccount = row.getString("T.CONTRAP");
    this.invoiceVatAccount = row.getString("F.CONTRAP");
    // Posting concepts for cash, card, miscellaneous movements and closing withdrawals or
    // differences.
    this.cashConcept = (Integer) row.getObject("PARTPV.CONEFECTIVO");
    this.cardConcept = (Integer) row.getObject("PARTPV.CONTARJETA");
    this.miscConcept = (Integer) row.getObject("PARTPV.CONVARIOS");
    this.withdrawalConcept = (Integer) row.getObject("PARTPV.CONCIERRE");
    this.clientId = (Integer) row.getObject("CLIENTE");
    this.clientAccount = row.getString("X.CUENTA");
    this.salesAccount = row.getString("C.CUVENTAS");
    this.refundAccount = row.getString("C.CUABONOS");
  }

  // Obtiene los tipos de IVA y sus recargos de equivalencia
  private void loadVatRates() throws SQLException {
    if (this.stmtVatTypes == null) {
      this.stmtVatTypes = this.prepareStatement2("SELECT CODIGO,REQUIV FROM IVATIPOS");
    }
    ResultSet row = this.stmtVatTypes.executeQuery();
    // Each VAT type code is used directly as the array index, so a code above 4 would overflow the
    // five-slot array.
    while (row.next()) {
      this.equivalenceRates[row.getInt("CODIGO")] =
        row.getBigDecimal("REQUIV");
    }
  }

  // Consulta los porcentajes de IVA y verifica si el cierre de caja ya se
  // hizo
  private void loadBoxVatAmounts() throws SQLException {
    if (this.stmtCashBoxHeader == null) {
      // Reads the closed flag and the four VAT percentages from the box's day header.
      this.stmtCashBoxHeader = this.prepareStatement2("SELECT EXCLUSIVE "+
        "CERRADA,"+"IVAPOR1,"+"IVAPOR2,"+"IVAPOR3,"+"IVAPOR4 "+"FROM "+
        "CAJASPVH "+"WHERE ALMACEN=? AND NUMERO=? "+"AND FECHA=?");
    }
    int i = 1;
    this.stmtCashBoxHeader.setObject(i++, this.warehouse);
    this.stmtCashBoxHeader.setObject(i++, this.boxNumber);
    this.stmtCashBoxHeader.setObject(i++, this.boxDate);
    ResultSet row = this.stmtCashBoxHeader.executeQuery();
    row.next();
    boolean closed = row.getBoolean("CERRADA");
    // Stops a second closing of the same box and day.
    if (closed)
      throw new SQLException("La caja ya está cerrada: "+this.warehouse+
        "."+this.boxNumber+" / "+this.boxDate);
    // Category 0 is exempt, so its rate is fixed at zero instead of being read from the header.
    this.vatRates[0] = Numbers.ZERO;
    for (int vatType = 1; vatType <= 4; vatType++)
      this.vatRates[vatType] = row.getBigDecimal("IVAPOR"+vatType);
  }

  // Comprueba que los importes de cobros, pagos y cambio
  // coinciden con los calculados. Si hay discrepancias, genera un error
  private void checkBoxTotals(BigDecimal cashAmount, BigDecimal cardAmount,
                              BigDecimal cashPayments, BigDecimal finalChange,
                              BigDecimal withdrawn,
                              BigDecimal difference) throws SQLException {
    if (this.cashSummary == null) {
      this.cashSummary = new CashRegisterSummary();
      this.cashSummary.copyFrom(this);
    }
    // Recomputes the day's cash collections, card collections, cash payments, opening change and
    // ticket range from stored data.
    this.cashSummary.compute(this.warehouse, this.boxNumber, this.boxDate);
    SQLRow row = this.cashSummary.nextRow();
    // The declared amounts must equal the recomputed ones; any mismatch means the box changed
    // after the figures were prepared, and the closing fails.
    if (!valuesEqual((Object) cashAmount, (Object) row.getBigDecimal("COBROSEFECTIVO")) ||
        !valuesEqual((Object) cardAmount, (Object) row.getBigDecimal("COBROSTARJETA")) ||
        !valuesEqual((Object) cashPayments, (Object) row.getBigDecimal("PAGOSEFECTIVO"))) {
      throw new SQLException("Hay cambios en la caja: "+this.warehouse+"."+
        this.boxNumber+" / "+this.boxDate);
    }
    BigDecimal initialChange = row.getBigDecimal("CAMBIOINI");
    // Difference is counted cash minus expected cash: (finalChange + withdrawn) - (initialChange +
    // cashAmount - cashPayments). With opening 100, cash 500 and payments 50, the expected total
    // is 550; 200 left plus 340 withdrawn gives 540, so the difference is -10.
    BigDecimal finalDifference =
        finalChange.add(withdrawn).subtract(initialChange.add(cashAmount).subtract(cashPayments));
    // compareTo ignores scale, so 10.0 and 10.00 match; a mismatch throws AssertionError, not
    // SQLException.
    if (difference.compareTo(finalDifference) != 0) throw new AssertionError();
    this.ticketFirst = row.getInteger("TICKETINI");
    this.ticketLast = row.getInteger("TICKETFIN");
  }

  // Verifica que la caja se ha utilizado. Si la caja no
  // se ha usado, genera un error
  private void checkBoxUsed() throws SQLException {
    if (this.boxChecker == null) {
      this.boxChecker = new CashBoxState();
      this.boxChecker.copyFrom(this);
    }
    // deleteOpenDate returns true when the box was not used on this date; an unused box cannot be
    // closed.
    boolean empty = this.boxChecker.deleteOpenDate(this.warehouse, this.boxNumber, this.boxDate);
    if (empty)
      throw new SQLException("Caja no utilizada. El cierre es innecesario: "+
        this.warehouse+"."+this.boxNumber+" / "+this.boxDate);
  }

  // Comprueba que no haya tickets aparcados en la caja.
  // En caso que si hubiera, genera un error
  private void checkNoParkedTickets() throws SQLException {
    if (this.stmtParkedTickets == null) {
      // Looks for any ticket of type 'A' for this date, warehouse and box; the parameters follow
      // the INDEX order.
      this.stmtParkedTickets = this.prepareStatement2("SELECT ANYO "+
        "FROM TICKETS ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO " +
        "INDEX FECHA=?,ALMACEN=?,CAJA=?,TIPO='A'");
      // Only whether a row exists matters, so a fetch size of one is enough.
      this.stmtParkedTickets.setFetchSize(1);
    }
    int i = 1;
    this.stmtParkedTickets.setObject(i++, this.boxDate);
    this.stmtParkedTickets.setObject(i++, this.warehouse);
    this.stmtParkedTickets.setObject(i++, this.boxNumber);
    ResultSet row = this.stmtParkedTickets.executeQuery();
    if (row.next())
      throw new SQLException("No se puede cerrar la caja porque hay "+
        "tickets aparcados: "+this.warehouse+"."+this.boxNumber+" / "+
        this.boxDate);
  }

  // Comprueba si hay un hueco en los números de tickets o de facturas
  // de la caja
  private void checkSequenceGaps() throws SQLException {
    // missingNumber returns the first missing number in the series, or null if there is none; "T"
    // checks tickets and "F" checks invoices.
    Integer ticketHole = this.ticketSequence.missingNumber(this.warehouse, this.boxNumber, "T", this.boxDate);
    if (ticketHole != null)
      throw new SQLException("Hay un hueco en los tickets: "+ticketHole+
        "\n"+"Caja: "+this.warehouse+"."+this.boxNumber+" / "+this.boxDate);
    Integer invoiceHole = this.ticketSequence.missingNumber(this.warehouse, this.boxNumber, "F", this.boxDate);
    if (invoiceHole != null)
      throw new SQLException("Hay un hueco en las facturas: "+invoiceHole+
        "\n"+"Caja: "+this.warehouse+"."+this.boxNumber+" / "+this.boxDate);
  }

  // Escribe el libro de IVA (sea de facturas o de tickets)
  private void writeVatBook(boolean invoices) throws SQLException {
    // Per-category totals indexed by VAT category 0 to 4: net base, VAT, and (for tickets only)
    // the amount with VAT included.
    BigDecimal[] taxBases = new BigDecimal[5];
    BigDecimal[] vat = new BigDecimal[5];
    BigDecimal[] grossTaxBases = new BigDecimal[5];
    Arrays.fill(taxBases, Numbers.ZERO);
    Arrays.fill(vat, Numbers.ZERO);
    Arrays.fill(grossTaxBases, Numbers.ZERO);
    // Counterparts map a ledger account to its summed base; they are collected only when posting,
    // and stay null otherwise.
    TreeMap counterparts = null;
    if (this.vatEnabled) {
      counterparts = new TreeMap();
    }
    String documentType = invoices ? "F" : "T";
    ResultSet ticketSet = this.queryTickets(documentType);
    while (ticketSet.next()) {
      // Each invoice gets its own VAT record, so the totals restart for each one; tickets keep
      // adding to the same totals to produce one record for the day.
      if (invoices) {
        Arrays.fill(taxBases, Numbers.ZERO);
        Arrays.fill(vat, Numbers.ZERO);
        Arrays.fill(grossTaxBases, Numbers.ZERO);
        if (counterparts != null) counterparts.clear();
      }
      ResultSet lineSet =
          this.queryTicketLines(ticketSet.getObject("CODIGO"));
      while (lineSet.next()) {
        this.accumulateLine(lineSet, invoices, taxBases, vat, grossTaxBases,
                            counterparts);
      }
      if (invoices) {
        Integer invoiceCode = (Integer) ticketSet.getObject("NUMERO");
        Integer customer = (Integer) ticketSet.getObject("CLIENTE");
        // The document text is "series.number", such as the invoice series followed by a dot and
        // the invoice number.
        String foreignDocument = this.invoiceSeries+"."+invoiceCode;
        Integer recordedInvoice =
            this.insertVatRecord(true, this.invoiceSeries, invoiceCode,
                                 customer, foreignDocument, taxBases, vat,
                                 grossTaxBases, counterparts);
        // The VAT record must get the invoice's own number; any other number means the slot was
        // taken, and the closing fails.
        if (!recordedInvoice.equals(invoiceCode))
          throw new SQLException("El registro "+foreignDocument+
            " ya está ocupado.");
        this.markTicketVat((Integer) ticketSet.getObject("CODIGO"));
      }
    }
    // Only one combined ticket record is written per run, and only when the summary reported a
    // ticket range.
    if (!invoices && this.ticketFirst != null) {
      assert this.vatEntryNumber == null;
      String foreignDocument = this.warehouse+"."+this.boxNumber;
      this.vatEntryNumber =
          this.insertVatRecord(false, this.vatSeries, null, this.clientId,
                               foreignDocument, taxBases, vat,
                               grossTaxBases, counterparts);
    }
  }

  // Inserta un registro en el libro de IVA y devuelve su número
  private Integer insertVatRecord(boolean invoices, String series,
                                  Integer numericCode, Integer customerType,
                                  String foreignDocument,
                                  BigDecimal[] taxBases,
                                  BigDecimal[] vat, BigDecimal[] grossBases,
                                  TreeMap counterparts)
      throws SQLException {
    if (this.vatWriter == null) {
      this.vatWriter = new IvaRegister();
      this.vatWriter.attach(this);
    }
    // Every record goes to table IVAREP through the same writer row, which is filled field by
    // field below.
    this.vatWriter.setTable("IVAREP");
    SQLRow vatRecord = this.vatWriter.currentRow();
    if (!invoices) {
      // The ticket record spans the day's ticket range.
      vatRecord.set("TICKETINI", this.ticketFirst);
      vatRecord.set("TICKETFIN", this.ticketLast);
      // Las bases se recalculan a partir de los importes con IVA; el residuo
      // de redondeo se atribuye a la contrapartida de mayor importe
      BigDecimal residue = Numbers.ZERO;
      for (int taxType = 1; taxType <= 4; taxType++) {
        // The base of each category is recomputed from its VAT-included total, and residue ends as
        // the sum of (new base - old base) over categories 1 to 4. For example, a gross 121.00 at
        // 21% gives 12100 / 121 = 100.00; if the lines had summed to 99.99, the residue is +0.01.
        // Category 0 is left as summed.
        BigDecimal interimResidue = residue.subtract(taxBases[taxType]);
        taxBases[taxType] = grossBases[taxType]
          .multiply(Numbers.HUNDRED)
          .divide(Numbers.HUNDRED.add(this.vatRates[taxType]),
                  2, RoundingMode.HALF_UP);
        // VAT is what remains of the gross amount after the recomputed base, so base plus VAT
        // always equals the ticket total for each category.
        vat[taxType] = grossBases[taxType].subtract(taxBases[taxType]);
        residue = interimResidue.add(taxBases[taxType]);
      }
      // Adding the residue keeps the counterpart total equal to the recomputed bases.
      if (this.vatEnabled && residue.signum() != 0) {
        String key = null;
        BigDecimal value = Numbers.ZERO;
        Set counterpartsSet = counterparts.entrySet();
        for (Iterator it = counterpartsSet.iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          // Picks the counterpart with the largest absolute amount; on a tie the earlier key in
          // TreeMap order wins.
          if (value.abs().compareTo(((BigDecimal)entry.getValue()).abs()) < 0) {
            key = (String) entry.getKey();
            value = (BigDecimal) entry.getValue();
          }
        }
        // At least one counterpart must exist here; accumulateCounterpart removes entries that sum
        // to zero, so any entry that remains is non-zero.
        assert key != null;
        counterparts.put(key, value.add(residue));
      }
    }
    XArray counterpartsArray = null;
    if (this.vatEnabled) {
      counterpartsArray = new XArray(counterparts.size());
      Set counterpartsSet = counterparts.entrySet();
      for (Iterator it = counterpartsSet.iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        // Each counterpart is passed as a three-item row: the account, a null, and the accumulated
        // amount.
        XArray countercount = new XArray(3);
        countercount.add(entry.getKey());
        countercount.add(null);
        countercount.add(entry.getValue());
        counterpartsArray.add(countercount);
      }
    }
    // A box closed on its own day gets the current time; a box closed on a later day is stamped at
    // 23:59.
    XTime now = this.boxDate.equals(new XDate()) ? new XTime() : new XTime(23, 59);
    vatRecord.set("ANYO", this.fiscalYear);
    vatRecord.set("SERIE", series);
    vatRecord.set("NUMERO", numericCode);
    vatRecord.set("CONTIP", "C");
    vatRecord.set("CONCOD", customerType);
    vatRecord.set("FECHAREG", this.boxDate);
    vatRecord.set("HORAREG", now);
    vatRecord.set("FECHADOC", this.boxDate);
    vatRecord.set("DOCUMENTO", foreignDocument);
    vatRecord.set("CAMBIO", Numbers.ONE);
    // For categories 1 to 4, the equivalence surcharge base and amount are written as zero, while
    // the rate is still copied.
    for (int taxCategory = 1; taxCategory <= 4; taxCategory++) {
      vatRecord.set("IVABIM"+taxCategory, taxBases[taxCategory]);
      vatRecord.set("IVAPOR"+taxCategory, this.vatRates[taxCategory]);
      vatRecord.set("IVAIMP"+taxCategory, vat[taxCategory]);
      vatRecord.set("RECBIM"+taxCategory, Numbers.ZERO);
      vatRecord.set("RECPOR"+taxCategory, this.equivalenceRates[taxCategory]);
      vatRecord.set("RECIMP"+taxCategory, Numbers.ZERO);
    }
    // The exempt base is the category-0 total, which has no rate or VAT fields of its own.
    vatRecord.set("BASEEX", taxBases[0]);
    vatRecord.set("PRONPAGO", Numbers.ZERO);
    vatRecord.set("GASTOSF", Numbers.ZERO);
    vatRecord.set("BASERET", Numbers.ZERO);
    vatRecord.set("PORRET", Numbers.ZERO);
    vatRecord.set("IMPRET", Numbers.ZERO);
    vatRecord.set("FORMAPAGO", 1);
    this.vatValues.clear();
    // The first option is the posting flag and the fourth carries the counterparts, only when
    // posting.
    this.vatValues.add(this.vatEnabled);
    this.vatValues.add(false);
    this.vatValues.add(false);
    this.vatValues.add((this.vatEnabled) ? counterpartsArray : null);
    this.vatWriter.setOptions(this.vatValues);
    this.vatWriter.write();
    // NUMERO is read back after the write; for the ticket record, which is passed a null number,
    // this is the number kept as vatEntryNumber.
    return vatRecord.getInteger("NUMERO");
  }

  // Consulta los tickets de la caja del tipo indicado
  private ResultSet queryTickets(String singularOrPlural) throws SQLException {
    if (this.stmtTickets == null) {
      // Returns the box's documents of one type (T or F) for the day, ordered by number; the
      // parameters follow the INDEX order.
      this.stmtTickets = this.prepareStatement2("SELECT CODIGO,NUMERO,CLIENTE "+
        "FROM TICKETS ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO "+
        "INDEX FECHA=?,ALMACEN=?,CAJA=?,TIPO=?");
    }
    int i = 1;
    this.stmtTickets.setObject(i++, this.boxDate);
    this.stmtTickets.setObject(i++, this.warehouse);
    this.stmtTickets.setObject(i++, this.boxNumber);
    this.stmtTickets.setObject(i++, singularOrPlural);
    return this.stmtTickets.executeQuery();
  }

  /**
   * Returns the lines of one ticket, ordered by line number, with the article, family and customer
   * accounts that accumulateCounterpart needs.
   */
  private ResultSet queryTicketLines(Object codigoTicket) throws SQLException {
    if (this.stmtTicketLines == null) {
      this.stmtTicketLines = this.prepareStatement2("SELECT UNIDADES,"+
        "PRECIOFIN,"+"PRECIO,"+"TIPOIVA,A.VENTAS,"+"A.ABVENTAS,"+
        "F.VENTAS,"+"F.ABVENTAS,C.CUABONOS,C.CUVENTAS FROM TICKETSLIN,"+
        "ARTICULOS A,FAMILIAS F,CLIENTES C "+
        "WHERE ARTICULO=A.CODIGO "+"AND A.FAMILIA=F.CODIGO "+
        "AND CLIENTE=C.CODIGO "+"ORDER BY TICKET,LINEA "+
        "INDEX TICKET=?");
    }
    this.stmtTicketLines.setObject(1, codigoTicket);
    return this.stmtTicketLines.executeQuery();
  }

  // Acumula la base, el IVA y (en tickets) el importe con IVA de una línea
  // según su tipo de IVA, y su contrapartida si se contabiliza
  private void accumulateLine(ResultSet row, boolean invoices,
                                BigDecimal[] taxBases,
                                BigDecimal[] vat, BigDecimal[] grossTaxBases,
                                TreeMap counterparts)
      throws SQLException {
    Integer code = (Integer) row.getObject("TIPOIVA");
    // A line with no VAT type is counted in category 0 (exempt).
    if (code == null) code = 0; // Sin IVA por defecto
    int vatCategory = code.intValue();
    BigDecimal amount = row.getBigDecimal("UNIDADES");
    // Net line base is units times net price, rounded to cents half up; for example, 3 × 0.333 =
    // 0.999, which becomes 1.00.
    BigDecimal taxBase =
        amount.multiply(row.getBigDecimal("PRECIO")).setScale(2, // Redondeo
                                                              RoundingMode.HALF_UP);
    taxBases[vatCategory] = taxBases[vatCategory].add(taxBase);
    if (invoices) {
      // Invoice VAT is computed and rounded per line from the net base; for example, 10.00 at 21%
      // gives 2.10.
      vat[vatCategory] =
          vat[vatCategory].add(taxBase.multiply(this.vatRates[vatCategory])
                               .divide(Numbers.HUNDRED, 2,
                                       RoundingMode.HALF_UP));
    } else {
      // Ticket VAT is the rounded gross minus the rounded net; for example, 3 × 1.21 = 3.63 gross
      // and 3.00 net give 0.63.
      BigDecimal grossTaxBase =
          amount.multiply(row.getBigDecimal("PRECIOFIN"))
          .setScale(2, // Redondeo
                    RoundingMode.HALF_UP);
      vat[vatCategory] =
          vat[vatCategory].add(grossTaxBase.subtract(taxBase));
      grossTaxBases[vatCategory] =
          grossTaxBases[vatCategory].add(grossTaxBase);
    }
    // Zero-base lines add no counterpart.
    if (counterparts != null && taxBase.signum() != 0)
      this.accumulateCounterpart(row, invoices, taxBase, counterparts);
  }

  // Determina la contrapartida de IVA de cada línea y la acumula en el mapa.
  // En caso que no esté especificada en el artículo, intenta buscarla en la
  // familia, después en el cliente y por último entre las contrapartidas por
  // defecto de las series de IVA
  private void accumulateCounterpart(ResultSet row, boolean invoices, BigDecimal taxBase,
                                       TreeMap counterparts)
      throws SQLException {
    // A negative base marks a refund line, which selects the refund accounts (ABVENTAS, CUABONOS,
    // refundAccount) instead of the sales ones.
    int sign = (taxBase.signum() < 0) ? 1 : 0;
    String property = sign != 0 ? "ABVENTAS" : "VENTAS";
    String code = row.getString("A."+property);
    if (code == null) {
      code = row.getString("F."+property);
      if (code == null) {
        if (invoices) {
          // Invoices use the line's customer accounts; tickets use the box customer's accounts
          // loaded in loadBoxSettings.
          String customerProperty = sign != 0 ? "CUABONOS" : "CUVENTAS";
          code = row.getString("C."+customerProperty);
        } else
          code = sign != 0 ? this.refundAccount : this.salesAccount;
        if (code == null) {
          // The last fallback is the default counterpart of the ticket or invoice VAT series; if
          // that is missing too, the closing fails.
          code = invoices ? this.invoiceVatAccount : this.ticketVatAccount;
          if (code == null) {
            String vatSeries = invoices ? this.invoiceSeries : this.vatSeries;
            throw new SQLException("No se ha especificado la contrapartida "+
              "en la serie de IVA '"+vatSeries+"'.");
          }
        }
      }
    }
    BigDecimal accumulatedBase = (BigDecimal) counterparts.get(code);
    BigDecimal accumulatedSum =
        (accumulatedBase == null) ? taxBase
        : accumulatedBase.add(taxBase);
    // Entries that net to zero are dropped, so the map never holds a zero amount.
    if (accumulatedSum.signum() == 0)
      counterparts.remove(code);
    else
      counterparts.put(code, accumulatedSum);
  }

  // Marca el ticket con la serie y el número de factura
  private void markTicketVat(Integer ticketCode) throws SQLException {
    if (this.stmtUpdateTicketVat == null) {
      // Sets the invoice VAT series and copies the ticket's own NUMERO into IVANUMERO; the number
      // written to the VAT record was already checked to match it.
      this.stmtUpdateTicketVat = this.prepareStatement2("UPDATE TICKETS SET "+
        "IVASERIE=?,"+"IVANUMERO=NUMERO "+"WHERE CODIGO=?");
    }
    this.stmtUpdateTicketVat.setObject(1, this.invoiceSeries);
    this.stmtUpdateTicketVat.setObject(2, ticketCode);
    // Fails if no ticket row has this code.
    if (this.stmtUpdateTicketVat.executeUpdate() == 0)
      throw new SQLException();
  }

  // Obtiene el diario de asientos y genera en él el nuevo asiento automático
  private void postJournalHeader() throws SQLException {
    if (this.stmtDiary == null) {
      // The journal (diary) to use is read from the PARIVA row with code 1.
      this.stmtDiary = this.prepareStatement2("SELECT DIARIOR "+
        "FROM PARIVA WHERE CODIGO=1");
    }
    ResultSet diarySet = this.stmtDiary.executeQuery();
    diarySet.next();
    Integer diaryCode = (Integer) diarySet.getObject("DIARIOR");
    if (this.journalWriter == null) {
      this.journalWriter = new AsientoReverser();
      this.journalWriter.attach(this);
    }
    this.journalWriter.newRow();
    SQLRow row = this.journalWriter.currentRow();
    row.set("FECHA", this.boxDate);
    row.set("DIARIO", diaryCode);
    // CODIGO is read after the insert, since every ledger line of this closing must reference it.
    this.journalWriter.insert();
    this.journalEntryId = (Integer) row.get("CODIGO");
  }

  // Contabiliza los cobros de los tickets y facturas de la caja.
  // Los cobros con tarjetas cuya cuenta agrupa se acumulan por cuenta y se
  // contabilizan juntos; los demás se contabilizan ticket a ticket
  private void postTicketPayments() throws SQLException {
    BigDecimal cashTotal = Numbers.ZERO;
    BigDecimal cardTotal = Numbers.ZERO;
    TreeMap cardGrouping = new TreeMap();
    ResultSet row = this.queryTicketPayments();
    // Type F rows are invoices, posted one by one; T rows are tickets, summed by payment method; N
    // rows are skipped.
    while (row.next()) {
      String type = row.getString("TIPO");
      if ("F".equals(type))
        this.postInvoicePayment(row); // Procesa el importe cobrado al cliente
      else if ("T".equals(type)) {
        BigDecimal payment = row.getBigDecimal("TOTAL");
        // A ticket with no card is paid fully in cash.
        if (row.getObject("BANTARJETA") == null) {
          cashTotal = cashTotal.add(payment); // Cobro en efectivo
        } else {
          // With a card, any ENTREGADO part counts as cash and the rest as card; for example,
          // total 50 with 20 delivered gives 20 cash and 30 card.
          BigDecimal delivered = row.getBigDecimal("ENTREGADO");
          if (delivered != null) {
            cashTotal = cashTotal.add(delivered); // Parte entregada en efectivo
            payment =
                payment.subtract(delivered); // Resto cobrado con tarjeta
          }
          cardTotal = cardTotal.add(payment); // Cobro con tarjeta
          this.postCardPayment(row, payment, cardGrouping);
        }
      } else {
        assert "N".equals(type);
      }
    }
    // Grouped card debits are posted before the totals; the card debits together match the card
    // credit that postTicketTotals writes to the customer.
    this.postGroupedCards(cardGrouping);
    this.postTicketTotals(cashTotal, cardTotal);
  }

  private ResultSet queryTicketPayments() throws SQLException {
    if (this.stmtTicketPayments == null) {
      this.stmtTicketPayments = this.prepareStatement2("SELECT "+"NUMERO,"+
        "TIPO,"+"TOTAL,"+"ENTREGADO,"+"C.CUENTA,"+"BANTARJETA,"+
        "B.CUENTA,"+"B.AGRUPAR "+"FROM TICKETS,"+"CONTACTOS C,"+
        "BANTARJETAS B "+"WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO "+
        "AND BANTARJETA=B.CODIGO "+"ORDER BY FECHA,ALMACEN,CAJA,TIPO,"+
        "NUMERO INDEX FECHA=?,ALMACEN=?,CAJA=?");
    }
    int i = 1;
    this.stmtTicketPayments.setObject(i++, this.boxDate);
    this.stmtTicketPayments.setObject(i++, this.warehouse);
    this.stmtTicketPayments.setObject(i++, this.boxNumber);
    return this.stmtTicketPayments.executeQuery();
  }

  private void postInvoicePayment(ResultSet row) throws SQLException {
    // A null card code means the invoice was paid in cash.
    Integer cardCode = (Integer) row.getObject("BANTARJETA");
    // En efectivo se usa la cuenta de la caja; con tarjeta, la de la tarjeta
    String documentAccount =
        (cardCode == null) ? (this.boxAccount != null ? this.boxAccount
                              : this.parcypAccount)
        : row.getString("B.CUENTA");
    Integer concept = (cardCode == null) ? this.cashConcept : this.cardConcept;
    Object invoiceCode = row.getObject("NUMERO");
    String document = this.invoiceSeries+"."+invoiceCode;
    String customerAccount = row.getString("C.CUENTA");
    BigDecimal invoiceTotal = row.getBigDecimal("TOTAL");
    // Ahora se contabiliza el pago recibido a esta factura
    this.insertLedgerLine(documentAccount, concept, document, customerAccount,
                          true, // Carga la caja o tarjeta
                          invoiceTotal, null);
    this.insertLedgerLine(customerAccount, concept, document, documentAccount,
                          false, // Abona al cliente
                          invoiceTotal, null);
    // Card-paid invoices also feed that card's settlement totals.
    if (cardCode != null)
      this.accumulateCard(cardCode, invoiceTotal);
  }

  // Acumula el cobro con tarjeta por cuenta si la tarjeta agrupa; si no,
  // lo contabiliza por ticket
  private void postCardPayment(ResultSet row, BigDecimal paidByCard,
                               Map cardGrouping)
      throws SQLException {
    String cardAccount = row.getString("B.CUENTA");
    // Cards flagged AGRUPAR are summed per card account and posted later as one line; a sum of
    // zero is dropped.
    if (row.getBoolean("B.AGRUPAR")) {
      BigDecimal accumulatedAmount = (BigDecimal) cardGrouping.get(cardAccount);
      BigDecimal accumulatedValue =
          accumulatedAmount == null ? paidByCard
          : accumulatedAmount.add(paidByCard);
      if (accumulatedValue.signum() == 0)
        cardGrouping.remove(cardAccount);
      else
        cardGrouping.put(cardAccount, accumulatedValue);
    } else {
      // Holds the ticket number, which ends up in the line's document text "Ticket
      // warehouse.box.number".
      Object customerCode = row.getObject("NUMERO");
      String customerDocument =
          "Ticket "+this.warehouse+"."+this.boxNumber+"."+customerCode;
      this.insertLedgerLine(cardAccount, // Carga la tarjeta del abono...
                            this.cardConcept, customerDocument,
                            this.clientAccount, // ... contra el cliente.
                            true, // Carga la tarjeta
                            paidByCard, null);
    }
    // Both grouped and ungrouped card payments add to the card's settlement totals.
    this.accumulateCard((Integer) row.getObject("BANTARJETA"), paidByCard);
  }

  private void postGroupedCards(Map cardGrouping) throws SQLException {
    String document = "Ticket "+this.warehouse+"."+this.boxNumber;
    // One debit line per card account, in TreeMap key order, all with document "Ticket
    // warehouse.box".
    Iterator it = cardGrouping.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String cardAccount = (String) entry.getKey();
      BigDecimal paidByCard = (BigDecimal) entry.getValue();
      this.insertLedgerLine(cardAccount, // Carga la tarjeta del abono...
                            this.cardConcept, document, this.clientAccount, // ... contra el cliente.
                            true, // Carga la tarjeta
                            paidByCard, null);
    }
  }

  private void postTicketTotals(BigDecimal cashTotal, BigDecimal cardTotal) throws SQLException {
    String document = "Ticket "+this.warehouse+"."+this.boxNumber;
    String cashAccount =
        this.boxAccount != null ? this.boxAccount : this.parcypAccount;
    // Cash is posted as a balanced debit to the cash account and credit to the customer; zero
    // totals write no line.
    this.insertLedgerLine(cashAccount, this.cashConcept, document,
                          this.clientAccount, true, // Carga de la caja
                          cashTotal, null);
    this.insertLedgerLine(this.clientAccount, this.cashConcept, document,
                          cashAccount, false, // Abono al cliente
                          cashTotal, null);
    // Abono al cliente de los cobros con tarjeta
    this.insertLedgerLine(this.clientAccount, this.cardConcept, document,
                          null, false, // Abono al cliente
                          cardTotal, null);
  }

  private void postMiscMovements() throws SQLException {
    if (this.stmtMiscMovements == null) {
      this.stmtMiscMovements = this.prepareStatement2("SELECT "+"TIPO,"+
        "C.CUENTA,"+"IMPORTE,"+"OBSERV "+"FROM CAJASCPV,"+
        "CONTACTOS C "+"WHERE CONTIP*=C.TIPO AND CONCOD*=C.CODIGO "+
        "ORDER BY ALMACEN,NUMERO,FECHA INDEX ALMACEN=?,NUMERO=?,"+"FECHA=?");
    }
    int i = 1;
    this.stmtMiscMovements.setObject(i++, this.warehouse);
    this.stmtMiscMovements.setObject(i++, this.boxNumber);
    this.stmtMiscMovements.setObject(i++, this.boxDate);
    ResultSet row = this.stmtMiscMovements.executeQuery();
    String document = "Caja "+this.warehouse+"."+this.boxNumber;
    String account =
        this.boxAccount != null ? this.boxAccount : this.parcypAccount;
    BigDecimal saldo = Numbers.ZERO;
    while (row.next()) {
      String type = row.getString("TIPO");
      BigDecimal amount = row.getBigDecimal("IMPORTE");
      boolean isDebit;
      // Type C is a collection, credited to the contact and added to the balance; type P is a
      // payment, debited and subtracted.
      if ("C".equals(type)) {
        isDebit = false; // Cobro: abono a la cuenta
        saldo = saldo.add(amount);
      } else {
        assert "P".equals(type);
        isDebit = true; // Pago: cargo a la cuenta
        saldo = saldo.subtract(amount);
      }
      String clientAccount = row.getString("C.CUENTA");
      if (clientAccount == null) {
        clientAccount = this.pvAccount;
        if (this.pvAccount == null)
          throw new SQLException("No se ha indicado la cuenta de cobros y "+
            "pagos varios.\n"+document);
      }
      this.insertLedgerLine(clientAccount, this.miscConcept, document,
                            account, isDebit, amount, row.getString("OBSERV"));
    }
    // The net balance closes against the cash account in one debit; for example, a collection of
    // 30 and a payment of 10 give credit 30, debit 10 and a cash debit of 20.
    this.insertLedgerLine(account, this.miscConcept, document, null, true, // Cerrando el saldo de la caja/TPV
                          saldo, null);
  }

  private void postCashWithdrawal(Integer bankCode, BigDecimal change) throws SQLException {
    String conceptText = "Retirado caja "+this.warehouse+"."+this.boxNumber;
    // With a bank, the withdrawn amount moves from the cash account to the bank account; the
    // change parameter receives the withdrawn amount from run.
    if (bankCode != null) {
      String bankAccount = this.lookupBankAccount(bankCode);
      String cashAccount =
          this.boxAccount != null ? this.boxAccount : this.parcypAccount;
      this.insertLedgerLine(bankAccount, this.withdrawalConcept, conceptText,
                            cashAccount,
                            true, // Ingreso (en el banco)
                            change, null);
      this.insertLedgerLine(cashAccount, this.withdrawalConcept, conceptText,
                            bankAccount,
                            false, // Retirada (de la caja)
                            change, null);
    } else if (this.boxAccount != null &&
               !this.boxAccount.equals(this.parcypAccount)) {
      this.insertLedgerLine(this.parcypAccount, this.withdrawalConcept,
                            conceptText, this.boxAccount,
                            true, // Ingreso
                            change, null);
      this.insertLedgerLine(this.boxAccount, this.withdrawalConcept,
                            conceptText, this.parcypAccount,
                            false, // Retirada
                            change, null);
    }
  }

  private String lookupBankAccount(Integer bankCode) throws SQLException {
    // Banks are contacts of type 'B'; their ledger account is read by code.
    if (this.stmtContactAccount == null)
      this.stmtContactAccount = this.prepareStatement2("SELECT "+"CUENTA "+
        "FROM CONTACTOS "+"WHERE TIPO='B' AND CODIGO=?");
    this.stmtContactAccount.setObject(1, bankCode);
    ResultSet row = this.stmtContactAccount.executeQuery();
    row.next();
    return row.getString("CUENTA");
  }

  private void postCashDifference(BigDecimal difference) throws SQLException {
    String conceptText = "Diferen. caja "+this.warehouse+"."+this.boxNumber;
    String localAccount =
        this.boxAccount != null ? this.boxAccount : this.parcypAccount;
    // The account is checked before the amount, so a missing difference account fails the closing
    // even when the difference is zero.
    if (this.differenceAccount == null)
      throw new SQLException("No se ha indicado la cuenta de diferencias de "+
        "caja.");
    // The signed difference is debited to cash and credited to the difference account; a shortfall
    // gives negative values on both lines.
    this.insertLedgerLine(localAccount, this.withdrawalConcept, conceptText,
                          this.differenceAccount, true, // Ingreso
                          difference, null);
    this.insertLedgerLine(this.differenceAccount, this.withdrawalConcept,
                          conceptText, localAccount, false, // Retirada
                          difference, null);
  }

  private void insertLedgerLine(String account, Integer concept,
                                 String document, String counterpart,
                                 boolean isDebit, BigDecimal value,
                                 String occurence) throws SQLException {
    // Zero amounts write nothing and use no line number, so line numbers stay consecutive.
    if (value.signum() != 0) {
      if (this.ledgerWriter == null) {
        this.ledgerWriter = new LedgerLineWriter();
        this.ledgerWriter.attach(this);
      }
      this.ledgerWriter.newRow();
      SQLRow row = this.ledgerWriter.currentRow();
      row.set("ASIENTO", this.journalEntryId);
      row.set("LINEA", this.lineCounter++);
      row.set("FECHA", this.boxDate);
      row.set("CUENTA", account);
      row.set("CONCEP", concept);
      row.set("DOCUM", document);
      row.set("CONTRAP", counterpart);
      row.set("ESDEBE", isDebit);
      row.set("VALOR", value);
      row.set("OBSERV", occurence);
      this.ledgerWriter.insertLine();
    }
  }

  // Si el asiento no tiene líneas, se borra
  private void closeJournal() throws SQLException {
    // If no line was written, the entry is deleted and no journal reference is stored.
    if (!this.journalWriter.hasLines()) {
      this.journalWriter.delete();
      this.journalEntryId = null;
    }
  }

  private void updateBoxClosed(BigDecimal cashChange, BigDecimal cashWithdrawal,
                               Integer bankCode) throws SQLException {
    if (this.stmtCloseBox == null) {
      this.stmtCloseBox = this.prepareStatement2("UPDATE CAJASPVH SET "+
        "CERRADA=TRUE,"+"CAMBIOFIN=?,"+"RETIRADO=?,"+"BANCO=?,"+
        "IVAANYO=?,"+"IVASERIE=?,"+"IVANUMERO=?,"+"ASIENTO=? "+
        "WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
    }
    int i = 1;
    this.stmtCloseBox.setObject(i++, cashChange);
    this.stmtCloseBox.setObject(i++, cashWithdrawal);
    this.stmtCloseBox.setObject(i++, bankCode);
    // The header's VAT year, series and number are set only when the combined ticket record was
    // written; otherwise they are null.
    boolean vatDay = this.vatEntryNumber != null;
    this.stmtCloseBox.setObject(i++, vatDay ? this.fiscalYear : null);
    this.stmtCloseBox.setObject(i++, vatDay ? this.vatSeries : null);
    this.stmtCloseBox.setObject(i++, vatDay ? this.vatEntryNumber : null);
    this.stmtCloseBox.setObject(i++, this.journalEntryId);
    this.stmtCloseBox.setObject(i++, this.warehouse);
    this.stmtCloseBox.setObject(i++, this.boxNumber);
    this.stmtCloseBox.setObject(i++, this.boxDate);
    // Fails if no header row matches the warehouse, box and date.
    if (this.stmtCloseBox.executeUpdate() == 0) throw new SQLException();
  }

  // Acumula los cobros con tarjeta registrados en la caja
  private void postCardCollections() throws SQLException {
    if (this.stmtCardCollections == null) {
      // Reads the box's collections that carry a card code, so that their amounts count toward the
      // card settlements.
      this.stmtCardCollections = this.prepareStatement2("SELECT "+
        "BANTARJETA,"+"C.IMPORTE "+"FROM CAJASCOB,"+"COBROS C "+
        "WHERE COBRO=C.CODIGO AND BANTARJETA<>NULL "+
        "ORDER BY ALMACEN,NUMERO,FECHA,COBRO INDEX ALMACEN=?,NUMERO=?,FECHA=?");
    }
    int i = 1;
    this.stmtCardCollections.setObject(i++, this.warehouse);
    this.stmtCardCollections.setObject(i++, this.boxNumber);
    this.stmtCardCollections.setObject(i++, this.boxDate);
    ResultSet row = this.stmtCardCollections.executeQuery();
    while (row.next()) {
      this.accumulateCard((Integer) row.getObject("BANTARJETA"), row.getBigDecimal("C.IMPORTE"));
    }
  }

  // Acumula la recaudación por tarjeta
  private void accumulateCard(Integer bankCard, BigDecimal collection) throws SQLException {
    if (this.stmtCards == null) {
      this.stmtCards =
          this.prepareStatement2("SELECT "+"CUENTA,"+"CTABANCO,"+"CTACOMIS,"+
        "COMISPOR,"+"COMISFIX FROM BANTARJETAS WHERE CODIGO=?");
    }
    // Keeps one TarjetaAccount per card code, built with the shared card statement the first time
    // that code appears.
    TarjetaAccount account = (TarjetaAccount) this.cardAccounts.get(bankCard);
    if (account == null) {
      account = new TarjetaAccount(this.stmtCards, bankCard);
      this.cardAccounts.put(bankCard, account);
    }
    account.registrarVenta(collection);
  }

  // Contabiliza la liquidación de cada tarjeta con comisión y con cuentas
  // de banco y de comisiones indicadas
  private void postCardSettlements() throws SQLException {
    // Only cards with a non-zero commission and both a bank account and a commission account get a
    // settlement posting.
    Iterator it = this.cardAccounts.values().iterator();
    while (it.hasNext()) {
      TarjetaAccount account = (TarjetaAccount)it.next();
      if (account.totalComision.signum() != 0 && account.ctaBanco != null &&
          account.ctaComision != null) {
        this.postCardSettlement(account);
      }
    }
  }

  private void postCardSettlement(TarjetaAccount account) throws SQLException {
    // Settlement lines always use concept 9.
    Integer concept = 9;
    String customText = "Tarjeta "+account.tarjetaId;
    // The deposit is sales minus commission: with 1000 in sales and 15 in commission, the bank is
    // debited 985, commissions 15, and the card account is credited 1000.
    BigDecimal deposit = account.totalVentas.subtract(account.totalComision);
    this.insertLedgerLine(account.ctaBanco, concept, customText, null,
                          true, // Cargo al banco
                          deposit, null);
    this.insertLedgerLine(account.ctaComision, concept, customText, null,
                          true, // Cargo a comisiones
                          account.totalComision, null);
    this.insertLedgerLine(account.cuenta, concept, customText, null,
                          false, // Abono a la cuenta de la tarjeta
                          account.totalVentas, null);
  }

  @Override
  public void close() throws SQLException {
    // Each statement is closed and then nulled, so a later run prepares it again; the helper
    // objects are closed after the statements.
    closeResource(this.stmtVatTypes);
    this.stmtVatTypes = null;
    closeResource(this.stmtCashBox);
    this.stmtCashBox = null;
    closeResource(this.stmtCashBoxHeader);
    this.stmtCashBoxHeader = null;
    closeResource(this.stmtParkedTickets);
    this.stmtParkedTickets = null;
    closeResource(this.stmtTickets);
    this.stmtTickets = null;
    closeResource(this.stmtTicketLines);
    this.stmtTicketLines = null;
    closeResource(this.stmtUpdateTicketVat);
    this.stmtUpdateTicketVat = null;
    closeResource(this.stmtDiary);
    this.stmtDiary = null;
    closeResource(this.stmtTicketPayments);
    this.stmtTicketPayments = null;
    closeResource(this.stmtMiscMovements);
    this.stmtMiscMovements = null;
    closeResource(this.stmtContactAccount);
    this.stmtContactAccount = null;
    closeResource(this.stmtCloseBox);
    this.stmtCloseBox = null;
    closeResource(this.stmtCardCollections);
    this.stmtCardCollections = null;
    closeResource(this.stmtCards);
    this.stmtCards = null;
    closeResource(this.cashSummary);
    closeResource(this.boxChecker);
    closeResource(this.ticketSequence);
    closeResource(this.vatWriter);
    closeResource(this.journalWriter);
    closeResource(this.ledgerWriter);
  }
}
