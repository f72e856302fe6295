/*
 * Paginates the ArticleReport2 procedure result into report pages. The constructor reads the
 * valuation and detail flags, builds the selection summary, lays out a template table and runs the
 * procedure once. Each pageAt call fills a table made from the template with rows taken from the
 * shared cursor until the page is full, inserting family headings and totals when both family and
 * article detail are on. Once the cursor is exhausted it adds the grand total and the summary
 * lines. pageAt ignores its index: every call continues where the previous call stopped and
 * returns null once it can add nothing.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;

class ReportPage extends PageSource
{
   private SQLQuery query;
   private ReportTable table;
   private boolean withValue,withDetail,withSeries,withFamily;
   private AddressLines filterBox;
   private String currentFamily;
   /**
    * Values from the current family's heading row, written as that family's total when the next
    * heading arrives or the page ends.
    */
   private BigDecimal familyUnits,familyImport,familyAvgPrice,
      familyPercent;
   /**
    * Running totals over the detail rows. totalAmount is set to null once the grand total has been
    * written, so it is printed only once.
    */
   private BigDecimal totalUnits= Numbers.ZERO,totalAmount= Numbers.ZERO;

   final ArticleReport2 report;

   ReportPage(ArticleReport2 report, Rectangle pageSize,
      Connection dbCon, FieldMap params)
   {  super(pageSize);
      this.report= report;
      withValue= params.getBoolean("VALORAR");
      withDetail= params.getBoolean("DETALLART");
      withSeries= params.getBoolean("DETALLSER");
      withFamily= params.getBoolean("DETALLFAM");
      addFilterSection(params);
      buildTable(params);

      // Three flags followed by the two sort codes. ReportReader sends the procedure exactly the
      // same array.
      XArray args= new XArray();
      args.add(withFamily); args.add(withDetail); args.add(withSeries);
      args.add(params.getString("ORDENFAM"));
      args.add(params.getString("ORDENART"));
      query= new SQLQuery(dbCon,"CALL "+report.procedure+" (?)");
      query.set(1,args);
      query.run();
   }


   private void addFilterSection(FieldMap params)
   {  if (!params.getBoolean("SELECCION")) return;
      filterBox= new AddressLines();
      filterBox.addLine("Artículo inicio",params.getString("ARTINI"),
         params.getString("ARTINI_NOM"));
      filterBox.addLine("Artículo fin",params.getString("ARTFIN"),
         params.getString("ARTFIN_NOM"));
      filterBox.addLine("Familia",params.getString("FAMILIA"),
         params.getString("FAMILIA_NOM"));
      filterBox.addLine("Almacén",params.getString("ALMACEN"),
         params.getString("ALMACEN_NOM"));
      // The sales line lists only the ticked kinds. Because at least one is ticked, the builder is
      // never empty when its trailing ", " is cut, for example "albaranes, tickets, " becomes
      // "albaranes, tickets".
      if (report.kind.equals("ventas") &&
          (params.getBoolean("ALBARANES") ||
           params.getBoolean("TICKETS") ||
             params.getBoolean("TRABAJOS")))
      {  StringBuilder builder= new StringBuilder();
         if (params.getBoolean("ALBARANES")) builder.append("albaranes, ");
         if (params.getBoolean("TICKETS")) builder.append("tickets, ");
         if (params.getBoolean("TRABAJOS")) builder.append("trabajos, ");
         filterBox.addLine("Ventas",
            builder.substring(0,builder.length()-2));
      }
      // Status is printed only when delivery notes or jobs are included. Any code other than P or
      // F ends in an AssertionError.
      if (!params.isUnset("SITUACION") &&
         (params.getBoolean("ALBARANES") || params.getBoolean("TRABAJOS")))
      {  if (params.getString("SITUACION").equals("P"))
            filterBox.addLine("Situación","pendientes");
         else if (params.getString("SITUACION").equals("F"))
            filterBox.addLine("Situación","facturados");
         else throw new AssertionError();
         // The invoice date range only matters for invoiced ("F") documents.
         if (params.getString("SITUACION").equals("F"))
            filterBox.addDateLine("Fecha factura",
               params.getString("FACFECHAINI"),params.getString("FACFECHAFIN"));
      }
      filterBox.addLine(report.typeFilter,"artículos");
      report.addFilters(filterBox,params);
      filterBox.close();
   }


   private void buildTable(FieldMap params)
   {  FontStyle style= withValue ? FontStyle.NARROW : FontStyle.NORMAL;
      table= new ReportTable(getSize(),
         withValue ? FontStyle.NARROW_BODY : FontStyle.NORMAL_BODY);
      // The code column holds the article when article detail is on and the family otherwise. With
      // neither level set, an AssertionError is thrown.
      if (withDetail)
         table.addColumn("CODIGO",style,"Artículo",new TextFormat(15));
      else if (withFamily)
         table.addColumn("CODIGO",style,"Familia",new TextFormat(10));
      else throw new AssertionError();
      table.newLine();

      // In series mode the name is split into TNOMBRE and a series column, and NOMBRE is added
      // later with width -1 and a span over both.
      if (!withSeries)
         table.addColumn("NOMBRE","Nombre",-1);
      else
      {  assert withDetail;
         table.addColumn("TNOMBRE","Nombre",-1);
         table.addColumn("ARTSERIE",style,"Serie",new TextFormat(15));
      }
      table.newLine();
      if (withDetail)
      {  table.addColumn("CAJAS","Cajas",new IntegerFormat(6));
         table.newLine();
      }
      table.addColumn("UNIDADES","Unidades",ScaledNumberField.
         newScaledField(8,report.numberFormat));
      if (withValue)
      {  table.newLine();
         table.addColumn("IMPORTE","Importe",new AmountFormatter(10,2));
         table.newLine();
         table.addColumn("PRECIO","Precio medio",new AmountFormatter(9,2));
         table.newLine();
         table.addColumn("PORCENT","% "+report.kind,new AmountFormatter(5,2));
      }
      // The column layout is captured here and restored at the end, after the family, total and
      // date groups have been defined.
      ArrayList later= table.snapshot();
      table.endGroup();
      if (withDetail && withFamily)
      {  table.setSpan(table.bounds("CODIGO").width);
         table.newLine();
         table.addColumn("FAMILIA",FontStyle.GROUP_HEADER,-1);
         table.endGroup();
      }
      if (withSeries)
      {  table.setWidth("NOMBRE",-1);
         Rectangle bounds1= table.bounds("TNOMBRE");
         Rectangle bounds2= table.bounds("ARTSERIE");
         table.setSpan(bounds1.x,bounds1.width+bounds2.width);
      }
      table.addColumn("TOTAL",-1,Alignment.RIGHT);
      table.newLine();
      table.setSpan(0,table.bounds("UNIDADES").x);
      table.setStyle("TEXTO",FontStyle.NORMAL);
      table.endGroup();
      // Adds the requested start and/or end date under TEXTO, then ends the row twice.
      if (!params.isUnset("FECHAINI") || !params.isUnset("FECHAFIN"))
      {  if (!params.isUnset("FECHAINI"))
            table.putText("TEXTO","Desde  "+
                          params.getDate("FECHAINI").getDMY()+"  ");
         if (!params.isUnset("FECHAFIN"))
            table.put("TEXTO","Hasta  "+
                      params.getDate("FECHAFIN").getDMY());
         table.endRow(); table.endRow();
      }
      table.restore(later);
   }


   /**
    * Does nothing when no family is pending. Clearing currentFamily makes sure the same total is
    * not written twice.
    */
   private void writeFamilyTotal(ReportTable table)
   {  if (currentFamily != null)
      {  table.endRow();
         table.put("TOTAL","Total familia  "+currentFamily+":");
         table.put("UNIDADES",familyUnits);
         if (withValue)
         {  table.put("IMPORTE",familyImport);
            table.put("PRECIO",familyAvgPrice);
            table.put("PORCENT",familyPercent);
         }
         // Marks the total cells from units up to the percentage, or only units when the report is
         // not valued.
         table.markRange("UNIDADES",withValue ? "PORCENT" : "UNIDADES");
         currentFamily= null;
      }
   }


   /**
    * totalAmount starts at zero, so it is non-null until this method has run once.
    */
   private void writeGrandTotal(ReportTable table)
   {  if (totalAmount != null)
      {  table.endRow();
         table.put("TOTAL","Total:");
         table.put("UNIDADES",totalUnits);
         if (withValue) table.put("IMPORTE",totalAmount);
         table.markRange("UNIDADES",withValue ? "IMPORTE" : "UNIDADES");
         totalAmount= null;
      }
   }


   /**
    * Writes as many summary lines as the page still holds. The lines already taken from filterBox
    * are gone, so the next pageAt call resumes with the rest.
    */
   private void writeFilters(ReportTable table)
   {  if (filterBox != null)
      {  while (table.remaining() > 0)
         {  if (filterBox.isEmpty()) break;
            table.put("TEXTO",filterBox.nextLine());
            table.endRow();
         }
      }
   }


   @Override
   public PageBox pageAt(int i)
   {  PageBox page= toPageBox();
      // Each page works on a new table built from the template, so the template itself keeps its
      // empty layout.
      ReportTable table= new ReportTable(this.table);
      int initial= table.remaining();
      page.addTable(table);

      while (query.hasNext() && table.remaining() > 0)
      {  String series= query.getString("ARTSERIE");
         if (series != null)
         {  table.put("ARTSERIE",series);
            table.put("CAJAS",query.get("CAJAS"));
            table.put("UNIDADES",query.get("UNIDADES"));
            if (withValue)
            {  table.put("IMPORTE",query.get("IMPORTE"));
               table.put("PRECIO",query.get("PRECIO"));
               table.markRange("ARTSERIE","PRECIO");
            }
            else table.markRange("ARTSERIE","UNIDADES");
         }
         else if (!withDetail || !withFamily ||
            query.get("FAMILIA") == null)
         {  Integer boxes= (Integer)query.get("CAJAS");
            BigDecimal units= query.getBigDecimal("UNIDADES");
            BigDecimal amount= query.getBigDecimal("IMPORTE");
            totalUnits= totalUnits.add(units);
            totalAmount= totalAmount.add(amount);
            if (withDetail)
            {  table.put("CODIGO",query.get("ARTICULO"));
               table.put("CAJAS",boxes);
            }
            else table.put("CODIGO",query.get("FAMILIA"));
            table.put("NOMBRE",query.get("NOMBRE"));
            table.put("UNIDADES",units);
            if (withValue)
            {  table.put("IMPORTE",amount);
               table.put("PRECIO",query.get("PRECIO"));
               table.put("PORCENT",query.get("PORCENT"));
            }
            table.finishRow();
         }
         else
         {  if (table.remaining() < 2) break;
            writeFamilyTotal(table);
            if (table.remaining() < 4) break;
            currentFamily= query.getString("FAMILIA");
            familyUnits= query.getBigDecimal("UNIDADES");
            familyImport= query.getBigDecimal("IMPORTE");
            familyAvgPrice= query.getBigDecimal("PRECIO");
            familyPercent= query.getBigDecimal("PORCENT");
            table.endRow();
            table.put("FAMILIA","Familia:  "+currentFamily+"  :  "+
               query.get("NOMBRE"));
            table.endRow(); table.endRow();
         }
         query.next();
         // Ends the row after a series sub-row when an article row follows and the page still has
         // room.
         if (series != null && query.hasNext() &&
             query.get("ARTICULO") != null && table.remaining() > 0)
            table.endRow();
      }
      // Writes the pending family total while at least two rows are left on the page.
      if (withDetail && withFamily && table.remaining() >= 2)
         writeFamilyTotal(table);
      // The grand total and the summary are written only after the cursor is exhausted and at
      // least two rows remain.
      if (!query.hasNext() && table.remaining() >= 2)
      {  writeGrandTotal(table);
         writeFilters(table);
      }

      // Returning null when not a single row was added tells the caller there are no more pages.
      return table.remaining() == initial ? null : page;
   }
}
