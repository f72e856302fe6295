/*
 * Records one delivery note's date, number and net line total for later cost allocation.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.XDate;

class DeliveryCharge {
  
DeliveryCharge(XDate fecha, String numero, BigDecimal pBalbaran) {
  date = fecha;
  reference = numero;
  amount = pBalbaran;
}

XDate date;
String reference;
BigDecimal amount;
  
}
