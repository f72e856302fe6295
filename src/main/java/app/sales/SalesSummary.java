/*
 * Builds a sales report in two passes over the same object. When isFirstPass() is true, run reads
 * the full parameter list and creates temporary tables. It then walks the main subject query and,
 * for each subject, runs up to three subclass-supplied line queries. Units, boxes and amounts are
 * accumulated by update-then-insert into the main, detail and series tables, and the grand total
 * is stored. On the other pass, run reloads that total and opens ordered cursors over the
 * temporary tables. nextRow then interleaves them: each main row, then its detail rows, each
 * detail row followed by its series rows. total, lastAmount and unitsPerBox carry values between
 * calls.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.RowSource;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Subclasses fill albaranesQuery, ticketsQuery and trabajosQuery, and their matching index fields,
 * in loadSources; a source left null is skipped during accumulation.
 */
public abstract class SalesSummary extends RowSource
{ 
  /**
   * tableName is both the permanent table joined in the main query and the name of the temporary
   * #table. keyColumn links detail and series rows to a main CODIGO. labelPrefix starts every
   * per-subject progress message.
   */
  private final String          tableName,keyColumn,labelPrefix;
  /**
   * total is the grand sum behind each main row's percentage. lastAmount keeps the current main
   * row's amount, so detail percentages are relative to their parent. unitsPerBox keeps the last
   * detail row's UNICAJA for the series rows that follow it.
   */
  private       BigDecimal      total = Numbers.ZERO,lastAmount = Numbers.ZERO,
                                unitsPerBox = null;
  /**
   * One row object is reused by every nextRow call and cleared with setNulls, so a returned row is
   * only valid until the next call.
   */
  private final SQLRow          row = new SQLRow(rowType);
  private static final SQLRowType rowType;

  /**
   * Main rows fill SUJETO; detail rows fill CODIGO; series rows fill ARTSERIE. Columns not set by
   * a row kind stay null.
   */
  static
  { rowType = new SQLRowType();
    rowType.add(  "SUJETO",Types.INTEGER);
    rowType.add("CODIGO",Types.CHAR);
    rowType.add("NOMBRE",Types.CHAR);
    rowType.add("ARTSERIE",Types.CHAR);
    rowType.add("UNIDADES",Types.DECIMAL);
    rowType.add("CAJAS",Types.INTEGER);
    rowType.add("IMPORTE",Types.DECIMAL);
    rowType.add("PRECIO",Types.DECIMAL);
    rowType.add("PORCENT",Types.DECIMAL);
  }

  protected SalesSummary(String tableName,String keyColumn,String labelPrefix)
  { this.tableName   = tableName;
    this.keyColumn   = keyColumn;
    this.labelPrefix = labelPrefix;
  }

  // Protected
  protected XDate startDate,periodStart,endDate,periodEnd;
  /**
   * When non-null, codeFilter adds "INDEX CODIGO=value" to both main queries, restricting the
   * report to that one code.
   */
  protected Integer codeFilter,codeLimit,groupLimit;
  /**
   * orderMode and detailOrderMode accept N (name), U (units descending), I (amount descending) or
   * C (code). Any other letter raises SQLException when a table or cursor is built.
   */
  protected String nameFrom,nameTo,secondaryFilter,detailTable,orderMode,detailOrderMode;
  /**
   * hasSeries enables #ARTSERIES and its cursor. noDiscount suppresses the commercial, special and
   * prompt-payment chain on albaranes lines.
   */
  protected boolean hasSeries,includeZero,includeCancelled,includeInactive,noDiscount,useUnitBase;
  /**
   * typeFlag and typeFilter are bound as the two parameters of TIPOS_COMPROBAR in the main query,
   * which applies only when typeFilter is non-null.
   */
  protected Boolean typeFlag,extraFlag; protected XArray typeFilter,extraFilter;

  // Wider row layout when the parameter list has more than four entries.
  @Override public SQLRowType getRowType(XArray params)
  { return ((XArray)params.get(0)).size()>4 ? EMPTY_ROW_TYPE : rowType; }

  /**
   * The parameters arrive as a single nested list. The build pass expects exactly 23 common values
   * in this fixed order, plus whatever readExtraFields consumes. The other pass expects exactly
   * four: detailTable, hasSeries, orderMode and detailOrderMode. Four entries also make getRowType
   * return rowType.
   */
  @Override public void run(XArray l) throws SQLException
  { Iterator     it;
    // Any wrapper size other than one is rejected before anything is touched.
    if (l.size()!=1) throw new SQLException();
    it=((XArray)l.get(0)).iterator();
    // Closing first releases every statement and cursor from an earlier call. The lazily prepared
    // statements are then rebuilt against the new statement.
    close();
    statement=createStatement2();
    if (isFirstPass())
    { // Build pass: read every parameter and fill the temporary tables
      // The dates are read as start, end, period start, period end, not in field-declaration
      // order.
      startDate=XDate.get(it.next()); endDate=XDate.get(it.next());
      periodStart=XDate.get(it.next()); periodEnd=XDate.get(it.next());
      codeFilter=(Integer)it.next(); codeLimit=(Integer)it.next();
      nameFrom=(String)it.next(); nameTo=(String)it.next();
      groupLimit=(Integer)it.next();
      secondaryFilter=(String)it.next(); detailTable=(String)it.next();
      hasSeries=(Boolean)it.next(); orderMode=(String)it.next();
      detailOrderMode=(String)it.next(); noDiscount=(Boolean)it.next();
      useUnitBase=(Boolean)it.next();
      includeZero=(Boolean)it.next(); includeCancelled=(Boolean)it.next();
      includeInactive=(Boolean)it.next();
      typeFlag=(Boolean)it.next(); typeFilter=(XArray)it.next();
      extraFlag=(Boolean)it.next(); extraFilter=(XArray)it.next();
      // Subclass parameters must be consumed here, before the leftover check; an extra value not
      // read by readExtraFields causes the SQLException below.
      readExtraFields(it);
      if (it.hasNext()) throw new SQLException();
      buildSummary();
    }
    else
    { detailTable=(String)it.next(); hasSeries=(Boolean)it.next();
      orderMode=(String)it.next(); detailOrderMode=(String)it.next();
      if (it.hasNext()) throw new SQLException();
      openCursors();
    }
  }

  // Reads subclass-specific parameters that follow the common ones.
  protected void readExtraFields(Iterator it) {}

  // Subclasses prepare the source queries here.
  protected abstract void loadSources() throws SQLException;

  // Hook called just before the main query is run.
  protected void onPrepare() throws SQLException {}

  // Run the configured queries and accumulate sales totals.
  private void buildSummary() throws SQLException
  { setAutoCommit(true);
    // Every temporary table must exist before the main loop, because the accumulate methods write
    // to them on the first line.
    createMainTable();
    createDetailTable();
    createSerieTable();
    createTotalTable();
    // The main query is built, but not run, before loadSources, so subclass setup happens with it
    // already assigned.
    openMainQuery();
    loadSources();
    onBeforeFetch();
    onPrepare();
    // For each subject, the three sources are queried in turn with its CODIGO; mainQuery.next()
    // advances only after all three have been fully read.
    mainQuery.run();
    while (mainQuery.hasNext())
    { addDetailRows(albaranesQuery,albaranesIndex,"Albaranes");
      addDetailRows(ticketsQuery,ticketsIndex,"Tickets");
      addDetailRows(trabajosQuery,trabajosIndex,"Trabajos");
      mainQuery.next();
    }
    // The grand total is stored as the single row CODIGO=1 so the other pass can compute
    // percentages.
    saveTotal();
  }

  /**
   * Binds the current subject's CODIGO at parameter position idPos, runs the source and turns each
   * line into an amount. Example: 10 units at price 2.50 with discount 0 gives ArticlePricing's
   * result for (10, 2.50, 0). That amount is added to total and to the main, detail and series
   * tables.
   */
  private void addDetailRows(SQLQuery client,int idPos,String label) throws SQLException
  { String text; Integer code; BigDecimal units,amount,discount,price,comDisc,specialDisc,payDisc;
    int    line;
    if (client==null) return;
    code=(Integer)mainQuery.get("CODIGO");
    text=labelPrefix+"  "+code+"' - Líneas "+label+"  ...  ";
    line=1;
    // The first message shows the label without a number; inside the loop the counter shows 1, 2,
    // 3 and so on as lines are read.
    showProgress(text);
    client.set(idPos,code); client.run();
    while (client.hasNext())
    { showProgress(text+line++);
      units=client.getBigDecimal("UNIDADES");
      price=client.getBigDecimal("PRECIO");
      // Tickets lines keep these zero discounts and their unscaled price; only albaranes and
      // trabajos lines read discount columns.
      discount=Numbers.ZERO;
      comDisc=specialDisc=payDisc=Numbers.ZERO;
      if (client==albaranesQuery||client==trabajosQuery)
      { discount=client.getBigDecimal("DESCUENTO");
        // Price is rescaled with B.CAMBIO before the line total is computed.
        price=ArticlePricing.scalePrice(price,client.getBigDecimal("B.CAMBIO"),4);
        comDisc=client.getBigDecimal("B.DTOCOM");
        specialDisc=client.getBigDecimal("B.DTOESP");
        payDisc=client.getBigDecimal("B.DTOPPAG");
      }
      amount=ArticlePricing.applyDiscountTotal(units,price,discount);
      // The discount chain applies only to albaranes lines and only when noDiscount is false;
      // trabajos lines read the chain discounts but never use them.
      if (client==albaranesQuery&&!noDiscount)
        amount=ArticlePricing.applyDiscountChain(amount,comDisc,specialDisc,payDisc);
      total=total.add(amount);
      accumulateMain(units,amount);
      accumulateDetail(amount,client);
      accumulateSerie(amount,client);
      client.next();
    }
  }

  /**
   * The UNIQUE constraint mirrors the chosen order. For example, "I" adds UNIQUE (IMPORTE
   * DESC,CODIGO). "C" adds nothing because the primary key already orders by CODIGO. An unknown
   * letter throws before the table is created.
   */
  private void createMainTable() throws SQLException
  { StringBuilder sql;
    showProgress("Creando tabla "+tableName+"...");
    sql=new StringBuilder();
    sql.append("CREATE TABLE #"+tableName+" (");
    sql.append("CODIGO INTEGER NOT NULL,");
    sql.append("NOMBRE CHAR(40) NOT NULL,");
    sql.append("UNIDADES DECIMAL(3) NOT NULL,");
    sql.append("IMPORTE DECIMAL(2) NOT NULL,");
    sql.append("PRIMARY KEY (CODIGO)");
    if (orderMode.equals("N")) sql.append(",UNIQUE (NOMBRE,CODIGO)");
    else if (orderMode.equals("U")) sql.append(",UNIQUE (UNIDADES DESC,CODIGO)");
    else if (orderMode.equals("I")) sql.append(",UNIQUE (IMPORTE DESC,CODIGO)");
    else if (!orderMode.equals("C")) throw new SQLException();
    sql.append(")");
    statement.executeUpdate(sql.toString());
  }

  /**
   * Only ARTICULOS (15-character code, 45-character name) and FAMILIAS (10/30) are accepted. Rows
   * are keyed by keyColumn plus CODIGO, so each subject holds at most one row per article or
   * family.
   */
  private void createDetailTable() throws SQLException
  { StringBuilder sql;
    if (detailTable==null) return;
    showProgress("Creando tabla "+detailTable+"...");
    sql=new StringBuilder();
    sql.append("CREATE TABLE #"+detailTable+" (");
    sql.append(keyColumn+" INTEGER NOT NULL,");
    if (detailTable.equals("ARTICULOS"))
    { sql.append("CODIGO CHAR(15) NOT NULL,");
      sql.append("NOMBRE CHAR(45) NOT NULL,");
    }
    else if (detailTable.equals("FAMILIAS"))
    { sql.append("CODIGO CHAR(10) NOT NULL,");
      sql.append("NOMBRE CHAR(30) NOT NULL,");
    }
    else throw new SQLException();
    sql.append("UNICAJA  DECIMAL(3),");
    sql.append("UNIDADES DECIMAL(3) NOT NULL,");
    sql.append("CAJAS    INTEGER NOT NULL,");
    sql.append("IMPORTE  DECIMAL(2) NOT NULL,");
    sql.append("PRIMARY KEY ("+keyColumn+",CODIGO)");
    // The extra constraint is always led by keyColumn, so ordering stays grouped by subject.
    if (!detailOrderMode.equals("C"))
    { sql.append(",UNIQUE ("+keyColumn);
      if (detailOrderMode.equals("N")) sql.append(",NOMBRE,CODIGO");
      else if (detailOrderMode.equals("U")) sql.append(",UNIDADES DESC,CODIGO");
      else if (detailOrderMode.equals("I")) sql.append(",IMPORTE DESC,CODIGO");
      else throw new SQLException();
      sql.append(")");
    }
    sql.append(")");
    statement.executeUpdate(sql.toString());
  }

  /**
   * Series totals are keyed by subject, article and series, so repeated lines for the same triple
   * add into one row.
   */
  private void createSerieTable() throws SQLException
  { StringBuilder sql;
    if (!hasSeries) return;
    showProgress("Creando tabla de series...");
    sql=new StringBuilder();
    sql.append("CREATE TABLE #ARTSERIES (");
    sql.append(keyColumn+" INTEGER NOT NULL,");
    sql.append("ARTICULO CHAR(15) NOT NULL,");
    sql.append("SERIE    NCHAR(15) NOT NULL,");
    sql.append("UNIDADES DECIMAL(3) NOT NULL,");
    sql.append("CAJAS    INTEGER NOT NULL,");
    sql.append("IMPORTE DECIMAL(2) NOT NULL,");
    sql.append("PRIMARY KEY ("+keyColumn+",ARTICULO,SERIE))");
    statement.executeUpdate(sql.toString());
  }

  /**
   * Holds only the grand total row written by saveTotal.
   */
  private void createTotalTable() throws SQLException
  { showProgress("Inicializando total importe...");
    statement.executeUpdate("CREATE TABLE #TOTIMPORTE (CODIGO INTEGER NOT NULL,IMPORTE DECIMAL(2) NOT NULL,PRIMARY KEY (CODIGO))");
  }

  // Queries (opened)
  protected SQLQuery mainQuery,detailQuery,serieQuery;
  /**
   * Each index field is the parameter position at which addDetailRows binds the subject code into
   * the matching query.
   */
  protected SQLQuery albaranesQuery,ticketsQuery,trabajosQuery;
  protected int albaranesIndex,ticketsIndex,trabajosIndex;
  // Query (temporary)
  private PreparedStatement insertMainStmt,updateMainStmt,insertDetailStmt,updateDetailStmt,
                            nameLookupStmt,insertSerieStmt,updateSerieStmt;
  protected Statement statement;

  /**
   * Joins tableName to CONTACTOS X on TIPO and CODIGO to get each subject's display name. With
   * typeFilter set, it adds TIPOS_COMPROBAR using the first three letters of tableName plus
   * "TIPOS". For example, "CLIENTES" gives "CLITIPOS". The query is only run later, in
   * buildSummary.
   */
  private void openMainQuery()
  { StringBuilder sql; String str;
    sql=new StringBuilder();
    sql.append("SELECT CODIGO,X.NOMBREF FROM "+tableName+",CONTACTOS X");
    if (typeFilter!=null)
    { sql.append(",TIPOS_COMPROBAR ('");
      // substring(0,3) throws StringIndexOutOfBoundsException if tableName is shorter than three
      // characters.
      str=tableName.substring(0,3)+"TIPOS";
      sql.append(str);
      sql.append("','"+keyColumn+"',CODIGO,?,?)");
    }
    sql.append(" WHERE TIPO=X.TIPO AND CODIGO=X.CODIGO");
    if (typeFilter!=null) sql.append(" AND TIPOS_COMPROBAR");
    sql.append(" ORDER BY CODIGO");
    if (codeFilter!=null) sql.append(" INDEX CODIGO="+codeFilter);
    mainQuery=newQuery(sql.toString());
    if (typeFilter!=null)
    { mainQuery.set(1,typeFlag);
      mainQuery.set(2,typeFilter);
    }
  }

  /**
   * Tries to add to an existing row first. Only when no row matched is a new one inserted, with
   * the name taken from X.NOMBREF. The first line for a code therefore inserts, and later lines
   * add. Statements are prepared once and reused until close.
   */
  private void accumulateMain(BigDecimal units,BigDecimal amount) throws SQLException
  { Integer code; int pos;
    code=(Integer)mainQuery.get("CODIGO");
    if (updateMainStmt==null) updateMainStmt=prepareStatement2("UPDATE #"+tableName+" SET UNIDADES=UNIDADES+?,IMPORTE=IMPORTE+? WHERE CODIGO=?");
    pos=1;
    updateMainStmt.setObject(pos++,units);
    updateMainStmt.setObject(pos++,amount);
    updateMainStmt.setObject(pos++,code);
    if (updateMainStmt.executeUpdate()>0) return;
    if (insertMainStmt==null) insertMainStmt=prepareStatement2("INSERT INTO #"+tableName+" (CODIGO,NOMBRE,UNIDADES,IMPORTE) VALUES (?,?,?,?)");
    pos=1;
    insertMainStmt.setObject(pos++,code);
    insertMainStmt.setObject(pos++,mainQuery.getString("X.NOMBREF"));
    insertMainStmt.setObject(pos++,units);
    insertMainStmt.setObject(pos++,amount);
    insertMainStmt.executeUpdate();
  }

  /**
   * Groups each line under its article code or family code, depending on detailTable. Boxes are
   * counted only for ARTICULOS; families add 0.
   */
  private void accumulateDetail(BigDecimal amount,SQLQuery client) throws SQLException
  { Integer code,boxes; String name; BigDecimal units,unitBase; int pos;
    if (detailTable==null) return;
    code=mainQuery.getInteger("CODIGO");
    if (detailTable.equals("ARTICULOS")) name=client.getString("ARTICULO");
    else if (detailTable.equals("FAMILIAS")) name=client.getString("A.FAMILIA");
    else throw new SQLException();
    // Lines without an article or family are grouped under the empty code, which nameFor turns
    // into a fixed label.
    if (name==null) name="";
    units=client.getBigDecimal("UNIDADES");
    boxes=0;
    if (detailTable.equals("ARTICULOS")) boxes=(Integer)client.get("CAJAS");
    if (updateDetailStmt==null) updateDetailStmt=prepareStatement2("UPDATE #"+detailTable+" SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+? WHERE "+keyColumn+"=? AND CODIGO=?");
    pos=1;
    updateDetailStmt.setObject(pos++,units);
    updateDetailStmt.setObject(pos++,boxes);
    updateDetailStmt.setObject(pos++,amount);
    updateDetailStmt.setObject(pos++,code);
    updateDetailStmt.setObject(pos++,name);
    if (updateDetailStmt.executeUpdate()>0) return;
    if (insertDetailStmt==null) insertDetailStmt=prepareStatement2("INSERT INTO #"+detailTable+" ("+keyColumn+",CODIGO,NOMBRE,UNICAJA,UNIDADES,CAJAS,IMPORTE) VALUES (?,?,?,?,?,?,?)");
    unitBase=Numbers.ZERO;
    // The UNICAJA unit base is read only for a coded article; families and uncoded lines store
    // zero.
    if (detailTable.equals("ARTICULOS")&&name.length()>0) unitBase=client.getBigDecimal("A.UNICAJA");
    pos=1;
    insertDetailStmt.setObject(pos++,code);
    insertDetailStmt.setObject(pos++,name);
    insertDetailStmt.setObject(pos++,nameFor(name));
    insertDetailStmt.setObject(pos++,unitBase);
    insertDetailStmt.setObject(pos++,units);
    insertDetailStmt.setObject(pos++,boxes);
    insertDetailStmt.setObject(pos++,amount);
    insertDetailStmt.executeUpdate();
  }

  /**
   * For an empty code, it returns a fixed label chosen by tableName; any table other than CLIENTES
   * or PROVEEDORES throws. Otherwise it reads NOMBRE from the permanent table named by
   * detailTable, without the # prefix.
   */
  private String nameFor(String id) throws SQLException
  { ResultSet in;
    if (id.length()==0)
    { if (tableName.equals("CLIENTES")) return "Ventas No Codificadas";
      else if (tableName.equals("PROVEEDORES")) return "Compras No Codificadas";
      throw new SQLException();
    }
    if (nameLookupStmt==null) nameLookupStmt=prepareStatement2("SELECT NOMBRE FROM "+detailTable+" WHERE CODIGO=?");
    nameLookupStmt.setObject(1,id);
    in=nameLookupStmt.executeQuery();
    in.next();
    return in.getString("NOMBRE");
  }

  /**
   * Only lines with a non-null ARTSERIE contribute, and only when hasSeries is set; totals
   * accumulate per subject, article and series by the same update-then-insert pattern.
   */
  private void accumulateSerie(BigDecimal amount,SQLQuery client) throws SQLException
  { Integer code,boxes; String itemCode,serie; BigDecimal units; int pos;
    serie=client.getString("ARTSERIE");
    if (!hasSeries||serie==null) return;
    code=mainQuery.getInteger("CODIGO");
    itemCode=client.getString("ARTICULO");
    units=client.getBigDecimal("UNIDADES");
    boxes=client.getInteger("CAJAS");
    if (updateSerieStmt==null) updateSerieStmt=prepareStatement2("UPDATE #ARTSERIES SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+? WHERE "+keyColumn+"=? AND ARTICULO=? AND SERIE=?");
    pos=1;
    updateSerieStmt.setObject(pos++,units);
    updateSerieStmt.setObject(pos++,boxes);
    updateSerieStmt.setObject(pos++,amount);
    updateSerieStmt.setObject(pos++,code);
    updateSerieStmt.setObject(pos++,itemCode);
    updateSerieStmt.setObject(pos++,serie);
    if (updateSerieStmt.executeUpdate()>0) return;
    if (insertSerieStmt==null) insertSerieStmt=prepareStatement2("INSERT INTO #ARTSERIES ("+keyColumn+",ARTICULO,SERIE,UNIDADES,CAJAS,IMPORTE) VALUES (?,?,?,?,?,?)");
    pos=1;
    insertSerieStmt.setObject(pos++,code);
    insertSerieStmt.setObject(pos++,itemCode);
    insertSerieStmt.setObject(pos++,serie);
    insertSerieStmt.setObject(pos++,units);
    insertSerieStmt.setObject(pos++,boxes);
    insertSerieStmt.setObject(pos++,amount);
    insertSerieStmt.executeUpdate();
  }

  /**
   * try-with-resources closes this one-off statement after the single insert.
   */
  private void saveTotal() throws SQLException
  { try (PreparedStatement totalStmt=prepareStatement2("INSERT INTO #TOTIMPORTE (CODIGO,IMPORTE) VALUES (1,?)"))
    { totalStmt.setObject(1,total);
      totalStmt.executeUpdate();
    }
  }

  /**
   * Reloads the grand total, then opens the main cursor sorted like the chosen mode. The detail
   * and series queries are only prepared here; their INDEX placeholders are bound and run by
   * nextRow as parent rows are emitted.
   */
  private void openCursors() throws SQLException
  { ResultSet in; StringBuilder sql;
    in=statement.executeQuery("SELECT IMPORTE FROM #TOTIMPORTE WHERE CODIGO=1");
    in.next();
    total=in.getBigDecimal("IMPORTE");
    sql=new StringBuilder();
    sql.append("SELECT * FROM #"+tableName);
    sql.append(" ORDER BY ");
    if (orderMode.equals("N")) sql.append("NOMBRE,CODIGO");
    else if (orderMode.equals("U")) sql.append("UNIDADES DESC,CODIGO");
    else if (orderMode.equals("I")) sql.append("IMPORTE DESC,CODIGO");
    else if (orderMode.equals("C")) sql.append("CODIGO");
    else throw new SQLException();
    if (codeFilter!=null) sql.append(" INDEX CODIGO="+codeFilter);
    mainQuery=newQuery(sql.toString());
    mainQuery.run();
    if (detailTable!=null)
    { sql=new StringBuilder();
      sql.append("SELECT CODIGO,NOMBRE,UNICAJA,UNIDADES,CAJAS,IMPORTE ");
      sql.append("FROM #"+detailTable+" ORDER BY "+keyColumn);
      if (detailOrderMode.equals("N")) sql.append(",NOMBRE,CODIGO");
      else if (detailOrderMode.equals("U")) sql.append(",UNIDADES DESC,CODIGO");
      else if (detailOrderMode.equals("I")) sql.append(",IMPORTE DESC,CODIGO");
      else if (detailOrderMode.equals("C")) sql.append(",CODIGO");
      else throw new SQLException();
      // Parameter 1 is the subject code set by nextRow when a main row is emitted.
      sql.append(" INDEX "+keyColumn+"=?");
      detailQuery=newQuery(sql.toString());
    }
    if (hasSeries)
    { sql=new StringBuilder();
      sql.append("SELECT * FROM #ARTSERIES");
      sql.append(" ORDER BY "+keyColumn+",ARTICULO,SERIE");
      // Parameter 1 is set from the main row and parameter 2 from the detail row; the query runs
      // only once both are bound.
      sql.append(" INDEX "+keyColumn+"=?,ARTICULO=?");
      serieQuery=newQuery(sql.toString());
    }
  }

  /**
   * Checks series first, then detail, then main, which yields the nesting main, details, series.
   * Price is amount divided by units, rounded half-up to two places; for example, 100.00 over 3
   * gives 33.33. A main row's percentage uses total; for example, 250 of 1000 gives 25.00. It
   * returns null once all three cursors are exhausted.
   */
  @Override public SQLRow nextRow()
  { Integer id,boxes; String code; BigDecimal percent,units,price,amount;
    row.setNulls();
    if (serieQuery!=null&&serieQuery.hasNext())
    { units=serieQuery.getBigDecimal("UNIDADES");
      boxes=serieQuery.getInteger("CAJAS");
      amount=serieQuery.getBigDecimal("IMPORTE");
      price=Numbers.ZERO;
      // Zero units leave price at 0 instead of dividing by zero.
      if (units.signum()!=0) price=amount.divide(units,2,RoundingMode.HALF_UP);
      row.set("ARTSERIE",serieQuery,"SERIE");
      // Box counts for series rows use the UNICAJA of the detail row that started them.
      row.set("CAJAS",StockLookup.boxCount(units,unitsPerBox,boxes));
      row.set("UNIDADES",units);
      row.set("IMPORTE",amount);
      row.set("PRECIO",price);
      serieQuery.next();
      return row;
    }
    if (detailQuery!=null&&detailQuery.hasNext())
    { code=detailQuery.getString("CODIGO");
      // Kept in the field so the series rows emitted by later calls can use it.
      unitsPerBox=detailQuery.getBigDecimal("UNICAJA");
      if (serieQuery!=null)
      { serieQuery.set(2,code);
        serieQuery.run();
      }
      units=detailQuery.getBigDecimal("UNIDADES");
      boxes=(Integer)detailQuery.get("CAJAS");
      amount=detailQuery.getBigDecimal("IMPORTE");
      price=percent=Numbers.ZERO;
      if (units.signum()!=0) price=amount.divide(units,2,RoundingMode.HALF_UP);
      // The detail percentage is relative to the parent main row's amount; for example, 50 of 250
      // gives 20.00.
      if (lastAmount.signum()!=0) percent=amount.multiply(Numbers.HUNDRED).divide(lastAmount,2,RoundingMode.HALF_UP);
      row.set("CODIGO",code);
      row.set("NOMBRE",detailQuery);
      row.set("CAJAS",StockLookup.boxCount(units,unitsPerBox,boxes));
      row.set("UNIDADES",units);
      row.set("IMPORTE",amount);
      row.set("PRECIO",price);
      row.set("PORCENT",percent);
      detailQuery.next();
      return row;
    }
    if (mainQuery!=null&&mainQuery.hasNext())
    { id=(Integer)mainQuery.get("CODIGO");
      if (detailQuery!=null)
      { detailQuery.set(1,id);
        detailQuery.run();
        // Series rows are not started here; they start only when a detail row binds the article
        // and runs the query.
        if (serieQuery!=null) serieQuery.set(1,id);
      }
      units=mainQuery.getBigDecimal("UNIDADES");
      price=percent=Numbers.ZERO;
      // Must be set before any of this subject's detail rows are produced, because their
      // percentages divide by it.
      lastAmount=mainQuery.getBigDecimal("IMPORTE");
      if (units.signum()!=0) price=lastAmount.divide(units,2,RoundingMode.HALF_UP);
      if (total.signum()!=0) percent=lastAmount.multiply(Numbers.HUNDRED).divide(total,2,RoundingMode.HALF_UP);
      row.set("SUJETO",id);
      row.set("NOMBRE",mainQuery);
      row.set("UNIDADES",mainQuery);
      row.set("IMPORTE",lastAmount);
      row.set("PRECIO",price);
      row.set("PORCENT",percent);
      mainQuery.next();
      return row;
    }
    return null;
  }

  /**
   * Nulling each field after closing it makes the lazy prepares in the accumulate methods and
   * nameFor create fresh statements on the next run.
   */
  @Override public void close() throws SQLException
  { closeResource(statement); statement=null;
    closeResource(albaranesQuery); albaranesQuery=null;
    closeResource(ticketsQuery); ticketsQuery=null;
    closeResource(trabajosQuery); trabajosQuery=null;
    closeResource(mainQuery); mainQuery=null;
    closeResource(insertMainStmt); insertMainStmt=null;
    closeResource(updateMainStmt); updateMainStmt=null;
    closeResource(detailQuery); detailQuery=null;
    closeResource(insertDetailStmt); insertDetailStmt=null;
    closeResource(updateDetailStmt); updateDetailStmt=null;
    closeResource(nameLookupStmt); nameLookupStmt=null;
    closeResource(insertSerieStmt); insertSerieStmt=null;
    closeResource(updateSerieStmt); updateSerieStmt=null;
    closeResource(serieQuery); serieQuery=null;
  }

  // Hook called after the source queries are prepared.
  protected void onBeforeFetch() {}
}
