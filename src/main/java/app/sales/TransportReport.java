/*
 * Adds decimal columns (DTOCOM through RLIMITE) and the TPORTES code with its name to the base
 * record report, taking the name from the TPORTES table joined in buildQuery.
 */
package app.sales;

import java.sql.Types;

import lib.util.XMap;

public class TransportReport extends RecordReportBase
{
  public TransportReport ()
  {
    addField("DTOCOM", Types.DECIMAL);
    addField("DTOESP", Types.DECIMAL);
    addField("DTOPPAG", Types.DECIMAL);
    addField("PGASFIN", Types.DECIMAL);
    addField("TPORTES", Types.INTEGER);
    addAliasedField("TP.NOMBRE", "TPORTES_NOM", Types.CHAR);
    addField("PAGOSPDT", Types.DECIMAL);
    addField("PDTSERV", Types.DECIMAL);
    addField("PDTFACT", Types.DECIMAL);
    addField("RLIMITE", Types.DECIMAL);
  }

  @Override
  protected void buildQuery (
    XMap options,
    StringBuilder select,
    StringBuilder from,
    StringBuilder where)
  {
    super.buildQuery(options, select, from, where);
    // The *= outer join keeps records whose TPORTES has no matching row; their TPORTES_NOM just
    // has no value.
    from.append(",TPORTES TP");
    where.append(" AND TPORTES*=TP.CODIGO");
  }
}
