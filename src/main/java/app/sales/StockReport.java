/*
 * Builds a supplier stock valuation report in two passes. The first run pass takes six filter
 * arguments and walks the selected articles. For each article that has purchase lines, it spreads
 * the current stock (in total or per serie) over its newest purchase lines, adding units, boxes
 * and value per supplier, article and serie into the temporary table #STOCK. The second pass takes
 * only the by-serie flag and reads #STOCK back joined with supplier and article names; nextRow
 * turns it into report rows, summing series together when the flag is off. Prepared statements are
 * created lazily and released by close, which run calls first.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class StockReport extends RowSource
{
private SQLQuery articleQuery;
private SQLQuery stockQuery;
private PreparedStatement existsStmt;
private PreparedStatement purchaseStmt;
private PreparedStatement updateStmt;
private PreparedStatement insertStmt;
private StockLookup stockLookup;
private SerialStockLookup serieLookup;
private boolean bySerie;
/**
 * One row object is filled and returned by every nextRow call, so callers must read it before
 * asking for the next row.
 */
private final SQLRow outputRow=newRowOf (rowType);

private static final SQLRowType rowType;

//----------------------------------------------------------------------------

static
  {
  // Column layout of the rows handed out by nextRow in the second pass.
  rowType=new SQLRowType();
  rowType.add ("PROVEEDOR", Types.INTEGER);
  rowType.add ("PRO_NOM",   Types.CHAR);
  rowType.add ("ARTICULO",  Types.CHAR);
  rowType.add ("ART_NOM",   Types.CHAR);
  rowType.add ("SERIE",     Types.CHAR);
  rowType.add ("CAJAS",     Types.INTEGER);
  rowType.add ("UNIDADES",  Types.DECIMAL);
  rowType.add ("PRECIO",    Types.DECIMAL);
  rowType.add ("IMPORTE",   Types.DECIMAL);
  }

@Override
public SQLRowType getRowType (XArray args)
{
// The first pass receives six arguments and produces no rows, so it gets the empty type; the
// second receives only the by-serie flag and gets the report type.
return (((XArray)args.get (0)).size()>1? EMPTY_ROW_TYPE: rowType);
}

//----------------------------------------------------------------------------

@Override
public void run(XArray args) throws SQLException
{
assert args.size()==1;
Iterator it=((XArray)args.get (0)).iterator();
// Releases statements left by a previous pass before this one opens its own.
close();

if (isFirstPass())
  readArgs (it);
else openStockQuery (it);
}

//----------------------------------------------------------------------------

protected void readArgs (Iterator it) throws SQLException
{
// Arguments arrive in a fixed order: supplier filter, lower and upper article code bounds, family,
// the flag bound into the type check, and the type list; supplier, bounds, family and type list
// may each be null.
Integer supplier=(Integer)it.next();
String nomcod1=(String)it.next();
String nomcod2=(String)it.next();
String family=(String)it.next();
Boolean ser=(Boolean)it.next();
XArray tipos=(XArray)it.next();
assert !it.hasNext();

buildStock (supplier,nomcod1,nomcod2,family,ser,tipos);
}

//----------------------------------------------------------------------------
// Cálculo de stock por proveedor
//----------------------------------------------------------------------------

protected void buildStock (Integer supplier,String nomcod1,String nomcod2,String family,Boolean ser,XArray tipos)
  throws SQLException
{
// #STOCK must exist before allocatePurchases writes into it.
createStockTable();
openArticleQuery (nomcod1,nomcod2,family,ser,tipos);

while (articleQuery.hasNext())
  {
  String art_cod=articleQuery.getString ("CODIGO");
  BigDecimal unicaja=articleQuery.getBigDecimal ("UNICAJA");
  // The fallback unit cost is gross cost plus fixed cost.
  BigDecimal costbru=articleQuery.getBigDecimal ("COSTEBRUTO").add
    (articleQuery.getBigDecimal ("COSTEFIJO"));

  showProgress ("Artículo:  "+art_cod);

  // The else below belongs to the inner if, so articles without purchase lines are skipped
  // entirely; articles without a serie type get one allocation for their total stock, the others
  // one per serie row.
  if (hasPurchases (art_cod))
  if (articleQuery.get ("SERTIP")==null)
    {
    SQLRow row=lookupStock (art_cod);
    BigDecimal stkuni=row.getBigDecimal ("STOCKUNI");

    // Zero or negative stock leaves nothing to spread.
    if (stkuni.signum()>0)
      allocatePurchases (supplier,art_cod,unicaja,costbru,null,stkuni,row.getInt ("STOCKCAJ"));
    }
  else
    {
    loadSeries (art_cod,unicaja);

    SQLRow row;

    while (null!=(row=serieLookup.nextRow()))
      allocatePurchases (supplier,art_cod,unicaja,costbru,row.getString ("ARTSERIE"),
        row.getBigDecimal ("STOCKUNI"),row.getInteger ("STOCKCAJ").intValue());
    }

  // The cursor moves only here, so every path through the loop body must reach this line.
  articleQuery.next();
  }
}

//----------------------------------------------------------------------------

private boolean hasPurchases (String art_cod) throws SQLException
{
final String QUERY=
  "SELECT ARTICULO "+
  "FROM COMALBLIN "+
  "ORDER BY ARTICULO INDEX ARTICULO=?";

// Prepared once and reused for every article until close; a fetch size of one suffices since only
// the existence of a row matters.
if (existsStmt==null)
  {
  existsStmt=prepareStatement2 (QUERY);
  existsStmt.setFetchSize (1);
  }

existsStmt.setObject (1,art_cod);
  
return existsStmt.executeQuery().next();
}

//----------------------------------------------------------------------------

private void createStockTable() throws SQLException
{
try (Statement stmt=createStatement2())
  {
  // Holds one accumulated row per supplier, article and serie; supplier 0 collects stock that no
  // purchase line accounts for.
  stmt.executeUpdate (
    "CREATE TABLE #STOCK ("+
      "PROVEEDOR INTEGER NOT NULL,"+
      "ARTICULO  CHAR(15) NOT NULL,"+
      "SERIE     CHAR(15) NOT NULL,"+
      "UNIDADES  DECIMAL(3) NOT NULL,"+
      "CAJAS     INTEGER NOT NULL,"+
      "IMPORTE   DECIMAL(6) NOT NULL,"+
      "PRIMARY KEY (PROVEEDOR,ARTICULO,SERIE)"+
    ")");
  }
}

//----------------------------------------------------------------------------

private void openArticleQuery (String nomcod1,String nomcod2,String family,Boolean ser,XArray tipos)
{
StringBuilder query=new StringBuilder();

query.append ("SELECT CODIGO,SERTIP,UNICAJA,COSTEBRUTO,COSTEFIJO ");
query.append ("FROM ARTICULOS");
// With a type list, TIPOS_COMPROBAR takes the two parameters bound after newQuery, and the WHERE
// condition keeps only articles that pass it.
if (tipos!=null) query.append (",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
query.append (" WHERE PSTOCKN<>NULL");
if (tipos!=null) query.append (" AND TIPOS_COMPROBAR");

if (family!=null)
  query.append (" ORDER BY FAMILIA,CODIGO");
else query.append (" ORDER BY CODIGO");

// The INDEX clause lists the family equality first when given, then the exclusive lower and upper
// code bounds; family F with bounds A and M gives INDEX FAMILIA='F',CODIGO>'A',CODIGO<'M'.
if (nomcod1!=null || nomcod2!=null || family!=null)
  {
  ArrayList list=new ArrayList<String>();

  // Quotes are doubled so the values stay literals
  if (family!=null) list.add ("FAMILIA='"+family.replace ("'","''")+"'");
  if (nomcod1!=null) list.add ("CODIGO>'"+nomcod1.replace ("'","''")+"'");
  if (nomcod2!=null) list.add ("CODIGO<'"+nomcod2.replace ("'","''")+"'");

  query.append (" INDEX "+list.get (0));

  for (int i=1; i<list.size(); i++)
    query.append ((","+list.get (i)));
  }

articleQuery=newQuery (query.toString());

// Parameters exist only when the type check was added to the text.
if (tipos!=null)
  {
  articleQuery.set (1,ser);
  articleQuery.set (2,tipos);
  }

articleQuery.run();
}

//----------------------------------------------------------------------------

private void loadSeries (String art_cod,BigDecimal unicaja)
{
// Created once, initialised from this source with copyFrom, and opened again for each article.
if (serieLookup==null)
  {
  serieLookup=new SerialStockLookup();
  serieLookup.copyFrom(this);
  }

serieLookup.open (art_cod,unicaja);
}

//----------------------------------------------------------------------------
// Spreads the current stock over the most recent purchase lines

private void allocatePurchases
  (Integer supplier,String art_cod,BigDecimal unicaja,BigDecimal costbru,
   String art_serie,BigDecimal stkuni,int stkcaj) throws SQLException
{
// Purchase lines come newest first for the article and serie, so stock is attributed to the latest
// purchases.
if (purchaseStmt==null)
  {
  StringBuilder query=new StringBuilder();
 
  query.append ("SELECT PROVEEDOR,UNIDADES,CAJAS,COSTEMC ");
  query.append ("FROM COMALBLIN ");
  query.append ("ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC ");
  query.append ("INDEX ARTICULO=?,ARTSERIE=?");
 
  purchaseStmt=prepareStatement2 (query.toString());
  }

purchaseStmt.setObject (1,art_cod);
purchaseStmt.setObject (2,art_serie);
ResultSet rset=purchaseStmt.executeQuery();

while (stkuni.signum()>0 && rset.next())
  {
  BigDecimal clinuni=rset.getBigDecimal ("UNIDADES");

  // Each line's units are taken from the remaining stock; when that overshoots, the line counts
  // only what was left. With stock 10 and lines of 6 then 7 units, the first takes 6 (4 left), the
  // second gives -3, so it takes 7-3=4 and stock becomes zero, ending the loop.
  stkuni=stkuni.subtract (clinuni);

  if (stkuni.signum()<0)
    {
    clinuni=clinuni.add (stkuni);
    stkuni=Numbers.ZERO;
    }

  // The article's box count drops by the boxes given to this line, so any leftover boxes go with
  // the leftover units.
  Integer clincaj=boxesFor (clinuni,unicaja,(Integer)rset.getObject ("CAJAS"));
  stkcaj-=clincaj.intValue();
  Integer pro_cod=(Integer)rset.getObject ("PROVEEDOR");
  BigDecimal costeu=rset.getBigDecimal ("COSTEMC");
  // A line whose cost has not been worked out yet (COSTEMC null) is valued at the article's cost.
  if (costeu==null)
    costeu=costbru;

  // Lines of other suppliers still consume stock above, so a filtered report shows only that
  // supplier's share of the newest lines.
  if (matchesSupplier (supplier,pro_cod))
    upsertStock (pro_cod,art_cod,art_serie,clinuni,clincaj,costeu);
  }

// Stock not covered by any purchase line goes to supplier 0 at the article cost, and only when no
// supplier filter is set.
if (supplier==null && stkuni.signum()>0)
  upsertStock (Integer.valueOf (0),art_cod,art_serie,stkuni,Integer.valueOf (stkcaj),costbru);
}

//----------------------------------------------------------------------------

protected boolean matchesSupplier (Integer supplier,Integer pro_cod)
{
// A null filter accepts every supplier.
return supplier==null || supplier.equals (pro_cod);
}

//----------------------------------------------------------------------------

public static Integer boxesFor (BigDecimal stkuni,BigDecimal unicaja,Integer stkcaj)
{
// A null count from StockLookup.boxCount becomes zero so callers can unbox it.
Integer boxes=StockLookup.boxCount (stkuni,unicaja,stkcaj);
return (boxes==null? Integer.valueOf (0): boxes);
}

//----------------------------------------------------------------------------

private SQLRow lookupStock (String art_cod) throws SQLException
{
// Created once and reused; computeStock prepares the article's stock, read back as its first row
// with STOCKUNI and STOCKCAJ.
if (stockLookup==null)
  {
  stockLookup=new StockLookup();
  stockLookup.copyFrom(this);
  }

stockLookup.computeStock (art_cod);
return stockLookup.nextRow();
}

//----------------------------------------------------------------------------

private void upsertStock
  (Integer pro_cod,String art_cod,String art_serie,
   BigDecimal unidades,Integer cajas,BigDecimal costeu) throws SQLException
{
// Value is units times unit cost rounded half up to six decimals, so 3 units at 1.2345675 give
// 3.7037025, stored as 3.703703.
BigDecimal importe=unidades.multiply (costeu).setScale (6,RoundingMode.HALF_UP);

if (updateStmt==null)
  updateStmt=prepareStatement2 (
    "UPDATE #STOCK "+
    "SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+? "+
    "WHERE PROVEEDOR=? AND ARTICULO=? AND SERIE=?");

// Adds to an existing row for the key first; a new row is inserted only when no row was updated.
if (bindAndUpdate (updateStmt,pro_cod,art_cod,art_serie,unidades,cajas,importe))
  return;

// The insert column list follows the same order as the update's parameters, so bindAndUpdate binds
// both alike.
if (insertStmt==null)
  insertStmt=prepareInsert ("#STOCK",
    "UNIDADES","CAJAS","IMPORTE","PROVEEDOR","ARTICULO","SERIE");

// An insert that affects no row is reported as an SQLException.
if (!bindAndUpdate (insertStmt,pro_cod,art_cod,art_serie,unidades,cajas,importe))
  throw new SQLException();
}

//----------------------------------------------------------------------------

private boolean bindAndUpdate
  (PreparedStatement stmt,Integer pro_cod,String art_cod,String art_serie,
   BigDecimal unidades,Integer cajas,BigDecimal importe) throws SQLException
{
// Binding order is units, boxes, value, then supplier, article and serie, matching both statements
// built in upsertStock.
int i=1;

stmt.setObject (i++,unidades);
stmt.setObject (i++,cajas);
stmt.setObject (i++,importe);
stmt.setObject (i++,pro_cod);
stmt.setObject (i++,art_cod);
// A null serie is stored as an empty string because SERIE is NOT NULL in #STOCK.
stmt.setObject (i++,art_serie==null? "": art_serie);
return stmt.executeUpdate()>0;
}

//----------------------------------------------------------------------------
// Lectura de #STOCK
//----------------------------------------------------------------------------

private void openStockQuery (Iterator it)
{
// The second pass carries only the by-serie flag.
bySerie=(Boolean)it.next();
assert !it.hasNext();

StringBuilder query=new StringBuilder();

query.append ("SELECT PROVEEDOR,P.NOMBREF,ARTICULO,");
query.append ("A.NOMBRE,A.ESCALAC,SERIE,CAJAS,UNIDADES,IMPORTE ");
query.append ("FROM #STOCK,CONTACTOS P,ARTICULOS A ");
// The *= outer joins keep #STOCK rows without a matching supplier contact, such as supplier 0;
// rows with no units are dropped, which keeps the price division in nextRow off zero.
query.append ("WHERE 'P'*=P.TIPO AND PROVEEDOR*=P.CODIGO ");
query.append ("AND ARTICULO=A.CODIGO AND UNIDADES>0 ");
// Ordering by supplier and article keeps rows of one article together, which the merging in
// nextRow relies on.
query.append ("ORDER BY PROVEEDOR,ARTICULO,SERIE");

stockQuery=newQuery (query.toString());
stockQuery.run();
}

//----------------------------------------------------------------------------

@Override
public SQLRow nextRow()
{
if (!stockQuery.hasNext()) return null;

Integer pro_cod=stockQuery.getInteger ("PROVEEDOR");
String pro_nom=stockQuery.getString ("P.NOMBREF");
String art_cod=stockQuery.getString ("ARTICULO");
String serie=stockQuery.getString ("SERIE");
int caj_tot=stockQuery.getInt ("CAJAS");
BigDecimal uni_tot=stockQuery.getBigDecimal ("UNIDADES");
BigDecimal imp_tot=stockQuery.getBigDecimal ("IMPORTE");
int decimales=stockQuery.getInt ("A.ESCALAC");

// Supplier 0 is the bucket for stock no purchase line covers and gets a fixed name.
if (pro_cod.intValue()==0) pro_nom="Sin proveedor";
// An empty serie is the empty string stored for articles without serie.
if (!bySerie || serie.length()==0) serie=null;

outputRow.set ("PROVEEDOR",pro_cod);
outputRow.set ("PRO_NOM",pro_nom);
outputRow.set ("ARTICULO",art_cod);
outputRow.set ("ART_NOM",stockQuery,"A.NOMBRE");
outputRow.set ("SERIE",serie);

stockQuery.next();

// Without the serie split, following rows with the same supplier and article are added into this
// one and their series are dropped.
if (!bySerie)
while (stockQuery.hasNext() &&
  pro_cod.equals (stockQuery.get ("PROVEEDOR")) &&
  art_cod.equals (stockQuery.get ("ARTICULO")))
  {
  caj_tot+=stockQuery.getInt ("CAJAS");
  uni_tot=uni_tot.add (stockQuery.getBigDecimal ("UNIDADES"));
  imp_tot=imp_tot.add (stockQuery.getBigDecimal ("IMPORTE"));
  stockQuery.next();
  }

// Unit price is value over units rounded half up to the article's ESCALAC decimals; value 28 over
// 10 units with 2 decimals gives 2.80.
BigDecimal costeu=imp_tot.divide (uni_tot,decimales,RoundingMode.HALF_UP);

outputRow.set ("CAJAS",Integer.valueOf (caj_tot));
outputRow.set ("UNIDADES",uni_tot);
outputRow.set ("PRECIO",costeu);
outputRow.set ("IMPORTE",imp_tot);
return outputRow;
}

//----------------------------------------------------------------------------

@Override
public void close() throws SQLException
{
// Each statement and query is closed and its field cleared, so the next pass creates it again
// lazily; the two lookup objects are closed but their fields are kept.
closeResource (articleQuery);
articleQuery=null;
closeResource (existsStmt);
existsStmt=null;
closeResource (purchaseStmt);
purchaseStmt=null;
closeResource (updateStmt);
updateStmt=null;
closeResource (insertStmt);
insertStmt=null;
closeResource (stockQuery);
stockQuery=null;
closeResource (stockLookup);
closeResource (serieLookup);
}

//----------------------------------------------------------------------------

}
