/*
 * Adds parent checks to saving a web category and, when the parent changes, moves the category to
 * a new LINEA under its new parent in WCATEGORIAS.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class WebCategoryForm2 extends RecordForm
{
   private PreparedStatement updateStatement;
   private NextNumberFinder helper;

   @Override
   public void beforeSave() throws SQLException
   {
      // comprobar

      String codigo = getCurrentRow().getString("CODIGO");
      String padre1 = getCurrentRow().getString("PADRE");
      String padre2 = getOriginalRow().getString("PADRE");

      // Category 1 may have no parent, and the XOR rejects a save where a parent is present in
      // only one of the current and original rows.
      if ("1".equals(codigo) && (padre1 != null || padre2 != null))
         throw new SQLException("La categoría 1 no puede tener padre.");

      if ((padre1 == null) ^ (padre2 == null))
         throw new SQLException("La categoría debe tener padre.");

      boolean cambioPadre = padre1 != null && !padre1.equals(padre2);

      // The base save sees the original parent with LINEA null. Afterwards the number nextNumber
      // returns for the new parent is written with a separate UPDATE. For example, a move from
      // parent 5 to 7 saves with parent 5, then sets parent 7 and that number.
      if (cambioPadre)
      {
         // si cambia el padre hay que recalcular la línea

         getCurrentRow().set("PADRE", padre2);
         getCurrentRow().setNull("LINEA");
      }

      super.beforeSave();

      if (cambioPadre)
      {
         if (helper == null)
         {
            helper = new NextNumberFinder();
            helper.copyFrom(this);
         }

         XArray parameters = new XArray();
         parameters.add(padre1);

         Integer numlinea = helper.nextNumber(true, "WCATEGORIAS", "PADRE,LINEA", parameters);

         if (updateStatement == null)
            updateStatement = prepareStatement2("UPDATE WCATEGORIAS SET PADRE=?,LINEA=? WHERE CODIGO=?");

         int i = 1;
         updateStatement.setObject(i++, padre1);
         updateStatement.setObject(i++, numlinea);
         updateStatement.setObject(i++, codigo);

         // No updated row means the category was not found, so the save fails.
         if (updateStatement.executeUpdate() == 0)
            throw new SQLException();

         // Both rows get the new values, so they match what was just written to the database.
         getCurrentRow().set("PADRE", padre1);
         getCurrentRow().set("LINEA", numlinea);
         getOriginalRow().set("PADRE", padre1);
         getOriginalRow().set("LINEA", numlinea);
      }
   }

   @Override
   public void close() throws SQLException
   {
      super.close();

      closeStatement(updateStatement);
      updateStatement = null;

      closeFinder(helper);
   }
}
