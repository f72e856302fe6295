/*
 * Lists warehouse transfers, one row per transfer header and, when articles are requested, one
 * more row per line. run reads the filters, prepares the header lookup on TRASPASOS and builds a
 * query over TRASPLIN from those filters. nextRow walks that query and fetches a transfer's header
 * when a line's year or number differs from the previous line's. The empty protected hooks let
 * subclasses read extra parameters and extend both queries, and fillRow lets them fill more header
 * fields.
 */
package app.sales;

import data.jdbc.TypedConnection;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class TransferReport extends TypedConnection {

  /**
   * Built and opened by loadLines; nextRow advances it, so run must come first.
   */
  private SQLQuery query;
  private PreparedStatement headerStatement;
  private NumberSequencer dateIds;
  private boolean withArticles;
  /**
   * Year and number of the header last fetched; nextRow compares each line with them to find where
   * a new transfer starts.
   */
  private Integer headerYear;
  private Integer headerNumber;
  /**
   * One row reused for every result; nextRow clears it with setNulls first, so header fields are
   * set only on header rows.
   */
  private final SQLRow headerRow = newRowOf(HEADER_TYPE);

  private static final SQLRowType HEADER_TYPE = new SQLRowType();
  static {
    HEADER_TYPE.add("ANYO"     , Types.INTEGER);
    HEADER_TYPE.add("NUMERO"   , Types.INTEGER);
    HEADER_TYPE.add("FECHA"    , Types.DATE   );
    HEADER_TYPE.add("ALMSAL"   , Types.INTEGER);
    HEADER_TYPE.add("ALMENT"   , Types.INTEGER);
    HEADER_TYPE.add("OBSERV"   , Types.CHAR   );
    HEADER_TYPE.add("ARTICULO" , Types.CHAR   );
    HEADER_TYPE.add("NOMBRE"   , Types.CHAR   );
    HEADER_TYPE.add("ARTSERIE" , Types.CHAR   );
    HEADER_TYPE.add("CAJAS"    , Types.INTEGER);
    HEADER_TYPE.add("UNIDADES" , Types.DECIMAL);
  }

  @Override
  public void run(XArray parameters) throws SQLException {
    assert parameters.size() == 1;
    // Read in fixed order: dates, warehouses, article, article type, the articles flag, the
    // traceability flag and values, then any subclass extras.
    Iterator i = ((XArray) parameters.get(0)).iterator();

    // Parameters.
    XDate dateFrom    = XDate.get(i.next());
    XDate dateTo      = XDate.get(i.next());
    Integer warehouseFrom  = (Integer) i.next();
    Integer warehouseTo    = (Integer) i.next();
    String article = (String ) i.next();
    String articleType   = (String ) i.next();
    withArticles      = (Boolean ) i.next();
    Boolean traceability = (Boolean ) i.next();
    XArray traceabilityValues = (XArray) i.next();
    // A subclass that adds parameters must consume exactly those here, or the assert below fails.
    readExtra(i);
    assert !i.hasNext();

    // Release resources.
    close();
    // Clearing the cached header stops one left from a previous run being matched against the
    // first line.
    headerYear   = null;
    headerNumber = null;

    prepareHeaderQuery();

    // Fetch lines.
    loadLines(dateId(dateFrom), dateId(dateTo), dateFrom, dateTo, warehouseFrom, warehouseTo, article, articleType, traceability, traceabilityValues);
  }

  /**
    Returns the year that the date belongs to, or null for no date.
  */
  private Integer dateId(XDate date) throws SQLException {

    if (date == null) {
      return null;
    } else {
      if (dateIds == null) {
        dateIds = new NumberSequencer();
        dateIds.copyFrom(this);
      }

      return dateIds.yearOf(date);
    }
  }

  @SneakyThrows
  private void prepareHeaderQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT FECHA,ALMSAL,ALMENT,OBSERV");
    appendSelectExtra(sb);
    sb.append(" FROM TRASPASOS");
    appendFromExtra(sb);
    sb.append(" WHERE ANYO=? AND NUMERO=?");
    appendHeaderWhereExtra(sb);
    // Year and number are bound as placeholders 1 and 2 by fetchHeader.
    headerStatement = prepareStatement2(sb.toString());
  }

  /**
    Runs the query on the transfer lines; the header of each line is read
    afterwards through the header statement.
  */
  private void loadLines(Integer yearFrom, Integer yearTo, XDate dateFrom, XDate dateTo, Integer warehouseFrom, Integer warehouseTo, String article, String articleType, Boolean traceability, XArray traceabilityValues) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ANYO,NUMERO");
    // Article columns are selected only when lines are reported; the article table is also joined
    // for the type filter.
    if (withArticles) {
      sb.append(",ARTICULO,A.NOMBRE,ARTSERIE,CAJAS,UNIDADES");
    }
    sb.append(" FROM TRASPLIN");
    if (withArticles || articleType != null) {
      sb.append(",ARTICULOS A");
    }
    appendLineFromExtra(sb);
    if (traceabilityValues != null) {
      // This clause's two placeholders are bound as parameters 1 and 2 once the query is built.
      sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
    }

    String and = " AND ";
    StringBuilder where = new StringBuilder();
    if (withArticles || articleType != null) {
      where.append(and + "ARTICULO=A.CODIGO");
    }
    appendLineWhereExtra(where);

    // Note that inner joins will jump records with no lines.
    // Quotes in text values are doubled so that they stay literals.
    if (article == null) {
      // Dates and article type filter the WHERE only when no article is given; with an article the
      // dates move into the INDEX clause and the type filter is not applied.
      if (dateFrom != null) {
        where.append(and + "FECHA>='" + dateFrom + "'");
      }
      if (dateTo   != null) {
        where.append(and + "FECHA<='" + dateTo   + "'");
      }
      if (articleType != null) {
        where.append(and + "A.FAMILIA='" + articleType.replace("'", "''") + "'");
      }
    }
    if (warehouseFrom != null) {
      where.append(and + "ALMSAL=" + warehouseFrom);
    }
    if (warehouseTo   != null) {
      where.append(and + "ALMENT=" + warehouseTo  );
    }
    if (traceabilityValues != null) {
      where.append(and + "TIPOS_COMPROBAR");
    }
    if (where.length() > 0) {
      // Each condition starts with " AND " and the first is stripped; e.g. " AND ALMSAL=3 AND
      // ALMENT=1" becomes " WHERE ALMSAL=3 AND ALMENT=1".
      sb.append(" WHERE " + where.substring(and.length()));
    }

    if (article == null) {
      sb.append(" ORDER BY ANYO,NUMERO,LINEA");
      StringBuilder indexbuilder = new StringBuilder();
      // When both dates fall in the same year the index is limited to that single year.
      if (yearFrom != null && yearFrom.equals(yearTo)) {
        indexbuilder.append(",ANYO=" + yearFrom);
      } else {
        if (yearFrom != null) {
          indexbuilder.append(",ANYO>" + yearFrom);
        }
        if (yearTo != null) {
          indexbuilder.append(",ANYO<" + yearTo);
        }
      }
      if (indexbuilder.length() > 0) {
        // substring(1) drops the leading comma of the first index term.
        sb.append(" INDEX " + indexbuilder.substring(1));
      }
    } else {
      sb.append(" ORDER BY ARTICULO,FECHA");
      // Quotes in the article are doubled so it stays a literal.
      sb.append(" INDEX ARTICULO='" + article.replace("'", "''") + "'");
      if (dateFrom != null) {
        sb.append(",FECHA>'" + dateFrom + "'");
      }
      if (dateTo != null) {
        sb.append(",FECHA<'" + dateTo + "'");
      }
    }

    query = newQuery(sb.toString());
    if (traceabilityValues != null) {
      query.set(1, traceability);
      query.set(2, traceabilityValues);
    }
    query.run();
  }

  private boolean isSameHeader() {
    return
      valuesEqual(headerYear  , query.getInteger("ANYO"  )) &&
      valuesEqual(headerNumber, query.getInteger("NUMERO"));
  }

  private void fetchHeader() throws SQLException {
    headerYear   = query.getInteger("ANYO"  );
    headerNumber = query.getInteger("NUMERO");

    headerStatement.setObject(1, headerYear  );
    headerStatement.setObject(2, headerNumber);

    ResultSet rs = headerStatement.executeQuery();
    rs.next();

    // Year and number are filled from the cached fields, since the header query does not select
    // them.
    fillRow(headerRow, rs);
  }

  /**
    Fills the header fields of the row; subclasses may override it.
  */
  protected void fillRow(SQLRow row, ResultSet rs) throws SQLException {
    // fetchHeader stores the current line's year and number before calling this, so they match the
    // header read.
    row.set("ANYO"  , headerYear  );
    row.set("NUMERO", headerNumber);
    row.set("FECHA" , rs);
    row.set("ALMSAL", rs);
    row.set("ALMENT", rs);
    row.set("OBSERV", rs);
  }

  /**
    Returns the next row of the output, or null when there are no more lines.
    A new header gives a header row; with articles, each line then gives an article row.
  */
  @Override
  public SQLRow nextRow() throws SQLException {

    if (!query.hasNext()) {
      return null;
    } else {
      headerRow.setNulls();
      if (!isSameHeader()) {
        // The header row is returned without advancing, so with articles the same line comes back
        // on the next call as an article row.
        fetchHeader();

        // Without articles, skip the remaining lines of this header.
        while (!withArticles &&
               query.hasNext() &&
               isSameHeader()) {
          // fetchHeader made the current line match, so this loop steps past it and the remaining
          // lines of the transfer, leaving one row per transfer.
          query.next();
        }
        return headerRow;
      } else {
        // Same header: fill the article fields of the line.
        if (withArticles) {
          headerRow.set("ARTICULO", query);
          headerRow.set("NOMBRE"  , query, "A.NOMBRE");
          headerRow.set("ARTSERIE", query);
          headerRow.set("CAJAS"   , query);
          headerRow.set("UNIDADES", query);
        }
        // Advancing only here means each line is consumed once, after its article row is built.
        query.next();

        return headerRow;
      }
    }
  }

  @Override
  public void close() throws SQLException {
    closeResource(headerStatement);
    headerStatement = null;

    closeResource(query);
    query = null;

    closeResource(dateIds);
  }

  /**
   * Subclasses override these empty hooks to read extra parameters and extend the header and line
   * queries.
   */
  protected void readExtra(Iterator i) {
  }

  /**
   * Text is appended right after the header's fixed column list, so it should start with a comma.
   */
  protected void appendSelectExtra(StringBuilder sb) {
  }

  protected void appendFromExtra(StringBuilder sb) {
  }

  /**
   * Text follows "WHERE ANYO=? AND NUMERO=?", so each added condition should start with " AND ".
   */
  protected void appendHeaderWhereExtra(StringBuilder sb) {
  }

  protected void appendLineFromExtra(StringBuilder sb) {
  }

  /**
   * Text goes into the condition builder whose leading " AND " is stripped, so each condition
   * should start with " AND ".
   */
  protected void appendLineWhereExtra(StringBuilder sb) {
  }
}
