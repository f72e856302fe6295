/*
 * Report listing point-of-sale register sales, one row per warehouse, register and date. Paged
 * output uses CashRegisterSalesPage and row output uses SalesRowSource. Both get their records
 * from buildQuery, which builds the SQL from the criteria dialog's filter map, runs it and returns
 * it ordered by warehouse, register and date.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Ventanas de TPV: informe.
 */
public class SalesReport extends ReportBase {

	/**
	 * Constructor.
	 * @param actx ApplicationContext.
	 */
	public SalesReport(final AppContext	actx)	{
		super(actx, "Listado de ventas de TPV");
    // The dialog is created for its effects; no reference is kept here.
    new SalesReportCriteria(this);
	}

	/**
	 * Crea una página.
	 * @param bounds Límites.
	 * @param con Conexión.
	 * @param filter Filtro.
	 * @return PageSource.
	 */
	@Override
	public PageSource createPage(final Rectangle bounds, final Connection con,
			final FieldMap filter)	{
		return new CashRegisterSalesPage(this, bounds, con, filter);
	}

	@Override
	public ReportRows createRowSource(final ReportOutput output,
			final Connection con, final FieldMap filter) throws IOException {
		return new SalesRowSource(this, output, con, filter);
	}

    /**
     * Construye la consulta de ventas.
     * @param con Connection.
     * @param filter FieldMap.
     * @return SQLQuery.
     */
	SQLQuery buildQuery(final Connection con, final FieldMap filter)	{
		final StringBuilder query = new StringBuilder();
		query.append("SELECT ALMACEN,NUMERO,FECHA,");
		query.append("S.COBROSEFECTIVO,S.COBROSTARJETA,S.PAGOSEFECTIVO,"); 
		query.append("S.TICKETTOT,S.FACTURATOT,S.ALBTOT,S.CAJASCPV,S.CAJASCOB ");
		query.append("FROM CAJASPVH,CAJASPVH_SELECT (ALMACEN,NUMERO,FECHA) S ");
		query.append("ORDER BY ALMACEN,NUMERO,FECHA");
		// Without a warehouse, the date bounds alone form the INDEX clause. For example, both
		// dates give " INDEX FECHA>'a',FECHA<'b'".
		if (filter.isEmpty("ALMACEN"))	{
			if (!filter.isEmpty("FECHAINI"))	{
				query.append(" INDEX FECHA>'" + filter.getValue("FECHAINI") + "'");
			}
			if (!filter.isEmpty("FECHAFIN"))	{
				// Starts the clause with " INDEX " when no start date was written before it,
				// otherwise continues with a comma.
				query.append(filter.isEmpty("FECHAINI") ? " INDEX " : ",");
				query.append("FECHA<'" + filter.getValue("FECHAFIN") + "'");
			}
		}
		else	{
			query.append(" INDEX ALMACEN=" + filter.getValue("ALMACEN"));
			// The dates are applied only when a register is also given. A warehouse alone yields
			// just " INDEX ALMACEN=n" and ignores any dates.
			if (!filter.isEmpty("CAJA"))	{
				query.append(",NUMERO=" + filter.getValue("CAJA"));
				if (!filter.isEmpty("FECHAINI"))	{
					query.append(",FECHA>'" + filter.getValue("FECHAINI") + "'");
				}
				if (!filter.isEmpty("FECHAFIN"))	{
					query.append(",FECHA<'" + filter.getValue("FECHAFIN") + "'");
				}
			}
		}
		final SQLQuery result = new SQLQuery(con, query.toString());
		// The query is already run when it is returned, so callers read rows with hasNext and get
		// straight away.
		result.run();
		return result;
	}
}
