/*
 * Builds the sales or purchases report of articles, with the stored procedure supplied by the
 * caller. buildQuery passes the bound parameters up to TRABAJOS, followed by the article type
 * filter's bits and ids, as one array argument of a CALL. ReportPage prints the pages and
 * ReportReader produces the export rows. The kind string, which must be "compras" or "ventas",
 * sets the title, the rights key used by isValued, and the behaviour of the window and pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

public class ArticleReport2 extends BaseReport
{  ManagementParams numberFormat;
   TypeFilter typeFilter;
   String kind,procedure;

   public ArticleReport2(AppContext context, ManagementParams numberFormat,
                         String kind, String procedure)
   {  super(context,"Informe de "+kind+" de artículos");
      this.numberFormat= numberFormat;
      this.kind= kind;
      this.procedure= procedure;
      // The assert runs only when assertions are enabled; either way, isValued throws an
      // AssertionError for any other kind.
      assert kind.equals("compras") || kind.equals("ventas");
      typeFilter= new TypeFilter(context); typeFilter.load("TIPOSART");
   }


   @Override
   public SQLQuery buildQuery(Connection dbCon, FieldMap params)
   {  XArray args= new XArray();
      // The parameters bound up to TRABAJOS are passed positionally, in the order they were bound.
      int n= params.indexOf("TRABAJOS");
      // The bound is inclusive, so the TRABAJOS parameter itself is sent. With the window's
      // binding order, VALORAR, SELECCION, TITULO and the type filter fields come later and are
      // not part of this loop.
      for (int i=1;i <= n;i++)
         args.add(params.getParam(i));
      args.add(typeFilter.bitFlagValue());
      args.add(typeFilter.typeIdsValue());
      // Subclass hook, empty here, that runs after the type filter values have been added.
      addParams(args,params);
      SQLQuery query= new SQLQuery(dbCon, "CALL "+procedure+" (?)");
      query.set(1,args);
      return query;
   }


   @Override
   public PageSource createTable(Rectangle pSize,
      Connection dbCon, FieldMap params)
   {  return new ReportPage(this,pSize,dbCon,params);
   }


   @Override
   public PageSource createHeader(Rectangle pSize, Connection dbCom,
      FieldMap params)
   {  return new TitleBlock(pSize,parentFrame(),params.getText("TITULO"));
   }


   @Override
   public ReportRows createReader(ReportOutput output, Connection dbCon,
      FieldMap params) throws IOException,SQLException
   {  return new ReportReader(this,output,dbCon,params);
   }


   protected void addParams(XArray args, FieldMap params)
   {
   }


   protected void configureTabs(TabbedPane tabs)
   {
   }


   protected void resetTypes()
   {  typeFilter.reset();
   }


   protected void addFilters(AddressLines lines, FieldMap params)
   {
   }


   final boolean isValued()
   // Indica si el informe se debe valorar
   {  UserRights rights= getMainFrame().getRights();
      // kind is compared in lower case here, matching the constructor's assert.
      if (kind.equals("ventas"))
         return rights.isAllowed("VALORAR_INF_VENTAS");
      else if (kind.equals("compras"))
         return rights.isAllowed("VALORAR_INF_COMPRAS");
      else throw new AssertionError();
   }
}
