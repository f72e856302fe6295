/*
 * Lists purchase delivery notes, and when asked also their lines, as one stream of rows. run reads
 * nine parameters in a fixed order and builds the header query from them: date range, supplier,
 * project, invoiced state and an optional type check. When lines are wanted, it prepares a line
 * query keyed by supplier, date and number. nextRow returns a header and then runs the line query
 * for that header. Later calls return that header's lines until they are used up, then move on to
 * the next header. The header's exchange rate is kept in a field and applied to the price of each
 * line that follows it.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Informe de albaranes de compra. */

public class PurchaseDeliveryReport extends TypedConnection
{
  /**
   * Header rows and line rows share this layout; the columns a row does not use stay null.
   */
  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("PROVEEDOR",Types.INTEGER);
    rowType.add("P.NOMBRE",Types.CHAR);
    rowType.add("FECHA",Types.DATE );
    rowType.add("NUMERO",Types.CHAR);
    rowType.add("SITUACION",Types.CHAR);
    rowType.add("TOTALBARAN",Types.DECIMAL);
    rowType.add("FORMAPAGO",Types.CHAR);
    rowType.add("DTOCOM",Types.DECIMAL);
    rowType.add("DTOESP",Types.DECIMAL);
    rowType.add("DTOPPAG",Types.DECIMAL);
    rowType.add("TPORTES",Types.CHAR);
    rowType.add("PORTES",Types.DECIMAL);
    rowType.add("EMBALAJES",Types.DECIMAL);
    rowType.add("ARTICULO",Types.CHAR);
    rowType.add("A.NOMBRE",Types.CHAR);
    rowType.add("ARTSERIE",Types.CHAR);
    rowType.add("CADUCIDAD",Types.DATE);
    rowType.add("CAJAS",Types.INTEGER);
    rowType.add("UNIDADES",Types.DECIMAL);
    rowType.add("PRECIO",Types.DECIMAL);
    rowType.add("DESCUENTO",Types.DECIMAL);
    rowType.add("IMPORTE",Types.DECIMAL);
    rowType.add("OBSERV",Types.CHAR);
  }

  private SQLQuery        purchases;
  private SQLQuery        lines;
  private boolean               withDetails;
  /**
   * The exchange rate of the header most recently returned; the lines that follow it are priced
   * with it.
   */
  private BigDecimal        exchangeRate;
  /**
   * The fallback pack size, read from PARGEST the first time an article has none; neither run nor
   * close clears it.
   */
  private Integer        packSizeCache;
  private final SQLRow    row = newRowOf(rowType);

  public PurchaseDeliveryReport () { }

  @Override
  public void run (XArray params) throws SQLException
  { Iterator iterator = params.iterator();
    // Parameters in order: first date, last date, supplier, project, pending flag, lines flag,
    // details flag, compare flag, additional types.
    XDate    firstDate = XDate.get(iterator.next());
    XDate    lastDate = XDate.get(iterator.next());
    Integer  supplier = (Integer)iterator.next();
    Integer  project = (Integer)iterator.next();
    Boolean  pending = (Boolean  )iterator.next();
    boolean        withLines = ((Boolean  )iterator.next()).booleanValue();
      // Kept in a field because nextRow copies the detail columns only when they were selected.
      withDetails = ((Boolean  )iterator.next()).booleanValue();
    Boolean  compare = (Boolean  )iterator.next();
    XArray  additional = (XArray)iterator.next();
    assert !iterator.hasNext();

    close();

    StringBuilder b = new StringBuilder();
    b.append("SELECT PROVEEDOR,PX.NOMBREF,FECHA,NUMERO,");
    b.append("FACFECHA,CAMBIO,TOTALBARAN");
    // The detail columns and their joined tables are added together, so the extra WHERE clause
    // below needs the same flag.
    if (withDetails)
    { b.append(",FORMASPAGO.NOMBRE,DTOCOM,DTOESP,DTOPPAG");
      b.append(",TPORTES.NOMBRE,PORTES,EMBALAJES,OBSERV");
    }
    b.append(" FROM COMALBARANES,PROVEEDORES P,CONTACTOS PX");
    if (withDetails)
      b.append(",FORMASPAGO,TPORTES");
    if (additional != null)
    { b.append(",TIPOS_COMPROBAR ");
      b.append("('PROTIPOS','PROVEEDOR',PROVEEDOR,?,?)");
    }
    b.append(" WHERE PROVEEDOR=P.CODIGO");
    b.append(" AND P.TIPO=PX.TIPO AND P.CODIGO=PX.CODIGO");
    if (withDetails)
      b.append(" AND FORMAPAGO=FORMASPAGO.CODIGO AND TPORTES=TPORTES.CODIGO");
    if (additional != null)
      b.append(" AND TIPOS_COMPROBAR");
    // The dates go into the SQL text through XDate's string form.
    if (firstDate != null) b.append(" AND FECHA>='"+firstDate+"'");
    if (lastDate  != null) b.append(" AND FECHA<='"+lastDate+"'");
    if (project != null) b.append(" AND PROYECTO="+project);
    // A null pending flag keeps every note; true keeps only notes without FACFECHA, through the
    // INDEX clause below; false keeps only notes with one.
    if ((pending != null) && !pending.booleanValue())
      b.append(" AND FACFECHA<>NULL");
    b.append(" ORDER BY ");
    // With pending true and supplier 7 the tail is "FACFECHA,PROVEEDOR,FECHA,NUMERO INDEX
    // FACFECHA=NULL,PROVEEDOR=7"; otherwise it is "PROVEEDOR,FECHA,NUMERO INDEX PROVEEDOR=7".
    if ((pending != null) && pending.booleanValue())
    { b.append("FACFECHA,PROVEEDOR,FECHA,NUMERO INDEX FACFECHA=NULL");
      if (supplier != null) b.append(',');
    }
    else
    { b.append("PROVEEDOR,FECHA,NUMERO");
      if (supplier != null) b.append(" INDEX ");
    }
    if (supplier != null) b.append("PROVEEDOR="+supplier);

    purchases = newQuery(b.toString());
    int pos = 1;
    if (additional != null)
    { purchases.set(pos++,compare    );
      purchases.set(pos++,additional);
    }
    purchases.run();

    // The line query is only prepared here; nextRow binds and runs it once for each header.
    if (withLines)
    { b.setLength(0);
      b.append("SELECT ARTICULO,A.NOMBRE,NOMBRE,OBSERV,");
      b.append("ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
      b.append("A.UNICAJA,A.ESCALAC,PRECIO,DESCUENTO ");
      b.append("FROM COMALBLIN,ARTICULOS A,ARTSERIES S ");
      b.append("WHERE ARTICULO=A.CODIGO ");
      // The outer joins keep lines whose article has no matching series, leaving CADUCIDAD null.
      b.append("AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE ");
      b.append("ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA ");
      b.append("INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
      lines = newQuery(b.toString());
    }
  }

  /**
   * Uses the article's own A.ESCALAC when it is set; otherwise it reads the row of PARGEST with
   * CODIGO=1 once and caches it.
   */
  private int packSize () throws SQLException
  { Integer result = lines.getInteger("A.ESCALAC");
    if (result != null) return result.intValue();
    if (packSizeCache == null)
    { Statement statement = createStatement2();
      ResultSet cursor = statement.executeQuery(
        "SELECT ESCALAC FROM PARGEST WHERE CODIGO=1");
      cursor.next();
      packSizeCache = (Integer)cursor.getObject("ESCALAC");
      statement.close();
    }
    return packSizeCache.intValue();
  }

  @Override
  public SQLRow nextRow() throws SQLException
  { row.setNulls();
    // Pending lines come first, so a header's lines are all returned before the next header.
    if ((lines != null) && lines.hasNext())
    { String article = lines.getString("ARTICULO");
      row.set("ARTICULO",article);
      // Lines with no article code take their name from the line's own NOMBRE column.
      if (article == null) row.set("A.NOMBRE",lines,"NOMBRE");
      else            row.set("A.NOMBRE",lines);
      BigDecimal units = lines.getBigDecimal("UNIDADES");
      BigDecimal boxSize = lines.getBigDecimal("A.UNICAJA");
      int       boxes = lines.getInt("CAJAS" );
      BigDecimal price = lines.getBigDecimal("PRECIO");
      BigDecimal discount = lines.getBigDecimal("DESCUENTO");
      BigDecimal scaledPrice = ArticlePricing.scalePrice(price,
        exchangeRate,packSize());
      BigDecimal amount = ArticlePricing.applyDiscountTotal(
        units,scaledPrice,discount);

      row.set("ARTSERIE",lines);
      row.set("CADUCIDAD",lines,"S.CADUCIDAD");
      row.set("CAJAS",StockLookup.boxCount(units,boxSize,boxes));
      row.set("UNIDADES",units);
      row.set("PRECIO",scaledPrice);
      row.set("DESCUENTO",discount);
      row.set("IMPORTE",amount);
      row.set("OBSERV",lines);
      lines.next();
      return row;
    }
    if (purchases.hasNext())
    { BigDecimal exchangeRate = purchases.getBigDecimal("CAMBIO");
      BigDecimal total = purchases.getBigDecimal("TOTALBARAN");
      this.exchangeRate = exchangeRate;
      // For example, a total of 12.345 at a rate of 1 becomes 12.35 after HALF_UP rounding to 2
      // decimals.
      total = total.multiply(exchangeRate).setScale(2,RoundingMode.HALF_UP);
      row.set("PROVEEDOR",purchases);
      row.set("P.NOMBRE",purchases,"PX.NOMBREF");
      row.set("FECHA",purchases);
      row.set("NUMERO",purchases);
      row.set("TOTALBARAN",total);
      if (purchases.get("FACFECHA") == null)
        row.set("SITUACION","Pendiente");
      else
        row.set("SITUACION","Facturado");
      if (withDetails)
      { row.set("FORMAPAGO",purchases,"FORMASPAGO.NOMBRE");
        row.set("DTOCOM",purchases);
        row.set("DTOESP",purchases);
        row.set("DTOPPAG",purchases);
        row.set("TPORTES",purchases,"TPORTES.NOMBRE");
        row.set("PORTES",purchases);
        row.set("EMBALAJES",purchases);
        row.set("OBSERV",purchases);
      }
      // The line query is bound from the current header before purchases.next() moves the cursor
      // past it.
      if (lines != null)
      { int pos = 1;
        lines.set(pos++,purchases.get("PROVEEDOR"));
        lines.set(pos++,purchases.get("FECHA"    ));
        lines.set(pos++,purchases.get("NUMERO"   ));
        lines.run();
      }
      purchases.next();
      return row;
    }
    // Null means both headers and lines are used up.
    return null;
  }

  @Override
  public void close() throws SQLException
  { closeResource(purchases);
    purchases = null;
    closeResource(lines);
    lines = null;
  }

}
