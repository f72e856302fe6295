package app.sales;

import data.jdbc.SQLQuery;

/** The key (year, series, number) of an invoice sent in an SII batch, read from its query row. */
class PendingInvoice {

   final Integer year;
   final String series;
   final Integer number;

   PendingInvoice(SQLQuery query) {
      year = query.getInteger("ANYO");
      series = query.getString("SERIE");
      number = query.getInteger("NUMERO");
   }
}
