/*
 * Overrides three query factories of SalesSummaryQuery, building SQL text for delivery-note lines,
 * ticket lines and job material lines. Each factory returns null when its governing flag is false.
 * Each query leaves an ARTICULO=? placeholder in its INDEX clause for later binding.
 * readExtraParams has to run before the delivery and job factories, since it fills the include
 * flags and the series, department and IVA-series lists that narrow them. The shared filter state
 * comes from inherited fields: the filter letter, report and period date bounds and the warehouse
 * group level.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class DeliveryNoteQuery extends SalesSummaryQuery {
   /**
    * Each flag pairs with the list below it: true turns the list into '=' tests joined by OR (keep
    * only these values), false into '<>' tests joined by AND (drop these values).
    */
   private boolean includeSerieList;
   private boolean includeDepartments;
   private boolean includeIvaSeries;
   private XArray serieList;
   private XArray departmentList;
   private XArray ivaSeriesList;
   
   @Override
   protected void readExtraParams( Iterator params )
   {
      // The iterator must yield a Boolean then an XArray, three times, in this order. A wrong type
      // throws ClassCastException and a short iterator throws NoSuchElementException.
      includeSerieList = ((Boolean)params.next()).booleanValue();
      serieList = (XArray)params.next();
      includeDepartments = ((Boolean)params.next()).booleanValue();
      departmentList = (XArray)params.next();
      includeIvaSeries = ((Boolean)params.next()).booleanValue();
      ivaSeriesList = (XArray)params.next();
   }
   
   @Override
   protected SQLQuery deliveryQueryFactory() throws SQLException
   {
      if (!includeArticles)
         return null;
      
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,");
      builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
      builder.append("FROM VENALBLIN,VENALBARANES A");
      
      // Conditions are collected here and joined at the end, the first after WHERE and the rest
      // after AND, so each branch can add one without tracking position.
      List wheres = new ArrayList();
      wheres.add("ANYO=A.ANYO AND SERIE=A.SERIE AND NUMERO=A.NUMERO");
            
      // The invoice table is joined only when F.FECHA is tested below, that is for filter "F" with
      // at least one report date.
      if ( "F".equals(filterText) && (reportDateFrom!=null||reportDateTo!=null) )
      {
         builder.append( ",VENFACTURAS F" );
         wheres.add( "A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO" );
      }

      // The series table is joined so the IVA filter below can read S.IVASERIE for notes that
      // carry no invoice series.
      if (ivaSeriesList!=null)
      {
         builder.append(",VENSERIES S");
         wheres.add("SERIE=S.CODIGO");
      }
      
      wheres.add("TIPOLIN<>'V'");

      if ( filterText != null )
      {
         // "P" keeps notes with no invoice year and "F" keeps those with one. Any other non-null
         // letter throws SQLException instead of building a query.
         if (filterText.equals("P"))
            wheres.add("A.FACANYO=NULL");
         else if ( filterText.equals("F") )
         {
            wheres.add( "A.FACANYO<>NULL" );
            if ( reportDateFrom != null )
               wheres.add("F.FECHA>='" + reportDateFrom + "'");
            if ( reportDateTo != null )
               wheres.add("F.FECHA<='" + reportDateTo + "'");
         } else
         throw new SQLException();
      }
      if (serieList!=null)
      {
         StringBuilder builder2 = new StringBuilder();
         // Example: include with series A and B gives (SERIE='A' OR SERIE='B'), and exclude gives
         // (SERIE<>'A' AND SERIE<>'B').
         String op = includeSerieList ? "=" : "<>";
         String conn = includeSerieList ? " OR " : " AND ";
         for ( int i=0; i < serieList.size(); i++ )
         {
            if ( i > 0 )
               builder2.append(conn);
            builder2.append("SERIE" + op + "'" + serieList.get(i) + "'");
         }
         wheres.add("("+builder2+")");
      }
      if (ivaSeriesList!=null)
      {
         StringBuilder builder2 = new StringBuilder();
         StringBuilder builder3 = new StringBuilder();
         String op = includeIvaSeries ? "=" : "<>";
         String conn = includeIvaSeries ? " OR " : " AND ";
         for ( int i=0; i < ivaSeriesList.size(); i++ )
         {
            if ( i > 0 )
            {
               builder2.append(conn);
               builder3.append(conn);
            }
            builder2.append("S.IVASERIE" + op + "'" + ivaSeriesList.get(i) + "'");
            builder3.append("A.FACSERIE" + op + "'" + ivaSeriesList.get(i) + "'");
         }
         // Uninvoiced notes are tested through their series' IVA series and invoiced notes through
         // the invoice series. With include and list X this gives ((A.FACSERIE=NULL AND
         // (S.IVASERIE='X')) OR (A.FACSERIE<>NULL AND (A.FACSERIE='X'))).
         wheres.add("((A.FACSERIE=NULL AND ("+builder2+")) OR (A.FACSERIE<>NULL AND ("+builder3+")))");
      }
      
      for ( int i=0; i<wheres.size(); i++ )
      {
         builder.append( i==0 ? " WHERE " : " AND ");
         builder.append( (String)wheres.get(i) );
      }
      
      // Without a group level the index is keyed on article only. Otherwise groupLevel is written
      // in as the ALMACEN value ahead of the article placeholder.
      if ( groupLevel==null )
         builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
      else {
         builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
         builder.append(" INDEX ALMACEN=" + groupLevel + ",ARTICULO=?");
      }
      
      // Period bounds extend the INDEX clause after the article key and are strict, so rows dated
      // exactly on a bound are left out.
      if ( periodStart != null )
         builder.append(",FECHA>'" + periodStart + "'");
      if ( periodEnd != null )
         builder.append(",FECHA<'" + periodEnd + "'");
      
      return newQuery(builder.toString());
   }
   
   @Override
   protected SQLQuery ticketQueryFactory()
   {
      // Ticket lines get no series, IVA or filter-letter conditions; only the date window below
      // narrows them.
      if (!includeSeries)
         return null;
      
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO FROM TICKETSLIN ");

      if ( groupLevel==null )
         builder.append("ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
      else {
         builder.append("ORDER BY ALMACEN,ARTICULO,FECHA ");
         builder.append("INDEX ALMACEN=" + groupLevel + ",ARTICULO=?");
      }
      
      // Under filter "F" the window shrinks to the overlap of period and report dates: the later
      // start and the earlier end win. Example: period from day 10 and report from day 15 gives
      // begin day 15.
      XDate begin = periodStart;
      XDate end = periodEnd;
      if ( "F".equals(filterText))
      {
         if ( reportDateFrom != null
              && (begin==null || reportDateFrom.compareTo(begin)>0) )
            begin = reportDateFrom;
         if ( reportDateTo != null
              && (end==null||reportDateTo.compareTo(end)<0) )
            end = reportDateTo;
      }

      if ( begin != null )
         builder.append(",FECHA>'" + begin + "'");
      if ( end != null )
         builder.append(",FECHA<'" + end + "'");

      return newQuery(builder.toString());
   }
   
   @Override
   protected SQLQuery jobQueryFactory() throws SQLException
   {
      if ( !useNewFormat )
         return null;
      
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,");
      builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
      builder.append("FROM TRABAMAT,TRABAJOS A");
      
      List wheres = new ArrayList();
      // Material lines join their job header on year, department and number.
      wheres.add("ANYO=A.ANYO AND DEPARTAMENTO=A.DEPARTAMENTO AND NUMERO=A.NUMERO");
            
      if ( "F".equals(filterText) && (reportDateFrom!=null||reportDateTo!=null) )
      {
         builder.append( ",VENFACTURAS F" );
         wheres.add( "A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO" );
      }

      // Here the S alias is the department table, so S.IVASERIE comes from the job's department
      // rather than from a sales series.
      if (ivaSeriesList!=null)
      {
         builder.append(",DEPARTAMENTOS S");
         wheres.add("DEPARTAMENTO=S.CODIGO");
      }
      
      // Only jobs whose SITUACION is '2' contribute.
      wheres.add("A.SITUACION='2'");

      if ( filterText != null )
      {
         if (filterText.equals("P"))
            wheres.add("A.FACANYO=NULL");
         else if ( filterText.equals("F") )
         {
            wheres.add( "A.FACANYO<>NULL" );
            if ( reportDateFrom != null )
               wheres.add("F.FECHA>='" + reportDateFrom + "'");
            if ( reportDateTo != null )
               wheres.add("F.FECHA<='" + reportDateTo + "'");
         } else
         throw new SQLException();
      }
      // Department list follows the same include/exclude pattern as the series list of the
      // delivery query.
      if (departmentList!=null)
      {
         StringBuilder builder2 = new StringBuilder();
         String op = includeDepartments ? "=" : "<>";
         String conn = includeDepartments ? " OR " : " AND ";
         for ( int i=0; i < departmentList.size(); i++ )
         {
            if ( i > 0 )
               builder2.append(conn);
            builder2.append("DEPARTAMENTO" + op + "'" + departmentList.get(i) + "'");
         }
         wheres.add("("+builder2+")");
      }
      if (ivaSeriesList!=null)
      {
         StringBuilder builder2 = new StringBuilder();
         StringBuilder builder3 = new StringBuilder();
         String op = includeIvaSeries ? "=" : "<>";
         String conn = includeIvaSeries ? " OR " : " AND ";
         for ( int i=0; i < ivaSeriesList.size(); i++ )
         {
            if ( i > 0 )
            {
               builder2.append(conn);
               builder3.append(conn);
            }
            builder2.append("S.IVASERIE" + op + "'" + ivaSeriesList.get(i) + "'");
            builder3.append("A.FACSERIE" + op + "'" + ivaSeriesList.get(i) + "'");
         }
         wheres.add("((A.FACSERIE=NULL AND ("+builder2+")) OR (A.FACSERIE<>NULL AND ("+builder3+")))");
      }
      
      for ( int i=0; i<wheres.size(); i++ )
      {
         builder.append( i==0 ? " WHERE " : " AND ");
         builder.append( (String)wheres.get(i) );
      }
      
      if ( groupLevel==null )
         builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
      else {
         builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
         builder.append(" INDEX ALMACEN=" + groupLevel + ",ARTICULO=?");
      }
      
      if ( periodStart != null )
         builder.append(",FECHA>'" + periodStart + "'");
      if ( periodEnd != null )
         builder.append(",FECHA<'" + periodEnd + "'");
      
      return newQuery(builder.toString());
   }
   
}
