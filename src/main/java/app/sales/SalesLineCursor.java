/*
 * Produces summary rows of units sold or bought and their amounts for each article and contact
 * pair, and can split them by date and document. run reads seventeen positional arguments, fixes
 * the row shape and the sort order, then opens one SQL query over delivery-note lines. For
 * customers it also opens queries over point-of-sale tickets and job materials, and every query is
 * sorted by the same keys. nextRow merges these queries by always reading the one whose current
 * row sorts lowest, and folds consecutive rows with the same key pair into the shared current row.
 * run must come before nextRow, and close releases every query and the reference statement.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Secuencial de resumen de ventas o compras por artículo y contacto
 * (con posibilidad de detallar por FECHA y DOCUMENTO)
 */
public class SalesLineCursor extends TypedConnection {

   /**
    * Sorted queries over delivery lines, tickets and job materials; the last two stay null unless
    * the party is a customer, and currentCursor skips null ones.
    */
   private SQLQuery deliveryQuery;
   private SQLQuery ticketQuery;
   private SQLQuery jobQuery;
   /**
    * Prepared lazily by loadReference and reused for every row of a run; close resets it so the
    * next run prepares it again.
    */
   private PreparedStatement refStatement;
   /**
    * Three column names used both in the ORDER BY of every query and by currentCursor; both must
    * follow the same order or the merge would interleave rows wrongly.
    */
   private String[] sortKeys;
   /**
    * Single output row object reused by every nextRow call; its columns depend on withReference
    * and detailed.
    */
   private SQLRow current;
   /**
    * defineRowType treats whichever of keyKindA and keyKindB is not ARTICULO as partyKind, and
    * rejects any party other than CLIENTE or PROVEEDOR.
    */
   private String keyKindA;
   private String keyNameColumn;
   /**
    * CLIENTE or PROVEEDOR; it selects the line, header and type tables, the join, the contact
    * letter and the price scale column.
    */
   private String partyKind;
   private String typeTable;
   private String keyKindB;
   private String otherNameColumn;
   private String lineTable;
   private String headerTable;
   private String joinCondition;
   private boolean grossPrices;
   private boolean withReference;
   /**
    * Three states: null gives only totals; true gives one row per date, document, price and
    * discount; false gives totals plus the last document with positive units, its units and its
    * price.
    */
   private Boolean detailed;
   /**
    * Last keyKindA value written to current; run resets it so the first row of a new run always
    * writes the header columns.
    */
   private Object key;

   @Override
   public void run(XArray args) throws SQLException {
      // Arguments are positional and read in this fixed order; a missing element makes next throw
      // NoSuchElementException, and an extra one trips the assertion.
      Iterator argsIterator = args.iterator();
      keyKindA = (String) argsIterator.next();
      keyKindB = (String) argsIterator.next();
      String minArticle = (String) argsIterator.next();
      String maxArticle = (String) argsIterator.next();
      String familyFilter = (String) argsIterator.next();
      XDate af = XDate.get(argsIterator.next());
      XDate bf = XDate.get(argsIterator.next());
      Integer partyFilter = (Integer) argsIterator.next();
      Integer agentFilter = (Integer) argsIterator.next();
      Integer projectFilter = (Integer) argsIterator.next();
      grossPrices = ((Boolean) argsIterator.next()).booleanValue();
      // detailed keeps its null state because null selects the plain summary; the other two flags
      // are unboxed and must not be null.
      detailed = (Boolean) argsIterator.next();
      withReference = ((Boolean) argsIterator.next()).booleanValue();
      // selector y tipos de artículo
      Boolean selectorArt = (Boolean) argsIterator.next();
      XArray ta = (XArray) argsIterator.next();
      // selector y tipos de contacto
      Boolean selectorCli = (Boolean) argsIterator.next();
      XArray tc = (XArray) argsIterator.next();
      assert !argsIterator.hasNext();
      assert agentFilter == null || "CLIENTE".equals(keyKindA)
            || "CLIENTE".equals(keyKindB);
      // Se cierra la pregunta anterior
      close();
      key = null;
      // Se definen las propiedades varias
      defineRowType();
      setSortOrder(partyFilter);
      openLineQuery(minArticle, maxArticle, familyFilter, af, bf,
            partyFilter, agentFilter, projectFilter, selectorArt, ta,
            selectorCli, tc);
      if ("CLIENTE".equals(partyKind)) {
         // The ticket query has no project condition, so tickets are left out entirely when a
         // project filter is given; job materials filter on A.PROYECTO instead.
         if (projectFilter == null)
            openTicketQuery(minArticle, maxArticle, familyFilter, af, bf,
                  partyFilter, agentFilter, selectorArt, ta, selectorCli,
                  tc);
         openJobQuery(minArticle, maxArticle, familyFilter, af, bf,
               partyFilter, agentFilter, projectFilter, selectorArt, ta,
               selectorCli, tc);
      }
   }

   private void defineRowType() throws SQLException {
      if (keyKindA.equals("ARTICULO")) {
         keyNameColumn = "T.NOMBRE";
         otherNameColumn = "C.NOMBREF";
         partyKind = keyKindB;
      } else {
         keyNameColumn = "C.NOMBREF";
         otherNameColumn = "T.NOMBRE";
         partyKind = keyKindA;
      }
      if (partyKind.equals("CLIENTE")) {
         typeTable = "CLITIPOS";
         lineTable = "VENALBLIN";
         headerTable = "VENALBARANES A";
         joinCondition = "ANYO=A.ANYO AND SERIE=A.SERIE AND NUMERO=A.NUMERO";
      } else if (partyKind.equals("PROVEEDOR")) {
         typeTable = "PROTIPOS";
         lineTable = "COMALBLIN";
         headerTable = "COMALBARANES A";
         joinCondition = "PROVEEDOR=A.PROVEEDOR"
               + " AND FECHA=A.FECHA AND NUMERO=A.NUMERO";
      } else {
         // Any other party ends the run here, before any query is opened.
         throw new SQLException();
      }
      SQLRowType rowType = new SQLRowType();
      rowType.add("ARTICULO", Types.CHAR);
      rowType.add("T.NOMBRE", Types.CHAR);
      if (withReference)
         rowType.add("SUREFERENCIA", Types.CHAR);
      // The party column is named after the party itself, so rows expose CLIENTE or PROVEEDOR as
      // an integer code.
      rowType.add(partyKind, Types.INTEGER);
      rowType.add("C.NOMBREF", Types.CHAR);
      rowType.add("UNIDADES", Types.DECIMAL);
      rowType.add("IMPORTE", Types.DECIMAL);
      if (detailed != null) {
         rowType.add("FECHA", Types.DATE);
         rowType.add("DOCUMENTO", Types.CHAR);
         rowType.add("PRECIO", Types.DECIMAL);
         if (detailed.booleanValue())
            rowType.add("DESCUENTO", Types.DECIMAL);
         else
            rowType.add("XUNIDADES", Types.DECIMAL);
      }
      current = newRowOf(rowType);
   }

   /**
    * The party leads when it is the grouping key or is fixed by a filter; with a single party, the
    * party-first order still groups rows by article. Example: keys ARTICULO and CLIENTE with no
    * filter give ARTICULO, CLIENTE, FECHA; with party filter 12 they give CLIENTE, ARTICULO,
    * FECHA.
    */
   private void setSortOrder(Integer partyFilter) {
      if (keyKindA.equals(partyKind) || partyFilter != null)
         sortKeys = new String[]{partyKind, "ARTICULO", "FECHA"};
      else
         sortKeys = new String[]{"ARTICULO", partyKind, "FECHA"};
   }

   /**
    * Builds and runs the SQL over delivery-note lines for the party. It selects the key and name
    * columns, the document parts, the price scale and the header discounts and exchange rate,
    * filters on every non-null argument, and orders by sortKeys.
    */
   private void openLineQuery(String minArticle, String maxArticle, String familyFilter, XDate af,
                              XDate bf, Integer partyFilter, Integer agentFilter,
                              Integer projectFilter, Boolean selectorArt, XArray ta,
                              Boolean selectorCli, XArray tc) throws SQLException {
      StringBuilder sb = new StringBuilder();
      // Se añaden las columnas constituyentes de la fila
      sb.append("SELECT ");
      sb.append(keyKindA + "," + keyNameColumn + ",");
      sb.append(keyKindB + "," + otherNameColumn + ",");
      // Sales lines add year and series to the document and use the sales scale, while purchase
      // lines use the purchase scale; these columns match what getRateLevel and describeDocument
      // read.
      if (lineTable.equals("VENALBLIN"))
         sb.append("ANYO,SERIE,T.ESCALAV,");
      else
         sb.append("T.ESCALAC,");
      sb.append("NUMERO,FECHA,UNIDADES,PRECIO,DESCUENTO,");
      sb.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
      sb.append("FROM " + lineTable + "," + headerTable);
      sb.append(",CONTACTOS C,ARTICULOS T");
      // Comprobación de tipos de artículo y de contacto
      if (ta != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('ARTTIPOS','ARTICULO',ARTICULO,?,?) ARTTIPOS");
      }
      if (tc != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('" + typeTable + "','" + partyKind + "',"
               + partyKind + ",?,?) " + typeTable);
      }
      // Unión de líneas con cabecera, contacto y artículo
      sb.append(" WHERE " + joinCondition);
      // Contacts are told apart by the first letter of the party: CLIENTE gives 'C'=C.TIPO and
      // PROVEEDOR gives 'P'=C.TIPO.
      sb.append(" AND '" + partyKind.charAt(0) + "'=C.TIPO");
      sb.append(" AND " + partyKind + "=C.CODIGO");
      sb.append(" AND ARTICULO=T.CODIGO");
      // Se excluyen las líneas sin artículo
      sb.append(" AND ARTICULO<>NULL");
      // Article and family bounds go through quoted, numeric filters are appended as numbers, and
      // dates are appended as quoted text from XDate's string form.
      if (minArticle != null)
         sb.append(" AND ARTICULO>=" + quoted(minArticle));
      if (maxArticle != null)
         sb.append(" AND ARTICULO<=" + quoted(maxArticle));
      if (familyFilter != null)
         sb.append(" AND T.FAMILIA=" + quoted(familyFilter));
      if (partyFilter != null)
         sb.append(" AND " + partyKind + "=" + partyFilter);
      if (agentFilter != null)
         sb.append(" AND A.REPRESENTANTE=" + agentFilter);
      if (projectFilter != null)
         sb.append(" AND A.PROYECTO=" + projectFilter);
      if (af != null)
         sb.append(" AND FECHA>='" + af + "'");
      if (bf != null)
         sb.append(" AND FECHA<='" + bf + "'");
      // The type checks are joined in as bare boolean terms named by their alias.
      if (ta != null)
         sb.append(" AND ARTTIPOS");
      if (tc != null)
         sb.append(" AND " + typeTable);
      sb.append(" ORDER BY " + joinStrings(sortKeys));
      // Rango de la cláusula INDEX según la primera clave de orden
      ArrayList indices = new ArrayList();
      if (sortKeys[0].equals(partyKind)) {
         if (partyFilter != null)
            indices.add(partyKind + "=" + partyFilter);
         if (minArticle != null || maxArticle != null) {
            // When both bounds are equal the article is fixed, so a date range can follow it;
            // otherwise only the article range is given.
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (af != null)
                  indices.add("FECHA>'" + af + "'");
               if (bf != null)
                  indices.add("FECHA<'" + bf + "'");
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else if (sortKeys[0].equals("ARTICULO")) {
         if (minArticle == null && maxArticle == null) {
            if (partyFilter != null) {
               indices.add(partyKind + "=" + partyFilter);
               if (af != null)
                  indices.add("FECHA>'" + af);
               if (bf != null)
                  indices.add("FECHA<'" + bf);
            }
         } else {
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (partyFilter != null) {
                  indices.add(partyKind + "=" + partyFilter);
                  if (af != null)
                     indices.add("FECHA>'" + af);
                  if (bf != null)
                     indices.add("FECHA<'" + bf);
               }
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else {
         throw new SQLException();
      }
      // The first range gets the INDEX keyword and the rest a comma. Example: sortKeys led by
      // CLIENTE, party 7 and both bounds X give INDEX CLIENTE=7,ARTICULO='X'.
      for (int i = 0; i < indices.size(); i++) {
         sb.append((i == 0) ? " INDEX " : ",");
         sb.append((String) indices.get(i));
      }
      deliveryQuery = newQuery(sb.toString());
      // Placeholder numbers follow the order of the FROM clause, so p counts up only for the type
      // checks that were added.
      int p = 1;
      if (ta != null) {
         deliveryQuery.set(p++, selectorArt);
         deliveryQuery.set(p++, ta);
      }
      if (tc != null) {
         deliveryQuery.set(p++, selectorCli);
         deliveryQuery.set(p++, tc);
      }
      deliveryQuery.run();
   }

   /**
    * Builds and runs the same kind of query over point-of-sale ticket lines for customers. It
    * selects no discount or exchange columns, which fieldValue supplies, and its agent filter
    * applies to A.VENDEDOR rather than A.REPRESENTANTE.
    */
   private void openTicketQuery(String minArticle, String maxArticle, String familyFilter, XDate af,
                                XDate bf, Integer partyFilter, Integer agentFilter,
                                Boolean selectorArt, XArray ta, Boolean selectorCli,
                                XArray tc) throws SQLException {
      StringBuilder sb = new StringBuilder();
      // Se añaden las columnas constituyentes de la fila
      sb.append("SELECT ALMACEN,A.CAJA,A.TIPO,A.NUMERO,");
      sb.append("FECHA,UNIDADES,PRECIO,DESCUENTO,");
      sb.append("CLIENTE,C.NOMBREF,ARTICULO,T.NOMBRE,T.ESCALAV ");
      sb.append("FROM TICKETSLIN,TICKETS A,CONTACTOS C,ARTICULOS T");
      // Comprobación de tipos de artículo y de cliente
      if (ta != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('ARTTIPOS','ARTICULO',ARTICULO,?,?) ARTTIPOS");
      }
      if (tc != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('CLITIPOS','CLIENTE',CLIENTE,?,?) CLITIPOS");
      }
      // Unión de líneas con cabecera, cliente y artículo
      sb.append(" WHERE TICKET=A.CODIGO");
      sb.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
      sb.append(" AND ARTICULO=T.CODIGO AND ARTICULO<>NULL");
      if (minArticle != null)
         sb.append(" AND ARTICULO>=" + quoted(minArticle));
      if (maxArticle != null)
         sb.append(" AND ARTICULO<=" + quoted(maxArticle));
      if (familyFilter != null)
         sb.append(" AND T.FAMILIA=" + quoted(familyFilter));
      if (partyFilter != null)
         sb.append(" AND CLIENTE=" + partyFilter);
      if (agentFilter != null)
         sb.append(" AND A.VENDEDOR=" + agentFilter);
      if (af != null)
         sb.append(" AND FECHA>='" + af + "'");
      if (bf != null)
         sb.append(" AND FECHA<='" + bf + "'");
      if (ta != null)
         sb.append(" AND ARTTIPOS");
      if (tc != null)
         sb.append(" AND CLITIPOS");
      // Ordered by the same sortKeys as the delivery query so that currentCursor can merge the
      // two.
      sb.append(" ORDER BY " + joinStrings(sortKeys));
      // Rango de la cláusula INDEX según la primera clave de orden
      ArrayList indices = new ArrayList();
      // sortKeys can name CLIENTE here because this query only runs when partyKind is CLIENTE.
      if (sortKeys[0].equals("CLIENTE")) {
         if (partyFilter != null)
            indices.add("CLIENTE=" + partyFilter);
         if (minArticle != null || maxArticle != null) {
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (af != null)
                  indices.add("FECHA>'" + af + "'");
               if (bf != null)
                  indices.add("FECHA<'" + bf + "'");
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else if (sortKeys[0].equals("ARTICULO")) {
         if (minArticle == null && maxArticle == null) {
            if (partyFilter != null) {
               indices.add("CLIENTE=" + partyFilter);
               if (af != null)
                  indices.add("FECHA>'" + af);
               if (bf != null)
                  indices.add("FECHA<'" + bf);
            }
         } else {
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (partyFilter != null) {
                  indices.add("CLIENTE=" + partyFilter);
                  if (af != null)
                     indices.add("FECHA>'" + af);
                  if (bf != null)
                     indices.add("FECHA<'" + bf);
               }
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else {
         throw new SQLException();
      }
      for (int i = 0; i < indices.size(); i++) {
         sb.append((i == 0) ? " INDEX " : ",");
         sb.append((String) indices.get(i));
      }
      ticketQuery = newQuery(sb.toString());
      int p = 1;
      if (ta != null) {
         ticketQuery.set(p++, selectorArt);
         ticketQuery.set(p++, ta);
      }
      if (tc != null) {
         ticketQuery.set(p++, selectorCli);
         ticketQuery.set(p++, tc);
      }
      ticketQuery.run();
   }

   /**
    * Builds and runs the query over job materials for customers, joined to their job by year,
    * department and number. It uses the same filters, order and INDEX ranges as the delivery
    * query, with the project filter applied to A.PROYECTO.
    */
   private void openJobQuery(String minArticle, String maxArticle, String familyFilter, XDate af,
                             XDate bf, Integer partyFilter, Integer agentFilter,
                             Integer projectFilter, Boolean selectorArt, XArray ta,
                             Boolean selectorCli, XArray tc) throws SQLException {
      StringBuilder sb = new StringBuilder();
      // Se añaden las columnas constituyentes de la fila
      sb.append("SELECT ANYO,DEPARTAMENTO,NUMERO,ALMACEN,");
      sb.append("FECHA,UNIDADES,PRECIO,DESCUENTO,");
      sb
            .append("CLIENTE,C.NOMBREF,ARTICULO,T.NOMBRE,T.ESCALAV,");
      sb.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
      sb.append("FROM TRABAMAT,TRABAJOS A,CONTACTOS C,ARTICULOS T");
      // Comprobación de tipos de artículo y de cliente
      if (ta != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('ARTTIPOS','ARTICULO',ARTICULO,?,?) ARTTIPOS");
      }
      if (tc != null) {
         sb.append(",TIPOS_COMPROBAR ");
         sb.append("('CLITIPOS','CLIENTE',CLIENTE,?,?) CLITIPOS");
      }
      // Unión de materiales con trabajo, cliente y artículo
      sb.append(" WHERE ANYO=A.ANYO AND DEPARTAMENTO=A.DEPARTAMENTO");
      sb.append(" AND NUMERO=A.NUMERO");
      sb.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
      sb.append(" AND ARTICULO=T.CODIGO AND ARTICULO<>NULL");
      if (minArticle != null)
         sb.append(" AND ARTICULO>=" + quoted(minArticle));
      if (maxArticle != null)
         sb.append(" AND ARTICULO<=" + quoted(maxArticle));
      if (familyFilter != null)
         sb.append(" AND T.FAMILIA=" + quoted(familyFilter));
      if (partyFilter != null)
         sb.append(" AND CLIENTE=" + partyFilter);
      if (agentFilter != null)
         sb.append(" AND A.REPRESENTANTE=" + agentFilter);
      if (projectFilter != null)
         sb.append(" AND A.PROYECTO=" + projectFilter);
      if (af != null)
         sb.append(" AND FECHA>='" + af + "'");
      if (bf != null)
         sb.append(" AND FECHA<='" + bf + "'");
      if (ta != null)
         sb.append(" AND ARTTIPOS");
      if (tc != null)
         sb.append(" AND CLITIPOS");
      sb.append(" ORDER BY " + joinStrings(sortKeys));
      // Rango de la cláusula INDEX según la primera clave de orden
      ArrayList indices = new ArrayList();
      if (sortKeys[0].equals("CLIENTE")) {
         if (partyFilter != null)
            indices.add("CLIENTE=" + partyFilter);
         if (minArticle != null || maxArticle != null) {
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (af != null)
                  indices.add("FECHA>'" + af + "'");
               if (bf != null)
                  indices.add("FECHA<'" + bf + "'");
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else if (sortKeys[0].equals("ARTICULO")) {
         if (minArticle == null && maxArticle == null) {
            if (partyFilter != null) {
               indices.add("CLIENTE=" + partyFilter);
               if (af != null)
                  indices.add("FECHA>'" + af);
               if (bf != null)
                  indices.add("FECHA<'" + bf);
            }
         } else {
            if (ObjectEquality.isEqual(minArticle, maxArticle)) {
               indices.add("ARTICULO=" + quoted(minArticle));
               if (partyFilter != null) {
                  indices.add("CLIENTE=" + partyFilter);
                  if (af != null)
                     indices.add("FECHA>'" + af);
                  if (bf != null)
                     indices.add("FECHA<'" + bf);
               }
            } else {
               if (minArticle != null)
                  indices.add("ARTICULO>" + quoted(minArticle));
               if (maxArticle != null)
                  indices.add("ARTICULO<" + quoted(maxArticle));
            }
         }
      } else {
         throw new SQLException();
      }
      for (int i = 0; i < indices.size(); i++) {
         sb.append((i == 0) ? " INDEX " : ",");
         sb.append((String) indices.get(i));
      }
      jobQuery = newQuery(sb.toString());
      int p = 1;
      if (ta != null) {
         jobQuery.set(p++, selectorArt);
         jobQuery.set(p++, ta);
      }
      if (tc != null) {
         jobQuery.set(p++, selectorCli);
         jobQuery.set(p++, tc);
      }
      jobQuery.run();
   }

   // Literal SQL de cadena con las comillas simples duplicadas
   private static String quoted(String value) {
      // For ab'c the result is 'ab''c'; a null value throws NullPointerException, so callers only
      // pass bounds already checked for null.
      return "'" + value.replace("'", "''") + "'";
   }

   /**
    * Labels the document of the leading row. Sales delivery lines read Alb ANYO.SERIE.NUMERO,
    * purchase lines give the bare NUMERO, tickets read Tpv with four parts and job materials read
    * Tra ANYO.DEPARTAMENTO.NUMERO. The label fills DOCUMENTO and is compared as text to tell
    * documents apart.
    */
   private String describeDocument() {
      StringBuilder sb = new StringBuilder();
      SQLQuery q = currentCursor();
      if (q == deliveryQuery) {
         if (lineTable.equals("VENALBLIN")) {
            sb.append("Alb ");
            sb.append(deliveryQuery.get("ANYO"));
            sb.append(".");
            sb.append(deliveryQuery.get("SERIE"));
            sb.append(".");
         }
         sb.append(deliveryQuery.get("NUMERO"));
      } else if (q == ticketQuery) {
         sb.append("Tpv ");
         sb.append(q.get("ALMACEN"));
         sb.append(".");
         sb.append(q.get("A.CAJA"));
         sb.append(".");
         sb.append(q.get("A.TIPO"));
         sb.append(".");
         sb.append(q.get("A.NUMERO"));
      } else {
         // A cursor that is neither the delivery nor the ticket query must be the job query.
         assert q == jobQuery;
         sb.append("Tra ");
         sb.append(jobQuery.get("ANYO"));
         sb.append(".");
         sb.append(jobQuery.get("DEPARTAMENTO"));
         sb.append(".");
         sb.append(jobQuery.get("NUMERO"));
      }
      return sb.toString();
   }

   // Devuelve la consulta cuya fila actual va primero según las claves de orden
   private SQLQuery currentCursor() {
      // Starts from the delivery query, and a later query replaces it only when it sorts strictly
      // lower, so on a full tie the delivery row leads, then the ticket row, then the job row.
      SQLQuery result = deliveryQuery;
      SQLQuery[] xqs = new SQLQuery[]{ticketQuery, jobQuery};
      newResult:
      for (SQLQuery xq : xqs) {
         // Absent or exhausted queries never lead. An exhausted leader is replaced by any query
         // that still has rows, and if all are exhausted the delivery query is returned with no
         // rows left.
         if (xq == null || !xq.hasNext())
            continue newResult;
         if (!result.hasNext()) {
            result = xq;
            continue newResult;
         }
         // Keys are compared in turn and the first unequal one decides. Example: with keys
         // ARTICULO, CLIENTE, FECHA, a delivery row A1/5 and a ticket row A1/3 have equal
         // articles, then 3 is below 5, so the ticket leads.
         for (String k : sortKeys) {
            Object oa = result.get(k);
            Object ob = xq.get(k);
            int cmp;
            // Only Integer, String and XDate key values are expected; any other type, including
            // null, raises AssertionError.
            if (oa instanceof Integer)
               cmp = ((Integer) oa).compareTo((Integer) ob);
            else if (oa instanceof String)
               cmp = ((String) oa).compareTo((String) ob);
            else if (oa instanceof XDate)
               cmp = ((XDate) oa).compareTo((XDate) ob);
            else
               throw new AssertionError();
            if (cmp < 0)
               continue newResult;
            if (cmp > 0) {
               result = xq;
               continue newResult;
            }
         }
      }
      return result;
   }

   /**
    * Reads a column from the leading query. Ticket rows lack the discount and exchange columns, so
    * those are answered with Numbers.ZERO and Numbers.ONE instead of being read.
    */
   private Object fieldValue(String column) {
      if (currentCursor() == ticketQuery) {
         if (column.equals("DESCUENTO") || column.equals("A.DTOCOM")
               || column.equals("A.DTOESP") || column.equals("A.DTOPPAG"))
            return Numbers.ZERO;
         if (column.equals("A.CAMBIO"))
            return Numbers.ONE;
      }
      return currentCursor().get(column);
   }

   private boolean hasMoreRows() {
      return currentCursor().hasNext();
   }

   /**
    * Only the leading query moves; the others keep their rows, and the leader is picked afresh on
    * the next read.
    */
   private void advance() {
      currentCursor().next();
   }

   /**
    * Called by nextRow after it has advanced, to decide whether the new leading row ends the run
    * being accumulated in detailed mode. It returns true when no row remains or when either key,
    * the date, the document label, the scaled price or the line discount differs. hasMoreRows is
    * checked first so the other reads never touch an exhausted cursor. precio must already be
    * scaled, as nextRow passes it.
    */
   private boolean differsFromPrevious(Object keyA, Object keyB, XDate fecha,
                                       String documento, BigDecimal precio, BigDecimal descuento) {
      return !hasMoreRows() || !fieldValue(keyKindA).equals(keyA)
            || !fieldValue(keyKindB).equals(keyB)
            || !fecha.equals(fieldValue("FECHA"))
            || !documento.equals(describeDocument())
            || (precio.compareTo(ArticlePricing.scalePrice((BigDecimal) fieldValue("PRECIO"),
                  (BigDecimal) fieldValue("A.CAMBIO"), getRateLevel())) != 0)
            || (descuento.compareTo((BigDecimal) fieldValue("DESCUENTO")) != 0);
   }

   /**
    * Fills SUREFERENCIA only when the row has that column. It reads REFERENCIA from CLIREFART when
    * one key is CLIENTE, otherwise from TARIFASPRO, matches on both key columns, and stores null
    * when no row matches.
    */
   private void loadReference() throws SQLException {
      if (!withReference)
         return;
      if (refStatement == null) {
         if (keyKindA.equals("CLIENTE") || keyKindB.equals("CLIENTE")) {
            refStatement = prepareStatement2("SELECT REFERENCIA FROM CLIREFART"
                  + " WHERE " + keyKindA + "=? AND " + keyKindB + "=?");
         } else {
            assert keyKindA.equals("PROVEEDOR") || keyKindB.equals("PROVEEDOR");
            refStatement = prepareStatement2("SELECT REFERENCIA FROM TARIFASPRO"
                  + " WHERE " + keyKindA + "=? AND " + keyKindB + "=?");
         }
      }
      // Binds the keys held in current; keyKindA there is rewritten only on a key change, but it
      // stays correct because current is reused across calls.
      refStatement.setObject(1, current.get(keyKindA));
      refStatement.setObject(2, current.get(keyKindB));
      ResultSet rs = refStatement.executeQuery();
      current.set("SUREFERENCIA", (rs.next()) ? rs.getString(1) : null);
   }

   /**
    * The scale column follows the party; the ticket and job queries select only T.ESCALAV, which
    * is enough because they run only for customers.
    */
   private int getRateLevel() {
      if (partyKind.equals("CLIENTE")) {
         return currentCursor().getInt("T.ESCALAV");
      } else if (partyKind.equals("PROVEEDOR")) {
         return currentCursor().getInt("T.ESCALAC");
      } else {
         throw new AssertionError();
      }
   }

   /**
    * Builds the next output row by draining consecutive merged rows that share keyKindA and
    * keyKindB and summing their units and amounts. It returns the shared current object, which the
    * next call overwrites, or null once every query is exhausted.
    */
   @Override
   public SQLRow nextRow() throws SQLException {
      // Si no hay más filas, devolver null
      if (!hasMoreRows())
         return null;
      // Claves de la fila actual
      Object keyA = fieldValue(keyKindA);
      Object keyB = fieldValue(keyKindB);
      // Cuando se detecta un salto en la primera columna,
      // es necesario asignar los valores de las cabeceras
      if (!ObjectEquality.isEqual(key, keyA)) {
         key = keyA;
         current.set(keyKindA, keyA);
         // This stores the name read from the leading query.
         current.set(keyNameColumn, fieldValue(keyNameColumn));
      }
      // Cabeceras de columna
      current.set(keyKindB, keyB);
      current.set(otherNameColumn, fieldValue(otherNameColumn));
      // Variables de acumulación conjunta
      BigDecimal accUnidades = Numbers.ZERO;
      BigDecimal accImporte = Numbers.ZERO;
      XDate xfecha = null;
      String xdocumento = null;
      BigDecimal xunidades = null;
      BigDecimal xprecio = null;
      do {
         // Se calculan los valores del acumulador
         XDate fecha = (XDate) fieldValue("FECHA");
         String documento = describeDocument();
         int escala = getRateLevel();
         BigDecimal unidades = (BigDecimal) fieldValue("UNIDADES");
         BigDecimal precio = (BigDecimal) fieldValue("PRECIO");
         BigDecimal descuento = (BigDecimal) fieldValue("DESCUENTO");
         BigDecimal xcambio = (BigDecimal) fieldValue("A.CAMBIO");
         BigDecimal dtoCom = (BigDecimal) fieldValue("A.DTOCOM");
         BigDecimal dtoEsp = (BigDecimal) fieldValue("A.DTOESP");
         BigDecimal dtoPpag = (BigDecimal) fieldValue("A.DTOPPAG");
         // precio is replaced by the scaled price, so differsFromPrevious and the PRECIO column
         // both see the scaled value.
         precio = ArticlePricing.scalePrice(precio, xcambio, escala);
         BigDecimal importe = ArticlePricing.applyDiscountTotal(unidades, precio, descuento);
         // With grossPrices the header discount chain is skipped, and amounts carry only the line
         // discount.
         if (!grossPrices)
            importe = ArticlePricing.applyDiscountChain(importe, dtoCom, dtoEsp, dtoPpag);
         accUnidades = accUnidades.add(unidades);
         accImporte = accImporte.add(importe);
         // En el resumen se retiene el último documento con unidades
         // positivas, acumulando las de la misma fecha y documento
         if (detailed != null && !detailed.booleanValue() && unidades.signum() > 0) {
            if (xunidades != null && fecha.equals(xfecha)
                  && documento.equals(xdocumento)) {
               xunidades = xunidades.add(unidades);
            } else {
               xfecha = fecha;
               xdocumento = documento;
               xunidades = unidades;
               xprecio = ArticlePricing.applyDiscounts(precio, escala, descuento);
            }
         }
         // Avanzar el cursor que cede el valor actual
         advance();
         // Se compara el campo actual con la salida prevista
         if (detailed != null && detailed.booleanValue()
               && differsFromPrevious(keyA, keyB, fecha, documento,
                     precio, descuento)) {
            // Si difiere y es el detalle solicitado, se salva
            loadReference();
            // The cursor has already moved past the line whose date, document, price and discount
            // are saved here; UNIDADES and IMPORTE hold the sums of the whole equal run.
            current.set("FECHA", fecha);
            current.set("DOCUMENTO", documento);
            current.set("UNIDADES", accUnidades);
            current.set("PRECIO", precio);
            current.set("DESCUENTO", descuento);
            current.set("IMPORTE", accImporte);
            // se sale del do y while para devolver la fila
            return current;
         }
         // Se repite si no se ha llegado al final y el
         // resultado coincide en columna 1 y 2
      } while (hasMoreRows()
            && fieldValue(keyKindA).equals(keyA)
            && fieldValue(keyKindB).equals(keyB));
      // detectado fin de identificador
      loadReference();
      current.set("UNIDADES", accUnidades);
      current.set("IMPORTE", accImporte);
      // detailed true never reaches this point, because a failing loop condition implies that
      // differsFromPrevious returned true and the row was returned inside the loop.
      if (detailed != null) {
         assert !detailed.booleanValue();
         // If no line of the pair had positive units, these detail columns are written as null.
         current.set("FECHA", xfecha);
         current.set("DOCUMENTO", xdocumento);
         current.set("XUNIDADES", xunidades);
         current.set("PRECIO", xprecio);
      }
      // Devolver la fila
      return current;
   }

   /**
    * Closes and nulls the three queries and the reference statement. Because run calls this first,
    * the null fields tell currentCursor which queries take part in the new run, and loadReference
    * prepares a fresh statement.
    */
   @Override
   public void close() throws SQLException {
      closeResource(deliveryQuery);
      deliveryQuery = null;
      closeResource(ticketQuery);
      ticketQuery = null;
      closeResource(jobQuery);
      jobQuery = null;
      closeResource(refStatement);
      refStatement = null;
   }
}
