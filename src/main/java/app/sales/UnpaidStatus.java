package app.sales;

import data.jdbc.SQLQuery;

/**
 * The mark of a collection that comes from an unpaid one (IMPAGADO set): "G" when it carries
 * the costs of the unpayment (IMPAGASTO), "X" otherwise; nothing for an ordinary collection.
 */
class UnpaidStatus {

  static String describe(SQLQuery query) {
    if (query.get("IMPAGADO") == null) return null;
    return query.getBoolean("IMPAGASTO") ? "G" : "X";
  }
}
