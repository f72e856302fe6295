/*
 * Deletes one sales order, identified by year, series and number, through a helper that is created
 * on the first call, reused by later calls and released by close.
 */
package app.sales;

import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.XArray;

/**
 * <b>Borrado físico de un pedido de venta</b>.
 * <p>Parámetros: año, serie y número del pedido a borrar.</p>
 */
public class DeleteOrderProcedure extends ConnectionBase
{
   private PurchaseOrderHeader deleter;

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 3)
         throw new SQLException(
            "XDEL_VENPEDIDO s\u00f3lo admite 3 par\u00e1metros: anyo, serie y n\u00famero del pedido a borrar");

      int P = 0;
      Integer anyo = (Integer) params.get(P++);
      String serie = (String) params.get(P++);
      Integer numero = (Integer) params.get(P++);
      assert P == params.size();

      // The helper is built once and takes this object's connection state through copyFrom, so
      // repeated runs share it.
      if (deleter == null)
         (deleter = new PurchaseOrderHeader()).copyFrom(this);

      deleter.reloadLines("VENPEDIDOS");
      deleter.seek(anyo, serie, numero);
      deleter.delete();
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(deleter);
   }

}
