/*
 * Produces the rows of a packing-list report for one delivery note. run opens a header query and a
 * line query, and nextRow hands out every header row first, then the line rows grouped by pack
 * (BULTO). Both queries fill one shared row type, which is split into a header block, a line block
 * and a trailing FIN column that neither query selects. The line query takes its language from the
 * current header row, so the header query must be opened first. In compact mode loadNextPack reads
 * one pack ahead and folds identical consecutive packs into the first, holding the look-ahead in
 * nextPack between calls.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

public
class DeliveryNote3 extends TypedConnection
{
 /**
  * Read by readHeader, which advances it; nextRow returns header rows for as long as it has any
  * left.
  */
 private SQLQuery	headerQuery;
 private SQLQuery	lineQuery;
 /**
  * Column names compared row by row when deciding whether two packs are equal; openHeaderQuery
  * rebuilds the list from the format's flags.
  */
 @SuppressWarnings ("unchecked")
 private ArrayList	extras = new ArrayList ();
 /**
  * Taken from the fifth run parameter; when true, equal consecutive packs are merged into one.
  */
 private boolean	compact;
 /**
  * Pack being handed out by nextRow, which removes its rows from the front one at a time.
  */
 @SuppressWarnings ("unchecked")
 private LinkedList	currentPack = new LinkedList ();
 /**
  * Look-ahead pack read while testing for a merge; when it does not merge it is kept here and
  * becomes currentPack on the next loadNextPack.
  */
 @SuppressWarnings ("unchecked")
 private LinkedList	nextPack = new LinkedList ();
 
 /**
  * Names of the first block of rowType columns, in the order the header query selects them and
  * readHeader copies them.
  */
 @SuppressWarnings ("unchecked")
 private static
 final ArrayList headerColumns = new ArrayList ();
 /**
  * Names of the second block, selected by the line query and copied by readLine.
  */
 @SuppressWarnings ("unchecked")
 private static
 final ArrayList lineColumns = new ArrayList ();

 private static
 final SQLRowType rowType = new SQLRowType ();
 static
 {
  // The prefixes match the table aliases in the two queries; L. means LOGOTIPOS in the header
  // query but VENALBLIN in the line query, so L.IMAGEN and L.ARTICULO come from different tables.
  String C = "C." ;
  String T = "T." ;
  String L = "L." ;
  String M = "M." ;
  String A = "A." ;
  String F = "F." ;
  String R = "R." ;
  String I = "I." ;

  rowType.add ("ANYO"		, Types.INTEGER);
  rowType.add ("SERIE"	, Types.CHAR);
  rowType.add ("NUMERO"	, Types.INTEGER);
  rowType.add ("FACANYO"	, Types.INTEGER);
  rowType.add ("FACSERIE"	, Types.CHAR);
  rowType.add ("FACNUMERO"	, Types.INTEGER);
  rowType.add ("REFERENCIA"	, Types.CHAR);
  rowType.add ("FECHAPACK"	, Types.DATE);
  rowType.add ("TEXTOPACK"	, Types.CHAR);
  rowType.add ("BULTOS"	, Types.INTEGER);
  rowType.add ("PESO"		, Types.DECIMAL);
  rowType.add ("VOLUMEN"	, Types.CHAR);
  rowType.add (C+"NOMBREF"	, Types.CHAR);
  rowType.add (C+"NOMBREC"	, Types.CHAR);
  rowType.add (T+"NOMBREF"	, Types.CHAR);
  rowType.add (F+"CLIENTE"	, Types.CHAR);
  rowType.add (F+"ALBARAN"	, Types.CHAR);
  rowType.add (F+"FACTURA"	, Types.CHAR);
  rowType.add (F+"FECHA"	, Types.CHAR);
  rowType.add (F+"REFERENCIA"	, Types.CHAR);
  rowType.add (F+"ATRANSPORTE", Types.CHAR);
  rowType.add (F+"BULTOS"	, Types.CHAR);
  rowType.add (F+"PESO"	, Types.CHAR);
  rowType.add (F+"VOLUMEN"	, Types.CHAR);
  rowType.add (F+"PAGINA"	, Types.CHAR);
  rowType.add (F+"BULTO"	, Types.CHAR);
  rowType.add (F+"SUREFERENCIA", Types.CHAR);
  rowType.add (F+"ARTICULO"	, Types.CHAR);
  rowType.add (F+"ARTSERIE"	, Types.CHAR);
  rowType.add (F+"CONCEPTO"	, Types.CHAR);
  rowType.add (F+"CAJAS"	, Types.CHAR);
  rowType.add (F+"UNIDADES"	, Types.CHAR);
  rowType.add (F+"MEDIDA"	, Types.CHAR);
  rowType.add (F+"XALBARAN"	, Types.BIT);
  rowType.add (F+"XFACTURA"	, Types.BIT);
  rowType.add (F+"XSUREFERENCIA", Types.BIT);
  rowType.add (F+"XARTICULO"	, Types.BIT);
  rowType.add (F+"XARTSERIE"	, Types.BIT);
  rowType.add (F+"XCAJAS"	, Types.BIT);
  rowType.add (F+"XUNIDADES"	, Types.BIT);
  rowType.add (F+"XMEDIDA"	, Types.BIT);
  rowType.add (F+"TITULO"	, Types.CHAR);
  rowType.add (F+"XTITULO"	, Types.BIT);
  rowType.add (F+"PAUTADO"	, Types.BIT);
  rowType.add (F+"AHORRAR"	, Types.BIT);
  rowType.add (F+"LENGUAJE"	, Types.CHAR);
  rowType.add (F+"FFECHA"	, Types.CHAR);
  rowType.add (F+"COMADECIMAL", Types.BIT);
  rowType.add (F+"FONTOBSERV"	, Types.CHAR);
  rowType.add (F+"OBSERV"	, Types.CHAR);
  rowType.add (F+"PIE1"	, Types.CHAR);
  rowType.add (F+"PIE2"	, Types.CHAR);
  rowType.add (F+"ARTIDIOMA"	, Types.CHAR);
  rowType.add (F+"PAGMARSUP"	, Types.INTEGER);
  rowType.add (F+"PAGMARIZQ"	, Types.INTEGER);
  rowType.add (F+"PAGMARINF"	, Types.INTEGER);
  rowType.add (F+"PAGMARDER"	, Types.INTEGER);
  rowType.add (F+"COLOR"	, Types.BIT);
  rowType.add (L+"IMAGEN"	, Types.BINARY);
  rowType.add (M+"MEMBRETN"	, Types.CHAR);
  rowType.add (M+"MEMBRETR"	, Types.CHAR);

  // columns read from the header query
  for (int i = 1; i <= rowType .getColumnCount (); i += 1)
   headerColumns .add (rowType .getName (i));

  // Everything added from here up to FIN belongs to the line query; the loop below starts after
  // the header block, so the two lists never overlap.
  rowType.add ("BULTO"	, Types.INTEGER);
  rowType.add ("UNIDADES"	, Types.DECIMAL);
  rowType.add (A+"UNICAJA"	, Types.DECIMAL);
  rowType.add (A+"MEDIDA"	, Types.CHAR);
  rowType.add (R+"REFERENCIA"	, Types.CHAR);
  rowType.add (L+"ARTICULO"	, Types.CHAR);
  rowType.add (L+"ARTSERIE"	, Types.CHAR);
  rowType.add (L+"NOMBRE"	, Types.CHAR);
  rowType.add (A+"NOMBRE"	, Types.CHAR);
  rowType.add (A+"DESCRIP"	, Types.CHAR);
  rowType.add (I+"DESCRIP"	, Types.CHAR);
  rowType.add (L+"OBSERV"	, Types.CHAR);

  // columns read from the line query
  for (int i = headerColumns .size () + 1; i <= rowType .getColumnCount (); i += 1)
   lineColumns .add (rowType .getName (i));
  
  // FIN is filled by neither query; loadNextPack sets it only on the rows of a pack that absorbed
  // later packs.
  rowType.add ("FIN"		, Types.INTEGER);
 }

 public
 DeliveryNote3 ()
 {
  setRowType (rowType);
 }

 @Override
 public void
 run (XArray param)
 {
  // Parameters are positional: year, series and number of the note, the format code matched
  // against F.CODIGO, and the compact flag; a value of another type makes its cast throw
  // ClassCastException.
  Iterator p = param .iterator ();
  Integer  anyo	    = (Integer) p.next ();
  String   serie    = (String)  p.next ();
  Integer  numero   = (Integer) p.next ();
  Integer  forAlbOp = (Integer) p.next ();
  compact = ((Boolean) p.next ()) .booleanValue ();
  assert !p.hasNext ();

  // Order matters: openLineQuery binds F.ARTIDIOMA from the header query's current row.
  openHeaderQuery (anyo, serie, numero, forAlbOp);
  openLineQuery (anyo, serie, numero);
 }

 private void
 openHeaderQuery
 (final Integer anyo, final String serie, final Integer numero, final Integer forAlbOp)
 {
  StringBuilder sb = new StringBuilder ();
  sb .append ("SELECT ");
  for (String column: (ArrayList <String>) headerColumns)
   sb .append (column + ",");
  // Drops the trailing comma; headerColumns is filled in the static block, so at least one column
  // and its comma are always present.
  sb .setLength (sb .length () - 1);
  sb .append (" FROM VENALBARANES,CONTACTOS C,CONTACTOS T,");
  sb .append ("FORVENALBPACK F,LOGOTIPOS L,MEMBRETES M ");
  sb .append (" WHERE ANYO=? AND SERIE=? AND NUMERO=? AND ?=F.CODIGO");
  sb .append (" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
  sb .append (" AND 'A'*=T.TIPO AND ATRANSPORTE*=T.CODIGO");
  sb .append (" AND F.LOGOTIPO=L.CODIGO AND F.MEMBRETE=M.CODIGO");

  // Placeholders are numbered in order of appearance: year, series, number, then the format code.
  int index = 1;
  headerQuery = newQuery (sb .toString ());
  headerQuery . set (index++, anyo);
  headerQuery . set (index++, serie);
  headerQuery . set (index++, numero);
  headerQuery . set (index++, forAlbOp);
  headerQuery . run ();

  // columns that must match for two packs to be merged
  extras . clear ();
  // Article code and name are always compared; series and units are added only when the format's
  // flags on the current header row are set.
  extras . add ("L.ARTICULO");
  extras . add ("L.NOMBRE");
  // The extras are rebuilt each time open is called, so reopening the same object does not keep
  // entries from an earlier run.
  if (headerQuery . getBoolean ("F.XARTSERIE"))
   extras . add ("L.ARTSERIE");
  if (headerQuery . getBoolean ("F.XUNIDADES"))
   extras . add ("UNIDADES");
 }

 private void
 openLineQuery
 (final Integer anyo, final String serie, final Integer numero)
 {
  StringBuilder sb = new StringBuilder ();
  sb .append ("SELECT ");
  for (String column: (ArrayList <String>) lineColumns)
   sb .append (column + ",");
  sb .setLength (sb .length () - 1);
  sb .append (" FROM VENALBPACK,VENALBLIN L,");
  sb .append ("ARTICULOS A,ARTIDIOMAS I,CLIREFART R ");
  sb .append ("WHERE ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO ");
  sb .append ("AND LINEA=L.LINEA AND L.ARTICULO=A.CODIGO ");
  sb .append ("AND L.ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA ");
  sb .append ("AND L.CLIENTE*=R.CLIENTE AND L.ARTICULO*=R.ARTICULO ");
  // Ordering by BULTO keeps each pack's lines together, which readPack relies on to cut the stream
  // into packs.
  sb .append ("ORDER BY ANYO,SERIE,NUMERO,BULTO,LINEA ");
  sb .append ("INDEX ANYO=?,SERIE=?,NUMERO=?");

  // The language placeholder comes before the INDEX clause in the text, so it is bound first,
  // followed by year, series and number.
  int index = 1;
  lineQuery = newQuery (sb .toString ());
  lineQuery . set (index++, headerQuery .get ("F.ARTIDIOMA"));
  lineQuery . set (index++, anyo);
  lineQuery . set (index++, serie);
  lineQuery . set (index++, numero);
  lineQuery . run ();
 }

 private
 SQLRow readLine ()
 {
  // Copies only the line columns into a fresh row and then advances, so each call uses up exactly
  // one line; header columns are not set in line rows.
  SQLRow row = new SQLRow (rowType);
  for (String column: (ArrayList <String>) lineColumns)
   row . set (column, lineQuery);
  lineQuery . next ();
  return row;
 }

 public
 void readPack (LinkedList pack)
 {
  // Reads the run of consecutive lines sharing the current BULTO; with no lines left the pack
  // stays empty, which loadNextPack takes as the end of the data.
  if (lineQuery .hasNext ())
  {
   assert pack .isEmpty ();
   int bultoActual = lineQuery .getInt ("BULTO");
   pack .add (readLine ());
   while (lineQuery.hasNext () &&
	  bultoActual == lineQuery.getInt ("BULTO"))
   {
    pack .add (readLine ());
   }
  }
 }

 // In compact mode consecutive packs with the same lines are merged,
 // FIN holding the number of the last merged pack.
 public
 void loadNextPack ()
 {
  // Uses the held look-ahead pack if there is one, otherwise reads a fresh pack; currentPack is
  // left empty only when no lines remain.
  assert currentPack .isEmpty ();
  if (nextPack .isEmpty ())
  {
   if (!lineQuery .hasNext ())
    return;
   readPack (currentPack);
  }
  else
  {
   currentPack .addAll (nextPack);
   nextPack .clear ();
  }
  if (!compact)
   return;

  // Example: packs 3 and 4 each have two lines with equal extras, so pack 4 is dropped and both
  // rows of pack 3 get FIN 4; pack 5 is then compared against bultoActual 4.
  int bultoActual = ((SQLRow) currentPack .getFirst ()) .getInt ("BULTO");

  while (true)
  {
   readPack (nextPack);
   if (nextPack .isEmpty ())
    break;
   // A pack of another size or a gap in the pack numbers ends the merge, and the look-ahead stays
   // in nextPack for the next call.
   if (currentPack .size () != nextPack .size ())
    break;

   int bultoSiguiente = ((SQLRow) nextPack .getFirst ()) .getInt ("BULTO");
   if (bultoActual + 1 != bultoSiguiente)
    break;

   // Both packs have the same size here, so the iterators run out together and rows are compared
   // in line order.
   for (Iterator < SQLRow> i = currentPack .iterator (),
			   j = nextPack    .iterator ();
	i.hasNext () ||
	j.hasNext (); )
   {
    SQLRow l_row = i .next ();
    SQLRow n_row = j .next ();
    for (String column: (ArrayList <String>) extras)
    {
     if (!valuesEqual (l_row.get (column), n_row.get (column)))
     {
      // On the first difference the look-ahead is kept in nextPack, and currentPack keeps whatever
      // merges were already made.
      return;
     }
    }
   }
   // The matching pack's rows are discarded; only currentPack's rows, with FIN raised, reach
   // nextRow.
   nextPack .clear ();
   bultoActual += 1;
   for (SQLRow row: (LinkedList <SQLRow>) currentPack)
    row . set ("FIN", bultoActual);
  }
 }

 private
 SQLRow readHeader ()
 {
  SQLRow row = new SQLRow (rowType);
  for (String column: (ArrayList <String>) headerColumns)
   row . set (column, headerQuery);
  headerQuery . next ();
  return row;
 }

 @Override
 public
 SQLRow nextRow ()
 {
  // All header rows come before any line row; null is returned once no header rows, no pack rows
  // and no lines are left.
  if (headerQuery .hasNext ())
  {
   return readHeader ();
  }
  if (currentPack .isEmpty ())
  {
   loadNextPack ();
  }
  return currentPack .isEmpty ()? null:
         (SQLRow) currentPack .removeFirst ();
 }

 @Override
 public
 void close ()
 throws SQLException
 {
  // Fields are nulled after closing, so the object holds no closed query.
  closeResource (headerQuery);
  headerQuery = null;
  closeResource (lineQuery);
  lineQuery = null;
 }
}
