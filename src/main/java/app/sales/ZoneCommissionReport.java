/*
 * Adds a zone-manager name and, when the COMISIONES option is set, a detail list of client
 * commission percentages to a batch report. prepareCommissions compiles the commission query once.
 * fillRows then binds each master row's CODIGO as the REPRESENTANTE key and copies every matching
 * client, with its contact name and COMISION, into a detail row. close releases the query.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XMap;

public class ZoneCommissionReport extends BatchReportBase
{
  private SQLQuery commissionsQuery;

  public ZoneCommissionReport ()
  {
    addField("COMISION", Types.DECIMAL);
    addField("COMISIONJ", Types.DECIMAL);
    addField("JEFEZONA", Types.INTEGER);
    addAliasedField("JZ.NOMBREF", "JEFEZONA_NOM", Types.CHAR);

    detailFields.add("COMISION_CLIENTE", Types.INTEGER);
    detailFields.add("COMISION_NOMBRE", Types.CHAR);
    detailFields.add("COMISION_PORCENT", Types.DECIMAL);
  }

  @Override
  public void prepareCommissions (XArray options) throws SQLException
  {
    super.prepareCommissions(options);
    // Exactly one option map is expected; the check runs only with assertions enabled, and only
    // the map at index 0 is read.
    assert options.size() == 1;
    if (((XMap) options.get(0)).getBoolean("COMISIONES"))
      commissionsQuery = newQuery("SELECT CLIENTE,X.NOMBREF,COMISION FROM REPCOMISIONES,CLIENTES C,CONTACTOS X WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO ORDER BY REPRESENTANTE,CLIENTE INDEX REPRESENTANTE=?");
  }

  @Override
  protected void buildQuery (
    XMap options,
    StringBuilder select,
    StringBuilder from,
    StringBuilder where)
  {
    super.buildQuery(options, select, from, where);
    // JEFEZONA joins to representative-type contacts with *=, so records without a zone manager
    // are still listed.
    from.append(",CONTACTOS JZ");
    where.append(" AND 'R'*=JZ.TIPO AND JEFEZONA*=JZ.CODIGO");
  }

  @Override
  protected void fillRows (SQLQuery q)
  {
    super.fillRows(q);
    addCommissionRows(q);
  }

  private void addCommissionRows (SQLQuery q)
  {
    if (commissionsQuery == null)
      return;
    commissionsQuery.set(1, q.get("CODIGO"));
    commissionsQuery.run();
    // Detail rows are pushed directly with addDetailRow; the next() at the end of the loop moves
    // to the following record before hasNext is checked again.
    while (commissionsQuery.hasNext())
    {
      SQLRow row = newRow();
      row.set("COMISION_CLIENTE", commissionsQuery, "CLIENTE");
      row.set("COMISION_NOMBRE", commissionsQuery, "X.NOMBREF");
      row.set("COMISION_PORCENT", commissionsQuery, "COMISION");
      addDetailRow(row);
      commissionsQuery.next();
    }
  }

  @Override
  public void close () throws SQLException
  {
    // Nulling the field after closing makes addCommissionRows skip the detail until
    // prepareCommissions runs again.
    super.close();
    closeResource(commissionsQuery);
    commissionsQuery = null;
  }
}
