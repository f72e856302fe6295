/*
 * Builds the delivery-line query behind a supplier-based sales summary. loadSources joins
 * COMALBLIN to its COMALBARANES header and to ARTICULOS. It adds optional project, family,
 * type-check, warehouse and invoice filters and binds its own placeholders. albaranesIndex then
 * marks where the supplier placeholder begins.
 */
package app.sales;

import java.sql.SQLException;
import java.util.ArrayList;

public class SupplierLinesQuery extends SalesSummary
{
	public SupplierLinesQuery()
	{
		super("PROVEEDORES", "PROVEEDOR", "Proveedor");
	}

	@Override
	protected void loadSources() throws SQLException
	{
		StringBuilder queryText = new StringBuilder();
		ArrayList<String> conditions = new ArrayList<>();
		int param = 1;

		queryText.append("SELECT ARTICULO,ARTSERIE,A.FAMILIA,A.UNICAJA,");
		queryText.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
		queryText.append("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		queryText.append("FROM COMALBLIN,COMALBARANES B,ARTICULOS A");

		conditions.add("PROVEEDOR=B.PROVEEDOR AND FECHA=B.FECHA AND " +
				"NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");

		// codeLimit and groupLimit are written straight into the text rather than bound as
		// parameters.
		if (codeLimit != null)
		{
			conditions.add("B.PROYECTO=" + codeLimit);
		}

		if (nameTo != null)
		{
			conditions.add("A.FAMILIA=?");
		}

		// With no nameFrom and no unit base, lines without an article are left out.
		if (nameFrom == null && !useUnitBase)
		{
			conditions.add("ARTICULO<>NULL");
		}

		if ("F".equals(secondaryFilter) && (periodStart != null
				|| periodEnd != null))
		{
			queryText.append(",COMFACTURAS F");

			conditions.add("B.PROVEEDOR=F.PROVEEDOR AND "
					+ "B.FACFECHA=F.FECHA AND B.FACNUMERO=F.NUMERO");
		}

		if (extraFilter != null)
		{
			// These two placeholders sit in the FROM list, so they come before every WHERE
			// placeholder and are bound first.
			queryText.append(",TIPOS_COMPROBAR "
							+ "('ARTTIPOS','ARTICULO',ARTICULO,?,?)");

			conditions.add("TIPOS_COMPROBAR");
		}

		if (groupLimit != null)
		{
			conditions.add("ALMACEN=" + groupLimit);
		}

		if (secondaryFilter != null)
		{
			if (secondaryFilter.equals("P"))
			{
				conditions.add("B.FACFECHA=NULL");
			}

			else if (secondaryFilter.equals("F"))
			{
				conditions.add("B.FACFECHA<>NULL");

				if (periodStart != null)
				{
					conditions.add("B.FACFECHA>='" + periodStart + "'");
				}

				if (periodEnd != null)
				{
					conditions.add("B.FACFECHA<='" + periodEnd + "'");
				}
			}

			else
			{
				throw new SQLException();
			}
		}

		for (int i = 0; i < conditions.size(); ++i)
		{
			queryText.append(i == 0 ? " WHERE " : " AND ");
			queryText.append(conditions.get(i));
		}

		// With nameFrom, the index gains an ARTICULO placeholder after the supplier placeholder.
		if (nameFrom == null)
		{
			queryText.append(" ORDER BY PROVEEDOR,FECHA INDEX PROVEEDOR=?");
		}

		else
		{
			queryText.append(" ORDER BY PROVEEDOR,ARTICULO,FECHA");
			queryText.append(" INDEX PROVEEDOR=?,ARTICULO=?");
		}

		if (startDate != null)
		{
			queryText.append(",FECHA>'" + startDate + "'");
		}

		if (endDate != null)
		{
			queryText.append(",FECHA<'" + endDate + "'");
		}

		albaranesQuery = newQuery(queryText.toString());

		// Example: with extraFilter and nameTo both set, positions 1 and 2 take the type check and
		// 3 takes the family. albaranesIndex is then 4 for the supplier, and nameFrom goes to 5.
		if (extraFilter != null)
		{
			albaranesQuery.set(param++, extraFlag);
			albaranesQuery.set(param++, extraFilter);
		}

		if (nameTo != null)
		{
			albaranesQuery.set(param++, nameTo);
		}

		// First parameter position left for the caller's bindings.
		albaranesIndex = param;

		if (nameFrom != null)
		{
			albaranesQuery.set(param + 1, nameFrom);
		}
	}
}
