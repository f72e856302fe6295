/*
 * Creates an article from a map of field values. It upper-cases the code, family and barcode
 * fields and fills missing amounts with zero. It then passes everything to an inserter that is
 * created on first use, reused across calls and released by close.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XMap;

public class NewArticleProcedure extends ConnectionBase
{
   private ArticleImporter articleInserter;

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 1)
         throw new SQLException("XNEW_ARTICULO s\u00f3lo admite un par\u00e1metro de tipo 'Map' con los datos del nuevo art\u00edculo.");

      XMap map = (XMap) params.get(0);
      // Upper-casing writes back into the caller's map, so the map afterwards holds the converted
      // values; absent or null fields are left alone.
      upperField(map, "CODIGO");
      upperField(map, "FAMILIA");
      upperField(map, "CBARRAS");

      if (articleInserter == null)
         (articleInserter = new ArticleImporter()).copyFrom(this);

      articleInserter.insertArticle(map.getString("CODIGO"),
         map.getString("NOMBRE"), map.getString("FAMILIA"),
         map.getString("CBARRAS"), map.getInteger("TIPOIVA"),
         amountOrZero(map, "COSTEBRUTO"),
         amountOrZero(map, "PVENTA1"), amountOrZero(map, "PVENTAIVA"),
         amountOrZero(map, "PVENTA2"), amountOrZero(map, "PVENTA3"),
         amountOrZero(map, "PVENTA4"), amountOrZero(map, "PVENTA5"));
   }

   private void upperField(XMap map, String fieldName)
   {
      String value = map.getString(fieldName);
      if (value != null)
         map.put(fieldName, value.toUpperCase());
   }

   /**
    * Cost and price arguments are never passed as null, because an absent or null entry becomes
    * zero.
    */
   private BigDecimal amountOrZero(XMap map, String fieldName)
   {
      BigDecimal value = map.getBigDecimal(fieldName);
      return value == null ? Numbers.ZERO : value;
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(articleInserter);
   }

}
