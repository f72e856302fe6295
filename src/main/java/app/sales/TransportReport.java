package app.sales;

import lib.util.XMap;

/**
 * Record report that adds discount, freight type and pending-amount fields, with the freight type
 * name joined from TPORTES.
 */
public class TransportReport extends RecordReportBase
{
  public TransportReport ()
  {
    addField("DTOCOM", 3);
    addField("DTOESP", 3);
    addField("DTOPPAG", 3);
    addField("PGASFIN", 3);
    addField("TPORTES", 4);
    addAliasedField("TP.NOMBRE", "TPORTES_NOM", 1);
    addField("PAGOSPDT", 3);
    addField("PDTSERV", 3);
    addField("PDTFACT", 3);
    addField("RLIMITE", 3);
  }

  @Override
  protected void buildQuery (
    XMap options,
    StringBuilder select,
    StringBuilder from,
    StringBuilder where)
  {
    super.buildQuery(options, select, from, where);
    from.append(",TPORTES TP");
    where.append(" AND TPORTES*=TP.CODIGO");
  }
}
