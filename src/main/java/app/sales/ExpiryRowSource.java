package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ExpiryRowSource extends ReportRows {

  final ExpiryReport owner;

  private SQLQuery query;

  ExpiryRowSource(ExpiryReport owner, ReportOutput out, Connection db,
                  FieldMap params) throws IOException {
    super(out);
    this.owner = owner;
    // Reads back the stock that the procedure's first call (buildQuery, run before the export with
    // the form's date, article, family and warehouse) loaded.
    query = owner.buildDefaultQuery(db);
    addValue("Artículo");
    addValue("Nombre");
    addValue("Serie");
    addValue("Caducidad");
    addValue("Stock");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (query.hasNext() == false) return false;
    addValue(query.get("ARTICULO"));
    addValue(query.get("NOMBRE"));
    addValue(query.get("SERIE"));
    addValue(query.get("CADUCIDAD"));
    addValue(query.get("UNIDADES"));
    endRow();
    query.next();
    return true;
  }

}
