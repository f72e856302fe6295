/*
 * Streams the ArticleReport2 procedure result to a ReportOutput as rows of cells. The constructor
 * calls the procedure with the same flag and sort array that ReportPage uses, then writes a
 * heading row with only the enabled columns. Each nextRow writes one data row with that same
 * column choice, and the statement and result set are closed when the rows run out.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class ReportReader extends ReportRows
{
   private PreparedStatement statement;
   private ResultSet resultSet;
   private boolean withValue,withDetail,withSeries,withFamily;

   final ArticleReport2 report;

   ReportReader(ArticleReport2 report, ReportOutput output,
      Connection dbCon, FieldMap params) throws IOException,SQLException
   {  super(output);
      this.report= report;
      withValue= params.getBoolean("VALORAR");
      withDetail= params.getBoolean("DETALLART");
      withSeries= params.getBoolean("DETALLSER");
      withFamily= params.getBoolean("DETALLFAM");

      XArray args= new XArray();
      args.add(withFamily); args.add(withDetail); args.add(withSeries);
      args.add(params.getString("ORDENFAM"));
      args.add(params.getString("ORDENART"));
      statement= dbCon.prepareStatement(
         "CALL "+report.procedure+" (?)");
      // If binding or execution fails, the statement is closed before the error is rethrown, and
      // any failure while closing is attached as suppressed.
      try
      {  statement.setObject(1,args);
         resultSet= statement.executeQuery();
      }
      catch (SQLException|RuntimeException e)
      {  try
         {  closeQuery();
         }
         catch (SQLException x)
         {  e.addSuppressed(x);
         }
         throw e;
      }

      if (withFamily)
      {  addCell("Familia");
         addCell("Nombre familia");
      }
      if (withDetail)
      {  addCell("Artículo");
         addCell("Nombre");
      }
      if (withSeries) addCell("Serie");
      addCell("Cajas");
      addCell("Unidades");
      if (withValue)
      {  addCell("Importe");
         addCell("Precio medio");
         addCell("% "+report.kind);
      }
      endRow();
   }


   /**
    * The finally block closes the statement even when closing the result set throws. Nulling both
    * fields makes later calls do nothing.
    */
   private void closeQuery() throws SQLException
   {  try
      {  if (resultSet != null) resultSet.close();
      }
      finally
      {  resultSet= null;
         if (statement != null) statement.close();
         statement= null;
      }
   }


   @Override
   public boolean nextRow() throws IOException,SQLException
   {  if (resultSet == null || !resultSet.next())
      {  closeQuery();
         return false;
      }
      String family= resultSet.getString("FAMILIA");
      String article= resultSet.getString("ARTICULO");
      String name= resultSet.getString("NOMBRE");
      // A name goes only beside a code that is present: a row with FAMILIA set and ARTICULO null
      // gets its name in "Nombre familia" and nulls in both article columns.
      if (withFamily)
      {  addCell(family);
         addCell(family != null ? name : null);
      }
      if (withDetail)
      {  addCell(article);
         addCell(article != null ? name : null);
      }
      if (withSeries) addCell(resultSet.getString("ARTSERIE"));
      addCell(resultSet.getObject("CAJAS"));
      addCell(resultSet.getObject("UNIDADES"));
      if (withValue)
      {  addCell(resultSet.getObject("IMPORTE"));
         addCell(resultSet.getObject("PRECIO"));
         addCell(resultSet.getObject("PORCENT"));
      }
      endRow();
      return true;
   }
}
