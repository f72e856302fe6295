/*
 * Creates a customer from a map of field values and returns the new customer code as a one-row
 * result. run reads the map, applies defaults for missing values and hands the fields to an
 * inserter reused across calls, then stores the returned code. nextRow yields that row once and
 * then null.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class NewCustomerProcedure extends TypedConnection
{
   private ClientInserter customerInserter;
   private boolean ready;
   private final SQLRow row = newRowOf(ROW_TYPE);

// <editor-fold desc="ROW_TYPE">
   private static final SQLRowType ROW_TYPE = new SQLRowType();
   static
   {
      ROW_TYPE.add("CODIGO", Types.INTEGER);
   }
// </editor-fold>

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 1)
         throw new SQLException("XNEW_CLIENTE s\u00f3lo admite un par\u00e1metro de tipo 'Map' con los datos del nuevo cliente.");

      XMap mapa = (XMap) params.get(0);
      Integer TIPOG = mapa.getInteger("TIPOG");
      Integer TIPONIF = mapa.getInteger("TIPONIF");
      XDate FALTA = XDate.get(mapa.get("FALTA"));
      Integer MONEDA = mapa.getInteger("MONEDA");
      String CODPAIS = mapa.getString("CODPAIS");

      // The inserter is built once and shares this object's connection state through copyFrom.
      if (customerInserter == null)
         (customerInserter = new ClientInserter()).copyFrom(this);

      // Null TIPOG, TIPONIF and MONEDA each default to 1, and a null FALTA defaults to new
      // XDate(). CODPAIS is upper-cased when present. The first argument and the last three are
      // fixed values, not taken from the map.
      Integer CODIGO = customerInserter.insertClientRecord(null,
         (TIPOG == null ? 1 : TIPOG), mapa.getString("NOMBREF"), mapa.getString("NOMBREC"),
         mapa.getString("DOMICILIO"), mapa.getString("DOMICILIO2"), mapa.getString("CPOSTAL"),
         mapa.getString("POBLACION"), mapa.getString("PROVINCIA"), mapa.getString("PAIS"),
         mapa.getString("DNICIF"), (CODPAIS == null ? null : CODPAIS.toUpperCase()),
         (TIPONIF == null ? 1 : TIPONIF), mapa.getString("TELEFONO1"), mapa.getString("TELEFONO2"),
         mapa.getString("FAX"), mapa.getString("EMAIL"), mapa.getString("WEB"), mapa.getString("CONTACTO"),
         (FALTA == null ? new XDate() : FALTA), mapa.getString("OBSERV"), (MONEDA == null ? 1 : MONEDA),
         mapa.getInteger("FORMAPAGO"), mapa.getInteger("ATRANSPORTE"), mapa.getString("FACMAIL"),
         null, false, "P");

      // The row keeps whatever code the inserter returned, including null.
      row.set("CODIGO", CODIGO);
      ready = true;
   }

   @Override
   public SQLRow nextRow()
   {
      boolean ready = this.ready;
      this.ready = false;
      return ready ? row : null;
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(customerInserter);
   }

}
