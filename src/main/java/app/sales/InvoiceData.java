/*
 * Holds everything TbaiInvoiceDao.loadInvoice reads for one invoice: header data, customer, total,
 * lines, operation keys, tax groupings, rectified invoices and the previous TicketBAI record.
 */
package app.sales;

import java.math.BigDecimal;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

public class InvoiceData {

  // fields ................................................................ //

  protected String invoiceId;
  protected String invoiceNumber; // sin ceros por la izquierda
  protected String clientName;
  protected XDate date;
  protected XTime time;
  protected CustomerInfo customer;
  protected BigDecimal total;
  protected BigDecimal unusedTotal;
  protected boolean pending;
  protected boolean rectified;
  protected boolean domestic;
  protected boolean services;
  protected List rectifiedInvoices;
  protected List lines;
  protected List operationKeys;
  protected List taxBases;
  protected List vatBreakdown;
  protected TbaiRecord tbaiRecord;
  private BigDecimal[] vatAmounts = new BigDecimal[ 4 ];

  // methods ............................................................... //

  protected InvoiceData () {}

  /**
   * Slots are numbered 1 to 4 and stored at index 0 to 3; loadInvoice fills them from the
   * I.IVAPOR1 to I.IVAPOR4 columns.
   */
  protected void setVatAmount (int aVatNumber, BigDecimal anAmount) {
    vatAmounts[ aVatNumber - 1 ] = anAmount;
  }

  /**
   * A null slot number gives Numbers.ZERO, while a number outside 1 to 4 throws
   * ArrayIndexOutOfBoundsException.
   */
  protected BigDecimal vatAmountAt (Integer aVatNumber) {
    return (aVatNumber == null)
        ? Numbers.ZERO
        : vatAmounts[ aVatNumber - 1 ];
  }

}
