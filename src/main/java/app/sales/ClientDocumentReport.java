/*
 * Builds the parameterized queries behind a per-client sales summary over three sources:
 * delivery-note lines joined to their headers, ticket lines, and job materials joined to their
 * jobs, each joined to ARTICULOS and ordered by client. readExtraFields takes six more report
 * options from the parameter iterator; these feed the series, department and IVA-series filters.
 * Each builder binds its ? markers in the order they appear: the TIPOS_COMPROBAR pair in the FROM
 * clause, then the WHERE values, then the INDEX keys. The CLIENTE key slot is left unbound and its
 * position is stored in albaranesIndex, ticketsIndex or trabajosIndex, while the ARTICULO key one
 * slot later is bound to nameFrom when that is set.
 */
package app.sales;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Resumen de ventas por cliente. */
public class ClientDocumentReport
	extends SalesSummary
{
	/**
	 * Each flag picks between "=" joined by OR (keep the listed codes) and "<>" joined by AND
	 * (exclude them) for its matching list.
	 */
	private boolean useSeries;
	private boolean useDepartments;
	private boolean useIvaSeries;
	/**
	 * A null list adds no filter for that field.
	 */
	private XArray series;
	private XArray departments;
	private XArray ivaSeries;

	public ClientDocumentReport()
	{
		super ("CLIENTES", "CLIENTE", "Cliente");
	}

	/**
	 * Reads the values in a fixed order (series flag, series, departments flag, departments, IVA
	 * flag, IVA series), so the caller must supply them in exactly that order.
	 */
	@Override
	protected void readExtraFields (Iterator itor)
	{
		useSeries = (Boolean) itor.next();
		series = (XArray) itor.next();
		useDepartments = (Boolean) itor.next();
		departments = (XArray) itor.next();
		useIvaSeries = (Boolean) itor.next();
		ivaSeries = (XArray) itor.next();
	}

	@Override
	protected void loadSources()
		throws SQLException
	{
		if (!includeZero) return;

		// Consulta que recupera las lineas de albaran con los filtros
		// seleccionados
		StringBuilder builder = new StringBuilder();
		builder.append ("SELECT ARTICULO,ARTSERIE,A.FAMILIA,A.UNICAJA,");
		builder.append ("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
		builder.append ("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		builder.append ("FROM VENALBLIN,VENALBARANES B,ARTICULOS A");
		ArrayList filters = new ArrayList();
		ArrayList values = new ArrayList();
		filters.add ("ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO " +
			"AND ARTICULO=A.CODIGO");
		// VENFACTURAS is joined only when the invoiced-only filter has a period, which is the only
		// case that adds the F.FECHA conditions below.
		if ("F".equals(secondaryFilter) &&
			(periodStart != null || periodEnd != null))
		{
			builder.append (",VENFACTURAS F");
			filters.add ("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE " +
				"AND B.FACNUMERO=F.NUMERO");
		}
		if (codeLimit != null) filters.add ("B.PROYECTO=" + codeLimit);
		if (nameTo != null)
		{
			filters.add ("A.FAMILIA=?");
			values.add (nameTo);
		}
		// VENSERIES is joined so the IVA-series filter below can read S.IVASERIE for each note's
		// series.
		if (ivaSeries != null)
		{
			builder.append (",VENSERIES S");
			filters.add ("SERIE=S.CODIGO");
		}
		filters.add ("TIPOLIN<>'V'");
		// Lines without an article are kept only when nameFrom is set or the unit base is in use.
		if (nameFrom == null && !useUnitBase)
			filters.add ("ARTICULO<>NULL"); // Excluir lineas sin articulo
		if (extraFilter != null)
		{
			// The function in the FROM clause takes two ? markers, so its values are bound first,
			// ahead of any WHERE value.
			builder.append (",TIPOS_COMPROBAR ('ARTTIPOS'," +
				"'ARTICULO',ARTICULO,?,?)");
			filters.add ("TIPOS_COMPROBAR");
		}
		if (groupLimit != null) filters.add ("ALMACEN=" + groupLimit);
		// Any secondary filter value other than "P" or "F" throws an SQLException.
		if (secondaryFilter != null)
		{
			if (secondaryFilter.equals ("P")) // Solo pendientes
			{
				filters.add ("B.FACANYO=NULL");
			}
			else if (secondaryFilter.equals ("F")) // Solo facturados
			{
				filters.add ("B.FACANYO<>NULL");
				if (periodStart != null)
					filters.add ("F.FECHA>='" + periodStart + "'");
				if (periodEnd != null)
					filters.add ("F.FECHA<='" + periodEnd + "'");
			}
			else throw new SQLException();
		}

		// Filtrar por las series de albaran recibidas. Si el
		// switch de series esta apagado, usar NO-IN en vez de IN
		if (series != null)
		{
			StringBuilder filter = new StringBuilder();
			// For series [A, B], a set flag gives "(SERIE=? OR SERIE=?)" and a cleared flag gives
			// "(SERIE<>? AND SERIE<>?)", binding A then B.
			String equal = (useSeries ? "=" : "<>");
			String link = (useSeries ? " OR " : " AND ");
			for (int i = 0; i < series.size(); i++)
			{
				if (i > 0) filter.append (link);
				filter.append ("SERIE" + equal + "?");
				values.add (series.get (i));
			}
			filters.add ("(" + filter + ")");
		}

		// Filtrar por las series de facturacion. Si no hay factura,
		// aplicar el filtro por la serie de IVA de la serie del albaran
		if (ivaSeries != null)
		{
			StringBuilder filter1 = new StringBuilder();
			StringBuilder filter2 = new StringBuilder();
			String equal = (useIvaSeries ? "=" : "<>");
			String link = (useIvaSeries ? " OR " : " AND ");
			for (int i = 0; i < ivaSeries.size(); i++)
			{
				if (i > 0)
				{
					filter1.append (link);
					filter2.append (link);
				}
				filter1.append ("S.IVASERIE" + equal + "?");
				filter2.append ("B.FACSERIE" + equal + "?");
			}
			// Each IVA series is bound twice, first for filter1 and then for filter2; for [X, Y]
			// the values are X, Y, X, Y.
			for (int i = 0; i < 2 * ivaSeries.size(); i++)
				values.add (ivaSeries.get (i % ivaSeries.size()));
			// Notes with no invoice are checked against their series' IVA series, and invoiced
			// notes against the invoice series.
			filters.add ("((B.FACSERIE=NULL AND (" + filter1 + ")) OR " +
				"(B.FACSERIE<>NULL AND (" + filter2 + ")))");
		}

		// The first filter opens the WHERE clause and every later one is joined with AND.
		for (int i = 0; i < filters.size(); i++)
		{
			builder.append (i == 0 ? " WHERE " : " AND ");
			builder.append ((String) filters.get (i));
		}

		// Ordenarlo siempre por cliente y articulo o fecha
		if (nameFrom == null)
		{
			// With nameFrom set, rows are also ordered by article and the index takes a second
			// key.
			builder.append (" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		}
		else
		{
			builder.append (" ORDER BY CLIENTE,ARTICULO,FECHA");
			builder.append (" INDEX CLIENTE=?,ARTICULO=?");
		}
		// Both date bounds are strict and are appended as extra ranges on the INDEX clause.
		if (startDate != null) builder.append (",FECHA>'" + startDate + "'");
		if (endDate != null) builder.append (",FECHA<'" + endDate + "'");
		albaranesQuery = newQuery (builder.toString());

		// Asignar los parametros de la consulta antes de ejecutar
		int paramIndex = 1;
		if (extraFilter != null)
		{
			albaranesQuery.set
				(paramIndex++, extraFlag);
			albaranesQuery.set
				(paramIndex++, extraFilter);
		}
		for (int i = 0; i < values.size(); i++)
			albaranesQuery.set (paramIndex++, values.get (i));
		// The next parameter position is the CLIENTE key, left unbound here; its position is
		// stored so the key can be set per client.
		albaranesIndex = paramIndex;
		// Binds nameFrom one slot after the client key, at the ARTICULO marker.
		if (nameFrom != null) albaranesQuery.set (paramIndex + 1, nameFrom);
	}

	/**
	 * Builds the ticket query only when tickets are included and neither the pending-only filter
	 * nor a project limit is set. It uses no series, IVA or discount columns.
	 */
	@Override
	protected void onBeforeFetch()
	{
		// Preparar la consulta de tickets si se incluyen, salvo con el
		// filtro de solo pendientes o si se filtra por proyecto
		if (includeCancelled && !"P".equals (secondaryFilter) &&
			codeLimit == null)
		{
			// Consulta de lineas de ticket con los mismos filtros
			// usados en los albaranes, sin descuentos
			StringBuilder builder = new StringBuilder();
			builder.append ("SELECT ARTICULO,ARTSERIE,A.FAMILIA,");
			builder.append ("A.UNICAJA,UNIDADES,CAJAS,PRECIO ");
			builder.append ("FROM TICKETSLIN,ARTICULOS A");
			if (extraFilter != null)
				builder.append (",TIPOS_COMPROBAR ('ARTTIPOS'," +
					"'ARTICULO',ARTICULO,?,?)");
			builder.append (" WHERE ARTICULO=A.CODIGO");
			if (nameTo != null) builder.append (" AND A.FAMILIA=?");
			if (nameFrom == null && !useUnitBase) // Excluir lineas sin articulo
				builder.append (" AND ARTICULO<>NULL");
			if (groupLimit != null) builder.append (" AND ALMACEN=" + groupLimit);
			if (extraFilter != null) builder.append (" AND TIPOS_COMPROBAR");
			if (nameFrom == null)
			{
				builder.append (" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
			}
			else
			{
				builder.append (" ORDER BY CLIENTE,ARTICULO,FECHA");
				builder.append (" INDEX CLIENTE=?,ARTICULO=?");
			}
			// Local copies let the period narrow this query's dates without changing the fields
			// shared with the other queries.
			XDate startDate = this.startDate;
			XDate endDate = this.endDate;
			if ("F".equals (secondaryFilter)) // Fechas ajustadas por periodo
			{
				// The later start date and the earlier end date win. For example, a period
				// starting after startDate replaces it, while an earlier one is ignored.
				if (periodStart != null)
					if (startDate == null ||
						periodStart.compareTo (startDate) > 0)
						startDate = periodStart;
				if (periodEnd != null)
					if (endDate == null || periodEnd.compareTo (endDate) < 0)
						endDate = periodEnd;
			}
			if (startDate != null)
				builder.append (",FECHA>'" + startDate + "'");
			if (endDate != null)
				builder.append (",FECHA<'" + endDate + "'");
			ticketsQuery = newQuery (builder.toString());

			// Asignar los parametros de la consulta
			int paramIndex = 1;
			if (extraFilter != null)
			{
				ticketsQuery.set ((paramIndex++), extraFlag);
				ticketsQuery.set ((paramIndex++), extraFilter);
			}
			// nameTo is bound after the TIPOS_COMPROBAR pair because its marker sits in the WHERE
			// clause, after the function in FROM.
			if (nameTo != null) ticketsQuery.set ((paramIndex++), nameTo);
			// Stores the CLIENTE key position; as in the delivery-note query, nameFrom goes one
			// slot later.
			ticketsIndex = paramIndex;
			if (nameFrom != null) ticketsQuery.set ((paramIndex + 1), nameFrom);
		}
	}

	/**
	 * Builds the job-materials query with the same filter scheme as loadSources, joining jobs by
	 * year, department and number, and filtering by departments where loadSources filters by
	 * series.
	 */
	@Override
	protected void onPrepare()
		throws SQLException
	{
		// Solo si se incluyen trabajos
		if (!includeInactive) return;

		// Consulta que recupera los materiales de los trabajos
		StringBuilder builder = new StringBuilder();
		builder.append ("SELECT ARTICULO,ARTSERIE,A.FAMILIA,A.UNICAJA,");
		builder.append ("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
		builder.append ("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		builder.append ("FROM TRABAMAT,TRABAJOS B,ARTICULOS A");
		ArrayList filters = new ArrayList();
		ArrayList values = new ArrayList();
		// The trailing space keeps this fragment apart from the AND that the WHERE loop adds
		// before the next filter.
		filters.add ("ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO ");
		filters.add ("NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
		if ("F".equals (secondaryFilter) &&
			(periodStart != null || periodEnd != null))
		{
			builder.append (",VENFACTURAS F");
			filters.add ("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE " +
				"AND B.FACNUMERO=F.NUMERO");
		}
		if (codeLimit != null) filters.add ("B.PROYECTO=" + codeLimit);
		if (nameTo != null)
		{
			filters.add ("A.FAMILIA=?");
			values.add (nameTo);
		}
		// DEPARTAMENTOS is joined so the IVA-series filter below reads each job department's
		// D.IVASERIE.
		if (ivaSeries != null)
		{
			builder.append (",DEPARTAMENTOS D");
			filters.add ("DEPARTAMENTO=D.CODIGO");
		}
		if (nameFrom == null && !useUnitBase)
			filters.add ("ARTICULO<>NULL"); // Excluir lineas sin articulo
		if (extraFilter != null)
		{
			builder.append (",TIPOS_COMPROBAR ('ARTTIPOS'," +
				"'ARTICULO',ARTICULO,?,?)");
			filters.add ("TIPOS_COMPROBAR");
		}
		if (groupLimit != null) filters.add ("ALMACEN=" + groupLimit);
		// Only jobs whose SITUACION is '2' contribute materials.
		filters.add ("B.SITUACION='2'");
		if (secondaryFilter != null)
		{
			if (secondaryFilter.equals ("P")) // Solo pendientes
			{
				filters.add ("B.FACANYO=NULL");
			}
			else if (secondaryFilter.equals ("F")) // Solo facturados
			{
				filters.add ("B.FACANYO<>NULL");
				if (periodStart != null)
					filters.add ("F.FECHA>='" + periodStart + "'");
				if (periodEnd != null)
					filters.add ("F.FECHA<='" + periodEnd + "'");
			}
			else throw new SQLException();
		}

		// Filtrar por los departamentos seleccionados. Si el
		// switch del combo esta apagado, usar NO-IN en vez de IN
		if (departments != null)
		{
			StringBuilder filter = new StringBuilder();
			String equal = (useDepartments ? "=" : "<>");
			String link = (useDepartments ? " OR " : " AND ");
			for (int i = 0; i < departments.size(); i++)
			{
				if (i > 0) filter.append (link);
				filter.append ("DEPARTAMENTO" + equal + "?");
				values.add (departments.get (i));
			}
			filters.add ("(" + filter + ")");
		}

		// Filtrar por las series de facturacion. Si no hay factura,
		// aplicar el filtro por la serie de IVA del departamento
		if (ivaSeries != null)
		{
			StringBuilder filter1 = new StringBuilder();
			StringBuilder filter2 = new StringBuilder();
			String equal = (useIvaSeries ? "=" : "<>");
			String link = (useIvaSeries ? " OR " : " AND ");
			for (int i = 0; i < ivaSeries.size(); i++)
			{
				if (i > 0)
				{
					filter1.append (link);
					filter2.append (link);
				}
				filter1.append ("D.IVASERIE" + equal + "?");
				filter2.append ("B.FACSERIE" + equal + "?");
			}
			// Binds the IVA series twice in list order, matching the D.IVASERIE markers and then
			// the B.FACSERIE markers.
			for (int i = 0; i < 2 * ivaSeries.size(); i++)
				values.add (ivaSeries.get (i % ivaSeries.size()));
			filters.add ("((B.FACSERIE=NULL AND (" + filter1 + ")) OR " +
				"(B.FACSERIE<>NULL AND (" + filter2 + ")))");
		}

		for (int i = 0; i < filters.size(); i++)
		{
			builder.append (i == 0 ? " WHERE " : " AND ");
			builder.append ((String) filters.get (i));
		}

		// Ordenarlo siempre por cliente y articulo o fecha
		if (nameFrom == null)
		{
			builder.append (" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		}
		else
		{
			builder.append (" ORDER BY CLIENTE,ARTICULO,FECHA");
			builder.append (" INDEX CLIENTE=?,ARTICULO=?");
		}
		if (startDate != null) builder.append (",FECHA>'" + startDate + "'");
		if (endDate != null) builder.append (",FECHA<'" + endDate + "'");
		trabajosQuery = newQuery (builder.toString());

		// Asignar los parametros de la consulta antes de ejecutar
		int paramIndex = 1;
		if (extraFilter != null)
		{
			trabajosQuery.set
				(paramIndex++, extraFlag);
			trabajosQuery.set
				(paramIndex++, extraFilter);
		}
		for (int i = 0; i < values.size(); i++)
			trabajosQuery.set (paramIndex++, values.get (i));
		// As in the other builders, the client key position is stored and nameFrom is bound at the
		// article slot right after it.
		trabajosIndex = paramIndex;
		if (nameFrom != null) trabajosQuery.set (paramIndex + 1, nameFrom);
	}
}
