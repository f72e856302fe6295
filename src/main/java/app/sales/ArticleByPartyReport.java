/*
 * Builds the report of articles sold to each client or bought from each supplier. The constructor
 * turns the party code into the labels, table name and stored procedure it uses, and loads two
 * type filters, one for parties and one for articles. buildQuery packs the first nineteen bound
 * parameters and both filters' values into one array, which is passed as the only argument of a
 * CALL to that procedure. Printed pages come from SalesReportPager and export rows from
 * SalesRowReader. isValued checks the user's rights to decide whether amounts may be shown.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

public class ArticleByPartyReport extends BaseReport
{  ManagementParams numberFormat;
   Object kindTitle;
   String party,partyLabel,partyTable,procedure;
   TypeFilter partyTypes,articleTypes;


   /**
    * Only "CLIENTES" and "PROVEEDORES" are accepted; any other code ends in an AssertionError,
    * which titleFor raises before the body even runs.
    */
   public ArticleByPartyReport(AppContext context,
      ManagementParams numberFormat, String party)
   {  super(context,titleFor(party));
      this.numberFormat= numberFormat; this.party= party;
      if (party.equals("CLIENTES"))
      {  kindTitle= "Ventas";
         partyLabel= "Cliente";
         partyTable= "clientes";
         procedure= "INF_VENTAS_CLIENTES";
      }
      else if (party.equals("PROVEEDORES"))
      {  kindTitle= "Compras";
         partyLabel= "Proveedor";
         partyTable= "proveedores";
         procedure= "INF_COMPRAS_PROVEEDORES";
      }
      else throw new AssertionError();
      partyTypes= new TypeFilter(context);
      // The filter key comes from the first three letters of the code: "CLIENTES" loads "TIPOSCLI"
      // and "PROVEEDORES" loads "TIPOSPRO".
      partyTypes.load("TIPOS"+party.substring(0,3));
      articleTypes= new TypeFilter(context);
      articleTypes.load("TIPOSART");
   }


   /**
    * Static because it is called inside the super(...) argument, where no instance method can be
    * used yet.
    */
   private static String titleFor(String party)
   {  if (party.equals("CLIENTES"))
         return "Ventas de artículos por cliente";
      else if (party.equals("PROVEEDORES"))
         return "Compras de artículos por proveedor";
      else throw new AssertionError();
   }


   @Override
   public SQLQuery buildQuery(Connection dbCon, FieldMap params)
   {  XArray args= new XArray();
      // Parameters are taken by position, 1 to 19, so the order in which the window binds its
      // fields decides what the procedure receives.
      for (int i=1;i <= 19;i++)
         args.add(params.getParam(i));
      // The filter values follow the positional parameters: first the party bits and ids, then the
      // article bits and ids.
      args.add(partyTypes.bitFlagValue());
      args.add(partyTypes.typeIdsValue());
      args.add(articleTypes.bitFlagValue());
      args.add(articleTypes.typeIdsValue());
      // Hook, empty here, that lets a subclass append more values after the filter values.
      addParams(args,params);
      SQLQuery query= new SQLQuery(dbCon,"CALL "+procedure+" (?)");
      query.set(1,args);
      return query;
   }


   @Override
   public PageSource createTable(Rectangle pSize,
      Connection dbCon, FieldMap params)
   {  return new SalesReportPager(this,pSize,dbCon,params);
   }


   @Override
   public PageSource createHeader(Rectangle pSize, Connection dbCom,
      FieldMap params)
   {  return new TitleBlock(pSize,parentFrame(),params.getText("TITULO"));
   }


   @Override
   public ReportRows createReader(ReportOutput output,
      Connection dbCon, FieldMap params) throws IOException,SQLException
   {  return new SalesRowReader(this,output,dbCon,params);
   }


   protected void addParams(XArray args, FieldMap params)
   {
   }


   protected void configureTabs(TabbedPane tabs)
   {
   }


   protected void resetTypes()
   {  partyTypes.reset();
      articleTypes.reset();
   }


   protected void addFilters(AddressLines lines, FieldMap params)
   {
   }


   final boolean isValued()
   // Indica si el informe se debe valorar
   {  UserRights rights= getMainFrame().getRights();
      // Relies on kindTitle, which the constructor has already set to "Ventas" or "Compras".
      if (kindTitle.equals("Ventas"))
         return rights.isAllowed("VALORAR_INF_VENTAS");
      else if (kindTitle.equals("Compras"))
         return rights.isAllowed("VALORAR_INF_COMPRAS");
      else throw new AssertionError();
   }
}
