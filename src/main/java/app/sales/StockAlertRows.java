/*
 * Lists articles whose stock is below their minimum or above their maximum. It yields one output
 * row per article, or one per article and warehouse when no warehouse is given and allWarehouses
 * is false. run unpacks the parameters, and load rebuilds the article query, an optional warehouse
 * query and the column layout. nextRow walks the article cursor, stepping the warehouse cursor
 * inside it, and asks StockLookup for each pair's stock. It returns only the pairs that pass the
 * comparison, always in the same shared outputRow, which is overwritten on each call.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/** Artículos cuyo stock está por debajo del mínimo o por encima del máximo
  */
public class StockAlertRows extends TypedConnection
{ private SQLQuery articleQuery;
  /**
   * Non-null only in per-warehouse mode. Its presence alone decides whether the ALMACEN columns
   * exist and whether nextRow iterates warehouses.
   */
  private SQLQuery warehouseQuery;
  /**
   * Created on the first lookup and reused for every later article.
   */
  private StockLookup stockCache;
  private Integer warehouseCode;
  private boolean allWarehouses;
  /**
   * Name of the limit column to compare against; nextRow accepts only STOCKMIN or STOCKMAX.
   */
  private String stockField;
  private SQLRow outputRow;

  @Override
  public void run(XArray values) throws SQLException
  { Iterator iter = values.iterator();
    // Parameters are positional, in this order: first and last article, family, warehouse,
    // allWarehouses, stock field, includeServices and the article type list.
    String firstArticle = (String)iter.next();
    String lastArticle = (String)iter.next();
    String family = (String)iter.next();
    Integer warehouse = (Integer)iter.next();
    Boolean allWarehouses = (Boolean)iter.next();
    String stockField = (String)iter.next();
    Boolean includeServices = (Boolean)iter.next();
    XArray articleTypes = (XArray)iter.next();
    assert !iter.hasNext();
    load(
      firstArticle, lastArticle, family, warehouse, allWarehouses, stockField,
      includeServices, articleTypes
    );
  }

  /** Realiza la consulta
    */
  protected void load
    ( String firstArticle, String lastArticle, String family, Integer warehouse,
      Boolean allWarehouses, String stockField, Boolean includeServices,
      XArray articleTypes
    ) throws SQLException
  { this.warehouseCode = warehouse;
    // allWarehouses is unboxed here, so a null value throws NullPointerException.
    this.allWarehouses = allWarehouses;
    this.stockField = stockField;
    // Closing first drops the previous cursors, so warehouseQuery stays null unless loadWarehouses
    // runs below. buildRowType must come after that, because it reads the field.
    close();
    queryArticles(firstArticle, lastArticle, family, includeServices, articleTypes);
    if (warehouseCode == null && !allWarehouses) loadWarehouses();
    buildRowType();
  }

  /** Prepara los tipos de las filas del <i>statement</i>
    */
  private void buildRowType()
  { SQLRowType rowType = new SQLRowType();
    rowType.add("FAMILIA", Types.CHAR);
    rowType.add("F.NOMBRE", Types.CHAR);
    rowType.add("ARTICULO", Types.CHAR);
    rowType.add("A.NOMBRE", Types.CHAR);
    if (warehouseQuery != null)
    { rowType.add("ALMACEN", Types.INTEGER);
      rowType.add("M.NOMBRE", Types.CHAR);
    }
    rowType.add("STOCKUNI", Types.DECIMAL);
    rowType.add(stockField, Types.DECIMAL);
    outputRow = newRowOf(rowType);
  }

  /** Prepara la consulta de las referencias
    */
  private void queryArticles
    ( String firstArticle, String lastArticle, String family,
      Boolean includeServices, XArray articleTypes
    )
  { StringBuilder query = new StringBuilder();
    // FAMILIA and F.NOMBRE come from the joined family, while nextRow reads CODIGO and NOMBRE for
    // the article itself.
    query.append("SELECT FAMILIA,F.NOMBRE,CODIGO,NOMBRE ");
    query.append("FROM ARTICULOS,FAMILIAS F");
    // The TIPOS_COMPROBAR term and its two placeholders appear only when an article type list is
    // given.
    if (articleTypes != null) query.append(
      ",TIPOS_COMPROBAR "+
      "('ARTTIPOS','ARTICULO',CODIGO,?,?)"
    );
    query.append(" WHERE FAMILIA=F.CODIGO");
    if (articleTypes != null) query.append(" AND TIPOS_COMPROBAR");
    query.append(
      " ORDER BY FAMILIA,CODIGO"
    );
    ArrayList indexValues = new ArrayList();
    ArrayList indexParams = new ArrayList();
    // Each optional bound adds one INDEX condition and its value, in matching order. With no
    // bounds, no INDEX clause is appended.
    if (family != null)
    { indexValues.add("FAMILIA=?");
      indexParams.add(family);
    }
    if (firstArticle != null)
    { indexValues.add("CODIGO>?");
      indexParams.add(firstArticle);
    }
    if (lastArticle != null)
    { indexValues.add("CODIGO<?");
      indexParams.add(lastArticle);
    }
    for (int i = 0; i < indexValues.size(); i++)
    { query.append(i == 0 ? " INDEX " : ",");
      query.append((String)indexValues.get(i));
    }
    articleQuery = newQuery(query.toString());
    int index = 1;
    if (articleTypes != null)
    { articleQuery.set(index++, includeServices);
      articleQuery.set(index++, articleTypes);
    }
    // Los límites del índice van como parámetros tras los de TIPOS_COMPROBAR
    for (int i = 0; i < indexParams.size(); i++) articleQuery.set(index++, indexParams.get(i));
    articleQuery.run();
  }

  /** Carga la consulta que obtiene los almacenes
    */
  private void loadWarehouses()
  { warehouseQuery = newQuery("SELECT CODIGO,NOMBRE FROM ALMACENES ORDER BY CODIGO");
    warehouseQuery.run();
  }

  /** Busca el {@linkplain StockLookup#nextRow stock} de una referencia
    */
  protected SQLRow stockRowFor(String articleCode, Integer warehouse)
    throws SQLException
  { if (stockCache == null)
    { stockCache = new StockLookup();
      stockCache.copyFrom(this);
    }
    // The lookup is recomputed for each article and warehouse pair, and its next row carries
    // STOCKUNI and the limit column.
    stockCache.computeStockForWarehouse(articleCode, warehouse);
    return stockCache.nextRow();
  }

  /** Obtiene la siguiente fila del <i>statement</i>
    */
  @Override
  public SQLRow nextRow() throws SQLException
  { while (articleQuery.hasNext())
    { String articleCode = articleQuery.getString("CODIGO");
      Integer warehouse = warehouseCode;
      if (warehouseQuery != null)
      { warehouse = (Integer)warehouseQuery.get("CODIGO");
        outputRow.set("ALMACEN", warehouse);
        outputRow.set("M.NOMBRE", warehouseQuery, "NOMBRE");
        warehouseQuery.next();
      }
      SQLRow article = stockRowFor(articleCode, warehouse);
      BigDecimal stockUnits = article.getBigDecimal("STOCKUNI");
      BigDecimal limit = article.getBigDecimal(stockField);
      // A null limit means the article has no limit and is skipped. For example, with STOCKMIN 10
      // and STOCKUNI 4, 4<10 matches, while STOCKUNI 10 would not.
      boolean matches = limit != null;
      // Any stock field other than STOCKMIN or STOCKMAX ends the scan with an SQLException.
      if (matches)
      { if (stockField.equals("STOCKMIN")) matches = stockUnits.compareTo(limit) < 0;
        else if (stockField.equals("STOCKMAX")) matches = stockUnits.compareTo(limit) > 0;
        else throw new SQLException();
        if (matches)
        { outputRow.set("FAMILIA", articleQuery);
          outputRow.set("F.NOMBRE", articleQuery);
          outputRow.set("ARTICULO", articleCode);
          outputRow.set("A.NOMBRE", articleQuery, "NOMBRE");
          outputRow.set("STOCKUNI", stockUnits);
          outputRow.set(stockField, limit);
        }
      }
      // The article advances only after every warehouse has been paired with it, and the warehouse
      // cursor is rerun from its first row for the next article.
      if (warehouseQuery == null || !warehouseQuery.hasNext())
      { articleQuery.next();
        if (warehouseQuery != null) warehouseQuery.run();
      }
      if (matches) return outputRow;
    }
    return null;
  }

  /** Destructor
    */
  @Override
  public void close() throws SQLException
  { closeResource(articleQuery);
    articleQuery = null;
    closeResource(warehouseQuery);
    warehouseQuery = null;
    closeResource(stockCache);
  }
}
